/*
 * Hands each device reported by the Bluetooth broadcasts to
 * NabbyService.handleBluetoothDeviceState.
 */
package com.obnefen.nabby;

import android.bluetooth.BluetoothDevice;

import com.obnefen.android.bluetooth.DeviceListener;

class BluetoothStateListener implements DeviceListener {
    final NabbyService service;

    BluetoothStateListener(NabbyService service) {
        this.service = service;
    }

    @Override
    public void onDeviceUpdated(BluetoothDevice device) {
        service.handleBluetoothDeviceState(device);
    }
}
