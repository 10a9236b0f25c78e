package com.obnefen.nabby;

/**
 * Tells the GUI that the link was lost.
 */
class GuiUpdateRunnable implements Runnable {
    final NabbyService service;

    GuiUpdateRunnable(NabbyService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Dropped when no GUI is attached; registerGui pushes the state when one attaches.
        if (service.nabbyUiListener != null) {
            service.nabbyUiListener.onConnectionLost();
        }
    }
}
