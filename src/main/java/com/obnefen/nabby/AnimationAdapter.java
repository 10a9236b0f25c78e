package com.obnefen.nabby;

import android.view.animation.Animation;

/**
 * An animation listener that does nothing; subclasses override the callbacks they need.
 */
abstract class AnimationAdapter implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
