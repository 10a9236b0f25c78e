/*
 * Applies a Bluetooth connection change to the activity's UI as a posted task. On loss it starts a
 * search if none is running, hides the main views and shows the connecting animation and text. On
 * connect it clears the pending search task, dismisses any lost-connection dialog, hides the
 * connecting text and lets the face fall asleep.
 */
package com.obnefen.nabby;

import com.nabby.babyalarm.R;

class ConnectionStateRunnable implements Runnable
{
    final NabbyActivity activity;
    final boolean connected;

    ConnectionStateRunnable(NabbyActivity nabbyActivity, boolean connected_)
    {
        activity = nabbyActivity;
        connected = connected_;
    }

    @Override
    public void run()
    {
        if (!connected)
        {
            if (!activity.service.isDiscovering())
            {
                activity.startSearch();
            }
            activity.hideMainViews(true);
            activity.babyOverlay.startConnectingAnimation();

            activity.updateConnectingText();
        }
        else
        {
            activity.searchRunnable = null;

            // Dismiss possibly lingering Connection lost dialog
            if (activity.connectionLostDialog != null) activity.connectionLostDialog.dismiss();

            // Hide the connecting text
            ViewAnimations.hide(activity.findViewById(R.id.connecting_text));

            activity.babyOverlay.startTransitionToSleepingAnimation();
        }
    }
}
