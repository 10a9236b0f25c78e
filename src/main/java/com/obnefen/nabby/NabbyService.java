/*
 * Background service that keeps a Bluetooth link to a monitoring device and turns its frames into
 * alarms, audio playback and timer records. It reports to an attached GUI or, when none is
 * attached, through notifications. Discovery starts in startDeviceDiscovery, which tries the
 * preferred address first; device-found callbacks pick a target in searchingFor, and
 * handleDiscoveryFinished connects to it. The frame parser then calls back onStatus, onAlarm,
 * onSamples, onPowerOff and the other FrameListener methods. The first status after a connect
 * marks the device connected, opens or resumes a timer period and requests the device settings.
 * nabbyUiListener is the GUI hook: when it is non-null the UI gets the event, and when it is null
 * a notification, vibration or sound is used instead.
 */
package com.obnefen.nabby;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.nabby.babyalarm.R;
import com.obnefen.bluetooth.BluetoothService;
import com.obnefen.bluetooth.BluetoothUuids;
import com.obnefen.android.bluetooth.ConnectionListener;
import com.obnefen.android.bluetooth.DeviceListener;
import com.obnefen.android.bluetooth.Packet;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NabbyService extends BluetoothService implements FrameListener
{
    /**
     * The vibration pattern used for baby cry and battery alarms.
     */
    private static final long[] cryPattern = {0, 600, 400, 0};
    /**
     * The vibration pattern used for alarms, see Vibrator for the format.
     */
    private static final long[] alarmPattern = {0, 2000, 1000, 0};
    protected MarkerInterface protocol;
    /**
     * isListening and isPlaying together drive the crying indicator in onGuiConnected: crying
     * shows only while playing and not listening.
     */
    boolean isListening;
    /**
     * True between an alarm-on and an alarm-off frame; onSamples plays audio only while it is set,
     * and connects and disconnects clear it.
     */
    boolean isPlaying;
    /**
     * Result of the last temperature range check, so checkTemperatureAlarm alarms only on the
     * change from in range to out of range.
     */
    private boolean isTooHot;
    /**
     * Address chosen during discovery; handleDiscoveryFinished connects to it and then clears it,
     * and null means there is no candidate yet.
     */
    private String searchingFor;
    /**
     * When set, a discovery that finishes without a candidate is restarted; a rebind clears it.
     */
    private boolean needSearch;
    byte[] readBuffer;
    AudioStreamPlayer player;
    TimerHistoryStorage timerStorage;
    /**
     * Zombie-service check posted in onUnbind; it is set to null on rebind and in onDestroy.
     */
    Runnable shutdownChecker;
    Thread repeatingAlarm;
    /**
     * Latest battery value from onStatus; readings above 100 start the temperature grace period in
     * isWithinStartupGrace.
     */
    private int batteryLevel;
    float tempCelcius;
    private DeviceListener nabbyDeviceListener = createDeviceListener();
    private ConnectionListener nabbyConnectionListener = createConnectionListener();
    /**
     * Parses incoming frames and calls back into this service as its FrameListener;
     * attachDeviceListeners makes it the status listener and gives it the connection to send
     * through.
     */
    FrameParser frameParser = new FrameParser(this);
    /**
     * GUI callback; it is null whenever no activity is attached, which routes events to
     * notifications instead.
     */
    NabbyEventListener nabbyUiListener;
    private IBinder binder = new NabbyServiceBinder(this);
    Runnable listenTimeout = null;
    /**
     * The device name reported by the Nabby device.
     */
    String deviceName = "";
    /**
     * The battery percentage triggering the next battery percentage alarm. This alarm lowers as the battery becomes empty.
     */
    private int nextBatteryAlarmThreshold = 20;
    /**
     * Placeholder text until onDeviceInfo replaces it with the reported versions.
     */
    String firmwareVersion = "vx.x.x";
    /**
     * Audio trigger level as last reported in onTriggerLevel.
     */
    int triggerLevel = 0;
    /**
     * The start time of the current monitoring period
     */
    private long monitoringStartTime = 0;
    /**
     * The last time we saw a battery reading above 100%
     */
    private long lastFullBatteryTime = 0;
    /**
     * Row id of the open timer period in timerStorage; 0 means none is open, which makes the next
     * first status start a new period.
     */
    private long currentStoreId = 0;
    /**
     * True while this service runs its own discovery; the discovery callbacks use it to tell its
     * scans from those of other apps.
     */
    boolean scanning = false;
    /**
     * False until the first status after a connect; that first status is what marks the device
     * connected.
     */
    boolean gotStatus = false;
    /**
     * Set when the Nabby device has reported power off.
     */
    boolean powerOff = false;
    long deviceConnectTime = 0;
    long discoveryStartTime;
    /**
     * elapsedRealtime of the last unexpected disconnect, or 0 after a power off; onStatus uses it
     * to decide whether to resume the timer period.
     */
    private long lastDisconnectTime = 0;
    boolean connected = false;
    /**
     * elapsedRealtime before which onSamples pauses the delivering thread after each write; the
     * initial 0 never pauses.
     */
    private long ignoreAudioSamplesUntil = 0;
    /**
     * Address last latched onto in handleDiscoveryFinished; it is preferred over other devices
     * during a scan and saved as the preferred device on connect.
     */
    private String addressConnectedToVia = null;
    /**
     * Set when startDeviceDiscovery turned the adapter on, so onPowerOff turns it off again.
     */
    private boolean btEnabledWasByUs;

    /**
     * Called by the GUI when it detaches from the service.
     */
    public void detachGui()
    {
        // Cleared before onGuiDisconnected, so that method and every later event see no GUI and
        // fall back to notifications.
        nabbyUiListener = null;
        onGuiDisconnected();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        if (DebugConfig.debugLogging) Log.d("NabbyService", "onBind()");
        return binder;
    }

    public void setBabyName(String name)
    {
        this.deviceName = name;
        // Also stored through AppPreferences as the cached device name.
        AppPreferences.setCachedDeviceName(name);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        if (DebugConfig.debugLogging) Log.d("NabbyService", "onUnbind() Service instance: " + this);
        super.onUnbind(intent);

        // Insurance against zombie service, checked after 30 seconds. A rebind clears the checker.
        shutdownChecker = new ServiceShutdownChecker(this);
        // Posted on the main looper, so the check runs on the UI thread 30 seconds after the last
        // client unbinds.
        new Handler(Looper.getMainLooper()).postDelayed(shutdownChecker, 30000);

        // Tell Flurry when we become invisible and are stored in the background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) FlurryAgent.onEndSession(this);
        // Returning true makes the system call onRebind rather than onBind when a client binds
        // again, which is where the checker is cleared.
        return true;
    }

    @Override
    public void onRebind(Intent intent)
    {
        if (DebugConfig.debugLogging) Log.d("NabbyService", "onRebind() Service instance: "
                + this);
        super.onRebind(intent);

        // We're now in foreground, clear the zombie checker and stop retrying discovery
        shutdownChecker = null;
        needSearch = false;

        // Tell Flurry when we become visible and in the foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) FlurryAgent.onStartSession(this,
                "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onCreate()
    {
        if (DebugConfig.debugLogging) Log.d("NabbyService", "onCreate() Service instance: "
                + this);
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) FlurryAgent.onStartSession(this,
                "YOUR_FLURRY_API_KEY");
        new ServiceInitThread(this).start();

        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        addressConnectedToVia = null;

        // Hooks this service's listeners onto the shared connection; it runs after the audio
        // manager is set, which onSamples needs for the volume.
        attachDeviceListeners();
    }
    /**
     * Uses notification id 1 through startForeground; the alarm notifications also use id 1 and so
     * replace it.
     */
    private Notification buildForegroundNotification()
    {
        return new NotificationCompat.Builder(this).setAutoCancel(true).setContentTitle(
                getResources().getString(R.string.nabby_in_background, getBabyName())).setContentIntent(
                createContentIntent()).setPriority(NotificationCompat.PRIORITY_LOW).setSmallIcon(R.drawable.nabby_notification).build();
    }
    private void attachDeviceListeners()
    {
        // Clears the listeners from any previous connection first, so that connection stops
        // calling back into this service.
        detachDeviceListeners();

        nabbyAndroidConnection = BluetoothService.sharedConnection;
        nabbyAndroidConnection.setDeviceListener(nabbyDeviceListener);
        nabbyAndroidConnection.setConnectionListener(nabbyConnectionListener);
        nabbyAndroidConnection.setStatusListener(frameParser);
        // The parser sends through the same connection it receives from.
        frameParser.setSender(nabbyAndroidConnection);
    }
    /**
     * Connect to a given address, or disconnect when the address is null
     *
     * @param connectTo address of the device to connect to
     */
    public void connectToDevice(String connectTo)
    {
    	if (DebugConfig.debugLogging)Log.d("NabbyService", "connectToTargetDevice: " + connectTo);
    	if (connectTo != null)
    	{
    		// While connected, a non-null address is ignored.
    		if (!connected)
		    {
    			if (DebugConfig.debugLogging)
					Log.d("NabbyService", "Connecting to " + connectTo);
                // Only records the target and cancels both the connection's and the adapter's
                // discovery; the actual connect is made in handleDiscoveryFinished, which latches
                // onto searchingFor.
                searchingFor = connectTo;
                nabbyAndroidConnection.cancelDiscovery();
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            }
    	}
    	else
    	{
    		// A null address disconnects, whatever the current state.
    		nabbyAndroidConnection.disconnect();
    	}
    }
    private void detachDeviceListeners()
    {
        // Does nothing when no connection is attached.
        if (nabbyAndroidConnection != null)
        {
            nabbyAndroidConnection.setDeviceListener(null);
            nabbyAndroidConnection.setConnectionListener(null);
            nabbyAndroidConnection.setStatusListener(null);
            nabbyAndroidConnection = null;
            // Runs after the field is nulled, so the parser's sender becomes null.
            frameParser.setSender(nabbyAndroidConnection);
        }
    }

    private DeviceListener createDeviceListener() {
    	return new BluetoothStateListener(this);
    }

    @SuppressLint("DefaultLocale")
    private ConnectionListener createConnectionListener() {
    	return new BluetoothDiscoveryListener(this);
    }

    /**
     * Device-found handling picks a target in this order: the last latched address connects at
     * once, then any bonded device, and otherwise the last unbonded device seen becomes the
     * candidate, but only when no address is remembered. Example: with addressConnectedToVia null,
     * seeing unbonded A and then B leaves searchingFor at B.
     */
    protected void handleBluetoothDeviceState(BluetoothDevice bluetoothDevice)
    {
        if (DebugConfig.debugLogging) Log.d("NabbyService",
                "onBluetoothDeviceStateChange: " + bluetoothDevice.getAddress());
        // DURING SCAN: A bluetooth device was found. If we're still waiting for a connection, check if we match the device.
        if (!powerOff)
        {
            if (bluetoothDevice.getAddress().equals(addressConnectedToVia))
            {
                // Connect to last connect device immediately without waiting for scan to finish
                if (DebugConfig.debugLogging) Log.d("NabbyService",
                        "onBluetoothDeviceStateChange: Reconnecting to latest device now.");
                connectToDevice(bluetoothDevice.getAddress());
            }
            else
            {
                if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED)
                {
                    // Connect to first bonded device
                    if (DebugConfig.debugLogging) Log.d("NabbyService",
                            "onBluetoothDeviceStateChange: Connecting to a known, bonded device now.");
                    connectToDevice(bluetoothDevice.getAddress());
                }
                else if (addressConnectedToVia == null)
                {
                    // Keep scanning for devices to choose from; the last device seen is used when discovery ends
                    if (DebugConfig.debugLogging) Log.d("NabbyService",
                            "onBluetoothDeviceStateChange: Storing address of target device for connect when discovery ends.");
                    searchingFor = bluetoothDevice.getAddress();
                }
                else
                {
                    // If we already know the LRU device, ignore the given device.
                    if (DebugConfig.debugLogging) Log.d("NabbyService",
                            "onBluetoothDeviceStateChange: Ignoring otherwise matched device, as we have a remembered preference for " + addressConnectedToVia);
                }
            }
        }
    }
	
    protected void handleDiscoveryFinished()
    {
    	if (DebugConfig.debugLogging) Log.d("NabbyService", "onBluetoothDiscoveryFinished");

        // Only scans started here are acted on; a found candidate takes priority over a retry.
        if (scanning)
        {
            if (searchingFor != null)
            {
                // Found our nabby by scan, latch onto target
                nabbyAndroidConnection.setTarget(searchingFor,
                        BluetoothUuids.UUID_MODE, true);
                addressConnectedToVia = searchingFor;
                // The parser is reset before connecting, so it starts the new link from a clean
                // state.
                frameParser.reset();
                nabbyAndroidConnection.connect();
                // Cleared so a later scan does not reconnect to a stale candidate.
                searchingFor = null;
            }
            else if (needSearch)
            {
                // The last scan yielded no devices, restart discovery
                if (DebugConfig.debugLogging) Log.d("NabbyService",
                        "onBluetoothDiscoveryFinished: Retrying discovery as no device was found in BG.");
                startDeviceDiscovery();
            }
            scanning = false;
        }
        else
        {
            Log.w("NabbyService", "onBluetoothDiscoveryFinished: Some other app completed a discovery. That's strange!");
        }
    }
	
	protected void handleDiscoveryStarted() 
	{
        if (DebugConfig.debugLogging) Log.d("NabbyService", "onBluetoothDiscoveryStarted");

        if (!scanning)
        {
            Log.w("NabbyService", "onBluetoothDiscoveryStarted: Some other app started a discovery. That's strange!");
        }
    }
            
    /**
     * Requires nabbyUiListener to be set first, since it is used without a null check. Pushes the
     * current crying and listening state, plus status once one has arrived, to the GUI, then drops
     * the foreground notification and vibration because the GUI now shows the alerts.
     */
    public void onGuiConnected() {
        // A visible GUI clears the power-off state, so found devices are handled again.
        powerOff = false;
        nabbyUiListener.setCrying(isPlaying && !isListening);
        nabbyUiListener.setListening(isListening);
        if (gotStatus)
        {
            nabbyUiListener.setStatus(batteryLevel, tempCelcius,
                    connected ? getElapsedTimerMinutes() : 0);
        }
        repeatingAlarm = null;
        // Passing true also removes the foreground notification.
        stopForeground(true);
        stopVibration();
    }

    /**
     * Called when the GUI goes to the background
     */
    public void onGuiDisconnected()
    {
        if (DebugConfig.debugLogging) Log.d("NabbyService", "onNabbyGUIDisconnected()");
        if (nabbyAndroidConnection != null && scanning)
        {
            // UI went away during BT device discovery, kill it!
            nabbyAndroidConnection.cancelDiscovery();
        }

        if (connected)
        {
            // Establish foreground stance only if we're connected to do device surveillance
            startForeground(1, buildForegroundNotification());
        }
        else if (powerOff)
        {
            // The device was powered off, so the service is no longer needed
            if (DebugConfig.debugLogging) Log.d("NabbyService",
                    "nabbyTurnedOff=true, stopping service now!");
            stopSelf();
        }
        else
        {
            // Keep running without foreground, awaiting the device
            if (DebugConfig.debugLogging) Log.d("NabbyService",
                    "nabbyTurnedOff=false, running along nicely...");
            repeatingAlarm = null;
        }
    }

    @Override
    public void onStatus(int batteryLevel, float tempCelcius)
    {
        // Order matters: the first status triggers the connect handling, and then
        // lastFullBatteryTime, the UI, both alarms and the timer row are updated from this
        // reading.
        this.batteryLevel = batteryLevel;
        this.tempCelcius = tempCelcius;
        if (DebugConfig.debugLogging) Log.d("NabbyService",
                "Got status batteryLevel=" + batteryLevel + " tempCelcius=" + tempCelcius);

        if (!gotStatus)
        {
            gotStatus = true;
            onDeviceConnected();

            // The GUI learns of the connection here, on the first status, not when the link itself
            // comes up.
            if (nabbyUiListener != null) nabbyUiListener.setConnected(true);

            // Only resume the period if the device was offline for at most 600 seconds,
            // otherwise start a new one.
            long offlineTime = SystemClock.elapsedRealtime() - lastDisconnectTime;
            // Example: a reconnect 300000 ms (5 minutes) after a drop resumes the period; after a
            // power off, lastDisconnectTime and currentStoreId are both 0, so a new period starts.
            if (DebugConfig.debugLogging) Log.d("NabbyService", "offlineTime=" + offlineTime);
            if (offlineTime > 600000 || currentStoreId == 0)
            {
                if (DebugConfig.debugLogging) Log.d("NabbyService", "Starting new timer period.");
                // Resetting the start restarts getElapsedTimerMinutes from 0; when resuming, the
                // old start is kept, so the minutes keep counting across the gap.
                monitoringStartTime = SystemClock.elapsedRealtime();
                startTimerPeriod();
            }
            else
            {
                if (DebugConfig.debugLogging) Log.d("NabbyService", "Resuming timer period.");
            }

            player.stop();
            // Must follow onDeviceConnected, because the requests are sent only while connected is
            // true.
            requestDeviceSettings();
        }
        
        // A reading above 100 renews the two-minute grace in isWithinStartupGrace.
        if (batteryLevel > 100) lastFullBatteryTime = SystemClock.elapsedRealtime();

        int elapsedTimerMin = getElapsedTimerMinutes();
        if (nabbyUiListener != null) nabbyUiListener.setStatus(batteryLevel, tempCelcius,
                elapsedTimerMin);
        checkTemperatureAlarm();
        handleBatteryLevelAlarm(batteryLevel);
        updateTimerPeriod(elapsedTimerMin);
    }

    /**
     * Alarms once when the temperature leaves the range, and again only after it has been back
     * inside; during the startup grace neither the alarm nor isTooHot changes. With a GUI it only
     * asks the GUI to show the alarm; without one it starts the full alarm sequence and posts a
     * notification.
     */
    public void checkTemperatureAlarm()
    {
        if (!isWithinStartupGrace())
        {
            boolean outsideTemperatureRange = NabbyUtils.isOutsideRange(tempCelcius);
            if (outsideTemperatureRange && !isTooHot)
            {
                if (nabbyUiListener != null)
                {
                    nabbyUiListener.showTemperatureAlarm();
                }
                else
                {
                	startAlarmSequence();
                    showNotification(R.string.temperature_alarm_notification, NotificationCompat.PRIORITY_DEFAULT,
                    		R.drawable.notification_temperature, getBabyName());
                }
            }
            isTooHot = outsideTemperatureRange;
        }
    }

    private void handleBatteryLevelAlarm(int batteryLevel)
    {
        if (DebugConfig.debugLogging) Log.d("NabbyService",
                "handleBatteryLevelAlarm batteryLevel=" + batteryLevel + ", nextBatteryAlarmThreshold=" + nextBatteryAlarmThreshold);
        // Example: the threshold starts at 20, or at the bucket of 100 after a connect; a reading
        // of 18 alarms and moves the threshold to the bucket of 18, so the next alarm needs a
        // reading at or below that. Readings above the threshold do nothing.
        if (batteryLevel <= nextBatteryAlarmThreshold)
        {
            // For every battery reading lower or equal to the next anticipated level, we will generate an alarm.
            nextBatteryAlarmThreshold = NabbyUtils.getBatteryLevelBucket(batteryLevel);
            if (nabbyUiListener != null)
            {
                nabbyUiListener.showBatteryAlarm(batteryLevel);
            }
            else
            {
                // Half the percentage, so 18% gives 9 hours.
                int estimatedHours = batteryLevel / 2;
                showNotification(NabbyUtils.getLowBatteryMessageId(batteryLevel), NotificationCompat.PRIORITY_DEFAULT,
                		R.drawable.notification_battery, batteryLevel, estimatedHours);
            }
            // Above 5% there is one vibration and one sound; at 5% or less the repeating alarm
            // sequence starts.
            if (batteryLevel > 5)
            {
                vibrateOnce(cryPattern);
                playAlarmSound();
            }
            else
            {
                startAlarmSequence();
            }
        }
    }

    private int getElapsedTimerMinutes()
    {
        // Adds 10 seconds before the integer division, so a minute counts from 50 seconds: 50000
        // ms elapsed gives (50000 + 10000) / 60000 = 1, and 49999 ms gives 0.
        return (int) ((SystemClock.elapsedRealtime() + 10000 - monitoringStartTime) / 60000);
    }

    private void showNotification(int resourceId, int priority, int icon, Object... custom)
    {
        // The format arguments are used only when some are given. Every notification here uses id
        // 1, so each one replaces the one before, including the foreground notification.
        String message = custom != null && custom.length > 0 ? getResources().getString(
                resourceId, custom) : getResources().getString(resourceId);
        Notification notification = new NotificationCompat.Builder(this).setAutoCancel(true).setContentIntent(createContentIntent()).setContentTitle(
                message).setPriority(priority).setSmallIcon(icon).build();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1,
                notification);
    }
    /**
     * Like showNotification, but with a plain title and a formatted body line; it also uses id 1.
     */
    private void showTwoPartNotification(int titleRes, int messageRes, int priority, int icon,
		Object... custom)
	{
    	String title = getResources().getString(titleRes);
    	String message = custom != null && custom.length > 0 ? getResources().getString(
    			messageRes, custom) : getResources().getString(messageRes);
    Notification notification = new NotificationCompat.Builder(this).setAutoCancel(true).setContentIntent(createContentIntent()).
    	setContentTitle(title).setContentText(message).setPriority(priority).setSmallIcon(icon).build();
    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1,
            notification);
	}
    private PendingIntent createContentIntent()
	{
		TaskStackBuilder taskBuilder = TaskStackBuilder.create(this);
		// Adds the activity's declared parent stack, so Back from the opened activity follows it.
		taskBuilder.addParentStack(NabbyActivity.class);
		taskBuilder.addNextIntent(new Intent(this, NabbyActivity.class));

		// Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one pending
		// intent, and FLAG_IMMUTABLE stops its intent from being filled in by the sender.
		return taskBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
    private float getVolumeFraction()
    {
        int streamType = AudioStreamPlayer.getStreamType();
        // Current volume of the player's stream as a fraction of its maximum, for example 7 of 15
        // gives about 0.47; it is passed to the player with each write.
        return audio.getStreamVolume(streamType) / (float) audio.getStreamMaxVolume(streamType);
    }

    @Override
    public void onSamples(byte[] buf, int bufferOffset, int bufSize)
    {
        if (!powerOff)
        {
            // Audio samples received. They are only played while an alarm is in progress.
            if (!isPlaying)
            {
                if (DebugConfig.debugLogging) Log.d("NabbyService",
                        "audioSamplesReceived, but no alarm in progress. Ignoring samples.");
            }
            else
            {
                player.write(buf, bufferOffset, bufSize,
                        getVolumeFraction());
                // Remaining pause; the sleep blocks whichever thread delivered these samples.
                long sleepTime = ignoreAudioSamplesUntil - SystemClock.elapsedRealtime();
                if (sleepTime > 0)
                {
                    // Long waits are cut short: 6000 ms left sleeps only 1500 ms, while 3000 ms
                    // left sleeps the full 3000.
                    if (sleepTime > 4500) sleepTime = 1500;
                    if (DebugConfig.debugLogging) Log.d("NabbyService",
                            "doNotReadUntil: Sleeping for " + sleepTime);
                    try
                    {
                        Thread.sleep(sleepTime);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt just ends the pause early.
                        if (DebugConfig.debugLogging) Log.d("NabbyService", "Interrupted!!!");
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        if (DebugConfig.debugLogging) Log.d("NabbyService", "onDestroy() Service instance: "
                + this);
        gotStatus = false;
        connected = false;

        if (nabbyAndroidConnection != null)
        {
        	// The address and listeners are removed before disconnecting, so the disconnect is not
        	// routed into this service's handlers.
        	nabbyAndroidConnection.setAddress(null);
        	nabbyAndroidConnection.setDeviceListener(null);
        	nabbyAndroidConnection.setConnectionListener(null);
        	nabbyAndroidConnection.setStatusListener(null);
        	nabbyAndroidConnection.disconnect();
        }

        shutdownChecker = null;
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) FlurryAgent.onEndSession(this);
        frameParser.stopParser();
        repeatingAlarm = null;
        player.release();
        stopVibration();
        if (DebugConfig.debugLogging) Log.d("NabbyService", "Releasing wakelock");
        // The wake lock is not reference counted, so this single release frees it however many
        // times it was acquired.
        getWakeLock().release();
        stopForeground(true);
        if (DebugConfig.debugLogging) Log.d("NabbyService", "onDestroy() done");
    }

    private void startVibration(long[] pattern)
    {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Repeat index 0 loops the whole pattern until stopVibration cancels it.
        if (vibrator != null) vibrator.vibrate(pattern, 0);
    }

    private void vibrateOnce(long[] pattern)
    {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // A repeat index of -1 plays the pattern once.
        if (vibrator != null) vibrator.vibrate(pattern, -1);
    }

    final void stopVibration()
    {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Cancels either kind of vibration, looping or single.
        if (vibrator != null) vibrator.cancel();
    }

    @Override
    public void onAlarm(boolean isAlarmInProgress)
    {
        if (DebugConfig.debugLogging) Log.d("NabbyService",
                "audioAlarmReceived on=" + isAlarmInProgress);
        // Mirrors the device's alarm flag, which also gates playback in onSamples.
        isPlaying = isAlarmInProgress;

        if (isAlarmInProgress)
        {
            player.start();
            wakeScreenForAlarm();
            listenTimeout = null;

            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audio.getStreamVolume(AudioStreamPlayer.getStreamType()) > 0)
            {
                // The sound is audible, so a single vibration is enough.
                vibrateOnce(cryPattern);
            }
            else
            {
                // The sound is muted, so keep vibrating.
                startVibration(cryPattern);
            }
        }
        else
        {
            // Always stop if the Nabby device disagrees.
            player.stop();
            stopVibration();
        }

        if (nabbyUiListener != null)
        {
            // The GUI update is posted to the main looper, where views may be touched.
            postToMainThread(new GuiStateNotifier(
                    this,
                    isAlarmInProgress));
        }
        else
        {
            if (isAlarmInProgress)
            {

                showNotification(R.string.baby_crying_notification, NotificationCompat.PRIORITY_HIGH, R.drawable.nabby_notification_cry,
                		getBabyName());
            }
            else
            {
                // When an alarm ends in the background, all notifications are cleared and the
                // foreground notification is put back, since it shares id 1 with the crying
                // notification.
                repeatingAlarm = null;
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                startForeground(1, buildForegroundNotification());
            }
        }
    }

    /**
     * Acts only when the screen is off: a full wake lock with ACQUIRE_CAUSES_WAKEUP turns the
     * screen on and releases itself after 5 seconds. Without a GUI, the launcher activity is also
     * started, which needs FLAG_ACTIVITY_NEW_TASK when started from a service.
     */
    private void wakeScreenForAlarm()
    {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!pm.isScreenOn())
        {
            WakeLock screenWakeLock = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "NabbyService");
            screenWakeLock.acquire(5000);
            if (nabbyUiListener == null)
            {
                Intent i = new Intent(this, NabbyActivity.class);
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }
    }

    private String getBabyName()
    {
        // A null or empty name falls back to a fixed default, used in notification texts.
        return deviceName == null || deviceName.length() == 0 ? "Nabby" : deviceName;
    }

    private void postToMainThread(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Called once per connect, from the first status. It saves the latched address as preferred,
     * so startDeviceDiscovery tries it first next time, and resets the battery threshold to the
     * bucket of 100, so a low reading alarms again on the new connection.
     */
    private void onDeviceConnected()
    {
        AppPreferences.setPreferredDevice(addressConnectedToVia);
        nextBatteryAlarmThreshold = NabbyUtils.getBatteryLevelBucket(100);
        connected = true;
        isPlaying = false;
        powerOff = false;
        repeatingAlarm = null;

        // Keep the CPU awake; the lock is released in onDestroy.
        acquireWakeLock();

        Map<String, String> params = new HashMap<String, String>();
        params.put("Battery level", "" + batteryLevel);
        params.put("Temp celcius", "" + tempCelcius);
        NabbyUtils.logAnalyticsEventWithParams("Device status at connect", params);
    }

    private void acquireWakeLock()
    {
        if (DebugConfig.debugLogging) Log.d("NabbyService", "Acquiring wakelock");
        getWakeLock().acquire();
    }

    /**
     * Lazily creates one partial wake lock held in a static field; synchronized so that two
     * threads cannot create two locks.
     */
    private synchronized WakeLock getWakeLock()
    {
        if (wakeLockSingleton == null)
        {
            wakeLockSingleton = ((PowerManager) getSystemService(Service.POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "NabbyWakeLock");
            wakeLockSingleton.setReferenceCounted(false);
        }
        return wakeLockSingleton;
    }

    private void requestDeviceSettings()
    {
        // Sent only while connected; sendCommand also drops commands when no connection is
        // attached.
        if (connected)
        {
            sendCommand(CommandFactory.buildGetDeviceName());
            sendCommand(CommandFactory.buildGetDeviceInfo());
            sendCommand(CommandFactory.buildGetAudioTriggerLevel());
        }
    }

    private void startTimerPeriod()
    {
        // Inserts a row starting now with 0 minutes; its id marks the open period.
        currentStoreId = timerStorage.insertEntry(new Date(), 0);
    }

    private void updateTimerPeriod(int elapsedMinutes)
    {
        if (currentStoreId != 0)
        {
            if (DebugConfig.debugLogging) Log.d("NabbyService",
                    "updateActiveTimerPeriod: updateActiveTimerPeriod=" + elapsedMinutes);
            // The row is rewritten with the total minutes on each status, so its minutes stay
            // current.
            timerStorage.updateMinutes(currentStoreId, elapsedMinutes);
        }
        else
        {
            Log.w("NabbyService",
                    "updateActiveTimerPeriod: no active timer record to update...");
        }
    }

    /**
     * Resets the link flags, then either closes out quietly after a power off or raises the
     * connection-lost alarm.
     */
    final void onDeviceDisconnected()
    {
        if (DebugConfig.debugLogging) Log.d("NabbyService", "onNabbyDeviceDisconnected()");

        connected = false;
        gotStatus = false;
        this.isListening = false;
        listenTimeout = null;
        isPlaying = false;

        if (powerOff)
        {
            // Setting 0 after a power off forces a new timer period on the next connect; otherwise
            // the time lets a reconnect within 10 minutes resume the period.
            lastDisconnectTime = 0;
        }
        else
        {
            lastDisconnectTime = SystemClock.elapsedRealtime();
            if (DebugConfig.debugLogging) Log.d("NabbyService",
                    "onNabbyDeviceDisconnected: Setting connectionLostReconnectAt=" + lastDisconnectTime);
        }
        stopVibration();

        if (currentStoreId != 0)
        {
            // Delete zero length periods
            int elapsedTimerMinutes = getElapsedTimerMinutes();
            // With the 10-second rounding of getElapsedTimerMinutes, this deletes periods shorter
            // than 50 seconds.
            if (elapsedTimerMinutes <= 0)
            {
                if (DebugConfig.debugLogging) Log.d("NabbyService",
                        "onNabbyDeviceDisconnected: Deleting timer period as it was too short");
                timerStorage.deleteEntry(currentStoreId);
                currentStoreId = 0;
            }
        }
        player.stop();
        if (powerOff)
        {
            // Disconnected due to device power off, close the timer period
            currentStoreId = 0;
        }
        else
        {
            // Disconnected unexpectedly, raise an alarm
            if (nabbyUiListener != null)
            {
                NabbyUtils.logAnalyticsEvent("Connection lost while visible");
                postToMainThread(new GuiUpdateRunnable(this));
            }
            else
            {
                NabbyUtils.logAnalyticsEvent("Connection lost in background");
                showConnectionLostNotification();
            }
            // The alarm runs whether or not a GUI is attached.
            startAlarmSequence();
        }

    }

    private void showConnectionLostNotification()
    {
    	showNotification(R.string.connection_lost, NotificationCompat.PRIORITY_HIGH, R.drawable.nabby_notification);
    }
    private synchronized void playOffSound()
    {
    	new OffSoundPlayer(this).start();
    }
    
    final synchronized void playAlarmSound()
    {
        new AlarmSoundPlayer(this).start();
    }

    /**
     * Each call starts another player thread and replaces the reference kept in repeatingAlarm.
     */
    protected void startAlarmSequence()
    {
        wakeScreenForAlarm();
        startVibration(alarmPattern);
        repeatingAlarm = new RepeatingAlarmPlayer(this);
        repeatingAlarm.start();
    }

    public void sendCommand(Packet command)
    {
        // Commands are dropped when no connection is attached.
        if (nabbyAndroidConnection != null)
        {

            // Remember the sequence number of a power off command
            if (Command.fromCode(command.getBytes()[2] & 0xFF) == Command.CMD_POWER_OFF)
            {
                // Byte 2 of a packet holds the command code and byte 1 its sequence number; for a
                // power-off command the sequence number is handed to the parser.
                frameParser.setLastSentSeq(command.getBytes()[1]);
            }
            if (DebugConfig.debugLogging) Log.d("NabbyService",
                    "Transmitting data: " + NabbyUtils.bytesToHex(command, 100));
            nabbyAndroidConnection.send(command);
        }
    }

    @Override
    public void onPowerOff()
    {
        // Ignored unless connected; connected is cleared below, so a repeated power-off report is
        // handled once.
        if (connected)
        {
            if (DebugConfig.debugLogging) Log.d("NabbyService", "Received devicePoweredOff");
            playOffSound();

            // Close active timer period with current number of minutes
            int elapsedTimerMin = getElapsedTimerMinutes();
            // The period's final minutes are written before currentStoreId is cleared, which
            // closes it.
            updateTimerPeriod(elapsedTimerMin);
            currentStoreId = 0;
            lastDisconnectTime = 0;
            powerOff = true;
            connected = false;
            gotStatus = false;

            // Show a notification only when no GUI is attached
            boolean updateAfterAsyncReset = true;
            if (nabbyUiListener != null)
            {
                nabbyUiListener.onPoweredOff();
                // The flag stays true only when no GUI took the onPoweredOff call.
                updateAfterAsyncReset = false;
            }
            if (nabbyAndroidConnection != null)
                nabbyAndroidConnection.setAddress(null);

            // All notifications are cleared before the monitor-off notification below is posted,
            // so that one remains.
            stopVibration();
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

            // Without a GUI, stop the service now
            if (nabbyUiListener == null)
            {
                // Without a GUI, the service stops itself and drops its foreground state.
                stopSelf();
                stopForeground(true);
            }

            // Disable bluetooth if we enabled it
            if (btEnabledWasByUs)
            {
                if (DebugConfig.debugLogging) Log.d("NabbyService",
                        "Bluetooth was originally enabled by this app, thus we'll disable it now.");
                try
                {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter != null && adapter.isEnabled()) adapter.disable();
                }
                catch (Exception e)
                {
                    Log.e("NabbyService", "Ignoring error while disabling BT", e);
                }
            }

            // The monitor-off notification is shown only when no GUI was attached to receive
            // onPoweredOff.
            if (updateAfterAsyncReset)
                showMonitorOffNotification(elapsedTimerMin);
        }
    }

    private void showMonitorOffNotification(int elapsedTimerMin)
    {
        if (AppPreferences.hasTimerAccess())
        {
            // Example: 125 minutes gives 2 hours and 5 minutes; the singular strings are chosen
            // only for exactly 1.
            int elapsedTimerHours = elapsedTimerMin / 60;
            int elapsedTimerMinutes = elapsedTimerMin % 60;
            String minutesPattern = getResources().getString(elapsedTimerMinutes == 1 ? R.string.minute
                    : R.string.minutes);
            String hoursPattern = getResources().getString(elapsedTimerHours == 1 ? R.string.hour
                    : R.string.hours);
            showTwoPartNotification(R.string.monitoroff_notification_title,
					R.string.monitoroff_notification_message, NotificationCompat.PRIORITY_DEFAULT, R.drawable.nabby_notification,
					getBabyName(), elapsedTimerHours, hoursPattern, elapsedTimerMinutes,
					minutesPattern);
        }
        else
		{
			// Without timer access, only the title is shown.
			showNotification(R.string.monitoroff_notification_title, NotificationCompat.PRIORITY_DEFAULT, R.drawable.nabby_notification);
		}
    }

    @Override
    public void onDeviceName(String name)
    {
        setBabyName(name);
        if (nabbyUiListener != null) nabbyUiListener.setDeviceName(name);
    }

    @Override
    public void onDeviceInfo(int major, int minor, int revision, int hardwareVersion)
    {
        // Example: 1, 2 and 3 with hardware 4 give firmwareVersion "SW=1.2.3 HW=4".
        String softwareVersion = major + "." + minor + "." + revision;
        firmwareVersion = "SW=" + softwareVersion + " HW=" + hardwareVersion;
        Map<String, String> params = new HashMap<String, String>();
        params.put("nabby software", "" + softwareVersion);
        params.put("nabby hardware", "" + hardwareVersion);
        NabbyUtils.logAnalyticsEventWithParams("Device reports versions", params);
    }

    @Override
    public void onTriggerLevel(int level)
    {
        triggerLevel = level;
        Map<String, String> params = new HashMap<String, String>();
        params.put("audioTriggerLevel", "" + level);
        NabbyUtils.logAnalyticsEventWithParams("Device reports audioTriggerLevel", params);
    }
    
    @Override
    public void onError(int errorCode)
    {
        Log.e("NabbyService", "garbageIncoming!");
        // Codes of 1000 and up reset the parser and drop the connection; lower codes are only
        // logged.
        if (errorCode >= 1000)
        {
        	frameParser.reset();
            connectToDevice(null);
        }
    }

    /**
     * Blocks its thread while Bluetooth comes on: 100 ms first, then at most 19 checks 100 ms
     * apart, then 100 ms more, about 2.1 seconds in all. It carries on even if the adapter is
     * still off after that.
     */
    public void startDeviceDiscovery()
    {
        if (nabbyAndroidConnection != null)
        {
        	connected = false;
        	// Clears any candidate left from an earlier scan.
        	searchingFor = null;
            // Enable bluetooth if needed; it is disabled again after power off if we enabled it
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!btAdapter.isEnabled())
            {
                btEnabledWasByUs = true;
                if (DebugConfig.debugLogging) Log.d("NabbyService", "Enabling bluetooth...");
                btAdapter.enable();
                try
                {
                    // Minimum sleep
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                }
                for (int i = 1; i < 20; i++)
                {
                    if (btAdapter.isEnabled())
                    {
                        break;
                    }
                    else
                    {
                        // Poll until radio is up
                        if (DebugConfig.debugLogging) Log.d("NabbyService",
                                "Awaiting bluetooth enabling... " + i);
                        try
                        {
                            // Minimum sleep
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                }
                try
                {
                    // Minimum sleep
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                }
            }
            // Set before connecting or discovering, so the finish logic treats this as this
            // service's own scan.
            scanning = true;

			// Store the time at which the discovery phase started.
            discoveryStartTime = SystemClock.elapsedRealtime();

            // Always try the last used device first, otherwise start a discovery
            String address = AppPreferences.getPreferredDevice();
            if (address != null)
            {
                if (DebugConfig.debugLogging) Log.d("NabbyService",
                        "Attempting connect to LRU device, postponing device discovery");
                // The preferred device is cleared before it is tried, so if this attempt fails the
                // next call runs a real discovery; onDeviceConnected saves it again on success.
                AppPreferences.setPreferredDevice(null);
                connectToDevice(address);

                // Runs the finish logic at once: connectToDevice put the address in searchingFor,
                // so this latches onto it and connects without scanning.
                handleDiscoveryFinished();
            }
            else
            {
                if (DebugConfig.debugLogging) Log.d("NabbyService", "starting device discovery");
                nabbyAndroidConnection.startDiscovery();
            }
        }
    }

    protected boolean isWithinStartupGrace()
    {
        // True while the battery reads above 100, or for 120 seconds after the last such reading;
        // temperature alarms are held back during this time.
        return batteryLevel > 100
                || SystemClock.elapsedRealtime() - lastFullBatteryTime < 120000;
    }

    /**
     * Set by attachDeviceListeners to the shared connection and cleared by detachDeviceListeners.
     */
    BluetoothUuids nabbyAndroidConnection;
    private AudioManager audio;
    /**
     * Static, so all service instances share one wake lock.
     */
    private static WakeLock wakeLockSingleton;
}
