/*
 * Robolectric tests that drive the shared billing service against stub store and billing servers,
 * then check the request bodies the stub server recorded and the calls the stub store logged. Each
 * test starts from setUp, which stops any running market service, resets both stubs and registers
 * two products. Where a user key is needed the test signs in as a guest, then initializes for one
 * market and buys, queries or restores through a Rec, which blocks in await until any listener or
 * event answers. The sent helper and StubServer.requests read back what was posted to each billing
 * path, in order, so tests can assert on payloads and request counts.
 */
package com.galvano.platform.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.galvano.platform.AuthType;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.GameInfoManager.Market;
import com.galvano.platform.SdkTestSupport;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.billing.alipay.AlipayOrderInfo;
import com.galvano.platform.billing.alipay.PayResult;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stub.BillingApi;
import stub.StoreService;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GalvanoIabServiceTest {
	/**
	 * One instance is shared by every test in the run, so market state outlives a test unless
	 * setUp stops it.
	 */
	private final GalvanoIabService iab = GalvanoIabService.getInstance();
	private Activity activity;

	/** Hears every billing listener once. */
	static class Rec implements GalvanoIabService.OnIabSetupFinishedListener, GalvanoIabService.OnQueryInventoryFinishedListener,
			GalvanoIabService.OnIabPurchaseFinishedListener, GalvanoIabService.OnRestoreItemsFinishedListener,
			GalvanoEventReceiver, Callable<Boolean> {
		/**
		 * Set by whichever of the four billing callbacks fires last; call treats any non-null
		 * value as done.
		 */
		IabResult result;
		IabInventory inv;
		IabPurchase purchase;
		List<String> keys;
		/**
		 * Starts at 1 to mean that no event has arrived: onSuccessEvent sets 0 and onFailedEvent
		 * sets the reported code, so call can also finish on an event when no listener fired.
		 */
		int error = 1;

		public void onIabSetupFinished(IabResult r) {
			result = r;
		}

		public void onQueryInventoryFinished(IabResult r, IabInventory i) {
			result = r;
			inv = i;
		}

		public void onIabPurchaseFinished(IabResult r, IabPurchase p) {
			result = r;
			purchase = p;
		}

		public void onRestoreItemsFinished(IabResult r, List<String> k) {
			result = r;
			keys = k;
		}

		public void onSuccessEvent(GalvanoEvent event, JSONObject json) {
			error = 0;
		}

		public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
			error = errorCode;
		}

		/**
		 * Polled by SdkTestSupport.await, so a test ends its wait on the first listener result or
		 * event, whichever comes first.
		 */
		public Boolean call() {
			return result != null || error != 1;
		}

		/**
		 * Returns itself so callers can chain, as in rec.await().result.
		 */
		Rec await() throws Exception {
			SdkTestSupport.await(this);
			return this;
		}
	}

	@Before
	public void setUp() throws Exception {
		// The order matters: the activity must exist before the stubs are reset and seeded, and
		// both products must be added before any init or query reads them. gem100 is a one-time
		// item at 990000 micros and vip is a subscription at 4990000 micros.
		activity = SdkTestSupport.start();
		iab.stopService();
		BillingApi.reset();
		StoreService.reset();
		StubServer.clearRequests();
		StoreService.addProduct("gem100", "inapp", "$0.99", 990000, "USD");
		StoreService.addProduct("vip", "subs", "$4.99", 4990000, "USD");
	}

	/**
	 * Logs in as a guest and requests the profile inside the login callback, because the user key
	 * only becomes readable after that profile request.
	 */
	private void signIn() throws Exception {
		final Object[] done = new Object[1];
		Joyple.getInstance().loginWithType(activity, AuthType.GUEST, new JoypleSession.JoypleStatusCallback() {
			public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
				Profile.requestProfile(activity, new JoypleEventReceiver() {
					public void onSuccessEvent(JoypleEvent event, JSONObject data) {
						// Either outcome fills done, so the wait ends even on failure, and the
						// digit check below is what fails the test.
						done[0] = event;
					}

					public void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage) {
						done[0] = event;
					}
				});
			}
		});
		SdkTestSupport.await(() -> done[0] != null);
		assertTrue(Profile.getLoginUserKey().matches("\\d+"));
	}

	/**
	 * Called again in several tests, to check that a repeat init neither starts a second store
	 * service nor asks for market info again.
	 */
	private IabResult init(Market market) throws Exception {
		Galvano.getInstance().initialize(activity, "YOUR_GAME_CODE", "YOUR_CLIENT_SECRET", market, "en");
		Rec rec = new Rec();
		iab.init(activity, rec);
		return rec.await().result;
	}

	/**
	 * Uses the short buyItem overload with 100 as its second argument and returns the Rec after it
	 * has answered.
	 */
	private Rec buy(String productId, String type) throws Exception {
		Rec rec = new Rec();
		iab.buyItem(productId, 100, type, rec);
		return rec.await();
	}

	/**
	 * Parses each recorded body on the path as JSON, keeping the order in which the requests were
	 * sent.
	 */
	private static List<JSONObject> sent(String path) throws Exception {
		List<JSONObject> bodies = new ArrayList<JSONObject>();
		for (StubServer.Recorded r : StubServer.requests(path)) {
			bodies.add(new JSONObject(r.bodyText()));
		}
		return bodies;
	}

	@Test
	public void initNeedsUserKeyThenAsksMarketInfoOnce() throws Exception {
		// Before sign-in, setup fails with -3600. After sign-in, two inits succeed, but there is
		// one market_info request and a single "new GOOGLE", "start" pair, and GOOGLE goes out as
		// market_code 1.
		assertEquals(-3600, init(Market.GOOGLE).getResponse());
		signIn();
		assertTrue(init(Market.GOOGLE).isSuccess());
		assertTrue(init(Market.GOOGLE).isSuccess());
		assertEquals(1, StubServer.requests("/billing/market_info").size());
		assertEquals(Arrays.asList("new GOOGLE", "start"), StoreService.calls);
		assertEquals(1, sent("/billing/market_info").get(0).getInt("market_code"));
	}

	@Test
	public void failedMarketInfoResetsService() throws Exception {
		signIn();
		// market_info fails once with -3401. Init reports that code, a buy then answers 15 because
		// no service is ready, and the next init succeeds from scratch.
		BillingApi.failNext("/market_info", -3401, 1);
		assertEquals(-3401, init(Market.GOOGLE).getResponse());
		assertEquals(15, buy("gem100", "inapp").result.getResponse());
		assertTrue(init(Market.GOOGLE).isSuccess());
	}

	@Test
	public void marketSettingPicksItsService() throws Exception {
		signIn();
		// stopService between markets makes each loop pass log its own new, start and stop;
		// ONESTORE is created under the name "ONESTORE v5".
		for (Market m : new Market[]{Market.ONESTORE, Market.MYCARD, Market.AMAZON, Market.GOOGLE}) {
			assertTrue(init(m).isSuccess());
			iab.stopService();
		}
		assertEquals(Arrays.asList("new ONESTORE v5", "start", "stop", "new MYCARD", "start", "stop",
				"new AMAZON", "start", "stop", "new GOOGLE", "start", "stop"), StoreService.calls);
	}

	@Test
	public void queryInventoryGivesItemDetails() throws Exception {
		signIn();
		init(Market.GOOGLE);
		Rec rec = new Rec();
		// The subscription vip comes back with no details from this query, while gem100 keeps the
		// micros that setUp gave it.
		iab.queryInventoryItems(false, new ArrayList<String>(Arrays.asList("gem100", "vip")), rec);
		rec.await();
		assertEquals(990000, rec.inv.getSkuDetails("gem100").getPriceAmountMicros());
		assertNull(rec.inv.getSkuDetails("vip"));
	}

	@Test
	public void paidConsumableIsSavedThenConsumed() throws Exception {
		signIn();
		init(Market.GOOGLE);
		// setPaid makes the stub store complete the next purchase of that product instead of
		// leaving it unpaid.
		StoreService.setPaid("gem100");
		Rec rec = new Rec();
		// This overload puts "77" into the token request as to_userkey, and "custom-1" as
		// developer_payload inside the extra_data JSON string.
		iab.buyItem("gem100", 100, "inapp", "77", "custom-1", rec);
		assertTrue(rec.await().result.isSuccess());
		JSONObject token = sent("/billing/token").get(0);
		assertEquals(Profile.getLoginUserKey(), token.getString("userkey"));
		assertEquals("77", token.getString("to_userkey"));
		JSONObject extra = new JSONObject(token.getString("extra_data"));
		assertEquals("gem100", extra.getString("product_id"));
		assertEquals("custom-1", extra.getString("developer_payload"));
		JSONObject receipt = sent("/billing/receipt").get(0);
		assertEquals(rec.purchase.getPaymentKey(), receipt.getString("payment_key"));
		// The server-issued payment key is 20 characters long, and the receipt price is 990000
		// micros divided by 1000000, which is 0.99.
		assertEquals(20, rec.purchase.getPaymentKey().length());
		assertEquals(0.99, receipt.getDouble("product_price"), 1e-9);
		assertEquals("USD", new JSONObject(receipt.getString("user_purchase_data")).getString("currency"));
		// After the receipt is saved, the consumable is consumed exactly once and nothing is left
		// owned.
		assertEquals(Arrays.asList(rec.purchase), StoreService.consumed);
		assertTrue(StoreService.owned.isEmpty());
	}

	@Test
	public void paidSubscriptionIsRecordedLocally() throws Exception {
		signIn();
		// Under ONESTORE the subscription receipt sends product_price as the formatted "$4.99" and
		// not as a number.
		init(Market.ONESTORE);
		StoreService.setPaid("vip");
		Rec rec = new Rec();
		iab.buyItem("vip", 100, "subs", "", rec);
		assertTrue(rec.await().result.isSuccess());
		assertTrue(sent("/billing/receipt").get(0).getBoolean("is_subscription"));
		assertEquals("$4.99", sent("/billing/receipt").get(0).getString("product_price"));
		// The order id is stored locally under the payment key, and the subscription is not
		// consumed.
		assertEquals(rec.purchase.getOrderId(), BillingUtils.getLocalPayInfo(activity, rec.purchase.getPaymentKey()).getOrderId());
		assertTrue(StoreService.consumed.isEmpty());
	}

	@Test
	public void unpaidOrInvalidItemIsNotSaved() throws Exception {
		signIn();
		init(Market.GOOGLE);
		// An unpaid buy returns 1 but has already sent a token request. An empty product id fails
		// with 5 before any token request, so the count stays at 1 and no receipt is ever sent.
		assertEquals(1, buy("gem100", "inapp").result.getResponse());
		assertEquals(1, StubServer.requests("/billing/token").size());
		Rec empty = buy("", "inapp");
		assertEquals(5, empty.result.getResponse());
		assertEquals("INVALID_PRODUCT_ID", empty.result.getMessage());
		assertEquals(1, StubServer.requests("/billing/token").size());
		assertTrue(StubServer.requests("/billing/receipt").isEmpty());
	}

	@Test
	public void tokenFailuresAreMapped() throws Exception {
		signIn();
		init(Market.MYCARD);
		// Under MYCARD a -3420 token failure passes through unchanged, while -9 failing twice in a
		// row comes back as 4.
		BillingApi.failNext("/token", -3420, 1);
		assertEquals(-3420, buy("gem100", "inapp").result.getResponse());
		BillingApi.failNext("/token", -9, 2);
		assertEquals(4, buy("gem100", "inapp").result.getResponse());
		// With no active network the buy answers 10.
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(10, buy("gem100", "inapp").result.getResponse());
	}

	@Test
	public void restoreResavesPendingAndParsesServerKeys() throws Exception {
		signIn();
		init(Market.GOOGLE);
		StoreService.setPaid("vip");
		// Setup for restore: vip is bought and saved, then its local order id is overwritten with
		// OLD-ORDER. gem100's receipt fails once with -9, so it stays unconsumed and the store
		// holds two owned purchases.
		final IabPurchase vip = buy("vip", "subs").purchase;
		String vipKey = vip.getPaymentKey();
		BillingUtils.saveLocalPayInfo(activity, vipKey, "OLD-ORDER");
		StoreService.setPaid("gem100");
		BillingApi.failNext("/receipt", -9, 1);
		Rec failed = buy("gem100", "inapp");
		assertEquals(-9, failed.result.getResponse());
		assertEquals(2, StoreService.owned.size());

		Rec rec = new Rec();
		iab.restoreItems(rec);
		rec.await();
		// Restore reports the keys in the order they are owned, vip first. It consumes only the
		// consumable and writes vip's real order id back over OLD-ORDER.
		assertEquals(Arrays.asList(vipKey, failed.purchase.getPaymentKey()), rec.keys);
		assertEquals(3, StubServer.requests("/billing/receipt").size());
		assertEquals(Arrays.asList(failed.purchase), StoreService.consumed);
		assertEquals(vip.getOrderId(), BillingUtils.getLocalPayInfo(activity, vipKey).getOrderId());
		// The subscription check is sent without being awaited, so the test polls for it; it
		// carries vip's purchase token as transaction_id.
		SdkTestSupport.await(() -> StubServer.requests("/billing/subscription_check").size() == 1);
		assertEquals(vip.getToken(), sent("/billing/subscription_check").get(0).getString("transaction_id"));
	}

	@Test
	public void restoreKeepsUnknownPaymentUnconsumed() throws Exception {
		signIn();
		init(Market.GOOGLE);
		// An owned purchase whose developer payload holds a payment key the billing stub never
		// issued.
		StoreService.owned.add(new IabPurchase("inapp", "{\"orderId\":\"X.1\",\"productId\":\"gem100\",\"purchaseToken\":\"t\","
				+ "\"developerPayload\":\"{\\\"payment_key\\\":\\\"NOTISSUEDBYSERVER000\\\"}\"}"));
		Rec rec = new Rec();
		iab.restoreItems(rec);
		rec.await();
		// Restore answers -3421 and leaves the purchase owned and unconsumed.
		assertEquals(-3421, rec.result.getResponse());
		assertTrue(StoreService.consumed.isEmpty());
		assertEquals(1, StoreService.owned.size());
	}

	@Test
	public void lifecycleCallsPassToMarketService() throws Exception {
		signIn();
		init(Market.AMAZON);
		// The resume and pause calls and the activity result for 7 reach the Amazon service in
		// order. After stopService the result for 8 is no longer forwarded, and both calls return
		// false.
		iab.onResume();
		iab.onPause();
		assertFalse(iab.handleActivityResult(7, 0, null));
		iab.stopService();
		assertFalse(iab.handleActivityResult(8, 0, null));
		assertEquals(Arrays.asList("new AMAZON", "start", "onResume", "onPause", "activityResult 7", "stop"), StoreService.calls);
	}

	@Test
	public void alipayPaysThroughPayTaskAndSavesWithRetry() throws Exception {
		signIn();
		assertTrue(init(Market.ALIPAY).isSuccess());
		Rec rec = buy("gem100", "inapp");
		// the real PayTask answers unpaid here: a decrypted key signed the order, else 4000 at once
		assertFalse(rec.result.isSuccess());
		assertNotEquals("privateKey is null or empty, ", rec.result.getMessage());
		assertNull(rec.purchase);
		String key = Profile.getLoginUserKey();
		assertEquals(key, sent("/billing/token").get(0).getString("userkey"));

		// Takes the only key the billing stub has issued so far, from the token request above.
		String paymentKey = BillingApi.paymentKeys.keySet().iterator().next();
		Map<String, String> paid = new HashMap<String, String>();
		// A hand-built paid result, with resultStatus 9000 and an out_trade_no equal to that
		// payment key, stands in for the pay screen's answer.
		paid.put("resultStatus", "9000");
		paid.put("result", "{\"alipay_trade_app_pay_response\":{\"out_trade_no\":\"" + paymentKey + "\",\"trade_no\":\"T1\"}}");
		JoypleInAppItem item = JoypleInAppItem.createJoypleInAppItem(key, "inapp", "gem100", "Gems", 6, "");
		IabPurchase purchase = new IabPurchase(new PayResult(item, paid, null));
		// The receipt fails once with -117; requestSaveReceipt retries, ends in a success event
		// (error 0) and takes at least 1000 ms.
		BillingApi.failNext("/receipt", -117, 1);
		long start = System.currentTimeMillis();
		Rec save = new Rec();
		iab.requestSaveReceipt(key, purchase, save);
		save.await();
		assertEquals(0, save.error);
		assertTrue(System.currentTimeMillis() - start >= 1000);
		// Index 1 is the retried receipt, which carries the item price 6 and the trade number T1.
		JSONObject receipt = sent("/billing/receipt").get(1);
		assertEquals(6, receipt.getInt("product_price"));
		assertEquals("T1", receipt.getString("transaction"));

		// With requestSaveReceiptWithChina, a failure code of 0 is reported as 5 and -117 as
		// -3419.
		BillingApi.failNext("/receipt", 0, 1);
		Rec none = new Rec();
		iab.requestSaveReceiptWithChina(key, purchase, none);
		assertEquals(5, none.await().error);
		BillingApi.failNext("/receipt", -117, 1);
		Rec again = new Rec();
		iab.requestSaveReceiptWithChina(key, purchase, again);
		assertEquals(-3419, again.await().error);
	}

	@Test
	public void alipayOrderIsSignedWithRsa2() throws Exception {
		// Uses a fresh 2048-bit RSA pair and passes the private key as Base64 without line wraps.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		String order = new AlipayOrderInfo.Builder("APP1", "https://cb", "KEY01234567890123456", "Gems", 6).build()
				.getOrderInfo(Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP));
		// A TreeMap keeps the parameters in ascending key order, which is the order the signed
		// content is rebuilt in. Values are URL-decoded, and the split stops at the first '=' so
		// values may hold more '=' signs.
		Map<String, String> params = new TreeMap<String, String>();
		for (String pair : order.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
		}
		// The sign and its sign_type come out of the content: sign is removed here, and the rest
		// are joined as key=value pairs with '&' in key order, then verified with SHA256withRSA.
		String sign = params.remove("sign");
		StringBuilder content = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			content.append(content.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(keys.getPublic());
		verifier.update(content.toString().getBytes("UTF-8"));
		assertTrue(verifier.verify(Base64.decode(sign, Base64.DEFAULT)));
		assertEquals("RSA2", params.get("sign_type"));
		JSONObject biz = new JSONObject(params.get("biz_content"));
		assertEquals("KEY01234567890123456", biz.getString("out_trade_no"));
		assertEquals("6", biz.getString("total_amount"));
		// An empty private key yields an empty order string instead of a signed one.
		assertEquals("", new AlipayOrderInfo.Builder("APP1", "https://cb", "K", "Gems", 6).build().getOrderInfo(""));
	}
}
