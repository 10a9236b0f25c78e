/*
 * Shows the state of a monitoring device reached through a bound NabbyService: a baby animation,
 * temperature, timer, battery and volume readouts, alarms, a settings menu and a two-page scroller
 * with feature tabs. Views are inflated lazily on the first onResume, and the contentInflated flag
 * guards most view updates before that. The service is started and bound in onResume and released
 * in onPause. While bound, it calls back through NabbyEventListener methods such as setStatus,
 * setCrying and setConnected, several of which store values and hand view work to the UI thread
 * through runOnUiThread or the handler. Billing is set up in onCreate, gets the first look at
 * activity results and is disposed in onDestroy.
 */
package com.obnefen.nabby;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.nabby.babyalarm.R;
import com.obnefen.common.setup.ContextInitializer;
import com.obnefen.nabby.billing.IabUtil;
import com.obnefen.nabby.fragment.BuyAllFragment;
import com.obnefen.nabby.fragment.IssueWorkaroundFragment;
import com.obnefen.nabby.fragment.ListenStoreFragment;
import com.obnefen.nabby.fragment.TempStoreFragment;
import com.obnefen.nabby.fragment.TimerHistoryFragment;
import com.obnefen.view.IndicatorButton;
import com.obnefen.view.NabbyBabyBackground;
import com.obnefen.view.PagedScrollView;
import com.obnefen.view.RectangleView;
import com.obnefen.view.TabManager;

import java.text.DecimalFormat;
import java.util.Locale;

public class NabbyActivity extends FragmentActivity implements NabbyEventListener {
	private final static String TAG = "NabbyActivity";
	private final static String BUG_NUMBER_19917 = "https://code.google.com/p/android/issues/detail?id=19917";

	/**
	 * Candidate volume-control streams in order of preference; onCreate keeps the first one that
	 * setVolumeControlStream accepts without throwing.
	 */
	private static int[] volumeStreams = {AudioManager.STREAM_ALARM, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM};

	private int state = 1;
	
	/**
	 * Raw battery value from setStatus: above 127 means charging, and the low 7 bits hold the
	 * level; -1 until the first status arrives.
	 */
	private int batteryLevel = -1;
	/**
	 * NaN until the first status arrives, which formatTemperature renders as "-°".
	 */
	private float temperature = Float.NaN;
	/**
	 * Stays 0 if no default display is available in setupViews.
	 */
	private float refreshRate = 0;
	
	private ImageButton alarmButton;
	private TextView alarmText;
	
	
	private final View.OnClickListener alarmClickListener = new PowerOffClickListener(this);
	
	ToggleButton listenButton;
	private boolean listening;

	boolean firstRun = false;

	OverlayDialog connectionLostDialog;
	Runnable pendingHint = null;

	Runnable searchRunnable;
	private TabManager tabManager;
	PagedScrollView tabScroller;

	NabbyBabyBackground babyOverlay;
	NabbyServiceBinder service;
	Handler handler;
	OverlayDialog currentDialog;
	
	private IabUtil iabUtil;
	private NabbyContentObserver settingsObserver;
	/**
	 * Timer value in seconds, as updateTimer splits it with /60 and %60.
	 */
	private int timerValue;
	/**
	 * Captured in onCreate so setupTabScroller can give each page exactly one screen of width.
	 */
	private int screenWidth;

