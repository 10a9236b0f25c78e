/*
 * Opens the history storage and runs the first query off the main thread, then posts the adapter
 * setup back to the main thread.
 */
package com.obnefen.nabby.fragment;

import android.os.Handler;
import android.os.Looper;

import com.obnefen.nabby.TimerHistoryStorage;

class DatabaseInitThread extends Thread {
	final TimerHistoryFragment fragment;

	DatabaseInitThread(TimerHistoryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		// Skipped when the storage is already open, so an existing cursor isn't replaced.
		if (fragment.historyDb == null) {
			fragment.historyDb = new TimerHistoryStorage(fragment.getActivity());
			fragment.cursor = fragment.historyDb.queryHistory();
			new Handler(Looper.getMainLooper()).post(new AdapterSetupRunnable(this));
		}
	}
}
