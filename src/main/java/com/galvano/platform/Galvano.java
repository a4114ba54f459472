package com.galvano.platform;

import android.content.Context;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.account.JoypleAPI;

/**
 * The SDK's start: the game's code, client secret, market and language, and the static context
 * the SDK's parts read. The API base URL and market consumability are the settings
 * galvano_api_url and galvano_market_consumable (res/values).
 */
public class Galvano {
	private static final String TAG = "[Galvano] ";

	private static Context _context;
	private static String _gameCode;
	private static String _clientSecret;
	private static GameInfoManager.Market _market;
	private static boolean _marketConsumable = true;
	private static String _apiUrl = "https://api.galvano.example";
	private String _language;

	private static final class GalvanoHolder {
		private static final Galvano instance = new Galvano();
	}

	public static Galvano getInstance() {
		return GalvanoHolder.instance;
	}

	public void initialize(Context context, String gameCode, String clientSecret, GameInfoManager.Market market, String language) {
		_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		_gameCode = gameCode;
		_clientSecret = clientSecret;
		_market = market;
		_language = language;
		int id = _context.getResources().getIdentifier("galvano_api_url", "string", _context.getPackageName());
		if (id != 0) {
			_apiUrl = _context.getString(id);
		}
		id = _context.getResources().getIdentifier("galvano_market_consumable", "bool", _context.getPackageName());
		if (id != 0) {
			_marketConsumable = _context.getResources().getBoolean(id);
		}
		JoypleAPI.JOYPLE_CUSTOMER_WEB_URL = _apiUrl + JoypleAPI.CUSTOMER_WEB_PATH;
		JoypleLogger.d(TAG + "initialize gameCode : %s, market : %s, api : %s", gameCode, market, _apiUrl);
	}

	public static Context getStaticContext() {
		return _context;
	}

	public static String getGameCode() {
		return _gameCode;
	}

	public static String getClientSecret() {
		return _clientSecret;
	}

	public static GameInfoManager.Market getMarket() {
		return _market;
	}

	/** The market's code, or 0 before initialize. */
	public static int getMarketCode() {
		return _market == null ? 0 : _market.getCode();
	}

	public static boolean getMarketConsumable() {
		return _marketConsumable;
	}

	public static String getApiUrl() {
		return _apiUrl;
	}

	public String getJoypleLanguage() {
		return _language;
	}
}
