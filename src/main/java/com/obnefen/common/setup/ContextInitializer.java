package com.obnefen.common.setup;

import android.content.Context;

import java.util.Locale;

/**
 * Keeps Locale.getDefault() in step with the locale of the context's configuration.
 */
public class ContextInitializer {

	public static void apply(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		// Sets the default only on a change; a null configuration locale leaves it as it is.
		if (locale != null && !locale.equals(Locale.getDefault())) {
			Locale.setDefault(locale);
		}
	}
}
