package com.obnefen.view;

/**
 * Receives step requests from stepper buttons.
 */
public interface StepListener {

    /**
     * Called when a single step is requested. When presses are repeating,
     * this method is invoked repeatedly as long as the buttons are held
     * down.
     *
     * @param direction the direction of the step.
     */
    void onStep( int direction );
}
