/*
 * Two sku-keyed maps, filled by IabHelper.queryInventory and read by callers. Getters return null
 * for a sku that was never added.
 */
package com.zentetor.mustache.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * What the store holds for this app: the purchases made and the details of the asked skus.
 */
public class Inventory {

	/**
	 * Adding a second entry for the same sku replaces the first.
	 */
	private final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return details.get(sku);
	}

	/**
	 * Package-private, so only the iab package can fill an inventory.
	 */
	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	void addSkuDetails(SkuDetails skuDetails) {
		details.put(skuDetails.getSku(), skuDetails);
	}
}
