/*
 * Reassembles frames that arrive in pieces and turns each complete one into a FrameListener call.
 * A frame is a 5-byte header (flag byte, sequence number, command code, little-endian payload
 * length) followed by the payload. getBuffer sets how many bytes are still wanted; receive drops
 * leading bytes until a sync byte leads, then waits for more or dispatches. A background thread
 * checks every second for stalled frames or silence.
 */
package com.obnefen.nabby;

import android.os.SystemClock;
import android.util.Log;

import com.obnefen.bluetooth.BluetoothUuids;
import com.obnefen.bluetooth.io.PacketBuffer;
import com.obnefen.bluetooth.io.PacketReader;

import java.io.UnsupportedEncodingException;

public class FrameParser extends Thread implements PacketReader {

	private static final String	TAG	= "NabbyParser";

	// Sync bytes, one of which must always be here
	private static final int[]	SYNC_BYTES	= { 0x2D, 0x0D, 0x09, 0x11 };
	
	// Received data is stored in this bytes and at some point with enough data parsed
    private final PacketBuffer frameBuffer = new PacketBuffer(new byte[1200*2 + 10]);

	private final FrameListener listener;
	private BluetoothUuids sender;
	/**
	 * Starts at -1 so the first frame, numbered 0 to 255, is never taken as a repeat.
	 */
	private int lastSeqno = -1;
	private byte lastSentSeq;
	private long partialSince = 0;
	private int errorCount;
	private int nextPayloadLength;
	private int bytesReceived = 0;
	private long lastReceiveTime = 0;
	
	private int batteryLevel;
	private float temperature;
	private boolean stopped;

	public FrameParser(FrameListener listener) {
		super("NabbyParser");
		this.listener = listener;
		reset();
		// The timeout thread runs from construction until stopParser; each pass sleeps one second
		// first.
		super.start();
	}

	@Override
	public void run() {
		while (!stopped) {
			try {
				Thread.sleep(1000);
				checkTimeouts();
			} catch (Exception e) {
				Log.e(TAG, "NabbyParser thread", e);
			}
		}
		if (DebugConfig.debugLogging) 
			Log.d(TAG, this + ": Killed!");
	} 
	
	public void stopParser() {
		stopped = true;
	}

	/**
	 * Called every time data has been read into the frame buffer.
	 * 
	 * @param buffer
	 */
	@Override
	public synchronized void receive(PacketBuffer buffer) {
		if (DebugConfig.debugLogging) 
			Log.d(TAG, "Received " + NabbyUtils.bytesToHex(frameBuffer, 32) + " length=" + frameBuffer.getLength());
		lastReceiveTime = SystemClock.elapsedRealtime();
		
		byte[] buff = frameBuffer.getArray();
		// Bytes held are the read position plus the length just read into frameBuffer; the
		// argument is not consulted.
		bytesReceived = frameBuffer.getPosition() + frameBuffer.getLength();
		
		// Only the first byte is checked, so garbage is dropped one byte at a time.
		while (bytesReceived >= 1 && !hasValidHeader(buff)) {
			// Drop 1 byte, shift rest of frame to beginning of queue
			for (int i = 1; i < bytesReceived; i++) {
				buff[i-1] = buff[i];
			}
			frameBuffer.setLength(frameBuffer.getLength() -1);
			bytesReceived -= 1;
		}
		
		if (bytesReceived > 0 && partialSince == 0) {
			partialSince = SystemClock.elapsedRealtime();
		}
		
		if (bytesReceived >= 5) {
			// Bytes 0x04, 0x00 give a payload length of 4, so the frame is complete at 9 bytes.
			int payloadLength = ((buff[4]&0xff) << 8) | (buff[3]&0xff);
			// 2405 payload bytes plus the 5-byte header exactly fill the 2410-byte frame buffer.
			if (payloadLength > 1200*2 + 5) {
				Log.e(TAG, "Got header asking for a payloadLength=" + payloadLength + " which is more than out buffer. Garbage!"); 
				listener.onError(++errorCount);
			} else {
				// With a 4-byte payload and 7 bytes held, 4 + 5 - 7 leaves 2 to read.
				nextPayloadLength = payloadLength + 5 - bytesReceived;
				
				// If ready
				if (nextPayloadLength <= 0) {
					nextPayloadLength = 5;
					// The next read starts a fresh header at the front of the buffer.
					frameBuffer.setPosition(0);
					
					dispatchFrame(buff, payloadLength);
					
					// Clearing this keeps checkTimeouts from treating the finished frame as
					// stalled.
					partialSince = 0;
				} else {
					frameBuffer.setPosition(bytesReceived);
					if (bytesReceived != 5 && DebugConfig.debugLogging) 
						Log.d(TAG, "Building buffer, total received now is  " + bytesReceived + ", expecting " + nextPayloadLength + " more bytes.");
				}
			}
		} else {
			// We dont have the entire header yet
			nextPayloadLength = 5 - bytesReceived;
			frameBuffer.setPosition(bytesReceived);
			if (bytesReceived != 5 && DebugConfig.debugLogging)
				Log.d(TAG, "Building buffer, total received now is  " + bytesReceived + ", requesting " + nextPayloadLength + " more bytes.");
		}
	}

