/*
 * Menu entry handler that dismisses the menu dialog and runs a MenuSupportRunnable from its
 * dismiss callback, so that step happens only after the menu has closed.
 */
package com.obnefen.nabby;

import android.view.View;

class MenuSupportClickListener implements View.OnClickListener {
    final NabbyActivity activity;
    final OverlayDialog dialog;

    MenuSupportClickListener(NabbyActivity activity, OverlayDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.setOnDismiss(new MenuSupportRunnable(this));
        dialog.dismiss();
    }
}
