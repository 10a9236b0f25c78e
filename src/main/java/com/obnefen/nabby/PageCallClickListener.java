package com.obnefen.nabby;

import android.view.View;

class PageCallClickListener implements View.OnClickListener {
    final NabbyActivity activity;
    final OverlayDialog dialog;

    PageCallClickListener(NabbyActivity activity, OverlayDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Defers the alarm dialog until dismissal finishes.
        dialog.setOnDismiss(new PageCallRunnable(this));
        dialog.dismiss();
    }
}
