package com.obnefen.nabby;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;

/**
 * The bound interface of NabbyService as the activity uses it.
 */
public class NabbyServiceBinder extends Binder {
    final NabbyService service;

    NabbyServiceBinder(NabbyService service) {
        this.service = service;
    }

    public boolean isConnected() {
        return service.connected;
    }

    public String getDeviceName() {
        return service.deviceName;
    }

    /**
     * Attaches a GUI and pushes the current state to it, or detaches with null.
     */
    public void registerGui(NabbyEventListener listener) {
        if (listener == null) {
            service.detachGui();
        } else {
            // Set before onGuiConnected, so the pushed state goes to the new listener.
            service.nabbyUiListener = listener;
            service.shutdownChecker = null;
            service.onGuiConnected();
        }
    }

    /**
     * The unit's firmware version text, for the support page.
     */
    public String getFirmwareVersion() {
        return service.firmwareVersion;
    }

    public int getSensitivity() {
        return service.triggerLevel;
    }

    public void setSensitivity(int level) {
        service.sendCommand(CommandFactory.buildSetAudioTriggerLevel(level));
        service.triggerLevel = level;
    }

    public void sendDeviceName(String name) {
        service.sendCommand(CommandFactory.buildSetDeviceName(name));
        service.setBabyName(name);
    }

    /**
     * Searches for the unit and connects.
     */
    public void startDeviceDiscovery() {
        service.startDeviceDiscovery();
    }

    /**
     * True while a device discovery runs.
     */
    public boolean isDiscovering() {
        return service.scanning;
    }

    /**
     * True while connected or discovering, when no new search is needed.
     */
    public boolean isConnectedOrDiscovering() {
        return service.connected || service.scanning;
    }

    public boolean isAudioEnabled() {
        return service.isListening;
    }

    public boolean isBusy() {
        return service.isWithinStartupGrace();
    }

    /**
     * Turns the unit off from the phone; its ack of the command reaches NabbyService.onPowerOff.
     */
    public void powerOff() {
        service.sendCommand(CommandFactory.buildPowerOff());
    }

    /**
     * Starts the alarm sound and vibration.
     */
    public void startAlarm() {
        service.startAlarmSequence();
    }

    public float getTemperature() {
        return service.tempCelcius;
    }

    /**
     * Stops the alarm sound and vibration.
     */
    public void stopAlarm() {
        // Clearing repeatingAlarm ends RepeatingAlarmPlayer's loop after its current tone.
        service.repeatingAlarm = null;
        service.stopVibration();
    }

    /**
     * Listens to the unit's sound for the stored listen duration, or until turned off when it is 0.
     */
    public void setAudioMonitoring(boolean on) {
        // State is set and the timeout cleared before the command goes out, so a pending
        // ListenTimeoutRunnable from an earlier listen finds itself replaced and does nothing.
        service.isListening = on;
        service.isPlaying = on;
        service.listenTimeout = null;
        service.sendCommand(CommandFactory.buildAudio(on));
        if (on) {
            service.player.start();
            int seconds = AppPreferences.getListenDuration();
            if (seconds > 0) {
                service.listenTimeout = new ListenTimeoutRunnable(this);
                // For example, 15 seconds posts the timeout 15000 ms later on the main thread; the
                // long multiply keeps large values from overflowing.
                new Handler(Looper.getMainLooper()).postDelayed(service.listenTimeout, seconds * 1000L);
            }
        } else {
            service.player.stop();
        }
    }

    public void updateTemperatureAlarm() {
        service.checkTemperatureAlarm();
    }
}
