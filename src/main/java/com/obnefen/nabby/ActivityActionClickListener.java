package com.obnefen.nabby;

import android.view.View;

class ActivityActionClickListener implements View.OnClickListener {
    final NabbyActivity activity;

    ActivityActionClickListener(NabbyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showMenu();
    }

}
