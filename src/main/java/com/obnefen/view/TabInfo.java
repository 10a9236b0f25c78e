/*
 * One tab's tag, fragment class, arguments and indicator view, plus the fragment instance and
 * disabled flag that TabManager fills in and updates while switching tabs.
 */
package com.obnefen.view;

import android.support.v4.app.Fragment;

import android.os.Bundle;
import android.view.View;

public final class TabInfo {

    public final String tag;

    public final Class tabClass;

    public final Bundle args;

    public final View indicator;

    protected Fragment fragment;

    protected boolean disabled;

    TabInfo( String tabInfoTag, Class tabInfoClass, Bundle tabInfoArgs, View tabInfoIndicator ) {
        tag = tabInfoTag;
        tabClass = tabInfoClass;
        args = tabInfoArgs;
        indicator = tabInfoIndicator;
    }

}
