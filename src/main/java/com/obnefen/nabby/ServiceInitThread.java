package com.obnefen.nabby;

/**
 * Creates the audio player and opens the history storage off the main thread.
 */
class ServiceInitThread extends Thread {
    final NabbyService service;

    ServiceInitThread(NabbyService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Until this thread has run, the service's player and timerStorage are not set.
        service.player = new AudioStreamPlayer("Nabby", true);
        service.timerStorage = new TimerHistoryStorage(service);
    }
}
