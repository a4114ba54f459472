/*
 * Describes a MyCard item priced by the game in NTD. It passes creation checks only with a
 * non-empty product id and a positive price, and its item JSON is the order's extra data.
 */
package com.galvano.platform.billing;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of the MyCard market, priced by the game (NTD).
 */
public class MyCardInAppItem extends JoypleInAppItem {

	MyCardInAppItem(String userKey, String itemType, String productId, String name, int price, String developerPayload) {
		super(userKey, itemType, productId, name, price, developerPayload);
	}

	@Override
	MoneyType getMoneyType() {
		return MoneyType.NTD;
	}

	@Override
	JSONObject toExtraJSON() throws JSONException {
		return toItemJSON();
	}

	@Override
	InAppItemResult getCreateResult() {
		// The product id is checked first, so an item lacking both gets INVALID_PRODUCT_ID.
		if (TextUtils.isEmpty(getProductId())) {
			return new InAppItemResult(5, "INVALID_PRODUCT_ID");
		}
		if (getPrice() <= 0) {
			return new InAppItemResult(5, "INVALID_PRICE");
		}
		return new InAppItemResult(0, "");
	}
}
