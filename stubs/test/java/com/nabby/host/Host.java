package com.nabby.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.vending.billing.InAppBillingService;
import com.nabby.babyalarm.R;
import com.obnefen.nabby.NabbyActivity;
import com.obnefen.nabby.NabbyService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a start under Robolectric, what Android itself does on a phone: creates the
 * service and hands out its binder, switches Bluetooth on, starts NabbyActivity, gives the baby face
 * its surface and runs the main thread while the unit stand-in plays the radio.
 */
public final class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final NabbyUnit unit;
	public final ServiceController<NabbyService> serviceController;
	public final NabbyService service;
	public final ActivityController<NabbyActivity> controller;
	public final NabbyActivity activity;
	private final SurfaceHolder surface;
	private boolean paused;

	private Host(NabbyUnit unit, String... bought) {
		this.unit = unit;
		InAppBillingService.reset();
		for (String sku : bought) {
			InAppBillingService.markBought(sku);
		}
		// A phone that has been up for a while: the service's start-up windows have passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		BluetoothAdapter.getDefaultAdapter().enable();
		serviceController = Robolectric.buildService(NabbyService.class, new Intent(app, NabbyService.class)).create();
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NabbyService.class),
				service.onBind(null));
		controller = Robolectric.buildActivity(NabbyActivity.class).setup();
		activity = controller.get();
		SurfaceView face = (SurfaceView) activity.findViewById(R.id.nabby_baby_overlay);
		surface = face.getHolder();
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) surface).getCallbacks()) {
			callback.surfaceCreated(surface);
			callback.surfaceChanged(surface, PixelFormat.RGBA_8888, metrics.widthPixels, metrics.heightPixels);
		}
	}

	/**
	 * Starts the app; the products a test names are bought at the store stand-in.
	 */
	public static Host start(NabbyUnit unit, String... bought) {
		return new Host(unit, bought);
	}

	/**
	 * Runs the main thread and the radio until the condition holds; fails after 20 seconds.
	 */
	public void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			unit.serveRadio();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The user leaves the screen (home key); the service goes on.
	 */
	public void pause() {
		controller.pause();
		paused = true;
	}

	public void resume() {
		controller.resume();
		paused = false;
	}

	/**
	 * Closes the screen and the service as Android would when the test ends.
	 */
	public void stop() {
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) surface).getCallbacks()) {
			callback.surfaceDestroyed(surface);
		}
		if (!paused) controller.pause();
		controller.stop().destroy();
		serviceController.destroy();
		unit.dropLink();
	}
}
