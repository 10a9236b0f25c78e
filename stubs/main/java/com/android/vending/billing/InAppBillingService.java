package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app store's in-app billing service, which can't be had here. It answers
 * unpaid: nothing is owned and a purchase screen it is asked for never completes a purchase.
 * Only a test's own call to markBought makes a product owned.
 */
public final class InAppBillingService {

	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	public static final String EXTRA_SKU = "sku";

	private static final Map<String, String> catalogue = new HashMap<String, String>();
	private static final List<String> bought = new ArrayList<String>();

	static {
		catalogue.put("all_in_one", "€4.99");
		catalogue.put("listen", "€1.99");
		catalogue.put("temperature_alarm", "€1.99");
		catalogue.put("timer_history", "€1.99");
	}

	public static InAppBillingService connect(Context context) {
		return new InAppBillingService();
	}

	public String getPrice(String sku) {
		return catalogue.get(sku);
	}

	public List<String> getPurchases() {
		synchronized (bought) {
			return new ArrayList<String>(bought);
		}
	}

	/**
	 * The intent for the store's purchase screen; no such screen exists here.
	 */
	public Intent getBuyIntent(String sku) {
		return new Intent(ACTION_PURCHASE).putExtra(EXTRA_SKU, sku);
	}

	/**
	 * For tests only: the store now reports the product as owned.
	 */
	public static void markBought(String sku) {
		synchronized (bought) {
			bought.add(sku);
		}
	}

	/**
	 * For tests only: forget all purchases.
	 */
	public static void reset() {
		synchronized (bought) {
			bought.clear();
		}
	}
}
