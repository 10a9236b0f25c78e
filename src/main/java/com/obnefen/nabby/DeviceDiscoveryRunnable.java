/*
 * Reconnect loop that runs while it is the activity's current search runnable and a service is
 * bound. When the service is neither connected nor discovering, it asks the activity to reconnect,
 * then reschedules itself every 5 seconds on the main looper.
 */
package com.obnefen.nabby;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

class DeviceDiscoveryRunnable implements Runnable {
    final NabbyActivity activity;

    DeviceDiscoveryRunnable(NabbyActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // Replacing or clearing searchRunnable ends the loop, because a stale instance neither
        // reconnects nor reschedules.
        if (activity.searchRunnable == this && activity.service != null) {
            // Reconnects only when neither connected nor discovering.
            if (!activity.service.isConnected() && !activity.service.isDiscovering()) {
                try {
                    activity.reconnect();
                } catch (Exception ex) {
                    // A failed reconnect is only logged, so the loop keeps its 5-second schedule.
                    Log.e("NabbyActivity", "performDeviceDiscoveryAndConnect", ex);
                }
            }
            new Handler(Looper.getMainLooper())
                    .postDelayed(this, 5000L);
        }
    }
}
