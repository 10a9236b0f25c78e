/*
 * Wraps the activity's volume update as a task, so it can be posted to a handler.
 */
package com.obnefen.nabby;

class VolumeUpdateRunnable implements Runnable
{
    final NabbyActivity activity;

    VolumeUpdateRunnable(NabbyActivity activity_)
    {
        activity = activity_;
    }

    @Override
    public void run()
    {
        activity.updateVolume();
    }
}
