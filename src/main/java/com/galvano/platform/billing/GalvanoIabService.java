/*
 * Runs in-app billing for several app stores behind one singleton. init fetches store settings
 * from the Galvano server and builds the matching store client in the static mBillingService;
 * purchase, restore, query and consume calls are then passed to that client. A purchase goes
 * through four steps: a server token request, the store purchase flow, a server receipt save, and
 * then either a consume for "inapp" items or a locally stored order id for other item types.
 * Restore re-saves receipts the store still holds, then asks the server for payment keys to
 * recover. buyItem, restoreItems and queryInventoryItems report code 15 before a client exists and
 * -3600 without a logged-in user key; onResume, onPause and consumePurchaseItem do nothing without
 * a client, and handleActivityResult returns false.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.galvano.android.http.AbstractRequest;
import com.galvano.android.http.HttpMethod;
import com.galvano.android.http.JSONRequestRunner;
import com.galvano.android.http.RequestRunner;
import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.AuthType;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.GalvanoResponseHandler;
import com.galvano.platform.GalvanoService;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.billing.alipay.AlipayIabService;
import com.galvano.platform.billing.amazon.AmazonIabService;
import com.galvano.platform.billing.google.GoogleIabService;
import com.galvano.platform.billing.mycard.MyCardIabService;
import com.galvano.platform.billing.oneStore.OneStoreIabService_v4;
import com.galvano.platform.billing.oneStore.OneStoreIabService_v5;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * receiveEvent is the only GalvanoService method implemented here, and it only logs; results from
 * the server reach this class through the GalvanoEventReceiver objects passed to each request
 * method instead.
 */
public class GalvanoIabService implements GalvanoService {

	private static final String TAG = "[GalvanoIabService] ";
	private static final String CLIENT_SECRET_PARAMETER_KEY = "client_secret";
	private static final String USERKEY_PARAMETER_KEY = "userkey";

	private Activity mActivity;
	/**
	 * Static, so a single store client is shared by every caller. It is null until init has built
	 * a client, after a market-info failure, and after stopService.
	 */
	private static IIabService mBillingService;
	/**
	 * Counts purchases whose restore handling has finished in the current restoreItemsAsync run.
	 * It is replaced by a fresh counter at the start of each run that has purchases to process.
	 */
	private AtomicInteger requestRestoreItemCnt;

	/**
	 * In requestSaveReceiptWithChina, only this server error code causes another attempt; any
	 * other error code ends the loop at once.
	 */
	private static final int DELAY_RECEIPT_CALLBACK = -117;                        //재시도 대상 서버 Error Code
	/**
	 * Base delay in milliseconds; retry n waits n times this value, so the waits are 1000, 2000
	 * and then 3000 ms.
	 */
	private static final int RETRY_PAY_RECEIPT_CALL_THREAD_TIME = 1000;            //Receipt 콜백 쓰레드 Delay

	/**
	 * Holder idiom: the JVM creates the instance when the holder class is first loaded, which
	 * happens on the first getInstance call, and class initialisation makes that creation
	 * thread-safe.
	 */
	private static final class GalvanoIabHolder {
		private static GalvanoIabService instance = new GalvanoIabService();
	}
	public static GalvanoIabService getInstance() {
		return GalvanoIabHolder.instance;
	}

	@Override
	public void receiveEvent(GalvanoEvent event, JSONObject data) {
		JoypleLogger.d(TAG + "receiveEvent event = %s, response = %s", event.name(), data);
	}

