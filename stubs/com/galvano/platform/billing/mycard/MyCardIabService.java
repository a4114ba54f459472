/*
 * Stand-in (not the real MyCard billing service): the store stand-in stub.StoreService, which answers
 * unpaid unless a test has marked the product paid.
 */
package com.galvano.platform.billing.mycard;

import android.app.Activity;

import org.json.JSONObject;

public class MyCardIabService extends stub.StoreService {

	public MyCardIabService(Activity activity, JSONObject marketInfo) {
		super("MYCARD");
	}
}
