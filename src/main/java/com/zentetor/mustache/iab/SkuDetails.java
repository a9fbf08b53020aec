/*
 * Parses one product's JSON. All three keys are required, and price stays the store's formatted
 * string; nothing parses it into a number.
 */
package com.zentetor.mustache.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's price and description, as the store describes them.
 */
public class SkuDetails {

	private final String sku;
	private final String price;
	private final String description;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku = o.getString("productId");
		price = o.getString("price");
		description = o.getString("description");
	}

	public String getSku() {
		return sku;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}
}
