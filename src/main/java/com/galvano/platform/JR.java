package com.galvano.platform;

import android.content.Context;

/**
 * The app's resource ids by name, for the SDK's screens.
 */
public class JR {

	public static int layout(String name) {
		return get(name, "layout");
	}

	public static int id(String name) {
		return get(name, "id");
	}

	private static int get(String name, String type) {
		Context context = Galvano.getStaticContext();
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
