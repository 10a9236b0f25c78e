/*
 * Shows a low-battery alarm dialog, but only when no other dialog is open and the overlay is in
 * the sleeping animation. Otherwise it re-posts itself every 100 ms on the activity handler.
 * Dismissing the dialog starts a retry runnable that stops the service alarm.
 */
package com.obnefen.nabby;

import android.widget.TextView;

import com.nabby.babyalarm.R;
import com.obnefen.view.AnimationState;

class BatteryAlarmRunnable implements Runnable {

    final NabbyActivity activity;
    final int batteryLevel;

    BatteryAlarmRunnable(NabbyActivity activity, int batteryLevel) {
        this.activity = activity;
        this.batteryLevel = batteryLevel;
    }

    @Override
    public void run() {
        if (activity.currentDialog == null
                && activity.babyOverlay.getAnimationState() == AnimationState.ANIM_SLEEPING) {
            final OverlayDialog d = activity.createAlarmDialog();
            ((TextView) d.findView(R.id.alarm_text_title)).setText(R.string.alarm_title_battery_low);
            TextView view = ((TextView) d.findView(R.id.alarm_text_body));
            // Remaining hours are half the battery level, using integer division: a level of 15
            // gives 7 hours, and both numbers are formatted into the message chosen for that
            // level.
            int lifeTimeHours = batteryLevel / 2;
            view.setText(activity.getResources().getString(NabbyUtils.getLowBatteryMessageId(batteryLevel),
                    batteryLevel, lifeTimeHours));
            d.setOnDismiss(new BatteryAlarmRetryRunnable(this));
        } else {
            activity.handler.postDelayed(this, 100);
        }
    }
}
