/*
 * Parses one purchase's JSON data. A missing "productId" or "purchaseToken" throws JSONException,
 * which IabHelper turns into a code 6 result.
 */
package com.zentetor.mustache.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, as the store describes it in its purchase data.
 */
public class Purchase {

	private final String sku;
	private final String token;

	public Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku = o.getString("productId");
		token = o.getString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}
}
