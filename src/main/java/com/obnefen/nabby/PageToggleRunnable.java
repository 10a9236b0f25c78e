package com.obnefen.nabby;

class PageToggleRunnable implements Runnable {
    final PageToggleClickListener listener;

    PageToggleRunnable(PageToggleClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Passes false to showBabyNameDialog.
        listener.activity.showBabyNameDialog(false);
    }
}
