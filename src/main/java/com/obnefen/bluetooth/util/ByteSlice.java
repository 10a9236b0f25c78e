package com.obnefen.bluetooth.util;

/**
 * A run of bytes inside an array: length() bytes from offset().
 */
public interface ByteSlice {
	byte[] array();
	/**
	 * Valid indices run from offset() to offset() + length() - 1.
	 */
	int offset();
	int length();
}
