/*
 * Turns update-download broadcasts, keyed by an int "flag" extra, into UI on
 * Utils.currentActivity. While downloading it shows a progress dialog; on completion it launches
 * the package installer and a confirmation dialog; on failure it shows a dialog that exits the
 * app. The progress dialog is kept in m_ProDialog across broadcasts, which works only while one
 * receiver instance handles them all. Localized strings are loaded again on each broadcast.
 */
package com.dorrolin.shihun.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.dorrolin.shihun.game.GameApp;
import com.dorrolin.shihun.game.JniProxy;
import com.dorrolin.shihun.game.R;

import java.lang.reflect.Field;
import java.util.List;

public class UpdateProgressReciever extends BroadcastReceiver {

	/**
	 * Created by the first DOWNLOADING broadcast and reused for later messages; completion and
	 * failure dismiss it.
	 */
	private ProgressDialog m_ProDialog;

	@Override
	public void onReceive(Context context, Intent intent) {

		String strGameName;
		String strDownloadFinishTip2;
		String strSure;
		String strDownloadFail;
		String strNetConRetryTip;
		String strUpdatingTip;

		// If any one of the six lookups throws, all six fall back to the built-in strings, not
		// only the one that failed.
		try {
			strGameName = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.strinfo_game_name"));
			strDownloadFinishTip2 = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.strinfo_download_finish_tip2"));
			strSure = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.strinfo_sure"));
			strDownloadFail = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.strinfo_download_fail"));
			strNetConRetryTip = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.strinfo_net_connect_retry_tip"));
			strUpdatingTip = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.strinfo_updating_tip"));
		} catch (Exception e) {
			e.printStackTrace();
			strGameName = "暗黑黎明2";
			strDownloadFinishTip2 = "下载成功，点击确定安装！";
			strSure = "确定";
			strDownloadFail = "下载失败";
			strNetConRetryTip = "请确认网络连通后，开启客户端重试！";
			strUpdatingTip = "正在更新，进度：";
		}


		final Bundle bundle = intent.getExtras();
		// getInt returns 0 when the key is absent.
		int flag = bundle.getInt("flag");
		switch (flag) {
		case AppUpdateService.updateRunnable.DOWNLOAD_COMPLETE:// 安装包下载完毕，启动安装包
			if (m_ProDialog != null) {
				m_ProDialog.dismiss();
			}
			Uri uri = (Uri) bundle.get("urifile");
			try {
				final Intent installIntent = new Intent(Intent.ACTION_VIEW);
				if (intent != null) {
					installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					installIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
					installIntent.setDataAndType(uri,
							"application/vnd.android.package-archive");
					
					// Read permission on the Uri is granted to each activity that can handle the
					// install intent, so the installer can open a content Uri that it does not
					// own.
					List<ResolveInfo> resInfoList = Utils.currentActivity.getPackageManager().queryIntentActivities(installIntent, PackageManager.MATCH_DEFAULT_ONLY);
			        for (ResolveInfo resolveInfo : resInfoList) {
			        	String packageName = resolveInfo.activityInfo.packageName;
			            Utils.currentActivity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			        }
					
					GameApp.getApp().m_hasDownLoadApkSuc = true;
					Utils.currentActivity.startActivity(installIntent);
					AlertDialog.Builder alert = new AlertDialog.Builder(
							Utils.currentActivity, R.style.AlterDialog);
					alert.setTitle(strGameName);
					alert.setMessage(strDownloadFinishTip2);
					alert.setPositiveButton(strSure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// The button launches the installer again, so the user can
									// retry after leaving the first prompt.
									Utils.currentActivity
											.startActivity(installIntent);

									try {
										// Sets the private mShowing field of the Dialog base class
										// to false through reflection, so the dialog's automatic
										// dismiss after a click does nothing and the prompt stays
										// on screen.
										Field field = dialog.getClass()
												.getSuperclass()
												.getDeclaredField("mShowing");
										field.setAccessible(true);
										field.set(dialog, false);
									} catch (NoSuchFieldException e) {
										e.printStackTrace();
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									}
								}
							});
					// Non-cancelable, so the back key cannot close the prompt.
					alert.setCancelable(false);
					alert.create().show();
				}
			} catch (Exception e) {
			}

			break;
		case AppUpdateService.updateRunnable.DOWNLOAD_FAIL:// 下载失败，弹窗提示
			if (m_ProDialog != null) {
				m_ProDialog.dismiss();
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(
					Utils.currentActivity, R.style.AlterDialog);
			alert.setTitle(strDownloadFail);
			alert.setMessage(strNetConRetryTip);
			alert.setPositiveButton(strSure,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							// Failure is terminal: the button stops the async downloader, releases
							// the native side, finishes the app and exits the process.
							AsynFileDownloader.ShutDown();

							JniProxy.release();
							GameApp.getApp().finish();
							System.exit(0);

						}
					});
			alert.setCancelable(false);
			alert.create().show();
			break;
		case AppUpdateService.updateRunnable.DOWNLOADING:// 下载更新，提示更新进度
			String progress = bundle.getString("progress");
			if (m_ProDialog != null) {
				m_ProDialog.setMessage(strUpdatingTip + progress);
			} else {
				// The last argument makes the dialog indeterminate, so progress appears only as
				// text in the message.
				m_ProDialog = ProgressDialog.show(Utils.currentActivity, "",
						strUpdatingTip + progress, true);
			}
			break;

		}

	}
}
