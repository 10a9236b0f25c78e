package com.obnefen.nabby;

import com.obnefen.view.AnimationState;

// ############################################################################
//
// FIRST RUN RUNNABLE
//
// Delays showing the Baby Name Dialog until no other dialog is shown and the
// Baby face is sleeping, polling every 100 milliseconds.
//
// ############################################################################
class AnimationWaitRunnable implements Runnable
{
    final NabbyActivity activity;

    AnimationWaitRunnable(NabbyActivity activity_)
    {
        activity = activity_;
    }

    @Override
    public void run()
    {
        // Runs at most once. firstRun is set before the dialog is shown, so later polls stop.
        if (!activity.firstRun)
        {
            // A newer hint replacing pendingHint cancels this poll chain.
            if (activity.pendingHint == this)
            {
                if (activity.currentDialog == null
                        && activity.babyOverlay.getAnimationState() == AnimationState.ANIM_SLEEPING)
                {
                    // Show the name dialog now
                    activity.firstRun = true;
                    activity.showBabyNameDialog(true);
                }
                else
                {
                    // Animation is still running, try again in 100 millis
                    activity.handler.postDelayed(this, 100);
                }
            }
        }
    }
}
