/*
 * Forwards a click on the timer history buy button to the fragment's purchase method.
 */
package com.obnefen.nabby.fragment;

import android.view.View;

class TimerBuyClickListener implements View.OnClickListener {

	final TimerHistoryFragment	fragment;

	TimerBuyClickListener(TimerHistoryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.purchase();
	}
}
