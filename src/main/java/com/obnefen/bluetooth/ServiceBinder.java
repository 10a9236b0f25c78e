/*
 * A Binder that keeps the BluetoothUuids owner given at construction.
 */
package com.obnefen.bluetooth;

import android.os.Binder;

public class ServiceBinder extends Binder {
	private final BluetoothUuids owner;

	ServiceBinder(BluetoothUuids owner) {
		this.owner = owner;
	}
}
