/*
 * When a dialog's fade-out animation ends, posts a DismissRunnable to the main looper, which
 * removes the overlay and finishes the dismiss.
 */
package com.obnefen.nabby;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.animation.Animation;

class DismissAnimationListener extends AnimationAdapter {
	final OverlayDialog	dialog;
	final ViewGroup			parent;

	DismissAnimationListener(OverlayDialog dialog, ViewGroup parent) {
		this.dialog = dialog;
		this.parent = parent;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new DismissRunnable(this));
	}
}
