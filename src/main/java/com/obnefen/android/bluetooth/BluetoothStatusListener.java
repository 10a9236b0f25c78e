package com.obnefen.android.bluetooth;

import com.obnefen.bluetooth.io.PacketBuffer;

/**
 * Takes the bytes a connection reads: the connection fills exactly getBuffer()'s length at its
 * position, then calls receive.
 */
public interface BluetoothStatusListener {
	/**
	 * Asked anew before each frame, so each frame may use a different buffer.
	 */
	PacketBuffer getBuffer();
	void receive(PacketBuffer buffer);
}
