/*
 * Click handler for one tab tag: logs an analytics event naming the tag, then asks the owning
 * TabManager to select that tab.
 */
package com.obnefen.view;

import android.view.View;

import com.obnefen.nabby.NabbyUtils;

class TabClickListener implements View.OnClickListener {

    final TabManager owner;

    final String tag;

    TabClickListener( TabManager tabManager, String tabManagerTag ) {
        owner = tabManager;
        tag = tabManagerTag;
    }

    @Override
    public void onClick( View view ) {
        NabbyUtils.logAnalyticsEvent("Clicked store tab " + tag);
        owner.selectTab(tag);
    }

}
