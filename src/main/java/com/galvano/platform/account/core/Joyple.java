/*
 * Drives the account flows: sign-in (silently by the stored refresh token, as a guest by device
 * id, or by email through a form dialog), sign-out, email linking, withdrawal and merge. Each flow
 * posts a JoypleAppRequest whose success answer updates the stored tokens, JoypleData's profile or
 * the JoypleSession before the caller is told. The singleton shares a static application Context,
 * set by initialize, that the preference calls need. The advertising id is read and hashed on a
 * worker thread and compared with the stored hash.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galvano.android.database.LanguageDataAdapter;
import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.AuthType;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.JR;
import com.galvano.platform.JoypleLoadingBar;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.JoypleSharedPreferenceManager;
import com.galvano.platform.JoypleThreadManager;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.ui.JoypleCustomerServiceActivity;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * The account SDK: sign-in and sign-out against the account API, the stored tokens, the session,
 * the progress indicator and the advertising id.
 */
public class Joyple {
	private static final String TAG = "[Joyple] ";

	/**
	 * Application context for every preference read and write; it is null until initialize runs,
	 * so every token method depends on that call.
	 */
	private static Context _context;
	/**
	 * The spinner currently shown, or null; showProgress replaces it only when none is showing.
	 */
	private JoypleLoadingBar _loadingBar;

	/**
	 * Holder idiom: the instance is created when getInstance first loads this class.
	 */
	private static final class JoypleHolder {
		private static final Joyple instance = new Joyple();
	}

	public static Joyple getInstance() {
		return JoypleHolder.instance;
	}

	public void initialize(Context context) {
		_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static Context getContext() {
		return _context;
	}

	public void showProgress(Activity activity) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// Repeated calls while a spinner is up reuse it, so only one spinner shows; a dialog that
		// is no longer showing is replaced.
		if (_loadingBar == null || !_loadingBar.isShowing()) {
			_loadingBar = new JoypleLoadingBar(activity, false);
			_loadingBar.show();
		}
	}

	public void hideProgress() {
		if (_loadingBar != null) {
			// dismiss can throw when the owning Activity's window is already gone, so the error is
			// only logged.
			try {
				_loadingBar.dismiss();
			} catch (Exception e) {
				JoypleLogger.d(TAG + "dismiss error : " + e);
			}
			_loadingBar = null;
		}
	}

	/** Signs in with the given type: a GUEST by this device's id. */
	public void loginWithType(Activity activity, final AuthType authType, final JoypleSession.JoypleStatusCallback callback) {
		JoypleAppRequest req = new JoypleAppRequest(GalvanoAccounts.LOGIN_URI);
		req.addParameter("login_type", authType.getLoginType());
		req.addParameter("udid", DeviceUtilsManager.getInstance().getDeviceId());
		req.setRequestType(Request.RequestType.GUEST);
		req.post(loginResponse(authType, callback));
	}

	/**
	 * NONE: signs in silently with the stored token; without one, or when the server refuses it
	 * (the stored tokens are then dropped), calls back CLOSED with the error. LOGIN_UI: the sign-in
	 * screen (showLoginUI).
	 */
	public void loginByUI(Activity activity, JoypleUIType uiType, final JoypleSession.JoypleStatusCallback callback) {
		// LOGIN_UI returns at once, and the form's buttons report later through the same callback.
		if (uiType == JoypleUIType.LOGIN_UI) {
			showLoginUI(activity, callback);
			return;
		}
		// A missing or empty access token ends here with CLOSED and NO_TOKEN, and no request is
		// sent.
		if (!hasPreferencesToken()) {
			callback.callback(JoypleSession.getActiveSession(), JoypleSession.State.CLOSED,
					new JoypleException(-500, "NO_TOKEN"));
			return;
		}
		JoypleAppRequest req = new JoypleAppRequest(GalvanoAccounts.TOKEN_LOGIN_URI);
		// Silent sign-in sends only the refresh token; the auth type passed on is the session's or
		// the stored one, and it may be null.
		req.addParameter("refresh_token", getRefreshToken());
		req.setRequestType(Request.RequestType.API);
		req.post(loginResponse(getCurrentAuthType(), callback));
	}

