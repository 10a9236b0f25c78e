/*
 * Asks the activity to refresh its volume on every content change, with notifications delivered
 * through the given handler.
 */
package com.obnefen.nabby;

import android.database.ContentObserver;
import android.os.Handler;

public class NabbyContentObserver extends ContentObserver
{
    final NabbyActivity activity;

	public NabbyContentObserver(NabbyActivity activity, Handler handler)
	{
		super(handler);
        this.activity = activity;
	}

	@Override
	public void onChange(boolean selfChange)
	{
		super.onChange(selfChange);
        activity.updateVolume();
	}
}
