/*
 * Prepares process-wide state before other components run: installs a crash handler for uncaught
 * exceptions, opens the private "Nabby" preferences for static access, and runs further setup on
 * API 10 and above.
 */
package com.obnefen.nabby;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.obnefen.common.setup.ContextInitializer;

public class NabbyApplication extends Application {

	private static SharedPreferences preferences;
	
	@Override
	public void onCreate() {
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
		preferences = getSharedPreferences("Nabby", Context.MODE_PRIVATE);
		
		ContextInitializer.apply(this);
		super.onCreate();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			AppSetup.init();
		}
	}

	public synchronized static SharedPreferences getPreferences() {
		return preferences;
	}
	
}
