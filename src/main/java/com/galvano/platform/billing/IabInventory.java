/*
 * Holds one market answer: item details keyed by product id, and the pending purchases in the
 * order they were added.
 */
package com.galvano.platform.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a market answered: item details by product id and the pending purchases.
 */
public class IabInventory {
	private final Map<String, IabSkuDetails> mSkuMap = new HashMap<String, IabSkuDetails>();
	private final List<IabPurchase> mPurchases = new ArrayList<IabPurchase>();

	public IabSkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public List<IabPurchase> getAllPurchases() {
		return mPurchases;
	}

	public void addSkuDetails(IabSkuDetails details) {
		// A later detail with the same sku replaces the earlier one. getSkuDetails returns null
		// for a sku that was never added.
		mSkuMap.put(details.getSku(), details);
	}

	public void addPurchase(IabPurchase purchase) {
		mPurchases.add(purchase);
	}
}
