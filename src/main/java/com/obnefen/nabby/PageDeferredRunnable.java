package com.obnefen.nabby;

class PageDeferredRunnable implements Runnable {
    final PageDeferredClickListener listener;

    PageDeferredRunnable(PageDeferredClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Runs as the dismiss callback of the previous dialog.
        listener.activity.showSensitivityDialog();
    }
}
