/*
 * Stateless static helpers used across the app: formatting bytes as hex, checking temperatures
 * against the alarm limits stored in preferences, building possessive names per locale, and
 * grouping battery levels into alert thresholds. Analytics logging is skipped on API levels below
 * GINGERBREAD_MR1.
 */
package com.obnefen.nabby;

import android.annotation.SuppressLint;
import android.os.Build;

import com.flurry.android.FlurryAgent;
import com.nabby.babyalarm.R;
import com.obnefen.bluetooth.util.ByteSlice;

import java.util.Locale;
import java.util.Map;

public class NabbyUtils {

    @SuppressLint("DefaultLocale")
    public static String bytesToHex(final ByteSlice bytes, final int maxLength) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length() && i < maxLength; i++) {
            // Masking with 255 turns a negative byte into 0 to 255, and a single hex digit gets a
            // leading zero, so byte 10 becomes "0A ". At most maxLength bytes are written, each
            // followed by a space.
            String str = Integer.toHexString(255 & bytes.array()[bytes.offset() + i]);
            if (str.length() < 2) {
                sb.append('0');
            }
            sb.append(str.toUpperCase()).append(" ");
        }
        return sb.toString();
    }

    /**
     * Checks if the temperature is at or beyond the alarm limits from the preferences.
     * 
     * @param temperature
     * @return true if the alarm is enabled and the temperature is at or below the
     *         low limit or at or above the high limit
     */
    public static boolean isOutsideRange(final float temperature) {
        boolean ret = false;
        if (AppPreferences.isTemperatureAlarmEnabled()) {
            // The cast truncates toward zero, so 37.9 is compared as 37; with a high limit of 38
            // that reading does not alarm.
            int temp = (int) temperature;
            ret = temp <= AppPreferences.getTemperatureAlarmLow()
                    || AppPreferences.getTemperatureAlarmHigh() <= temp;
        }
        return ret;
    }

    public static String possessiveName(final String n) {
        final String name;
        if (n == null || n.length() == 0) {
            // A null or empty name falls back to "baby".
            name = "baby";
        } else {
            name = n;
        }

        String housePostfix = "'s";

        // Danish adds an apostrophe after z, s or x and a bare s otherwise ("Annas"); German adds
        // 's; Finnish and Russian add nothing; every other language adds an apostrophe after s
        // ("James'") and 's otherwise ("Emma's").
        final String lang = Locale.getDefault().getLanguage();
        if ("da".equals(lang)) {
            if (name.endsWith("z") || name.endsWith("s") || name.endsWith("x")) {
                housePostfix = "'";
            } else {
                housePostfix = "s";
            }
        } else if ("de".equals(lang)) {
            housePostfix = "'s";
        } else {
            if ("fi".equals(lang) || "ru".equals(lang)) {
                housePostfix = "";
            } else if (name.endsWith("s")) {
                housePostfix = "'";
            }
        }
        return name + housePostfix;
    }

    /**
     * Buckets: up to 5 gives 0, 6 to 10 gives 5, 11 to 20 gives 10, and anything higher gives 20.
     */
    public static int getBatteryLevelBucket(final int batteryLevel) {
        int lowBatteryLevel = 20;
        if (batteryLevel <= 5) {
            lowBatteryLevel = 0;
        } else if (batteryLevel <= 10) {
            lowBatteryLevel = 5;
        } else if (batteryLevel <= 20) {
            lowBatteryLevel = 10;
        }
        return lowBatteryLevel;
    }

    /**
     * Uses the same thresholds as the bucket above; every level over 10 gets the 20 message.
     */
    public static int getLowBatteryMessageId(final int batteryLevel) {
        final int messageId;
        if (batteryLevel <= 5) {
            messageId = R.string.low_battery_notification_5;
        } else if (batteryLevel <= 10) {
            messageId = R.string.low_battery_notification_10;
        } else {
            messageId = R.string.low_battery_notification_20;
        }
        return messageId;
    }

    public static void logAnalyticsEvent(final String eventName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            FlurryAgent.logEvent(eventName);
        }
    }

    public static void logAnalyticsEventWithParams(final String eventName, final Map parameters) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            FlurryAgent.logEvent(eventName, parameters);
        }
    }
}
