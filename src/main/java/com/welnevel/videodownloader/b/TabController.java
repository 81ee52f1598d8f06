/*
 * What a tab host supplies: new tabs by URL, whether tabs are supported, its context, activity and
 * selected tab.
 */
package com.welnevel.videodownloader.b;

import android.app.Activity;
import android.content.Context;

public interface TabController {

    TabItem newTab(String url);

    boolean supportsTabs();

    Context getTabContext();

    Activity getHostActivity();

    TabItem getSelectedTab();

}
