package com.obnefen.nabby;

import android.media.ToneGenerator;

/**
 * The repeating alarm sound; it stops once the service replaces or clears its repeatingAlarm.
 */
class RepeatingAlarmPlayer extends Thread {
    final NabbyService service;

    RepeatingAlarmPlayer(NabbyService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Each round is 800 ms of tone plus a 400 ms pause, so a stop takes effect up to about 1.2
        // s later.
        while (service.repeatingAlarm == this) {
            AlarmSoundPlayer.playTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 800);
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
            }
        }
    }
}
