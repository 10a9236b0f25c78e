package com.obnefen.nabby;

import android.os.Build;
import android.util.Log;

import com.flurry.android.FlurryAgent;

/**
 * Logs an uncaught exception and reports it to analytics, then hands it on to the handler that
 * was installed before this one.
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Read at construction, so create this handler before installing it as the default; otherwise
	 * it would hand crashes to itself.
	 */
	private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("NabbyCrash", "Uncaught exception in " + thread.getName(), ex);
		// Analytics is used only on API 10 and later, matching AppSetup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// String.valueOf turns a null message into "null".
			FlurryAgent.onError("Uncaught", String.valueOf(ex.getMessage()), ex);
		}
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
