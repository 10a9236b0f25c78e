package com.obnefen.nabby;

class PageActionRunnable implements Runnable {
    final PageActionClickListener listener;

    PageActionRunnable(PageActionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Assumes the service is still bound when the dismiss callback runs.
        listener.activity.service.powerOff();
    }
}
