/*
 * Forwards Bluetooth system broadcasts to the shared BluetoothService instance. onReceive compares
 * the intent action against the handled constants and returns after the first match. A found
 * device or a bond-state change passes the device extra on. Discovery start, discovery finish and
 * adapter state changes each trigger their own call. Any other action is logged as a warning.
 */
package com.obnefen.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class BluetoothBroadcastReceiver extends BroadcastReceiver {
	final BluetoothService service;

	BluetoothBroadcastReceiver(BluetoothService service) {
		this.service = service;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(LogConfig.debug) Log.d("TMFBluetoothService", "BluetoothBroadcastReceiver.onReceive: action=" + action);
		// Both actions carry the affected device in EXTRA_DEVICE, so they share one handler.
		if(BluetoothDevice.ACTION_FOUND.equals(action) ||
				BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			BluetoothService.instance.deviceUpdated(device);
			return;
		}
		if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			BluetoothService.instance.discoveryStarted();
			return;
		}
		if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			BluetoothService.instance.discoveryFinished();
			return; 
		}
		if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			BluetoothService.instance.adapterStateChanged();
			return;
		}
		Log.w("TMFBluetoothService", "Unhandled action: " + action);
	}
}
