/*
 * Callbacks for device events: status, name, connection, crying and listening state, power off,
 * and battery and temperature alarms.
 */
package com.obnefen.nabby;

public interface NabbyEventListener
{
    public void showBatteryAlarm(int batteryLevel);
    public void setStatus(int battery, float temp, int timer);
    public void setDeviceName(String deviceName);
    public void setConnected(boolean connected);
    public void setCrying(boolean crying);
    public void setListening(boolean listening);
    public void onConnectionLost();
    public void onPoweredOff();
    public void showTemperatureAlarm();
}
