/*
 * Reads and writes account, consent, advertising-id, notification and local-push settings through
 * static key-value accessors over one private SharedPreferences file. The file handle is fetched
 * on first use and cached in a static field, so every accessor shares it. Writes go through
 * apply(), which updates the in-memory values at once and saves to disk in the background. Getters
 * return fixed defaults for keys that were never written. Local push event ids are kept as one
 * comma-joined string, and getCommonPreferences opens a second, separately named file that is not
 * cached.
 */
package com.galvano.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.galvano.android.utils.JoypleLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * preference에 token을 저장한다.
 */

public class JoypleSharedPreferenceManager {

	final static String TAG = "[JoypleSharedPreferenceManager] ";
	final static String TOKEN_LOCAL_STORE_KEY = "com.galvano.platform.account.sdk.PreferenceKey";
	final static String SHORT_TOKEN_NAME = "accessToken";
	final static String LONG_TOKEN_NAME = "refreshToken";
	final static String LOGIN_TYPE_NAME = "loginType";
	final static String AGREEMENT_STATUS_NAME = "agreementStatus";
	final static String AGREEMENT_PUSH_MARKETING_NAME = "agreementPushMarketing";
	final static String ALREADY_LOGIN_NAME = "alreadyLogin";
	final static String HASH_ADVERTISING_ID = "hashAdvertisingId";
	final static String COLLECT_ADVERTISING_ID_STATE = "collectAdvertisingIdState";
	final static String IS_GUEST = "isguest";

	final static String GAME_LANGUAGE_NAME = "gameLanguage";

	final static String CONNECTED_PLAYGAMES = "connected_pgs";

	final static String NOTIFICATION_SMALL_ICON_NAME = "notification_small_icon_name";

	final static String NOTIFICATION_LARGE_ICON_NAME = "notification_large_icon_name";
	final static String NOTIFICATION_LOCAL_EVEND_IDS = "local_push_event_ids";

	private static SharedPreferences mPreferences = null;

	/**
	 * Caches the first instance it obtains, and the Context passed on later calls is not used.
	 */
	private static SharedPreferences getPreference(Context context) {
		if (mPreferences == null) {
			mPreferences = context.getSharedPreferences(TOKEN_LOCAL_STORE_KEY, Context.MODE_PRIVATE);
		}
		return mPreferences;
	}

	/**
	 * 저장된 accessToken, refreshToken을 삭제한다.
	 */
	public static void clearTokens(Context context) {
		// Both keys are removed in one edit, so they are cleared together.
		Editor editor = getPreference(context).edit();
		editor.remove(SHORT_TOKEN_NAME);
		editor.remove(LONG_TOKEN_NAME);
		editor.apply();
		JoypleLogger.d(TAG + "%s", "access_token & refresh_token preferences has been removed.");
	}

	/**
	 * accessToken, refreshToken을 저장한다.
	 */
	public static void setTokens(Context context, String accessToken, String refreshToken) {
		Editor editor = getPreference(context).edit();
		editor.putString(SHORT_TOKEN_NAME, accessToken);
		editor.putString(LONG_TOKEN_NAME, refreshToken);
		editor.apply();
		JoypleLogger.d(TAG + "%s", "access_token/refresh_token has been stored to preferences.");
	}

	/**
	 * @return null or not null accessToken
	 */
	public static String getAccessToken(Context context) {
		// Returns null when no token was stored, or after clearTokens.
		return getPreference(context).getString(SHORT_TOKEN_NAME, null);
	}

	/**
	 * @return null or not null refreshToken
	 */
	public static String getRefreshToken(Context context) {
		return getPreference(context).getString(LONG_TOKEN_NAME, null);
	}

	public static void setHashAdvertisingId(Context context, String hash_adid) {
		Editor editor = getPreference(context).edit();
		editor.putString(HASH_ADVERTISING_ID, hash_adid);
		editor.apply();

	}

	public static String getHashAdvertisingId(Context context) {
		return getPreference(context).getString(HASH_ADVERTISING_ID, null);
	}

	public static void setCollectAdvertisingIdState(Context context, int isCollectState) {
		Editor editor = getPreference(context).edit();
		editor.putInt(COLLECT_ADVERTISING_ID_STATE, isCollectState);
		editor.apply();

	}

	public static int getCollectAdvertisingIdState(Context context) {
		// Returns -1 when no state was ever saved.
		return getPreference(context).getInt(COLLECT_ADVERTISING_ID_STATE, -1);
	}

	public static void setLoginType(Context context, AuthType authType) {
		Editor editor = getPreference(context).edit();
		// Stores the enum constant's name, so authType must not be null. getLoginType returns that
		// name as a plain string, or null if it was never set.
		editor.putString(LOGIN_TYPE_NAME, authType.name());
		editor.apply();
	}

	public static String getLoginType(Context context) {
		return getPreference(context).getString(LOGIN_TYPE_NAME, null);
	}

