package com.galvano.platform.billing;

/**
 * The billing API of the SDK's API host (paths under Galvano.getApiUrl()).
 */
public class GalvanoIabAPI {
	public static final String GALVANO_BILL_MARKETINFO_API = "/billing/market_info";
	public static final String GALVANO_BILL_TOKEN_API = "/billing/token";
	public static final String GALVANO_BILL_RECEIPT_API = "/billing/receipt";
	public static final String GALVANO_BILL_SUBSCRIPTION_CHECK_API = "/billing/subscription_check";
	public static final String GALVANO_BILL_RESTORE_API = "/billing/restore";
}
