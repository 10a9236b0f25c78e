package com.obnefen.nabby.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;
import com.obnefen.nabby.AppPreferences;
import com.obnefen.nabby.DebugConfig;
import com.obnefen.nabby.NabbyActivity;

import java.util.HashSet;

/**
 * The app's side of in-app billing: connects to the store, reads the owned products and the
 * prices into AppPreferences and starts the store's purchase flow.
 */
public class IabUtil {

	private static final int PURCHASE_REQUEST = 10001;
	private static final String[] SKUS = { AppPreferences.SKU_ALL, AppPreferences.SKU_LISTEN,
			AppPreferences.SKU_TEMPERATURE, AppPreferences.SKU_TIMER };

	private final NabbyActivity activity;
	private InAppBillingService store;

	public IabUtil(NabbyActivity activity) {
		this.activity = activity;
		store = InAppBillingService.connect(activity);
	}

	/**
	 * Reads the owned products and the prices, then refreshes the store tabs.
	 */
	public void refreshInventory() {
		if (store == null) return;
		// The store's current list is copied into a fresh set on every refresh, so ownership
		// always comes from the store.
		AppPreferences.setOwned(new HashSet<String>(store.getPurchases()));
		for (String sku : SKUS) {
			String price = store.getPrice(sku);
			// A missing price keeps the cached one rather than clearing it.
			if (price != null) AppPreferences.setCachedPrice(sku, price);
		}
		activity.refreshTabs();
	}

	public void purchase(String sku) {
		if (DebugConfig.debugLogging) Log.d("IabUtil", "purchase " + sku);
		if (store != null) {
			activity.startActivityForResult(store.getBuyIntent(sku), PURCHASE_REQUEST);
		}
	}

	/**
	 * Handles the store's answer to a purchase; only what the store then reports as owned counts.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are left for the caller.
		if (requestCode != PURCHASE_REQUEST) return false;
		if (DebugConfig.debugLogging) Log.d("IabUtil", "purchase result " + resultCode);
		// Any other result, such as a cancel, leaves ownership as it was.
		if (resultCode == Activity.RESULT_OK) refreshInventory();
		return true;
	}

	public void dispose() {
		// Afterwards refreshInventory and purchase do nothing, since both check store for null.
		store = null;
	}
}
