/*
 * Base for purchase items across markets. createJoypleInAppItem reads the current market from
 * Galvano and builds the matching subclass, and the protected constructor stores the shared fields
 * that the getters expose. Subclasses supply the money type, the extra JSON and the creation
 * result. toItemJSON and toExtraJSONString turn an item into JSON keyed by the constants declared
 * here, and InAppItemResult carries a response code and message.
 */
package com.galvano.platform.billing;

import android.text.TextUtils;

import com.galvano.platform.GameInfoManager;
import com.galvano.platform.Galvano;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JoypleInAppItem {
	
	/**
	 * 조이플 결제 시스템과 연동하기 위한 결제 아이템 객체의 기본 클래스입니다.
	 */
	
	public static final String INAPP_ITEM_ID = "product_id";
	public static final String INAPP_ITEM_NAME = "product_name";
	public static final String INAPP_ITEM_PRICE = "product_price";
	public static final String INAPP_ITEM_MONEY_TYPE = "money_type";
	public static final String INAPP_DEVELOP_PAYLOAD = "developer_payload";

	private String 	mUserKey;
	private String 	mProductId;
	private String 	mName;
	private int 	mPrice;
	private String 	mItemType;
	private String 	mDeveloperPayload;
	
	/**
	 * Each constant carries a fixed integer that toItemJSON writes under money_type; the codes are
	 * not consecutive, as no constant uses 2.
	 */
	public enum MoneyType {
		NONE	(-1),
		USD		(0),	
		KRW		(1),	
		NTD		(3),
		CNY		(4),
		CNY_P	(5);
		
		int value;
		MoneyType(int _value) {
			value = _value;
		}

		public int getValue() {
			return value;
		}	
	}	
	
	public static JoypleInAppItem createJoypleInAppItem(String userKey, String itemType, String productId, String name, int price, String developerPayload) {
		// Markets are compared in order. The ONESTORE branch passes an empty name instead of the
		// given one, and any market not matched here falls through to GoogleInAppItem.
		if(Galvano.getMarket() == GameInfoManager.Market.GOOGLE) {
			return new GoogleInAppItem(userKey, itemType, productId, name, price, developerPayload);
		} else if(Galvano.getMarket() == GameInfoManager.Market.ONESTORE) {
			return new OneStoreInAppItem(userKey, itemType, productId, "", price, developerPayload);
		} else if(Galvano.getMarket() == GameInfoManager.Market.MYCARD) {
			return new MyCardInAppItem(userKey, itemType, productId, name, price, developerPayload);
		}else if(Galvano.getMarket() == GameInfoManager.Market.ALIPAY) {
			return new AlipayInAppItem(userKey, itemType, productId, name, price, developerPayload);
		}
		return new GoogleInAppItem(userKey, itemType, productId, name, price, developerPayload);
	}
	
	protected JoypleInAppItem(String userKey, String itemType, String productId, String name, int price, String developerPayload) {
		this.mUserKey = userKey;
		this.mProductId = productId;
		this.mName = name;
		this.mPrice = price;
		this.mItemType = itemType;
		this.mDeveloperPayload = developerPayload;
	}
	
	public void setUserKey(String userKey) {
		this.mUserKey = userKey;
	}
	
	public String getmUserKey() {
		return this.mUserKey;
	}
	
	public String getProductId() {
		return mProductId;
	}
	
	public String getName() {
		return mName;
	}

	public int getPrice() {
		return mPrice;
	}

	public String getItemType() {
		return mItemType;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
	
	abstract MoneyType getMoneyType();

	abstract JSONObject toExtraJSON() throws JSONException;

	/** The item's id, name, price and money type, the extra data every market sends. */
	JSONObject toItemJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(INAPP_ITEM_ID, getProductId());
		json.put(INAPP_ITEM_NAME, getName());
		json.put(INAPP_ITEM_PRICE, getPrice());
		// getMoneyType comes from the subclass, so for product "gem_100", name "Gems", price 1200
		// and KRW the result is
		// {"product_id":"gem_100","product_name":"Gems","product_price":1200,"money_type":1}.
		json.put(INAPP_ITEM_MONEY_TYPE, getMoneyType().getValue());
		return json;
	}

	public String toExtraJSONString() {
		String ret = "";
		JSONObject json = null;
		try {
			json = toExtraJSON();
			
			// A subclass may return null from toExtraJSON; an empty object is used then, so the
			// payload can still be added.
			if(json == null) {
				json = new JSONObject();
			}
			
			// The payload key is added only for a non-null, non-empty payload; for example, a null
			// toExtraJSON with payload "abc" gives {"developer_payload":"abc"}.
			if(!TextUtils.isEmpty(this.mDeveloperPayload) ) {
				json.put(INAPP_DEVELOP_PAYLOAD, this.mDeveloperPayload);
			}
			
			ret = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
		return ret;
	}

	abstract InAppItemResult getCreateResult();
	
	/**
	 * Declared as an inner, non-static class, so an instance can only be created through an
	 * enclosing JoypleInAppItem.
	 */
	public class InAppItemResult {
		private int response = -1;
		private String message;

		public InAppItemResult(int _response, String _message) {
			response = _response;
			message = _message;
		}

		public int getResponse() {
			return response;
		}
		
		public String getMessage() {
			return message;
		}		
		
		/**
		 * Only a response of 0 counts as success; the field's -1 default is always replaced by the
		 * constructor argument.
		 */
		public boolean isSuccess() {
			return this.response == 0;
		}
	}

}
