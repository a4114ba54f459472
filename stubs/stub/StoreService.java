/*
 * Stand-in (not the real app stores): the billing of the markets whose store library can't be
 * had (Google Play, OneStore v4/v5, MyCard, Amazon), shared by their stand-in services. The store
 * knows the products a test adds, answers their details, keeps the purchases it sold until they
 * are consumed, and answers every purchase flow unpaid (the user cancelled) unless a test's own
 * call to setPaid has marked that product paid for the next purchase. Each call is recorded.
 */
package stub;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.billing.IIabCallback;
import com.galvano.platform.billing.IIabService;
import com.galvano.platform.billing.IabInventory;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabResult;
import com.galvano.platform.billing.IabSkuDetails;
import com.galvano.platform.billing.JoypleInAppItem;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class StoreService implements IIabService {

	/** Product details by product id, in the market's form (productId, type, price, ...). */
	public static final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
	/** Purchases sold and not yet consumed. */
	public static final List<IabPurchase> owned = new ArrayList<IabPurchase>();
	public static final List<IabPurchase> consumed = new ArrayList<IabPurchase>();
	/** Every call the services received, e.g. "new GOOGLE", "start", "onResume". */
	public static final List<String> calls = new ArrayList<String>();
	private static final List<String> paid = new ArrayList<String>();
	private static int orders;

	private final String market;
	private boolean started;

	protected StoreService(String market) {
		this.market = market;
		calls.add("new " + market);
	}

	/** A test's own call: the next purchase flow of productId is paid. */
	public static void setPaid(String productId) {
		paid.add(productId);
	}

	public static void addProduct(String productId, String type, String price, long priceMicros, String currency) throws Exception {
		products.put(productId, new JSONObject().put("productId", productId).put("type", type).put("price", price)
				.put("title", productId).put("price_amount_micros", priceMicros).put("price_currency_code", currency));
	}

	public static void reset() {
		products.clear();
		owned.clear();
		consumed.clear();
		calls.clear();
		paid.clear();
	}

	public boolean isIabServiceInitialized() {
		return started;
	}

	public void startIabService(IIabCallback.OnInitListener onInitListener) {
		calls.add("start");
		started = true;
		onInitListener.success(new IabResult(0, "", null));
	}

	public void stopIabService() {
		calls.add("stop");
		started = false;
	}

	public void queryPurchases(IIabCallback.OnQueryInventoryListener listener) {
		IabInventory inventory = new IabInventory();
		for (IabPurchase p : owned) {
			inventory.addPurchase(p);
		}
		listener.success(inventory);
	}

	public void queryItemDetails(boolean isSubscription, List<String> skus, IIabCallback.OnQueryInventoryListener listener) {
		IabInventory inventory = new IabInventory();
		try {
			for (String sku : skus) {
				JSONObject product = products.get(sku);
				if (product != null && product.optString("type").equals(isSubscription ? "subs" : "inapp")) {
					inventory.addSkuDetails(new IabSkuDetails(product.optString("type"), product.toString()));
				}
			}
		} catch (Exception e) {
			listener.fail(new IabResult(6, e.toString(), null));
			return;
		}
		listener.success(inventory);
	}

	public void launchPurchaseFlow(Activity act, JoypleInAppItem item, String paymentKey, JSONObject extraJson,
			IIabCallback.OnPurchaseListener listener) {
		calls.add("purchase " + item.getProductId() + " " + paymentKey);
		for (IabPurchase p : owned) {
			if (p.getProductId().equals(item.getProductId())) {
				listener.alreadyOwned(p);
				return;
			}
		}
		if (!paid.remove(item.getProductId())) {
			listener.cancelled(null);
			return;
		}
		try {
			JSONObject payload = new JSONObject().put("payment_key", paymentKey).put("userkey", item.getmUserKey());
			JSONObject data = new JSONObject().put("orderId", market + "." + (++orders)).put("packageName", act.getPackageName())
					.put("productId", item.getProductId()).put("purchaseTime", System.currentTimeMillis())
					.put("purchaseToken", "token." + market + "." + orders).put("developerPayload", payload.toString());
			IabPurchase purchase = new IabPurchase(item.getItemType(), data.toString());
			owned.add(purchase);
			listener.success(purchase);
		} catch (Exception e) {
			listener.fail(new IabResult(6, e.toString(), act));
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		calls.add("activityResult " + requestCode);
		return false;
	}

	public void consume(List<IabPurchase> purchases, IIabCallback.OnConsumeListener consumeListener) {
		List<IabResult> results = new ArrayList<IabResult>();
		for (IabPurchase p : purchases) {
			owned.remove(p);
			consumed.add(p);
			results.add(new IabResult(0, "", null));
		}
		consumeListener.OnConsumeFinishedListener(purchases, results);
	}

	public void onResume() {
		calls.add("onResume");
	}

	public void onPause() {
		calls.add("onPause");
	}
}
