/*
 * Sends account and profile requests to the server and reads the cached profile back for callers.
 * Each request method shows a progress indicator on the given activity, builds a request with its
 * parameters and sends it. Its callback first hides the indicator, then reports to the caller
 * either a success event or the matching failure event, carrying the server's error code and type
 * or a fixed fallback. A successful full profile fetch also updates the stored guest flag, checks
 * the advertising id and registers a push token. The getters at the end read the profile held by
 * JoypleData and return null when there is none.
 */
package com.galvano.platform.account.api;

import android.app.Activity;

import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.AuthType;
import com.galvano.platform.Galvano;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.JoypleSharedPreferenceManager;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.core.GalvanoAsyncResultListener;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.model.JoypleDevice;
import com.galvano.platform.account.model.JoypleGame;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleService;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.JoypleMultipartRequest;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.push.JoyplePushService;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no state of its own; the state it touches is the
 * progress indicator on the Joyple singleton and the profile held by JoypleData.
 */
public class Profile {
	/**
	 * Request parameter keys shared by the duplicate-account check and the account link request;
	 * in requestEnrollAccount the password travels under sns_key and the email under uid.
	 */
	private static final String LOGIN_SNS_KEY = "sns_key";
	private static final String LOGIN_TYPE_PARAM_KEY = "login_type";
	private static final String LOGIN_UID_PARAM_KEY = "uid";
	/**
	 * Prefix for every log line written here, so these messages can be filtered.
	 */
	private static final String TAG = "[Profile] ";

	/**
	 * Asks for all four profile sections in one comma-separated scope on the active session.
	 */
	public static void requestProfile(Activity activity, final JoypleEventReceiver receiver) {
		requestProfileWithScope(activity,
		                        JoypleSession.getActiveSession(),
		                        "user_info,services,devices,games",
		                        receiver
		                       );
	}

	/**
	 * Same request as requestProfile with a narrower scope, leaving out devices and games.
	 */
	public static void requestProfileUserInfoServices(Activity activity, final JoypleEventReceiver receiver) {
		requestProfileWithScope(activity,
		                        JoypleSession.getActiveSession(),
		                        "user_info,services",
		                        receiver
		                       );
	}

	/**
	 * Shared body of both profile requests; the session and scope are the only inputs that differ
	 * between them.
	 */
	private static void requestProfileWithScope(Activity activity, JoypleSession session, String scope, final JoypleEventReceiver receiver) {
		// Shown before the request is built; both the success and error callbacks hide it as their
		// first step, so it is cleared on either outcome.
		Joyple.getInstance().showProgress(activity);

		Request request = JoypleAPI.getAbstractRequest(Request.Method.GET, session, JoypleAPI.PROFILE_URI,
		                  new ObjectCallback<JoypleProfile>() {
			@Override
			public void onComplete(JoypleProfile joypleObject, Response response) {
				Joyple.getInstance().hideProgress();
				// Runs before the receiver is notified, so a receiver that reads the guest flag
				// already sees the value derived from the profile JoypleData holds at this point.
				saveIsGuest();

				if (receiver != null) {
					receiver.onSuccessEvent(JoypleEvent.PROFILE, joypleObject.getInnerJSONObject());
				}

				// Asynchronous check; the advertising id is collected only when the listener
				// reports UPDATED_ADVERTISING_INFO_YES, and any other event is ignored.
				Joyple.getInstance().isUpdatedAdvertisingId(new GalvanoAsyncResultListener() {
					@Override
					public void onReceiveEvent(GalvanoAsyncResultEvent event) {
						if (event.equals(GalvanoAsyncResultEvent.UPDATED_ADVERTISING_INFO_YES)) {
							Joyple.getInstance().collectAdvertisingId();
						}
					}
				});

				// Push registration needs a local user key, so it is skipped when no user info is
				// available; its outcome is only logged and never reaches the receiver, which has
				// already been called.
				if (!ObjectUtils.isEmpty(Profile.getLocalUser())) {
					JoyplePushService.getInstance().requestRegisterPushToken(Profile.getLocalUser().getUserKey(), new JoypleResultCallback<Void>() {
						@Override public void onResult(JoypleResult<Void> result) {
							if (result.isSuccess()) {
								JoypleLogger.d(TAG + "requestRegisterPushToken success.");
							} else {
								JoypleLogger.d(TAG + "requestRegisterPushToken Error : %d, %s", result.getErrorCode(), result.getErrorMessage());
									}
						}
					});
				}
			}
			@Override
			public void onError(Response response) {
				Joyple.getInstance().hideProgress();
				JoypleAPIError apiError = response.getAPIError();
				// With no parsed API error the failure falls back to code -500 and type
				// PROFILE_FAILED; every other event-based method except requestEditPassword and
				// requestAdditionalChange uses -500 with a type named after its failure event.
				int errorCode = apiError != null ? apiError.getErrorCode() : -500;
				String errorType = apiError != null ? apiError.getErrorType() : "PROFILE_FAILED";
				if (receiver != null) {
					receiver.onFailedEvent(JoypleEvent.PROFILE_FAILED, errorCode, errorType);
				}
			}
		}, JoypleProfile.class);

		// Parameters are appended after the callback is attached but must be in place before
		// requestAPI sends the request.
		request.appendParam("scope", scope);
		request.appendParam("udid", DeviceUtilsManager.getInstance().getDeviceId());
		JoypleAPI.requestAPI(request);
	}

