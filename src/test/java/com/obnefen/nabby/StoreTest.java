/*
 * Checks the main screen, the help link and the four store tabs: locking and prices, temperature
 * limits, the timer history, listen durations and buying. Tabs are switched by clicking children
 * of the tab bar. The tab on show is found from which of the four tagged fragments is attached.
 * The timer tests put a day-old period into the history before the list first loads. The purchase
 * test feeds the activity the same result twice and marks the product owned at the billing service
 * in between.
 */
package com.obnefen.nabby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.nabby.babyalarm.R;
import com.obnefen.view.AnimationState;
import com.obnefen.view.PagedScrollView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;

/**
 * The main screen, help and the store page with its four tabs.
 */
public class StoreTest extends Hosted {

	/**
	 * Clicks the tab bar child at index (tests use 1 timer, 2 listen, 3 buy all) and waits until
	 * tab_content exists.
	 */
	private void tab(int index) {
		((ViewGroup) activity.findViewById(R.id.tab_bar_container)).getChildAt(index).performClick();
		host.until("the tab", () -> activity.findViewById(R.id.tab_content) != null);
	}

	/**
	 * Returns the first tag in array order whose fragment is found and not detached, or null when
	 * none is.
	 */
	private String currentTab() {
		for (String tag : new String[] { "temperature", "timer", "listen", "buy_all" }) {
			Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
			if (fragment != null && !fragment.isDetached()) return tag;
		}
		return null;
	}

	/**
	 * Presses at the stepper's left edge (x 0) to step down or its right edge (width − 1) to step
	 * up, with down and up at the same point.
	 */
	private void step(int stepperId, boolean up) {
		View stepper = activity.findViewById(stepperId);
		float x = up ? stepper.getWidth() - 1 : 0;
		stepper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
		stepper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
	}

	@Test
	public void theFirstStartShowsTheMainScreenTheFourTabsAndTheFirstConnectInfo() {
		start("Emma", 80, 21.5f);
		assertEquals(4, ((ViewGroup) activity.findViewById(R.id.tab_bar_container)).getChildCount());
		assertEquals("temperature", currentTab());
		assertTrue(shown(R.id.connecting_text));
		assertEquals("Connecting to Nabby…", text(R.id.connecting_text));
		assertTrue(shown(R.id.help_hint));
		assertEquals(AnimationState.ANIM_CONNECTING, activity.babyOverlay.getAnimationState());
		assertNotNull(activity.currentDialog);
		assertNotNull(activity.findViewById(R.id.ok_button));
	}

