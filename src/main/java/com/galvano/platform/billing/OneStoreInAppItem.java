package com.galvano.platform.billing;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of the OneStore market: a product id and the type inapp or subs; the market sets the price.
 */
public class OneStoreInAppItem extends JoypleInAppItem {

	OneStoreInAppItem(String userKey, String itemType, String productId, String name, int price, String developerPayload) {
		super(userKey, itemType, productId, name, price, developerPayload);
	}

	@Override
	MoneyType getMoneyType() {
		return MoneyType.KRW;
	}

	@Override
	JSONObject toExtraJSON() throws JSONException {
		return toItemJSON();
	}

	@Override
	InAppItemResult getCreateResult() {
		if (TextUtils.isEmpty(getProductId())) {
			return new InAppItemResult(5, "INVALID_PRODUCT_ID");
		}
		if (!"inapp".equals(getItemType()) && !"subs".equals(getItemType())) {
			return new InAppItemResult(5, "INVALID_ITEM_TYPE");
		}
		return new InAppItemResult(0, "");
	}
}
