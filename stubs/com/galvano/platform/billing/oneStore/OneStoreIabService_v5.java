/*
 * Stand-in (not the real OneStore (IAP API v5) billing service): the store stand-in stub.StoreService, which answers
 * unpaid unless a test has marked the product paid.
 */
package com.galvano.platform.billing.oneStore;

import android.app.Activity;

import org.json.JSONObject;

public class OneStoreIabService_v5 extends stub.StoreService {

	public OneStoreIabService_v5(Activity activity, JSONObject marketInfo, int apiVersion) {
		super("ONESTORE v" + apiVersion);
	}
}
