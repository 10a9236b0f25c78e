/*
 * Handles taps on the help hint: it records in the preferences that help has been visited, opens
 * the help screen, then removes the hint from the layout with GONE so it takes no space.
 */
package com.obnefen.nabby;

import android.view.View;

import com.nabby.babyalarm.R;

// ############################################################################
//
// HELP HINT LISTENER
//
// ############################################################################
class HelpHintClickListener implements View.OnClickListener
{
    final NabbyActivity activity;

    HelpHintClickListener(NabbyActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
		AppPreferences.setHelpEverVisited(true);
	    activity.openHelp();
        activity.findViewById(R.id.help_hint).setVisibility(View.GONE);
    }
}
