package com.obnefen.nabby;

class ActivityUpdateRunnable implements Runnable
{
    final NabbyActivity activity;

    ActivityUpdateRunnable(NabbyActivity activity_)
    {
        activity = activity_;
    }

    @Override
    public void run()
    {
        activity.updateVolume();
    }
}
