package com.nabby.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nabby.babyalarm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric as the host starts it, with the unit stand-in by the
 * phone. The unit connects and reports; this prints what the main screen shows and saves a
 * screenshot of it. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NabbyStart {

	private static final int[] TEXTS = { R.id.connecting_text, R.id.nabby_temp_textView, R.id.battery_level_text,
			R.id.nabby_timer_textView, R.id.volume_level_text, R.id.temp_status_textview };

	@Test
	public void start() throws Exception {
		NabbyUnit unit = new NabbyUnit("00:11:22:33:44:55", "Emma", 80, 21.5f);
		Host host = Host.start(unit);
		System.out.println("Before the unit is found:");
		print(host);
		host.until("the unit's status on the screen", () -> "80%".equals(text(host, R.id.battery_level_text)));
		host.until("the unit's name", () -> "Emma".equals(host.activity.getService().getDeviceName()));
		// The first-connect info is closed as a user would.
		host.activity.findViewById(R.id.ok_button).performClick();
		host.until("the info to close", () -> host.activity.findViewById(R.id.ok_button) == null);
		System.out.println("After the unit's status (battery 80%, 21.5 °C):");
		print(host);
		System.out.println("  (the unit reports " + host.activity.getService().getTemperature()
				+ " °C; the screen shows the temperature once the temperature alarm is bought)");

		View screen = host.activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		// Robolectric ends fades without a frame, so a closed dialog would still be drawn as fading.
		((ViewGroup) host.activity.findViewById(R.id.root_frame_layout)).clearDisappearingChildren();
		screen.draw(canvas);
		File file = new File("target/nabby-main-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
		host.stop();
	}

	private static String text(Host host, int id) {
		TextView view = (TextView) host.activity.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	private static void print(Host host) {
		for (int id : TEXTS) {
			TextView view = (TextView) host.activity.findViewById(id);
			if (view != null) {
				System.out.println("  " + host.app.getResources().getResourceEntryName(id) + ": \"" + view.getText()
						+ "\"" + (view.isShown() ? "" : " (hidden)"));
			}
		}
	}
}
