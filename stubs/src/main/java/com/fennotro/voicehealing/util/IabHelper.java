/*
 * Stand-in for the Google Play in-app billing helper: no billing service can be reached here. It
 * answers as the store does for a user who has bought nothing: setup succeeds, the inventory owns
 * nothing and a purchase flow fails. Only code in this package (the tests' alone) can give the
 * store an owned purchase through OWNED.
 */
package com.fennotro.voicehealing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * What the store holds for this user; empty unless a test fills it.
	 */
	static final Inventory OWNED = new Inventory();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLog = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	private void logDebug(String msg) {
		if (debugLog) Log.d("IabHelper", msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
		logDebug("Querying owned items.");
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), OWNED);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Purchase of " + sku + " asked for; no billing service here.");
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), null);
			}
		});
	}

	/**
	 * No purchase screen is ever started, so no activity result is the helper's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
