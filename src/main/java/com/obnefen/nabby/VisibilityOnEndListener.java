/*
 * Applies a stored visibility once an animation ends; ViewAnimations uses it to hide a view after
 * fading.
 */
package com.obnefen.nabby;

import android.view.View;
import android.view.animation.Animation;

final class VisibilityOnEndListener extends AnimationAdapter {
	private final View	view;
	private final int	visibility;

	VisibilityOnEndListener(View view, int visibility) {
		this.view = view;
		this.visibility = visibility;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		view.setVisibility(visibility);
	}
}
