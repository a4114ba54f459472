package com.galvano.android.database;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.galvano.platform.Galvano;

import java.util.Locale;

/**
 * The SDK's localized texts: the app's string resource of the key's name, in Galvano's language
 * (res/values-xx), the key itself when there is none.
 */
public class LanguageDataAdapter {

	private static final class LanguageDataAdapterHolder {
		public static final LanguageDataAdapter instance = new LanguageDataAdapter();
	}

	public static LanguageDataAdapter getInstance() {
		return LanguageDataAdapterHolder.instance;
	}

	private LanguageDataAdapter() {
	}

	public String getLocalizeString(String key) {
		Context context = Galvano.getStaticContext();
		if (context == null)
			return key;

		Resources resources = context.getResources();
		String language = Galvano.getInstance().getJoypleLanguage();
		if (!TextUtils.isEmpty(language)) {
			Configuration config = new Configuration(resources.getConfiguration());
			config.setLocale(new Locale(language));
			resources = context.createConfigurationContext(config).getResources();
		}
		int id = resources.getIdentifier(key, "string", context.getPackageName());
		return id == 0 ? key : resources.getString(id);
	}
}
