/*
 * Turns SDK user action results into calls on the game's native bridge for login, logout, account
 * switch, the QQ-or-Weixin choice and exit. Any other code is ignored.
 */
package com.galvano.samurai;

import com.dorrolin.shihun.game.GameApp;
import com.dorrolin.shihun.game.JniProxy;
import com.dorrolin.shihun.update.Utils;

import java.util.HashMap;

import onlysdk.framework.enumtype.UserActionResultCode;
import onlysdk.framework.listener.UserActionListener;
import onlysdk.framework.protocol.OnlySDKAgent;

class MyUserActionListener extends UserActionListener {
    @Override
    public void onUserActionResult(UserActionResultCode code, String msg,
            HashMap<String, String> infos) {
        switch (code) {
        case kLoginSuccess:
            JniProxy.onLogined(0);
            if (JniProxy.getPlatformID().equals("msdk")) {
                // Only on the msdk platform is the login message text passed on as the pay
                // parameter.
                JniProxy.SetPayParam(msg);
            }
            break;

        case kLogoutSuccess:

            JniProxy.onLogout();
            break;

        case kAccountSwitchSuccess:
            // An account switch is a logout followed by a return to login, in that order.
            JniProxy.onLogout();
            JniProxy.onReturnToLogin();
            break;
        case kMSDKLoginFailShowSelectQQOrWX:

            JniProxy.onSelectQQOrWeixin();

            break;
        case kExitGame:

            // The current activity is finished unless it is the SDK agent's own. Then the bridge
            // is released, the app finished and the process ended.
            if (Utils.currentActivity != null
                    && OnlySDKAgent.getAgent()._activity != Utils.currentActivity) {
                Utils.currentActivity.finish();
            }

            JniProxy.release();
            
            GameApp.getApp().finish();

            System.exit(0);
            break;
        default:
            break;
        }
    }
}
