package com.obnefen.nabby;

class PageCallRunnable implements Runnable {
    final PageCallClickListener listener;

    PageCallRunnable(PageCallClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Runs as the dismiss callback of the previous dialog.
        listener.activity.showAlarmDialog();
    }
}
