package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics library, which no package registry serves: each call the app
 * makes is written to the log, nothing is sent anywhere.
 */
public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	/**
	 * Ignores apiKey; Flurry starts its session under that key.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session start: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session end: " + context.getClass().getSimpleName());
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, "event: " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "event: " + eventId + " " + parameters);
	}

	public static void onError(String errorId, String message, Throwable exception) {
		Log.i(TAG, "error: " + errorId + " " + message, exception);
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
		Log.i(TAG, "capture uncaught exceptions: " + capture);
	}
}
