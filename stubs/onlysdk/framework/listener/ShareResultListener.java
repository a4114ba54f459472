/*
 * Stand-in (not the real onlysdk framework): the game's listener of share results, kept by the
 * agent.
 */
package onlysdk.framework.listener;

import java.util.HashMap;

import onlysdk.framework.enumtype.ShareResultCode;

public abstract class ShareResultListener {
	public abstract void onShareResult(ShareResultCode code, String msg, HashMap<String, String> infos);
}
