/*
 * Frame types; code() puts the ordinal in bits 2 to 4, so NB_ACK gives 16.
 */
package com.obnefen.nabby;

public enum FrameType {
	
	NB_SET,
	NB_GET,
	NB_REPLY,
	NB_INFO,
	NB_ACK,
	NB_NACK;

	public byte code() {
		return (byte) (ordinal() *4);
	}

}
