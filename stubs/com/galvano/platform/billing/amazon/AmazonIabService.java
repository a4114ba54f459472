/*
 * Stand-in (not the real Amazon Appstore billing service): the store stand-in stub.StoreService, which answers
 * unpaid unless a test has marked the product paid.
 */
package com.galvano.platform.billing.amazon;

import android.content.Context;

public class AmazonIabService extends stub.StoreService {

	public AmazonIabService(Context context) {
		super("AMAZON");
	}
}
