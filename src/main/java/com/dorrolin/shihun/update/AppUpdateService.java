/*
 * Downloads the update package to local storage on a worker thread, shows progress as a
 * notification and reports progress, completion or failure as broadcasts with action
 * android.intent.action.UPDATE_RECEIVER and a flag extra. onStartCommand picks the target file,
 * sets up the notification channel and first notification, then starts updateRunnable. run takes
 * the URL from AppUpdateManager.getAPKURL, so AppUpdateManager must have resolved it beforehand.
 * The worker posts its outcome to a Handler whose handleMessage sends the final broadcast and
 * stops the service. The fields are written in onStartCommand and read by the worker and handler.
 */
package com.dorrolin.shihun.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import com.dorrolin.shihun.game.FlurryManager;
import com.dorrolin.shihun.game.GameApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUpdateService extends Service {

	private File updateDir = null;
	private File updateFile = null;
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private Notification installNotification = null;
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;
	private PendingIntent installPendingIntent = null;

	public class updateRunnable implements Runnable {
		public static final int DOWNLOAD_COMPLETE = 0;
		public static final int DOWNLOAD_FAIL = 1;
		public static final int DOWNLOADING = 2;

		/**
		 * Built without an explicit Looper while the runnable is constructed in onStartCommand, so
		 * it binds to the main thread's looper and handleMessage runs there, not on the download
		 * thread.
		 */
		private Handler updateHandler = new Handler() {
			public void handleMessage(Message msg) {
				try
				{
					GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.strinfo_game_name"));
					GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.strinfo_download_finish_tip"));
					GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.strinfo_download_fail_tip"));
				}catch(Exception e)
				{
					e.printStackTrace();
				}
				
				switch (msg.what) {
				case DOWNLOAD_COMPLETE:
					// From Android N a file URI may not be handed to other apps, so the package is
					// exposed through FileProvider with authority package name plus
					// ".fileprovider"; getUriForFile throws unless a provider with that authority
					// covers the file's directory.
					Uri uri ;
	                if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
	                	String appId = GameApp.getApp().getApplication().getPackageName();
	                	String authority = appId + ".fileprovider";
	                    uri = FileProvider.getUriForFile(
	    			       AppUpdateService.this, authority,  updateFile);
	                }else{
	                    uri = Uri.fromFile(updateFile);
	                }
	                try {
	                	Intent completeIntent = new Intent();
						if (completeIntent != null) {
							completeIntent
									.setAction("android.intent.action.UPDATE_RECEIVER");
							// Receivers get the content or file URI in the urifile extra; the
							// grant flags let the receiving component read a content URI.
							completeIntent.putExtra("urifile", uri);
							completeIntent.putExtra("flag", DOWNLOAD_COMPLETE);
	                        completeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	                        completeIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
							AppUpdateService.this
									.sendBroadcast(completeIntent);
						}
					} catch (Exception e) {
						
					}

					FlurryManager.LogEvent("EVENT_APPUPDATESERVICE_HANDLEMESSAGE_DOWNLOAD_COMPLETE");
					// Returning skips the stopSelf after the switch.
					AppUpdateService.this.stopSelf();
					return;

				// Failure broadcasts carry only the flag, with no URI; the service stops at the
				// end of the method.
				case DOWNLOAD_FAIL:
					try {
						Intent failIntent = new Intent();
						if (failIntent != null) {
							failIntent
									.setAction("android.intent.action.UPDATE_RECEIVER");
							failIntent.putExtra("flag", DOWNLOAD_FAIL);
							FlurryManager.LogEvent("EVENT_APPUPDATESERVICE_HANDLEMESSAGE_DOWNLOAD_FAIL");
							AppUpdateService.this.sendBroadcast(failIntent);
						}
					} catch (Exception e) {

					}

					break;
				default:
					break;
				}
				AppUpdateService.this.stopSelf();
			}
		};

		/**
		 * One Message is obtained when the runnable is built; run sets its what code before
		 * sending it.
		 */
		Message message = updateHandler.obtainMessage();

		/**
		 * Streams the body at downloadUrl into saveFile, overwriting it, and returns the number of
		 * bytes written; 4xx/5xx status or I/O errors throw so run reports failure.
		 */
		public long downloadUpdateFile(String downloadUrl, File saveFile)
				throws Exception {
			int downloadCount = 0;
			int currentSize = 0;
			long totalSize = 0;
			int updateTotalSize = 0;

			HttpURLConnection httpConnection = null;
			InputStream is = null;
			FileOutputStream fos = null;

			try {
				URL url = new URL(downloadUrl);
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setRequestProperty("User-Agent",
						"PacificHttpClient");
				if (currentSize > 0) {
					httpConnection.setRequestProperty("RANGE", "bytes="
							+ currentSize + "-");
				}
				httpConnection.setConnectTimeout(60 * 1000);
				httpConnection.setReadTimeout(60 * 1000);
				httpConnection.setRequestProperty("Connection", "close");
				// getContentLength returns -1 when the server sends no length; every percent is
				// then negative and below downloadCount, so no progress is shown.
				updateTotalSize = httpConnection.getContentLength();
				if (httpConnection.getResponseCode() / 100 == 4
						|| httpConnection.getResponseCode() / 100 == 5) {
					throw new Exception("fail!");
				}
				is = httpConnection.getInputStream();
				fos = new FileOutputStream(saveFile, false);
				byte buffer[] = new byte[4096];
				int readsize = 0;
				String strIsDownloading = "";
				try
				{
					strIsDownloading = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.strinfo_downloading_tip"));
				}catch(Exception e)
				{
					e.printStackTrace();
					// Fallback title used when the resource lookup throws.
					strIsDownloading = "\u5a75\ue1bd\u7e50\u7ef2\u85c9\ufe62\u984f\u546f\u2594\u940e\uff4e\u53bd\u7ec1\ufffd";
				}

				while ((readsize = is.read(buffer)) > 0) {
					fos.write(buffer, 0, readsize);
					totalSize += readsize;
					// downloadCount rises by one per report, so at most one notification and
					// broadcast go out per buffer read. Example, 1,000,000 bytes in 4096-byte
					// reads: 0.41 reports "0%", 0.82 is below 1 and is skipped, 1.23 reports "1%".
					double percent = (((double) totalSize*100) / updateTotalSize);
                    if (percent >= downloadCount) {
                        downloadCount++;
                        // Clamped because more bytes can arrive than the declared length, and a
                        // length of 0 makes the ratio infinite.
                        if(percent>100)
                        	percent = 100;
                        String strPercent = (int)percent+"%";
                        
                        Notification notification = new NotificationCompat.Builder(AppUpdateService.this, "default_channel_id")
                                .setSmallIcon(GameApp.getApp().getUpdateResourceId("R.drawable.ic_launcher"))
                                .setContentTitle(strIsDownloading)
                                .setContentText(strPercent)
                                .setContentIntent(updatePendingIntent).build();
                        // Id 0 replaces the notification posted in onStartCommand instead of
                        // adding another.
                        updateNotificationManager.notify(0, notification);
						try {
							Intent updateProgressIntent = new Intent();
							if (updateProgressIntent != null) {
								updateProgressIntent
										.setAction("android.intent.action.UPDATE_RECEIVER");
								updateProgressIntent.putExtra("flag", DOWNLOADING);
								updateProgressIntent.putExtra("progress",
										strPercent);

								AppUpdateService.this
										.sendBroadcast(updateProgressIntent);
							}
						} catch (Exception e) {

						}
					}
				}
			} finally {
				// Cleanup runs on success and failure alike; after an error the partly written
				// file stays in saveFile.
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
			}

			return totalSize;
		}



		/**
		 * Creates the directory and file if absent, downloads into the file, and posts
		 * DOWNLOAD_COMPLETE only when at least one byte arrived; any exception posts
		 * DOWNLOAD_FAIL. A zero-byte body posts nothing, so the handler never runs and the service
		 * keeps running.
		 */
		public void run() {
			message.what = DOWNLOAD_COMPLETE;
			try {
				if (!updateDir.exists()) {
					updateDir.mkdirs();
				}
				if (!updateFile.exists()) {
					updateFile.getParentFile().mkdirs();
					updateFile.createNewFile();
				}
				long downloadSize = downloadUpdateFile(
						AppUpdateManager.getAPKURL(), updateFile);
				if (downloadSize > 0) {
					updateHandler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = DOWNLOAD_FAIL;
				updateHandler.sendMessage(message);
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String localApkName = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.local_apkName"));
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			// from N on the installer reads the package through the FileProvider, so it stays in the app's own files
			updateDir = new File(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getFilesDir()
					: Environment.getExternalStorageDirectory(), AppUpdateManager.m_DownloadDir);
			updateFile = new File(updateDir.getPath(), localApkName);
		} else {
			updateDir = new File(AppUpdateManager.m_DownloadDir);
			updateFile = new File(updateDir.getPath(), localApkName);
		}

		updateNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The content intent starts the runtime class of GameApp.getApp() as an activity when the
		// notification is tapped.
		updateIntent = new Intent(this, GameApp.getApp()
				.getClass());
		updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent,
				0);

		String strStartDownload = "";
		String strGameName = "";
		try
		{
			strStartDownload = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.strinfo_start_download"));
			strGameName = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.strinfo_game_name"));
		}catch(Exception e)
		{
			e.printStackTrace();
			// Fallback texts used when either resource lookup throws.
			strStartDownload = "\u940e\u6bbf\u566f\u93b7\u70fd\uff5e\u93b0\ue160\u2594\u940e\uff4e\u53bd\u7ec1\ufffd";
			strGameName = "\u7f02\u4f77\u80f6\u934b\u3085\u00fa\u6fb6\u5b2c\u7479\u95bb\u6a3f\u7cbe\u5b95\ufffd";
		}
		String id = "default_channel_id";
		// Channels exist only from Android O; the channel is created once and found by
		// getNotificationChannel on later starts, so those starts keep its first settings.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel mChannel = updateNotificationManager.getNotificationChannel(id);
			if (mChannel == null) {
				mChannel = new NotificationChannel(id, "default", importance);
				mChannel.enableVibration(true);
				mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
				updateNotificationManager.createNotificationChannel(mChannel);
			}
		}
        // First notification at 0% with sound; the download thread later replaces it under the
        // same id 0.
        updateNotification = new NotificationCompat.Builder(this, id)
                .setSmallIcon(GameApp.getApp().getUpdateResourceId("R.drawable.ic_launcher"))
                .setContentTitle(strGameName)
                .setContentText("0%")
                .setTicker(strStartDownload)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(updatePendingIntent).build();

        updateNotificationManager.notify(0, updateNotification);
		// Each start command builds a new runnable, with its own Handler and Message, and a new
		// thread.
		new Thread(new updateRunnable()).start();
		// The base implementation returns START_STICKY for current targets, so the system may
		// restart the service with a null intent, which this method does not read.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound: returning null refuses binding.
		return null;
	}
}
