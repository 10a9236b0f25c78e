/*
 * Exercises what the bound service drives: temperature alarm dialogs, naming the baby,
 * sensitivity, the support mail, the menu's need for a link and timed listening. Each test stores
 * preferences first where the service reads them on connect. It then acts on views and waits with
 * host.until until the unit or the service reflects the change. The last test runs
 * AudioStreamPlayer on its own and captures the bytes it writes to Robolectric's shadow
 * AudioTrack.
 */
package com.obnefen.nabby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.nabby.babyalarm.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

/**
 * The menu, the alarm dialogs and listening, through the bound service.
 */
public class ServiceBinderTest extends Hosted {

	private boolean vibrating() {
		return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	@Test
	public void aTemperatureBeyondTheLimitsAlarmsUntilDismissed() {
		// The alarm is enabled before connect, so the first reading outside the limits is already
		// checked against it.
		AppPreferences.setTemperatureAlarmEnabled(true);
		connect(AppPreferences.SKU_TEMPERATURE);
		unit.setReadings(80, 25f);
		host.until("the temperature alarm", () -> activity.findViewById(R.id.alarm_text_body) != null);
		assertEquals("Temperature alarm", text(R.id.alarm_text_title));
		assertEquals("The temperature is 25.0°, outside the limits you set.", text(R.id.alarm_text_body));
		assertTrue(vibrating());
		assertTrue(service.repeatingAlarm instanceof RepeatingAlarmPlayer);

		// OK both stops the vibration and clears the service's repeatingAlarm.
		click(R.id.ok_button);
		host.until("the dialog to close", () -> activity.currentDialog == null);
		assertFalse(vibrating());
		assertNull(service.repeatingAlarm);
	}

	@Test
	public void theTemperatureAlarmStaysQuietWhileOffOrWithinTheLimits() {
		AppPreferences.setTemperatureAlarmEnabled(true);
		connect(AppPreferences.SKU_TEMPERATURE);
		// Readings are taken in turn: once the next one is in, the one before was checked.
		unit.setReadings(80, 24.5f);
		unit.setReadings(80, 24f);
		// Waiting on tempCelcius for the second value shows that the first was handled.
		host.until("the readings", () -> service.tempCelcius == 24f);
		// With the alarm off, 30° and 30.5° must not alarm; one second of idling gives any late
		// dialog time to show.
		AppPreferences.setTemperatureAlarmEnabled(false);
		unit.setReadings(80, 30f);
		unit.setReadings(80, 30.5f);
		host.until("the readings", () -> service.tempCelcius == 30.5f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(activity.currentDialog);
		assertFalse(vibrating());
	}

	@Test
	public void anUnnamedUnitGetsItsNameFromTheWelcomeDialog() {
		// An empty name leads, after the first-connect info, to the naming dialog with its welcome
		// group.
		start("", 80, 21.5f);
		host.until("the status", () -> "80%".equals(text(R.id.battery_level_text)));
		click(R.id.ok_button);
		host.until("the welcome dialog", () -> activity.findViewById(R.id.baby_name_edittext) != null);
		assertTrue(shown(R.id.welcome_group));
		((EditText) activity.findViewById(R.id.baby_name_edittext)).setText("Mia");
		click(R.id.ok_button);
		// The new name goes to the unit over the radio and is also cached in preferences.
		host.until("the name at the unit", () -> "Mia".equals(unit.getName()));
		assertEquals("Mia", AppPreferences.getCachedDeviceName());
	}

	@Test
	public void theMenuRenamesTheBabyButKeepsTheNameForBlankOrNabby() {
		connect();
		menu(R.id.menu_settings_baby_name);
		assertFalse(shown(R.id.welcome_group));
		assertEquals("Emma", ((EditText) activity.findViewById(R.id.baby_name_edittext)).getText().toString());
		((EditText) activity.findViewById(R.id.baby_name_edittext)).setText("Nabby");
		click(R.id.ok_button);
		host.until("the dialog to close", () -> activity.currentDialog == null);
		assertEquals("Emma", service.deviceName);
	}

	@Test
	public void theSensitivityChosenReachesTheUnit() {
		connect();
		menu(R.id.menu_settings_monitor_sensitivity);
		RadioGroup levels = (RadioGroup) activity.findViewById(R.id.monitor_sensitivity_radio_group);
		// The trigger level the unit reported at connect maps to the first button; choosing the
		// third sends 88, which the service then reports too.
		assertEquals(R.id.monitor_sensitivity_1, levels.getCheckedRadioButtonId());
		levels.check(R.id.monitor_sensitivity_3);
		click(R.id.ok_button);
		host.until("the level at the unit", () -> unit.getTriggerLevel() == 88);
		assertEquals(88, activity.getService().getSensitivity());
	}

	@Test
	public void theSupportPageMailsTheAppAndUnitVersions() {
		connect();
		menu(R.id.menu_support);
		click(R.id.support_email);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The support link starts a chooser whose EXTRA_INTENT holds the mail, with the app and
		// unit versions in its body.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@product-uk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: 1.0\nNabby version SW=3.2.1 HW=4\n"));
	}

	@Test
	public void theMenuNeedsALink() {
		start("Emma", 80, 21.5f);
		click(R.id.ok_button);
		host.until("the info to close", () -> activity.currentDialog == null);
		// With only the first-connect info closed, the settings button is expected to open
		// nothing.
		click(R.id.nabby_settings_button);
		assertNull(activity.currentDialog);
	}

	@Test
	public void listeningStreamsTheUnitsSoundForTheChosenTimeThenStops() {
		// The duration is stored before connect; the unit still streams after 59 seconds and stops
		// in the 60th.
		AppPreferences.setListenDuration(60);
		connect(AppPreferences.SKU_LISTEN);
		assertTrue(shown(R.id.nabby_listen_button));
		activity.listenButton.performClick();
		host.until("the unit's sound", () -> unit.isStreaming() && service.isPlaying && service.isListening);
		assertTrue(activity.getService().isAudioEnabled());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertTrue(unit.isStreaming());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		host.until("the sound to stop", () -> !unit.isStreaming());
		assertFalse(activity.listenButton.isChecked());
		assertFalse(service.isPlaying);
	}

	@Test
	public void theLoudestSamplesDecodeToTheTopOfSixteenBits() {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		// Each buffer the player writes to an AudioTrack is copied into pcm; finally removes the
		// listener so later tests do not collect into it.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> pcm.write(data, 0, data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			AudioStreamPlayer player = new AudioStreamPlayer("test", false);
			player.start();
			// A-law's top segment and mantissa, positive then negative
			player.write(new byte[] { 0x2A, (byte) 0xAA }, 0, 2, 1f);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
		// The output is read as 16-bit little-endian samples, in the order they were written.
		ByteBuffer samples = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(32256, samples.getShort());
		assertEquals(-32256, samples.getShort());
	}
}
