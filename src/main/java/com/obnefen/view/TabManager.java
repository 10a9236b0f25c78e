/*
 * Switches between fragment-backed tabs shown in one container of a FragmentActivity, keyed by tag
 * in a map. addTab records a tab, detaches any fragment already registered under its tag, adds its
 * indicator to the tab strip and selects the first tab added. selectTab detaches the current
 * fragment and creates or reattaches the chosen one in a single transaction, runs it at once, then
 * sets every indicator's enabled and selected state. Indicator clicks route through
 * TabClickListener back into selectTab.
 */
package com.obnefen.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.obnefen.nabby.NabbyUtils;

import java.util.HashMap;
import java.util.Iterator;

public class TabManager
{
    protected final FragmentActivity activity;
    protected final int containerId;

    /**
     * Tag to TabInfo; adding a tag again replaces its map entry, but the earlier indicator stays
     * in the strip.
     */
    protected final HashMap tabs;
    /**
     * Null until the first addTab; getCurrentTag and getCurrentFragment dereference it.
     */
    protected TabInfo currentTab;
    protected LinearLayout tabContainer;

    public TabManager( FragmentActivity activity, int containerId, int tabWidgetId )
    {
        this.tabs = new HashMap();
        this.activity = activity;
        this.containerId = containerId;
        tabContainer = (LinearLayout) this.activity.findViewById(tabWidgetId);
    }

    /**
     * Only flips the flag; indicators show the change at the next tab switch.
     */
    public void setTabEnabled( String tag, boolean enabled )
    {
        ((TabInfo) tabs.get(tag)).disabled = !enabled;
    }

    /**
     * The tag must have been added with addTab. Returns false for a disabled tab and true
     * otherwise, including when the tab is already current.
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
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

                if (currentTab != null && currentTab.fragment != null)
                {
                    transaction.detach(currentTab.fragment);
                }

                if (newTab != null)
                {
                    if (newTab.fragment == null)
                    {
                        // The fragment is created by class name with the tab's args on first
                        // selection only; later selections reattach the same instance.
                        newTab.fragment = Fragment.instantiate(this.activity, newTab.tabClass.getName(), newTab.args);
                        transaction.add(containerId, newTab.fragment, newTab.tag);
                    }
                    else
                    {
                        transaction.attach(newTab.fragment);
                    }
                }

                currentTab = newTab;
                transaction.commit();

                // Running the transaction now means the new fragment is attached before this
                // method returns.
                activity.getSupportFragmentManager().executePendingTransactions();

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

        // A fragment with this tag may already exist in the fragment manager, such as one restored
        // with the activity's state; it is reused and detached so that only the selected tab's
        // fragment stays attached.
        info.fragment = this.activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (info.fragment != null && !info.fragment.isDetached())
        {
            FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
            transaction.detach(info.fragment);
            transaction.commit();
        }

        tabs.put(tag, info);
        tabContainer.addView(indicator);
        indicator.setOnClickListener(new TabClickListener(this, tag));
        // Only the first tab added is selected here; indicators added later get their enabled and
        // selected state at the next switch.
        if (currentTab == null)
        {
            selectTab(tag);
        }
    }

    public String getCurrentTag()
    {
        // Throws NullPointerException if no tab has been added yet.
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

    public Fragment getCurrentFragment()
    {
        return currentTab.fragment;
    }
}
