/*
 * Manages push notifications on the device. It gets a registration token from Amazon Device
 * Messaging when the manufacturer string is exactly "Amazon", and from Firebase Cloud Messaging
 * otherwise. It sends that token to the push server and later uses it to switch pushes on or off,
 * read the status, unregister, or send a message to one user. It also schedules and cancels local
 * notifications through AlarmManager. A single shared instance holds the context, the token and
 * the readiness flags. setFcmSenderId (or initialize) must run before anything else, and
 * requestRegisterPushToken(uid, callback) must succeed before the status and send calls will
 * proceed.
 */
package com.galvano.platform.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.galvano.android.http.AbstractRequest;
import com.galvano.android.http.HttpMethod;
import com.galvano.android.http.JSONRequestRunner;
import com.galvano.android.http.RequestRunner;
import com.galvano.android.utils.ApplicationUtils;
import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.JoypleSharedPreferenceManager;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.push.local.JoypleLocalPushReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IRegistrationReceiver so the RegistrationResultReceiver created in initialize
 * delivers registration results to onReceiveResult.
 */
public class JoyplePushService implements RegistrationResultReceiver.IRegistrationReceiver
{
	private static final String TAG = "[JoyplePushService] ";

	/**
	 * Holder idiom: the JVM creates the instance only when getInstance first touches this class,
	 * and class initialization guarantees it is created exactly once even across threads.
	 */
	private static final class JoyplePushServiceHolder {
		public static final JoyplePushService instance = new JoyplePushService();
	}

	public static JoyplePushService getInstance() {
		return JoyplePushServiceHolder.instance;
	}

	/**
	 * Static so lifecycle callbacks are registered at most once per process; compareAndSet makes
	 * the check-and-set atomic when initialize is called from several threads.
	 */
	private static AtomicBoolean REGISTER_ACTIVITY_LIFECYCLED = new AtomicBoolean(false);

	private ADM _AmazonDeviceMessaging;
	Context _context;
	JoypleResultCallback<Void> _initCallback;
	private RegistrationResultReceiver _receiver;
	/**
	 * Set to true when initialize starts a push service, and reset to false only when the FCM
	 * start fails, so a later initialize can retry; the ADM path never resets it.
	 */
	private boolean _receiverRegistered = false;
	/**
	 * Becomes true only in requestRegisterPushToken(uid, callback) with a non-empty token, and
	 * gates requestUpdatePushStatus, requestPushStatus and requestSendMessage; the three-argument
	 * overload leaves it unchanged.
	 */
	private boolean _pushAvailable = false;
	private String _fcmSenderId = "";
	/**
	 * Filled from ADM's cached id, the FCM token listener, or a RESULT_OK bundle in
	 * onReceiveResult; an empty string means no token is known yet.
	 */
	private String _registrationId = "";

	/**
	 * Stays null until the first initialize, and while null IsForeground reports false.
	 */
	private JoypleAppStatus _appStatus = null;

	public void initialize(Activity activity, JoypleResultCallback<Void> initCallback) {

		if(REGISTER_ACTIVITY_LIFECYCLED.compareAndSet(false, true)) {
			_appStatus = new JoypleAppStatus();
			activity.getApplication().registerActivityLifecycleCallbacks(_appStatus);
		}

		// Later calls are ignored while a service is registered, so their callback is never stored
		// or invoked.
		if (!_receiverRegistered) {
			_initCallback = initCallback;
			_context = activity.getApplicationContext();
			// new Handler() binds to the calling thread's Looper and throws if that thread has
			// none, so initialize must run on a Looper thread such as the main thread.
			_receiver = new RegistrationResultReceiver(new Handler());
			_receiver.setReceiver(this);
			_receiverRegistered = true;

			// The same exact, case-sensitive manufacturer test appears in getRegistrationID and
			// requestRegisterPushToken, so the token type and the device value sent to the server
			// always agree.
			if(Build.MANUFACTURER.equals("Amazon")) {
				startADMService();
			}
			else {
				startFCMService();
			}
		}
	}