	//비밀번호 찾기
	public static void requestFindPassword(Activity activity, String account, final JoypleEventReceiver receiver) {
		// Password reset request: the account is sent as "email" together with the device mcc and
		// app language, and a success event carries no data.
		JoypleAppRequest req = new JoypleAppRequest(GalvanoAccounts.FIND_PW_URI);
		req.addParameter("email", account);
		req.addParameter("mcc", DeviceUtilsManager.getInstance().getMcc());
		req.addParameter("lan", Galvano.getInstance().getJoypleLanguage());
		req.setRequestType(Request.RequestType.GUEST);

		Joyple.getInstance().showProgress(activity);
		req.get(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject json, Response response) throws JSONException {
				Joyple.getInstance().hideProgress();

				if (receiver != null) {
					receiver.onSuccessEvent(JoypleEvent.FIND_PASSWORD, null);
				}
			}
			@Override
			public void onError(Response response) {
				Joyple.getInstance().hideProgress();
				JoypleAPIError apiError = response.getAPIError();

				if (apiError != null) {
					int errorCode = apiError.getErrorCode();
					String errorType = apiError.getErrorType();
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.FIND_PASSWORD_FAILED, errorCode, errorType);
					}
				} else {
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.FIND_PASSWORD_FAILED, -500, "FIND_PASSWORD_FAILED");
					}
				}
			}
		});
	}

	//이메일 계정 연동 중복계정 체크
	public static void requestCheckExistAccount(Activity activity, final String email, final JoypleEventReceiver receiver) {
		// Checks whether an email is already used before linking it; this request is typed COMMON,
		// unlike the API or GUEST types used by the other methods.
		final JoypleAppRequest accountCheckReq = new JoypleAppRequest(GalvanoAccounts.ACCOUNT_CHECK_URI);
		accountCheckReq.addParameter(LOGIN_TYPE_PARAM_KEY, AuthType.JOYPLE.getLoginType());
		accountCheckReq.addParameter("email", email);
		accountCheckReq.setRequestType(Request.RequestType.COMMON);

		Joyple.getInstance().showProgress(activity);

		accountCheckReq.get(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject json, Response response) throws JSONException {
				// Progress is hidden before the JSON is read, so it is cleared even if the
				// game_exists field is missing and getInt throws.
				Joyple.getInstance().hideProgress();
				if (receiver != null) {
					// Only a game_exists of 0 counts as unique; for example 1 reports
					// UNIQUE_ACCOUNT_FAILED with -113 and DUPLICATED_EMAIL even though the request
					// itself succeeded. With a null receiver the field is never read.
					if (json.getInt("game_exists") == 0) {
						receiver.onSuccessEvent(JoypleEvent.UNIQUE_ACCOUNT, null);
					} else {
						receiver.onFailedEvent(JoypleEvent.UNIQUE_ACCOUNT_FAILED, -113, "DUPLICATED_EMAIL");
					}
				}
			}
			@Override
			public void onError(Response response) {
				Joyple.getInstance().hideProgress();
				JoypleAPIError apiError = response.getAPIError();
				if(apiError != null){
					int errorCode = apiError.getErrorCode();
					String errorType = apiError.getErrorType();
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.UNIQUE_ACCOUNT_FAILED, errorCode, errorType);
					}
				} else {
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.UNIQUE_ACCOUNT_FAILED, -500, "UNIQUE_ACCOUNT_FAILED");
					}
				}

			}
		});
	}

	//이메일 변경
	public static void requestEditAccount(Activity activity, String account, final JoypleEventReceiver receiver) {
		// Changes the account email with a POST of type API; a success event carries no data.
		JoypleAppRequest req = new JoypleAppRequest(JoypleApp.EMAIL_CHANGE_URI);
		req.addParameter("email", account);
		req.setRequestType(Request.RequestType.API);

		Joyple.getInstance().showProgress(activity);
		req.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject json, Response response) throws JSONException {
				Joyple.getInstance().hideProgress();
				if (receiver != null) {
					receiver.onSuccessEvent(JoypleEvent.EDIT_ACCOUNT, null);
				}
			}
			@Override
			public void onError(Response response) {
				Joyple.getInstance().hideProgress();
				JoypleAPIError apiError = response.getAPIError();

				if(apiError != null){
					int errorCode = apiError.getErrorCode();
					String errorType = apiError.getErrorType();

					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.EDIT_ACCOUNT_FAILED, errorCode, errorType);
					}
				} else {
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.EDIT_ACCOUNT_FAILED, -500, "EDIT_ACCOUNT_FAILED");
					}
				}

			}
		});
	}
	//비빌번호 체크
	public static void requestCheckPassword(Activity activity, String password, final JoypleEventReceiver receiver) {
		// Verifies the current password with a POST; success confirms the check and passes no
		// data.
		JoypleAppRequest req = new JoypleAppRequest(GalvanoAccounts.PASSWORD_CHECK_URI);
		req.addParameter("pw", password);
		req.setRequestType(Request.RequestType.API);

		Joyple.getInstance().showProgress(activity);
		req.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject json, Response response) throws JSONException {
				Joyple.getInstance().hideProgress();
				if (receiver != null) {
					receiver.onSuccessEvent(JoypleEvent.CHECK_PASSWORD, null);
				}
			}
			@Override
			public void onError(Response response) {
				Joyple.getInstance().hideProgress();
				JoypleAPIError apiError = response.getAPIError();

				if(apiError != null){
					int errorCode = apiError.getErrorCode();
					String errorType = apiError.getErrorType();
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.CHECK_PASSWORD_FAILED, errorCode, errorType);
					}
				} else {
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.CHECK_PASSWORD_FAILED, -500, "CHECK_PASSWORD_FAILED");
					}
				}


			}
		});
	}
	//비밀번호 변경
	public static void requestEditPassword(Activity activity, String password, final JoypleEventReceiver receiver) {
		// Sets a new password with a POST; the failure path keeps the server's code and type when
		// present, and otherwise reports -500 with no error type text.
		JoypleAppRequest req = new JoypleAppRequest(GalvanoAccounts.PASSWORD_CHANGE_URI);
		req.addParameter("pw", password);
		req.setRequestType(Request.RequestType.API);

		Joyple.getInstance().showProgress(activity);
		req.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject json, Response response) throws JSONException {
				Joyple.getInstance().hideProgress();

				if (receiver != null) {
					receiver.onSuccessEvent(JoypleEvent.EDIT_PASSWORD, null);
				}
			}

			@Override
			public void onError(Response response) {
				Joyple.getInstance().hideProgress();
				JoypleAPIError apiError = response.getAPIError();

				if(apiError != null){
					int errorCode = apiError.getErrorCode();
					String errorType = apiError.getErrorType();

					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.EDIT_PASSWORD_FAILED, errorCode, errorType);
					}
				} else {
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.EDIT_PASSWORD_FAILED, -500, "");
					}
				}

			}
		});
	}

    /**
     * Asks the server to send an authentication email; only the device mcc and app language are
     * sent, with no address parameter.
     */
    public static void requestSendAuthEmail(Activity activity, final JoypleEventReceiver receiver) {
        JoypleAppRequest req = new JoypleAppRequest(GalvanoAccounts.AUTH_EMAIL_SEND_URI);
		req.addParameter("mcc", DeviceUtilsManager.getInstance().getMcc());
		req.addParameter("lan", Galvano.getInstance().getJoypleLanguage());
        req.setRequestType(Request.RequestType.API);

        Joyple.getInstance().showProgress(activity);
        req.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject json, Response response) throws JSONException {
                Joyple.getInstance().hideProgress();
                if (receiver != null) {
                    receiver.onSuccessEvent(JoypleEvent.SEND_AUTH_EMAIL, null);
                }
            }

            @Override
            public void onError(Response response) {
                Joyple.getInstance().hideProgress();
                JoypleAPIError apiError = response.getAPIError();

                if(apiError != null){
                    int errorCode = apiError.getErrorCode();
                    String errorType = apiError.getErrorType();
                    if (receiver != null) {
                        receiver.onFailedEvent(JoypleEvent.SEND_AUTH_EMAIL_FAILED, errorCode, errorType);
                    }
                } else {
                    if (receiver != null) {
                        receiver.onFailedEvent(JoypleEvent.SEND_AUTH_EMAIL_FAILED, -500, "SEND_AUTH_EMAIL_FAILED");
                    }
                }
            }
        });
    }

	//이메일 계정 연동
	public static void requestEnrollAccount(Activity activity, String email, String password, final JoypleEventReceiver receiver) {
		// Links an email and password to the current account under the JOYPLE login type.
		final JoypleAppRequest accountEnrollReq = new JoypleAppRequest(GalvanoAccounts.THIRD_PARTY_ACCOUNT_LINK_URI);
		accountEnrollReq.addParameter(LOGIN_TYPE_PARAM_KEY, AuthType.JOYPLE.getLoginType());
		// An empty password or email leaves its parameter out of the request instead of sending an
		// empty value.
		if(!ObjectUtils.isEmpty(password))
			accountEnrollReq.addParameter(LOGIN_SNS_KEY, password);
		if(!ObjectUtils.isEmpty(email))
            accountEnrollReq.addParameter(LOGIN_UID_PARAM_KEY, email);
		accountEnrollReq.setRequestType(Request.RequestType.API);
		Joyple.getInstance().showProgress(activity);
		accountEnrollReq.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject json, Response response) throws JSONException {
				Joyple.getInstance().hideProgress();
				// The auth type is switched to JOYPLE before the receiver runs, so the receiver
				// already sees the linked type; this happens only on success.
				Joyple.getInstance().setAuthType(AuthType.JOYPLE);
				if (receiver != null) {
					receiver.onSuccessEvent(JoypleEvent.ENROLL_ACCOUNT, json);
				}
			}
			@Override
			public void onError(Response response) {
				Joyple.getInstance().hideProgress();
				JoypleAPIError apiError = response.getAPIError();
				if(apiError != null){
					int errorCode = apiError.getErrorCode();
					String errorType = apiError.getErrorType();
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.ENROLL_ACCOUNT_FAILED, errorCode, errorType);
					}
				} else {
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.ENROLL_ACCOUNT_FAILED, -500, "ENROLL_ACCOUNT_FAILED");
					}
				}
			}
		});
	}

	/**
	 * Uploads a profile image as a multipart POST and reports through a JoypleResultCallback
	 * instead of an event receiver; the server JSON becomes the success payload.
	 */
	public static void requestUpdateProfileImage(Activity activity, File filePath, final JoypleResultCallback<JSONObject> resultCallback) {
		// A null file throws here, before any progress is shown or request sent.
		final JoypleMultipartRequest reqMultipartRequest = new JoypleMultipartRequest(JoypleApp.PROFILE_IMG_CHANGE_URI, filePath.getAbsolutePath());
		Joyple.getInstance().showProgress(activity);

		reqMultipartRequest.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject json, Response response) throws JSONException {
				Joyple.getInstance().hideProgress();
				if(resultCallback != null){
					resultCallback.onResult(JoypleResult.getSuccessResult(json));
				}
			}

			@Override
			public void onError(Response response) {
				Joyple.getInstance().hideProgress();
				JoypleAPIError apiError = response.getAPIError();

				if(apiError != null){
					int errorCode = apiError.getErrorCode();
					String errorType = apiError.getErrorType();
					if (resultCallback != null) {
						resultCallback.onResult(JoypleResult.getFailResult(errorCode, errorType));
					}
				} else {
					if(resultCallback != null){
						// Without a parsed API error the failure code is the response's own code
						// rather than -500, with UPDATE_PROFILE_IMAGE_FAILED as the message.
						resultCallback.onResult(JoypleResult.getFailResult(response.getResponseCode(), "UPDATE_PROFILE_IMAGE_FAILED"));
					}
				}
			}
		});
	}

	//닉네임 변경
	public static void requestNicknameChange(Activity activity, String nickName, final JoypleEventReceiver receiver) {
		// Changes the nickname; on success the server's JSON is handed to the receiver.
		final JoypleAppRequest nicknameChangeReq = new JoypleAppRequest(JoypleApp.NICKNAME_CHANGE_URI);
		nicknameChangeReq.addParameter("nickname", nickName);
		nicknameChangeReq.setRequestType(Request.RequestType.API);

		Joyple.getInstance().showProgress(activity);
		nicknameChangeReq.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject json, Response response) throws JSONException {
				Joyple.getInstance().hideProgress();
				if (receiver != null) {
					receiver.onSuccessEvent(JoypleEvent.NICK_NAME_CHANGE, json);
				}
			}

			@Override
			public void onError(Response response) {
				Joyple.getInstance().hideProgress();
				JoypleAPIError apiError = response.getAPIError();

				if(apiError != null){
					int errorCode = apiError.getErrorCode();
					String errorType = apiError.getErrorType();
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.NICK_NAME_CHANGE_FAILED, errorCode, errorType);
					}
				} else {
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.NICK_NAME_CHANGE_FAILED, -500, "NICK_NAME_CHANGE_FAILED");
					}
				}

			}
		});
	}
	//인사말 변경
	public static void requestGreetingChange(Activity activity, String greeting, final JoypleEventReceiver receiver) {
		// Changes the greeting, sent under the parameter name "msg"; the server's JSON is handed
		// to the receiver on success.
		final JoypleAppRequest greetingChangeReq = new JoypleAppRequest(JoypleApp.GREETING_CHANGE_URI);
		greetingChangeReq.addParameter("msg", greeting);
		greetingChangeReq.setRequestType(Request.RequestType.API);

		Joyple.getInstance().showProgress(activity);
		greetingChangeReq.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject json, Response response) throws JSONException {
				Joyple.getInstance().hideProgress();
				if (receiver != null) {
					receiver.onSuccessEvent(JoypleEvent.GREETING_CHANGE, json);
				}
			}

			@Override
			public void onError(Response response) {
				Joyple.getInstance().hideProgress();
				JoypleAPIError apiError = response.getAPIError();
				if(apiError != null){
					int errorCode = apiError.getErrorCode();
					String errorType = apiError.getErrorType();
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.GREETING_CHANGE_FAILED, errorCode, errorType);
					}
				} else {
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.GREETING_CHANGE_FAILED, -500, "GREETING_CHANGE_FAILED");
					}
				}

			}
		});
	}
	//생년 성별 변경
	public static void requestAdditionalChange(Activity activity, int gender, int birthday, final JoypleEventReceiver receiver) {
		// Updates gender and birth year; 0 in either argument means leave that field out.
		final JoypleAppRequest additionalChangeReq = new JoypleAppRequest(JoypleApp.ADDITIONAL_INFO_CHANGE_URI);
		// For example gender 2 with birthday 0 sends only gender, and 0 for both sends a request
		// with no parameters.
		if (gender != 0) {
			additionalChangeReq.addParameter("gender", gender);
		}
		if (birthday != 0) {
			additionalChangeReq.addParameter("birthday", birthday);
		}
		// No request type is set here, so the request goes out with the type JoypleAppRequest uses
		// by default.
		Joyple.getInstance().showProgress(activity);

		additionalChangeReq.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject json, Response response) throws JSONException {
				Joyple.getInstance().hideProgress();
				if (receiver != null) {
					receiver.onSuccessEvent(JoypleEvent.ADDITIONAL_CHANGE, json);
				}
			}

			@Override
			public void onError(Response response) {
				Joyple.getInstance().hideProgress();
				// Any failure is reported as -500 with ADDITIONAL_CHANGE_FAILED; the server's
				// error code and type are not read on this path.
				if (receiver != null) {
					receiver.onFailedEvent(JoypleEvent.ADDITIONAL_CHANGE_FAILED, -500, "ADDITIONAL_CHANGE_FAILED");
				}
			}
		});
	}

	/**
	 * Reports success at once when the user key parses as a number, and otherwise refetches the
	 * full profile and reports that outcome instead.
	 */
	public static void checkUserkeyNumberType(final Activity activity, String originalUserKey, final JoypleResultCallback<Void> callback){
		try {
			// Double.parseDouble accepts forms such as "12345", "1.5e3" or " 42 " with surrounding
			// spaces, so these pass; a null key throws NullPointerException, which this catch does
			// not handle.
			Double.parseDouble(originalUserKey);
		} catch (NumberFormatException e) {
			// Non-numeric user key: refresh the profile before reporting back
			JoypleLogger.w(TAG + " originalUserKey ( " + originalUserKey + " ) "+" numberType Error!! restart requestProfile ");
			// The refetch uses the full scope and maps its success or failure event onto the
			// callback, keeping the profile request's error code and message.
			requestProfile(activity, new JoypleEventReceiver() {
				@Override public void onSuccessEvent(JoypleEvent event, JSONObject data) {
					callback.onResult(JoypleResult.getSuccessResult());
				}

				@Override public void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage) {
					callback.onResult(JoypleResult.getFailResult(errorCode, errorMessage));
				}
			});
			// Returning here keeps the callback from also being called by the success path below.
			return;
		}
		JoypleLogger.v(TAG + " originalUserKey numberType Success! ");
		callback.onResult(JoypleResult.getSuccessResult());
	}
	
	/**
	 * Single source for the cached profile; every getter below reads through it, so they all
	 * reflect whatever JoypleData holds at call time.
	 */
	private static JoypleProfile getProfile() {
		return JoypleData.getInstance().getProfile();
	}
	
	/**
	 * Returns null when no profile is held, so callers such as getLoginUserKey must check before
	 * use.
	 */
	public static JoypleUser getLocalUser() {
		return ObjectUtils.isEmpty(getProfile()) ? null : getProfile().getUserInfo();
	}

	/**
	 * Returns an empty string instead of null when no local user exists, so callers can compare it
	 * without a null check.
	 */
	public static String getLoginUserKey() {
		String loginUserKey = "";
		JoypleUser user = getLocalUser();
		if(user != null)
			loginUserKey = user.getUserKey();
		return loginUserKey;
	}
	
	public static List<JoypleService> getServices() {
		return ObjectUtils.isEmpty(getProfile()) ? null : getProfile().getServices();
	}
	
	/**
	 * Linear scan that returns the first service whose type equals the argument; null results from
	 * no profile, no service list or no match. A null argument never matches, since equals is
	 * called on the stored type.
	 */
	public static JoypleService getService(String service_type) {
		List<JoypleService> services = getServices();
		if (services != null) {
			for (int i = 0; i < services.size(); i++) {
				JoypleService service = services.get(i);
				if (service.getServiceType().equals(service_type)) {
					return service;
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	public static List<JoypleDevice> getDevices() {
		return ObjectUtils.isEmpty(getProfile()) ? null : getProfile().getDevices();
	}
	
	public static List<JoypleGame> getGames() {
		return ObjectUtils.isEmpty(getProfile()) ? null : getProfile().getGames();
	}

	/**
	 * Derives the guest flag from the held profile's services and stores it in shared preferences.
	 */
	private static void saveIsGuest() {
		boolean saveisGuest = true;
		List<JoypleService> services = getServices();

		if (services != null) {
			for (int i = 0; i < services.size(); i++) {
				// A user stays a guest unless some non-guest service is connected; for example
				// guest connected plus another type with isConnected 0 stores true, while any
				// other type with isConnected 1 stores false.
				if (services.get(i).isConnected() == 1 && !services.get(i).getServiceType().equals("guest")) {
					saveisGuest = false;
					break;
				}
			}
			JoypleSharedPreferenceManager.setIsGuest(Joyple.getContext(), saveisGuest);
		} else {
			// A missing service list stores false, whereas an empty list skips the loop and stores
			// true.
			JoypleSharedPreferenceManager.setIsGuest(Joyple.getContext(), false);
		}
	}
}
