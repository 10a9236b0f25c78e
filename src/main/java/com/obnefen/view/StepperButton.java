/*
 * An image button that treats touches on its left half as minus (-1) and its right half as plus
 * (1). On press it posts a StepRepeater to the main looper after longPressDelay. On release it
 * reports a single onStep with the direction, unless repeated is set. Cancel or release resets the
 * direction to 0, and every touch event swaps the image to match.
 */
package com.obnefen.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.nabby.babyalarm.R;

/**
 * Small value stepper button with minus/neutral/plus layout.
 */
public class StepperButton extends ImageView {
	StepListener stepListener;
	int longPressDelay = 600;
	int repeatDelay = 150;
	int fastRepeatDelay = 100;
	int pressDirection; // -1 for minus, 0 for neutral, 1 for positive
	boolean repeated; // the press has stepped by repeating
	Runnable repeatTask;

	public StepperButton(Context context) {
		super(context);
		clearBackground();
	}

	public StepperButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		clearBackground();
	}

	public StepperButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		clearBackground();
	}

	private void clearBackground() {
		// Resource id 0 removes any background so only the image shows.
		super.setBackgroundResource(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Half the width uses integer division, so on a 101-pixel-wide button x 50 counts as
			// plus.
			pressDirection = ev.getX() < getWidth() / 2 ? -1 : 1;
			repeated = false;
			Handler handler = new Handler(Looper.getMainLooper());
			repeatTask = new StepRepeater(this, handler);
			handler.postDelayed(repeatTask, longPressDelay);
		} else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
			pressDirection = 0;
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// A missing listener means releases step nothing.
			if (stepListener != null && !repeated) {
				// A single step is reported on release, unless repeats already stepped during a
				// long press.
				stepListener.onStep(pressDirection);
			}
			pressDirection = 0;
		}
		updateImageResource();
		// Returning true claims the gesture, so later UP and CANCEL events reach this view.
		return true;
	}

	private void updateImageResource() {
		if (pressDirection < 0) {
			super.setImageResource(R.drawable.stepper_active_minus);
		} else if (pressDirection > 0) {
			super.setImageResource(R.drawable.stepper_active_positive);
		} else {
			super.setImageResource(R.drawable.stepper_inactive);
		}
	}

	public void setOnStepListener(StepListener stepListener) {
		this.stepListener = stepListener;
	}
}