	public static void setAgreementStatus(Context context, boolean isAgreement) {
		Editor editor = getPreference(context).edit();
		editor.putBoolean(AGREEMENT_STATUS_NAME, isAgreement);
		editor.apply();
	}

	public static boolean getAgreementStatus(Context context) {
		return getPreference(context).getBoolean(AGREEMENT_STATUS_NAME, false);
	}

	public static void setAgreementPushMarketing(Context context, boolean isAgreement) {
		Editor editor = getPreference(context).edit();
		editor.putBoolean(AGREEMENT_PUSH_MARKETING_NAME, isAgreement);
		editor.apply();
	}

	public static void setAlreadyLoginStatus(Context context, boolean logined) {
		Editor editor = getPreference(context).edit();
		editor.putBoolean(ALREADY_LOGIN_NAME, logined);
		editor.apply();
	}

	public static boolean getAlreadyLoginStatus(Context context) {
		return getPreference(context).getBoolean(ALREADY_LOGIN_NAME, false);
	}

	public static void setAllowedPlayGames(Context context, boolean isConnected) {
		Editor editor = getPreference(context).edit();
		editor.putBoolean(CONNECTED_PLAYGAMES, isConnected);
		editor.apply();
	}

	public static boolean getAllowedPlayGames(Context context) {
		return getPreference(context).getBoolean(CONNECTED_PLAYGAMES, false);
	}

	public static void setIsGuest(Context context, boolean isGuest) {
		Editor editor = getPreference(context).edit();
		editor.putBoolean(IS_GUEST, isGuest);
		editor.apply();
	}

	public static boolean getIsGuest(Context context) {
		return getPreference(context).getBoolean(IS_GUEST, false);
	}

	public static void setNotificationIconName(Context context, String smallIcon, String largeIcon) {
		// Null or empty names are saved as empty strings, and the getters also default to empty,
		// so unset and empty read the same.
		if (TextUtils.isEmpty(smallIcon)) {
			smallIcon = "";
		}
		if (TextUtils.isEmpty(largeIcon)) {
			largeIcon = "";
		}

		Editor editor = getPreference(context).edit();
		editor.putString(NOTIFICATION_SMALL_ICON_NAME, smallIcon);
		editor.putString(NOTIFICATION_LARGE_ICON_NAME, largeIcon);
		editor.apply();

	}

	public static String getNotificationSmallIconName(Context context) {
		return getPreference(context).getString(NOTIFICATION_SMALL_ICON_NAME, "");
	}

	public static String getNotificationLargeIconName(Context context) {
		return getPreference(context).getString(NOTIFICATION_LARGE_ICON_NAME, "");
	}

	public static void addLocalPushEventID(Context context, int _id) {
		SharedPreferences prefs = getPreference(context);
		Editor editor = prefs.edit();
		String prefName = NOTIFICATION_LOCAL_EVEND_IDS;
		// Starts from an empty string on first use.
		String ids = prefs.getString(prefName, "");

		try {
			// Appends without checking for duplicates. Starting from an empty store, adding 5 and
			// then 9 gives ",5" and then ",5,9"; getLocalPushEventIDs tolerates the leading comma.
			ids = ids + "," + _id;
			editor.putString(prefName, ids);
			editor.apply();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static List<Integer> getLocalPushEventIDs(Context context) {

		// 등록된 값 가져오기
		String ids = getPreference(context).getString(NOTIFICATION_LOCAL_EVEND_IDS, "");
		List<Integer> previousIds;
		if (TextUtils.isEmpty(ids)) {
			previousIds = new ArrayList<>();

		} else {
			previousIds = new ArrayList<>();
			// Splitting ",5,9" yields "", "5" and "9". The empty piece fails parseInt and is
			// dropped, giving [5, 9], and any other unparsable piece is dropped the same way.
			for (String id : ids.split(",")) {
				try {
					previousIds.add(Integer.parseInt(id));
				} catch (NumberFormatException e) {
					// do nothing
				}
			}
		}
		return previousIds;
	}

	public static void removeLocalPushEventID(Context context, int eventId) {

		// 등록된 값 가져오기
		List<Integer> previousIds = getLocalPushEventIDs(context);
		// If nothing is stored or nothing parses, the stored string is left as it is.
		if (previousIds.size() == 0) {
			return;
		}

		// Arrays.asList boxes eventId into a List<Integer>, so removeAll removes every element
		// equal to that value, duplicates included, instead of treating it as an index.
		previousIds.removeAll(Arrays.asList(eventId));

		Editor editor = getPreference(context).edit();
		// Rejoining drops the leading comma: [5, 9] minus 5 is saved as "9". A list that becomes
		// empty is saved as an empty string.
		editor.putString(NOTIFICATION_LOCAL_EVEND_IDS, TextUtils.join(",", previousIds));
		editor.apply();
	}

	public static SharedPreferences getCommonPreferences(Context context) {
		
		// A different file from the token store, and not cached, so each call asks the Context
		// again.
		String prefKey = "com.galvano.platform.pref";

		return context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
	}
}
