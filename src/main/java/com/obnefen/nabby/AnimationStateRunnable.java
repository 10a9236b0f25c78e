/*
 * Moves the baby overlay from its connecting animation toward the sleeping animation if it is
 * still connecting, then calls the activity's temperature update on every run.
 */
package com.obnefen.nabby;

import com.obnefen.view.AnimationState;

class AnimationStateRunnable implements Runnable {
    final NabbyActivity activity;

    AnimationStateRunnable(NabbyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.babyOverlay.getAnimationState() == AnimationState.ANIM_CONNECTING) {
            activity.babyOverlay.startTowardsSleepingAnimation();
        }
        activity.updateTemperature();
    }
}
