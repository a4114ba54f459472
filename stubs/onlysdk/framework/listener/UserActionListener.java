/*
 * Stand-in (not the real onlysdk framework): the game's listener of a user plug-in's results; the
 * agent hands it to the plug-in it loads.
 */
package onlysdk.framework.listener;

import java.util.HashMap;

import onlysdk.framework.enumtype.UserActionResultCode;

public abstract class UserActionListener {
	public abstract void onUserActionResult(UserActionResultCode code, String msg, HashMap<String, String> infos);
}
