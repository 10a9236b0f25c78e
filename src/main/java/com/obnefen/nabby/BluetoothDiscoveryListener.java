/*
 * Passes the connection events of the Bluetooth link to NabbyService. The start and end of
 * discovery go to its discovery handlers, and a dropped link goes to onDeviceDisconnected.
 */
package com.obnefen.nabby;

import com.obnefen.android.bluetooth.ConnectionListener;

class BluetoothDiscoveryListener implements ConnectionListener {
    final NabbyService service;

    BluetoothDiscoveryListener(NabbyService service) {
        this.service = service;
    }

    @Override
    public void onDiscoveryStarted() {
        service.handleDiscoveryStarted();
    }

    @Override
    public void onDiscoveryFinished() {
        service.handleDiscoveryFinished();
    }

    /**
     * Only an established link that drops comes here.
     */
    @Override
    public void onConnectionLost() {
        service.onDeviceDisconnected();
    }
}
