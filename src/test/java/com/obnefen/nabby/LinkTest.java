/*
 * Drives the app end to end, one scenario per test. Each test starts or connects a unit, then
 * changes what the unit reports or does: readings, crying, a dropped link or switching off. It
 * then lets host.until serve the radio and run the main thread until the screen, the service's
 * fields or the notifications show the expected result. Fixed waits use the main looper's idleFor,
 * which moves Robolectric's clock so minute-long timers fire at once. The private helpers read
 * vibration, the newest notification's title and the count of stored monitoring periods.
 */
package com.obnefen.nabby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.nabby.babyalarm.R;
import com.nabby.host.UnitSocketShadow;
import com.obnefen.view.AnimationState;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/**
 * Finding the unit, its status and alarms, the link's loss, turning off and the background.
 */
public class LinkTest extends Hosted {

	/**
	 * True while the activity's shadow vibrator reports a vibration, so a test can see an alarm
	 * buzz and a dismissal stop it.
	 */
	private boolean vibrating() {
		return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	/**
	 * Returns the title of the last entry in the shadow manager's list, or null when nothing has
	 * been posted.
	 */
	private String lastNotification() {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		return all.isEmpty() ? null : all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	/**
	 * Counts the rows in the service's period history; a connect with the timer product leaves one
	 * row, the running period.
	 */
	private int periods() {
		return service.timerStorage.queryHistory().getCount();
	}

	@Test
	@Config(qualifiers = "en-rGB")
	public void theFoundUnitConnectsAndItsStatusShows() {
		connect(AppPreferences.SKU_TEMPERATURE, AppPreferences.SKU_TIMER);
		assertEquals(ADDRESS, AppPreferences.getPreferredDevice());
		assertEquals("21.5°", text(R.id.nabby_temp_textView));
		assertEquals("00:00", text(R.id.nabby_timer_textView));
		// One period: the one this connection started.
		assertEquals(1, periods());
		assertFalse(shown(R.id.chargingBatteryIndicator));

		// A level of 128 + 90 = 218 is expected to show both the charging indicator and 90%.
		unit.setReadings(128 + 90, 22f);
		host.until("charging", () -> shown(R.id.chargingBatteryIndicator));
		assertEquals("90%", text(R.id.battery_level_text));
	}

	@Test
	public void inTheUsLocaleTheTemperatureIsInFahrenheit() {
		connect(AppPreferences.SKU_TEMPERATURE);
		// 21.5 × 9/5 + 32 = 70.7, shown rounded as 71° under the default locale.
		assertEquals("71°", text(R.id.nabby_temp_textView));
	}

	@Test
	public void cryingShowsTheCryingFaceUntilItEnds() {
		connect();
		unit.cry(true);
		// The crying state reaches the app over the radio, so the face, the alarm button,
		// vibration and playback are checked only after until has served it.
		host.until("the crying face", () -> activity.babyOverlay.getAnimationState() == AnimationState.ANIM_CRYING);
		assertTrue(shown(R.id.alarm_button));
		assertTrue(vibrating());
		assertTrue(service.isPlaying);

		unit.cry(false);
		host.until("the face to sleep again", () -> activity.babyOverlay.getAnimationState() == AnimationState.ANIM_SLEEPING);
		assertFalse(service.isPlaying);
		assertFalse(vibrating());
	}

	@Test
	public void lowBatteryShowsTheHoursLeftAndFiveAndBelowRunsTheFullAlarm() {
		connect();
		// 20% opens a dialog with the hours left but sets no repeating alarm; 5% is expected to
		// start the full alarm.
		unit.setReadings(20, 21.5f);
		host.until("the battery dialog", () -> activity.findViewById(R.id.alarm_text_body) != null);
		assertEquals("Low battery", text(R.id.alarm_text_title));
		assertEquals("Battery at 20%, about 10 hours left.", text(R.id.alarm_text_body));
		assertNull(service.repeatingAlarm);

		// A reading in the same bucket does not alarm again
		click(R.id.ok_button);
		host.until("the dialog to close", () -> activity.currentDialog == null);
		unit.setReadings(19, 21.5f);
		unit.setReadings(18, 21.5f);
		host.until("the readings", () -> "18%".equals(text(R.id.battery_level_text)));
		// One more second gives any dialog queued by the 19% and 18% readings time to appear
		// before the test asserts that none did.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(activity.currentDialog);

		unit.setReadings(5, 21.5f);
		host.until("the full alarm", () -> service.repeatingAlarm instanceof RepeatingAlarmPlayer);
		assertTrue(vibrating());
	}

	@Test
	public void aDroppedLinkAlarmsSearchesAndResumesThePeriod() {
		connect(AppPreferences.SKU_TIMER);
		// Seventy seconds pass before the drop, so the period holds a full minute that the resumed
		// period then shows as 00:01.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
		unit.dropLink();
		host.until("the connection-lost dialog", () -> activity.connectionLostDialog != null);
		assertTrue(service.repeatingAlarm instanceof RepeatingAlarmPlayer);
		assertTrue(vibrating());

		host.until("the unit again", () -> activity.isServiceConnected() && "80%".equals(text(R.id.battery_level_text)));
		host.until("the dialog to close", () -> activity.findViewById(R.id.ok_button) == null);
		// Still one period, so reconnecting resumes the running period instead of adding a row.
		assertEquals(1, periods());
		assertEquals("00:01", text(R.id.nabby_timer_textView));
	}

	@Test
	public void aLinkLostInItsFirstMinuteStartsAPeriodThatCountsOnItsReturn() {
		connect(AppPreferences.SKU_TIMER);
		// The link drops right after connecting, inside the period's first minute; the 70 seconds
		// pass only after the unit is back.
		unit.dropLink();
		host.until("the unit again", () -> activity.isServiceConnected() && activity.findViewById(R.id.ok_button) == null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
		// A fresh reading is expected to refresh the timer display once the clock has moved.
		unit.setReadings(80, 21.5f);
		host.until("the minute", () -> "00:01".equals(text(R.id.nabby_timer_textView)));
		android.database.Cursor history = service.timerStorage.queryHistory();
		assertTrue(history.moveToFirst());
		// Column 2 of the first history row reads 1, matching the 00:01 on screen.
		assertEquals(1, history.getInt(2));
	}

	@Test
	public void aConnectThatFindsNoUnitClosesItsSocket() {
		// refused is static, so sockets left by earlier tests are cleared before index 0 is
		// checked.
		UnitSocketShadow.refused.clear();
		// The remembered address differs from ADDRESS, so the app's first connect targets a unit
		// that is not there.
		AppPreferences.setPreferredDevice("00:11:22:33:44:66");
		start("Emma", 80, 21.5f);
		host.until("the remembered unit's socket to close",
				() -> !UnitSocketShadow.refused.isEmpty() && UnitSocketShadow.refused.get(0).isClosed());
	}

	@Test
	public void turningOffFromTheMenuShowsTheTurnedOffScreenAndClosesThePeriod() {
		connect(AppPreferences.SKU_TIMER);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
		menu(R.id.menu_turn_off);
		host.until("the turned-off screen", () -> activity.findViewById(R.id.collected_layout) == null);
		assertTrue(unit.isPoweredOff());
		// The service counts as unconnected at once, while the unit's link closes only in a later
		// turn of the radio.
		assertFalse(service.connected);
		host.until("the link to close", () -> !unit.isLinked());
		android.database.Cursor history = service.timerStorage.queryHistory();
		history.moveToFirst();
		assertEquals(1, history.getInt(2));
	}

	@Test
	public void inTheBackgroundMonitoringGoesOnAndAlarmsBecomeNotifications() {
		connect(AppPreferences.SKU_TIMER);
		// pause leaves the service running, and its foreground notification shows it went on in
		// the background.
		host.pause();
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		unit.cry(true);
		host.until("the crying notification", () -> "Emma: the baby is crying".equals(lastNotification()));
		// The cry ends before the link drops, because the next wait reads only the newest title.
		unit.cry(false);

		unit.dropLink();
		host.until("the connection-lost notification", () -> "Connection to Nabby lost".equals(lastNotification()));
		assertTrue(vibrating());
	}

	@Test
	public void theUnitSwitchedOffInTheBackgroundTellsTheTimeMonitored() {
		connect(AppPreferences.SKU_TIMER);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
		host.pause();
		unit.switchOff();
		host.until("the monitor-off notification", () -> "Nabby is turned off".equals(lastNotification()));
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The text comes from the first notification in the shadow's list; the 70 seconds idled
		// above make up its single minute.
		assertEquals("Emma was monitored for 0 hours and 1 minute.", shadowOf(manager).getAllNotifications().get(0)
				.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void anUnusedServiceStopsItself() {
		start("Emma", 80, 21.5f);
		host.pause();
		// onUnbind is called on the service directly, and 31 seconds later the service is expected
		// to have stopped itself.
		service.onUnbind(new Intent(activity, NabbyService.class));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void theVolumeKeysUpdateTheVolumeBar() {
		connect();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int stream = AudioStreamPlayer.getStreamType();
		int max = audio.getStreamMaxVolume(stream);
		// The stream is set to its maximum before the volume-up release; the bar is expected to
		// read Vol. 16 with the silent label hidden.
		audio.setStreamVolume(stream, max, 0);
		activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		// 100 ms lets the activity's posted volume refresh run before the text is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("Vol. 16", text(R.id.volume_level_text));
		assertTrue(shown(R.id.customViewVolumeBar));
		assertFalse(shown(R.id.silent_status_textview));
	}
}
