/*
 * Reacts to page changes in the activity's pager. Each settled page is logged for analytics, and
 * settling on page 1, the store, marks the store as visited and hides the slide-to-store hint.
 * Ongoing scrolling is ignored.
 */
package com.obnefen.nabby;

import com.nabby.babyalarm.R;
import com.obnefen.view.PageListener;

class ScrollListener implements PageListener
{
    final NabbyActivity activity;

    ScrollListener(NabbyActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onScrolled(int position)
    {
        // User is moving
    }

    @Override
    public void onPageSelected(int position)
    {
        // User has settled on a page
        NabbyUtils.logAnalyticsEvent(position == 1 ? "Scroll to store" : "Scroll to babyface");
        if (position == 1)
        {
			AppPreferences.setStoreEverVisited(true);
		    ViewAnimations.hide(activity.findViewById(R.id.slide_to_store_hint));
        }
    }
}
