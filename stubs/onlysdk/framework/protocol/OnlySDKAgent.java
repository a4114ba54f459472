/*
 * Stand-in (not the real onlysdk framework): the host that loads a channel's user plug-in. init
 * creates the plug-in named USER_PLUGIN by its class name and hands it the game's activity and
 * action listener, and returns it for the game to call.
 */
package onlysdk.framework.protocol;

import android.app.Activity;

import onlysdk.framework.listener.ShareResultListener;
import onlysdk.framework.listener.UserActionListener;

public class OnlySDKAgent {
	static final String USER_PLUGIN = "sdkplugin.framework.protocol.PluginUser";

	private static OnlySDKAgent agent;

	public Activity _activity;
	private ShareResultListener shareListener;

	public static synchronized OnlySDKAgent getAgent() {
		if (agent == null) {
			agent = new OnlySDKAgent();
		}
		return agent;
	}

	/** Loads the user plug-in and hands it the activity and the listener of its results. */
	public OnlySDKUser init(Activity activity, UserActionListener listener) {
		_activity = activity;
		OnlySDKUser userPlugin;
		try {
			userPlugin = (OnlySDKUser) Class.forName(USER_PLUGIN).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("cannot load the user plug-in " + USER_PLUGIN, e);
		}
		userPlugin.init(activity, listener);
		return userPlugin;
	}

	public void setShareResultListener(ShareResultListener listener) {
		shareListener = listener;
	}
}
