/*
 * Power-off button handler. With a bound service, it logs the event, powers off the device and
 * hides the tapped button. Separately, it dismisses and clears any open connection-lost dialog.
 */
package com.obnefen.nabby;

import android.view.View;

class PowerOffClickListener implements View.OnClickListener {
    final NabbyActivity activity;

    PowerOffClickListener(NabbyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.service != null) {
            NabbyUtils.logAnalyticsEvent("Power off from phone");
            activity.service.powerOff();
            ViewAnimations.hide(v);
        }
        if (activity.connectionLostDialog != null) {
            activity.connectionLostDialog.dismiss();
            activity.connectionLostDialog = null;
        }
    }
}