	private final ServiceConnection serviceConnection = new NabbyServiceConnection(this);
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes only this marker string under the key "bug19917".
		outState.putString("bug19917", BUG_NUMBER_19917);
	}
	
	@Override
	public void onAttachedToWindow() {
		if (DebugConfig.debugLogging) Log.d(TAG, "onAttachedToWindow()");
		super.onAttachedToWindow();

		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
		// RGBA_8888 is set on every version; the dither flag is added only on older releases.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){ // Dithering is only requested below API 17.
			window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (DebugConfig.debugLogging) Log.d(TAG, "onCreate()");

		// Read before any views exist, because setupViews, run later from onResume, sizes the
		// scroller pages from it.
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		
		// Created on the main thread, so every runnable posted to it (volume refresh, hints,
		// alarms) runs on the UI thread whatever thread posted it.
		handler = new Handler();
		
		ContextInitializer.apply(this);
		super.onCreate(savedInstanceState);
		ContextInitializer.apply(this);

		// -- Use the first stream that can be set as volume control stream.
		for (int stream : volumeStreams) {
			try {
				setVolumeControlStream(stream);
				break;
			} catch (Exception e) {
			}
		}
		// Whichever stream was accepted also becomes the playback stream, so updateVolume reads
		// the same stream the user adjusts with the volume keys.
		AudioStreamPlayer.setStreamType(getVolumeControlStream());

		// Billing is disposed again in onDestroy; onActivityResult and onResume dereference
		// iabUtil and rely on this call having run.
		iabUtil = AppPreferences.initBilling(this);

		settingsObserver = new NabbyContentObserver(this, new Handler());
		// Observes all of Settings.System, descendants included; the matching unregister is in
		// onDestroy.
		getApplicationContext().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, settingsObserver);

		firstRun = false;
		
	}

	/**
	 * Set once setupViews has inflated the main layout; view-touching methods such as
	 * updateVolume, refreshTabs and updateConnectingText check it so they do nothing before
	 * inflation.
	 */
	boolean contentInflated = false;
	/**
	 * Inflates the main screen and wires its buttons, the paged scroller and the four tabs;
	 * onResume calls it only while contentInflated is false.
	 */
	protected void setupViews() {
		setContentView(R.layout.mainscreen_layout);
		contentInflated = true;

		View slideToStoreHint = findViewById(R.id.slide_to_store_hint);
		slideToStoreHint.setVisibility(View.GONE);

		View helpHint = findViewById(R.id.help_hint);
		helpHint.setVisibility(View.GONE);
		// The help hint stays hidden once help has been visited.
		if (!AppPreferences.hasVisitedHelp()) ViewAnimations.show(helpHint);

		final Display display = getWindowManager().getDefaultDisplay();
		if (null != display) refreshRate = display.getRefreshRate();
		
		if (DebugConfig.debugLogging) Log.d(TAG, "Got refreshRate=" + refreshRate);
		
		babyOverlay = (NabbyBabyBackground) findViewById(R.id.nabby_baby_overlay);
		babyOverlay.setRefreshRate(refreshRate);
		babyOverlay.clearAnimationState();
		// Builds the two-page scroller and hands it to the overlay.
		babyOverlay.setScrollView(setupTabScroller());

		findViewById(R.id.nabby_settings_button).setOnClickListener(new MenuButtonClickListener(this));

		alarmButton = (ImageButton)findViewById(R.id.alarm_button);
		alarmButton.setVisibility(View.GONE);
		alarmButton.setOnClickListener(alarmClickListener);

		alarmText = (TextView)findViewById(R.id.alarm_text);
		alarmText.setVisibility(View.GONE);

		listenButton = (ToggleButton)findViewById(R.id.nabby_listen_button);
		listenButton.setOnCheckedChangeListener(new ListenToggleListener(this));

		// -- Help button --------------------------------------------
		findViewById(R.id.nabby_info_button).setOnClickListener(new HelpHintClickListener(this));

		// -- Setup fragment tabs ------------------------------------
		tabManager = new TabManager(this, R.id.tab_content, R.id.tab_bar_container);

		final LinearLayout tabContainer = tabManager.getTabContainer();
		// The tags "temperature", "timer", "listen" and "buy_all" are looked up again by string in
		// refreshTabs, so a renamed tag must be changed there too.
		tabManager.addTab("temperature", TempStoreFragment.class, null, createTabButton(tabContainer, R.drawable.tab_icon_temperature, R.string.temperature, true));
		tabManager.addTab("timer", TimerHistoryFragment.class, null, createTabButton(tabContainer, R.drawable.tab_icon_timer, R.string.timer, true));
		tabManager.addTab("listen", ListenStoreFragment.class, null, createTabButton(tabContainer, R.drawable.tab_icon_hear, R.string.listen, true));
		tabManager.addTab("buy_all", BuyAllFragment.class, null, createTabButton(tabContainer, R.drawable.tab_icon_buy_all, R.string.buy_all, true));
	}
	
	private View createTabButton(LinearLayout tabContainer, int drawableId, int stringId, boolean enabled) {		
		// Inflated with attachToRoot false so that TabManager, not the inflater, attaches the
		// element to the tab bar.
		IndicatorButton tabElement = (IndicatorButton) getLayoutInflater().inflate(R.layout.tab_bar_element, tabContainer, false);
		
		TextView button = (TextView)tabElement.findViewById(R.id.tab_element_button);
		button.setText(stringId);
		
		ImageView image = (ImageView) tabElement.findViewById(R.id.tab_element_image);
		image.setImageResource(drawableId);
		
		tabElement.setEnabled(enabled);
		
		return tabElement;	
	}
	
	@Override
	public void onBackPressed() {
		// Before inflation the activity simply finishes; after it, Back first dismisses an open
		// overlay and otherwise only moves the task to the background, so the activity and its
		// state stay alive.
		if (contentInflated) {
			if (null == currentDialog) {
				moveTaskToBack(true);
			} else {
				currentDialog.dismiss();
				currentDialog = null;
			}
		} else {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		if (DebugConfig.debugLogging) Log.d(TAG, "onDestroy()");
		super.onDestroy();
		getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
		// Pairs with initBilling in onCreate.
		AppPreferences.disposeBilling();
		if (DebugConfig.debugLogging) Log.d(TAG, "onDestroy() completed");
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (DebugConfig.debugLogging) Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		
		// Pass on the activity result to the helper for handling
        if (!iabUtil.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        } else {
        	// Results handled by the billing helper are never passed to the superclass.
        	if (DebugConfig.debugLogging) Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
	}
	
    // Volume keys refresh the volume display shortly after release.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			// The 100 ms delay lets the system apply the volume change before updateVolume reads
			// it.
			handler.postDelayed(new VolumeUpdateRunnable(this), 100);
		}
		return super.onKeyUp(keyCode, event);
	}

	private PagedScrollView setupTabScroller() {
		// -- Horizontal scroll container ----------------------------
		LinearLayout collectedLayout = (LinearLayout)findViewById(R.id.collected_layout);
		// Page 0 holds the main layout and page 1 the store layout, each forced to screenWidth
		// wide with the store placed right of the main layout.
		tabScroller = new PagedScrollView(this);
		
		// Set fixed page width.		
		RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.fragment_main_layout);
		LinearLayout storeLayout = (LinearLayout)findViewById(R.id.fragment_store_layout);

		RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.FILL_PARENT);
		RelativeLayout.LayoutParams storeParams = new RelativeLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.FILL_PARENT);
		
		mainParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		storeParams.addRule(RelativeLayout.RIGHT_OF, R.id.fragment_main_layout);
		
		mainLayout.setLayoutParams(mainParams);
		storeLayout.setLayoutParams(storeParams);
		
		// Clearing the container first leaves the new scroller as its only child.
		collectedLayout.removeAllViews();

		tabScroller.addPage(mainLayout);
		tabScroller.addPage(storeLayout);
		collectedLayout.addView(tabScroller);
		
		tabScroller.goToPage(0);
		// Runs 400 ms after the jump to page 0.
		handler.postDelayed(new ResetIndicatorRunnable(this), 400);

		tabScroller.addPageListener(new ScrollListener(this));
		return tabScroller;
	}
	
	/**
	 * Dereferences service without a null check, so it may only run while a binder is held.
	 */
	final void updateConnectionState() {
		if (service.isConnected()) {
			findViewById(R.id.connecting_text).setVisibility(View.GONE);

			babyOverlay.resumeSleepingAnimation();
			checkPendingHint(service.getDeviceName());
		} else {
			babyOverlay.startConnectingAnimation();
		}
	}

	@Override
	public void setDeviceName(final String deviceName) {
		checkPendingHint(deviceName);
	}
	
	protected void checkPendingHint(final String deviceName) {
		// deviceName must be non-null because length() is called directly. The hint is scheduled
		// only when firstRun is false and the device has no name yet; the runnable is kept in
		// pendingHint and posted 100 ms later.
		if (!firstRun && deviceName.length() == 0) {
			pendingHint = new AnimationWaitRunnable(this);
			handler.postDelayed(pendingHint, 100);
		}
	}
	
	/**
	 * Refreshes every status readout: store hint, timer, temperature, battery, volume and, while
	 * connected, the status views.
	 */
	final void updateTemperature() {
		{
			final View slideToStoreHint = findViewById(R.id.slide_to_store_hint);
			// The slide-to-store hint keeps being shown until the store has been visited.
			if (!AppPreferences.hasVisitedStore()) ViewAnimations.show(slideToStoreHint);
		}
		
		updateTimer();
		
		final TextView temp = (TextView)findViewById(R.id.nabby_temp_textView);
		if (AppPreferences.hasTemperatureAccess()) {
			final String temperatureValue = getTemperatureText();
			temp.setText(temperatureValue);
			temp.setVisibility(View.VISIBLE);

			TextView tempStatus = (TextView)findViewById(R.id.temp_status_textview);
			// The status text view may be absent from the current layout, hence the null check; it
			// mirrors the main temperature text.
			if (null != tempStatus) {
				tempStatus.setText(temperatureValue);
			}
		} else {
			temp.setVisibility(View.GONE);
			
			TextView tempStatus = (TextView)findViewById(R.id.temp_status_textview);
			if (null != tempStatus) {
				// Without temperature access only the unit is shown: "°" for the US locale, "°C"
				// otherwise.
				tempStatus.setText(AppPreferences.isUsLocale() ? "°" : "°C");
			}
		}
		updateBattery();
		updateVolume();
		if (isServiceConnected()) {
			updateStatusViews();
		}
	}

	final void updateTimer() {
		final TextView timer = (TextView)findViewById(R.id.nabby_timer_textView);
		if (AppPreferences.hasTimerAccess()) {
			// Two-digit minutes and seconds with no fraction; for example timerValue 125 gives
			// minutes 2 and seconds 5, shown as "02:05".
			DecimalFormat formatter = new DecimalFormat();
			formatter.setMaximumFractionDigits(0);
			formatter.setMinimumIntegerDigits(2);
			final int minutes = timerValue/60;
			final int seconds = timerValue % 60;		
			final String timerText = formatter.format(minutes) + ':' + formatter.format(seconds);
			timer.setText(timerText);		
			timer.setVisibility(View.VISIBLE);
			
			// The open tab is refreshed only when timer access exists.
			refreshCurrentTab();
		} else {
			timer.setVisibility(View.GONE);
		}	
	}

	
	public String getTemperatureText() {
		// A missing, disconnected or busy service yields "?°" instead of a stale reading.
		boolean isBusy = service == null || !service.isConnected() || service.isBusy();
		return isBusy ? "?°" : formatTemperature(temperature);
	}

	/**
	 * NaN gives "-°". In the US locale the value is converted to Fahrenheit and rounded to whole
	 * degrees, for example 37.0 becomes 98.6 and prints "99°"; elsewhere one decimal is kept, for
	 * example 22.5 prints "22.5°". DecimalFormat uses the default locale's separators.
	 */
	protected String formatTemperature(float value) {
		String result;
		if (Float.isNaN(value)) {
			result = "-°";
		} else {
			DecimalFormat tempFormatter = new DecimalFormat();

			if (AppPreferences.isUsLocale()) {
				value = celsiusToFahrenheit(value);
				tempFormatter.setMaximumFractionDigits(0);
			} else {
				tempFormatter.setMaximumFractionDigits(1);
			}
			result = tempFormatter.format(value) + '°';
		}
		return result;
	}

	private float celsiusToFahrenheit(float value) {
		// 9 / 5.0f is float division giving 1.8; integer 9 / 5 would give 1. For example 37
		// becomes 1.8 * 37 + 32 = 98.6.
		return 9 / 5.0f * value + 32;
	}

	private void updateBattery() {
		TextView battery = (TextView)findViewById(R.id.battery_level_text);
		// Values above 127 mean the battery is charging; the low 7 bits hold the level.
		boolean charging = batteryLevel > 127;
		// For example 200 is charging and shows 200 & 127 = 72, "72%".
		battery.setText((batteryLevel & 127) + "%");

		RectangleView batBar = (RectangleView)findViewById(R.id.customViewBatteryBar);
		View chargingIndicator = findViewById(R.id.chargingBatteryIndicator);
		if (charging) {
			chargingIndicator.setVisibility(View.VISIBLE);
			batBar.setVisibility(View.INVISIBLE);
		} else {
			chargingIndicator.setVisibility(View.INVISIBLE);
			batBar.setVisibility(View.VISIBLE);
			batBar.setPercentage(batteryLevel);
		}
	}

	final void updateVolume() {
		final RectangleView volBar = (RectangleView)findViewById(R.id.customViewVolumeBar);
		// Returns early when the bar isn't in the layout or before setupViews has run.
		if (volBar == null || !contentInflated) return;
		
		final AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
		final int currentStream = AudioStreamPlayer.getStreamType(); 
		final long currentVolume = am.getStreamVolume(currentStream);
		final long maxVolume = am.getStreamMaxVolume(currentStream);
		// Percentage and a 0 to 16 display scale are both derived from the stream's range; for
		// example volume 5 of max 7 gives 500 / 7 = 71 percent and 80 / 7 = 11, shown as "Vol.
		// 11".
		final int percentage = (int)(currentVolume * 100 / maxVolume);
		volBar.setPercentage(percentage);

		final int currentDisplayVolume = (int)(currentVolume * 16 / maxVolume);
		final String volumeLabel = currentDisplayVolume >= 0 && currentDisplayVolume <= 16 ? "Vol. " +  currentDisplayVolume : "?";
		TextView volume = (TextView) findViewById(R.id.volume_level_text);
		volume.setText(volumeLabel);

		View silentStatusView = findViewById(R.id.silent_status_textview);
		// At zero the silent label replaces the bar and number; any audible volume cancels an
		// ongoing vibration.
		if (currentDisplayVolume <= 0) {
			silentStatusView.setVisibility(View.VISIBLE);
			volume.setVisibility(View.INVISIBLE);
			volBar.setVisibility(View.INVISIBLE);
		} else {
			silentStatusView.setVisibility(View.INVISIBLE);
			volume.setVisibility(View.VISIBLE);
			volBar.setVisibility(View.VISIBLE);

			Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
			if (vibrator != null) vibrator.cancel();
		}
	}

	public boolean isServiceConnected() {
		return service != null && service.isConnected();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (DebugConfig.debugLogging) Log.d(TAG, "onConnectionStateChange()");
		super.onConfigurationChanged(newConfig);
		if (DebugConfig.debugLogging) Log.d(TAG, "onConnectionStateChange() done");
	}
	
	@Override
	public void setConnected(final boolean connected) {
		// Hands the update to the UI thread, so it can be called from a thread other than the main
		// one.
		runOnUiThread(new ConnectionStateRunnable(this, connected));
	}

	@Override
	public void onConnectionLost() {
		// Order: listening off, connected state cleared, a device search started, then the
		// lost-connection overlay shown, whose dismissal runs DeferredServiceCallRunnable.
		setListening(false);
		setConnected(false);
		startSearch();
		connectionLostDialog = new OverlayDialog(this, R.layout.connection_lost_layout);
		connectionLostDialog.setOnDismiss(new DeferredServiceCallRunnable(this));
	}

	private void updateStatusViews() {
		boolean audioEnabled = service != null && service.isAudioEnabled();
		// The status bar and listen button are shown only while the service reports audio as off;
		// the listen button also needs listen access.
		if (!audioEnabled) {
			View statusBarView = findViewById(R.id.nabby_statusBar_layout);
			ViewAnimations.show(statusBarView);
			if (AppPreferences.hasListenAccess()) {
				ViewAnimations.show(listenButton);
			}
		}

		if (AppPreferences.hasTemperatureAccess()) {
			ViewAnimations.show(findViewById(R.id.nabby_temp_view));
		}

		if (AppPreferences.hasTimerAccess()) {
			ViewAnimations.show(findViewById(R.id.nabby_timer_textView));
		}
	}

	/**
	 * The animated variant fades the views out; the other sets them INVISIBLE at once, keeping
	 * their layout space. onResume uses the immediate form so the views start hidden.
	 */
	final void hideMainViews(final boolean animated) {
		if (animated) {
			ViewAnimations.hide(listenButton);
			ViewAnimations.hide(findViewById(R.id.nabby_temp_view));
			ViewAnimations.hide(findViewById(R.id.nabby_timer_textView));
			ViewAnimations.hide(findViewById(R.id.nabby_statusBar_layout));
			ViewAnimations.hide(alarmButton);
			ViewAnimations.hide(alarmText);
		} else {
			listenButton.setVisibility(View.INVISIBLE);
			findViewById(R.id.nabby_temp_view).setVisibility(View.INVISIBLE);
			findViewById(R.id.nabby_timer_textView).setVisibility(View.INVISIBLE);
			findViewById(R.id.nabby_statusBar_layout).setVisibility(View.INVISIBLE);
			alarmButton.setVisibility(View.INVISIBLE);
			alarmText.setVisibility(View.INVISIBLE);
		}
	}

	final void showMenu() {
		boolean connected = service != null && service.isConnected();
		
		// The menu opens in simulated mode even without a connection, but then the turn-off,
		// baby-name and sensitivity entries are INVISIBLE.
		if (AppPreferences.isSimulated() || connected) {

			NabbyUtils.logAnalyticsEvent("menu opened");
			final String menuTurnOffText = getString(R.string.menu_turn_off, getBabyName());

			final OverlayDialog nabbyMenu = new OverlayDialog(this, R.layout.nabby_menu_dialog);
			final TextView menuTurnOff = (TextView)nabbyMenu.findView(R.id.menu_turn_off);
			
			final TextView menuSetBabyName = (TextView)nabbyMenu.findView(R.id.menu_settings_baby_name);
			final TextView menuSensitivity = (TextView)nabbyMenu.findView(R.id.menu_settings_monitor_sensitivity);
			
			final View menuSupport = nabbyMenu.findView(R.id.menu_support);

			menuTurnOff.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);
			menuTurnOff.setText(menuTurnOffText);
			menuSetBabyName.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);
			menuSensitivity.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);
		
			menuTurnOff.setOnClickListener(new MenuTurnOffClickListener(this, nabbyMenu));
			menuSetBabyName.setOnClickListener(new MenuBabyNameClickListener(this, nabbyMenu));
			menuSensitivity.setOnClickListener(new MenuSensitivityClickListener(this, nabbyMenu));
			menuSupport.setOnClickListener(new MenuSupportClickListener(this, nabbyMenu));

			configureMenu(connected, nabbyMenu);
		}
	}

	private void configureMenu(final boolean connected, final OverlayDialog nabbyMenu) {
		
	}

	private String getBabyName() {
		// Reads service directly, so callers need a bound service.
		return NabbyUtils.possessiveName(service.getDeviceName());
	}

	final void showSupportPage() {
		final SupportPage supportPage = new SupportPage(this);
		// Needs a bound service for the firmware version.
		supportPage.setNabbyVersion(service.getFirmwareVersion());
	}

	final void showSensitivityDialog() {
		NabbyUtils.logAnalyticsEvent("Set sensitivity dialog opened");
		final MonitorSensitivityPage dialog = new MonitorSensitivityPage(this);
		dialog.setSensitivity(service.getSensitivity());
		// The chosen sensitivity is handled by SensitivitySaveRunnable when the dialog is
		// dismissed.
		dialog.setOnDismiss(new SensitivitySaveRunnable(this, dialog));
	}

	protected void openHelp() {
		NabbyUtils.logAnalyticsEvent("Help clicked");
		final String language = Locale.getDefault().getLanguage();
		// The help page is chosen by the default locale's language code: da, de, sv, fi or nb,
		// with every other language getting the English page.
		final String url = "da".equals(language) ? "http://www.product-dk.example/hjaelp"
			: "de".equals(language) ? "http://www.product-de.example/hilfe"
			: "sv".equals(language) ? "http://product-se.example/hjalp"
			: "fi".equals(language) ? "http://product-fi.example/tuotetuki"
			: "nb".equals(language) ? "http://product-no.example/hjelp"
			: "http://www.product-uk.example/help"; // default to English 
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// Without an app that can view the link, the failure is only logged.
			Log.e(TAG, "No browser for faq", e);
		}
	}
	
	final void showBabyNameDialog(boolean welcome) {		
		NabbyUtils.logAnalyticsEvent("Set baby name dialog opened");
		
		final OverlayDialog nameDialog = new OverlayDialog(this, R.layout.settings_device_name_layout);

		View welcomeTitle = nameDialog.findView(R.id.welcome_group);
		// The welcome header is shown only when welcome is true; the name field is prefilled with
		// the service's current device name.
		welcomeTitle.setVisibility(welcome ? View.VISIBLE : View.INVISIBLE);
		
		final EditText name = (EditText)nameDialog.findView(R.id.baby_name_edittext);
		name.setText(service.getDeviceName());

		// The edited name is handled by NameSaveRunnable when the dialog is dismissed.
		nameDialog.setOnDismiss(new NameSaveRunnable(this, name));
	}

	final void hideKeyboard() {
		final InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Only hides the keyboard when a view has focus, since its window token is needed.
		if (getCurrentFocus() != null) keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void setBabyName(final String name) {
		// Ignored while no service is bound.
		if (service != null ) {
			if (DebugConfig.debugLogging) Log.d(TAG, "Setting name: \"" + name + '"');
			service.sendDeviceName(name);
		}
	}

	@Override
	protected void onResume() {
		if (DebugConfig.debugLogging) Log.d(TAG, "onResume()");
		super.onResume();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			 FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		}

		NabbyUtils.logAnalyticsEvent("Nabby to front");

		// The layout is inflated on the first resume only, so babyOverlay and the other views used
		// below exist from here on.
		if (!contentInflated) {
			setupViews();
		}

		babyOverlay.setPause(false);
		hideMainViews(false);

		Intent intent = new Intent(this, NabbyService.class);
		// startService keeps the service running after onPause unbinds; bindService then delivers
		// the binder through serviceConnection.
		startService(intent);
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);

		updateVolume();

		final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// All of the app's notifications are cleared whenever the screen comes to the front.
		notificationManager.cancelAll();

		updateConnectingText();
		if (null != currentDialog) {
			currentDialog.dismiss(); 
		}
		// Billing inventory is refreshed, then the shop unlocked and the tabs refreshed to match
		// what is owned.
		iabUtil.refreshInventory();
		
		AppPreferences.unlockShop();
		refreshTabs();
		
		// With no cached device name, the first-connection info overlay is shown.
		if (null == AppPreferences.getCachedDeviceName()) new OverlayDialog(this, R.layout.info_initial_connect);
	}

	private void refreshCurrentTab() {
		if (contentInflated) {
			Fragment frag = tabManager.getCurrentFragment();
			// Only fragments of this type can be refreshed; other tabs are left as they are.
			if (frag instanceof IssueWorkaroundFragment) {
				((IssueWorkaroundFragment)frag).refresh();
			}
		}
	}

	@Override
	protected void onPause() {
		if (DebugConfig.debugLogging) Log.d(TAG, "onPause()");
		super.onPause();
		
		NabbyUtils.logAnalyticsEvent("Nabby to background");
		
		// The activity is unregistered from the service before unbinding, so no callbacks reach it
		// while it is in the background.
		disconnectService();
		unbindService(serviceConnection);
		if (!contentInflated) {
			if (DebugConfig.debugLogging) Log.d(TAG, "onPause finishing, as we're off now.");
			finish();
		}
		
		// Cleared so that startSearch starts a fresh search after the next resume.
		searchRunnable = null;
		babyOverlay.setPause(true);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			FlurryAgent.onEndSession(this);
		}

		if (DebugConfig.debugLogging) Log.d(TAG, "onPause() completed.");
	}

	final void startSearch() {
		// A non-null searchRunnable marks a search already started, so repeated calls run
		// DeviceDiscoveryRunnable once, synchronously; setStatus and onPause clear it.
		if(searchRunnable == null) {
			searchRunnable = new DeviceDiscoveryRunnable(this);
			searchRunnable.run();
		}
	}

	protected void disconnectService() {
		// registerGui(null) detaches this activity before the reference is dropped.
		if (service != null) service.registerGui(null);
		service = null;
	}

	protected void onServiceBound(final IBinder binder) {
		// The binder must be a NabbyServiceBinder or the cast throws; the activity then registers
		// for the service's callbacks.
		service = (NabbyServiceBinder)binder;
		service.registerGui(this);
	}

	@Override
	public void setStatus(int battery, float temp, int timer) {
		// Values are stored first, then the view update is posted to the UI thread.
		batteryLevel = battery;
		temperature = temp;
		timerValue = timer;
		searchRunnable = null;

		runOnUiThread(new AnimationStateRunnable(this));
	}

	@Override
	public void setCrying(final boolean isOn) {
		// Alarm changes are ignored while the service isn't connected.
		if (!isServiceConnected()) return;
		if (DebugConfig.debugLogging) Log.d(TAG, "audioAlarmReceived state=" + isOn);

		if (isOn) {
			babyOverlay.startCryingAnimation();

			// Alarm button and text appear at once, while the listen button and status bar fade
			// out.
			alarmButton.setVisibility(View.VISIBLE);
			alarmText.setVisibility(View.VISIBLE);
			String menuTurnOffText = getString(R.string.menu_turn_off, getBabyName());
			alarmText.setText(menuTurnOffText);
						
			ViewAnimations.hide(listenButton);
			ViewAnimations.hide(findViewById(R.id.nabby_statusBar_layout));
		} else {
			ViewAnimations.hide(alarmButton);
			ViewAnimations.hide(alarmText);
			// On clearing, the alarm fades out, the baby animation returns to sleeping and the
			// status views are shown again.
			babyOverlay.startTransitionToSleepingAnimation();
			updateStatusViews();
		}
	}

	@Override
	public void setListening(final boolean isOn) {
		listening = isOn;
		// setChecked also fires ListenToggleListener when the checked state actually changes.
		listenButton.setChecked(isOn);
	}

	public void refreshTabs() {
		if (contentInflated) {
			tabManager.refreshTabs();
			refreshCurrentTab();
			
			if (service != null && service.isConnected()) {
				updateTemperature();
			}
			
			// Once listen, temperature and timer are all owned, the buy-all tab is disabled and,
			// if it was selected, the listen tab takes its place.
			boolean allBought = AppPreferences.hasListenAccess() && AppPreferences.hasTemperatureAccess() && AppPreferences.hasTimerAccess();
			if (allBought) {
				tabManager.setTabEnabled("buy_all", false);
				
				boolean currentIsBuyAll = "buy_all".equals(tabManager.getCurrentTag());
				if (currentIsBuyAll) {
					tabManager.selectTab("listen");
				}
			}
		}
	}

	@Override
	public void onPoweredOff() {
		NabbyUtils.logAnalyticsEvent("Powered off");
		
		babyOverlay.clearAnimationState();
		// Clears the animation and service reference right away, then posts the powered-off layout
		// to the UI thread.
		disconnectService();
		runOnUiThread(new TurnedOffLayoutRunnable(this));
	}

	public ViewGroup getRootFrame() {
		return (ViewGroup)findViewById(R.id.root_frame_layout);
	}

	/**
	 * The stored overlay is the one that Back, onResume and createAlarmDialog dismiss.
	 */
	public void setDialog(OverlayDialog dialog) {
		currentDialog = dialog;
	}

	final void reconnect() {
		// Needs a bound service; after restarting discovery the temperature status falls back to
		// showing only the unit.
		service.startDeviceDiscovery();
		updateConnectingText();
		TextView tempStatus = (TextView)findViewById(R.id.temp_status_textview);
		if (tempStatus != null) {
			tempStatus.setText(AppPreferences.isUsLocale() ? "°" : "°C");
		}
	}

	protected OverlayDialog createAlarmDialog() {
		// Any open overlay is dismissed first, so the alarm dialog opens alone.
		if (null != currentDialog) currentDialog.dismiss();
		return new OverlayDialog(this, R.layout.nabby_alarm_dialog);
	}

	@Override
	public void showTemperatureAlarm() {
		// Shown 500 ms later on the UI thread through the handler.
		handler.postDelayed(new TemperatureAlarmRunnable(this), 500);
	}

	@Override
	public void showBatteryAlarm(int level) {
		handler.postDelayed(new BatteryAlarmRunnable(this, level), 500);
	}

	protected void updateConnectingText() {
		// Only while a service is bound, the layout is inflated and there is no connection; a
		// non-empty device name selects the named "connecting to" text.
		if (service != null && contentInflated && !service.isConnected()) {
			String name = service.getDeviceName();
			String text = name != null && name.length() != 0 ? getString(R.string.connecting_to_ARG1_nabby,getBabyName()) : getString(R.string.connecting_to_nabby);
			TextView status = (TextView)findViewById(R.id.connecting_text);
			status.setText(text);
			status.setVisibility(View.VISIBLE);
		}
	}

	public NabbyServiceBinder getService() {
		return service;
	}
	
}
