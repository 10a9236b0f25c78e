package com.obnefen.nabby;

import android.view.MotionEvent;
import android.view.View;

/**
 * Any touch on the overlay dismisses it; returning true consumes the event.
 */
class OverlayTouchListener implements View.OnTouchListener
{
    final OverlayDialog dialog;
    OverlayTouchListener(OverlayDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        dialog.dismiss();
        return true;
    }
};
