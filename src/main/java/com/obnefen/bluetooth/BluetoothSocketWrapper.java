/*
 * Opens and tears down a single RFCOMM connection to one configured remote device. configure
 * stores the address, UUID and security mode. connect then enables the adapter if needed, stops
 * discovery and builds a secure or insecure socket before connecting it. cancel can run on another
 * thread. It uses the connectingThread field, guarded by this object's monitor, to decide between
 * interrupting a blocked connect and closing an open socket. The stream getters return null until
 * connect has stored a socket.
 */
package com.obnefen.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * A wrapper for a {@link BluetoothSocket} that takes care of the dirty
 * work involved in handling BT connections.
 */
class BluetoothSocketWrapper {
	
	/**
	 * Holds only a connected socket, or null; it is assigned at the end of connect.
	 */
	private BluetoothSocket socket = null;
	private static final Class[] uuidParamTypes = new Class[]{UUID.class};
	private static final Class[] intParamTypes = new Class[]{int.class};
	private String deviceAddress;
	/**
	 * Non-null only while connect is inside actualConnect; every read and write holds this
	 * object's lock.
	 */
	private Thread connectingThread;
	/**
	 * Defaults to SPP, which makeBluetoothSocket treats specially.
	 */
	private UUID uuid = BluetoothUuids.SPP_UUID;
	private boolean insecure;
	private final BluetoothAdapter adapter;
	
