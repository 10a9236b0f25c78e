package com.obnefen.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import com.obnefen.android.bluetooth.BluetoothStatusListener;
import com.obnefen.android.bluetooth.ConnectionListener;
import com.obnefen.android.bluetooth.DeviceListener;
import com.obnefen.android.bluetooth.Packet;
import com.obnefen.bluetooth.io.PacketBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The connection to one device, and the UUIDs to connect with.
 */
public class BluetoothUuids {
	/**
	 * The serial port profile.
	 */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static final UUID UUID_MODE = SPP_UUID;

	volatile DeviceListener deviceListener;
	volatile ConnectionListener connectionListener;
	private volatile BluetoothStatusListener statusListener;

	private final BluetoothSocketWrapper wrapper = new BluetoothSocketWrapper();
	private UUID uuid = SPP_UUID;
	private boolean insecure;
	/**
	 * Raised by each connect(); a read thread whose number is no longer current reports no lost
	 * link.
	 */
	private final AtomicInteger linkNumber = new AtomicInteger();

	public void setDeviceListener(DeviceListener listener) {
		deviceListener = listener;
	}

	public void setConnectionListener(ConnectionListener listener) {
		connectionListener = listener;
	}

	public void setStatusListener(BluetoothStatusListener listener) {
		statusListener = listener;
	}

	/**
	 * Keeps uuid and insecure so that setAddress can reconfigure with them later.
	 */
	public void setTarget(String address, UUID uuid, boolean insecure) {
		this.uuid = uuid;
		this.insecure = insecure;
		wrapper.configure(address, uuid, insecure);
	}

	/**
	 * Null clears the target.
	 */
	public void setAddress(String address) {
		// Reuses the last uuid and insecure flag, which are SPP and secure until setTarget is
		// called.
		wrapper.configure(address, uuid, insecure);
	}

	public void startDiscovery() {
		BluetoothAdapter.getDefaultAdapter().startDiscovery();
	}

	public void cancelDiscovery() {
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
	}

	/**
	 * Connects on a new thread, which then reads the link until it ends.
	 */
	public void connect() {
		// Numbered before the thread starts, so a later connect() makes this link stale at once.
		final int number = linkNumber.incrementAndGet();
		new Thread("BluetoothUuids.connect") {
			@Override
			public void run() {
				readLink(number);
			}
		}.start();
	}

	private void readLink(int number) {
		InputStream in;
		try {
			wrapper.connect();
			in = wrapper.getInputStream();
		} catch (Exception ex) {
			// A link that never came up is not a lost link; the caller searches again.
			Log.w("BluetoothUuids", "connect failed: " + ex);
			return;
		}
		// No lost-link report here either, since the link never came up.
		if(in == null) {
			if(LogConfig.debug) Log.d("BluetoothUuids", "connect: no socket");
			return;
		}
		if(LogConfig.debug) Log.d("BluetoothUuids", "connect: link up");
		try {
			while(true) {
				// Read on every frame; clearing the listener ends the loop before the next frame,
				// with no lost-link report.
				BluetoothStatusListener listener = statusListener;
				if(listener == null) {
					return;
				}
				PacketBuffer buffer = listener.getBuffer();
				int off = buffer.getPosition();
				int end = off + buffer.getLength();
				// Loops because read may return fewer bytes than asked. A length of 0 reads
				// nothing and passes receive an empty frame.
				while(off < end) {
					int n = in.read(buffer.getArray(), off, end - off);
					// -1 means the stream ended, which is reported as a lost link like any other
					// IOException.
					if(n < 0) {
						throw new IOException("end of stream");
					}
					off += n;
				}
				listener.receive(buffer);
			}
		} catch (IOException ex) {
			if(LogConfig.debug) Log.d("BluetoothUuids", "read ended: " + ex);
			ConnectionListener l = connectionListener;
			// Only the newest link reports. For example, connect() twice gives numbers 1 and 2,
			// and when link 1 ends it says nothing.
			if(number == linkNumber.get() && l != null) {
				l.onConnectionLost();
			}
		}
	}

	/**
	 * Closes the link; its read thread then reports it lost to a listener still set.
	 */
	public void disconnect() {
		wrapper.cancel();
	}

	/**
	 * Dropped when not connected.
	 */
	public synchronized void send(Packet packet) {
		// The lock keeps frames sent from several threads from interleaving on the stream. Write
		// errors are only logged.
		try {
			OutputStream out = wrapper.getOutputStream();
			if(out == null) {
				if(LogConfig.debug) Log.d("BluetoothUuids", "send: not connected, dropped");
				return;
			}
			// Sends length() bytes from offset(), not the whole array.
			out.write(packet.array(), packet.offset(), packet.length());
			out.flush();
		} catch (IOException ex) {
			Log.w("BluetoothUuids", "send failed: " + ex);
		}
	}
}
