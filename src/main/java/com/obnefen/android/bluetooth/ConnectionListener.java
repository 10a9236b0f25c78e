package com.obnefen.android.bluetooth;

/**
 * Told when discovery starts and ends, and when an established link drops.
 */
public interface ConnectionListener {
	void onDiscoveryStarted();
	void onDiscoveryFinished();
	/**
	 * Not called when a connect attempt fails, nor for a link that a newer connect() replaced.
	 */
	void onConnectionLost();
}
