/*
 * Parses one store product entry from its JSON text into read-only fields.
 */
package com.drarania.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it: id, type, title, localized price and description.
 */
public class ProductDetails {
	private final String productId;
	private final String type;
	private final String title;
	private final String price;
	private final String description;

	public ProductDetails(String itemType, String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		// Only productId is required: without it getString throws JSONException. The type falls
		// back to itemType, and title, price and description become empty strings when absent.
		productId = o.getString("productId");
		type = o.optString("type", itemType);
		title = o.optString("title");
		price = o.optString("price");
		description = o.optString("description");
	}

	public String getProductId() {
		return productId;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}
}
