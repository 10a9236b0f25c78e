package com.obnefen.nabby;

import com.obnefen.bluetooth.io.PacketBuffer;

import java.nio.charset.StandardCharsets;

/**
 * Builds the frames sent to the device: flag, seqno, command, payload length (little-endian),
 * payload.
 */
public class CommandFactory {

	private static final byte[] NO_PAYLOAD = new byte[0];

	/**
	 * Rises by one per frame that is not an ack, from 1 to 255 and round again.
	 */
	private static int counter = 0;

	public static PacketBuffer buildAck(int seqno) {
		// An ack echoes the device's seqno and does not advance the counter.
		return build(FrameType.NB_ACK, false, seqno, Command.CMD_NOP, NO_PAYLOAD);
	}

	public static PacketBuffer buildNop() {
		return build(FrameType.NB_INFO, false, -1, Command.CMD_NOP, NO_PAYLOAD);
	}

	public static PacketBuffer buildGetDeviceName() {
		return build(FrameType.NB_GET, false, -1, Command.CMD_DEVICE_NAME, NO_PAYLOAD);
	}

	public static PacketBuffer buildGetDeviceInfo() {
		return build(FrameType.NB_GET, false, -1, Command.CMD_DEVICE_INFO, NO_PAYLOAD);
	}

	public static PacketBuffer buildGetAudioTriggerLevel() {
		return build(FrameType.NB_GET, false, -1, Command.CMD_AUDIO_TRIGGER_LEVEL, NO_PAYLOAD);
	}

	public static PacketBuffer buildSetDeviceName(String name) {
		// An empty name still sends a one-byte payload: the NUL.
		byte[] text = name.getBytes(StandardCharsets.UTF_8);
		// The name ends with a NUL
		byte[] payload = new byte[text.length + 1];
		System.arraycopy(text, 0, payload, 0, text.length);
		return build(FrameType.NB_SET, true, -1, Command.CMD_DEVICE_NAME, payload);
	}

	public static PacketBuffer buildSetAudioTriggerLevel(int level) {
		// Only the low 8 bits of level are sent.
		return build(FrameType.NB_SET, true, -1, Command.CMD_AUDIO_TRIGGER_LEVEL, new byte[] { (byte) level });
	}

	/**
	 * The device acks it with the same seqno, which the parser takes as powered off.
	 */
	public static PacketBuffer buildPowerOff() {
		return build(FrameType.NB_SET, true, -1, Command.CMD_POWER_OFF, NO_PAYLOAD);
	}

	/**
	 * Asks the device to stream its sound (0xAA) or to stop (0x00).
	 */
	public static PacketBuffer buildAudio(boolean on) {
		return build(FrameType.NB_SET, true, -1, Command.CMD_AUDIO_ALARM, new byte[] { (byte) (on ? 0xAA : 0x00) });
	}

	/**
	 * A seqno below 0 takes the next one of the counter.
	 */
	private static synchronized PacketBuffer build(FrameType type, boolean ackWanted, int seq, Command command, byte[] payload) {
		if (seq < 0) {
			// 1 to 255: 0 is the parser's "no power off sent".
			counter = counter % 255 + 1;
			seq = counter;
		}
		byte[] frame = new byte[5 + payload.length];
		// Bit 0x20 of the flag byte asks the device for an ack.
		frame[0] = (byte) (type.code() | (ackWanted ? 0x20 : 0));
		frame[1] = (byte) seq;
		frame[2] = command.code();
		// For example, a 300-byte payload (0x12C) gives 0x2C and then 0x01.
		frame[3] = (byte) (payload.length & 0xff);
		frame[4] = (byte) ((payload.length >> 8) & 0xff);
		System.arraycopy(payload, 0, frame, 5, payload.length);
		// Position 0, length the whole frame
		return new PacketBuffer(frame);
	}
}
