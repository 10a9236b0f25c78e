/*
 * Dismiss callback that opens the baby name dialog, passing false to showBabyNameDialog.
 */
package com.obnefen.nabby;

class MenuBabyNameRunnable implements Runnable {
    final MenuBabyNameClickListener listener;

    MenuBabyNameRunnable(MenuBabyNameClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.showBabyNameDialog(false);
    }
}
