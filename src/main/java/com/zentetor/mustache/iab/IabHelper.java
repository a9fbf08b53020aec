/*
 * Wraps InAppBillingService in callback and exception style calls. startSetup and queryInventory
 * finish synchronously. A purchase has two steps: launchPurchaseFlow stores the request code and
 * listener, then starts the store screen. The activity must later pass its onActivityResult
 * arguments to handleActivityResult, which reports to the stored listener once and clears it. Only
 * one purchase can be pending, because a new launch overwrites the stored pair.
 */
package com.zentetor.mustache.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service: setup, inventory, and the purchase flow, whose
 * purchase screen answers through the activity's onActivityResult and handleActivityResult.
 */
public class IabHelper {

	/**
	 * These codes are compared with the RESPONSE_CODE values the service returns, and they feed
	 * IabResult.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	public static interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public static interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final String packageName;
	/**
	 * requestCode and purchaseListener are set only after a buy intent was obtained.
	 * purchaseListener is cleared when the answer is handled.
	 */
	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	/** signatureBase64 is the store's public key for this app. */
	public IabHelper(Context context, String signatureBase64) {
		this.packageName = context.getPackageName();
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		// The listener is called before startSetup returns, never later.
		if (InAppBillingService.isBillingSupported(packageName)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
		} else {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing not supported."));
		}
	}

	/** The purchases the store holds and, when querySkuDetails is set, the details of the skus. */
	public Inventory queryInventory(boolean querySkuDetails, List<String> skus) throws IabException {
		Inventory inventory = new Inventory();
		try {
			Bundle owned = InAppBillingService.getPurchases(packageName);
			check(owned, "Error refreshing inventory (querying owned items).");
			for (String data : owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST)) {
				inventory.addPurchase(new Purchase(data));
			}
			if (querySkuDetails) {
				// The skus are copied into an ArrayList, whatever kind of List the caller passed.
				Bundle details = InAppBillingService.getSkuDetails(packageName, new ArrayList<String>(skus));
				check(details, "Error refreshing inventory (querying prices of items).");
				for (String data : details.getStringArrayList(InAppBillingService.DETAILS_LIST)) {
					inventory.addSkuDetails(new SkuDetails(data));
				}
			}
		} catch (JSONException e) {
			throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.getMessage()));
		}
		return inventory;
	}

	private static void check(Bundle bundle, String message) throws IabException {
		// Bundle.getInt returns 0 when the key is absent, so a bundle without RESPONSE_CODE counts
		// as OK.
		int response = bundle.getInt(InAppBillingService.RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IabException(new IabResult(response, message));
		}
	}

	/** Opens the store's purchase screen for the sku; the listener hears how it ended. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String payload) {
		Bundle buy = InAppBillingService.getBuyIntent(packageName, sku, payload);
		int response = buy.getInt(InAppBillingService.RESPONSE_CODE);
		// On failure the listener hears at once with a null purchase. No screen is started and no
		// state is stored, so a later handleActivityResult returns false.
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
			return;
		}
		this.requestCode = requestCode;
		this.purchaseListener = listener;
		activity.startActivityForResult((Intent) buy.getParcelable(InAppBillingService.BUY_INTENT), requestCode);
	}

	/** Hands the purchase screen's answer to the waiting listener; false when it is not ours. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The answer is not ours when the code differs or no flow is pending, for example when the
		// same answer is delivered a second time.
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// The listener is cleared before it is called, so each flow reports exactly once.
		purchaseListener = null;
		// Missing data counts as an error. Data without the extra counts as OK, leaving resultCode
		// to decide.
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR
				: data.getIntExtra(InAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		// For example, RESULT_CANCELED with response 0 is reported as code 1, user cancelled,
		// while response 6 is reported as 6.
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(
					response != BILLING_RESPONSE_RESULT_OK ? response : BILLING_RESPONSE_RESULT_USER_CANCELED,
					"Purchase not made."), null);
			return true;
		}
		try {
			Purchase purchase = new Purchase(data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA));
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.getMessage()), null);
		}
		return true;
	}
}
