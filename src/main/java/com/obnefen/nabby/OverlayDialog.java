/*
 * Shows an inflated layout over the activity's root frame, fades it in and registers it as the
 * activity's dialog. A touch on it or a click on an optional OK button calls dismiss, which fades
 * it out; DismissAnimationListener then hands off to DismissRunnable, which removes the view,
 * clears the activity's dialog and runs onDismiss.
 */
package com.obnefen.nabby;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.nabby.babyalarm.R;

public class OverlayDialog
{
    final NabbyActivity activity;
    View overlayView;
    Runnable onDismiss;
    
    public OverlayDialog(NabbyActivity activity, int layoutResId) {
        this.activity = activity;
        ViewGroup rootFrame = activity.getRootFrame();
        // Not attached on inflation so the root frame supplies layout params while the view is
        // added explicitly below.
        overlayView = activity.getLayoutInflater().inflate(layoutResId, rootFrame, false);
        rootFrame.addView(overlayView);
        activity.setDialog(this);
        overlayView.setOnTouchListener(new OverlayTouchListener(this));
        View b = overlayView.findViewById(R.id.ok_button);
        if (b != null) b.setOnClickListener(new OkButtonClickListener(this));
        // animate with fade in
        overlayView.setVisibility(View.INVISIBLE);
        // The view was set invisible above; the fade-in's start listener makes it visible again.
        ViewAnimations.animate(overlayView, R.anim.fade_in_dialog);
    }
    
    public void dismiss() {
        final ViewGroup rootFrame = activity.getRootFrame();
        // animate with fade out and then remove the view
        final Animation fadeout = AnimationUtils.loadAnimation(overlayView.getContext(), R.anim.fade_out_dialog);
        fadeout.setAnimationListener(new DismissAnimationListener(this, rootFrame));
        overlayView.startAnimation(fadeout);
    }
    
    public void setOnDismiss(Runnable r) {
        this.onDismiss = r;
    }

    public View findView(int id)
    {
        return overlayView.findViewById(id);
    }
}
