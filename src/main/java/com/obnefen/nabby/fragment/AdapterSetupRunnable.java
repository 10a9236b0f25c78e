/*
 * Runs on the main thread to build the history list adapter once the database thread has run its
 * first query.
 */
package com.obnefen.nabby.fragment;

class AdapterSetupRunnable implements Runnable {

	final DatabaseInitThread	thread;

	AdapterSetupRunnable(DatabaseInitThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		thread.fragment.setupAdapter();
	}
}
