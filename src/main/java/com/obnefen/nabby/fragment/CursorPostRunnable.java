package com.obnefen.nabby.fragment;

import android.database.Cursor;

/**
 * Swaps a freshly loaded cursor into the adapter, or closes it if the fragment was already torn
 * down.
 */
class CursorPostRunnable implements Runnable {

	final CursorLoadThread	loadThread;
	final Cursor			cursor;

	CursorPostRunnable(CursorLoadThread loadThread, Cursor cursor) {
		this.loadThread = loadThread;
		this.cursor = cursor;
	}

	@Override
	public void run() {
		if (loadThread.fragment.adapter != null) {
			loadThread.fragment.adapter.changeCursor(cursor);
			// The fragment's cursor field is updated to the new one so that onDestroyView() closes it.
			loadThread.fragment.cursor = cursor;
		}else{
			cursor.close();
		}
	}

}
