/*
 * Wraps the AppsFlyer and JoypleTracker SDKs behind static methods that game code can call.
 * InitSDK must run first: it stores the context that every later AppsFlyer call uses, starts
 * AppsFlyer tracking, picks shop and server codes from the platform ID, initializes JoypleTracker,
 * and passes it the AppsFlyer UID as its tracker ID. After that, generic event names go through
 * AppsFlyerTrackerEvent, which also drives the Joyple play funnel and the in-game flag, while
 * purchases go out as af_purchase events. The user key, JDID and AppsFlyer ID live in static
 * fields shared by all callers.
 */
package com.dorrolin.shihun.game;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.galvano.tracker.JoypleTrackerLib;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerManager {
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    /**
     * Null until InitSDK runs, and every AppsFlyer trackEvent call here passes this value, so
     * events sent before initialization carry no context.
     */
    public static Context m_context = null;
    public static String m_appsFlyerID = "";
    public static String m_jdid = "";
    public static String m_userKey = "";

    /**
     * True between an "access" event and the next "out" event, because it is set in
     * TrackerEventFunnelGamePlay and cleared in TrackerEventFunnelGameEnd.
     */
    public static boolean m_isIngame = false;

    public static void InitSDK(Application app , Context context , Activity act) {

        AppsFlyerConversionListener conversionDataListener=new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {

            }

            @Override
            public void onInstallConversionFailure(String s) {

            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {

            }

            @Override
            public void onAttributionFailure(String s) {

            }
        };

        m_context = context;

        // Init must come before startTracking and before getAppsFlyerUID below, since both rely on
        // the SDK being configured with this key and context.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionDataListener, m_context);
        AppsFlyerLib.getInstance().startTracking(app);


        // 条件分支设置
        int gameShopCode = 1;
        int gameServerCode = 8;
        // The platform ID must be non-null, because equals is called on it directly.
        String platformID = JniProxy.getPlatformID();

        // For example, "ones" or "onea" gives shop 5 and server 8, while "joyc", "joya" and any
        // other ID give shop 1 and server 8. The server code is 8 on every path.
        if (platformID.equals("joyc") || platformID.equals("joya")) {
            gameShopCode = 1; // JOYC & JOYA
            gameServerCode = 8;
        }
        else if (platformID.equals("ones") || platformID.equals("onea")) {
            gameShopCode = 5; // ONES & ONEA
            gameServerCode = 8;
        }
        else {
            gameShopCode = 1;
            gameServerCode = 8;
        }

        // Uses the codes chosen above and logs to the LIVE server; the tracker ID is set only
        // after this call, once AppsFlyer can report its UID.
        JoypleTrackerLib.getInstance().initialize(
                gameServerCode,
                gameShopCode,
                1,
                136,
                JoypleTrackerLib.JOYPLE_TRACKER_LOG_SERVER.LIVE,
                false,
                app,
                act);

        JoypleTrackerLib.getInstance().setIsDebug(false);
        // Cached so that GetAppsFlyerID can return it later; it stays an empty string if InitSDK
        // never runs.
        m_appsFlyerID = AppsFlyerLib.getInstance().getAppsFlyerUID(m_context);
        JoypleTrackerLib.getInstance().setTrackerID(m_appsFlyerID);

    }

    /**
     * Every name goes to AppsFlyer with no values. "access" also fires the Joyple in-game funnel
     * and then play start, setting m_isIngame, and "out" fires play end, clearing it. Matching is
     * exact and case-sensitive, so any other name reaches AppsFlyer only.
     */
    public static void AppsFlyerTrackerEvent(String strEvent){

        AppsFlyerLib.getInstance().trackEvent(m_context, strEvent, null);
        if (strEvent.equals("access")){
            TrackerEventFunnelInGame();
            TrackerEventFunnelGamePlay();
        }
        if (strEvent.equals("out")){
            TrackerEventFunnelGameEnd();
        }
    }

    /**
     * The currency is fixed to KRW, so the price must be given in won; for example, 5500 is sent
     * as af_revenue 5500 with af_currency KRW. Because price is an int, fractional amounts cannot
     * be expressed.
     */
    public static void AppsFlyerTrackerAFInApp(int price, String productID, String type){

        Map<String, Object> eventValue = new HashMap<String, Object>();
        // Example, such as : af_content_id means item product code.
        eventValue.put("af_revenue",price);
        eventValue.put("af_content_id",productID);
        eventValue.put("af_content_type",type);
        eventValue.put("af_currency","KRW");

        AppsFlyerLib.getInstance().trackEvent(m_context, "af_purchase", eventValue);
    }


    public static void SetGameVersion(String strVersion) {
        JoypleTrackerLib.getInstance().setGameBuildVersion(strVersion);
    }

    public static void TrackerEventFunnelInstallGame() {
        JoypleTrackerLib.getInstance().trackerEventFunnelInstallGame();
    }

    public static void TrackerEventFunnelInitializeStart() {
        JoypleTrackerLib.getInstance().trackerEventFunnelInitializeStart();
    }

    public static void TrackerEventFunnelInitializeEnd() {
        JoypleTrackerLib.getInstance().trackerEventFunnelInitializeEnd();
    }

    public static void TrackerEventFunnelDownloadStart() {
        JoypleTrackerLib.getInstance().trackerEventFunnelDownloadStart();
    }

    public static void TrackerEventFunnelDownloadEnd() {
        JoypleTrackerLib.getInstance().trackerEventFunnelDownloadEnd();
    }

    public static void TrackerEventFunnelPolicyStart() {
        JoypleTrackerLib.getInstance().trackerEventFunnelPolicyStart();
    }

    public static void TrackerEventFunnelPolicyShowUI() {
        JoypleTrackerLib.getInstance().trackerEventFunnelPolicyShowUI();
    }

    public static void TrackerEventFunnelPolicyEnd() {
        JoypleTrackerLib.getInstance().trackerEventFunnelPolicyEnd();
    }

    public static void TrackerEventFunnelAuthStart() {
        JoypleTrackerLib.getInstance().trackerEventFunnelAuthStart();
    }

    public static void TrackerEventFunnelAuthShowUI() {
        JoypleTrackerLib.getInstance().trackerEventFunnelAuthShowUI();
    }

    public static void TrackerEventFunnelAuthEnd() {
        JoypleTrackerLib.getInstance().trackerEventFunnelAuthEnd();
    }

    public static void TrackerEventFunnelInGame() {
        JoypleTrackerLib.getInstance().trackerEventFunnelInGame();
    }

    public static void TrackerEventFunnelGamePlay() {
        JoypleTrackerLib.getInstance().trackerEventGamePlayStart();
        m_isIngame = true;
    }

    public static void TrackerEventFunnelGameEnd() {
        JoypleTrackerLib.getInstance().trackerEventGamePlayEnd();
        m_isIngame = false;
    }

    public static void TrackerEventFunnelTutorialStart() {
        JoypleTrackerLib.getInstance().trackerEventFunnelTutorialStart();
    }

    public static void TrackerEventFunnelTutorialEnd() {
        JoypleTrackerLib.getInstance().trackerEventFunnelTutorialEnd();
    }

    public static void TrackerEventFunnelChangeUserInfo(String strServerName,
                                                        int nGameUserLevel,
                                                        String strGameAccount,
                                                        String strGameSubID){

        // The user key comes from m_userKey rather than a parameter, so SetUserKey must be called
        // beforehand or an empty string is sent. The leading argument is always 1.
        JoypleTrackerLib.getInstance().trackerEventChangeUserInfo(1,
                strServerName,
                nGameUserLevel,
                m_userKey,
                strGameAccount,
                strGameSubID );
    }

    public static void trackerEventFunnelKpi(int step_id, String step_name){
        JoypleTrackerLib.getInstance().trackerEventFunnelKpi(step_id, step_name);
    }

    public static void SetJDID( String strValue) {
        // Only stored here and returned by GetJDID; nothing in this class forwards it to either
        // SDK.
        m_jdid = strValue;
    }

    public static  String GetJDID() {
        return m_jdid;
    }

    public static  void SetUserKey( String strValue) {
        m_userKey = strValue;
    }
    public static  String GetAppsFlyerID(){
        return m_appsFlyerID;
    }

    public static boolean IsInGameWorld() {
        return m_isIngame;
    }

}
