package com.obnefen.bluetooth.io;

import com.obnefen.android.bluetooth.Packet;

/**
 * A packet over a byte array: length bytes at position are the ones to read or send.
 */
public class PacketBuffer implements Packet {
	private final byte[] array;
	private int position;
	private int length;

	/**
	 * Starts at position 0 and covers the whole array; the array is kept, not copied.
	 */
	public PacketBuffer(byte[] array) {
		this.array = array;
		this.length = array.length;
	}

	public byte[] getArray() {
		return array;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Not checked against the array; position plus length must stay within it.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	@Override
	public byte[] getBytes() {
		return array;
	}

	@Override
	public byte[] array() {
		return array;
	}

	@Override
	public int offset() {
		return position;
	}

	@Override
	public int length() {
		return length;
	}
}