	@Test
	public void thePagerGoesToTheAskedPageAndWithoutPagesASwipeStaysPut() {
		start("Emma", 80, 21.5f);
		// goToPage jumps straight to an index, and the pager reports that index.
		activity.tabScroller.goToPage(1);
		assertEquals(1, activity.tabScroller.getCurrentPageIndex());

		// A pager with no pages: a swipe from x 400 to 0 must leave it at index 0.
		PagedScrollView empty = new PagedScrollView(activity);
		empty.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 1, 0));
		empty.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 1, 0));
		assertEquals(0, empty.getCurrentPageIndex());
	}

	@Test
	public void helpOpensThePageForTheDevicesLanguage() {
		start("Emma", 80, 21.5f);
		click(R.id.nabby_info_button);
		// The started intent carries the help page for the device's language; opening help also
		// hides the hint and is remembered.
		assertEquals("http://www.product-uk.example/help", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(shown(R.id.help_hint));
		assertTrue(AppPreferences.hasVisitedHelp());
	}

	@Test
	@Config(qualifiers = "de")
	public void helpInGerman() {
		start("Emma", 80, 21.5f);
		click(R.id.nabby_info_button);
		assertEquals("http://www.product-de.example/hilfe", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void withoutThePurchasesTheTabsLookLockedAndShowTheirPrices() {
		connect();
		// An alpha of 0.2 marks a locked tab's settings, and the delta of 0 asks for that exact
		// float.
		assertEquals(0.2f, activity.findViewById(R.id.temp_store_settingsView).getAlpha(), 0);
		assertTrue(shown(R.id.temp_buy_view));
		assertEquals("€1.99", text(R.id.temp_buy_text_price));
		// Without the product the status holds only the degree sign and the main temperature text
		// stays hidden.
		assertEquals("°", text(R.id.temp_status_textview));
		assertFalse(shown(R.id.nabby_temp_textView));
		tab(1);
		assertEquals(0.2f, activity.findViewById(R.id.timer_listview).getAlpha(), 0);
		assertTrue(shown(R.id.timer_buy_view));
		tab(2);
		assertEquals(0.2f, activity.findViewById(R.id.listen_settings_view).getAlpha(), 0);
		assertTrue(shown(R.id.listen_buy_view));
		assertFalse(shown(R.id.nabby_listen_button));
	}

	@Test
	public void theTemperatureTabSwitchesTheAlarmAndClampsTheLimits() {
		// The low limit starts at 24; two up steps leave it at 25 and a down step leaves the high
		// limit at 25, so the limits are expected to meet, not cross.
		AppPreferences.setTemperatureAlarmLow(24);
		connect(AppPreferences.SKU_TEMPERATURE);
		assertEquals(1f, activity.findViewById(R.id.temp_store_settingsView).getAlpha(), 0);
		assertFalse(shown(R.id.temp_buy_view));
		assertEquals("71°", text(R.id.temp_status_textview));

		click(R.id.temp_alarm_state_on);
		assertTrue(AppPreferences.isTemperatureAlarmEnabled());
		step(R.id.temp_stepper_lower, true);
		step(R.id.temp_stepper_lower, true);
		assertEquals(25, AppPreferences.getTemperatureAlarmLow());
		// 25 × 9/5 + 32 = 77, shown in Fahrenheit under the default locale.
		assertEquals("77°", text(R.id.temp_lower_limit));
		step(R.id.temp_stepper_upper, false);
		assertEquals(25, AppPreferences.getTemperatureAlarmHigh());
		step(R.id.temp_stepper_upper, true);
		assertEquals(26, AppPreferences.getTemperatureAlarmHigh());
		click(R.id.temp_alarm_state_off);
		assertFalse(AppPreferences.isTemperatureAlarmEnabled());
	}

	/**
	 * The timer tab with the running period and one of the day before.
	 */
	private ListView timerTabWithAnOlderPeriod() {
		start("Emma", 80, 21.5f, AppPreferences.SKU_TIMER);
		// The entry is inserted as soon as the storage exists, before the list first loads;
		// 86400000 ms is one day back and 90 minutes shows as 01:30.
		host.until("the history", () -> service.timerStorage != null);
		service.timerStorage.insertEntry(new Date(System.currentTimeMillis() - 86400000L), 90);
		host.until("the status", () -> "80%".equals(text(R.id.battery_level_text)));
		click(R.id.ok_button);
		tab(1);
		ListView list = (ListView) activity.findViewById(R.id.timer_listview);
		// Two rows: the running period and the inserted one.
		host.until("the periods", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		return list;
	}

	@Test
	public void theTimerTabListsThePeriodsMarksTheRunningOneAndDeletesOnLongPress() {
		ListView list = timerTabWithAnOlderPeriod();
		ListAdapter periods = list.getAdapter();
		View running = periods.getView(0, null, list);
		// The running row has no end yet, so its start time ends with " -".
		assertTrue(((TextView) running.findViewById(R.id.timer_history_row_starttime)).getText().toString().endsWith(" -"));
		View older = periods.getView(1, null, list);
		assertEquals("01:30", ((TextView) older.findViewById(R.id.timer_history_row_duration)).getText().toString());
		assertTrue(older.findViewById(R.id.timer_history_row_day_header).getVisibility() == View.VISIBLE);
		// The running row is disabled, which keeps it out of the long-press delete.
		assertFalse(periods.isEnabled(0));

		// The long press goes straight to the listener, and OK then confirms the delete in the
		// dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, older, 1, periods.getItemId(1));
		click(R.id.ok_button);
		host.until("the period to go", () -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void leavingTheTimerTabWhileAPeriodIsDeletedKeepsTheApp() throws InterruptedException {
		ListView list = timerTabWithAnOlderPeriod();
		// The view passed is null, so the listener must work from the position and id alone.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getAdapter().getItemId(1));
		click(R.id.ok_button);
		// The delete ends off the main thread and leaves the list's refresh to the main thread.
		while (Thread.getAllStackTraces().keySet().stream()
				.anyMatch(thread -> thread.getClass().getSimpleName().equals("DeleteEntryThread"))) {
			Thread.sleep(10);
		}
		((ViewGroup) activity.findViewById(R.id.tab_bar_container)).getChildAt(0).performClick();
		host.until("the temperature tab", () -> "temperature".equals(currentTab()));
		assertEquals(1, service.timerStorage.queryHistory().getCount());
	}

	@Test
	public void theListenTabStoresHowLongToListen() {
		connect(AppPreferences.SKU_LISTEN);
		tab(2);
		assertFalse(shown(R.id.listen_buy_view));
		ListView options = (ListView) activity.findViewById(R.id.listen_store_listview);
		// Four durations: the third stores 15 minutes as 900 seconds and the fourth stores 0.
		assertEquals(4, options.getAdapter().getCount());
		options.performItemClick(null, 2, 2);
		assertEquals(15 * 60, AppPreferences.getListenDuration());
		options.performItemClick(null, 3, 3);
		assertEquals(0, AppPreferences.getListenDuration());
	}

	@Test
	public void buyingStaysUnpaidUntilTheStoreOwnsTheProductThenAllUnlocks() {
		connect();
		tab(3);
		assertEquals("€4.99", text(R.id.buy_all_buy_text_price));
		click(R.id.buy_all_buy_button);
		ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(InAppBillingService.ACTION_PURCHASE, purchase.intent.getAction());
		assertEquals(AppPreferences.SKU_ALL, purchase.intent.getStringExtra(InAppBillingService.EXTRA_SKU));

		// The first RESULT_OK arrives while nothing is owned and must unlock nothing; only the
		// second, after markBought, unlocks every product.
		shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, new Intent());
		assertFalse(AppPreferences.hasListenAccess());
		assertTrue(activity.findViewById(R.id.buy_all_buy_button) != null);

		InAppBillingService.markBought(AppPreferences.SKU_ALL);
		shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, new Intent());
		assertTrue(AppPreferences.hasListenAccess() && AppPreferences.hasTemperatureAccess() && AppPreferences.hasTimerAccess());
		// After the unlock the listen tab is on show and the buy-all tab is disabled.
		host.until("the listen tab", () -> "listen".equals(currentTab()));
		assertFalse(((ViewGroup) activity.findViewById(R.id.tab_bar_container)).getChildAt(3).isEnabled());
		assertTrue(shown(R.id.nabby_temp_textView));
	}
}