	/**
	 * 마켓 정보를 받아 마켓별 결제 서비스를 초기화
	 */
	public void init(final Activity activity, final OnIabSetupFinishedListener listener) {

		// Stored before the checks so that the error results below and every later call have an
		// Activity to use.
		mActivity = activity;
		// A user key is required before anything else, so a call made before login fails here
		// without contacting the server.
		if (TextUtils.isEmpty(Profile.getLoginUserKey())) {
			listener.onIabSetupFinished(new IabResult(-3600, "BILLING_ERROR_INITIALIZE_NOT_USERKEY", mActivity));
			return;
		}

		// A client already exists, so success is reported at once without asking the server again;
		// stopService must run first for a fresh market-info request and a new client.
		if (mBillingService != null) {
			listener.onIabSetupFinished(new IabResult(0, "", activity));
			return;
		}

		// The store client is only chosen once the server answers, because the OneStore, MyCard
		// and Alipay clients are built from the market_info object in that answer.
		requestPaymentMarketInfo(new GalvanoEventReceiver() {
			@Override
			public void onSuccessEvent(GalvanoEvent event, JSONObject json) {
				JSONObject marketInfoObj = json.optJSONObject("market_info");
				// Google and Amazon ignore market_info; Amazon gets the static context from
				// Galvano instead of the Activity.
				switch (Galvano.getMarket()) {
					case GOOGLE :
						mBillingService = new GoogleIabService(mActivity);
						break;

					case ONESTORE :
						int iapApiVersion = getOneStoreClinetApiVersion(activity);
						// Returning here leaves mBillingService null, so later calls keep
						// reporting code 15 until init succeeds.
						if (iapApiVersion == -1) {
							listener.onIabSetupFinished(new IabResult(3, "Not exist iap:api_version meta data.", activity));
							return;
						}

						// An api_version of exactly 4 selects the v4 client; any other value read
						// from the metadata selects the v5 client.
						if (iapApiVersion == 4) {
							mBillingService = new OneStoreIabService_v4(mActivity,marketInfoObj,iapApiVersion);
						} else {
							mBillingService = new OneStoreIabService_v5(mActivity,marketInfoObj,iapApiVersion);
						}
						break;
					case MYCARD :
						mBillingService = new MyCardIabService(mActivity,marketInfoObj);
						break;
					case ALIPAY :
						mBillingService = new AlipayIabService(mActivity,marketInfoObj);
						break;
					case AMAZON :
						mBillingService = new AmazonIabService(Galvano.getStaticContext());
						break;
				}

				// Both outcomes are forwarded unchanged to the caller's listener, and the client
				// stays assigned in either case.
				mBillingService.startIabService(new IIabCallback.OnInitListener() {
					@Override
					public void success(IabResult result) {
						JoypleLogger.d(TAG + "billingService startIabService Start Success!!!");
						listener.onIabSetupFinished(result);
					}

					@Override
					public void fail(IabResult result) {
						JoypleLogger.d(TAG + "billingService startIabService fail!!!");
						listener.onIabSetupFinished(result);
					}
				});
			}

			@Override
			public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
				// Cleared so that buyItem, restoreItems and queries report code 15 rather than
				// using a client built for another configuration.
				mBillingService = null;
				listener.onIabSetupFinished(new IabResult(errorCode, errorMessage, mActivity));
			}
		});
	}

	/**
	 * Reads the integer meta-data "iap:api_version" from the app's manifest. It returns -1 when
	 * the application has no metadata bundle or the package lookup throws.
	 */
	private int getOneStoreClinetApiVersion(Activity activity) {
		PackageManager pm = activity.getPackageManager();
		int iapApiVersion = -1;
		try {
			ApplicationInfo ai = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				iapApiVersion = ai.metaData.getInt("iap:api_version");
			}
		} catch (PackageManager.NameNotFoundException e) {
			JoypleLogger.d(TAG + " Could not get package name " + e);
		}
		return iapApiVersion;
	}

	/**
	 * Stops the store client and drops it, so the next init call asks the server for market info
	 * and builds a new client.
	 */
	public void stopService() {
		if (mBillingService != null) {
			mBillingService.stopIabService();
			mBillingService = null;
		}
	}

	public void onResume() {
		if (mBillingService != null) {
			mBillingService.onResume();
		}
	}

	public void onPause() {
		if (mBillingService != null) {
			mBillingService.onPause();
		}
	}

	/**
	 * Public entry for product-detail queries; the user-key and client checks happen in
	 * queryInventoryAsync.
	 */
	public void queryInventoryItems(boolean isSubscription, ArrayList<String> items, final OnQueryInventoryFinishedListener listener) {
		queryInventoryAsync(isSubscription, items, listener);
	}

	/**
	 * Convenience overload: no gift recipient and no custom info, both passed on as empty strings.
	 */
	public void buyItem(String productId, int valuePeerCoin, String itemType, final OnIabPurchaseFinishedListener listener) {
		buyItem(productId,valuePeerCoin,itemType,"","", listener);
	}

	/**
	 * Same as the full overload, with an empty custom info string.
	 */
	public void buyItem(String productId, int valuePeerCoin, String itemType, String giftUserKey, final OnIabPurchaseFinishedListener listener) {
		buyItem(productId,valuePeerCoin,itemType, giftUserKey,"", listener);
	}

	public void buyItem(String productId, int valuePeerCoin, String itemType, String giftUserKey,
						String customInfoStr, final OnIabPurchaseFinishedListener listener) {
		// The item is built with the login key read at call time; whether it was built correctly
		// is only checked later, through getCreateResult, after the user key check succeeds.
		final JoypleInAppItem item = JoypleInAppItem.createJoypleInAppItem(
				Profile.getLoginUserKey(),itemType,productId,itemType,valuePeerCoin,customInfoStr);
		buyItem(giftUserKey, item, listener);
	}

	/**
	 * Runs the checks in a fixed order: client present (code 15), item user key present (-3600),
	 * an asynchronous server check of the key (-3600 on failure), then the item's own creation
	 * result. Only when all of these pass does the purchase start.
	 */
	private void buyItem(final String toUserKey, final JoypleInAppItem item, final OnIabPurchaseFinishedListener listener) {

		if (mBillingService == null) {
			String msg = "Market initialization failed. Please call after Market initialization.";
			IabResult result = new IabResult(15, msg, Galvano.getStaticContext());
			listener.onIabPurchaseFinished(result, null);
			return;
		}

		if(TextUtils.isEmpty(item.getmUserKey())){
			listener.onIabPurchaseFinished(new IabResult(-3600, "BILLING_ERROR_INITIALIZE_NOT_USERKEY", mActivity), null);
			return;
		}

		Profile.checkUserkeyNumberType(mActivity, item.getmUserKey(), new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if (!result.isSuccess()) {
					listener.onIabPurchaseFinished(new IabResult(-3600, "BILLING_ERROR_INITIALIZE_NOT_USERKEY", mActivity), null);
				} else {
					// Overwrites the item's user key with the current login key before the
					// creation result is read, so the purchase always runs under the logged-in
					// user.
					item.setUserKey(Profile.getLoginUserKey());
					JoypleInAppItem.InAppItemResult createResult = item.getCreateResult();
					if (!createResult.isSuccess()) {
						listener.onIabPurchaseFinished(new IabResult(createResult.getResponse(), createResult.getMessage(), mActivity), null);
					} else {
						launchBuyItem(toUserKey, item, listener);
					}
				}
			}
		});
	}

	/**
	 * Asks the server for a payment token for this user, gift recipient and item. It then starts
	 * the store purchase flow with the payment_key from the reply and the whole reply JSON, and
	 * maps every store outcome onto the caller's single listener.
	 */
	private void launchBuyItem(final String toUserKey, final JoypleInAppItem item, final OnIabPurchaseFinishedListener listener) {

		requestPaymentIabToken(Profile.getLoginUserKey(), toUserKey, item, new GalvanoEventReceiver() {
			@Override
			public void onSuccessEvent(GalvanoEvent event, JSONObject json) {

				JoypleLogger.d(TAG + "requestPaymentIabToken onSuccessEvent = %s, response = %s", event.name(), json);

				// optString gives an empty string when the reply has no payment_key, and that
				// empty key is handed to the store flow as it is.
				String paymentKey = json.optString("payment_key");
				mBillingService.launchPurchaseFlow(mActivity, item, paymentKey,json, new IIabCallback.OnPurchaseListener() {
					@Override
					public void success(final IabPurchase purchase) {
						//서버에 영수증 저장
						requestSaveReceipt(Profile.getLoginUserKey(), purchase, new GalvanoEventReceiver() {
							@Override
							public void onSuccessEvent(GalvanoEvent event, JSONObject json) {
								JoypleLogger.d(TAG + "requestSaveReceipt onSuccessEvent = %s, response = %s", event.name(), json);
								listener.onIabPurchaseFinished(new IabResult(0, "", mActivity), purchase);
								// Consumable "inapp" items are consumed on the UI thread after the
								// caller has been told. Other types record the payment key to
								// order id mapping, which restoreItemsAsync later compares to
								// detect a renewed subscription.
								if (purchase.getItemType().equals("inapp")) {
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ArrayList<IabPurchase> purchaseList = new ArrayList<IabPurchase>();
											purchaseList.add(purchase);
											consumePurchaseItem(purchaseList);
										}
									});
								} else {
									BillingUtils.saveLocalPayInfo(mActivity, purchase.getPaymentKey(), purchase.getOrderId());
								}
							}

							@Override
							public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
								JoypleLogger.d(TAG + "requestSaveReceipt onFailedEvent = %s, response = %s", event.name(), errorMessage);
								listener.onIabPurchaseFinished(new IabResult(errorCode, errorMessage, mActivity), purchase);
							}
						});
						JoypleLogger.d(TAG + "launchPurchaseFlow!!!");
					}

					// The store's own failure result reaches the caller unchanged, with no
					// purchase.
					@Override
					public void fail(IabResult result) {
						listener.onIabPurchaseFinished(result, null);
					}

					@Override
					public void cancelled(IabPurchase purchase) {
						// Code 1 marks a user cancel; the store's purchase object, if any, is
						// still passed along.
						JoypleLogger.d(TAG + "Cancelled!!!");
						listener.onIabPurchaseFinished(
								new IabResult(1, "", mActivity), purchase);
					}

					@Override
					public void alreadyOwned(IabPurchase purchase) {
						// Code 7 marks an item the account already owns.
						listener.onIabPurchaseFinished(
								new IabResult(7, "", mActivity), purchase);
					}
				});
			}

			@Override
			public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
				JoypleLogger.d(TAG + "requestPaymentIabToken onFailedEvent = %s, response = %s", event.name(), errorMessage);

				// Only the token-failure event produces a callback here; any other failed event
				// leaves the listener uncalled.
				if (event == GalvanoEvent.PAYMENT_IAB_TOKEN_FAILED) {
					IabResult iabResult = new IabResult(errorCode, errorMessage, mActivity);
					// Server code -3420 is passed through as it is. Any other token failure
					// becomes code 10 when the device has no connected or connecting network, and
					// code 4 otherwise.
					if (iabResult.getResponse() == -3420) {
						listener.onIabPurchaseFinished(iabResult, null);
					} else {
						ConnectivityManager cm = (ConnectivityManager) Galvano.getStaticContext()
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo netInfo = cm.getActiveNetworkInfo();
						boolean isConnected = netInfo != null && netInfo.isConnectedOrConnecting();
						if (!isConnected) {
							listener.onIabPurchaseFinished(
									new IabResult(
											10, "", mActivity), null);
						} else {
							listener.onIabPurchaseFinished(
									new IabResult(4, "", mActivity), null);
						}
					}
				}
			}
		});

	}

	/**
	 * Same client and user-key checks as buyItem. It then asks the store for purchases still held,
	 * re-saves their receipts, and finally asks the server which payment keys to restore.
	 */
	public void restoreItems(final OnRestoreItemsFinishedListener listener) {

		if (mBillingService == null) {
			String msg = "Market initialization failed. Please call after Market initialization.";
			IabResult result = new IabResult(15, msg, Galvano.getStaticContext());
			listener.onRestoreItemsFinished(result, null);
			return;
		}

		if(TextUtils.isEmpty(Profile.getLoginUserKey())){
			listener.onRestoreItemsFinished(new IabResult(-3600, "BILLING_ERROR_INITIALIZE_NOT_USERKEY", mActivity), null);
			return;
		}

		Profile.checkUserkeyNumberType(mActivity, Profile.getLoginUserKey(), new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if (!result.isSuccess()) {
					listener.onRestoreItemsFinished(new IabResult(-3600, "BILLING_ERROR_INITIALIZE_NOT_USERKEY", mActivity), null);
				} else {
					// queryPurchases returns what the store still holds; the success branch
					// replays those purchases first, while the fail branch skips straight to the
					// server request.
					mBillingService.queryPurchases(new IIabCallback.OnQueryInventoryListener() {
						@Override
						public void success(final IabInventory inventory) {
							restoreItemsAsync(inventory, new JoypleResultCallback<Void>() {
								@Override
								public void onResult(JoypleResult<Void> result) {
									// Runs once restoreItemsAsync has called back, whatever result
									// it passed; only the outcome of this server request decides
									// what the listener receives.
									requestPaymentFailRestore(Profile.getLoginUserKey(), new GalvanoEventReceiver() {
										@Override
										public void onSuccessEvent(GalvanoEvent event, JSONObject json) {
											JoypleLogger.d(TAG + "restoreItems onSuccessEvent = %s, response = %s", event.name(), json);
											String keyStr = json.optString("payment_key");
											// The comma-separated payment_key value becomes a list
											// of keys, parsed by getPaymentKeys.
											List<String> keyList = getPaymentKeys(keyStr);
											listener.onRestoreItemsFinished(new IabResult(0, "", mActivity), keyList);
										}

										@Override
										public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
											JoypleLogger.d(TAG + "restoreItems onFailedEvent = %s, response = %s", event.name(), errorMessage);
											listener.onRestoreItemsFinished(new IabResult(errorCode, errorMessage, mActivity), null);
										}
									});
								}
							});
						}

						@Override
						public void fail(IabResult result) {
							JoypleLogger.d(TAG + "restoreItems Error : " + result.getResponse() + ",  " + result.getMessage());
							// A failed store query is only logged. The server restore still runs,
							// so the caller can get payment keys even when the store could not be
							// read.
							requestPaymentFailRestore(Profile.getLoginUserKey(), new GalvanoEventReceiver() {
								@Override
								public void onSuccessEvent(GalvanoEvent event, JSONObject json) {
									JoypleLogger.d(TAG + "restoreItems onSuccessEvent = %s, response = %s", event.name(), json);
									String keyStr = json.optString("payment_key");
									List<String> keyList = getPaymentKeys(keyStr);
									listener.onRestoreItemsFinished(new IabResult(0, "", mActivity), keyList);
								}

								@Override
								public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
									JoypleLogger.d(TAG + "restoreItems onFailedEvent = %s, response = %s", event.name(), errorMessage);
									listener.onRestoreItemsFinished(new IabResult(errorCode, errorMessage, mActivity),null);
								}
							});
						}
					});
				}
			}
		});
	}

	/**
	 * 마켓에 남아 있는 구매 내역의 영수증을 서버에 다시 저장하고, 모든 처리가 끝나면 callback 호출
	 */
	private void restoreItemsAsync(final IabInventory inventory, final JoypleResultCallback<Void> callback) {
		// When the game's market is not marked consumable, there is nothing to replay and success
		// is reported straight away.
		if (!Galvano.getMarketConsumable()) {
			callback.onResult(JoypleResult.getSuccessResult());
			return;
		}

		// Amazon passes an empty list to consume and reports success without looking at the
		// inventory.
		if (Galvano.getMarket() == GameInfoManager.Market.AMAZON) {
			ArrayList<IabPurchase> iabPurchases = new ArrayList<IabPurchase>();
			consumePurchaseItem(iabPurchases);
			callback.onResult(JoypleResult.getSuccessResult());
			return;
		}

		// A null inventory, a null purchase list or an empty one also finish at once with success.
		if (inventory == null || inventory.getAllPurchases() == null || inventory.getAllPurchases().size() == 0) {
			callback.onResult(JoypleResult.getSuccessResult());
			return;
		}

		// The callback fires only when this counter equals the number of purchases. For example,
		// with three purchases it fires after the third completion, in whatever order the
		// completions arrive.
		requestRestoreItemCnt = new AtomicInteger(0);
		for (final IabPurchase purchase : inventory.getAllPurchases()) {
			// A subscription that already has a local record is not re-saved to the server; it
			// only gets the renewal check below.
			if (purchase.getItemType().equals("subs")
					&& BillingUtils.getLocalPayInfo(mActivity, purchase.getPaymentKey()) != null) {

				LocalPayInfo localPayInfo = BillingUtils.getLocalPayInfo(mActivity, purchase.getPaymentKey());
				// A different order id under the same payment key means the store holds a newer
				// order. The local record is updated and the server is asked to check the
				// subscription; that request's reply is ignored.
				if (!localPayInfo.getOrderId().equals(purchase.getOrderId()) ){
					BillingUtils.saveLocalPayInfo(mActivity, purchase.getPaymentKey(), purchase.getOrderId());
					requestPaySubscriptionCheck(purchase.getToken(), new GalvanoEventReceiver() {
						@Override
						public void onSuccessEvent(GalvanoEvent event,JSONObject json) {
						}

						@Override
						public void onFailedEvent(GalvanoEvent event,int errorCode,String errorMessage) {
						}
					});
				}

				// Counted straight away, because this branch starts nothing the loop has to wait
				// for.
				requestRestoreItemCnt.incrementAndGet();
				if (inventory.getAllPurchases().size() == requestRestoreItemCnt.get()) {
					callback.onResult(JoypleResult.getSuccessResult());
				}
				continue;
			}
			// Every other purchase is re-sent to the server through retryPurchaseItem, and is
			// counted only when its listener runs.
			retryPurchaseItem(purchase, new OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(IabResult result, IabPurchase info) {
					final IabPurchase purchaseInfo = info;
					// info is the same purchase object handed to retryPurchaseItem, so it is not
					// null here.
					if (purchaseInfo.getItemType().equals("inapp")) {
						// Server codes -4 and -5 leave the item unconsumed; any other result,
						// including other failures, consumes it on the UI thread.
						if (result.getResponse() != -4 && result.getResponse() != -5) {
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ArrayList<IabPurchase> purchaseList = new ArrayList<IabPurchase>();
									purchaseList.add(purchaseInfo);
									consumePurchaseItem(purchaseList);
								}
							});
						}
					} else {
						if (result.isSuccess()) {
							BillingUtils.saveLocalPayInfo(mActivity, purchaseInfo.getPaymentKey(), purchaseInfo.getOrderId());
						} else if (result.getResponse() == -3419) {
							BillingUtils.saveLocalPayInfo(mActivity, purchaseInfo.getPaymentKey(), purchaseInfo.getOrderId());
							requestPaySubscriptionCheck(purchaseInfo.getToken(), new GalvanoEventReceiver() {
								@Override
								public void onSuccessEvent(GalvanoEvent event, JSONObject json) {
								}

								@Override
								public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
								}
							});
						}
					}
					requestRestoreItemCnt.incrementAndGet();
					if (inventory.getAllPurchases().size() == requestRestoreItemCnt.get()) {
						callback.onResult(JoypleResult.getSuccessResult());
					}
				}
			});
		}
	}

	/**
	 * Re-sends one store purchase to the server. If the purchase has no user key it gets the login
	 * key, and if it has no payment key one is requested first. The listener is called only when
	 * that payment key step succeeds.
	 */
	private void retryPurchaseItem(final IabPurchase purchase, final OnIabPurchaseFinishedListener listener) {
		JoypleLogger.d("[retryPurchaseItem]purchase develop payload : " + purchase.getDeveloperPayload());
		if (ObjectUtils.isEmpty(purchase.getUserKey())) {
			purchase.setUserKey(Profile.getLoginUserKey());
		}
		checkPaymentKey(purchase, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if (result.isSuccess()) {
					// The receipt is saved under the purchase's own user key, which may differ
					// from the current login key when the purchase already carried one.
					requestSaveReceipt(purchase.getUserKey(), purchase, new GalvanoEventReceiver() {
						@Override
						public void onSuccessEvent(GalvanoEvent event, JSONObject json) {
							JoypleLogger.d(TAG + "requestSaveReceipt onSuccessEvent = %s, response = %s", event.name(), json);
							listener.onIabPurchaseFinished(new IabResult(0, "", mActivity), purchase);
						}

						@Override
						public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
							JoypleLogger.d(TAG + "requestSaveReceipt errorCode = %d, message : %s", errorCode, errorMessage);
							listener.onIabPurchaseFinished(new IabResult(errorCode, errorMessage, mActivity), purchase);
						}
					});
				}
			}
		});
	}

	/**
	 * Calls back at once with success when the purchase already has a payment key. Otherwise it
	 * asks for a new token with an empty recipient and empty extra data, and fails with the
	 * server's code if that request fails.
	 */
	private void checkPaymentKey(final IabPurchase purchase, final JoypleResultCallback<Void> callback) {
		if (!ObjectUtils.isEmpty(purchase.getPaymentKey())) {
			callback.onResult(JoypleResult.getSuccessResult());
			return;
		}

		requestPaymentIabToken(purchase.getUserKey(), "", "", new GalvanoEventReceiver() {
			@Override
			public void onSuccessEvent(GalvanoEvent event, JSONObject json) {
				JoypleLogger.d("[Promotion]requestPaymentIabToken onSuccessEvent = %s, response = %s", event.name(), json);
				purchase.setPaymentKey(json.optString("payment_key"));
				// The custom order id is the payment key and user key joined by a dot; for
				// example, payment key "K1" and user key "42" give "K1.42".
				purchase.setCustomOrderId(purchase.getPaymentKey() + "." + purchase.getUserKey());
				callback.onResult(JoypleResult.getSuccessResult());
			}

			@Override
			public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
				JoypleLogger.d("[Promotion]Payment is invalid!!!");
				callback.onResult(JoypleResult.getFailResult(errorCode, errorMessage));
			}
		});
	}

	/**
	 * 구매한 Item 을 소비 처리하여 다시 구매가 가능하도록 만듬
	 */
	public void consumePurchaseItem(final ArrayList<IabPurchase> purchaseList) {
		// Does nothing when no client exists. The finish callback below ignores the per-item
		// results, so a failed consume is not reported to anyone.
		if (mBillingService != null) {
			mBillingService.consume(purchaseList, new IIabCallback.OnConsumeListener() {
				@Override
				public void OnConsumeFinishedListener(List<IabPurchase> purchase, List<IabResult> result) {
				}
			});
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false tells the caller this class did not handle the result, so it can be
		// passed on elsewhere.
		if (mBillingService == null)
			return false;
		return mBillingService.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Posts the client secret and market code to the market-info endpoint. The caller's receiver
	 * is wrapped only to log the event before forwarding it unchanged.
	 */
	private void requestPaymentMarketInfo(final GalvanoEventReceiver receiver) {

		GalvanoEventReceiver wrappedCallback = new GalvanoEventReceiver() {
			@Override
			public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
				JoypleLogger.d(TAG + " receiveEvent: event: " + event + " data: " + data);
				receiver.onSuccessEvent(event, data);
			}

			@Override
			public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
				JoypleLogger.d(TAG + "requestPaymentMarketInfo onFailedEvent = %s, errorCode = %d, errorMessage : %s"
						, event.name(), errorCode, errorMessage);
				receiver.onFailedEvent(event, errorCode, errorMessage);
			}
		};

		AbstractRequest.Builder b = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_MARKETINFO_API).method(HttpMethod.POST)
				.addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
				.addParameters("market_code", Galvano.getMarketCode());

		RequestRunner<JSONObject> r = new JSONRequestRunner(b);
		// The two events given to GalvanoResponseHandler are the success event and the failure
		// event the receiver is called with.
		r.call(new GalvanoResponseHandler(new GalvanoEvent[]{
				GalvanoEvent.MARKET_INFO_IAB, GalvanoEvent.MARKET_INFO_IAB_FAILED}, wrappedCallback));
	}

	/**
	 * Token request for a new purchase: the item is sent as the JSON string from
	 * toExtraJSONString, together with the device's local IP and a rooted flag of 1 or 0.
	 */
	public void requestPaymentIabToken(String userKey, String strToUserKey, JoypleInAppItem mItem, GalvanoEventReceiver receiver) {

		AbstractRequest.Builder b = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_TOKEN_API).method(HttpMethod.POST)
				.addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
				.addParameters(USERKEY_PARAMETER_KEY, userKey)
				.addParameters("market_code", Galvano.getMarketCode())
				.addParameters("to_userkey", strToUserKey)
				.addParameters("extra_data", mItem.toExtraJSONString())
				.addParameters("ip", DeviceUtilsManager.getInstance().getLocalIpAddress())
				.addParameters("rooting", DeviceUtilsManager.getInstance().isRooted() ? 1 : 0);

		RequestRunner<JSONObject> r = new JSONRequestRunner(b);
		r.call(new GalvanoResponseHandler(new GalvanoEvent[]{
				GalvanoEvent.PAYMENT_IAB_TOKEN, GalvanoEvent.PAYMENT_IAB_TOKEN_FAILED}, receiver));
	}

	/**
	 * Same request with the extra data already as a string; checkPaymentKey uses it with empty
	 * recipient and extra data.
	 */
	public void requestPaymentIabToken(String userKey, String strToUserKey, String extraInfo, GalvanoEventReceiver receiver) {

		AbstractRequest.Builder b = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_TOKEN_API).method(HttpMethod.POST)
				.addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
				.addParameters(USERKEY_PARAMETER_KEY, userKey)
				.addParameters("market_code", Galvano.getMarketCode())
				.addParameters("to_userkey", strToUserKey)
				.addParameters("extra_data", extraInfo)
				.addParameters("ip", DeviceUtilsManager.getInstance().getLocalIpAddress())
				.addParameters("rooting", DeviceUtilsManager.getInstance().isRooted() ? 1 : 0);

		RequestRunner<JSONObject> r = new JSONRequestRunner(b);
		r.call(new GalvanoResponseHandler(new GalvanoEvent[]{
				GalvanoEvent.PAYMENT_IAB_TOKEN, GalvanoEvent.PAYMENT_IAB_TOKEN_FAILED}, receiver));
	}

	/**
	 * Sends the receipt with r.get, which returns the response directly, so the calling thread
	 * waits for it. The only caller is the background thread in requestSaveReceiptWithChina, which
	 * treats a null return as a failed request.
	 */
	private JSONObject requestSaveReceiptInternal(String userKey, final IabPurchase iabPurchase) {

		AbstractRequest.Builder b = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_RECEIPT_API).method(HttpMethod.POST)
				.addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
				.addParameters("payment_key", iabPurchase.getPaymentKey())
				.addParameters(USERKEY_PARAMETER_KEY, userKey)
				.addParameters("market_code", Galvano.getMarketCode())
				.addParameters("product_id", iabPurchase.getProductId())
				.addParameters("order_id", iabPurchase.getOrderId())
				.addParameters("product_price", iabPurchase.getPrice())
				.addParameters("money_type", iabPurchase.getMoneyType())
				.addParameters("receipt", iabPurchase.getToken())
				.addParameters("transaction", iabPurchase.getReceipt())
				.addParameters("is_subscription", iabPurchase.isSubscription());

		RequestRunner<JSONObject> r = new JSONRequestRunner(b);
		return r.get();
	}

	/**
	 * Chooses how to save a receipt by market. Alipay uses the retrying background thread. Google
	 * and OneStore first look up the product's price and currency. Every other market posts the
	 * receipt without price fields.
	 */
	public void requestSaveReceipt(final String userKey, final IabPurchase iabPurchase, final GalvanoEventReceiver receiver) {
		if (Galvano.getMarket() == GameInfoManager.Market.ALIPAY) {
			requestSaveReceiptWithChina(userKey, iabPurchase, receiver);
		} else if (Galvano.getMarket() == GameInfoManager.Market.GOOGLE
				|| Galvano.getMarket() == GameInfoManager.Market.ONESTORE) {
			ArrayList<String> item = new ArrayList<String>();
			item.add(iabPurchase.getProductId());
			// The store product details give the price and currency sent with the receipt; the
			// query uses the purchase's own subscription flag and product id.
			queryInventoryAsync(iabPurchase.isSubscription(), item, new OnQueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, IabInventory inv) {
					if (!result.isSuccess()) {
						// A failed lookup never reaches the server: the receiver gets
						// SAVE_RECEIPT_IAB_FAILED with code 4 and "ITEM_UNAVAILABLE".
						receiver.onFailedEvent(GalvanoEvent.SAVE_RECEIPT_IAB_FAILED, 4, "ITEM_UNAVAILABLE");
						return;
					}
					AbstractRequest.Builder b = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_RECEIPT_API)
							.method(HttpMethod.POST)
							.addParameters(CLIENT_SECRET_PARAMETER_KEY,
									Galvano.getClientSecret())
							.addParameters(
									"payment_key",
									iabPurchase.getPaymentKey())
							.addParameters(USERKEY_PARAMETER_KEY, userKey)
							.addParameters("market_code",
									Galvano.getMarketCode())
							.addParameters(
									"product_id",
									iabPurchase.getProductId())
							.addParameters(
									"order_id",
									iabPurchase.getOrderId())
							.addParameters("money_type",
									iabPurchase.getMoneyType())
							.addParameters("receipt",
									iabPurchase.getToken())
							.addParameters("transaction",
									iabPurchase.getReceipt())
							.addParameters("is_subscription",
									iabPurchase.isSubscription());

					IabSkuDetails productDetail = inv.getSkuDetails(iabPurchase.getProductId());
					// OneStore sends the price exactly as the product details give it. Google
					// converts micros to units, so 1990000 micros becomes 1.99.
					if (Galvano.getMarket() == GameInfoManager.Market.ONESTORE) {
						b.addParameters("product_price", productDetail.getPrice());
					} else {
						b.addParameters("product_price",
								(double) productDetail.getPriceAmountMicros() / 1000000.0d);
					}

					// user_purchase_data carries currency, device locale, purchase time and
					// package name as a JSON string.
					JSONObject purchaseData = new JSONObject();
					try {
						purchaseData.put("currency",
								productDetail.getPriceCurrencyCode());
						purchaseData.put("country",
								DeviceUtilsManager.getInstance().getLocale());
						purchaseData.put("purchase_time",
								iabPurchase.getPurchaseTime());
						purchaseData.put("package_name",
								iabPurchase.getPackageName());
						// A login type of -1 means none is set. Of the set types, only KAKAO adds
						// the uid and login_type fields.
						if (iabPurchase.getLoginType() != -1) {
							AuthType authType = AuthType.valueOf(iabPurchase.getLoginType());
							JoypleLogger.d(TAG + "user_purchase_data authType : " + authType);
							if (authType == AuthType.KAKAO) {
								purchaseData.put("uid",
										iabPurchase.getKakaoId());
								purchaseData.put(
										"login_type",
										iabPurchase.getLoginType());
							}
						}

						b.addParameters(
								"user_purchase_data",
								purchaseData.toString());
					} catch (JSONException e) {
						// If building the JSON fails, user_purchase_data is left out, and the
						// request below is still sent with the fields added so far.
						JoypleLogger.d(TAG + "JSONException = %s", e.getMessage());
					}

					RequestRunner<JSONObject> r = new JSONRequestRunner(b);
					r.call(new GalvanoResponseHandler(
							new GalvanoEvent[] {
									GalvanoEvent.SAVE_RECEIPT_IAB,
									GalvanoEvent.SAVE_RECEIPT_IAB_FAILED },
							receiver));
				}
			});

		} else {
			// Other markets send the same receipt fields as Google and OneStore, but without
			// product_price or user_purchase_data.
			AbstractRequest.Builder b = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_RECEIPT_API)
					.method(HttpMethod.POST)
					.addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
					.addParameters("payment_key", iabPurchase.getPaymentKey())
					.addParameters(USERKEY_PARAMETER_KEY, userKey)
					.addParameters("market_code", Galvano.getMarketCode())
					.addParameters("product_id", iabPurchase.getProductId())
					.addParameters("order_id", iabPurchase.getOrderId())
					.addParameters("money_type", iabPurchase.getMoneyType())
					.addParameters("receipt", iabPurchase.getToken())
					.addParameters("transaction", iabPurchase.getReceipt())
					.addParameters("is_subscription",iabPurchase.isSubscription());

			RequestRunner<JSONObject> r = new JSONRequestRunner(b);
			r.call(new GalvanoResponseHandler(new GalvanoEvent[]{
					GalvanoEvent.SAVE_RECEIPT_IAB, GalvanoEvent.SAVE_RECEIPT_IAB_FAILED}, receiver));
		}
	}

	/**
	 * Saves the receipt on a new thread with up to three attempts. It reports on the thread that
	 * called this method, through a Handler bound to that thread's Looper.
	 */
	public void requestSaveReceiptWithChina(final String userKey, final IabPurchase iabPurchase, final GalvanoEventReceiver receiver) {

		// Created on the calling thread, so that thread must have a Looper; receiver callbacks are
		// later posted back to it.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				int maxCount = 3;
				JSONObject result = null;
				boolean isSuccess = false;
				int errorCode = 0;
				String errorMessage = "";

				for (int tryCount = 0; tryCount < maxCount; tryCount++) {
					result = requestSaveReceiptInternal(userKey, iabPurchase);
					// No response ends the loop with code 5 and an empty message.
					if (result == null) {
						errorCode = 5;
						isSuccess = false;
						break;
					}

					// Any non-zero status counts as success; only status 0 is read as an error
					// reply.
					int apiStatus = result.optInt("status");
					if (apiStatus != 0) {
						isSuccess = true;
						break;
					}

					// The code and message are read from the reply's "error" object.
					errorCode = result.optJSONObject("error").optInt("errorCode");
					errorMessage = result.optJSONObject("error").optString("errorType");

					// Only -117 leads to another attempt. For example, three -117 replies in a row
					// wait 1000, 2000 and 3000 ms and then end as a failure with code -117.
					if (errorCode != DELAY_RECEIPT_CALLBACK) {
						isSuccess = false;
						break;
					}

					String msg = String.format("Save Receipt (%d) : Retry Count %d", errorCode, tryCount + 1);
					JoypleLogger.d(TAG + msg);
					long tryCallTime = RETRY_PAY_RECEIPT_CALL_THREAD_TIME * (tryCount + 1);
					try {
						JoypleLogger.d(TAG + "Save Receipt " + errorCode + " : Retry count " + tryCount + " delayTime : " + tryCallTime);
						// An interrupt during the wait is only printed, and the next attempt
						// follows at once.
						Thread.sleep(tryCallTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// With no receiver the attempts still run, but nobody is told the outcome.
				if (receiver == null) {
					return;
				}

				// Copied into final locals so the Runnable posted to the handler can read them.
				final boolean isResult = isSuccess;
				final JSONObject apiResult = result;
				final int error_code = errorCode;
				final String errorMsg = errorMessage;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isResult) {
							receiver.onSuccessEvent(GalvanoEvent.SAVE_RECEIPT_IAB, apiResult);
						} else {
							receiver.onFailedEvent(GalvanoEvent.SAVE_RECEIPT_IAB_FAILED, error_code, errorMsg);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Asks the server to check a subscription for the login user. Both callers pass the purchase
	 * token as the transaction id.
	 */
	void requestPaySubscriptionCheck(String transactionId, GalvanoEventReceiver receiver) {
		AbstractRequest.Builder b = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_SUBSCRIPTION_CHECK_API)
				.method(HttpMethod.POST)
				.addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
				.addParameters(USERKEY_PARAMETER_KEY, Profile.getLoginUserKey())
				.addParameters("market_code", Galvano.getMarketCode())
				.addParameters("transaction_id", transactionId);

		RequestRunner<JSONObject> r = new JSONRequestRunner(b);
		r.call(new GalvanoResponseHandler(new GalvanoEvent[]{
				GalvanoEvent.SUBSCRIPTION_CHECK_IAB, GalvanoEvent.SUBSCRIPTION_CHECK_IAB_FAILED} , receiver));
	}

	/**
	 * Asks the server for payment keys to restore for the user; restoreItems parses the
	 * payment_key field of the reply.
	 */
	public void requestPaymentFailRestore(String userKey, GalvanoEventReceiver receiver) {
		AbstractRequest.Builder b = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_RESTORE_API)
				.method(HttpMethod.POST)
				.addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
				.addParameters(USERKEY_PARAMETER_KEY, userKey)
				.addParameters("market_code", Galvano.getMarketCode());

		RequestRunner<JSONObject> r = new JSONRequestRunner(b);
		r.call(new GalvanoResponseHandler(new GalvanoEvent[]{
				GalvanoEvent.PAYMENT_FAIL_RESTORE_IAB,	GalvanoEvent.PAYMENT_FAIL_RESTORE_IAB_FAILED} , receiver));
	}

	/**
	 * Splits on commas and takes a fixed 20-character slice from each part: characters 2 to 21 of
	 * the first part and 1 to 20 of every later part. Each part must be long enough for its slice,
	 * or substring throws. Three parts give three keys, in order.
	 */
	private List<String> getPaymentKeys(String keyStr) {
		String[] paymentKeyArr = keyStr.split(",");
		List<String> keyList = new LinkedList<String>();
		for (int i = 0; i < paymentKeyArr.length; i++) {
			String keyOrigin;
			if (i == 0) {
				keyOrigin = paymentKeyArr[i].substring(2, 22);
			} else {
				keyOrigin = paymentKeyArr[i].substring(1, 21);
			}
			keyList.add(keyOrigin);
		}
		return keyList;
	}

	/**
	 * The user-key check comes before the client check, so a missing login reports -3600 even when
	 * no client exists. A missing client reports code 15 with the message below.
	 */
	private void queryInventoryAsync(boolean isSubscription, ArrayList<String> items, final OnQueryInventoryFinishedListener listener) {
		if (TextUtils.isEmpty(Profile.getLoginUserKey())) {
			 listener.onQueryInventoryFinished(new IabResult(-3600, "BILLING_ERROR_INITIALIZE_NOT_USERKEY", mActivity), null);
			 return;
	 	}
		if (mBillingService == null) {
			String msg = "Cannot stop in-app purchase Service during async process. Will be stopped when async operation is finished.";
			IabResult result = new IabResult(15, msg, Galvano.getStaticContext());
			listener.onQueryInventoryFinished(result, null);
			return;
	 	}

		// Store success is always reported as code 0 with "success"; store failure passes the
		// store's result and a null inventory.
		mBillingService.queryItemDetails(isSubscription, items, new IIabCallback.OnQueryInventoryListener() {
			@Override
			public void success(IabInventory inventory) {
				JoypleLogger.d(TAG + "success Query Inventory");
				IabResult result = new IabResult(0, "success", mActivity);
				listener.onQueryInventoryFinished(result, inventory);
			}

			@Override
			public void fail(IabResult result) {
				JoypleLogger.d(TAG + "failed Query Inventory");
				listener.onQueryInventoryFinished(result, null);
			}
		});
	}

	/**
	 * Receives the result of init: code 0 on success, otherwise the server's code, the store's
	 * code, -3600 or 3.
	 */
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}
	
	public interface OnQueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, IabInventory inv);
	}

	/**
	 * Receives the outcome of a purchase; the purchase is null when no store purchase was made,
	 * and may be set even on failure.
	 */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, IabPurchase info);
	}

	/**
	 * Receives the payment keys parsed from the server's restore reply, or null when that request
	 * failed.
	 */
	public interface OnRestoreItemsFinishedListener {
		void onRestoreItemsFinished(IabResult result, List<String> paymentKeys);
	}

	public interface OnPromotionItemFinishedListener {
		void onPromotionItemFinished(IabPurchase purchase);
	}

	public interface OnPromotionItemCheckedListener {
		void onPromotionItemChecked();
	}
}
