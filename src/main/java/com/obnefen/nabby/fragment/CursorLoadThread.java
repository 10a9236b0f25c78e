package com.obnefen.nabby.fragment;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

/**
 * Re-runs the history query off the main thread and hands the cursor to the main thread.
 */
class CursorLoadThread extends Thread {
	final TimerHistoryFragment	fragment;

	CursorLoadThread(TimerHistoryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		// The fragment's lock keeps onDestroyView() from closing the storage during the query.
		synchronized (fragment) {
			if (fragment.historyDb != null) {
				// The query runs on this worker thread; only the swap into the adapter happens on
				// the main thread.
				Cursor cursor = fragment.historyDb.queryHistory();
				new Handler(Looper.getMainLooper()).post(new CursorPostRunnable(this, cursor));
			}
		}
	}
}
