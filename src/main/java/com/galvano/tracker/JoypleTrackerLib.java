/*
 * Collects game analytics events on Android and posts them as JSON to one of two collection
 * endpoints. When the QA server is chosen, it also posts a diagnostic record for each public API
 * call. The game calls initialize with its ids and main activity. That call stores the ids in the
 * shared JoypleTrackerProperties store, starts a looper thread that ticks once a second, registers
 * lifecycle callbacks and fetches the advertising id in the background. Funnel methods send one
 * FUNNEL event each. Play start and end, user info changes and main activity pause, resume and
 * destroy drive a play-time counter that sends ACCESS heartbeats. Every event body is rebuilt from
 * the properties store at send time, so values set later only show up in later events.
 */
package com.galvano.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.galvano.tracker.cache.CacheManager;
import com.galvano.tracker.model.JoypleTrackerAccessType;
import com.galvano.tracker.model.JoypleTrackerAuthType;
import com.galvano.tracker.model.JoypleTrackerDWLogSubID;
import com.galvano.tracker.model.JoypleTrackerLogID;
import com.galvano.tracker.model.JoypleTrackerMarket;
import com.galvano.tracker.model.JoypleTrackerOS;
import com.galvano.tracker.net.RequestHttpsAsyncTask;
import com.galvano.tracker.net.SSLConnect;
import com.galvano.tracker.net.SendLogRequestHttpsAsyncTask;
import com.galvano.tracker.utils.DeviceInfoUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance is reached through getInstance. mainActivity, mainActivityName and
 * mApplication are static even though initialize writes them through this, so they hold one value
 * for the whole process.
 */
public class JoypleTrackerLib {

    /**
     * Sent in every event body as log_sdk_version and in every diagnostic record as sdk_version.
     */
    public static final String JOYPLE_TRACKER_VERSION_CODE = "1.6.0";
    /**
     * Gates showLog only. The version line that initialize prints is logged whatever this holds.
     */
    public static boolean isVisibleLog = false;

    /**
     * Event endpoint used while isLiveServer is true. The QA constant below is used for both the
     * QA and the REVIEW choices.
     */
    private static final String JOYPLE_TRACKER_LIVE_SERVER_URI = "https://log-api.example/collect/v2/logs";
    private static final String JOYPLE_TRACKER_QA_SERVER_URI = "https://log-api-qa.example/collect/v2/logs";
    /**
     * Counted ticks per heartbeat. At one tick a second, a running session sends a heartbeat after
     * 300 seconds of play.
     */
    private static final int INTERVAL_TIME_SEC = 300;

    /**
     * QA selects the test endpoint and turns on alert dialogs and diagnostic records. REVIEW
     * selects the test endpoint with both turned off. LIVE selects the live endpoint with both
     * turned off. A null value takes the LIVE settings.
     */
    public static enum JOYPLE_TRACKER_LOG_SERVER {
        QA,
        REVIEW,
        LIVE
    }

    private static Activity mainActivity = null;
    private static String mainActivityName = null;
    /**
     * Stays at live until initialize or setLogServer chooses otherwise.
     */
    private boolean isLiveServer = true;
    /**
     * Turns on the dialog checks in trackerEvent and trackerEventGamePlayStart. The code here sets
     * it only for QA.
     */
    private boolean isAlert = false;
    private static int debugCount = 0;
    /**
     * Written on the ad id task's background thread and read whenever a body is built. It is null
     * until that fetch succeeds, or for good when Play services are unavailable; bodies then carry
     * ad_id as JSON null.
     */
    private String androidAdID;
    /**
     * Makes repeated initialize calls register the lifecycle callbacks once. Destroying the main
     * activity sets it back so that the next initialize registers them again.
     */
    private boolean isAppStartRequest = true;
    /**
     * Volatile because caller threads set it while the timer thread reads it on every tick. A
     * pause leaves it true, which is how a resume knows a session was running.
     */
    private volatile boolean isTimerEventStart = false;
    /**
     * Seconds counted since the last heartbeat or reset. The tick increments it, and the stop
     * paths reset it on the caller's thread.
     */
    private int accessTimeSec = 0;
    // tracker application
    private static Application mApplication = null;
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static JoypleTrackerLib instance = new JoypleTrackerLib();
    /**
     * Null until the timer thread has run far enough to create it. Code on other threads must
     * check it or be sure the thread has started.
     */
    private volatile Handler mFiveMinTimerHandler;
    // Looper thread that counts play seconds and sends a heartbeat every INTERVAL_TIME_SEC
    private Thread timeThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // A Handler made without a looper argument binds to the current thread's looper, so
            // the looper must exist first. Ticks therefore run on this thread, not on the main
            // thread.
            Looper.prepare();

