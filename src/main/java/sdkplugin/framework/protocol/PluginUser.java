/*
 * Adapts the generic OnlySDKUser user protocol to the Joyple account SDK. Login, logout, the
 * account center, customer service and push registration are handed to Joyple, and each outcome
 * goes back to the game through the inherited _lisenerUserAct listener as a UserActionResultCode.
 * Every successful login path (saved token, guest, login screen) ends in requestUserProfile, which
 * is the only place that sets _isLogin, stores the user key and access token, and turns on push
 * through registGCM. getUserID and getSessionId return empty strings until that happens. Role and
 * zone strings saved by submitExtendDataToSDK are read later by enterPlatformForum, so they must
 * be submitted first for the customer-service page to receive them.
 */
package sdkplugin.framework.protocol;

import android.util.Log;

import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.platform.AuthType;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.JProfileUIState;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.JoypleUIType;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.push.JoyplePushService;
import com.galvano.platform.push.RegistrationID;
import com.dorrolin.shihun.game.AppsFlyerManager;
import com.dorrolin.shihun.game.FlurryManager;

import java.util.HashMap;

import onlysdk.framework.enumtype.UserActionResultCode;
import onlysdk.framework.enumtype.UserFunctionType;
import onlysdk.framework.protocol.OnlySDKUser;

import org.json.JSONObject;

public final class PluginUser extends OnlySDKUser {

    /**
     * Role and zone details from the latest submitExtendDataToSDK call. They start as "" and
     * missing keys are turned back into "", so enterPlatformForum gets empty strings rather than
     * null.
     */
    protected String str_roleID = "";
    String str_roleName = "";
    String str_roleLevel = "";
    String str_zoneID = "";
    String str_zoneName = "";

    public PluginUser() {
        super();

        // Placeholder ID and name until a profile is fetched. getUserID returns "" while _isLogin
        // is false, so the placeholder ID is not returned by that method.
        this._strCurUserID = "joyple_user";
        this._strCurUserName = "joyple_user";
        this._channelName = "joysdk";
    }

    @Override
    public String getPluginVersion() {
        return "0.1.0";
    }