	BluetoothSocketWrapper() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter == null) {
			throw new IllegalStateException("No bluetooth support in device!");
		}
	}

	public InputStream getInputStream() throws IOException {
		if(socket != null) {
			return socket.getInputStream();
		} else {
			return null;
		}
	}

	public OutputStream getOutputStream() throws IOException {
		if(socket != null) {
			return socket.getOutputStream();
		} else {
			return null;
		}
	}

	/**
	 * The thread reference is copied under the lock, so the decision uses a stable value even if
	 * connect clears the field right after.
	 */
	public void cancel() {
		Thread t;
		synchronized(BluetoothSocketWrapper.this) {
			t = this.connectingThread;
		}
		if(t != null) {
			interruptConnecting(t);
		} else {
			closeSocket();
		}
	}
	

	private void closeSocket() {
		if(socket != null) {
			if(LogConfig.debug) Log.d("BluetoothSocketWrapper", "close()");
			// Each close is wrapped separately, so a failure on one stream still lets the rest be
			// closed and the field be cleared.
			try {
				socket.getOutputStream().close();
			} catch (Exception ex) {}
			try {
				socket.getInputStream().close();
			} catch (Exception ex) {}
			try {
				socket.close();
			} catch(Exception ex) {}
			socket = null;
			if(LogConfig.debug) Log.d("BluetoothSocketWrapper", "close() done.");
		}
	}

	/**
	 * Escalates in two stages: a plain interrupt, then, if the thread is still registered after
	 * 100 ms, disabling the adapter for about a second with a second interrupt before it is
	 * re-enabled.
	 */
	private void interruptConnecting(Thread t) {
		Thread inClose = Thread.currentThread();
		if(LogConfig.debug) Log.d("BluetoothSocketWrapper", "close():  Another thread is actively connecting. Interrupting the other thread." +
				"My Thread: " + inClose.getName() + ":" + inClose.getId() +
				"Connecting Thread: " + t.getName() + ":" + t.getId(), new Exception().fillInStackTrace());

		// Tell the other thread to give up
		t.interrupt();

		// Wait for the other thread to give up
		try {
			Thread.sleep(100);
		} catch (InterruptedException ex) {}
		
		// Still connecting?
		Thread stillConnecting;
		synchronized(BluetoothSocketWrapper.this) {
			stillConnecting = connectingThread;
		}
		// A non-null value means connect has not yet reached its finally block, so the first
		// interrupt did not unblock it.
		if(stillConnecting != null) {
			Log.w("BluetoothSocketWrapper", "close(): The connecting thread did not quit connecting. Disabling bluetooth adaptor to resolve potential deadlock");
			
			adapter.disable();
			Log.w("BluetoothSocketWrapper", "close(): adapter disabled. Wait a bit, then re-enable.");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {}
			stillConnecting.interrupt();
			Log.w("BluetoothSocketWrapper", "close(): Re-enabling bluetooth");
			adapter.enable();					
			Log.w("BluetoothSocketWrapper", "close(): Bluetooth on.");
		}
	}

	
	private void waitForBluetoothEnabled() {
		int maxChecks = 10;
		while(adapter.getState() != BluetoothAdapter.STATE_ON) {
			// The counter is decremented before the test, so there are at most 9 sleeps of 200 ms
			// (about 1.8 s) before giving up. The caller checks isEnabled afterwards.
			--maxChecks; 
			if(maxChecks > 0) {
				if(LogConfig.debug) Log.d("BluetoothSocketWrapper", "waitForBTEnabled: Waiting.");
				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {}   				
			} else {
				break;
			}
		}
	}

	
	/**
	 * Connects to the bluetooth device associated with this.
	 * @throws IOException 
	 */
	public void connect() throws IOException {
		if(LogConfig.debug) Log.d("BluetoothSocketWrapper", "connect to " + deviceAddress);
		
		// Any earlier connection is dropped first, so a failed connect leaves socket null.
		closeSocket();

		// BT-ON?
		if(!adapter.isEnabled()) {
			if(LogConfig.debug) Log.d("BluetoothSocketWrapper", "connect: Enabling BT first");
			adapter.enable();
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
				if(LogConfig.debug) Log.d("BluetoothSocketWrapper", "connect: Interrupted while sleeping for BT enable.");
			}
		}

		// busy discovering?
		if(adapter.isDiscovering()) {
			// Discovery is cancelled before connecting, since it runs in parallel with connection
			// attempts on the adapter.
			if(LogConfig.debug) Log.d("BluetoothSocketWrapper", "connect: Somebody else is discovering, stop that.");
			adapter.cancelDiscovery();
		}

		// wait for bt enable to happen by a transition
		waitForBluetoothEnabled();

		// Thrown as an unchecked exception, not IOException, when the adapter stays off after the
		// wait.
		if(!adapter.isEnabled()) {
			throw new IllegalStateException("connect: Unable to enable BT. Is Bluetooth broken on this device?");
		}
		
		// Try to connect:
		synchronized(BluetoothSocketWrapper.this) {
			// Registering the thread lets cancel find and interrupt this blocking attempt.
			this.connectingThread = Thread.currentThread();
		}
		BluetoothSocket s = null;
		try {
			s = actualConnect();
		} catch (InterruptedException ex) {
			if(LogConfig.debug) Log.d("BluetoothSocketWrapper", "connect: interrupted in actualConnect. giving up.");
			s = null;
			synchronized(BluetoothSocketWrapper.this) {
				this.connectingThread = null;
			}
			closeSocket();
		} finally {
			// Runs on success and on IOException alike, so cancel never sees a stale thread once
			// connect has left actualConnect.
			synchronized(BluetoothSocketWrapper.this) {
				this.connectingThread = null;
			}							
		}
		// a settle time for this connect
		try {
			Thread.sleep(200);
		} catch (InterruptedException ex) {
		}			
		// s is null when no address is configured, the device lookup fails or no socket could be
		// made; an IOException skips this assignment entirely.
		socket = s;
	}

	
	/**
	 * Tries to connect to the bluetooth device associated with this.
	 * @return a connected bluetooth socket to talk with the device or null.
	 * @throws InterruptedException if the connecting fails and the thread was
	 * interrupted, this means nothing was achieved.
	 */
	private BluetoothSocket actualConnect() throws IOException, InterruptedException {
		if(deviceAddress == null) {
			return null;
		}
		
		// Get the device
		BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
		// Returns null rather than throwing when the device or the socket is unavailable, so
		// connect can finish with no socket.
		if(device != null) {
			// Found the device
			BluetoothSocket socket = null;
			if(LogConfig.debug) {
				BluetoothClass bc = device.getBluetoothClass();
				Log.d("BluetoothSocketWrapper", "actualConnect: Found Device of BluetoothClass=" + bc + " BondState=" + device.getBondState());
			}
			if(insecure) {
				socket = makeInsecureBluetoothSocket(device);
			} else {
				socket = makeBluetoothSocket(device);
			}
			if(LogConfig.debug) Log.d("BluetoothSocketWrapper", "actualConnect: Made BT socket=" + socket);
			if(socket != null) {
				try {
					socket.connect();
				} catch (IOException ex) {
					// A socket that failed to connect never reaches the socket field, so it is
					// closed here.
					try {
						socket.close();
					} catch(Exception closeEx) {}
					throw ex;
				}
				if(LogConfig.debug) Log.d("BluetoothSocketWrapper", "actualConnect: connected!");
				return socket;
			} else {
				if(LogConfig.debug) Log.d("BluetoothSocketWrapper", "actualConnect: no socket to connect...");
			}
		} else {
			Log.w("BluetoothSocketWrapper", "actualConnect: unknown device for targetDeviceAddress: " + deviceAddress);
		}
		return null;
	}


	/**
	 * Sets up this 'socket' to talk with the given device using the given UUID
	 * @param bluetoothDeviceAddress
	 */
	public void configure(String bluetoothDeviceAddress,
			UUID uuid, boolean insecure) {
		this.deviceAddress = bluetoothDeviceAddress;
		this.uuid =  uuid;
		this.insecure = insecure;
	}

	BluetoothSocket makeBluetoothSocket(BluetoothDevice device) {
		try {
			if(LogConfig.debug) Log.d("BluetoothSocketWrapper", "makeBluetoothSocket()");
			// Only for the SPP UUID is the hidden createRfcommSocket(int) tried first, passing 1,
			// which skips the service-record lookup.
			if(BluetoothUuids.SPP_UUID.equals(uuid)) {
				Method m = null;
				try {
					m = device.getClass().getMethod("createRfcommSocket", intParamTypes);
				} catch (NoSuchMethodException ex) {
				}

				if(m != null) {
					return (BluetoothSocket)m.invoke(device, 1);
				}		
			}
			// Used for every other UUID, and as the fallback when reflection finds no such method.
			return device.createRfcommSocketToServiceRecord(uuid);
		} catch (Exception ex) {
			// Reflection and creation errors surface as unchecked exceptions to actualConnect.
			throw new RuntimeException(ex);
		}
	}

	BluetoothSocket makeInsecureBluetoothSocket(BluetoothDevice device) {
		try {
			if(LogConfig.debug) Log.d("BluetoothSocketWrapper", "makeInSecureBluetoothSocket()");

			// On API 10 and later the public insecure method is called through
			// InsecureSocketCompat; older versions look it up by reflection.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
				return InsecureSocketCompat.createInsecureSocket(device, uuid);
			} else {
				Method m = null;
				try {
					m = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", uuidParamTypes);
				} catch (NoSuchMethodException ex) {
				}

				if(m != null) {
					return (BluetoothSocket) m.invoke(device, uuid);
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		// Reached only when reflection found no insecure method, so a secure socket is made
		// instead.
		return makeBluetoothSocket(device);
	}


}