	private boolean hasValidHeader(byte[] buff) {
		boolean hasHeader = false;
		for (int i = 0; i < SYNC_BYTES.length; i++) {
			int syncByte = SYNC_BYTES[i];
			if (buff[0] == (byte) syncByte) {
				hasHeader = true;
				break;
			}
		}
		return hasHeader;
	}

	private synchronized void checkTimeouts() {
		// After a complete frame bytesReceived stays above zero but partialSince is 0, so the
		// silence branch applies.
		if (bytesReceived > 0 && partialSince != 0) {
			long waitingTime = SystemClock.elapsedRealtime() - this.partialSince;
			if (DebugConfig.debugLogging) 
				Log.d(TAG, "handleTimeoutCases: running at timeWaited=" + waitingTime);
			// Once past 45 s this reports on every pass until the frame completes or reset runs.
			if (waitingTime > 45000) {
				Log.e(TAG, "Still waiting for remainder of package, giving up after " + waitingTime);
				listener.onError((int) waitingTime);
			}
		} else if (lastReceiveTime != 0) {
			long timeWaited = SystemClock.elapsedRealtime() - this.lastReceiveTime;
			if (DebugConfig.debugLogging) 
				Log.d(TAG, this+ ": handleTimeoutCases: No data at all for " +timeWaited);
			if (timeWaited > 110000) {// 110 sec
				listener.onError((int) timeWaited);
			}
		}
	}

	@Override
	public PacketBuffer getBuffer() {
		// The length is 5 for a new header, or the rest of the current frame.
		frameBuffer.setLength(nextPayloadLength);
		return frameBuffer;
	}

