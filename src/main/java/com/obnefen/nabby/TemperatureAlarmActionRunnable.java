/*
 * Dismiss callback of the temperature alarm dialog; it calls stopAlarm directly, so a service must
 * be bound.
 */
package com.obnefen.nabby;

class TemperatureAlarmActionRunnable implements Runnable {
    final TemperatureAlarmRunnable runnable;

    TemperatureAlarmActionRunnable(TemperatureAlarmRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.activity.service.stopAlarm();
    }
}
