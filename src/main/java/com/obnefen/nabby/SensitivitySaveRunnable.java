/*
 * Reads the chosen level from the sensitivity page, logs it as an analytics parameter, and sends
 * it to the service, which must already be bound.
 */
package com.obnefen.nabby;

import java.util.HashMap;
import java.util.Map;

class SensitivitySaveRunnable implements Runnable {
    final NabbyActivity activity;
    final MonitorSensitivityPage page;

    SensitivitySaveRunnable(NabbyActivity activity, MonitorSensitivityPage page) {
        this.activity = activity;
        this.page = page;
    }

    @Override
    public void run() {
        int sensitivity = page.getSensitivity();

        Map eventParams = new HashMap();
        // The level is logged as text, so 75 becomes "75" under the key audioTriggerLevel.
        eventParams.put("audioTriggerLevel", "" + sensitivity);
        NabbyUtils.logAnalyticsEventWithParams("Sensitivity set", eventParams);

        activity.service.setSensitivity(sensitivity);
    }
}
