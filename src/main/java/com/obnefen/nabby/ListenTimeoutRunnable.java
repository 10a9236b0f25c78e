package com.obnefen.nabby;

/**
 * Ends listening when the listen duration has passed, unless a cry or a new listen replaced it.
 */
class ListenTimeoutRunnable implements Runnable {
    final NabbyServiceBinder binder;

    ListenTimeoutRunnable(NabbyServiceBinder binder) {
        this.binder = binder;
    }

    @Override
    public void run() {
        // Identity check: setAudioMonitoring clears or replaces listenTimeout, so a stale timeout
        // does nothing.
        if (binder.service.listenTimeout == this) {
            binder.setAudioMonitoring(false);
            if (binder.service.nabbyUiListener != null) binder.service.nabbyUiListener.setListening(false);
        }
    }
}
