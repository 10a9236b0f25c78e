/*
 * Connects the activity to NabbyService. On binding, it hands the binder to the activity,
 * refreshes the connection state, and starts a device search when the service is idle. On
 * unbinding, it tells the activity to disconnect the service. Callbacks for any other component
 * are ignored, and exceptions in either path are logged rather than thrown.
 */
package com.obnefen.nabby;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

class NabbyServiceConnection implements ServiceConnection {
    final NabbyActivity activity;

    NabbyServiceConnection(NabbyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        if (isNabbyService(name)) {
            try {
                if (DebugConfig.debugLogging) {
                    Log.d("NabbyActivity",
                            "onServiceConnected: Got my Nabby service!");
                }
                activity.onServiceBound(service);
                activity.updateConnectionState();
                // A search starts only when the service is neither connected nor discovering.
                if (!activity.service.isConnectedOrDiscovering()) {
                    activity.startSearch();
                }
            } catch (Exception e) {
                Log.e("NabbyActivity", "Error", e);
            }
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        if (isNabbyService(name)) {
            try {
                if (DebugConfig.debugLogging) {
                    Log.d("NabbyActivity", "onServiceDisconnected: Lost my Nabby service!");
                }
                activity.disconnectService();
            } catch (Exception e) {
                Log.e("NabbyActivity", "Error", e);
            }
        }
    }

    private boolean isNabbyService(final ComponentName name) {
        // Matches on the fully qualified class name of NabbyService only; the package part of the
        // ComponentName is not compared.
        return NabbyService.class.getName().equals(name.getClassName());
    }
}
