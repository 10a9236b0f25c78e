/*
 * Moves the temperature alarm's high limit by a stepper's step count, then saves it, shows it and
 * applies it to the service.
 */
package com.obnefen.nabby.fragment;

import com.obnefen.nabby.AppPreferences;
import com.obnefen.view.StepListener;

class UpperLimitStepListener implements StepListener {

	final TempStoreFragment	fragment;

	UpperLimitStepListener( TempStoreFragment fragment ) {
		this.fragment = fragment;
	}

	@Override
	public void onStep(int steps) {
		int oldTemp = AppPreferences.getTemperatureAlarmHigh();
		// The result is kept between the current low limit and 100. For example, low 18, high 99
		// and +3 steps gives 100.
		int newTemp = fragment.clamp(oldTemp + steps, AppPreferences.getTemperatureAlarmLow(), 100);
		AppPreferences.setTemperatureAlarmHigh(newTemp);
		fragment.upperLimitView.setText(fragment.formatTemp(newTemp));
		fragment.applySettings();
	}

}
