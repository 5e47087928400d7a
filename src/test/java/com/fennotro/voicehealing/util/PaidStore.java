package com.fennotro.voicehealing.util;

/**
 * Test-only access to the billing stand-in's store: it gives the user an owned purchase, which
 * nothing outside the tests can do.
 */
public class PaidStore {
	public static void own(String sku) {
		IabHelper.OWNED.purchases.put(sku, new Purchase(""));
	}

	public static void clear() {
		IabHelper.OWNED.purchases.clear();
	}
}
