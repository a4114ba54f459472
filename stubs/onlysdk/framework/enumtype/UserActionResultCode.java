/*
 * Stand-in (not the real onlysdk framework): the results a user plug-in reports to the game's
 * UserActionListener.
 */
package onlysdk.framework.enumtype;

public enum UserActionResultCode {
	kLoginSuccess,
	kLoginFail,
	kLogoutSuccess,
	kLogoutFail,
	kAccountSwitchSuccess,
	kMSDKLoginFailShowSelectQQOrWX,
	kExitGame
}
