/*
 * Opens the support page on the activity held by the given menu click listener.
 */
package com.obnefen.nabby;

class MenuSupportRunnable implements Runnable {
    final MenuSupportClickListener listener;

    MenuSupportRunnable(MenuSupportClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.showSupportPage();
    }
}
