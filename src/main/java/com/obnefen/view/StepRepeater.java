/*
 * Repeating step callback for a held StepperButton: each run reports the press direction, re-posts
 * itself, and shortens the next wait.
 */
package com.obnefen.view;

import android.os.Handler;

class StepRepeater implements Runnable {

    final StepperButton button;

    final Handler handler;

    private long delay;

    StepRepeater( StepperButton button, Handler handler ) {
        this.button = button;
        this.handler = handler;
        delay = this.button.longPressDelay;
    }

    @Override
    public void run() {
        // The chain stops once the button's repeatTask is another object, there is no press
        // direction, or no listener.
        if (this != button.repeatTask || button.pressDirection == 0 || button.stepListener == null) {
            return;
        }
        button.stepListener.onStep(button.pressDirection);
        button.repeated = true;
        handler.postDelayed(this, delay);
        // With e.g. longPressDelay 500, repeatDelay 100 and fastRepeatDelay 50, successive waits
        // are 500, 400, 300, 200, 100, then 50 onward.
        delay -= button.repeatDelay;
        if (delay < button.fastRepeatDelay) {
            delay = button.fastRepeatDelay;
        }
    }

}
