package com.obnefen.nabby;

class DeferredServiceCallRunnable implements Runnable {

    final NabbyActivity activity;

    DeferredServiceCallRunnable(NabbyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The call's result is discarded; only its side effects matter here.
        if (activity.service != null) {
            activity.service.isWithinStartupGrace();
        }
    }
}
