package com.obnefen.android.bluetooth;

import com.obnefen.bluetooth.util.ByteSlice;

/**
 * A frame to send or being received; getBytes() holds it from index 0.
 */
public interface Packet extends ByteSlice {
	/**
	 * PacketBuffer returns its whole backing array here, the same as array().
	 */
	byte[] getBytes();
}
