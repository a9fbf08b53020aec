package com.zentetor.mustache.domain;

/**
 * The in-app products, by their store sku.
 */
public enum Purchases {
	/**
	 * getSku returns this string, which is the sku passed to the billing calls.
	 */
	REMOVE_ADS("remove.ads");

	private final String sku;

	private Purchases(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
