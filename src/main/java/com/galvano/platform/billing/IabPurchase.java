package com.galvano.platform.billing;

import android.text.TextUtils;

import com.galvano.platform.Galvano;
import com.galvano.platform.billing.alipay.PayResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as a market reported it. A market purchase is its purchase data (orderId,
 * packageName, productId, purchaseTime, purchaseToken, developerPayload); the
 * developer payload the market service sent with the purchase is a JSON object that carries the
 * payment_key, userkey and, where known, money_type, login_type and uid (the Kakao id). An Alipay
 * purchase is made from the pay result and the item it was asked for.
 */
public class IabPurchase {
	private static final String ITEM_TYPE_SUBS = "subs";

	private String mItemType;
	private String mOrderId;
	private String mPackageName;
	private String mProductId;
	private long mPurchaseTime;
	private String mDeveloperPayload;
	private String mToken;
	private String mReceipt;
	private String mPaymentKey;
	private String mUserKey;
	private int mPrice;
	private int mMoneyType = -1;
	private int mLoginType = -1;
	private String mKakaoId;

	public IabPurchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mProductId = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mReceipt = jsonPurchaseInfo;
		if (!TextUtils.isEmpty(mDeveloperPayload) && mDeveloperPayload.startsWith("{")) {
			JSONObject payload = new JSONObject(mDeveloperPayload);
			mPaymentKey = payload.optString("payment_key");
			mUserKey = payload.optString("userkey");
			mMoneyType = payload.optInt("money_type", -1);
			mLoginType = payload.optInt("login_type", -1);
			mKakaoId = payload.optString("uid");
		}
	}

	/**
	 * A paid Alipay result: the signed result text is the receipt the server checks, its trade_no
	 * the transaction and its out_trade_no the payment key the order was made with.
	 */
	public IabPurchase(PayResult payResult) throws JSONException {
		JoypleInAppItem item = payResult.getRequestItem();
		JSONObject response = new JSONObject(payResult.getResult()).getJSONObject("alipay_trade_app_pay_response");
		mItemType = item.getItemType();
		mProductId = item.getProductId();
		mPrice = item.getPrice();
		mMoneyType = item.getMoneyType().getValue();
		mUserKey = item.getmUserKey();
		mDeveloperPayload = item.getDeveloperPayload();
		mPaymentKey = response.optString("out_trade_no");
		mOrderId = response.optString("trade_no");
		mReceipt = mOrderId;
		mToken = payResult.getResult();
		mPurchaseTime = System.currentTimeMillis();
		mPackageName = Galvano.getStaticContext().getPackageName();
	}

	public String getItemType() {
		return mItemType;
	}

	public String getPaymentKey() {
		return mPaymentKey;
	}

	public void setPaymentKey(String paymentKey) {
		this.mPaymentKey = paymentKey;
	}

	public String getOrderId() {
		return mOrderId;
	}

	/** An order id of the SDK's own, for a purchase that came without one of the payment. */
	public void setCustomOrderId(String orderId) {
		this.mOrderId = orderId;
	}

	public String getProductId() {
		return mProductId;
	}

	public int getPrice() {
		return mPrice;
	}

	public int getMoneyType() {
		return mMoneyType;
	}

	public String getToken() {
		return mToken;
	}

	public String getReceipt() {
		return mReceipt;
	}

	public boolean isSubscription() {
		return ITEM_TYPE_SUBS.equals(mItemType);
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public int getLoginType() {
		return mLoginType;
	}

	public String getKakaoId() {
		return mKakaoId;
	}

	public String getUserKey() {
		return mUserKey;
	}

	public void setUserKey(String userKey) {
		this.mUserKey = userKey;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
