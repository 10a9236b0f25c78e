package com.obnefen.nabby;

import android.view.View;
import android.widget.TextView;

import com.nabby.babyalarm.R;
import com.nabby.host.Host;
import com.nabby.host.NabbyUnit;
import com.obnefen.view.AnimationState;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app as the host starts it, with the unit stand-in by the phone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Hosted {
	static final String ADDRESS = "00:11:22:33:44:55";

	NabbyUnit unit;
	Host host;
	NabbyActivity activity;
	NabbyService service;

	void start(String name, int battery, float celsius, String... bought) {
		unit = new NabbyUnit(ADDRESS, name, battery, celsius);
		// Products passed here count as already bought from the start.
		host = Host.start(unit, bought);
		activity = host.activity;
		service = host.service;
	}

	/**
	 * Starts with a unit named Emma and waits until its status shows, the first-connect info is
	 * closed, the face sleeps and the unit has told its name, versions and trigger level.
	 */
	void connect(String... bought) {
		start("Emma", 80, 21.5f, bought);
		host.until("the status", () -> "80%".equals(text(R.id.battery_level_text)));
		click(R.id.ok_button);
		host.until("the face to sleep", () -> activity.currentDialog == null
				&& activity.babyOverlay.getAnimationState() == AnimationState.ANIM_SLEEPING);
		// The unit answers the app's questions in turn; the trigger level comes last.
		host.until("the unit's replies", () -> service.triggerLevel != 0);
	}

	@After
	public void stopHost() {
		// The check is needed because a test can fail before start has run.
		if (host != null) host.stop();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * performClick runs the listeners directly, without a touch event.
	 */
	void click(int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * A missing view counts as not shown, so checks on a closed dialog never throw.
	 */
	boolean shown(int id) {
		View view = activity.findViewById(id);
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	/**
	 * Opens the menu and picks an entry; the entry's page opens once the menu has faded.
	 */
	void menu(int entry) {
		click(R.id.nabby_settings_button);
		// Waits for the entry to exist, because clicking before the menu is built would find
		// nothing.
		host.until("the menu", () -> activity.findViewById(entry) != null);
		click(entry);
		host.until("the menu to close", () -> activity.findViewById(entry) == null);
	}
}
