package com.obnefen.nabby.fragment;

import android.view.View;

import com.obnefen.nabby.OverlayDialog;

/**
 * Deletes the long-clicked entry after confirmation and closes the dialog.
 */
class DeleteConfirmListener implements View.OnClickListener {

	final TimerLongClickListener	listener;
	final long						id;
	final OverlayDialog				dialog;

	DeleteConfirmListener( TimerLongClickListener listener, long id, OverlayDialog dialog ) {
		this.listener = listener;
		this.id = id;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// The id was taken at the long click, so a reload of the list meanwhile does not change
		// the entry that is deleted.
		listener.fragment.deleteEntry(id);
		dialog.dismiss();
	}
}
