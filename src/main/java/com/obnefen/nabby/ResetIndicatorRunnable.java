package com.obnefen.nabby;

class ResetIndicatorRunnable implements Runnable
{
    final NabbyActivity activity;

    ResetIndicatorRunnable(NabbyActivity activity_)
    {
        activity = activity_;
    }

    @Override
    public void run()
    {
        // Return the tab scroller to the baby view
        activity.tabScroller.setCurrentPage(0);
    }
}
