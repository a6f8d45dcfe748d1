/*
 * Sets up the activity's action bar as a strip of four tabs that share one listener, picks the
 * starting tab, and turns on home, logo and title display.
 */
package com.vallemex.common.wz;

import android.app.ActionBar;
import android.app.Activity;

import com.vallemex.tablet.R;

public class ActionBarFactory {

    /**
     * Tabs are added at positions 0 to 3 (cloud, file, collection, shared), so index must fall in
     * that range, and the activity must have an action bar.
     */
    public static ActionBar get(Activity activity, ActionBar.TabListener listener,
            int index) {
        ActionBar bar = activity.getActionBar();
        bar.addTab(
                bar.newTab()
                        .setText(
                                activity.getString(R.string.lbl_tab_cloud))
                        .setTabListener(listener), false);
        bar.addTab(
                bar.newTab()
                        .setText(
                                activity.getString(R.string.lbl_tab_file))
                        .setTabListener(listener), false);
        bar.addTab(
                bar.newTab()
                        .setText(
                                activity.getString(R.string.lbl_tab_collection))
                        .setTabListener(listener), false);
        bar.addTab(
                bar.newTab()
                        .setText(
                                activity.getString(R.string.lbl_tab_shared))
                        .setTabListener(listener), false);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // This replaces every display flag with these two, and the setters below then add home,
        // logo and title back.
        bar.setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_USE_LOGO);
        bar.setSelectedNavigationItem(index);
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayUseLogoEnabled(true);
        bar.setDisplayShowTitleEnabled(true);
        return bar;
    }

}
