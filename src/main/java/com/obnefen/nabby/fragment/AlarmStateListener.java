/*
 * Saves the temperature alarm's on/off choice and has the fragment push the new setting to the
 * service.
 */
package com.obnefen.nabby.fragment;

import android.widget.RadioGroup;

import com.nabby.babyalarm.R;
import com.obnefen.nabby.AppPreferences;

class AlarmStateListener implements RadioGroup.OnCheckedChangeListener {

	final TempStoreFragment	fragment;

	AlarmStateListener( TempStoreFragment fragment ) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any checked id other than the "on" button turns the alarm off.
		AppPreferences.setTemperatureAlarmEnabled(checkedId == R.id.temp_alarm_state_on);
		fragment.applySettings();
	}
}
