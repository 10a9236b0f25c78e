/*
 * Switches the activity to the turned-off layout, marks its main content as no longer inflated,
 * and then updates the timer.
 */
package com.obnefen.nabby;

import com.nabby.babyalarm.R;

class TurnedOffLayoutRunnable implements Runnable {
    final NabbyActivity activity;

    TurnedOffLayoutRunnable(NabbyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setContentView(R.layout.turned_off_layout);
        activity.contentInflated = false;
        activity.updateTimer();
    }
}
