/*
 * Moves the temperature alarm's low limit by a stepper's step count, then saves it, shows it and
 * applies it to the service.
 */
package com.obnefen.nabby.fragment;

import com.obnefen.nabby.AppPreferences;
import com.obnefen.view.StepListener;

class LowerLimitStepListener implements StepListener {

	final TempStoreFragment	fragment;

	LowerLimitStepListener( TempStoreFragment fragment ) {
		this.fragment = fragment;
	}

	@Override
	public void onStep(int steps) {
		int oldTemp = AppPreferences.getTemperatureAlarmLow();
		// The result is kept between -20 and the current high limit. For example, low 18, high 20
		// and +5 steps gives 20.
		int newTemp = fragment.clamp(oldTemp + steps, -20, AppPreferences.getTemperatureAlarmHigh());
		AppPreferences.setTemperatureAlarmLow(newTemp);
		fragment.lowerLimitView.setText(fragment.formatTemp(newTemp));
		fragment.applySettings();
	}

}
