/*
 * Keeps the API-10 call to createInsecureRfcommSocketToServiceRecord in a separate class, whose
 * TargetApi annotation covers that newer API.
 */
package com.obnefen.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class InsecureSocketCompat {

	public static BluetoothSocket createInsecureSocket(BluetoothDevice device, UUID uuid) throws IOException {
		return device.createInsecureRfcommSocketToServiceRecord(uuid);
	}

}
