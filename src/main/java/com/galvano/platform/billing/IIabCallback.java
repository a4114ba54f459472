/*
 * Declares the listeners a market's billing service reports through: setup, purchase, inventory
 * query and consumption. All but consumption have a failure path that carries an IabResult.
 */
package com.galvano.platform.billing;

import java.util.List;

/**
 * The callbacks a market's billing service (IIabService) answers through.
 */
public interface IIabCallback {

	interface OnInitListener {
		void success(IabResult result);

		void fail(IabResult result);
	}

	interface OnPurchaseListener {
		void success(IabPurchase purchase);

		void fail(IabResult result);

		void cancelled(IabPurchase purchase);

		void alreadyOwned(IabPurchase purchase);
	}

	interface OnQueryInventoryListener {
		void success(IabInventory inventory);

		void fail(IabResult result);
	}

	interface OnConsumeListener {
		/**
		 * Receives the purchases and their results as two lists in one call.
		 */
		void OnConsumeFinishedListener(List<IabPurchase> purchase, List<IabResult> result);
	}
}
