package com.obnefen.nabby.fragment;

import android.database.Cursor;

/**
 * Puts the re-queried cursor into the adapter on the main thread and closes the cursor it
 * replaces.
 */
class DeleteRefreshRunnable implements Runnable {

	final DeleteEntryThread	thread;
	final Cursor			cursor;

	DeleteRefreshRunnable(DeleteEntryThread thread, Cursor cursor) {
		this.thread = thread;
		this.cursor = cursor;
	}

	@Override
	public void run() {
		// After teardown the adapter is null, and the new cursor is closed instead.
		if (thread.fragment.adapter == null) {
			cursor.close();
			return;
		}
		Cursor old = thread.fragment.adapter.swapCursor(cursor);
		// The fragment's cursor field follows, so that onDestroyView() closes the live one.
		thread.fragment.cursor = cursor;
		if (old != null) {
			old.close();
		}
	}

}
