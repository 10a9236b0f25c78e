/*
 * Menu entry handler that dismisses the menu dialog and opens the baby name dialog from the
 * dismiss callback, so the name dialog appears only after the menu has closed.
 */
package com.obnefen.nabby;

import android.view.View;

class MenuBabyNameClickListener implements View.OnClickListener {
    final NabbyActivity activity;
    final OverlayDialog dialog;

    MenuBabyNameClickListener(NabbyActivity activity, OverlayDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.setOnDismiss(new MenuBabyNameRunnable(this));
        dialog.dismiss();
    }
}
