package com.galvano.android.utils;

public class ObjectUtils {

	/**
	 * True for null or an empty text.
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		return obj instanceof CharSequence && ((CharSequence) obj).length() == 0;
	}
}
