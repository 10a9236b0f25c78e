/*
 * Runs as a low-priority worker for BitmapLoader: it waits on the loader's monitor until ids are
 * pending or the loader is cancelled. It swaps pending ids under that lock, then decodes them
 * after releasing it; on cancel it clears the cache and exits.
 */
package com.obnefen.view;

import android.util.Log;

class BitmapLoaderThread extends Thread {
	final BitmapLoader loader;
	
	BitmapLoaderThread(BitmapLoader loader, String name) {
		super(name);
		this.loader = loader;
	}
	
	@Override
	public void run() {
		this.setPriority(Thread.MIN_PRIORITY);
		while (true) {
			try {
				synchronized (loader) {
					while (!loader.cancelled && loader.pendingIds.isEmpty()) {
						try {
							loader.wait(100);
						} catch (InterruptedException e) {
							// Loop and continue
						}
					}
					if (loader.cancelled) {
						loader.clearCache();
						return;
					} else {
						loader.swapPending();
					}
				}
				loader.loadPending();
			} catch (Exception e) {
				Log.e("NabbyBitmapLoader", e.getMessage(), e);
			}
		}
	}
}
