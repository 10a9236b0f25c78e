package com.obnefen.nabby;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

/**
 * API 11 view calls, kept in their own class so callers can guard them with SDK_INT.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ViewHelper {

	/**
	 * Call only on API 11 or later, where View.setAlpha exists.
	 */
	public static void setViewAlpha(View view, float alpha) {
		view.setAlpha(alpha);
	}

	/**
	 * A null paint keeps the view's own drawing on the hardware layer.
	 */
	public static void enableHardwareLayer(View view) {
		view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}
}
