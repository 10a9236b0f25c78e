package com.obnefen.nabby;

import android.view.View;

class PageToggleClickListener implements View.OnClickListener {
    final NabbyActivity activity;
    final OverlayDialog dialog;

    PageToggleClickListener(NabbyActivity activity, OverlayDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Shows the name dialog only after this dialog is gone.
        dialog.setOnDismiss(new PageToggleRunnable(this));
        dialog.dismiss();
    }
}