	private void dispatchFrame(byte[] buff, int payloadLength) {
		int protocolFlag = buff[0];
		int seqno = (buff[1] & 0xff);
		// Sync byte 0x2D has bit 0x20 set and asks for an acknowledge; 0x0D does not.
		boolean ackNeeded = (protocolFlag & 0x20) != 0;
		if(ackNeeded) {
			if (DebugConfig.debugLogging) 
				Log.d(TAG, "Sending acknowledge");
			sendAck(seqno);
		} 
		else {
			sendEmptyFrame();
		}
		// Every frame is answered above, repeats included; only a number equal to the previous one
		// is skipped.
		if (seqno == lastSeqno) {
			if (DebugConfig.debugLogging) 
				Log.d(TAG, "IGNORING received frame, as seqno is same as previous.");
		} else {
			lastSeqno = seqno;
			int commandCode = (buff[2] & 0xff);
			// Frame type is bits 2 to 4.
			int frameType = (protocolFlag >> 2) & 0x7;
			// NB_ACK has ordinal 4, so flag bits 2 to 4 reading 4 plus a number matching
			// lastSentSeq ends dispatch here.
			if (frameType == FrameType.NB_ACK.ordinal() && seqno == (lastSentSeq & 0xff)) {
				// An acknowledge of the last sent frame is treated as a power off
				listener.onPowerOff();
				return;
			}
			Command command = Command.fromCode(commandCode);
			if (DebugConfig.debugLogging) 
				Log.d(TAG, "Decoded command " + commandCode + " as cmd " + command);
			if (command == null) {
				listener.onError(++errorCount);
			} else {
				// Reset on each known command, so onError gets the count of bad frames since then.
				errorCount = 0;
				switch (command) {
					case CMD_AUDIO_ALARM:
						// The alarm is on only when the first payload byte is 0xAA.
						listener.onAlarm((buff[5] & 0xff) == 0xAA);
						break;
						
					case CMD_DEVICE_INFO:
						// Bytes are passed in the order 7, 6, 5, 8 as the software's major, minor and
						// revision, then the hardware version.
						listener.onDeviceInfo(buff[7]&0xff, buff[6]&0xff, buff[5]&0xff, buff[8]&0xff);
						break;
						
					case CMD_DEVICE_STATUS:
						batteryLevel = (buff[5] & 0xff);
						temperature = toTemperature(buff[7]); //Temperature offset is from byte index 7 or at payload index 2
						listener.onStatus(batteryLevel, temperature);
						break;
						
					case CMD_BATTERY_LEVEL:
						// The other value reported is the last one received, zero until then.
						batteryLevel = (buff[5] & 0xff);
						listener.onStatus(batteryLevel, temperature);
						break;
						
					case CMD_TEMPERATURE:
						temperature = toTemperature(buff[5]);
						listener.onStatus(batteryLevel, temperature);
						break;
						
					case CMD_AUDIO_SAMPLES:
						// The listener gets the parser's own array with the payload at offset 5;
						// later frames overwrite it.
						listener.onSamples(buff, 5, payloadLength);
						break;
						
					case CMD_POWER_STATE:
						int powerState = buff[5] & 0xff;
						if (DebugConfig.debugLogging) 
							Log.d(TAG, "PowerState received = " + powerState);
						if (powerState == 0x55) {
							listener.onPowerOff();
						}
						break;
						
					case CMD_AUDIO_TRIGGER_LEVEL:
						int audioLevel = buff[5] & 0xff;
						if (DebugConfig.debugLogging) 
							Log.d(TAG, "AudioTriggerLevel = " + audioLevel);
						listener.onTriggerLevel(audioLevel);
						break;

					case CMD_DEVICE_NAME:
						try {
							// The first zero byte cuts the length there, which also ends the loop:
							// 'AB' then two zeros gives 2.
							for (int i = 0; i < payloadLength; i++) {
								if (buff[5+i] == 0)
									payloadLength = i; //reduce payload to the correct length, removing trailing \0 chars
							}
							String deviceName = new String(buff, 5, payloadLength, "UTF-8").trim();
							if (DebugConfig.debugLogging) 
								Log.d(TAG, "deviceName = " + deviceName);
							listener.onDeviceName(deviceName);
						} catch (UnsupportedEncodingException e) {
						}
						break;

					default:
						if (DebugConfig.debugLogging) 
							Log.d(TAG, "Unhandled message received. "+commandCode+" "+command);
						break;
				}
			}
		}
	}

	private float toTemperature(byte b) {
		// Half-degree steps: byte 100 gives (100 + 446) / 2 - 273 = 0, byte 0 gives -50, byte 255
		// gives 77.5.
		return ((b & 0xFF) + 446) / 2f - 273;
	}

	private void sendAck(int seqno) {
		PacketBuffer frame = CommandFactory.buildAck(seqno);
		if (sender != null) {
			sender.send(frame);
		}
	}

	private void sendEmptyFrame() {
		if (sender != null) {
			PacketBuffer frame = CommandFactory.buildNop();
			sender.send(frame);
		}
	}

	public void reset() {
		// lastSeqno and lastSentSeq are kept, so a repeat across a reset is still skipped.
		frameBuffer.setPosition(0);
		nextPayloadLength = 5;
		errorCount = 0;
		partialSince = 0;
		bytesReceived = 0;
		lastReceiveTime = 0;
	}
	
	public void setSender(BluetoothUuids sender) {
		this.sender = sender;
	}
	
	public void setLastSentSeq(byte seqno) {
		lastSentSeq = seqno;
	}
}