            mFiveMinTimerHandler = new Handler() {
                public void handleMessage(Message msg) {
                    try {
                        // Seconds are only counted while a play session is on.
                        if (isTimerEventStart) {
                            accessTimeSec++;
                        }

                        // For example, a 12-minute session sends heartbeats with 300 and 300 here,
                        // and then trackerAccessEnd sends the remaining 120.
                        if (isTimerEventStart && accessTimeSec == INTERVAL_TIME_SEC) {
                            Map<Object, Object> info = new HashMap<Object, Object>();
                            info.put("access_type_id", JoypleTrackerAccessType.HEARTBEAT.getAccessTypeID());
                            info.put("play_seconds", INTERVAL_TIME_SEC);
                            trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.ACCESS.getLogSubID(), info);
                            // Starts the next 300-second window after each heartbeat.
                            accessTimeSec = 0;
                        }

                        showLog("ACCESS TIMER::" + accessTimeSec);

                        // The tick keeps itself alive by reposting message 0 one second later.
                        // Every stop path calls removeMessages(0). A message 0 that a start queued
                        // while this tick ran is dropped first, so only one tick chain runs. If
                        // anything above throws first, this is skipped and counting halts until
                        // something sends message 0 again.
                        mFiveMinTimerHandler.removeMessages(0);
                        mFiveMinTimerHandler.sendEmptyMessageDelayed(0, 1000);
                    } catch (Exception e) {
                        showLog("extend trackEvent::JSONException=" + e.toString());
                    }
                }
            };

            // A play start that came before this handler existed could not post the first tick.
            if (isTimerEventStart) {
                mFiveMinTimerHandler.sendEmptyMessage(0);
            }

            // Blocks and keeps handling ticks, so this thread never ends.
            Looper.loop();
        }
    });

    /**
     * The same object for every caller.
     */
    public static JoypleTrackerLib getInstance() {
        return instance;
    }

    /**
     * @param joyple_game_code      : 조이플 게임 코드
     * @param target_server         : logserver
     * @param show_console_log      true - debug 로그 보임, false - debug 로그 미표시
     */
    public void initialize(int game_id, int market_id, int auth_method_id, int joyple_game_code, JOYPLE_TRACKER_LOG_SERVER target_server, boolean show_console_log, Application application, Activity mainActivity) {

        // Logged with Log.i directly, so it shows even when console logging is off.
        Log.i("JoypleTracker", "JOYPLE_TRACKER_VERSION_CODE : " + JOYPLE_TRACKER_VERSION_CODE);

        isVisibleLog = show_console_log;

        // The same mapping as setLogServer. For example, REVIEW gives the test endpoint with no
        // dialogs and no diagnostic records.
        if (target_server == JOYPLE_TRACKER_LOG_SERVER.QA) {
            isLiveServer = false;
            isAlert = true;
            JoypleTrackerProperties.getInstance().set("PowerDebug", true);
        } else if (target_server == JOYPLE_TRACKER_LOG_SERVER.REVIEW) {
            isLiveServer = false;
            isAlert = false;
            JoypleTrackerProperties.getInstance().set("PowerDebug", false);
        } else if (target_server == JOYPLE_TRACKER_LOG_SERVER.LIVE) {
            isLiveServer = true;
            isAlert = false;
            JoypleTrackerProperties.getInstance().set("PowerDebug", false);
        } else {
            isLiveServer = true;
            isAlert = false;
            JoypleTrackerProperties.getInstance().set("PowerDebug", false);
        }

        // A Thread can be started only once; a second start throws IllegalThreadStateException.
        // The state check lets initialize be called again safely.
        if (timeThread.getState() == Thread.State.NEW) {
            timeThread.start();
        }

        // With a null activity nothing past this point is set. If this is the first call,
        // mApplication stays null and every event is dropped at the send step.
        this.mainActivity = mainActivity;

        if (this.mainActivity == null) {
            showLog("Game mainActivity is NULL");
        } else {
            // The lifecycle callbacks compare against this name to find the main activity's
            // resume, pause and destroy.
            this.mainActivityName = this.mainActivity.getLocalClassName();

            this.mApplication = application;

            showLog("initialize::game_id=" + game_id);
            showLog("initialize::market_id=" + market_id);
            showLog("initialize::auth_method_id=" + auth_method_id);
            showLog("initialize::joyple_game_code=" + joyple_game_code);
            showLog("initialize::target_server=" + target_server);
            showLog("initialize::show_console_log=" + show_console_log);
            showLog("initialize::application=" + application);
            showLog("initialize::show_console_log=" + mainActivity);

            // Registered on the Application, so the callbacks see every activity of the app.
            if (this.isAppStartRequest) {
                this.mApplication.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
                this.isAppStartRequest = false;
            }

            // Stored before any event is sent, because event bodies read these keys when they are
            // built.
            JoypleTrackerProperties.getInstance().set("game_id", game_id);
            // market_id and auth_method_id are stored after passing through their enum lookups.
            // The diagnostic record below sends the market_id argument as given.
            JoypleTrackerProperties.getInstance().set("market_id", JoypleTrackerMarket.valueOf(market_id).getMarketID());
            JoypleTrackerProperties.getInstance().set("auth_method_id", JoypleTrackerAuthType.valueOf(auth_method_id).getAuthTypeID());
            JoypleTrackerProperties.getInstance().set("joyple_game_code", joyple_game_code);
            // Later event bodies and diagnostic records read the device id under this key.
            JoypleTrackerProperties.getInstance().set("device_id", DeviceInfoUtils.getAndroidID(this.mApplication.getBaseContext()));

            try {
                JSONObject info = new JSONObject();
                info.put("game_id", game_id);
                info.put("market_id", market_id);
                info.put("joyple_game_code", joyple_game_code);
                info.put("show_console_log", show_console_log);
                info.put("application", this.mApplication.getApplicationContext().getPackageName());
                info.put("activity", mainActivity.getClass().getName());
                // Runs after mApplication is set, because building a diagnostic record reads and
                // writes its counter through mApplication.
                sendLog("initialize", 100, info);
            } catch (Exception e) {
            }

            // Starts the background ad id fetch only when Play services report SUCCESS. Any other
            // result leaves the id null.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.mainActivity) == ConnectionResult.SUCCESS) {
                new GoogleAdvertisingInfoAsyncTask(this.mApplication.getBaseContext()).execute();
            } else {
                getInstance().androidAdID = null;
            }

            CacheManager.getInstance().init(mApplication.getBaseContext());
        }
    }

    /**
     * The record is made before the flag changes. Whether records are sent at all depends on
     * PowerDebug, not on this flag.
     */
    public void setIsDebug(boolean isDebug) {
        try {
            JSONObject info = new JSONObject();
            info.put("isDebug", isDebug);
            sendLog("setIsDebug", 200, info);
        } catch (Exception e) {
        }

        isVisibleLog = isDebug;
    }

    /**
     * Switches endpoint and modes at runtime, with the same mapping as initialize. The record for
     * this call is made under the old PowerDebug value, since it is sent before the switch.
     */
    public void setLogServer(JOYPLE_TRACKER_LOG_SERVER server) {
        showLog("server : " + server);

        try {
            JSONObject info = new JSONObject();
            info.put("server", server);
            sendLog("setLogServer", 400, info);
        } catch (Exception e) {
        }

        if (server == JOYPLE_TRACKER_LOG_SERVER.QA) {
            isLiveServer = false;
            isAlert = true;
            JoypleTrackerProperties.getInstance().set("PowerDebug", true);
        } else if (server == JOYPLE_TRACKER_LOG_SERVER.REVIEW) {
            isLiveServer = false;
            isAlert = false;
            JoypleTrackerProperties.getInstance().set("PowerDebug", false);
        } else if (server == JOYPLE_TRACKER_LOG_SERVER.LIVE) {
            isLiveServer = true;
            isAlert = false;
            JoypleTrackerProperties.getInstance().set("PowerDebug", false);
        } else {
            isLiveServer = true;
            isAlert = false;
            JoypleTrackerProperties.getInstance().set("PowerDebug", false);
        }

        showLog("isLiveServer : " + isLiveServer);
        showLog("isAlert : " + isAlert);
    }

    /**
     * Stored as tracker_account_id. Every later FUNNEL and ACCESS body sends it through toString.
     */
    public void setTrackerID(String tracker_id) {
        showLog("setTrackerID : " + tracker_id);

        try {
            JSONObject info = new JSONObject();
            info.put("tracker_id", tracker_id);
            sendLog("setTrackerID", 500, info);
        } catch (Exception e) {
        }

        JoypleTrackerProperties.getInstance().set("tracker_account_id", tracker_id);
    }

    /**
     * Stored for later bodies, which send it through toString, or as JSON null when it is absent.
     */
    public void setGameBuildVersion(String game_build_version) {
        showLog("setGameBuildVersion : " + game_build_version);

        try {
            JSONObject info = new JSONObject();
            info.put("game_build_version", game_build_version);
            sendLog("setGameBuildVersion", 600, info);
        } catch (Exception e) {
        }

        JoypleTrackerProperties.getInstance().set("game_build_version", game_build_version);
    }

    /**
     * Each fixed funnel method sends a diagnostic record with its own api id, then one FUNNEL
     * event with a fixed step_id string and step_name.
     */
    public void trackerEventFunnelInstallGame() {
        showLog("trackerEventFunnelInstallGame");

        sendLog("trackerEventFunnelInstallGame", 700, null);

        Map<Object, Object> info = new HashMap<Object, Object>();
        info.put("step_id", "1000");
        info.put("step_name", "install game");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
    }

    /**
     * Step 2000. Like the other fixed steps, it can be sent any number of times; nothing here
     * enforces order.
     */
    public void trackerEventFunnelInitializeStart() {
        showLog("trackerEventFunnelInitializeStart");

        sendLog("trackerEventFunnelInitializeStart", 800, null);

        Map<Object, Object> info = new HashMap<Object, Object>();
        info.put("step_id", "2000");
        info.put("step_name", "initialize start");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
    }

    public void trackerEventFunnelDownloadStart() {
        showLog("trackerEventFunnelDownloadStart");

        sendLog("trackerEventFunnelDownloadStart", 900, null);

        Map<Object, Object> info = new HashMap<Object, Object>();
        info.put("step_id", "2100");
        info.put("step_name", "download start");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
    }

    public void trackerEventFunnelDownloadEnd() {
        showLog("trackerEventFunnelDownloadEnd");

        sendLog("trackerEventFunnelDownloadEnd", 1000, null);

        Map<Object, Object> info = new HashMap<Object, Object>();
        info.put("step_id", "2200");
        info.put("step_name", "download end");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
    }

    public void trackerEventFunnelInitializeEnd() {
        showLog("trackerEventFunnelInitializeEnd");

        sendLog("trackerEventFunnelInitializeEnd", 1100, null);

        Map<Object, Object> info = new HashMap<Object, Object>();
        info.put("step_id", "3000");
        info.put("step_name", "initialize end");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
    }

    public void trackerEventFunnelPolicyStart() {
        showLog("trackerEventFunnelPolicyStart");

        sendLog("trackerEventFunnelPolicyStart", 1200, null);

        Map<Object, Object> info = new HashMap<Object, Object>();
        info.put("step_id", "3700");
        info.put("step_name", "policy start");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
    }

    /**
     * The UI-show steps use 900000 and 900001 instead of the thousands range that the other fixed
     * steps use.
     */
    public void trackerEventFunnelPolicyShowUI() {
        showLog("trackerEventFunnelPolicyShowUI");

        sendLog("trackerEventFunnelPolicyShowUI", 1250, null);

        Map<Object, Object> info = new HashMap<Object, Object>();
        info.put("step_id", "900000");
        info.put("step_name", "policy ui show");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
    }

    public void trackerEventFunnelPolicyEnd() {
        showLog("trackerEventFunnelPolicyEnd");

        sendLog("trackerEventFunnelPolicyEnd", 1300, null);

        Map<Object, Object> info = new HashMap<Object, Object>();
        info.put("step_id", "3800");
        info.put("step_name", "policy end");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
    }

    public void trackerEventFunnelAuthStart() {
        showLog("trackerEventFunnelAuthStart");

        sendLog("trackerEventFunnelAuthStart", 1400, null);

        Map<Object, Object> info = new HashMap<Object, Object>();
        info.put("step_id", "3900");
        info.put("step_name", "auth start");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
    }

    public void trackerEventFunnelAuthShowUI() {
        showLog("trackerEventFunnelAuthShowUI");

        sendLog("trackerEventFunnelAuthShowUI", 1450, null);

        Map<Object, Object> info = new HashMap<Object, Object>();
        info.put("step_id", "900001");
        info.put("step_name", "login ui show");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
    }

    public void trackerEventFunnelAuthEnd() {
        showLog("trackerEventFunnelAuthEnd");

        sendLog("trackerEventFunnelAuthEnd", 1500, null);

        Map<Object, Object> info = new HashMap<Object, Object>();
        info.put("step_id", "4000");
        info.put("step_name", "auth end");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
    }

    public void trackerEventFunnelInGame() {
        showLog("trackerEventFunnelInGame");

        sendLog("trackerEventFunnelInGame", 1600, null);

        Map<Object, Object> info = new HashMap<Object, Object>();
        info.put("step_id", "4500");
        info.put("step_name", "access");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
    }

    public void trackerEventFunnelTutorialStart() {
        showLog("trackerEventFunnelTutorialStart");

        sendLog("trackerEventFunnelTutorialStart", 1700, null);

        Map<Object, Object> info = new HashMap<Object, Object>();
        info.put("step_id", "5000");
        info.put("step_name", "tutorial start");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
    }

    public void trackerEventFunnelTutorialEnd() {
        showLog("trackerEventFunnelTutorialEnd");

        sendLog("trackerEventFunnelTutorialEnd", 1800, null);

        Map<Object, Object> info = new HashMap<Object, Object>();
        info.put("step_id", "6000");
        info.put("step_name", "tutorial end");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
    }

    /**
     * step_id is put into the body as it arrives, so this sends a JSON number, while the fixed
     * funnel methods send strings such as "1000".
     */
    public void trackerEventFunnelKpi(int step_id, String step_name) {
        showLog("trackerEventFunnelKpi");
        showLog("step_id : + " + step_id);
        showLog("step_name : + " + step_name);

        try {
            JSONObject info = new JSONObject();
            info.put("step_id", step_id);
            info.put("step_name", step_name);
            sendLog("trackerEventFunnelKpi", 1900, info);
        } catch (Exception e) {
        }

        Map<Object, Object> info = new HashMap<Object, Object>();
        info.put("step_id", step_id);
        info.put("step_name", step_name);

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
    }

    /**
     * Sends the heartbeat for the running session under the old user fields, stores the new ones,
     * then restarts counting under the new fields.
     */
    public void trackerEventChangeUserInfo(int world_id, String server_name, int game_user_level, String auth_account_name, String game_account_name, String game_sub_user_name) {
        showLog("trackerEventChangeUserInfo");

        try {
            JSONObject info = new JSONObject();
            info.put("world_id", world_id);
            info.put("server_name", server_name);
            info.put("game_user_level", game_user_level);
            info.put("auth_account_name", auth_account_name);
            info.put("game_account_name", game_account_name);
            info.put("game_sub_user_name", game_sub_user_name);
            sendLog("trackerEventChangeUserInfo", 2000, info);
        } catch (Exception e) {
        }

        // Must come before the properties change. trackerEvent reads the store when it builds the
        // body, so the time already played is reported against the previous user. For example,
        // after 120 seconds the heartbeats carry 120 under the old world and 0 under the new one.
        stopTimerAndCallHeartbeatEvent();

        JoypleTrackerProperties.getInstance().set("world_id", world_id);
        // Null string arguments are stored as JSONObject.NULL instead of null.
        JoypleTrackerProperties.getInstance().set("server_name", server_name == null ? JSONObject.NULL : server_name);
        JoypleTrackerProperties.getInstance().set("game_user_level", game_user_level);
        JoypleTrackerProperties.getInstance().set("auth_account_name", auth_account_name == null ? JSONObject.NULL : auth_account_name);
        JoypleTrackerProperties.getInstance().set("game_account_name", game_account_name == null ? JSONObject.NULL : game_account_name);
        JoypleTrackerProperties.getInstance().set("game_sub_user_name", game_sub_user_name == null ? JSONObject.NULL : game_sub_user_name);

        // Does nothing unless a session was running when this method began.
        callHeartbeatEventAndStartTimer();
    }

    /**
     * Ends play first so that the final heartbeat still carries the user fields, and only then
     * clears them. In QA mode, a later play start then alerts for each cleared field.
     */
    public void trackerEventLogout() {
        showLog("trackerEventLogout");

        sendLog("trackerEventLogout", 2700, null);
        trackerEventGamePlayEnd();

        JoypleTrackerProperties.getInstance().set("world_id", null);
        JoypleTrackerProperties.getInstance().set("server_name", null);
        JoypleTrackerProperties.getInstance().set("game_user_level", null);
        JoypleTrackerProperties.getInstance().set("auth_account_name", null);
        JoypleTrackerProperties.getInstance().set("game_account_name", null);
        JoypleTrackerProperties.getInstance().set("game_sub_user_name", null);
    }

    /**
     * The QA checks only warn with dialogs. The session starts whatever they find.
     */
    public void trackerEventGamePlayStart() {
        showLog("trackerEventGamePlayStart");

        sendLog("trackerEventGamePlayStart", 3000, null);

        if (isAlert == true) {
            if (mainActivity != null) {
                // getInt with default 0 and the <= 0 test treat missing, zero and negative ids
                // alike.
                if (JoypleTrackerProperties.getInstance().getObject("game_id") == null || JoypleTrackerProperties.getInstance().getInt("game_id", 0) <= 0) {
                    alert(this.mainActivity, "not found game id. you must call initialize API");
                }
                if (JoypleTrackerProperties.getInstance().getObject("market_id") == null || JoypleTrackerProperties.getInstance().getInt("market_id", 0) <= 0) {
                    alert(this.mainActivity, "not found market id. you must call initialize API");
                }
                if (JoypleTrackerProperties.getInstance().getObject("world_id") == null || JoypleTrackerProperties.getInstance().getInt("world_id", 0) <= 0) {
                    alert(this.mainActivity, "not found world id. you must call trackerEventChangeUserInfo API");
                }
                if (JoypleTrackerProperties.getInstance().getObject("server_name") == null) {
                    alert(this.mainActivity, "not found server name. you must call trackerEventChangeUserInfo API");
                }
                if (JoypleTrackerProperties.getInstance().getObject("game_user_level") == null || JoypleTrackerProperties.getInstance().getInt("game_user_level", 0) <= 0) {
                    alert(this.mainActivity, "not found game user level. you must call trackerEventChangeUserInfo API!");
                }
                if (JoypleTrackerProperties.getInstance().getObject("auth_account_name") == null) {
                    alert(this.mainActivity, "not found auth account name. you must call trackerEventChangeUserInfo API");
                }
                if (JoypleTrackerProperties.getInstance().getObject("game_account_name") == null) {
                    alert(this.mainActivity, "not found game account name. you must call trackerEventChangeUserInfo API");
                }
                if (JoypleTrackerProperties.getInstance().getObject("game_sub_user_name") == null) {
                    alert(this.mainActivity, "not found game sub user name. you must call trackerEventChangeUserInfo API");
                }
            }
        }

        // Sends a zero-second heartbeat and starts the tick if it is not already running.
        trackerAccessStart();
    }

    /**
     * Records and ends the session. The user fields are kept, unlike in trackerEventLogout.
     */
    public void trackerEventGamePlayEnd() {
        showLog("trackerEventGamePlayEnd");

        sendLog("trackerEventGamePlayEnd", 3100, null);

        trackerAccessEnd();
    }

    /**
     * Each device getter also makes a diagnostic record with its own api id before it returns.
     */
    public String getDeviceOsVersion() {
        sendLog("getDeviceOsVersion", 3200, null);
        return DeviceInfoUtils.getDeviceOSVersion();
    }

    public String getDeviceModel() {
        sendLog("getDeviceModel", 3300, null);
        return DeviceInfoUtils.getDeviceModel();
    }

    /**
     * Needs mApplication, which only an initialize call with a non-null activity sets.
     */
    public String getDeviceUDID() {
        sendLog("getDeviceUDID", 3400, null);
        return DeviceInfoUtils.getAndroidID(mApplication.getBaseContext());
    }

    public String getDeviceADID() {
        sendLog("getDeviceADID", 3500, null);
        // Null until the background fetch has finished, or when Play services were not available.
        return getInstance().androidAdID;
    }

    /**
     * No event sent from this code passes desc_info, and the body builder below does not read it.
     */
    private void trackerEvent(int log_id, int log_sub_id, Map<Object, Object> info) {
        trackerEvent(log_id, log_sub_id, info, null);
    }

    private void trackerEvent(int log_id, int log_sub_id, Map<Object, Object> info, Map<Object, Object> desc_info) {
        // Dialogs only warn; the event is still built and sent.
        if (isAlert == true) {
            if (mainActivity != null) {
                if (log_id <= 0) {
                    alert(this.mainActivity, "no log_id");
                }
                if (log_sub_id <= 0) {
                    alert(this.mainActivity, "no log_sub_id");
                }
            }
        }

        // The body is wrapped as {"logs":[body]}, a one-element array.
        JSONObject logs = new JSONObject();
        JSONArray logArr = new JSONArray();
        JSONObject body = new JSONObject();

        try {
            // Only DW FUNNEL and DW ACCESS fill the body. Both add the shared ids, the device
            // fields, ad_id, the local time and the version.
            if (log_id == JoypleTrackerLogID.DW.getLogID()) {
                if (log_sub_id == JoypleTrackerDWLogSubID.FUNNEL.getLogSubID()) {
                    body.put("logid", log_id);
                    body.put("subid", log_sub_id);
                    body.put("ip", "");

                    int game_id = JoypleTrackerProperties.getInstance().getInt("game_id", 0);
                    // A stored value of zero is sent as JSON null instead of 0. For example, if
                    // game_id was never set, getInt returns 0 and the body gets "game_id": null.
                    body.put("game_id", game_id == 0 ? JSONObject.NULL : game_id);

                    int joyple_game_code = JoypleTrackerProperties.getInstance().getInt("joyple_game_code", 0);
                    body.put("joyple_game_code", joyple_game_code == 0 ? JSONObject.NULL : joyple_game_code);

                    Object gameBuildVersion = JoypleTrackerProperties.getInstance().getObject("game_build_version");
                    body.put("game_build_version", gameBuildVersion == null ? JSONObject.NULL : gameBuildVersion.toString());

                    int market_id = JoypleTrackerProperties.getInstance().getInt("market_id", 0);
                    body.put("market_id", market_id == 0 ? JSONObject.NULL : market_id);

                    body.put("os_id", JoypleTrackerOS.AOS.getOS());
                    body.put("os_version", DeviceInfoUtils.getDeviceOSVersion());
                    body.put("device_id", JoypleTrackerProperties.getInstance().getString("device_id"));
                    body.put("device_model", DeviceInfoUtils.getDeviceModel());

                    Object tracker_account_id = JoypleTrackerProperties.getInstance().getObject("tracker_account_id");
                    body.put("tracker_account_id", tracker_account_id == null ? JSONObject.NULL : tracker_account_id.toString());

                    body.put("ad_id", this.androidAdID == null ? JSONObject.NULL : this.androidAdID);

                    // FUNNEL reads only step_id and step_name from info; other keys in the map are
                    // ignored.
                    body.put("step_id", info.get("step_id"));
                    body.put("step_name", info.get("step_name"));
                    body.put("client_log_time", DeviceInfoUtils.getCurrentLocalDate());
                    body.put("log_sdk_version", JOYPLE_TRACKER_VERSION_CODE);
                } else if (log_sub_id == JoypleTrackerDWLogSubID.ACCESS.getLogSubID()) {
                    body.put("logid", log_id);
                    body.put("subid", log_sub_id);
                    body.put("ip", "");

                    int world_id = JoypleTrackerProperties.getInstance().getInt("world_id", 0);
                    body.put("world_id", world_id == 0 ? JSONObject.NULL : world_id);

                    int game_id = JoypleTrackerProperties.getInstance().getInt("game_id", 0);
                    body.put("game_id", game_id == 0 ? JSONObject.NULL : game_id);

                    String server_name = JoypleTrackerProperties.getInstance().getString("server_name");
                    body.put("server_name", server_name == null ? JSONObject.NULL : server_name);

                    int auth_method_id = JoypleTrackerProperties.getInstance().getInt("auth_method_id", 0);
                    body.put("auth_method_id", auth_method_id == 0 ? JSONObject.NULL : auth_method_id);

                    Object authAccountName = JoypleTrackerProperties.getInstance().getString("auth_account_name");
                    body.put("auth_account_name", authAccountName == null ? JSONObject.NULL : authAccountName);

                    Object gameAccountName = JoypleTrackerProperties.getInstance().getString("game_account_name");
                    body.put("game_account_name", gameAccountName == null ? JSONObject.NULL : gameAccountName);

                    int game_user_level = JoypleTrackerProperties.getInstance().getInt("game_user_level", 0);
                    body.put("game_user_level", game_user_level == 0 ? JSONObject.NULL : game_user_level);

                    Object gameSubUserName = JoypleTrackerProperties.getInstance().getString("game_sub_user_name");
                    body.put("game_sub_user_name", gameSubUserName == null ? JSONObject.NULL : gameSubUserName);

                    int joyple_game_code = JoypleTrackerProperties.getInstance().getInt("joyple_game_code", 0);
                    body.put("joyple_game_code", joyple_game_code == 0 ? JSONObject.NULL : joyple_game_code);

                    Object gameBuildVersion = JoypleTrackerProperties.getInstance().getObject("game_build_version");
                    body.put("game_build_version", gameBuildVersion == null ? JSONObject.NULL : gameBuildVersion.toString());

                    int market_id = JoypleTrackerProperties.getInstance().getInt("market_id", 0);
                    body.put("market_id", market_id == 0 ? JSONObject.NULL : market_id);

                    body.put("os_id", JoypleTrackerOS.AOS.getOS());
                    body.put("os_version", DeviceInfoUtils.getDeviceOSVersion());
                    body.put("device_id", JoypleTrackerProperties.getInstance().getString("device_id"));
                    body.put("device_model", DeviceInfoUtils.getDeviceModel());

                    Object tracker_account_id = JoypleTrackerProperties.getInstance().getObject("tracker_account_id");
                    body.put("tracker_account_id", tracker_account_id == null ? JSONObject.NULL : tracker_account_id.toString());

                    body.put("ad_id", this.androidAdID == null ? JSONObject.NULL : this.androidAdID);

                    // play_seconds is 0 at a session start and the counted seconds at a heartbeat
                    // or stop.
                    body.put("access_type_id", info.get("access_type_id"));
                    body.put("play_seconds", info.get("play_seconds"));
                    body.put("client_log_time", DeviceInfoUtils.getCurrentLocalDate());
                    body.put("log_sdk_version", JOYPLE_TRACKER_VERSION_CODE);
                } else {
                    showLog("DW에 정의되지 않은 log sub id 사용.");
                }
            } else {
                showLog("정의되지 않은 log id 사용.");
            }

            // put(0, body) sets the first slot of the empty array.
            logs.put("logs", logArr.put(0, body));

            showLog("extend trackEvent::logs=" + logs.toString());
        } catch (JSONException e) {
            showLog("extend trackEvent::JSONException=" + e.toString());
        }


        // 서버에 로그 전송 요청
        if (mApplication != null) {
            // When there is no network or no application, the event is only logged and this method
            // keeps no copy of it.
            if (isConnectedNetwork(mApplication.getBaseContext()) == true) {
                SSLConnect sslConnect = new SSLConnect();
                RequestHttpsAsyncTask requestHttpsAsyncTask = new RequestHttpsAsyncTask(mApplication.getApplicationContext());

                // isLiveServer alone picks the endpoint, so QA and REVIEW both post to the test
                // URI.
                if (isLiveServer == true) {
                    sslConnect.postHttps(JOYPLE_TRACKER_LIVE_SERVER_URI, 5000, 5000);
                    requestHttpsAsyncTask.execute(new String[]{JOYPLE_TRACKER_LIVE_SERVER_URI, logs.toString(), "5000", "5000", null});
                } else {
                    sslConnect.postHttps(JOYPLE_TRACKER_QA_SERVER_URI, 5000, 5000);
                    requestHttpsAsyncTask.execute(new String[]{JOYPLE_TRACKER_QA_SERVER_URI, logs.toString(), "5000", "5000", null});
                }
            } else {
                showLog("isConnectedNetwork False");
            }

        } else {
            showLog("application null");
        }
    }

    /**
     * Checks only that an active network is reported; it does not look at its connected state.
     */
    private boolean isConnectedNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null)
            return true;
        return false;
    }

    /**
     * Sends a zero-second heartbeat on every call. The tick is posted only on the change from
     * stopped to started, so calling this twice sends two heartbeats but does not add a second
     * tick chain.
     */
    private void trackerAccessStart() {
        Map<Object, Object> info = new HashMap<Object, Object>();
        info.put("access_type_id", JoypleTrackerAccessType.HEARTBEAT.getAccessTypeID());
        info.put("play_seconds", 0);
        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.ACCESS.getLogSubID(), info);

        if (!isTimerEventStart) {
            isTimerEventStart = true;
            // Right after initialize the timer thread may not have made its handler yet; it then
            // posts the first tick itself.
            if (mFiveMinTimerHandler != null) {
                mFiveMinTimerHandler.sendEmptyMessage(0);
            }
        }
    }

    private void trackerAccessEnd() {
        if (isTimerEventStart) {
            // Stops ticks queued on the timer thread before the final heartbeat is sent.
            mFiveMinTimerHandler.removeMessages(0);

            Map<Object, Object> info = new HashMap<Object, Object>();
            info.put("access_type_id", JoypleTrackerAccessType.HEARTBEAT.getAccessTypeID());
            info.put("play_seconds", accessTimeSec);
            trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.ACCESS.getLogSubID(), info);
        }

        // Always clears the flag and the counter, so appStateForeground will not restart the
        // session after this.
        isTimerEventStart = false;
        showLog("PlayEnd::accessTimeSec=" + accessTimeSec);
        accessTimeSec = 0;
    }

    /**
     * Unlike trackerAccessEnd, this leaves isTimerEventStart true. A later resume or user info
     * change can then see that a session was running and restart it.
     */
    private void stopTimerAndCallHeartbeatEvent() {
        if (isTimerEventStart) {
            mFiveMinTimerHandler.removeMessages(0);
            Map<Object, Object> info = new HashMap<Object, Object>();
            info.put("access_type_id", JoypleTrackerAccessType.HEARTBEAT.getAccessTypeID());
            info.put("play_seconds", accessTimeSec);
            trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.ACCESS.getLogSubID(), info);
            accessTimeSec = 0;
        }
    }

    /**
     * Runs only when a session was running. Clearing and then setting the flag leaves it true and
     * always posts one tick, which restarts the counting that stopTimerAndCallHeartbeatEvent
     * halted.
     */
    private void callHeartbeatEventAndStartTimer() {
        if (isTimerEventStart) {
            Map<Object, Object> info = new HashMap<Object, Object>();
            info.put("access_type_id", JoypleTrackerAccessType.HEARTBEAT.getAccessTypeID());
            info.put("play_seconds", 0);
            trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.ACCESS.getLogSubID(), info);
            isTimerEventStart = false;
            if (!isTimerEventStart) {
                isTimerEventStart = true;
                mFiveMinTimerHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Runs the blocking advertising id lookup off the main thread and writes the id straight into
     * the singleton. Nothing reads the returned Info.
     */
    class GoogleAdvertisingInfoAsyncTask extends AsyncTask<Object, Object, AdvertisingIdClient.Info> {
        private Context mContext;

        GoogleAdvertisingInfoAsyncTask(Context context) {
            mContext = context;
        }

        @Override
        protected AdvertisingIdClient.Info doInBackground(Object... params) {
            AdvertisingIdClient.Info adInfo = null;

            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                // On IOException or either Play services exception the assignment is skipped, so
                // androidAdID keeps its previous value.
                JoypleTrackerLib.getInstance().androidAdID = adInfo.getId();

                showLog("ADID 2 : " + JoypleTrackerLib.getInstance().androidAdID);
                showLog("initialize::GoogleAdvertisingInfoAsyncTask adid=" + JoypleTrackerLib.getInstance().androidAdID);
            } catch (IOException e) {
                showLog("initialize::GoogleAdvertisingInfoAsyncTask Exception=" + e);
            } catch (GooglePlayServicesNotAvailableException e) {
                showLog("initialize::GoogleAdvertisingInfoAsyncTask Exception=" + e);
            } catch (GooglePlayServicesRepairableException e) {
                showLog("initialize::GoogleAdvertisingInfoAsyncTask Exception=" + e);
            }

            return adInfo;
        }
    }

    /**
     * This runs when the main activity resumes. A session that the pause stopped starts again: a
     * zero-second heartbeat and the tick.
     */
    private void appStateForeground() {
        showLog("appStateForeground");

        // A true flag means a session was running when the activity paused. Clearing it lets
        // trackerAccessStart treat this as a new start. For example, a pause after 40 seconds
        // sends 40, and the resume sends 0 and counts from 0 again.
        if (isTimerEventStart) {
            isTimerEventStart = false;
            trackerAccessStart();
        }
    }

    /**
     * Every callback makes a diagnostic record with api id 0. Only resume, pause and destroy of
     * the main activity change tracker state.
     */
    Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            showLog("onActivityCreated");
            sendLog("onActivityCreated", 0, null);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            showLog("onActivityStarted");
            sendLog("onActivityStarted", 0, null);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            showLog("onActivityResumed");
            sendLog("onActivityResumed", 0, null);

            // Matching is by local class name, so any activity of the same class also counts as
            // the main activity.
            if (activity.getLocalClassName().equals(mainActivityName)) {
                appStateForeground();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            showLog("onActivityPaused");
            sendLog("onActivityPaused", 0, null);

            // Sends the seconds played so far and stops the tick, but keeps the session flag for
            // the next resume.
            if (activity.getLocalClassName().equals(mainActivityName)) {
                stopTimerAndCallHeartbeatEvent();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            showLog("onActivityStopped");
            sendLog("onActivityStopped", 0, null);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            showLog("onActivitySaveInstanceState");
            sendLog("onActivitySaveInstanceState", 0, null);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            showLog("onActivityDestroyed");
            sendLog("onActivityDestroyed", 0, null);

            // Flushes the running session's seconds, unregisters these callbacks and allows the
            // next initialize to register them again.
            if (activity.getLocalClassName().equals(mainActivityName)) {
                stopTimerAndCallHeartbeatEvent();
                mApplication.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
                isAppStartRequest = true;
            }
        }
    };

    /**
     * Builds one diagnostic record from the stored ids, the device details, the call's name and
     * api id, and a counter kept across launches. If any put throws, the fields added so far are
     * still returned.
     */
    private JSONObject getSendLogJSONObject(String className, String methodName, int apiID, JSONObject info) {
        JSONObject datas = new JSONObject();
        JSONObject device = new JSONObject();

        try {
            datas.put("project", "JoypleTracker");
            datas.put("market", JoypleTrackerProperties.getInstance().getInt("market_id", 0));
            datas.put("type", "aos");
            // Needs mainActivity to be non-null; sendLog checks this before calling.
            datas.put("app_id", mainActivity.getPackageName());
            datas.put("sdk_version", JOYPLE_TRACKER_VERSION_CODE);
            datas.put("game_code", JoypleTrackerProperties.getInstance().getInt("game_id", 0));
            datas.put("class_name", className);
            datas.put("method_name", methodName);
            datas.put("api_id", apiID);
            device.put("udid", JoypleTrackerProperties.getInstance().getString("device_id"));
            device.put("version", DeviceInfoUtils.getDeviceOSVersion());
            device.put("model", DeviceInfoUtils.getDeviceModel());
            device.put("name", DeviceInfoUtils.getDeviceModel());
            device.put("rooting", DeviceInfoUtils.isRooted() ? 1 : 0);
            // device is added as a JSON string, not as a nested object.
            datas.put("device", device.toString());
            datas.put("create_date", DeviceInfoUtils.getCurrentLocalDate());
            // Read, then stored plus one. For example, the first record ever has count 0 and
            // leaves 1 in the preferences for the next record.
            int count = getDebugCount();
            datas.put("count", count);
            setDebugCount(count + 1);
            // data is present only when the caller passed info.
            if (info != null)
                datas.put("data", info);
        } catch (Exception exception) {
            showLog("getSendLogJSONObject::JSONException=" + exception);
        }

        return datas;
    }

    /**
     * Posts to the UI thread so that checks running on the timer thread can still show a dialog.
     * Each failed check opens its own dialog that cannot be cancelled, so several failures stack
     * up.
     */
    private void alert(final Activity activity, final String message) {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle("JoypleTracker")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });
    }

    /**
     * True for LIVE or a null choice, false for QA and REVIEW.
     */
    public boolean getIsLive() {
        return this.isLiveServer;
    }

    /**
     * Null until initialize runs with a non-null activity.
     */
    public Application getApplication() {
        return mApplication;
    }


    private void showLog(String message) {
        if (isVisibleLog) {
            Log.i("JoypleTracker", message);
        }
    }

    /**
     * commit writes synchronously on the calling thread. This needs mApplication to be set.
     */
    private void setDebugCount(int value) {
        SharedPreferences sp = mApplication.getApplicationContext().getSharedPreferences("JoypleTracker", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("DebugCount", value);
        editor.commit();
    }

    /**
     * Starts at 0 when nothing is stored yet.
     */
    private int getDebugCount() {
        SharedPreferences sp = mApplication.getApplicationContext().getSharedPreferences("JoypleTracker", Context.MODE_PRIVATE);
        return sp.getInt("DebugCount", 0);
    }

    /**
     * Records go out only when PowerDebug reads as true. If reading it throws for any reason, such
     * as an absent key, the catch turns records off. Boolean.valueOf is true only for the text
     * "true", ignoring case.
     */
    private void sendLog(String methodName, int apiID, JSONObject info) {
        boolean joyple_debug;

        try {
            joyple_debug = Boolean.valueOf(JoypleTrackerProperties.getInstance().getObject("PowerDebug").toString());
        } catch (Exception e) {
            joyple_debug = false;
        }


        if (joyple_debug == false) {
            showLog("Joyple Power Debug Off");
        } else if (mainActivity != null) {
            // Without an activity from initialize there is no record to make, so, as with the
            // events, nothing is sent until the game initializes with one.
            String className = mainActivity.getLocalClassName();

            // The record is serialized here and handed to its own async task. The isLiveServer
            // choice does not set where it goes.
            new SendLogRequestHttpsAsyncTask().execute(getSendLogJSONObject(className, methodName, apiID, info).toString());
        }
    }
}
