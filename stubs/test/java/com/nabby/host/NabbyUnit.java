package com.nabby.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the baby unit on the Bluetooth link and for the phone's radio, for running the app
 * under Robolectric. The radio: serveRadio() answers the app's discovery. The unit: on the app's
 * connect (see UnitSocketShadow) it sends its status, replies to GETs, applies and acks SETs, acks
 * the power-off command and drops the link, and can be made to cry, report new readings, drop the
 * link, or stream its sound while the app listens.
 *
 * Frames both ways: flag, seqno, command, payload length (little-endian), payload.
 */
public class NabbyUnit {

	// Wire codes of the commands used here
	private static final int CMD_NOP = 0;
	private static final int CMD_AUDIO_SAMPLES = 1;
	private static final int CMD_AUDIO_TRIGGER_LEVEL = 2;
	private static final int CMD_DEVICE_INFO = 3;
	private static final int CMD_DEVICE_NAME = 4;
	private static final int CMD_POWER_STATE = 8;
	private static final int CMD_DEVICE_STATUS = 10;
	private static final int CMD_AUDIO_ALARM = 13;
	private static final int CMD_POWER_OFF = 14;

	// Frame types (flag bits 2-4) of the app's frames
	private static final int TYPE_SET = 0;
	private static final int TYPE_GET = 1;
	private static final int TYPE_ACK = 4;

	// Flags of the unit's frames
	private static final int INFO_ACK_WANTED = 0x2D;
	private static final int INFO = 0x0D;
	private static final int REPLY = 0x09;
	private static final int ACK = 0x11;

	private static final byte[] NO_PAYLOAD = new byte[0];
	/**
	 * 240 A-law bytes of a tone, twelve whole periods so frames join up.
	 */
	private static final byte[] TONE = makeTone();

	private final String address;
	private volatile String name;
	private volatile int battery;
	private volatile float celsius;
	private volatile int triggerLevel = 25;
	private volatile boolean poweredOff;
	private volatile boolean crying;
	private volatile boolean streaming;
	private final AtomicInteger answered = new AtomicInteger();

	// Guarded by this
	private Link link;
	private Thread samples;
	private int counter;
	private int lastSeq = -1;

	public NabbyUnit(String address, String name, int batteryPercent, float celsius) {
		this.address = address;
		this.name = name;
		this.battery = batteryPercent;
		this.celsius = celsius;
		UnitSocketShadow.units.put(address, this);
	}

