/*
 * Declares the operations a tab holder offers on TabItem tabs: listing, selecting, closing and
 * indexing them, opening a default tab, and removing tabs from the bar.
 */
package com.welnevel.videodownloader.view;

import com.welnevel.videodownloader.b.TabItem;

import java.util.List;

public interface TabsController {

    List<TabItem> getTabs();

    void selectTab(TabItem tab);

    void onTabSelected(TabItem tab);

    void openDefaultTab();

    void closeTab(TabItem tab);

    int getTabIndex(TabItem tab);

    int getCurrentIndex();

    int getTabBarWidth();

    void removeTabFromBar(TabItem tab);

    void removeCurrentTabFromBar();

}
