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
		// The adapter must not be null here; this runnable does not check for teardown the way
		// CursorPostRunnable does.
		Cursor old = thread.fragment.adapter.swapCursor(cursor);
		if (old != null) {
			old.close();
		}
	}

}
