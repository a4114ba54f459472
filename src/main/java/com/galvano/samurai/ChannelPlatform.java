/*
 * Adapts the game's ChannelPlatformInterface to the OnlySDK user plug-in and to GalvanoIabService
 * billing. The constructor must run first: it initializes the agent with the activity and keeps
 * the OnlySDKUser that the login, account, center and screen calls delegate to, each passing an
 * options HashMap. Platform names and ids come from the activity's string resources and the
 * channel id from GameApp. Billing setup and purchase results are only logged.
 */
package com.galvano.samurai;

import android.app.Activity;

import com.dorrolin.shihun.game.ChannelPlatformInterface;
import com.dorrolin.shihun.game.GameApp;
import com.dorrolin.shihun.game.R;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.billing.GalvanoIabService;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabResult;

import java.util.HashMap;

import onlysdk.framework.enumtype.UserFunctionType;
import onlysdk.framework.protocol.OnlySDKAgent;
import onlysdk.framework.protocol.OnlySDKUser;

/**
 * The game's side of the channel SDK: the framework loads the user plug-in, which reports to
 * MyUserActionListener, and each call of the game goes to the plug-in.
 */
public class ChannelPlatform implements ChannelPlatformInterface {
    private static final String TAG = "[ChannelPlatform] ";
    private Activity gameActivity;
    private OnlySDKUser user;

    public ChannelPlatform(Activity act) {
        gameActivity = act;
        // init returns the user plug-in object kept in user; the listener passed here is where the
        // plug-in reports its results.
        user = OnlySDKAgent.getAgent().init(act, new MyUserActionListener());
        // Share results go to a separate listener that is set on the agent, not on the user.
        OnlySDKAgent.getAgent().setShareResultListener(new MyShareResultListenter());
    }

    public boolean isLogined() {
        return user.isLogined();
    }

    public boolean isGuest() {
        return user.isGuest();
    }

    public void login(String loginType) {
        // The requested login type reaches the plug-in inside the options map, e.g. login("qq")
        // sends {"loginType": "qq"}.
        HashMap<String, String> userInfo = new HashMap<String, String>();
        userInfo.put("loginType", loginType);
        user.login(userInfo);
    }

    public void loginQQorWeixin(int nQW) {
    }

    public void changeAccount() {
        user.switchAccount(new HashMap<String, String>());
    }

    public String getSessionId() {
        return user.getSessionId();
    }

    public void guestRegister() {
    }

    public String getUserName() {
        return "";
    }

    public String getUserID() {
        return user.getUserID();
    }

    public int GetLoginType() {
        return user.GetLoginType();
    }

    public void enterPlatformCenter() {
        user.enterPlatformCenter(new HashMap<String, String>());
    }

    public void enterPlatformForum() {
        user.enterPlatformForum(new HashMap<String, String>());
    }

    public boolean hasPlatformCenter() {
        // Both has-checks ask the plug-in whether it supports the matching UserFunctionType, so a
        // caller can learn this before calling enterPlatformCenter or enterPlatformForum.
        return user.isSupportFunction(UserFunctionType.kUserFuncTypeEnterPlatformCenter);
    }

    public boolean hasPlatformForum() {
        return user.isSupportFunction(UserFunctionType.kUserFuncTypeEnterForum);
    }

    public String getPlatformCenterName() {
        // Center and forum labels come from the activity's string resources, not from the plug-in.
        return gameActivity.getString(R.string.channel_center_name);
    }

    public String getPlatformForumName() {
        return gameActivity.getString(R.string.channel_forum_name);
    }

    public void enterPlatformFeedback() {
    }

    public boolean hasFeedback() {
        return false;
    }

    public String getPlatformFeedbackName() {
        return "";
    }

    public String getPlatformID() {
        return gameActivity.getString(R.string.channel_platform_id);
    }

    public String getChannelID() {
        // The channel id is read from the running GameApp instance, so GameApp.getApp() must
        // already be set when this is called.
        return GameApp.getApp().getChannelId();
    }

    public String getPlatformHockeyAppID() {
        return "YOUR_HOCKEYAPP_APP_ID";
    }

    /** Starts the market's billing for the signed-in user. */
    public void initPurchase() {
        // Billing setup finishes asynchronously; its response code and message are only written to
        // the debug log.
        GalvanoIabService.getInstance().init(gameActivity, new GalvanoIabService.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                JoypleLogger.d(TAG + "initPurchase : %d %s", result.getResponse(), result.getMessage());
            }
        });
    }

    /** Buys the in-app item productId for amt, with the game's order id as the developer payload. */
    public int purchase(String orderId, int amt, String orderString, int productId, float orgPrice,
            int cardTypeID, String currency, String payDesc, String serverID, String roleID) {
        // productId is sent as the SKU string, e.g. 1001 becomes "1001", with type "inapp" and
        // orderId as the developer payload; orgPrice, currency, card type, server and role
        // arguments are not passed on.
        GalvanoIabService.getInstance().buyItem(String.valueOf(productId), amt, "inapp", "", orderId,
                new GalvanoIabService.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, IabPurchase info) {
                JoypleLogger.d(TAG + "purchase : %d %s", result.getResponse(), result.getMessage());
            }
        });
        // Returns 0 as soon as the purchase flow is started; the outcome reaches only the listener
        // above, which logs it.
        return 0;
    }

    public void enterService(String userId, String userName, String serverName) {
    }

    public void release() {
        user.releaseData();
    }

    public void setValues(String packageName) {
    }

    public void logoutPlatform() {
        user.logout(new HashMap<String, String>());
    }

    /** The game has entered with the signed-in user: the plug-in may open its float window. */
    public void loginGameCallback() {
        user.openSDKFloatWnd(new HashMap<String, String>());
    }

    public int getPlatformName() {
        return 0;
    }

    public String getSDKVersion() {
        return user.getPluginVersion();
    }

    public void showPauseScreen() {
        user.showPauseScreen(new HashMap<String, String>());
    }

    public boolean showExitScreen() {
        // The plug-in shows its exit screen and false is returned at once, without waiting for the
        // player's choice.
        user.showExitScreen(new HashMap<String, String>());
        return false;
    }

    /** feature is the position of a UserFunctionType. */
    public boolean supportFeature(int feature) {
        // feature indexes UserFunctionType.values(), e.g. 0 is the first constant; an index below
        // 0 or at or past the length yields false before the array is read.
        UserFunctionType[] types = UserFunctionType.values();
        return feature >= 0 && feature < types.length && user.isSupportFunction(types[feature]);
    }

    public void postinitializeGame() {
    }

    /**
     * Maps the game's role facts to the plug-in's key names: userId becomes roleID and dbId
     * becomes zoneID, and each number is sent as its decimal string, e.g. level 12 as "12".
     */
    public void submitExtendDataToSDK(int userId, String userName, final int level, int dbId, String serverName) {
        HashMap<String, String> extendData = new HashMap<String, String>();
        extendData.put("roleID", String.valueOf(userId));
        extendData.put("roleName", userName);
        extendData.put("roleLevel", String.valueOf(level));
        extendData.put("zoneID", String.valueOf(dbId));
        extendData.put("zoneName", serverName);
        user.submitExtendDataToSDK(extendData);
    }
}
