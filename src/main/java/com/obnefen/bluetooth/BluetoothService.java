package com.obnefen.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.util.Log;

import com.obnefen.android.bluetooth.ConnectionListener;
import com.obnefen.android.bluetooth.DeviceListener;

/**
 * A service that receives the Bluetooth broadcasts and hands them to the listeners of its
 * connection.
 */
public abstract class BluetoothService extends Service {
	/**
	 * The last created service; BluetoothBroadcastReceiver calls it.
	 */
	public static BluetoothService instance;
	/**
	 * The connection of the last created service, a new one per service.
	 */
	public static BluetoothUuids sharedConnection;

	private BluetoothBroadcastReceiver receiver;

	@Override
	public void onCreate() {
		super.onCreate();
		// Each onCreate replaces the shared connection, so listeners set on the previous one get
		// no further events.
		instance = this;
		sharedConnection = new BluetoothUuids();

		receiver = new BluetoothBroadcastReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// System broadcasts only, so no export flag is needed.
		registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	void deviceUpdated(BluetoothDevice device) {
		// Read once into a local, so a listener cleared on another thread between the check and
		// the call still gets this event.
		DeviceListener l = sharedConnection.deviceListener;
		if(l != null) {
			l.onDeviceUpdated(device);
		}
	}

	void discoveryStarted() {
		ConnectionListener l = sharedConnection.connectionListener;
		if(l != null) {
			l.onDiscoveryStarted();
		}
	}

	void discoveryFinished() {
		ConnectionListener l = sharedConnection.connectionListener;
		if(l != null) {
			l.onDiscoveryFinished();
		}
	}

	void adapterStateChanged() {
		// Nothing in the app acts on it.
		if(LogConfig.debug) Log.d("TMFBluetoothService", "adapterStateChanged");
	}
}
