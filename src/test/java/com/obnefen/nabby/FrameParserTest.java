/*
 * Feeds raw frame bytes to FrameParser the way the connection reads them and checks the parser's
 * output. That output is each FrameListener callback it makes, in order.
 */
package com.obnefen.nabby;

import static org.junit.Assert.assertEquals;

import com.obnefen.bluetooth.io.PacketBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The frame rules the link rests on, fed to the parser the way the connection reads.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameParserTest {

	/**
	 * Each callback adds one line here, so a test compares the whole sequence of events through
	 * the list's toString.
	 */
	private final List<String> events = new ArrayList<String>();
	private final FrameParser parser = new FrameParser(new FrameListener() {
		public void onPowerOff() { events.add("off"); }
		public void onTriggerLevel(int level) { events.add("level " + level); }
		public void onStatus(int battery, float temperature) { events.add("status " + battery + " " + temperature); }
		public void onDeviceInfo(int a, int b, int c, int d) { events.add("info"); }
		public void onDeviceName(String name) { events.add("name " + name); }
		public void onAlarm(boolean active) { events.add("alarm " + active); }
		public void onSamples(byte[] buffer, int offset, int length) { events.add("samples " + length); }
		public void onError(int errorCode) { events.add("error " + errorCode); }
	});

	@After
	public void stopParser() {
		parser.stopParser();
	}

	/** Reads like the connection: exactly what getBuffer() asks for, then receive. */
	private void feed(int... bytes) {
		int i = 0;
		while (i < bytes.length) {
			PacketBuffer buffer = parser.getBuffer();
			// A read never fills more than the parser asks for, so a feed longer than one frame
			// takes several reads.
			int n = Math.min(buffer.getLength(), bytes.length - i);
			for (int k = 0; k < n; k++) buffer.getArray()[buffer.getPosition() + k] = (byte) bytes[i++];
			// Shortened to the bytes actually written, so the last read of a feed can be partial.
			buffer.setLength(n);
			parser.receive(buffer);
		}
	}

	@Test
	public void statusFrameGivesBatteryAndCelsius() {
		// The payload length is 3 in the low byte, 0 in the high.
		feed(0x2D, 1, 10, 3, 0, 80, 0, 143);
		assertEquals("[status 80 21.5]", events.toString());
	}

	@Test
	public void garbageBeforeAFrameIsSkipped() {
		// The two bytes before the frame give no event.
		feed(0x00, 0x7F, 0x2D, 1, 13, 1, 0, 0xAA);
		assertEquals("[alarm true]", events.toString());
	}

	@Test
	public void aFrameSplitAcrossReadsIsDispatchedOnce() {
		feed(0x09, 1, 2);
		feed(1, 0);
		// Five bytes of a six-byte frame give no event yet.
		assertEquals("[]", events.toString());
		feed(88);
		assertEquals("[level 88]", events.toString());
	}

	@Test
	public void aRepeatedSequenceNumberIsNotDispatchedAgain() {
		// The second frame repeats seqno 7 and is dropped; seqno 8 is dispatched.
		feed(0x2D, 7, 13, 1, 0, 0xAA);
		feed(0x2D, 7, 13, 1, 0, 0xAA);
		feed(0x2D, 8, 13, 1, 0, 0x00);
		assertEquals("[alarm true, alarm false]", events.toString());
	}

	@Test
	public void anOversizedLengthIsAnError() {
		// A length field of 65535 reports an error without waiting for a payload.
		feed(0x2D, 1, 10, 0xFF, 0xFF);
		assertEquals("[error 1]", events.toString());
	}

	@Test
	public void theAckOfThePowerOffCommandMeansPoweredOff() {
		// Only an ack carrying this seqno counts, so the ack with 199 gives no event.
		parser.setLastSentSeq((byte) 200);
		feed(0x11, 199, 0, 0, 0);
		feed(0x11, 200, 0, 0, 0);
		assertEquals("[off]", events.toString());
	}

	@Test
	public void theDeviceNameEndsAtItsNul() {
		// The payload is six bytes long, and the name stops at the first NUL.
		feed(0x09, 2, 4, 6, 0, 'E', 'm', 'm', 'a', 0, 0);
		assertEquals("[name Emma]", events.toString());
	}

	@Test
	public void anUnknownCommandIsAnError() {
		feed(0x0D, 3, 99, 0, 0);
		assertEquals("[error 1]", events.toString());
	}
}
