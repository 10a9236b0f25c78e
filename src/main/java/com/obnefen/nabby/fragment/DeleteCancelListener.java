/*
 * Closes the delete confirmation dialog without deleting anything when cancel is clicked.
 */
package com.obnefen.nabby.fragment;

import android.view.View;

import com.obnefen.nabby.OverlayDialog;

class DeleteCancelListener implements View.OnClickListener {

	final TimerLongClickListener	listener;
	final OverlayDialog				dialog;

	DeleteCancelListener( TimerLongClickListener listener, OverlayDialog dialog ) {
		this.listener = listener;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Nothing else changes, so the entry and the list stay as they were.
		dialog.dismiss();
	}
}
