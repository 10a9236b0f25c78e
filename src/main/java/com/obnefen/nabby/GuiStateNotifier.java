package com.obnefen.nabby;

/**
 * Shows the crying alarm on the GUI; a sound the user listens to is no alarm.
 */
class GuiStateNotifier implements Runnable {
    final NabbyService service;
    final boolean alarm;

    GuiStateNotifier(NabbyService service, boolean alarm) {
        this.service = service;
        this.alarm = alarm;
    }

    @Override
    public void run() {
        // Dropped when no GUI is attached.
        if (service.nabbyUiListener != null) {
            // While listening, the alarm shows as off even when alarm is true.
            service.nabbyUiListener.setCrying(alarm && !service.isListening);
        }
    }
}
