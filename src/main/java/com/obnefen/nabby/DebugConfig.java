/*
 * Holds the app's debug logging switch.
 */
package com.obnefen.nabby;

import com.obnefen.bluetooth.LogConfig;

public class DebugConfig {

    public static boolean debugLogging = false;

    static {
        // This is copied once, when the class is initialized, so later changes to debugLogging do
        // not reach LogConfig.
        LogConfig.debug = DebugConfig.debugLogging;
    }
}
