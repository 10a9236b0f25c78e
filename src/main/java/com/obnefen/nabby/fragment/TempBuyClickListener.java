/*
 * Forwards a click on the temperature buy button to the fragment's purchase method.
 */
package com.obnefen.nabby.fragment;

import android.view.View;

class TempBuyClickListener implements View.OnClickListener {

	final TempStoreFragment	fragment;

	TempBuyClickListener(TempStoreFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.purchase();
	}
}
