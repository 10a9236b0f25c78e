package com.obnefen.android.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Told of each device that discovery finds or whose bonding changes.
 */
public interface DeviceListener {
	/**
	 * Called only while a listener is set on the shared connection.
	 */
	void onDeviceUpdated(BluetoothDevice device);
}
