/*
 * Stand-in (not the real Google Play billing service): the store stand-in stub.StoreService, which answers
 * unpaid unless a test has marked the product paid.
 */
package com.galvano.platform.billing.google;

import android.app.Activity;

public class GoogleIabService extends stub.StoreService {

	public GoogleIabService(Activity activity) {
		super("GOOGLE");
	}
}
