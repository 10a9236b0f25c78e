/*
 * Makes the view visible when its animation starts, so a fade-in works on a hidden view.
 */
package com.obnefen.nabby;

import android.view.View;
import android.view.animation.Animation;

final class VisibilityOnStartListener extends AnimationAdapter {
	private final View view;

	VisibilityOnStartListener(View view) {
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		view.setVisibility(View.VISIBLE);
	}
}
