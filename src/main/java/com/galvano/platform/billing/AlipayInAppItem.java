package com.galvano.platform.billing;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item paid with Alipay, named and priced by the game (CNY): the order carries its name and price.
 */
public class AlipayInAppItem extends JoypleInAppItem {

	AlipayInAppItem(String userKey, String itemType, String productId, String name, int price, String developerPayload) {
		super(userKey, itemType, productId, name, price, developerPayload);
	}

	@Override
	MoneyType getMoneyType() {
		return MoneyType.CNY;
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
		if (getPrice() <= 0) {
			return new InAppItemResult(5, "INVALID_PRICE");
		}
		return new InAppItemResult(0, "");
	}
}
