/*
 * Forwards a click on the listen store's buy button to the fragment's purchase method.
 */
package com.obnefen.nabby.fragment;

import android.view.View;

class ListenBuyClickListener implements View.OnClickListener {

	final ListenStoreFragment	fragment;

	ListenBuyClickListener( ListenStoreFragment fragment ) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.purchase();
	}
}
