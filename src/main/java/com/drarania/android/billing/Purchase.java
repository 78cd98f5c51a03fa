/*
 * Holds one store purchase: the item type passed in, the JSON text exactly as received, and the
 * fields read from it once in the constructor.
 */
package com.drarania.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON and the fields read
 * from it.
 */
public class Purchase {
	private final String itemType;
	private final String originalJson;
	private final String orderId;
	private final String productId;
	private final long purchaseTime;
	private final int purchaseState;
	private final String developerPayload;
	private final String token;

	public Purchase(String itemType, String json, String signature) throws JSONException {
		this.itemType = itemType;
		// Kept unchanged, since a signature check such as Security.verifyPurchase works over this
		// exact text and not over a re-serialized form.
		this.originalJson = json;
		JSONObject o = new JSONObject(json);
		// Each field is optional: a missing key gives an empty string, or 0 for purchaseTime and
		// purchaseState, instead of an exception.
		orderId = o.optString("orderId");
		productId = o.optString("productId");
		purchaseTime = o.optLong("purchaseTime");
		purchaseState = o.optInt("purchaseState");
		developerPayload = o.optString("developerPayload");
		token = o.optString("purchaseToken");
	}

	public String getItemType() {
		return itemType;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getProductId() {
		return productId;
	}

	public String getOrderId() {
		return orderId;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getToken() {
		return token;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + itemType + "):" + originalJson;
	}
}
