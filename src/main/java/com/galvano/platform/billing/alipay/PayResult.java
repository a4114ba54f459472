/*
 * Wraps the map returned by the pay call together with the requested item and the purchase
 * listener, so the main-thread handler in AlipayIabService can decide success and route the
 * outcome. isSuccess accepts only status 9000.
 */
package com.galvano.platform.billing.alipay;

import com.galvano.platform.billing.IIabCallback;
import com.galvano.platform.billing.JoypleInAppItem;

import java.util.Map;

public class PayResult {
	
	private IIabCallback.OnPurchaseListener mPurchaseListener;
	private JoypleInAppItem mRequestItem;
    private String mResult;
    private int mResultStatus;
    private String mMemo;

    public PayResult(JoypleInAppItem requestItem, Map<String, String> rawResult, IIabCallback.OnPurchaseListener purchaseListener) {	    	    
        // With a null map nothing is stored: the status stays 0, so isSuccess is false, and the
        // listener stays null, so the handler skips both callbacks.
        if(rawResult != null) {
        	mPurchaseListener = purchaseListener;
        	mRequestItem = requestItem;
        	// resultStatus must be present and numeric; otherwise Integer.valueOf throws
        	// NumberFormatException out of the constructor on the pay thread.
        	mResultStatus = Integer.valueOf(rawResult.get("resultStatus"));
        	mResult = rawResult.get("result");
    	    mMemo = rawResult.get("memo");
        }
    }

    @Override
    public String toString() {
        // For status 4000 and memo "x" this yields "resultStatus={4000};memo={x};result={...}",
        // with the raw result text inside the last braces.
        return "resultStatus={" + mResultStatus + "};memo={" + mMemo + "};result={" + mResult+" }";
    }

	public boolean isSuccess() {
		boolean result = false;
		if(mResultStatus == 9000) {
			result = true;
		}
		
		return result;
	}

	public int getResultStatus() {
		return mResultStatus;
	}

	public String getMemo() {
		return mMemo;
	}
	
	public String getResult() {
		return mResult;
	}

	public JoypleInAppItem getRequestItem() {
		return mRequestItem;
	}

	public IIabCallback.OnPurchaseListener getPurchaseListener() {
		return mPurchaseListener;
	}
}
