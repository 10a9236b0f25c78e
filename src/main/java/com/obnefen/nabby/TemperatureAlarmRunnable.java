/*
 * Raises the temperature alarm once no dialog is open and the overlay is in the sleeping
 * animation. It starts the service alarm and shows a dialog with the service's current
 * temperature. Until both conditions hold, it re-posts itself every 100 ms.
 */
package com.obnefen.nabby;

import android.widget.TextView;

import com.nabby.babyalarm.R;
import com.obnefen.view.AnimationState;

class TemperatureAlarmRunnable implements Runnable {

    final NabbyActivity activity;

    TemperatureAlarmRunnable(NabbyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.currentDialog == null
                && activity.babyOverlay.getAnimationState() == AnimationState.ANIM_SLEEPING) {
            activity.service.startAlarm();
            final OverlayDialog d = activity.createAlarmDialog();
            ((TextView) d.findView(R.id.alarm_text_title))
                    .setText(R.string.alarm_title_temperature);
            ((TextView) d.findView(R.id.alarm_text_body)).setText(activity.getString(
                    R.string.alarm_text_temperature, activity.service.getTemperature()));
            // Dismissing the alarm stops its sound and vibration.
            d.setOnDismiss(new TemperatureAlarmActionRunnable(this));
        } else {
            // Nothing caps these retries; each attempt checks both conditions again.
            activity.handler.postDelayed(this, 100);
        }
    }
}
