/*
 * Menu entry handler that dismisses the menu dialog and opens the sensitivity dialog from the
 * dismiss callback, so the new dialog appears only after the menu has closed.
 */
package com.obnefen.nabby;

import android.view.View;

class MenuSensitivityClickListener implements View.OnClickListener {
    final NabbyActivity activity;
    final OverlayDialog dialog;

    MenuSensitivityClickListener(NabbyActivity activity, OverlayDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.setOnDismiss(new MenuSensitivityRunnable(this));
        dialog.dismiss();
    }
}
