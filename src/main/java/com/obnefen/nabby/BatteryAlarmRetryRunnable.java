/*
 * Dismiss callback that stops the service alarm once a service is bound, re-posting itself on the
 * activity handler every 100 ms until then.
 */
package com.obnefen.nabby;

class BatteryAlarmRetryRunnable implements Runnable {
    final BatteryAlarmRunnable runnable;

    BatteryAlarmRetryRunnable(BatteryAlarmRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        if (runnable.activity.service != null) {
            runnable.activity.service.stopAlarm();
        } else {
            runnable.activity.handler.postDelayed(this, 100);
        }
    }
}
