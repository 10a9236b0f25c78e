/*
 * Holds the app's settings and the state of in-app purchases in static members. Each setting is
 * read from NabbyApplication's shared preferences, and each setter commits its value at once.
 * Billing runs in a fixed order. initBilling starts a session with no owned products. IabUtil then
 * reports the store's inventory through setOwned, and the has*Access checks read that set.
 * Purchase calls go through only between unlockShop and disposeBilling.
 */
package com.obnefen.nabby;

import android.content.SharedPreferences;

import com.obnefen.nabby.billing.IabUtil;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The app's settings, kept in NabbyApplication's preferences, and the state of the in-app
 * purchases. Owned products are known only from the store's inventory, they are never stored.
 */
public class AppPreferences {

	public static final String SKU_ALL = "all_in_one";
	public static final String SKU_LISTEN = "listen";
	public static final String SKU_TEMPERATURE = "temperature_alarm";
	public static final String SKU_TIMER = "timer_history";

	/**
	 * The product ids the store last reported. setOwned replaces the whole set and initBilling
	 * empties it, so all has*Access calls return false until an inventory arrives.
	 */
	private static final Set<String> owned = new HashSet<String>();
	private static IabUtil iabUtil;
	/**
	 * Set by unlockShop and cleared by disposeBilling; purchase() checks it before starting a
	 * store flow.
	 */
	private static boolean shopUnlocked;

	private static SharedPreferences prefs() {
		return NabbyApplication.getPreferences();
	}

	private static void put(String key, String value) {
		// commit writes synchronously, so the value is stored before this returns.
		prefs().edit().putString(key, value).commit();
	}

	public static String getCachedDeviceName() {
		return prefs().getString("deviceName", null);
	}

	public static void setCachedDeviceName(String name) {
		put("deviceName", name);
	}

	public static String getPreferredDevice() {
		return prefs().getString("preferredDevice", null);
	}

	/**
	 * A null address clears the preference.
	 */
	public static void setPreferredDevice(String address) {
		put("preferredDevice", address);
	}

	/**
	 * Seconds to listen; 0 listens until turned off.
	 */
	public static int getListenDuration() {
		// 15 seconds when nothing has been stored yet.
		return prefs().getInt("listenDuration", 15);
	}

	public static void setListenDuration(int seconds) {
		prefs().edit().putInt("listenDuration", seconds).commit();
	}

	public static boolean isTemperatureAlarmEnabled() {
		return prefs().getBoolean("tempAlarm", false);
	}

	public static void setTemperatureAlarmEnabled(boolean enabled) {
		prefs().edit().putBoolean("tempAlarm", enabled).commit();
	}

	/**
	 * Limits are whole degrees Celsius.
	 */
	public static int getTemperatureAlarmLow() {
		// The defaults are 15 here and 25 for the high limit, used until the user stores a limit.
		return prefs().getInt("tempLow", 15);
	}

	public static void setTemperatureAlarmLow(int celsius) {
		prefs().edit().putInt("tempLow", celsius).commit();
	}

	public static int getTemperatureAlarmHigh() {
		return prefs().getInt("tempHigh", 25);
	}

	public static void setTemperatureAlarmHigh(int celsius) {
		prefs().edit().putInt("tempHigh", celsius).commit();
	}

	public static boolean hasVisitedHelp() {
		return prefs().getBoolean("helpVisited", false);
	}

	public static void setHelpEverVisited(boolean visited) {
		prefs().edit().putBoolean("helpVisited", visited).commit();
	}

	public static boolean hasVisitedStore() {
		return prefs().getBoolean("storeVisited", false);
	}

	public static void setStoreEverVisited(boolean visited) {
		prefs().edit().putBoolean("storeVisited", visited).commit();
	}

	public static boolean isUsLocale() {
		// Reads Locale.getDefault(), which ContextInitializer keeps in step with the context's
		// configuration.
		return "US".equals(Locale.getDefault().getCountry());
	}

	public static boolean isSimulated() {
		return prefs().getBoolean("simulated", false);
	}

	// --- in-app billing ---

	public static IabUtil initBilling(NabbyActivity activity) {
		// A new session drops the products of the last one, so no access is granted until the new
		// store connection reports its inventory.
		owned.clear();
		iabUtil = new IabUtil(activity);
		return iabUtil;
	}

	public static void disposeBilling() {
		// Cleared first, so purchase() does nothing from here until unlockShop is called again.
		shopUnlocked = false;
		if (iabUtil != null) {
			iabUtil.dispose();
		}
		iabUtil = null;
	}

	/**
	 * Lets the purchase calls through while the activity is in front; grants nothing.
	 */
	public static void unlockShop() {
		shopUnlocked = true;
	}

	private static void purchase(String sku) {
		// A purchase asked for while locked or without a billing session is dropped without
		// notice.
		if (shopUnlocked && iabUtil != null) {
			iabUtil.purchase(sku);
		}
	}

	public static void purchaseAll() {
		purchase(SKU_ALL);
	}

	public static void purchaseListen() {
		purchase(SKU_LISTEN);
	}

	public static void purchaseTemperature() {
		purchase(SKU_TEMPERATURE);
	}

	public static void purchaseTimer() {
		purchase(SKU_TIMER);
	}

	/**
	 * Called by IabUtil with the products the store reports as owned.
	 */
	public static synchronized void setOwned(Set<String> skus) {
		// Replaced, not merged: a product the store no longer reports loses its access at the next
		// refresh.
		owned.clear();
		owned.addAll(skus);
	}

	private static synchronized boolean hasAccess(String sku) {
		// Buying the all-in-one product opens every feature. For example, owned = {all_in_one}
		// makes the listen, temperature and timer checks all true.
		return owned.contains(sku) || owned.contains(SKU_ALL);
	}

	public static boolean hasListenAccess() {
		return hasAccess(SKU_LISTEN);
	}

	public static boolean hasTemperatureAccess() {
		return hasAccess(SKU_TEMPERATURE);
	}

	public static boolean hasTimerAccess() {
		return hasAccess(SKU_TIMER);
	}

	public static void setCachedPrice(String sku, String price) {
		// For example, SKU_LISTEN is stored under the key "price_listen", which getCachedPrice
		// reads back.
		put("price_" + sku, price);
	}

	private static String getCachedPrice(String sku) {
		return prefs().getString("price_" + sku, "");
	}

	public static String getCachedAllPrice() {
		return getCachedPrice(SKU_ALL);
	}

	public static String getCachedListenPrice() {
		return getCachedPrice(SKU_LISTEN);
	}

	public static String getCachedTemperaturePrice() {
		return getCachedPrice(SKU_TEMPERATURE);
	}

	public static String getCachedTimerPrice() {
		return getCachedPrice(SKU_TIMER);
	}
}
