/*
 * Dismiss callback that powers off the device through the activity's service, which must already
 * be bound.
 */
package com.obnefen.nabby;

class MenuTurnOffRunnable implements Runnable {
    final MenuTurnOffClickListener listener;

    MenuTurnOffRunnable(MenuTurnOffClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.service.powerOff();
    }
}
