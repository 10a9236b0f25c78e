/*
 * Clicking the overlay's OK button dismisses it, which starts the fade-out before removal.
 */
package com.obnefen.nabby;

import android.view.View;

class OkButtonClickListener implements View.OnClickListener
{
    final OverlayDialog dialog;

    OkButtonClickListener(OverlayDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        dialog.dismiss();
    }
}
