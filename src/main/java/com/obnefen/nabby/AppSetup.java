package com.obnefen.nabby;

import com.flurry.android.FlurryAgent;

/**
 * Analytics set-up, run once by the application on API 10 and later.
 */
class AppSetup {

	static void init() {
		// Crashes are reported by CrashHandler, so the analytics library does not catch them too.
		FlurryAgent.setCaptureUncaughtExceptions(false);
	}
}
