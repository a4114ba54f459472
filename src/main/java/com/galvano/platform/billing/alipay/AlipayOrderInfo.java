/*
 * Builds and signs the order string for Alipay's app payment. The Builder fills a sorted map with
 * the fixed request fields and a biz_content JSON holding the amount, subject and payment key.
 * getOrderInfo then joins the map twice, once raw for signing and once URL-encoded for sending,
 * and appends the Base64 signature. A built order carries no signature until getOrderInfo runs
 * with a key.
 */
package com.galvano.platform.billing.alipay;

import android.text.TextUtils;
import android.util.Base64;

import com.galvano.android.utils.JoypleLogger;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The order string of Alipay's app payment (alipay.trade.app.pay): the request parameters sorted
 * by name, signed with the app's RSA private key (SHA256withRSA, sign_type RSA2) over
 * "key=value&..." and then sent URL-encoded with the sign appended.
 */
public class AlipayOrderInfo {
	private static final String TAG = "[AlipayOrderInfo] ";

	private final Map<String, String> mParams;

	private AlipayOrderInfo(Map<String, String> params) {
		this.mParams = params;
	}

	public static class Builder {
		private final String mAppId;
		private final String mCallbackUrl;
		private final String mPaymentKey;
		private final String mName;
		private final int mPrice;

		public Builder(String appId, String callbackUrl, String paymentKey, String name, int price) {
			this.mAppId = appId;
			this.mCallbackUrl = callbackUrl;
			this.mPaymentKey = paymentKey;
			this.mName = name;
			this.mPrice = price;
		}

		public AlipayOrderInfo build() {
			// A TreeMap keeps the keys in name order. Both the signed content and the sent string
			// follow it, so they list the same pairs in the same order.
			Map<String, String> params = new TreeMap<String, String>();
			JSONObject bizContent = new JSONObject();
			try {
				bizContent.put("timeout_express", "30m");
				bizContent.put("product_code", "QUICK_MSECURITY_PAY");
				// The int price is written as its decimal text, e.g. 6 becomes "6".
				bizContent.put("total_amount", String.valueOf(mPrice));
				bizContent.put("subject", mName);
				// The payment key becomes out_trade_no, which IabPurchase reads back from the pay
				// result as its payment key.
				bizContent.put("out_trade_no", mPaymentKey);
			} catch (JSONException e) {
				JoypleLogger.d(TAG + "biz_content : %s", e);
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			// The timestamp is formatted in GMT+8 whatever the device's time zone is.
			format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			params.put("app_id", mAppId);
			params.put("biz_content", bizContent.toString());
			params.put("charset", "utf-8");
			params.put("method", "alipay.trade.app.pay");
			params.put("notify_url", mCallbackUrl);
			params.put("sign_type", "RSA2");
			params.put("timestamp", format.format(new Date()));
			params.put("version", "1.0");
			return new AlipayOrderInfo(params);
		}
	}

	/** The signed order string, or "" when there is no private key or it can't sign. */
	public String getOrderInfo(String privateKey) {
		if (TextUtils.isEmpty(privateKey)) {
			return "";
		}
		try {
			StringBuilder content = new StringBuilder();
			StringBuilder encoded = new StringBuilder();
			for (Map.Entry<String, String> e : mParams.entrySet()) {
				// The separator depends on whether anything has been appended yet, so the first
				// pair has no leading "&".
				String sep = content.length() == 0 ? "" : "&";
				content.append(sep).append(e.getKey()).append('=').append(e.getValue());
				encoded.append(sep).append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			// The key text must be Base64 of a PKCS#8 RSA private key. A malformed key throws and
			// ends in the catch, which returns "".
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(key);
			signature.update(content.toString().getBytes("UTF-8"));
			// NO_WRAP keeps the signature on one line. It is then URL-encoded because Base64
			// output can contain "+", "/" and "=".
			String sign = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
			return encoded.append("&sign=").append(URLEncoder.encode(sign, "UTF-8")).toString();
		} catch (Exception e) {
			JoypleLogger.e(e, TAG + "sign failed");
			return "";
		}
	}
}
