/*
 * Dismiss callback that opens the sensitivity dialog on the activity that owns the menu listener.
 */
package com.obnefen.nabby;

class MenuSensitivityRunnable implements Runnable {
    final MenuSensitivityClickListener listener;

    MenuSensitivityRunnable(MenuSensitivityClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.showSensitivityDialog();
    }
}
