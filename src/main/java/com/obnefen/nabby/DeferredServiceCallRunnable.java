package com.obnefen.nabby;

class DeferredServiceCallRunnable implements Runnable {

    final NabbyActivity activity;

    DeferredServiceCallRunnable(NabbyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Stops the alarm that the lost connection raised.
        if (activity.service != null) {
            activity.service.stopAlarm();
        }
    }
}
