package com.obnefen.bluetooth.io;

import com.obnefen.android.bluetooth.BluetoothStatusListener;

/**
 * Reads frames from a connection, see BluetoothStatusListener.
 */
public interface PacketReader extends BluetoothStatusListener {
	/**
	 * Same contract as BluetoothStatusListener; it adds no methods of its own.
	 */
	PacketBuffer getBuffer();
	void receive(PacketBuffer buffer);
}
