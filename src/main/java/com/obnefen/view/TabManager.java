package com.obnefen.view;

import a.a.a.a.ad;
import a.a.a.a.l;
import a.a.a.a.o;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.obnefen.nabby.NabbyUtils;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Shows one fragment per tab inside a container view and keeps the tab indicators enabled and
 * selected to match.
 */
public class TabManager
{
    protected final o activity;
    protected final int containerId;

    protected final HashMap tabs;
    protected TabInfo currentTab;
    protected LinearLayout tabContainer;

    public TabManager( o activity, int containerId, int tabWidgetId )
    {
        this.tabs = new HashMap();
        this.activity = activity;
        this.containerId = containerId;
        tabContainer = (LinearLayout) this.activity.findViewById(tabWidgetId);
    }

    public void setTabEnabled( String tag, boolean enabled )
    {
        ((TabInfo) tabs.get(tag)).disabled = !enabled;
    }

    /**
     * Returns false only for a disabled tab; selecting the current tab again still returns true.
     */
    public boolean selectTab( String tag )
    {
        TabInfo newTab = (TabInfo) tabs.get(tag);
        if (newTab.disabled)
        {
            NabbyUtils.logAnalyticsEvent("Clicked disabled tab " + tag);
        }
        else
        {
            if (currentTab != newTab)
            {
                NabbyUtils.logAnalyticsEvent("Switching to tab " + tag);
                ad transaction = activity.f().a();

                // The previous tab's fragment is passed to the transaction and kept, so switching
                // back reuses it.
                if (currentTab != null && currentTab.fragment != null)
                {
                    transaction.a(currentTab.fragment);
                }

                if (newTab != null)
                {
                    // A fragment is created only on the first visit to a tab and added under the
                    // tab's tag, so addTab can find it later.
                    if (newTab.fragment == null)
                    {
                        newTab.fragment = l.a(this.activity, newTab.tabClass.getName(), newTab.args);
                        transaction.a(containerId, newTab.fragment, newTab.tag);
                    }
                    else
                    {
                        transaction.b(newTab.fragment);
                    }
                }

                currentTab = newTab;
                transaction.b();

                // Runs pending transactions right away so the new tab is in place before the
                // indicators update.
                activity.f().b();

                // Make indicators enabled & selected properly
                for (Iterator iterator = tabs.values().iterator(); iterator.hasNext();)
                {
                    TabInfo tabInfo = (TabInfo) iterator.next();
                    tabInfo.indicator.setEnabled(!tabInfo.disabled);
                    tabInfo.indicator.setSelected(tabInfo == newTab);
                }
            }
            else
            {
                NabbyUtils.logAnalyticsEvent("Already displaying clicked tab " + tag);
            }

            return true;
        }
        return false;
    }

    public void addTab( String tag, Class clazz, Bundle args, View indicator )
    {
        TabInfo info = new TabInfo(tag, clazz, args, indicator);

        // Looks for a fragment already registered under this tag, so it is reused instead of being
        // created a second time.
        info.fragment = this.activity.f().a(tag);
        if (info.fragment != null && !info.fragment.f())
        {
            ad transaction = this.activity.f().a();
            transaction.a(info.fragment);
            transaction.a();
        }

        tabs.put(tag, info);
        tabContainer.addView(indicator);
        indicator.setOnClickListener(new TabClickListener(this, tag));
        // The first tab added becomes selected, unless it is disabled.
        if (currentTab == null)
        {
            selectTab(tag);
        }
    }

    public String getCurrentTag()
    {
        // Throws NullPointerException until a tab has been selected.
        return this.currentTab.tag;
    }

    public void refreshTabs()
    {
        // Invalidate every tab indicator and the content container
        for (int i = 0; i < tabContainer.getChildCount(); i++)
        {
            tabContainer.getChildAt(i).invalidate();
        }
        activity.findViewById(containerId).invalidate();
    }

    public LinearLayout getTabContainer()
    {
        return tabContainer;
    }

    public l getCurrentFragment()
    {
        return currentTab.fragment;
    }
}