	/**
	 * Stores the two icon names in shared preferences, presumably for the notification code to
	 * read later.
	 */
	public void setNotificationIconStyle(Context context, String smaillIcon, String largeIcon)
	{
		JoypleSharedPreferenceManager.setNotificationIconName(context, smaillIcon, largeIcon);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData)
	{
		// Ignores any result that arrives before initialize has created the receiver.
		if (_receiver == null)
			return;

		// Only RESULT_OK (-1) stores the id from the PROPERTY_REG_ID key and reports success.
		// RESULT_CANCELED (0) and code 1 each report an error, and any other code is dropped
		// without calling the init callback.
		if (resultCode == Activity.RESULT_OK) {
			JoypleLogger.d(TAG + "Registration is RESULT_OK");
			_registrationId = resultData.getString(PROPERTY_REG_ID);

			doSuccessCallback();
		} else {
			if (resultCode == Activity.RESULT_CANCELED) {
				JoypleLogger.d(TAG + "Registration from FCM RESULT_CANCELED.");

				doErrorCallback("Registration from FCM RESULT_CANCELED.");
			}
			if (resultCode == 1) {
				JoypleLogger.d(TAG + "Registration from FCM was null or empty.");

				doErrorCallback("Registration from FCM was null or empty.");
			}
		}
	}

	/**
	 * @deprecated replaced by {@link #setFcmSenderId(Activity, String)}.
	 */
	@Deprecated
	public void setGcmSenderId(Activity activity, String senderId) {
		setFcmSenderId(activity, senderId);
	}

