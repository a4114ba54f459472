/*
 * Stand-in (not the real onlysdk framework): the base of a channel's user plug-in. OnlySDKAgent
 * creates the plug-in by its class name and hands it the game's activity and action listener; the
 * plug-in keeps the signed-in user in these fields and reports each result to _lisenerUserAct.
 */
package onlysdk.framework.protocol;

import android.app.Activity;

import java.util.HashMap;

import onlysdk.framework.enumtype.UserFunctionType;
import onlysdk.framework.listener.UserActionListener;

public abstract class OnlySDKUser {
	protected Activity _activity;
	protected String _strCurUserID = "";
	protected String _strCurUserName = "";
	protected String _channelName = "";
	protected String _strSessionID = "";
	protected boolean _isLogin = false;
	protected boolean _isDebugMode = false;
	protected boolean _isOpenedFloatWnd = false;
	protected UserActionListener _lisenerUserAct;

	void init(Activity activity, UserActionListener listener) {
		_activity = activity;
		_lisenerUserAct = listener;
	}

	/** Forgets the signed-in user and the session. */
	public void releaseData() {
		_isLogin = false;
		_strSessionID = "";
		_isOpenedFloatWnd = false;
	}

	public abstract String getPluginVersion();

	public abstract void login(HashMap<String, String> userInfo);

	public abstract void logout(HashMap<String, String> userInfo);

	public abstract void switchAccount(HashMap<String, String> userInfo);

	public abstract void showPauseScreen(HashMap<String, String> userInfo);

	public abstract void showExitScreen(HashMap<String, String> userInfo);

	public abstract boolean isLogined();

	public abstract String getSessionId();

	public abstract String getUserID();

	public abstract boolean isGuest();

	public abstract void submitExtendDataToSDK(HashMap<String, String> extendData);

	public abstract int GetLoginType();

	public abstract void openSDKFloatWnd(HashMap<String, String> floatWndConfig);

	public abstract void enterPlatformCenter(HashMap<String, String> config);

	public abstract void enterPlatformForum(HashMap<String, String> config);

	public abstract void enterPlatformFeedback(HashMap<String, String> userInfo);

	public abstract void enterService(HashMap<String, String> userInfo);

	public abstract void doAntiAddictionQuery(HashMap<String, String> userInfo);

	public abstract void doRealNameRegister(HashMap<String, String> userInfo);

	public abstract void doGuestRegister(HashMap<String, String> userInfo);

	public abstract boolean isSupportFunction(UserFunctionType functionType);
}
