/*
 * Holds the listing details of one product, filled by one of three constructors that each set a
 * different subset of fields. The JSON constructor parses a details string with org.json opt
 * getters, while the other two take values directly and leave the raw JSON null. Fields a
 * constructor does not set stay null, or 0 for the numeric ones, and the getters return them
 * unchanged. toString checks the raw JSON first: objects built from JSON print that string, and
 * the others print a field-by-field dump.
 */
package com.galvano.platform.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in app product's listing details.
 */
public class IabSkuDetails {
	
    private String mItemType;
    private String mSku;
    private String mType;
    private String mPrice;
    private String mTitle;
    private String mDescription;
    private String mJson;
    /**
     * Set only by the first constructor; the others leave it 0, which getmValidity then returns.
     */
    private int mValidity;
	private long mPriceAmountMicros;
	private String mPriceCurrencyCode;
	private String mSmallIconUrl;

    public IabSkuDetails(String itemType, String sku, String title,  String type, String price, int validity) {
        this.mItemType = itemType;
        this.mSku = sku;
        this.mTitle = title;
        this.mType = type;
        this.mPrice = price;
        this.mValidity = validity;
    }
    
    /**
     * Throws JSONException when the string is not a valid JSON object, but absent keys do not
     * throw: optString yields "" and optLong yields 0, so {"productId":"a"} gives mSku "a", mType
     * "" and mPriceAmountMicros 0.
     */
    public IabSkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.mItemType = itemType;
        this.mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        this.mSku = o.optString("productId");
        this.mType = o.optString("type");
        this.mPrice = o.optString("price");
        this.mTitle = o.optString("title");
        this.mDescription = o.optString("description");
        this.mPriceAmountMicros = o.optLong("price_amount_micros");
        this.mPriceCurrencyCode = o.optString("price_currency_code");        
    }
    
    /**
     * Like the first constructor, this leaves mJson null, so toString on these objects takes the
     * field-dump branch.
     */
    public IabSkuDetails(String itemType, String productId, String title, String description, 
    		String price, String smallIconUrl) {
    	this.mItemType = itemType;
    	this.mSku = productId;
    	this.mTitle = title;
    	this.mDescription = description;
    	this.mPrice = price;
    	this.mSmallIconUrl = smallIconUrl;
    }


    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
    
    public String getJson() {
		return mJson;
	}
    
    public int getmValidity() {
		return mValidity;
	}

	public long getPriceAmountMicros() {
		return mPriceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}
	
	public String getSmallIconUrl() {
		return mSmallIconUrl;
	}

    @Override
	public String toString() {
        // mJson is non-null only after the JSON constructor, so that case prints the source string
        // prefixed by "IabSkuDetails:".
        if(mJson != null)
        	return "IabSkuDetails:" + mJson;
        else {
        	StringBuilder sb = new StringBuilder();
        	sb.append("mItemType : ").append(mItemType).append("\n");
	        sb.append("mSku : ").append(mSku).append("\n");
	        sb.append("mType : ").append(mType).append("\n");
	        sb.append("mPrice : ").append(mPrice).append("\n");
	        sb.append("mTitle : ").append(mTitle).append("\n");
	        sb.append("mDescription : ").append(mDescription).append("\n");
	        sb.append("mPriceAmountMicros : ").append(mPriceAmountMicros).append("\n");
	        sb.append("mPriceCurrencyCode : ").append(mPriceCurrencyCode).append("\n");
	        sb.append("mValidity : ").append(mValidity).append("\n");
	        sb.append("mSmallIconUrl : ").append(mSmallIconUrl).append("\n");
        	return sb.toString();
        }
    }
}
