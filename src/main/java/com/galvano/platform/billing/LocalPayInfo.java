package com.galvano.platform.billing;

/**
 * A subscription recorded on the device under its payment key: the market's order id.
 */
public class LocalPayInfo {
	private final String mOrderId;

	public LocalPayInfo(String orderId) {
		this.mOrderId = orderId;
	}

	public String getOrderId() {
		return mOrderId;
	}
}
