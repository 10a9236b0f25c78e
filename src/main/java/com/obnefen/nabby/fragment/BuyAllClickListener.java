/*
 * Starts the purchase of everything through the preferences when the buy-all button is clicked.
 */
package com.obnefen.nabby.fragment;

import android.view.View;

import com.obnefen.nabby.AppPreferences;

class BuyAllClickListener implements View.OnClickListener {

	final BuyAllFragment fragment;

	BuyAllClickListener( BuyAllFragment fragment ) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		AppPreferences.purchaseAll();
	}

}
