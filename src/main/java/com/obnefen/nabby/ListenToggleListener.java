package com.obnefen.nabby;

import android.widget.CompoundButton;

/**
 * Check change listener for the main listen toggle button. The button is disabled for two seconds after each change.
 */
class ListenToggleListener implements CompoundButton.OnCheckedChangeListener
{
    final NabbyActivity activity;

    ListenToggleListener(NabbyActivity activity_)
    {
        activity = activity_;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (activity.service != null)
        {
            NabbyUtils.logAnalyticsEvent(isChecked ? "Listen button clicked turning ON"
                    : "Listen button clicked turning OFF");
            activity.service.setAudioMonitoring(isChecked);

            activity.babyOverlay.startTransitionToSleepingAnimation();
        }
        // Disabled even when the service is missing, and re-enabled 2000 ms later by
        // ListenButtonReenabler.
        activity.listenButton.setEnabled(false);
        activity.listenButton.postDelayed(new ListenButtonReenabler(this), 2000);
    }
}
