/*
 * Finishes a dismiss by removing the overlay view, clearing the activity's dialog, then running
 * the optional callback.
 */
package com.obnefen.nabby;

class DismissRunnable implements Runnable {
	final DismissAnimationListener	listener;

	DismissRunnable(DismissAnimationListener fadeOutAnimationListener) {
		listener = fadeOutAnimationListener;
	}

	@Override
	public void run() {
		listener.parent.removeView(listener.dialog.overlayView);
		listener.dialog.activity.setDialog(null);
		if (listener.dialog.onDismiss != null) {
			listener.dialog.onDismiss.run();
		}
	}
}
