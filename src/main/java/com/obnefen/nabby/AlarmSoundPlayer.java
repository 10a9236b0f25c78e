package com.obnefen.nabby;

import android.media.ToneGenerator;

/**
 * Plays one short alarm sound.
 */
class AlarmSoundPlayer extends Thread {
    final NabbyService service;

    AlarmSoundPlayer(NabbyService service) {
        this.service = service;
    }

    @Override
    public void run() {
        playTone(ToneGenerator.TONE_PROP_BEEP2, 600);
    }

    /**
     * Plays a generated tone on the alarm stream and returns when it is over.
     */
    static void playTone(int tone, int durationMs) {
        // A new generator is made for each tone and released afterwards; the calling thread blocks
        // for the whole duration.
        ToneGenerator generator = new ToneGenerator(AudioStreamPlayer.getStreamType(), ToneGenerator.MAX_VOLUME);
        generator.startTone(tone, durationMs);
        try {
            // The sleep keeps the generator alive until the tone ends; an interrupt releases it
            // early.
            Thread.sleep(durationMs);
        } catch (InterruptedException e) {
        }
        generator.release();
    }
}
