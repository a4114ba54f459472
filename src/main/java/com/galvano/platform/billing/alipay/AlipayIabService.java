/*
 * Implements the billing service interface over the Alipay SDK. The constructor reads the mode,
 * callback URL, app id and key from the market info and decrypts the last two with the client
 * secret. startIabService must run before launchPurchaseFlow, because it creates the main-looper
 * handler that purchase results are posted to and that isIabServiceInitialized checks. A purchase
 * signs an order string, runs the blocking PayTask call on a new thread and wraps the result map
 * in PayResult. It then hands that to the handler, which calls the listener on the main thread.
 * Inventory queries answer with an empty inventory.
 */
package com.galvano.platform.billing.alipay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.galvano.android.utils.CryptUtil;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.Galvano;
import com.galvano.platform.billing.IIabCallback;
import com.galvano.platform.billing.IIabService;
import com.galvano.platform.billing.IabInventory;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabResult;
import com.galvano.platform.billing.JoypleInAppItem;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayIabService implements IIabService {
	
	private static final	String TAG = "[AlipayIabService] ";
	private 				Activity mActivity = null;
	private 				Handler mHandler = null;
	
	private 	int 	mInAppMode;
	private 	String 	mCallbackUrl;
	private 	String 	mAppId;
	private 	String 	mPrivateKey;
	
	public AlipayIabService(Activity activity, JSONObject marketInfo) {
		this.mActivity = activity;
		this.mInAppMode = marketInfo.optInt("service_status");
		this.mCallbackUrl = marketInfo.optString("callbackurl");
		this.mAppId = marketInfo.optString("appid");
		this.mPrivateKey = marketInfo.optString("appsecret");
		
		try {
			// Both values use the client secret as the key. If decryption throws, the exception is
			// logged and any field not yet reassigned keeps the value read from marketInfo.
			mAppId = CryptUtil.deCrypt(mAppId, Galvano.getClientSecret());
			mPrivateKey = CryptUtil.deCrypt(mPrivateKey, Galvano.getClientSecret());
		} catch (Exception e) {
			JoypleLogger.d(TAG + "exception: "+e);
		}

		JoypleLogger.d(TAG + "mAppId : " + mAppId);
		// The key is logged only as "empty" or a mask, never as its value.
		JoypleLogger.d(TAG + "mPrivateKey : " + (TextUtils.isEmpty(mPrivateKey) ? "empty" : "****"));
		JoypleLogger.d(TAG + "mCallbackUrl : " + mCallbackUrl);
	}
	
	@Override
	public boolean isIabServiceInitialized() {
		return mHandler != null;
	}

	@Override
	public void startIabService(final IIabCallback.OnInitListener onInitListener) {
		// A service_status of 1 switches the SDK to its sandbox environment before the handler is
		// created; other values leave the environment unchanged.
		if(mInAppMode == 1) {
			JoypleLogger.d(TAG + "Alipay SandBox Mode");
			// 샌드박스 환경 설정
			EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);	// 沙箱模式
		} 
		
		// Bound to the main looper, so handleMessage runs on the UI thread even though the pay
		// results come from a worker thread; each message's obj must be a PayResult.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				PayResult resultInfo = (PayResult) msg.obj;
				
				JoypleLogger.d(TAG + "resultInfo : " + resultInfo.toString());
				
				if(resultInfo.isSuccess()) {
					try {
						// If building the purchase from the result throws JSONException, the trace
						// is printed and no listener is called.
						IabPurchase purchase = new IabPurchase(resultInfo);
						if(resultInfo.getPurchaseListener() != null) {
							resultInfo.getPurchaseListener().success(purchase);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if(resultInfo.getPurchaseListener() != null) {
						resultInfo.getPurchaseListener().fail(new IabResult(resultInfo.getResultStatus(), resultInfo.getMemo(), mActivity));
					}
				}
			}			
		};
		
		// Initialization reports success with code 0 once the handler exists.
		onInitListener.success(new IabResult(0, "", mActivity));
	}

	@Override
	public void stopIabService() {
		
	}

	@Override
	public void queryPurchases(IIabCallback.OnQueryInventoryListener queryInventoryListener) {
		// Nothing is queried from the SDK; the listener receives a new, empty inventory at once,
		// and queryItemDetails does the same whatever its arguments.
		IabInventory inventory = new IabInventory();
		queryInventoryListener.success(inventory);
	}

	@Override
	public void queryItemDetails(boolean isSubscription, final List<String> moreItemSkus, final IIabCallback.OnQueryInventoryListener queryInventoryListener) {				
		IabInventory inventory = new IabInventory();
		queryInventoryListener.success(inventory);		
	}

	@Override
	public void launchPurchaseFlow(final Activity act, final JoypleInAppItem item, final String paymentKey, final JSONObject extraJson, final IIabCallback.OnPurchaseListener purChasesListener) {
		
		AlipayOrderInfo.Builder orderInfo = new AlipayOrderInfo.Builder(mAppId, mCallbackUrl, paymentKey, item.getName(), item.getPrice());
		AlipayOrderInfo orderObject = orderInfo.build();
		// The order string is signed with the decrypted key. An empty return leads to the
		// immediate 4000 failure below, and no thread is started.
		final String sendOrderInfo = orderObject.getOrderInfo(mPrivateKey);
		
		if(TextUtils.isEmpty(sendOrderInfo)) {
			purChasesListener.fail(new IabResult(4000, "privateKey is null or empty, ", mActivity));
		} else {

			Runnable payRunnable = new Runnable() {

				@Override
				public void run() {
					// 构造PayTask 对象
					PayTask alipay = new PayTask(mActivity);
					// 调用支付接口，获取支付结果
					Map<String, String> result = alipay.payV2(sendOrderInfo, true);

					// payV2 returns only after the payment flow ends, which is why this runs on
					// its own thread; the result map, item and listener travel together in
					// PayResult to the main-thread handler.
					Message msg = new Message();
		            msg.obj = new PayResult(item, result, purChasesListener);
		            mHandler.sendMessage(msg);					
				}
			};

			Thread payThread = new Thread(payRunnable);
	        payThread.start();
		}
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for every request, since results arrive through the handler rather than as
		// activity results.
		return false;
	}

	@Override
	public void consume(List<IabPurchase> purchases, IIabCallback.OnConsumeListener consumeListener) {
		
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}
}
