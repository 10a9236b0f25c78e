/*
 * Fades views in and out. Fade-in makes the view visible when the animation starts; fade-out
 * applies the target visibility only when it ends, so the view stays shown while fading.
 */
package com.obnefen.nabby;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.nabby.babyalarm.R;

public class ViewAnimations
{
    
    public static void hide(View v) {
        // Only a visible view fades out, so hiding a hidden one does nothing.
        if (v.getVisibility() == View.VISIBLE) {
            animateThenSetVisibility(v, R.anim.fade_out_slow, View.INVISIBLE);
        }
    }
    
    public static void show(View v) {
        // Both INVISIBLE and GONE views fade in.
        if (v.getVisibility() != View.VISIBLE) {
            animate(v, R.anim.fade_in_slow);
        }
    }
    
    public static void animate(final View view, int animId) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animId);
        animation.setAnimationListener(new VisibilityOnStartListener(view));
        view.startAnimation(animation);
    }

    public static void animateThenSetVisibility(final View view, int animId, final int visibility)
    {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animId);
        animation.setAnimationListener(new VisibilityOnEndListener(view, visibility));
        view.startAnimation(animation);
    }

}