	/**
	 * The radio: answers a discovery the app started with this unit (when on) and ends it. Call it
	 * from the main (test) thread; the broadcasts arrive when the main looper idles.
	 */
	public void serveRadio() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!adapter.isDiscovering()) {
			return;
		}
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		if (!poweredOff) {
			context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address)));
		}
		adapter.cancelDiscovery();
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}

	/**
	 * New readings, reported at once when linked.
	 */
	public void setReadings(int batteryPercent, float celsius) {
		this.battery = batteryPercent;
		this.celsius = celsius;
		sendStatus();
	}

	/**
	 * The baby starts or stops crying: the audio alarm, and while it lasts the sound.
	 */
	public synchronized void cry(boolean on) {
		crying = on;
		sendFrame(INFO_ACK_WANTED, CMD_AUDIO_ALARM, new byte[] { (byte) (on ? 0xAA : 0x00) });
		updateSamples();
	}

	/**
	 * The unit loses the link; the app's read ends.
	 */
	public synchronized void dropLink() {
		if (link != null) {
			link.close();
			linkDown(link);
		}
	}

	public synchronized boolean isLinked() {
		return link != null;
	}

	public boolean isPoweredOff() {
		return poweredOff;
	}

	public String getName() {
		return name;
	}

	public int getTriggerLevel() {
		return triggerLevel;
	}

	/**
	 * True while the app has the sound switched on (listening).
	 */
	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * How many acks and NOPs the app has sent, one for each unit frame it took in.
	 */
	public int framesAnswered() {
		return answered.get();
	}

	/**
	 * The app connected; called on the app's connecting thread.
	 */
	synchronized void accept(UnitSocketShadow socket) {
		if (link != null) {
			link.close();
			linkDown(link);
		}
		link = new Link(socket);
		link.start();
		sendStatus();
	}

	private void sendStatus() {
		int raw = Math.round(2 * celsius + 100);
		sendFrame(INFO_ACK_WANTED, CMD_DEVICE_STATUS, new byte[] { (byte) battery, 0, (byte) raw });
	}

	/**
	 * A frame with the next seqno of the unit's own, never the previous frame's one (the app drops
	 * a repeat). Dropped when not linked.
	 */
	private synchronized void sendFrame(int flag, int command, byte[] payload) {
		if (link == null) {
			return;
		}
		counter = (counter + 1) & 0xff;
		if (counter == lastSeq) {
			counter = (counter + 1) & 0xff;
		}
		send(flag, counter, command, payload);
	}

	/**
	 * Acks the app's frame with its seqno; a harmless frame goes first when the previous frame
	 * had that seqno, so the ack is not taken for a repeat.
	 */
	private synchronized void sendAck(int seq) {
		if (seq == lastSeq) {
			sendFrame(INFO, CMD_NOP, NO_PAYLOAD);
		}
		send(ACK, seq, CMD_NOP, NO_PAYLOAD);
	}

	private synchronized void send(int flag, int seq, int command, byte[] payload) {
		if (link == null) {
			return;
		}
		byte[] frame = new byte[5 + payload.length];
		frame[0] = (byte) flag;
		frame[1] = (byte) seq;
		frame[2] = (byte) command;
		frame[3] = (byte) payload.length;
		frame[4] = (byte) (payload.length >> 8);
		System.arraycopy(payload, 0, frame, 5, payload.length);
		lastSeq = seq;
		link.out.add(frame);
	}

	/**
	 * One frame from the app.
	 */
	private synchronized void handle(Link from, byte[] header, byte[] payload) {
		if (link != from) {
			return;
		}
		int flag = header[0] & 0xff;
		int seq = header[1] & 0xff;
		int command = header[2] & 0xff;
		int type = (flag >> 2) & 0x7;
		if (type == TYPE_ACK || command == CMD_NOP) {
			answered.incrementAndGet();
		} else if (type == TYPE_GET) {
			if (command == CMD_DEVICE_NAME) {
				byte[] text = name.getBytes(StandardCharsets.UTF_8);
				byte[] reply = new byte[text.length + 1];
				System.arraycopy(text, 0, reply, 0, text.length);
				sendFrame(REPLY, CMD_DEVICE_NAME, reply);
			} else if (command == CMD_DEVICE_INFO) {
				sendFrame(REPLY, CMD_DEVICE_INFO, new byte[] { 1, 2, 3, 4 });
			} else if (command == CMD_AUDIO_TRIGGER_LEVEL) {
				sendFrame(REPLY, CMD_AUDIO_TRIGGER_LEVEL, new byte[] { (byte) triggerLevel });
			}
		} else if (type == TYPE_SET) {
			boolean ackWanted = (flag & 0x20) != 0;
			if (command == CMD_POWER_OFF) {
				if (ackWanted) {
					sendAck(seq);
				}
				powerDown();
				return;
			}
			if (command == CMD_DEVICE_NAME) {
				int end = 0;
				while (end < payload.length && payload[end] != 0) {
					end++;
				}
				name = new String(payload, 0, end, StandardCharsets.UTF_8);
			} else if (command == CMD_AUDIO_TRIGGER_LEVEL && payload.length > 0) {
				triggerLevel = payload[0] & 0xff;
			} else if (command == CMD_AUDIO_ALARM && payload.length > 0) {
				streaming = (payload[0] & 0xff) == 0xAA;
			}
			if (ackWanted) {
				sendAck(seq);
			}
			updateSamples();
		}
	}

	/**
	 * The unit's own off switch: it reports its power state off and goes.
	 */
	public synchronized void switchOff() {
		sendFrame(INFO_ACK_WANTED, CMD_POWER_STATE, new byte[] { 0x55 });
		powerDown();
	}

	/**
	 * Off: the link closes after what was sent has gone out, and no radio finds the unit.
	 */
	private synchronized void powerDown() {
		poweredOff = true;
		UnitSocketShadow.units.remove(address, this);
		if (link != null) {
			link.close();
			linkDown(link);
		}
	}

	private synchronized void linkDown(Link down) {
		if (link == down) {
			link = null;
			crying = false;
			streaming = false;
		}
	}

	/**
	 * Starts the sample stream while crying or listening.
	 */
	private synchronized void updateSamples() {
		if ((crying || streaming) && link != null && samples == null) {
			samples = new Thread(this::streamSamples, "NabbyUnit samples");
			samples.setDaemon(true);
			samples.start();
		}
	}

	private void streamSamples() {
		while (true) {
			synchronized (this) {
				if (!(crying || streaming) || link == null) {
					samples = null;
					return;
				}
				sendFrame(INFO, CMD_AUDIO_SAMPLES, TONE);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static byte[] makeTone() {
		byte[] tone = new byte[240];
		for (int i = 0; i < tone.length; i++) {
			int value = (int) (3000 * Math.sin(2 * Math.PI * 12 * i / tone.length));
			int sign = value < 0 ? 0x80 : 0;
			int magnitude = Math.abs(value);
			// Segment (exponent) and four mantissa bits, as the app's decoder reads them
			int exponent = 0;
			while (exponent < 7 && magnitude >= (32 << exponent)) {
				exponent++;
			}
			int mantissa = exponent == 0 ? magnitude >> 1 : (magnitude >> exponent) & 0x0F;
			tone[i] = (byte) ((sign | (exponent << 4) | mantissa) ^ 0x55);
		}
		return tone;
	}

	/**
	 * One link: a thread writes the unit's frames to the app and stays alive while the link is up
	 * (a pipe's reader fails once its writer thread has ended); another reads the app's frames.
	 */
	private final class Link {
		/**
		 * Queued last: the writer closes the app's input after the frames before it.
		 */
		private final byte[] closeMark = new byte[0];
		final BlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
		private final PipedOutputStream feeder;
		private final PipedInputStream sink;
		private volatile boolean up = true;

		Link(UnitSocketShadow socket) {
			feeder = socket.getInputStreamFeeder();
			sink = socket.getOutputStreamSink();
		}

		void start() {
			Thread writer = new Thread(this::write, "NabbyUnit writer");
			writer.setDaemon(true);
			writer.start();
			Thread reader = new Thread(this::read, "NabbyUnit reader");
			reader.setDaemon(true);
			reader.start();
		}

		void close() {
			up = false;
			out.add(closeMark);
		}

		private void write() {
			try {
				while (true) {
					byte[] frame = out.take();
					if (frame == closeMark) {
						break;
					}
					feeder.write(frame);
					feeder.flush();
				}
			} catch (IOException | InterruptedException e) {
				// The app closed its end
			}
			up = false;
			try {
				feeder.close();
			} catch (IOException e) {
			}
			linkDown(this);
		}

		private void read() {
			byte[] header = new byte[5];
			while (readFully(header)) {
				byte[] payload = new byte[(header[3] & 0xff) | (header[4] & 0xff) << 8];
				if (!readFully(payload)) {
					break;
				}
				if (up) {
					handle(this, header, payload);
				}
			}
			// The app closed the link, or the unit did
			close();
			linkDown(this);
		}

		/**
		 * False at the end of the app's stream. A pipe also fails while the app thread that wrote
		 * last has ended; that is retried while the link is up.
		 */
		private boolean readFully(byte[] into) {
			int off = 0;
			while (off < into.length) {
				try {
					int n = sink.read(into, off, into.length - off);
					if (n < 0) {
						return false;
					}
					off += n;
				} catch (IOException e) {
					if (!up) {
						return false;
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException ie) {
						return false;
					}
				}
			}
			return true;
		}
	}
}
