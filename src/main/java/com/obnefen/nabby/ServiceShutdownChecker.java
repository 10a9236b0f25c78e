package com.obnefen.nabby;

import android.util.Log;

/**
 * Stops an unused service: posted 30 s after unbind, a rebind or a GUI clears it.
 */
class ServiceShutdownChecker implements Runnable {
    final NabbyService service;

    ServiceShutdownChecker(NabbyService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Only the most recently posted checker may stop the service; an older one that runs after
        // a rebind does nothing.
        if (service.shutdownChecker == this && service.nabbyUiListener == null && !service.connected) {
            if (DebugConfig.debugLogging) Log.d("NabbyService", "Unused service, stopping.");
            service.stopSelf();
        }
    }
}
