package com.dorrolin.shihun.game;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.dorrolin.shihun.update.AppUpdateManager;
import com.dorrolin.shihun.update.AppUpdateService;
import com.dorrolin.shihun.update.UpdateProgressReciever;
import com.dorrolin.shihun.update.Utils;
import com.galvano.platform.Galvano;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.push.JoyplePushService;
import com.galvano.samurai.ChannelPlatform;

/**
 * The main activity: loads the engine library, shows the game view and picks the channel platform.
 */
public class GameApp extends Activity {
	private static GameApp m_app = null;
	public static GameView mView = null;
	public boolean m_hasDownLoadApkSuc = false;
	private final UpdateProgressReciever m_updateReceiver = new UpdateProgressReciever();

	static {
		System.loadLibrary("game");
	}

	public static GameApp getApp() {
		return m_app;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_app = this;
		Utils.currentActivity = this;
		getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle bundle) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {
				Utils.currentActivity = activity;
			}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
			public void onActivityDestroyed(Activity activity) {}
		});
		FlurryManager.init(this, getString(R.string.flurry_api_key));
		Galvano.getInstance().initialize(this, getString(R.string.galvano_game_code),
				getString(R.string.galvano_client_secret),
				GameInfoManager.Market.valueOf(getString(R.string.galvano_market)),
				getString(R.string.galvano_language));
		Joyple.getInstance().initialize(this);
		JoyplePushService.getInstance().setFcmSenderId(this, getString(R.string.fcm_sender_id));

		if (mView != null) {
			mView.shutDown();
		}
		mView = new GameView(this);
		setContentView(mView);

		JniProxy.setPlatform(getResources().getBoolean(R.bool.channel_sdk_on)
				? new ChannelPlatform(this) : new DefaultPlatform(this));
		AppsFlyerManager.InitSDK(getApplication(), this, this);

		// the app-update progress, install and failure dialogs: one receiver while the game runs
		registerReceiver(m_updateReceiver, new IntentFilter("android.intent.action.UPDATE_RECEIVER"));

		// the app-update check asks the update host, so off the main thread
		new Thread(new Runnable() {
			public void run() {
				if (AppUpdateManager.hasNewVersion(GameApp.this)) {
					startService(new Intent(GameApp.this, AppUpdateService.class));
				}
			}
		}, "AppUpdateCheck").start();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(m_updateReceiver);
		super.onDestroy();
	}

	public String getChannelId() {
		return getString(R.string.channel_id);
	}

	/**
	 * @param name a resource named as in code, e.g. "R.string.update_url"
	 * @return its id, or 0 when there is none
	 */
	public int getUpdateResourceId(String name) {
		String[] parts = name.split("\\.");
		return getResources().getIdentifier(parts[2], parts[1], getPackageName());
	}
}
