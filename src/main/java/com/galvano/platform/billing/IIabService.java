package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;

/**
 * One market's billing service, built by GalvanoIabService.init for the configured market.
 */
public interface IIabService {

	boolean isIabServiceInitialized();

	void startIabService(IIabCallback.OnInitListener onInitListener);

	void stopIabService();

	/** The market's purchases that are still pending (not consumed). */
	void queryPurchases(IIabCallback.OnQueryInventoryListener queryInventoryListener);

	/** The market's details of the given product ids. */
	void queryItemDetails(boolean isSubscription, List<String> moreItemSkus, IIabCallback.OnQueryInventoryListener queryInventoryListener);

	void launchPurchaseFlow(Activity act, JoypleInAppItem item, String paymentKey, JSONObject extraJson, IIabCallback.OnPurchaseListener purChasesListener);

	boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	void consume(List<IabPurchase> purchases, IIabCallback.OnConsumeListener consumeListener);

	void onResume();

	void onPause();
}
