package com.obnefen.nabby.fragment;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

/**
 * Deletes one entry and re-queries the history, both off the main thread.
 */
class DeleteEntryThread extends Thread {
	final TimerHistoryFragment	fragment;
	final long					id;

	DeleteEntryThread(TimerHistoryFragment fragment, long id) {
		this.fragment = fragment;
		this.id = id;
	}

	@Override
	public void run() {
		// Does nothing after onDestroyView() has closed the storage; the fragment's lock keeps
		// onDestroyView() from closing it meanwhile.
		synchronized (fragment) {
			if (fragment.historyDb != null) {

				fragment.historyDb.deleteEntry(id);

				Cursor newCursor = fragment.historyDb.queryHistory();
				new Handler(Looper.getMainLooper()).post(new DeleteRefreshRunnable(this, newCursor));
			}
		}
	}
}
