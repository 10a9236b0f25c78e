/*
 * Store and settings page for the temperature alarm. onCreateView sets the on/off switch and both
 * limit labels from the preferences. It also attaches listeners that save each change and then
 * call applySettings, which tells the service. After the activity exists, and on each refresh,
 * updateTempState shows either the current temperature or a buy panel, depending on temperature
 * access. Limits are stored as Celsius integers and converted only for display by formatTemp.
 */
package com.obnefen.nabby.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nabby.babyalarm.R;
import com.obnefen.nabby.AppPreferences;
import com.obnefen.nabby.NabbyActivity;
import com.obnefen.nabby.ViewHelper;
import com.obnefen.view.SegmentedRadioGroup;
import com.obnefen.view.StepperButton;

import java.text.DecimalFormat;

public class TempStoreFragment extends IssueWorkaroundFragment {

	TextView lowerLimitView;
	TextView upperLimitView;

	private StepperButton lowerStepper;
	private StepperButton upperStepper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.temp_store_layout, container, false);
		// The radio button is checked before the listener is attached, so setting the initial
		// state neither saves nor applies anything.
		SegmentedRadioGroup segmented = (SegmentedRadioGroup) view.findViewById(R.id.segment_text);
		((RadioButton) segmented.findViewById(AppPreferences.isTemperatureAlarmEnabled() ? R.id.temp_alarm_state_on
				: R.id.temp_alarm_state_off)).setChecked(true);

		segmented.setOnCheckedChangeListener(new AlarmStateListener(this));

		lowerLimitView = (TextView) view.findViewById(R.id.temp_lower_limit);
		upperLimitView = (TextView) view.findViewById(R.id.temp_upper_limit);
		lowerLimitView.setText(formatTemp(AppPreferences.getTemperatureAlarmLow()));
		upperLimitView.setText(formatTemp(AppPreferences.getTemperatureAlarmHigh()));

		lowerStepper = (StepperButton) view.findViewById(R.id.temp_stepper_lower);
		upperStepper = (StepperButton) view.findViewById(R.id.temp_stepper_upper);

		lowerStepper.setOnStepListener(new LowerLimitStepListener(this));
		upperStepper.setOnStepListener(new UpperLimitStepListener(this));

		return view;
	}

	/**
	 * Limits value to the range [lowLimit, highLimit]. The low check runs first, so if the limits
	 * cross, a value below lowLimit still gets lowLimit and any other value gets highLimit.
	 */
	int clamp(int value, int lowLimit, int highLimit) {
		if (value < lowLimit) {
			return lowLimit;
		} else if (highLimit < value) {
			return highLimit;
		} else {
			return value;
		}
	}

	/**
	 * Treats value as Celsius. With the US locale setting, it shows Fahrenheit with no decimals,
	 * so 20 gives 68°. Otherwise it shows Celsius with up to one decimal, so 20 gives 20°.
	 * Separators follow the default locale.
	 */
	String formatTemp(int value) {
		DecimalFormat format = new DecimalFormat();
		float displayValue;
		if (AppPreferences.isUsLocale()) {
			displayValue = celsiusToFahrenheit(value);
			format.setMaximumFractionDigits(0);
		} else {
			displayValue = value;
			format.setMaximumFractionDigits(1);
		}
		return format.format(displayValue) + "\u00B0";
	}

	/**
	 * For example, 1.8 * 25 + 32 gives 77.
	 */
	private float celsiusToFahrenheit(float value) {
		return 1.8f * value + 32.0f;
	}

	@Override
	public void refresh() {
		updateTempState();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateTempState();
	}

	/**
	 * Views are found through the activity, so this must run after the layout is in the activity's
	 * view tree. That is why onActivityCreated and refresh are its callers.
	 */
	private void updateTempState() {
		View view = getActivity().findViewById(R.id.temp_buy_view);
		View settings_view = getActivity().findViewById(R.id.temp_store_settingsView);
		TextView tempTextView = (TextView) getActivity().findViewById(R.id.temp_status_textview);
		// With access, the temperature text comes from NabbyActivity, or is "?°" under any other
		// activity. Without access, only the unit is shown ("°" for the US locale, "°C"
		// otherwise), next to the buy panel with the cached price.
		if (AppPreferences.hasTemperatureAccess()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ViewHelper.setViewAlpha(settings_view, 1);
			}
			view.setVisibility(View.GONE);
			FragmentActivity activity = getActivity();
			if (activity instanceof NabbyActivity) {
				tempTextView.setText(((NabbyActivity) activity).getTemperatureText());
			} else {
				tempTextView.setText("?°");
			}
		} else {
			// On Honeycomb and later, the locked settings are dimmed and the legacy overlay is
			// hidden.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ViewHelper.setViewAlpha(settings_view, 0.2f);
				getActivity().findViewById(R.id.temp_legacy_overlay).setVisibility(View.GONE);
			}
			view.setVisibility(View.VISIBLE);
			if (AppPreferences.isUsLocale()) {
				tempTextView.setText("°");
			} else {
				tempTextView.setText("°C");
			}

			((TextView) view.findViewById(R.id.temp_buy_text_price)).setText(AppPreferences.getCachedTemperaturePrice());
			getActivity().findViewById(R.id.temp_buy_button).setOnClickListener(new TempBuyClickListener(this));
		}
	}

	void purchase() {
		AppPreferences.purchaseTemperature();
	}

	/**
	 * Expects the host to be a NabbyActivity with a service. It is called after each limit or
	 * on/off change so the service uses the new values.
	 */
	protected void applySettings() {
		((NabbyActivity) getActivity()).getService().updateTemperatureAlarm();
	}
}
