/*
 * Callbacks for decoded frames; onError gets either a running error count or a wait time in
 * milliseconds.
 */
package com.obnefen.nabby;

public interface FrameListener {

	public void onPowerOff();
	public void onTriggerLevel(int level);
	public void onStatus(int battery, float temperature);
	public void onDeviceInfo(int major, int minor, int revision, int hardwareVersion);
	public void onDeviceName(String name);
	public void onAlarm(boolean active);
	public void onSamples(byte[] buffer, int offset, int length);
	public void onError(int errorCode);
	
}