	/**
	 * Shared answer for every sign-in. On success it stores both tokens, the login type when known
	 * and the already-logged-in flag, then opens a new active session and reports OPEN.
	 */
	private JoypleAppResponse loginResponse(final AuthType authType, final JoypleSession.JoypleStatusCallback callback) {
		return new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject json, Response response) {
				// optString yields an empty string for a missing field, so an answer without
				// access_token stores an empty token, and hasPreferencesToken then reports false.
				String accessToken = json.optString("access_token");
				String refreshToken = json.optString("refresh_token");
				JoypleSharedPreferenceManager.setTokens(_context, accessToken, refreshToken);
				// authType is null when a silent sign-in found neither a session type nor a stored
				// one; the stored type is then left as it was.
				if (authType != null) {
					JoypleSharedPreferenceManager.setLoginType(_context, authType);
				}
				JoypleSharedPreferenceManager.setAlreadyLoginStatus(_context, true);
				// open replaces the active session, so getActiveSession returns this one from now
				// on.
				JoypleSession session = JoypleSession.open(accessToken, authType);
				callback.callback(session, JoypleSession.State.OPEN, null);
			}

			@Override
			public void onError(Response response) {
				JoypleException exception = toException(response);
				// Only a server-side error (one with an API error body) drops the stored tokens; a
				// network failure keeps them, so a later silent sign-in can still use them.
				if (response.getAPIError() != null) {
					JoypleSharedPreferenceManager.clearTokens(_context);
				}
				// close installs a fresh CLOSED session even when a session was open before.
				callback.callback(JoypleSession.close(), JoypleSession.State.CLOSED, exception);
			}
		};
	}

	/** Signs out at the server, then drops the tokens and the profile and calls back CLOSED. */
	public void logout(Activity activity, final JoypleSession.JoypleStatusCallback callback) {
		JoypleAppRequest req = new JoypleAppRequest(GalvanoAccounts.LOGOUT_URI);
		req.setRequestType(Request.RequestType.API);
		req.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject json, Response response) {
				// Local state is cleared only after the server confirms; on failure the tokens,
				// profile and session stay as they were.
				JoypleSharedPreferenceManager.clearTokens(_context);
				JoypleSharedPreferenceManager.setAlreadyLoginStatus(_context, false);
				JoypleData.getInstance().setProfile(null);
				callback.callback(JoypleSession.close(), JoypleSession.State.CLOSED, null);
			}

			@Override
			public void onError(Response response) {
				JoypleSession session = JoypleSession.getActiveSession();
				// The caller gets the unchanged session and its current state together with the
				// error, so it can tell that the sign-out failed.
				callback.callback(session, session.getState(), toException(response));
			}
		});
	}

	private static final String MERGE_ACCOUNT_URI = "/account/merge";
	private static final String WITHDRAW_URI = "/account/withdraw";

	/** LOGIN_UI: the sign-in screen; an email account or a guest signs in, backing out calls back CLOSED. */
	private void showLoginUI(final Activity activity, final JoypleSession.JoypleStatusCallback callback) {
		// Both buttons dismiss the form first. Unlike cancel, dismiss doesn't fire the cancel
		// listener, so USER_CANCELED is reported only when the user backs out.
		final Dialog form = accountForm(activity, LanguageDataAdapter.getInstance().getLocalizeString("ui_login_title"),
				"ui_login_email_btn_title", "ui_login_guest_btn_title");
		form.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.callback(JoypleSession.getActiveSession(), JoypleSession.State.CLOSED,
						new JoypleException(-500, "USER_CANCELED"));
			}
		});
		form.findViewById(JR.id("joyple_account_primary_btn")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				form.dismiss();
				JoypleAppRequest req = new JoypleAppRequest(GalvanoAccounts.LOGIN_URI);
				// Email sign-in reuses LOGIN_URI, with the email sent as uid and the password as
				// sns_key.
				req.addParameter("login_type", AuthType.JOYPLE.getLoginType());
				req.addParameter("uid", text(form, "joyple_account_email_edt"));
				req.addParameter("sns_key", text(form, "joyple_account_pw_edt"));
				req.addParameter("udid", DeviceUtilsManager.getInstance().getDeviceId());
				req.setRequestType(Request.RequestType.GUEST);
				req.post(loginResponse(AuthType.JOYPLE, callback));
			}
		});
		form.findViewById(JR.id("joyple_account_secondary_btn")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				form.dismiss();
				loginWithType(activity, AuthType.GUEST, callback);
			}
		});
		form.show();
	}

	/**
	 * The signed-in user's profile screen, to link an email account or withdraw. The callback hears
	 * WITHDRAW, DUPLICATE_ACCOUNT with the server's {"account_id","userkey","dup_type"} when the
	 * email account belongs to another user, or CLOSE.
	 */
	public void showProfileByUI(final Activity activity, final JoypleResultCallback<JProfileUIState> callback) {
		JoypleUser user = Profile.getLocalUser();
		// Without a local user the title is empty; otherwise nickname "ab" and key "42" give "ab
		// (42)".
		final Dialog form = accountForm(activity, user == null ? "" : user.getNickName() + " (" + user.getUserKey() + ")",
				"ui_profile_link_btn_title", "ui_profile_withdraw_btn_title");
		form.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.onResult(JoypleResult.getSuccessResult(new JProfileUIState(JProfileUIState.UIStateType.CLOSE, null)));
			}
		});
		form.findViewById(JR.id("joyple_account_primary_btn")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				form.dismiss();
				JoypleAppRequest req = new JoypleAppRequest(GalvanoAccounts.THIRD_PARTY_ACCOUNT_LINK_URI);
				req.addParameter("login_type", AuthType.JOYPLE.getLoginType());
				req.addParameter("uid", text(form, "joyple_account_email_edt"));
				req.addParameter("sns_key", text(form, "joyple_account_pw_edt"));
				req.setRequestType(Request.RequestType.API);
				// The spinner covers the request and is hidden first in both answers, before the
				// callback can show anything else.
				showProgress(activity);
				req.post(new JoypleAppResponse() {
					@Override
					public void onComplete(JSONObject json, Response response) {
						hideProgress();
						// After a link the user counts as an email account, both in the active
						// session and in preferences.
						setAuthType(AuthType.JOYPLE);
						callback.onResult(JoypleResult.getSuccessResult(new JProfileUIState(JProfileUIState.UIStateType.CLOSE, null)));
					}

					@Override
					public void onError(Response response) {
						hideProgress();
						// A failed link whose body holds dup_type is reported as a successful
						// DUPLICATE_ACCOUNT that carries that JSON as a string; any other failure
						// becomes a fail result with the error's code and type.
						JSONObject duplicate = response.getResult();
						if (duplicate != null && duplicate.has("dup_type")) {
							callback.onResult(JoypleResult.getSuccessResult(
									new JProfileUIState(JProfileUIState.UIStateType.DUPLICATE_ACCOUNT, duplicate.toString())));
						} else {
							JoypleException e = toException(response);
							callback.onResult(JoypleResult.<JProfileUIState>getFailResult(e.getErrorCode(), e.getMessage()));
						}
					}
				});
			}
		});
		form.findViewById(JR.id("joyple_account_secondary_btn")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				form.dismiss();
				JoypleAppRequest req = new JoypleAppRequest(WITHDRAW_URI);
				req.setRequestType(Request.RequestType.API);
				showProgress(activity);
				req.post(new JoypleAppResponse() {
					@Override
					public void onComplete(JSONObject json, Response response) {
						hideProgress();
						// On success the local tokens, profile and session are dropped before the
						// caller hears WITHDRAW.
						endSession();
						callback.onResult(JoypleResult.getSuccessResult(new JProfileUIState(JProfileUIState.UIStateType.WITHDRAW, null)));
					}

					@Override
					public void onError(Response response) {
						hideProgress();
						JoypleException e = toException(response);
						callback.onResult(JoypleResult.<JProfileUIState>getFailResult(e.getErrorCode(), e.getMessage()));
					}
				});
			}
		});
		form.show();
	}

	/** Merges the signed-in user (userKey) into the account its email link found; the session ends. */
	public void requestMergeAccount(Activity activity, String userKey, final GalvanoEventReceiver receiver) {
		JoypleAppRequest req = new JoypleAppRequest(MERGE_ACCOUNT_URI);
		req.addParameter("userkey", userKey);
		req.setRequestType(Request.RequestType.API);
		showProgress(activity);
		req.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject json, Response response) {
				hideProgress();
				// Merging ends the local session as withdrawal does, and the receiver gets the
				// server's answer JSON.
				endSession();
				receiver.onSuccessEvent(GalvanoEvent.MERGE_ACCOUNT, json);
			}

			@Override
			public void onError(Response response) {
				hideProgress();
				JoypleException e = toException(response);
				receiver.onFailedEvent(GalvanoEvent.MERGE_ACCOUNT_FAILED, e.getErrorCode(), e.getMessage());
			}
		});
	}

	/** The help desk screen for the signed-in user, with the game's nickname, server and user fields. */
	public void showCustomerServiceByUI(Activity activity, String nickname, String server, String userFields,
			JoypleResultCallback<Void> callback) {
		// The help desk activity gets the client secret, the signed-in user key, the language and
		// the MCC as extras, next to the game's values.
		Intent intent = new Intent(activity, JoypleCustomerServiceActivity.class);
		intent.putExtra("client_secret", Galvano.getClientSecret());
		intent.putExtra("uid", Profile.getLoginUserKey());
		intent.putExtra("lan", Galvano.getInstance().getJoypleLanguage());
		intent.putExtra("mcc", DeviceUtilsManager.getInstance().getMcc());
		intent.putExtra("nickname", nickname);
		intent.putExtra("server", server);
		intent.putExtra("user_fields", userFields);
		activity.startActivity(intent);
		// Reports success as soon as the activity is started, not when the user leaves it.
		callback.onResult(JoypleResult.<Void>getSuccessResult());
	}

	/** The account is gone at the server: drops the tokens, the profile and the session. */
	private void endSession() {
		JoypleSharedPreferenceManager.clearTokens(_context);
		JoypleSharedPreferenceManager.setAlreadyLoginStatus(_context, false);
		JoypleData.getInstance().setProfile(null);
		JoypleSession.close();
	}

	/** The sign-in and profile screens' form (layout joyple_account_form) with its texts. */
	private static Dialog accountForm(Activity activity, String title, String primaryKey, String secondaryKey) {
		Dialog form = new Dialog(activity);
		form.requestWindowFeature(Window.FEATURE_NO_TITLE);
		form.setContentView(JR.layout("joyple_account_form"));
		// Taps outside don't close the form; only the back key cancels it, which fires the
		// caller's cancel listener.
		form.setCanceledOnTouchOutside(false);
		((TextView) form.findViewById(JR.id("joyple_account_title_txt"))).setText(title);
		((TextView) form.findViewById(JR.id("joyple_account_primary_btn"))).setText(LanguageDataAdapter.getInstance().getLocalizeString(primaryKey));
		((TextView) form.findViewById(JR.id("joyple_account_secondary_btn"))).setText(LanguageDataAdapter.getInstance().getLocalizeString(secondaryKey));
		return form;
	}

	private static String text(Dialog form, String id) {
		return ((TextView) form.findViewById(JR.id(id))).getText().toString();
	}

	private static JoypleException toException(Response response) {
		// A Response without an API error is reported as NETWORK_ERROR; otherwise the server's
		// code and errorType become the exception.
		if (response.getAPIError() == null) {
			return new JoypleException(-500, "NETWORK_ERROR");
		}
		return new JoypleException(response.getAPIError().getErrorCode(), response.getAPIError().getErrorType());
	}

	public boolean hasPreferencesToken() {
		// TextUtils.isEmpty treats both null (no stored token) and an empty string as absent.
		return !TextUtils.isEmpty(getAccessToken());
	}

	public String getAccessToken() {
		return JoypleSharedPreferenceManager.getAccessToken(_context);
	}

	public String getRefreshToken() {
		return JoypleSharedPreferenceManager.getRefreshToken(_context);
	}

	public boolean isGuestUser() {
		return JoypleSharedPreferenceManager.getIsGuest(_context);
	}

	public void setAuthType(AuthType authType) {
		// getActiveSession never returns null, because close installs a fresh session instead of
		// clearing the field.
		JoypleSession.getActiveSession().setAuthType(authType);
		JoypleSharedPreferenceManager.setLoginType(_context, authType);
	}

	/** The session's auth type, else the stored one, else null. */
	public AuthType getCurrentAuthType() {
		// The in-memory session is checked first, then the stored login type, so a fresh launch
		// before any sign-in still finds the last type.
		AuthType authType = JoypleSession.getActiveSession().getAuthType();
		if (authType != null) {
			return authType;
		}
		String stored = JoypleSharedPreferenceManager.getLoginType(_context);
		return stored == null ? null : AuthType.valueOf(stored);
	}

	/**
	 * Answers on the main thread whether the device's advertising id differs from the one last
	 * collected; without Play services there is none, and the answer is NO.
	 */
	public void isUpdatedAdvertisingId(final GalvanoAsyncResultListener listener) {
		// Bound to the main looper, so the listener runs on the main thread whichever thread made
		// the call.
		final Handler handler = new Handler(Looper.getMainLooper());
		// AdvertisingIdClient blocks and must not be called on the main thread, so the lookup and
		// hash run on a worker.
		JoypleThreadManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				String hash = advertisingIdHash();
				// YES only when a hash exists and differs from the stored one. No stored hash yet
				// counts as different, while an unreadable id gives NO.
				final boolean updated = hash != null && !hash.equals(JoypleSharedPreferenceManager.getHashAdvertisingId(_context));
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onReceiveEvent(updated
								? GalvanoAsyncResultListener.GalvanoAsyncResultEvent.UPDATED_ADVERTISING_INFO_YES
								: GalvanoAsyncResultListener.GalvanoAsyncResultEvent.UPDATED_ADVERTISING_INFO_NO);
					}
				});
			}
		});
	}

	/** Sends the advertising id to the account API and keeps its hash once it is taken. */
	public void collectAdvertisingId() {
		JoypleThreadManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				final String hash = advertisingIdHash();
				// Without an id (no Play services, or a failed lookup) nothing is sent and no
				// state is recorded.
				if (hash == null) {
					return;
				}
				JoypleAppRequest req = new JoypleAppRequest(GalvanoAccounts.ADVERTISING_ID_URI);
				// The raw id is sent, while only its hash is kept locally.
				req.addParameter("adid", advertisingId());
				req.setRequestType(Request.RequestType.API);
				req.post(new JoypleAppResponse() {
					@Override
					public void onComplete(JSONObject json, Response response) {
						// The hash is stored only after the server accepts the id, so
						// isUpdatedAdvertisingId keeps answering YES until a send succeeds.
						JoypleSharedPreferenceManager.setHashAdvertisingId(_context, hash);
						JoypleSharedPreferenceManager.setCollectAdvertisingIdState(_context, 1);
					}

					@Override
					public void onError(Response response) {
						JoypleSharedPreferenceManager.setCollectAdvertisingIdState(_context, 0);
					}
				});
			}
		});
	}

	private String advertisingId() {
		try {
			// Any failure, including missing Play services, is logged and turned into null, which
			// callers treat as no id.
			return AdvertisingIdClient.getAdvertisingIdInfo(_context).getId();
		} catch (Exception e) {
			JoypleLogger.d(TAG + "advertising id : " + e);
			return null;
		}
	}

	private String advertisingIdHash() {
		String id = advertisingId();
		if (id == null) {
			return null;
		}
		try {
			StringBuilder sb = new StringBuilder();
			// SHA-256 of the id's UTF-8 bytes, written as lowercase hex with two digits per byte:
			// 32 bytes give 64 characters, byte 0x0a gives "0a" and byte -1 gives "ff".
			for (byte b : MessageDigest.getInstance("SHA-256").digest(id.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
