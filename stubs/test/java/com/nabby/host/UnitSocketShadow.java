package com.nabby.host;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Bluetooth link's far end under Robolectric: the app's RFCOMM socket reaches the
 * unit stand-in (NabbyUnit) switched on at the socket's address, which then talks to the app
 * through the socket's pipes. With no unit there, connect fails as over a real radio; such sockets
 * are kept, so that a test sees whether the app closed them.
 */
@Implements(BluetoothSocket.class)
public class UnitSocketShadow extends ShadowBluetoothSocket {

	/**
	 * The units that are on, by address.
	 */
	static final Map<String, NabbyUnit> units = new ConcurrentHashMap<>();

	/**
	 * The sockets whose connect found no unit.
	 */
	public static final List<UnitSocketShadow> refused = new CopyOnWriteArrayList<>();

	@RealObject
	private BluetoothSocket realSocket;
	private volatile boolean closed;

	public boolean isClosed() {
		return closed;
	}

	@Override
	@Implementation
	protected void connect() throws IOException {
		String address = realSocket.getRemoteDevice().getAddress();
		NabbyUnit unit = units.get(address);
		if (unit == null) {
			refused.add(this);
			throw new IOException("No unit answers at " + address);
		}
		super.connect();
		unit.accept(this);
	}

	@Override
	@Implementation
	protected void close() throws IOException {
		closed = true;
		super.close();
	}
}