    @Override
    public void releaseData() {
        super.releaseData();
    }
    @Override
    public void login(HashMap<String, String> userInfo) {
        // A null map returns without any listener callback, so the caller never receives a result
        // for this attempt.
        if (userInfo == null) {
            return;
        }

        //AppFlyer Begin
        final String loginType      =  userInfo.get("loginType");
        if(loginType.equals("showLogin")) {
            AppsFlyerManager.TrackerEventFunnelAuthStart();
        }
         //AppFlyer End

        if(Joyple.getInstance().hasPreferencesToken()) {
            Joyple.getInstance().loginByUI(_activity, JoypleUIType.NONE, new JoypleSession.JoypleStatusCallback() {
                @Override
                public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                    if (state.equals(JoypleSession.State.OPEN)) {
                        requestUserProfile();
                    } else {
                        int errorCode = exception.getErrorCode();
                        String errorMsg = exception.getMessage();

                        if(loginType.equals("guest")) {
                            GuestLogin();
                        } else {
                            LoginWithUI();
                        }
                    }
                }
            });

        } else {
            // No saved token, so the chosen login starts at once.
            if (loginType.equals("guest")) {
                GuestLogin();
            } else {
                LoginWithUI();
            }
        }


    }

    @Override
    public void logout(HashMap<String, String> userInfo) {
        // Only a CLOSED state clears _isLogin and reports kLogoutSuccess. Any other state reports
        // kLogoutFail with the exception message and leaves _isLogin as it was.
        Joyple.getInstance().logout(_activity, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {

                if (state == JoypleSession.State.CLOSED) {
                    _isLogin = false;
                    if (_lisenerUserAct != null) {
                        _lisenerUserAct.onUserActionResult(UserActionResultCode.kLogoutSuccess, "", null);
                    }
                } else {
                    int errorCode = exception.getErrorCode();
                    String errorMsg = exception.getMessage();
                    if (_lisenerUserAct != null) {
                        _lisenerUserAct.onUserActionResult(UserActionResultCode.kLogoutFail, errorMsg, null);
                    }
                }
            }
        });
    }

    /**
     * Success is judged by a null exception rather than by session state. On failure the error is
     * logged and passed to the listener as kLoginFail.
     */
    public void GuestLogin() {
        Joyple.getInstance().loginWithType(_activity, AuthType.GUEST, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                if (exception == null ) {
                    requestUserProfile();
                } else {
                    // The text is built as prefix, code, ". Msg:" and the exception message. For
                    // example, code 1001 with message "timeout" gives "======loginWithType GUEST
                    // Error Code:1001. Msg:timeout". The same text goes to
                    // FlurryManager.LogEventOnce and to the listener.
                    String errorMsg = "======loginWithType GUEST Error Code:";
                    int errorCode = exception.getErrorCode();
                    errorMsg += String.valueOf(errorCode);
                    errorMsg += ". Msg:";
                    FlurryManager.LogEventOnce(errorMsg + exception.getMessage());
                    if (_lisenerUserAct != null) {
                        _lisenerUserAct.onUserActionResult(UserActionResultCode.kLoginFail, errorMsg + exception.getMessage(), null);
                    }
                }
            }
        });
    }

    /**
     * As in GuestLogin, a failure here is passed to the listener as kLoginFail.
     */
    public void LoginWithUI() {
        // Shows the full login screen. An OPEN state leads to requestUserProfile, and
        // kLoginSuccess is reported only after the profile request succeeds.
        Joyple.getInstance().loginByUI(_activity, JoypleUIType.LOGIN_UI, new JoypleSession.JoypleStatusCallback(){
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {

                FlurryManager.LogEventOnce("======================= loginByUI call back " );

                if (state.equals(JoypleSession.State.OPEN)) {
                    FlurryManager.LogEventOnce("SSSSSSSS loginByUI call back -kLoginSuccess") ;
                    requestUserProfile();
                } else {
                    // Unlike GuestLogin, the exception message is appended before logging, so the
                    // logged text and the listener text are the same string.
                    String errorMsg = "======loginByUI ERROR Code:";
                    int errorCode = exception.getErrorCode();
                    errorMsg += String.valueOf(errorCode);
                    errorMsg += ". Msg:";
                    errorMsg += exception.getMessage();
                    FlurryManager.LogEventOnce(errorMsg);

                    if (_lisenerUserAct != null) {
                        _lisenerUserAct.onUserActionResult(UserActionResultCode.kLoginFail, errorMsg, null);
                    }
                }

            }
        });
    }

    /**
     * This is the only place that sets _isLogin to true. It stores the user key as the user ID and
     * the access token as the session ID, turns on push for this user, then reports kLoginSuccess.
     * On failure it reports kLoginFail with the error's message.
     */
    public void requestUserProfile() {
        Profile.requestProfile(_activity, new JoypleEventReceiver() {

            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject json)
            {
                _isLogin = true;

                // The local user is read only after the profile request succeeds. The nickname and
                // refresh token are read here but are not stored on this object.
                JoypleUser joypleUser = Profile.getLocalUser();
                String userKey = joypleUser.getUserKey();
                String NickName = joypleUser.getNickName();
                String accessToken = Joyple.getInstance().getAccessToken();
                String refreshToken = Joyple.getInstance().getRefreshToken();
                //AppFlyer
                FlurryManager.LogEventOnce( "=====================requestProfile() Start" );
                FlurryManager.LogEventOnce( "userKey is " +  userKey);
                // The device ID and user key are handed to AppsFlyerManager before the funnel end
                // event is tracked at the end of this handler.
                String deveciID = DeviceUtilsManager.getInstance().getJoypleDeviceId();
                AppsFlyerManager.SetUserKey(userKey);
                AppsFlyerManager.SetJDID(deveciID);
                FlurryManager.LogEventOnce( "devicesID is " +  deveciID);
                FlurryManager.LogEventOnce( "=====================requestProfile() End" );

                // From here on, getUserID returns this user key and getSessionId returns this
                // access token, because _isLogin is already true.
                _strCurUserID = userKey;
                _strSessionID = accessToken;
                // Push registration starts here, but its callbacks only log. kLoginSuccess is
                // reported without waiting for them, and a push failure does not change the login
                // result.
                registGCM(userKey);

                AppsFlyerManager.TrackerEventFunnelAuthEnd();
                if (_lisenerUserAct != null) {
                    // The map holds the keys account and accesstoken with empty values. Callers
                    // that need the real ID or token must call getUserID or getSessionId instead.
                    HashMap<String, String> tmpInfo = new HashMap<String,String>();
                    tmpInfo.put("account", "");
                    tmpInfo.put("accesstoken", "");

                    _lisenerUserAct.onUserActionResult(UserActionResultCode.kLoginSuccess, "", tmpInfo);
                }
            }
            @Override
            public void onFailedEvent(JoypleEvent event, int statusCode, String message) {
                if (_lisenerUserAct != null) {
                    _lisenerUserAct.onUserActionResult(UserActionResultCode.kLoginFail, message, null);
                }
            }
        });
    }

    /**
     * Sends two independent requests: one turns push on, the other registers this device's push
     * token under userKey. Both results are only logged. Nothing is sent if the push service
     * instance is null.
     */
    public void registGCM(String userKey) {
        JoyplePushService pushService = JoyplePushService.getInstance();
        if(pushService != null) {
            pushService.requestUpdatePushStatus(JoyplePushService.PUSH_STATUS.PUSH_ON, new JoypleResultCallback<Void>() {

                @Override
                public void onResult(JoypleResult<Void> result) {
                    if (result.isSuccess()) {
                        FlurryManager.LogEventOnce("======================= registGCM call back success! ");
                    }
                    else {
                        String errorMsg = "======registGCM ERROR Code:";
                        int errorCode = result.getErrorCode();
                        errorMsg += String.valueOf(errorCode);
                        errorMsg += ". Msg:";
                        FlurryManager.LogEventOnce(errorMsg + result.getErrorMessage());
                    }
                }
            });

            // Token registration is skipped when no RegistrationID is available yet; the push-on
            // request above has already been sent either way.
            RegistrationID pushToken = pushService.getRegistrationID();
            if (pushToken != null) {
                pushService.requestRegisterPushToken(userKey, pushToken.getRegistrationID(),
                    new JoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        if (result.isSuccess())
                        {
                            FlurryManager.LogEventOnce("=====requestRegisterPushToken SUCCEED. message:");
                        } else {
                            String errorMsg = "======requestRegisterPushToken ERROR Code:";
                            int errorCode = result.getErrorCode();
                            errorMsg += String.valueOf(errorCode);
                            errorMsg += ". Msg:";
                            FlurryManager.LogEventOnce(errorMsg + result.getErrorMessage());
                        }
                    }
                });
            }
        }

    }
    @Override
    public void switchAccount(HashMap<String, String> userInfo) {
        // No new login is started here. The listener receives kLogoutSuccess or kLogoutFail from
        // logout, and the next login must be requested separately.
        logout(userInfo);
    }

    @Override
    public void showPauseScreen(HashMap<String, String> userInfo) {
    }

    @Override
    public void showExitScreen(HashMap<String, String> userInfo) {
    }

    @Override
    public boolean isLogined() { return _isLogin; }

    @Override
    public String getSessionId() {
        // logout does not clear _strSessionID, so the _isLogin check is what keeps an old token
        // from being returned after logout.
        return _isLogin ? _strSessionID : "";
    }

    @Override
    public String getUserID() { return _isLogin ? _strCurUserID : "";}

    /**
     * Asks Joyple directly instead of using _isLogin, so the answer reflects the SDK's current
     * auth state even after a local logout flag change.
     */
    @Override
    public boolean isGuest() { return Joyple.getInstance().isGuestUser(); }

    @Override
    public void submitExtendDataToSDK(HashMap<String, String> extendData) {
        if (_isDebugMode) {
            Log.d(_channelName, "submitExtendDataToSDK");
        }

        if (extendData == null) {
            return;
        }

        // gameFlowType is only logged in debug mode and is not stored. The five role and zone
        // fields overwrite earlier values, including with null for keys that are absent.
        String str_gameFlowType = extendData.get("gameFlowType");
        str_roleID = extendData.get("roleID");
        str_roleName = extendData.get("roleName");
        str_roleLevel = extendData.get("roleLevel");
        str_zoneID = extendData.get("zoneID");
        str_zoneName = extendData.get("zoneName");

        if (_isDebugMode) {
            if (str_gameFlowType == null) {
                Log.d(_channelName, "gameFlowType: null");
            } else {
                Log.d(_channelName, "gameFlowType: " + str_gameFlowType);
            }

            if (str_roleID == null) {
                Log.d(_channelName, "roleID: null");
            } else {
                Log.d(_channelName, "roleID: " + str_roleID);
            }

            if (str_roleName == null) {
                Log.d(_channelName, "roleName: null");
            } else {
                Log.d(_channelName, "roleName: " + str_roleName);
            }

            if (str_roleLevel == null) {
                Log.d(_channelName, "roleLevel: null");
            } else {
                Log.d(_channelName, "roleLevel: " + str_roleLevel);
            }

            if (str_zoneID == null) {
                Log.d(_channelName, "zoneID: null");
            } else {
                Log.d(_channelName, "zoneID: " + str_zoneID);
            }

            if (str_zoneName == null) {
                Log.d(_channelName, "zoneName: null");
            } else {
                Log.d(_channelName, "zoneName: " + str_zoneName);
            }
        }

        // Nulls are replaced with "" only after the debug logs, so the logs show missing keys as
        // null while the stored fields hold empty strings.
        if(str_roleID == null) {
            str_roleID = "";
        }

        if(str_roleName == null) {
            str_roleName = "";
        }

        if(str_roleLevel == null) {
            str_roleLevel = "";
        }

        if(str_zoneID == null) {
            str_zoneID = "";
        }

        if(str_zoneName == null) {
            str_zoneName = "";
        }
    }
    
    @Override
    public int GetLoginType() {
        // Returns 0 when Joyple reports no current auth type, for example before any login.
        // Otherwise it returns AuthType.getLoginType.
        int loginType = 0;
        AuthType auth = Joyple.getInstance().getCurrentAuthType();
        if(auth != null) {
            loginType = auth.getLoginType();
        }
        return loginType;
    }

    @Override
    public void openSDKFloatWnd(HashMap<String, String> floatWndConfig) {
        // Only sets the _isOpenedFloatWnd flag; no window is shown here. Repeated calls return
        // early once the flag is set.
        if (_isOpenedFloatWnd) {
            return;
        }
        _isOpenedFloatWnd = true;
    }

    @Override
    public void enterPlatformCenter(HashMap<String, String> config) {
        // Opens the Joyple profile screen. Only successful results are inspected, and among UI
        // states only DUPLICATE_ACCOUNT and WITHDRAW lead to any action.
        Joyple.getInstance().showProfileByUI(_activity,
                new JoypleResultCallback<JProfileUIState>() {

                    @Override
                    public void onResult(JoypleResult<JProfileUIState> result) {
                        if(result.isSuccess()) {

                            JProfileUIState jProfileUIState = result.getContent();
                            switch(jProfileUIState.getUiStateType()) {
                                case DUPLICATE_ACCOUNT :
                                    try{
                                        // uiStateData is parsed as JSON. A parse failure or a
                                        // missing account_id, userkey or dup_type key lands in the
                                        // catch block and ends the callback without notifying the
                                        // listener.
                                        JSONObject jsonObject = new JSONObject(jProfileUIState.getUiStateData());
                                        String join_acc_id = jsonObject.getString("account_id");
                                        String join_nick = jsonObject.getString("userkey");
                                        int dup_type = jsonObject.getInt("dup_type");

                                        // only dup_type 2 merges into the current account
                                        if (dup_type == 2) {
                                            JoypleUser joypleUser = Profile.getLocalUser();
                                            String userKey = joypleUser.getUserKey();
                                            // The merge is requested with the local user's key. On
                                            // success, _isLogin becomes false and
                                            // kAccountSwitchSuccess is reported, the same code
                                            // WITHDRAW uses; a failed merge reports nothing.
                                            Joyple.getInstance().requestMergeAccount(_activity, userKey, new GalvanoEventReceiver() {
                                                @Override
                                                public void onSuccessEvent(GalvanoEvent event, JSONObject result) {
                                                    _isLogin = false;
                                                    if (_lisenerUserAct != null) {
                                                        _lisenerUserAct.onUserActionResult(UserActionResultCode.kAccountSwitchSuccess, "", null);
                                                    }
                                                }

                                                @Override
                                                public void onFailedEvent(GalvanoEvent event, int statusCode, String message) {

                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                         return;
                                    }

                                    break;
                                case WITHDRAW :
                                    // Withdrawal clears the local login flag and reports
                                    // kAccountSwitchSuccess directly, without calling logout or
                                    // Joyple's session logout.
                                    _isLogin = false;
                                    if (_lisenerUserAct != null ) {
                                        _lisenerUserAct.onUserActionResult(UserActionResultCode.kAccountSwitchSuccess,"", null);
                                    }
                                    return;
                                default:
                                    break;
                            }
                        }
                    }
                });
    }

    @Override
    public void enterPlatformForum(HashMap<String, String> config) {

        // JSONObject.quote wraps and escapes the role ID. For example, ab"c becomes
        // {"ssm_character_id" : "ab\"c"}, and an empty role ID gives a quoted empty string.
        String userFieldsJson = "{\"ssm_character_id\" : " + JSONObject.quote(str_roleID) + "}";
        // Role name and zone name come from the last submitExtendDataToSDK call. Only failures are
        // acted on, and only by logging; no listener result is sent either way.
        Joyple.getInstance().showCustomerServiceByUI(_activity, str_roleName, str_zoneName, userFieldsJson, new JoypleResultCallback<Void>() {

            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    String errorMsg = "======showCustomerServiceByUI ERROR Code:";
                    int errorCode = result.getErrorCode();
                    errorMsg += String.valueOf(errorCode);
                    errorMsg += ". Msg:";
                    FlurryManager.LogEventOnce(errorMsg + result.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void enterPlatformFeedback(HashMap<String, String> userInfo) {
    }

    @Override
    public void enterService(HashMap<String, String> userInfo) {
    }

    @Override
    public void doAntiAddictionQuery(HashMap<String, String> userInfo) {
    }

    @Override
    public void doRealNameRegister(HashMap<String, String> userInfo) {
    }

    @Override
    public void doGuestRegister(HashMap<String, String> userInfo) {
    }

    @Override
    public boolean isSupportFunction(UserFunctionType functionType) {
        // Only login, forum and platform center report true. Every other type, including those
        // with empty methods above, reports false.
        boolean bSupport = false;

        switch (functionType) {
            case kUserFuncTypeLogIn:
                bSupport = true;
                break;
            case kUserFuncTypeEnterForum:
                bSupport = true;
                break;
            case kUserFuncTypeEnterPlatformCenter:
                bSupport = true;
                break;
            default:
                break;
        }

        return bSupport;
    }
}
