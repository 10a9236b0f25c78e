/*
 * Opens a delete confirmation dialog for a long-clicked history row and wires its OK and cancel
 * buttons.
 */
package com.obnefen.nabby.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.nabby.babyalarm.R;
import com.obnefen.nabby.NabbyActivity;
import com.obnefen.nabby.OverlayDialog;

class TimerLongClickListener implements AdapterView.OnItemLongClickListener {

	final TimerHistoryFragment	fragment;

	TimerLongClickListener(TimerHistoryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View tview, final int position, long id) {

		NabbyActivity activity = (NabbyActivity) fragment.getActivity();

		OverlayDialog dialog = new OverlayDialog(activity, R.layout.timer_entry_delete_layout);
		// The row id goes to the confirm listener, which deletes that entry through the fragment.
		dialog.findView(R.id.ok_button).setOnClickListener(new DeleteConfirmListener(this, id, dialog));
		dialog.findView(R.id.cancel_button).setOnClickListener(new DeleteCancelListener(this, dialog));

		// Returning true marks the long click as handled, so no normal click follows it.
		return true;
	}
}
