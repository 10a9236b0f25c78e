package com.obnefen.nabby;

/**
 * Callbacks reporting device state and connection lifecycle events.
 */
public interface NabbyEventListener
{
    public void setAlarmLevel(int level);
    public void setStatus(int battery, float temp, int level);
    public void setDeviceName(String deviceName);
    public void setAlarmState(boolean isAlarmNow);
    public void setPowerState(boolean powerState);
    public void setAudioAlarm(boolean enabled);
    public void onConnectionLost();
    public void onReset();
    public void onReady();
}
