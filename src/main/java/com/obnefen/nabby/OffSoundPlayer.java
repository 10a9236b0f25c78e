/*
 * Plays the 800 ms power-off tone on its own thread through AlarmSoundPlayer.playTone, which
 * blocks until the tone ends.
 */
package com.obnefen.nabby;

import android.media.ToneGenerator;

/**
 * Plays the power-off sound.
 */
class OffSoundPlayer extends Thread {
    final NabbyService service;

    OffSoundPlayer(NabbyService service) {
        this.service = service;
    }

    @Override
    public void run() {
        AlarmSoundPlayer.playTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 800);
    }
}