	/**
	 * The sender id must be stored before initialize because startFCMService reads it. If a
	 * service is already registered, the new id is kept but nothing restarts.
	 */
	public void setFcmSenderId(Activity activity, String senderId) {
		_fcmSenderId = senderId;
		initialize(activity, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
					if(result.isSuccess())
						JoypleLogger.d("[JoyplePushService] Joyple Push initialize Success");
					else
						JoypleLogger.d("[JoyplePushService] Joyple Push initialize Fail.. Message : %s", result.getErrorMessage());
			}
		});
	}
	/**
	 * 게임이 포그라운드인지 백그라운드인지 체크하는 메서드입니다.
	 *
	 * @return foreground일경우 return true, background일경우 return false
	 */
	public boolean IsForeground() {
		boolean bIsForeground = false;
		if(_appStatus != null) {
			bIsForeground = _appStatus.isForeground();
		} else {
			JoypleLogger.d(TAG + "AppStatus is null");
		}

		return bIsForeground;
	}


	private boolean isFCMAvailableServices(Context context)
	{
		boolean bRet = false;
		// FCM counts as usable only when the Google and FCM libraries exist, Play services reports
		// SUCCESS, both listed permissions are valid, and some service resolves the messaging
		// intent.
		if (ApplicationUtils.existsGoogleLib() && ApplicationUtils.existsFCMLib()
				&& GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(_context) == ConnectionResult.SUCCESS) {
			PackageManager packageManager = context.getPackageManager();

			// Check Permission
			List<String> permissions = new ArrayList<String>();
			permissions.add("android.permission.VIBRATE");
			permissions.add("com.google.android.c2dm.permission.RECEIVE");

			boolean checkPermissionsResult = DeviceUtilsManager.isValidPermissions(context, permissions);
			JoypleLogger.d(TAG + "CheckPermissionsResult : " + checkPermissionsResult);

			if (checkPermissionsResult == false)
				return false;

			// Check Receiver
			Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
			// Adding the app's package as a category limits the query to a messaging service
			// declared for this package.
			intent.addCategory(context.getPackageName());
			JoypleLogger.d(TAG + "Check Receiver : " + intent);

			List<ResolveInfo> receivers = packageManager.queryIntentServices(intent, 0);
			// A single matching service is enough; only the first match is logged.
			if (receivers.isEmpty() == false) {
				JoypleLogger.d(TAG + "Push BroadcastReceiver: " + receivers.get(0).serviceInfo.toString());
				bRet =  true;
			}
		}
		return bRet;
	}

	private void startFCMService() {
		// Both failure branches clear _receiverRegistered so that a later initialize or
		// setFcmSenderId can try again.
		if(isFCMAvailableServices(_context) == false) {
			JoypleLogger.d(TAG + "FCM service is not available!");
			doErrorCallback("FCM service unavailable.");
			_receiverRegistered = false;
		}
		else {
			if( TextUtils.isEmpty(_fcmSenderId)) {
				doErrorCallback("FCM SenderId is null");
				_receiverRegistered = false;
			}
			else {
				// Uses the sender id as the Firebase application id. Because _receiverRegistered
				// stays true after this branch, this initialization runs once per successful
				// start.
				FirebaseOptions firebaseOptions = new FirebaseOptions.Builder().setApplicationId(_fcmSenderId).build();
				FirebaseApp.initializeApp(_context, firebaseOptions);

				FirebaseInstanceId instance = FirebaseInstanceId.getInstance();
				Task<InstanceIdResult> instanceIdResultTask = instance.getInstanceId();
				// Only a success listener is attached, so a failure leaves _registrationId
				// unchanged. The init callback is never invoked on this path; success is reported
				// only through onReceiveResult.
				instanceIdResultTask.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
					@Override
					public void onSuccess(InstanceIdResult instanceIdResult) {
						String registrationToken = instanceIdResult.getToken();
						// An empty token is ignored, which keeps any earlier id.
						if( ObjectUtils.isEmpty(registrationToken) == false) {
							JoyplePushService.this._registrationId = registrationToken;
							JoypleLogger.d("FCM Token : " + registrationToken);
						}
					}
				});
			}
		}
	}

	/**
	 * Copies the callback to a final local and posts it to the main looper, so it always runs on
	 * the main thread and after the current method has returned.
	 */
	private void doSuccessCallback() {
		if (_initCallback != null) {
			final JoypleResultCallback<Void> callback = _initCallback;
			Handler handler = new Handler(_context.getMainLooper());
			handler.post(new Runnable() { @Override public void run() { callback.onResult(JoypleResult.getSuccessResult());} });
		}
	}
	private void doErrorCallback(final String ErrorMessage) {
		if (_initCallback != null) {
			final JoypleResultCallback<Void> callback = _initCallback;
			Handler handler = new Handler(_context.getMainLooper());
			// Every init failure reaches the caller with the fixed code -500 and the given
			// message.
			handler.post(new Runnable() { @Override public void run() { callback.onResult(JoypleResult.getFailResult(-500, ErrorMessage));} });
		}
	}

	/**
	 * A lighter check than the overload above: it needs only a context, the Google library and
	 * Play services, and it skips the permission and service checks.
	 */
	private boolean isFCMAvailableServices() {
		if( _context == null )
			return false;

		if( !ApplicationUtils.existsGoogleLib() )
			return false;

		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int connectionResult = googleApiAvailability.isGooglePlayServicesAvailable(_context);
		if( connectionResult != ConnectionResult.SUCCESS )
			return false;

		return true;
	}

	/**
	 * Probing the class by name first keeps the ADM constructor from running, and so avoids a
	 * class-loading failure, on devices that lack the ADM library.
	 */
	private boolean isADMAvailableServices() {
		boolean isAvailable = false;
		try {
			Class.forName("com.amazon.device.messaging.ADM");
			isAvailable = true;
		}catch (ClassNotFoundException e) {
			JoypleLogger.e(e, TAG + ", ADM Not Found %s", e.getMessage());
		}
		return isAvailable;
	}
	private void startADMService() {

		// When ADM is missing, this returns with no callback, and _receiverRegistered stays true.
		if(isADMAvailableServices() == false)
			return;

		if (_AmazonDeviceMessaging == null)
			_AmazonDeviceMessaging = new ADM(_context);
		if (_AmazonDeviceMessaging.isSupported()) {
			// A cached id is used directly. If there is none, startRegister is called and
			// _registrationId stays empty until another path, such as onReceiveResult, fills it
			// in.
			_registrationId = _AmazonDeviceMessaging.getRegistrationId();
			if( TextUtils.isEmpty(_registrationId) ) {
				_AmazonDeviceMessaging.startRegister();
			}
		}
	}

	/**
	 * REGISTRATION_ID broadcast 를 수신할 인터페이스 (ResultReceiver) 를 구하는 api 입니다.
	 *
	 * @return ResultReceiver 인터페이스
	 */
	public RegistrationResultReceiver getReceiver()
	{
		return _receiver;
	}

	/**
	 * Google Cloud Messaging의 SenderId를 세팅한 값을 구하는 메서드입니다.
	 *
	 * @return String 값
	 * @deprecated replaced by {@link #getFcmSenderId()}.
	 */
	@Deprecated
	public String getGcmSenderId()
	{
		return _fcmSenderId;
	}
	/**
	 * Firebase Cloud Messaging의 SenderId를 세팅한 값을 구하는 메서드입니다.
	 *
	 * @return String 값
	 */
	public String getFcmSenderId()
	{
		return _fcmSenderId;
	}


	/**
	 * 현재 Device의 Registration ID값을 반환하는 메서드입니다.
	 * 해당값이 Amazon이면 ADM, 나머지는 FCM 값을 속성값으로 가지고 있습니다.
	 *
	 * @return RegistrationID 객체
	 */
	public RegistrationID getRegistrationID() {
		// Returns null rather than an empty id, so callers must check for null before using the
		// result.
		if( ObjectUtils.isEmpty(_registrationId) )
			return null;

		if(Build.MANUFACTURER.equals("Amazon")) {
			return new RegistrationID(RegistrationID.TYPE.ADM, _registrationId);
		}
		else {
			return new RegistrationID(RegistrationID.TYPE.FCM, _registrationId);
		}
	}

	/**
	 * 푸시 서버에 Device Token / Register Id 를 등록 요청하는 메서드입니다.
	 *
	 * @param uid     조이시티 User Key 값
	 * @param resultCallback   작업에 대한 콜백
	 */
	public void requestRegisterPushToken(String uid, JoypleResultCallback<Void> resultCallback) {
		// The flag is set before the check and cleared again on the empty-token path. On that path
		// the callback runs synchronously on the caller's thread with -500, and no request is
		// sent.
		_pushAvailable = true;
		if( TextUtils.isEmpty(_registrationId) == true) {
			JoypleLogger.d(TAG + "%s", "FCM RegId is NULL!");
			resultCallback.onResult(JoypleResult.getFailResult(-500, "FCM regId is NULL."));
			_pushAvailable = false;
		}
		else {
			requestRegisterPushToken(uid, _registrationId, resultCallback);
		}
	}
	/**
	 * 푸시 서버에 Device Token / Register Id 를 등록 요청하는 메서드입니다.
	 *
	 * @param uid     조이시티 User Key 값
	 * @param token   FCM과 ADM의 Device Token / Register Id
	 * @param resultCallback   작업에 대한 콜백
	 */
	public void requestRegisterPushToken(String uid, String token, final JoypleResultCallback<Void> resultCallback) {
		// Builds the JSON body for the primary endpoint. device is 22 on "Amazon" devices and 1
		// otherwise. A JSONException leaves whatever was already put.
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("uid", uid);
			jsonParams.put("gcode", Galvano.getGameCode());
			if(Build.MANUFACTURER.equals("Amazon")) {
				jsonParams.put("device", 22);
			}
			else {
				jsonParams.put("device", 1);
			}
			jsonParams.put("token", token);
			jsonParams.put("mcc", DeviceUtilsManager.getMcc(_context));
			jsonParams.put("lan", Galvano.getInstance().getJoypleLanguage());
		} catch (JSONException e) {
		}

		AbstractRequest.Builder builder = new AbstractRequest.Builder(JoyplePushAPI.GALVANO_PUSH_SETTING_API)
				.method(HttpMethod.POST)
				.params(jsonParams);

		RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
		// Only this primary request's outcome reaches resultCallback. The V2 request below is
		// fired right away without waiting for it, and its result is discarded.
		runner.call(new JoypleNotificationResponseHandler(
				new GalvanoEvent[]{GalvanoEvent.REGISTER_PUSH_TOKEN, GalvanoEvent.REGISTER_PUSH_TOKEN_FAILED},
				new GalvanoEventReceiver() {
					@Override
					public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
						resultCallback.onResult(JoypleResult.getSuccessResult());
					}
					@Override
					public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
						resultCallback.onResult(JoypleResult.getFailResult(errorCode, errorMessage));
					}
				}));

		requestRegisterPushTokenV2(uid, token);
	}

	private void requestRegisterPushTokenV2(String uid, String token) {
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("userkey", uid);
			jsonParams.put("game_code", Galvano.getGameCode());
			// Market code 2 is sent as 5, and any other value passes through unchanged. For
			// example, getMarketCode() returning 2 gives "market":5, and 3 gives "market":3.
			int marketCode = Galvano.getMarketCode();
			if( marketCode == 2) {
				marketCode = 5;
			}
			jsonParams.put("market", marketCode);
			jsonParams.put("token", token);
			jsonParams.put("mcc", DeviceUtilsManager.getMcc(_context));
			jsonParams.put("lan", Galvano.getInstance().getJoypleLanguage());
		} catch (JSONException e) {
		}

		AbstractRequest.Builder builder = new AbstractRequest.Builder(JoyplePushAPI.GALVANO_PUSH_SETTING_V2_API)
				.method(HttpMethod.POST)
				.params(jsonParams);

		RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
		runner.call(new JoypleNotificationResponseHandler(
				new GalvanoEvent[]{GalvanoEvent.REGISTER_PUSH_TOKEN, GalvanoEvent.REGISTER_PUSH_TOKEN_FAILED},
				new GalvanoEventReceiver() {
					@Override
					public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
					}
					@Override
					public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
					}
				}));
	}

	/**
	 * 푸시 서버에 Device Token / Register Id 삭제 요청하는 메서드입니다.
	 * 해당 API 를 호출하면 등록된 Device Token / Register Id 값이 삭제됩니다.
	 * @param resultCallback 작업에 대한 콜백
	 */
	public void requestUnregisterPushToken(final JoypleResultCallback<Void> resultCallback) {
		// Uses the logged-in user key, not a parameter. If it is empty, the callback fails
		// synchronously with -500 and neither request is sent.
		String uid = Profile.getLoginUserKey();

		if( TextUtils.isEmpty(uid) ) {
			JoypleLogger.d(TAG + "UserKey is null");
			resultCallback.onResult(JoypleResult.getFailResult(-500, "UserKey is null!!!"));
		}
		else {
			AbstractRequest.Builder builder = new AbstractRequest.Builder(JoyplePushAPI.GALVANO_PUSH_LOGOUT_API)
					.method(HttpMethod.POST)
					.addParameters("uid", uid)
					.addParameters("gcode", Galvano.getGameCode());

			RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
			runner.call(new JoypleNotificationResponseHandler(
					new GalvanoEvent[]{GalvanoEvent.UNREGISTER_PUSH_TOKEN, GalvanoEvent.UNREGISTER_PUSH_TOKEN_FAILED},
					new GalvanoEventReceiver() {
						@Override
						public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
							resultCallback.onResult(JoypleResult.getSuccessResult());
						}
						@Override
						public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
							resultCallback.onResult(JoypleResult.getFailResult(errorCode, errorMessage));
						}
					}));

			requestUnregisterPushTokenV2(uid);
		}
	}

	private void requestUnregisterPushTokenV2(String uid) {

		// The V2 unregister posts to the status-update endpoint with status 1, not to a separate
		// delete endpoint, and its outcome is ignored.
		AbstractRequest.Builder builder = new AbstractRequest.Builder(JoyplePushAPI.GALVANO_PUSH_UDATED_STATUS_V2_API)
				.method(HttpMethod.POST)
				.addParameters("userkey", uid)
				.addParameters("game_code", Galvano.getGameCode())
				.addParameters("status", 1);

		RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
		runner.call(new JoypleNotificationResponseHandler(
				new GalvanoEvent[]{GalvanoEvent.UNREGISTER_PUSH_TOKEN, GalvanoEvent.UNREGISTER_PUSH_TOKEN_FAILED},
				new GalvanoEventReceiver() {
					@Override
					public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
					}

					@Override
					public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
					}
				}));
	}

	/**
	 * The wire values are PUSH_ON 0 and PUSH_OFF 2. They are sent by requestUpdatePushStatusV2 and
	 * matched against the status read in requestPushStatus.
	 */
	public enum PUSH_STATUS {
		/*푸시 수신 ON */
		PUSH_ON(0),
		/*푸시 수신 OFF */
		PUSH_OFF(2);

		private int value;
		PUSH_STATUS(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	};

	/**
	 * 푸시 수신 상태(ON / OFF)를 변경하는 메서드입니다.
	 * @param type 변경할 푸시 수신 상태
	 * @param resultCallback 작업에 대한 콜백
	 */

	public void requestUpdatePushStatus(final PUSH_STATUS type, final JoypleResultCallback<Void> resultCallback) {
		// Fails with -500 until requestRegisterPushToken(uid, callback) has marked push as
		// available.
		if(!_pushAvailable) {
			JoypleLogger.d(TAG + "Push Serivce is not ready!!!");
			resultCallback.onResult(JoypleResult.getFailResult(-500, "Push Serivce is not ready!!!"));
		}
		else {
			String uid = Profile.getLoginUserKey();

			if (TextUtils.isEmpty(uid)) {
				JoypleLogger.d(TAG + "UserKey is null");
				resultCallback.onResult(JoypleResult.getFailResult(-500, "UserKey is null!!!"));
			} else {
				AbstractRequest.Builder builder = new AbstractRequest.Builder(
						type == PUSH_STATUS.PUSH_ON ? JoyplePushAPI.GALVANO_PUSH_ON_API : JoyplePushAPI.GALVANO_PUSH_OFF_API)
						.method(HttpMethod.POST)
						.addParameters("uid", uid)
						.addParameters("gcode", Galvano.getGameCode())
						.addParameters("token", _registrationId);

				RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
				runner.call(new JoypleNotificationResponseHandler(
						new GalvanoEvent[]{GalvanoEvent.UPDATE_PUSH_STATUS, GalvanoEvent.UPDATE_PUSH_STATUS_FAILED},
						new GalvanoEventReceiver() {
							@Override
							public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
								resultCallback.onResult(JoypleResult.getSuccessResult());
							}

							@Override
							public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
								resultCallback.onResult(JoypleResult.getFailResult(errorCode, errorMessage));
							}
						}));

				requestUpdatePushStatusV2(uid, type);
			}
		}
	}

	/**
	 * Public and ungated: it sends type.getValue(), so PUSH_ON sends 0 and PUSH_OFF sends 2, and
	 * it reports nothing back.
	 */
	public void requestUpdatePushStatusV2(String uid, final PUSH_STATUS type) {

		AbstractRequest.Builder builder = new AbstractRequest.Builder(JoyplePushAPI.GALVANO_PUSH_UDATED_STATUS_V2_API)
				.method(HttpMethod.POST)
				.addParameters("userkey", uid)
				.addParameters("game_code", Galvano.getGameCode())
				.addParameters("status", type.getValue());

		RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
		runner.call(new JoypleNotificationResponseHandler(
				new GalvanoEvent[]{GalvanoEvent.UPDATE_PUSH_STATUS, GalvanoEvent.UPDATE_PUSH_STATUS_FAILED},
				new GalvanoEventReceiver() {
					@Override
					public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
					}

					@Override
					public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
					}
				}));
	}

	/**
	 * 푸시 수신 상태 조회하는 메서드입니다.
	 * @param resultCallback 작업에 대한 콜백
	 */
	public void requestPushStatus(final JoypleResultCallback<PUSH_STATUS> resultCallback) {
		if(!_pushAvailable) {
			JoypleLogger.d(TAG + "Push Serivce is not ready!!!");
			resultCallback.onResult(JoypleResult.getFailResult(-500, "Push Serivce is not ready!!!"));
		}
		else {
			String uid = Profile.getLoginUserKey();

			if (TextUtils.isEmpty(uid)) {
				JoypleLogger.d(TAG + "UserKey is null");
				resultCallback.onResult(JoypleResult.getFailResult(-500, "UserKey is null!!!"));
			} else {
				AbstractRequest.Builder builder = new AbstractRequest.Builder(JoyplePushAPI.GALVANO_PUSH_STATUS_API)
						.method(HttpMethod.GET)
						.addParameters("userkey", uid)
						.addParameters("game_code", Galvano.getGameCode());

				RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
				runner.call(new JoypleNotificationResponseHandler(
						new GalvanoEvent[]{GalvanoEvent.PUSH_STATUS, GalvanoEvent.PUSH_STATUS_FAILED},
						new GalvanoEventReceiver() {
							@Override
							public void onSuccessEvent(GalvanoEvent event, JSONObject data) {

								PUSH_STATUS enumType = PUSH_STATUS.PUSH_ON;
								// Only status 2 maps to PUSH_OFF. Any other value, including an
								// absent one that optInt reads as 0, maps to PUSH_ON.
								if (data.optJSONObject("result").optInt("status") == 2)
									enumType = PUSH_STATUS.PUSH_OFF;

								resultCallback.onResult(JoypleResult.<PUSH_STATUS>getSuccessResult(enumType));
							}
							@Override
							public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
								resultCallback.onResult(JoypleResult.getFailResult(errorCode, errorMessage));
							}
						}));
			}
		}
	}

	/**
	 * 특정 사용자에게 직접 푸시를 보낼 수 있도록 하는 메서드입니다.
	 * @param uid 조이시티 유저키
	 * @param title 푸시 타이틀
	 * @param body 푸시 메세지
	 * @param resultCallback 작업에 대한 콜백
	 */
	public void requestSendMessage(String uid, String title, String body, final JoypleResultCallback<Void> resultCallback) {
		// Unlike the other calls, this takes the target uid from the caller and performs no empty
		// check on it.
		if(!_pushAvailable) {
			JoypleLogger.d(TAG + "Push Serivce is not ready!!!");
			resultCallback.onResult(JoypleResult.getFailResult(-500, "Push Serivce is not ready!!!"));
		}
		else {
			AbstractRequest.Builder builder = new AbstractRequest.Builder(JoyplePushAPI.GALVANO_PUSH_EACH_SEND_API)
					.method(HttpMethod.POST)
					.addParameters("uid", uid)
					.addParameters("gcode", Galvano.getGameCode())
					.addParameters("title", title)
					.addParameters("msg", body);

			RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
			runner.call(new JoypleNotificationResponseHandler(
					new GalvanoEvent[]{GalvanoEvent.SEND_PUSH_MESSAGE, GalvanoEvent.SEND_PUSH_MESSAGE_FAILED},
					new GalvanoEventReceiver() {
						@Override
						public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
							resultCallback.onResult(JoypleResult.getSuccessResult());
						}

						@Override
						public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
							resultCallback.onResult(JoypleResult.getFailResult(errorCode, errorMessage));
						}
					}));

			requestSendMessageV2(uid, title, body);
		}
	}
	public void requestSendMessageV2(String uid, String title, String body) {


		// The V2 form sends the single uid under userkey_list and the text under body rather than
		// msg. Its result is ignored.
		AbstractRequest.Builder builder = new AbstractRequest.Builder(JoyplePushAPI.GALVANO_PUSH_EACH_SEND_V2_API)
				.method(HttpMethod.POST)
				.addParameters("userkey_list", uid)
				.addParameters("game_code", Galvano.getGameCode())
				.addParameters("title", title)
				.addParameters("body", body);

		RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
		runner.call(new JoypleNotificationResponseHandler(
				new GalvanoEvent[]{GalvanoEvent.SEND_PUSH_MESSAGE, GalvanoEvent.SEND_PUSH_MESSAGE_FAILED},
				new GalvanoEventReceiver() {
					@Override
					public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
					}

					@Override
					public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
					}
				}));
	}

	public void sendLocalPush(Context context, int eventID, boolean whetherAlways, long delayTime, String title, String content )
	{
		Bundle bundle = new Bundle();

		// whetherAlways selects DISPLAY_ALWAYS; otherwise the message is marked
		// DISPLAY_BACKGROUND_ONLY.
		bundle.putInt("display_type", whetherAlways ? JoyplePushMessage.DISPLAY_ALWAYS : JoyplePushMessage.DISPLAY_BACKGROUND_ONLY );
		bundle.putString("title", title );
		bundle.putString("body", content);
		bundle.putInt("local_push_event_id", eventID);

		// delayTime is in seconds. Zero or less shows the notification immediately through the
		// notification handler and records no event id, so cancelLocalPush cannot affect it.
		if(delayTime <= 0)
		{
			JoyplePushMessage pm = new JoyplePushMessage(context, bundle);
			JoypleNotificationHandler.getInstance().onReceive(context, pm);
		}
		else
		{
			// The action and explicit class must match those in cancelLocalPush so the two
			// PendingIntents compare equal. Extras do not take part in that match, and
			// FLAG_UPDATE_CURRENT makes a repeat eventID replace the earlier extras.
			Intent intent = new Intent("com.galvano.platform.push.LOCAL_PUSH_RECEIVE");
			intent.setClass(context, JoypleLocalPushReceiver.class);
			intent.putExtras(bundle);

			// eventID is used as the PendingIntent request code, so cancelLocalPush can find it again
			PendingIntent sender = PendingIntent.getBroadcast(context,  eventID, intent,  PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager am = (AlarmManager)context.getSystemService(Activity.ALARM_SERVICE);
			if (am != null)
			{
				// From KitKat on, set() may be batched and delivered late, so setExact keeps the
				// requested time; older releases deliver set() exactly.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					// The delay is converted to milliseconds: for example, delayTime 60 fires at
					// the current time plus 60000 ms of wall-clock time, waking the device.
					am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayTime * 1000, sender);
				} else {
					am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayTime * 1000, sender);
				}
			}
			// The id is recorded even when no AlarmManager was returned, so cancelAlllocalPush can
			// still find it.
			JoypleSharedPreferenceManager.addLocalPushEventID(context, eventID );
		}
	}

	public void cancelLocalPush(Context context, int eventId) {
		Intent intent = new Intent("com.galvano.platform.push.LOCAL_PUSH_RECEIVE");
		intent.setClass(context, JoypleLocalPushReceiver.class);
		// Rebuilds the same action, class and request code so this PendingIntent matches the
		// scheduled one. Cancelling an id that was never scheduled is harmless.
		PendingIntent sender = PendingIntent.getBroadcast(context,  eventId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager)context.getSystemService(Activity.ALARM_SERVICE);
		if(am != null)
			am.cancel(sender);

		// Removes the id from storage whether or not an alarm was found.
		JoypleSharedPreferenceManager.removeLocalPushEventID(context, eventId );
	}

	public void cancelAlllocalPush(Context context) {

		// Cancels every id that sendLocalPush stored; immediate pushes were never stored and are
		// unaffected.
		for (int eventID : JoypleSharedPreferenceManager.getLocalPushEventIDs(context)) {
			cancelLocalPush(context, eventID);
		}
	}

	/**
	 * The bundle key onReceiveResult reads the registration id from.
	 */
	public final static String PROPERTY_REG_ID = "registration_id";
	public final static String PROPERTY_SERVICE_TAG = "service_tag";
}
