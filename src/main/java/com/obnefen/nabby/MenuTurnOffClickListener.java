/*
 * Menu entry handler that dismisses the menu dialog and runs the power-off step from its dismiss
 * callback, so the device is powered off only after the menu has closed.
 */
package com.obnefen.nabby;

import android.view.View;

class MenuTurnOffClickListener implements View.OnClickListener {
    final NabbyActivity activity;
    final OverlayDialog dialog;

    MenuTurnOffClickListener(NabbyActivity activity, OverlayDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.setOnDismiss(new MenuTurnOffRunnable(this));
        dialog.dismiss();
    }
}
