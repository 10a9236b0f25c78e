package com.obnefen.nabby.fragment;

import android.view.View;

import com.obnefen.nabby.OverlayDialog;

/**
 * Deletes the entry at the stored position after confirmation and closes the dialog.
 */
class DeleteConfirmListener implements View.OnClickListener {

	final TimerLongClickListener	listener;
	final int						position;
	final OverlayDialog				dialog;

	DeleteConfirmListener( TimerLongClickListener listener, int position, OverlayDialog dialog ) {
		this.listener = listener;
		this.position = position;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// The id is read from the adapter when confirmed, so the entry at that position at this
		// moment is deleted.
		long id = listener.fragment.adapter.getItemId(position);
		listener.fragment.deleteEntry(id);
		dialog.dismiss();
	}
}
