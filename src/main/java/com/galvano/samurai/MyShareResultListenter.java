/*
 * Receives share results from the SDK listener and ignores them, since onShareResult does nothing.
 */
package com.galvano.samurai;

import java.util.HashMap;

import onlysdk.framework.enumtype.ShareResultCode;
import onlysdk.framework.listener.ShareResultListener;

class MyShareResultListenter extends ShareResultListener {
    @Override
    public void onShareResult(ShareResultCode code, String msg,
            HashMap<String, String> infos) {
    }
}
