/*
 * STAND-IN for Google Play's in-app billing service, which can't run here. It answers like the
 * store of a phone on which nothing was ever bought or priced: billing is supported, no purchases,
 * no prices, and every purchase screen ends unpaid. Only a test's own call (setPrice,
 * allowPurchase) gives it a price or lets a purchase go through; nothing in the app calls those.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppBillingService {

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String DETAILS_LIST = "DETAILS_LIST";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

	private static final int OK = 0;
	private static final int USER_CANCELED = 1;
	private static final int ITEM_ALREADY_OWNED = 7;

	private static final Map<String, String> details = new HashMap<String, String>();
	private static final Set<String> payable = new HashSet<String>();
	private static final Map<String, String> purchases = new LinkedHashMap<String, String>();

	private InAppBillingService() {
	}

	/**
	 * Ignores the package and always answers true, while the Play billing service returns a
	 * response code and can report billing unavailable.
	 */
	public static boolean isBillingSupported(String packageName) {
		return true;
	}

	public static Bundle getPurchases(String packageName) {
		Bundle bundle = response(OK);
		// Only the purchase JSON is returned, with no signature list, unlike the Play service,
		// which also returns INAPP_DATA_SIGNATURE_LIST and INAPP_PURCHASE_ITEM_LIST.
		bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>(purchases.values()));
		return bundle;
	}

	public static Bundle getSkuDetails(String packageName, ArrayList<String> skus) {
		ArrayList<String> list = new ArrayList<String>();
		for (String sku : skus) {
			if (details.containsKey(sku)) {
				list.add(details.get(sku));
			}
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList(DETAILS_LIST, list);
		return bundle;
	}

	public static Bundle getBuyIntent(String packageName, String sku, String developerPayload) {
		if (purchases.containsKey(sku)) {
			return response(ITEM_ALREADY_OWNED);
		}
		Bundle bundle = response(OK);
		bundle.putParcelable(BUY_INTENT, new Intent(ACTION_PURCHASE).putExtra("sku", sku)
				.putExtra("packageName", packageName).putExtra("developerPayload", developerPayload));
		return bundle;
	}

	/** What the store's purchase screen, opened with a buy intent, answers to the activity. */
	public static Instrumentation.ActivityResult purchaseScreen(Intent buyIntent) throws JSONException {
		String sku = buyIntent.getStringExtra("sku");
		if (!payable.contains(sku)) {
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED,
					new Intent().putExtra(RESPONSE_CODE, USER_CANCELED));
		}
		String data = new JSONObject().put("productId", sku)
				.put("packageName", buyIntent.getStringExtra("packageName"))
				.put("purchaseToken", UUID.randomUUID().toString())
				.put("developerPayload", buyIntent.getStringExtra("developerPayload")).toString();
		purchases.put(sku, data);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK,
				new Intent().putExtra(RESPONSE_CODE, OK).putExtra(INAPP_PURCHASE_DATA, data));
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt(RESPONSE_CODE, code);
		return bundle;
	}

	/** For tests only: the store prices the sku. */
	public static void setPrice(String sku, String price, String description) throws JSONException {
		details.put(sku, new JSONObject().put("productId", sku).put("price", price)
				.put("description", description).toString());
	}

	/** For tests only: the next purchase screens for the sku end paid. */
	public static void allowPurchase(String sku) {
		payable.add(sku);
	}

	/** For tests only: back to a store that holds nothing. */
	public static void reset() {
		details.clear();
		payable.clear();
		purchases.clear();
	}
}
