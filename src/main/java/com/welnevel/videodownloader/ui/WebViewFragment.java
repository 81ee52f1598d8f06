/*
 * Hosts browser tabs. Each Tab is held both in the tabs list and as a child of the ViewFlipper,
 * while TabBar shows the visible strip. The flipper's displayed child is the current tab, and
 * positions come from tabs.indexOf. onCreate starts cookie sync and the icon database,
 * onCreateView binds the views, and onViewCreated builds the first tab. pause and resume are
 * forwarded to the current tab, and its URL and session state are saved. Closing a tab destroys
 * its web view asynchronously; only then is the tab removed from the list, flipper and bar, a
 * neighbour selected and an interstitial requested.
 */
package com.welnevel.videodownloader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebIconDatabase;
import android.widget.ViewFlipper;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.free.video.save.app.R;
import com.welnevel.videodownloader.AppConfig;
import com.welnevel.videodownloader.b.TabController;
import com.welnevel.videodownloader.b.TabItem;
import com.welnevel.videodownloader.b.TabListener;
import com.welnevel.videodownloader.util.IntentUtils;
import com.welnevel.videodownloader.util.DownloadUtils;
import com.welnevel.videodownloader.preferences.AppPreferences;
import com.welnevel.videodownloader.view.Tab;
import com.welnevel.videodownloader.view.TabBar;
import com.welnevel.videodownloader.view.TabsController;
import com.welnevel.videodownloader.view.WebView;
import com.welnevel.videodownloader.view.WebViewCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;

public class WebViewFragment extends ServiceFragment implements DownloadListener, TabController, TabListener, TabsController {

    private CookieSyncManager cookieSync;
    private final String tag = getClass().getSimpleName();
    @Bind(R.id.webviewFlipper)
    protected ViewFlipper mFlipper;
    @Bind(R.id.tabbar)
    protected TabBar mTabBar;

    /**
     * Kept in the same order as mFlipper's children, because createTab adds to both and closeTab
     * removes from both; getTabIndex and the next/previous lookups rely on this.
     */
    List<TabItem> tabs = new ArrayList<>();

    /**
     * True only when there is no saved state and loadUrl was not called before onCreate;
     * onServiceConnected then reloads the last URL.
     */
    private boolean firstLaunch = true;

    /**
     * Set by loadUrl when no tab exists yet; setupTabs opens it as the first tab instead of the
     * saved last URL.
     */
    private String pendingUrl;

    /**
     * Set only once the dialog is actually shown, so onResume asks at most once per fragment
     * instance.
     */
    protected boolean promptShown;

    @Override
    public TabItem getSelectedTab() {
        return getCurrentTabView();
    }

    @Override
    public Activity getHostActivity() {
        return super.getActivity();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupTabs();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_webview, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // After a rotation, for example, savedInstanceState is non-null, so firstLaunch is false
        // and onServiceConnected leaves the restored page alone.
        firstLaunch = savedInstanceState == null && pendingUrl == null;
        //Webkit components
        cookieSync = CookieSyncManager.createInstance(getActivity());
        // The favicon database lives in the app's private "icons" directory.
        WebIconDatabase.getInstance().open(getActivity().getDir("icons", Context.MODE_PRIVATE).getPath());
    }

    private ActionBar getActionBar() {
        ActionBarActivity activity = (ActionBarActivity) getActivity();
        // Null when the fragment is not attached; callers check before setting the title.
        return activity == null ? null : activity.getSupportActionBar();
    }

    /**
     * Runs from onViewCreated, once mFlipper and mTabBar are bound. The proxy is set before the
     * first load, child 0 is that first tab, and the bar gets its controller last, when tabs
     * already holds the tab. Unlike newTab, this path does not call mTabBar.addTab.
     */
    protected void setupTabs() {
        configureProxy();
        createTab(pendingUrl == null ? AppPreferences.getLastUrl() : pendingUrl);
        mFlipper.setDisplayedChild(0);
        mTabBar.setController(this);
    }

    private Tab createTab(final String url) {
        Tab tab = new Tab(getActivity());
        tab.setController(this);
        // Desktop mode needs both the preference and a specific package to be installed.
        tab.setDesktopMode(AppPreferences.isDesktopModeEnabled()
                && IntentUtils.isPackageInstalled(getTabContext(), "com.adobe.flashplayer"));
        tab.setDownloadListener(this);
        tab.setTabListener(this);
        // Appended to tabs before being added to mFlipper, keeping both in the same order; the tab
        // is resumed before it starts loading.
        tabs.add(tab);
        mFlipper.addView(tab);
        tab.resume();
        tab.loadUrl(url);
        return tab;
    }

    private void configureProxy() {
        // Points WebView at a proxy on the loopback address, using the port from preferences.
        WebView.setProxy(getActivity(), new HttpHost("127.0.0.1", AppPreferences.getProxyPort()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_webview, menu);
        // The tutorial item is only kept in builds where IS_AVD_BUILD is set.
        if (!AppConfig.IS_AVD_BUILD) {
            menu.removeItem(R.id.menu_show_tutorial);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_show_tutorial:
                startActivity(new Intent(Intent.ACTION_VIEW, AppConfig.VIDEO_URI));
                break;
            default:
                // Returning false lets other handlers process menu items this fragment does not
                // know.
                result = false;
                break;
        }
        return result;
    }

    public void onPause() {
        // Assumes a current tab exists. The saved URL becomes the first tab's address the next
        // time setupTabs runs without a pending URL.
        getCurrentTab().pause();
        AppPreferences.setLastUrl(getCurrentTab().getUrl());
        AppPreferences.setLastSessionState(getCurrentTab().getSessionState());
        cookieSync.stopSync();
        super.onPause();
    }

    public void onResume() {
        getCurrentTab().resume();
        cookieSync.startSync();
        // The prompt shows only while it has not been shown in this instance and preferences still
        // allow it.
        if (!promptShown && AppPreferences.shouldShowVideoPrompt())
            showVideoPrompt();
        super.onResume();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onViewCreated, so the first tab exists and has already
        // started loading. Only that current tab's web view gets the saved state.
        if (savedInstanceState != null) {
            getCurrentTab().getWebView().restoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the displayed tab's state is saved; other tabs are not kept across recreation.
        if (getCurrentTab() != null)
            getCurrentTab().getWebView().saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public TabItem newTab(String url) {
        // createTab adds the tab to the list and flipper but does not display it; it stays in the
        // background until selectTab.
        Tab tab = createTab(url);
        mTabBar.addTab(tab);
        return tab;
    }

    @Override
    public boolean supportsTabs() {
        return true;
    }

    @Override
    public Context getTabContext() {
        return getActivity();
    }

    @Override
    public void onServiceConnected(ServiceActivity activity) {
        // Loads the last saved URL into the current tab once the service is connected, but only on
        // a fresh launch.
        if (firstLaunch)
            loadUrl(AppPreferences.getLastUrl());
    }

    @Override
    public void onServiceDisconnected(ServiceActivity activity) {

    }

    @Override
    public void onDestroy() {
        Log.d("@@@", getClass().getSimpleName() + ": onDestroy");
        // Destruction may finish later, so each callback removes its own tab from the flipper.
        // tabs and the bar are cleared right away.
        for (final TabItem t : tabs) {
            //Remove each tab once its web view is destroyed
            t.destroy(new WebViewCallback() {
                @Override
                public void onDestroyed(WebView view) {
                    mFlipper.removeView((Tab) t);
                }
            });
        }
        tabs.clear();
        mTabBar.clearTabs();
        super.onDestroy();
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
        // contentLength is not passed on; DownloadUtils gets the URL, user agent, content
        // disposition and MIME type.
        DownloadUtils.startDownload(getActivity(), url, userAgent, contentDisposition, mimetype);
    }

    public WebViewFragment loadUrl(String url) {
        // Before the views exist there is no current tab, so the URL is kept in pendingUrl.
        // Returns this so calls can be chained.
        Tab current = getCurrentTabView();
        configureProxy();
        if (current != null)
            current.loadUrl(url);
        else
            pendingUrl = url;
        return this;
    }

    @Override
    public void onTitleChanged(Tab tab, String title) {
        if (getActionBar() != null && title != null)
            getActionBar().setTitle(title);
        if (mTabBar != null)
            mTabBar.updateTab(tab, tab.getUrl(), title);
        // The last URL is saved on every title change, not only on pause.
        AppPreferences.setLastUrl(tab.getUrl());
    }

    @Override
    public void onIconChanged(Tab tab, Bitmap icon) {
        mTabBar.setTabIcon(tab, icon);
    }

    public TabItem getCurrentTab() {
        return getCurrentTabView();
    }

    private void showVideoPrompt() {
        // Shown only for package names with this prefix; otherwise it returns early and
        // promptShown stays false.
        if (!getActivity().getPackageName().startsWith("com.example.apps"))
            return;
        new DialogBuilder(getActivity())
                .withMessage(getString(R.string.showvideoprompt))
                .withIcon(R.drawable.playhover)
                .withButton(DialogInterface.BUTTON_POSITIVE, android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, AppConfig.VIDEO_URI));
                    }
                })
                .withButton(DialogInterface.BUTTON_NEGATIVE, android.R.string.no, null)
                .withButton(DialogInterface.BUTTON_NEUTRAL, R.string.button_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPreferences.disableVideoPrompt();
                    }
                })
                .show();
        promptShown = true;
    }

    @Override
    public void selectTab(TabItem tab) {
        // A null tab is ignored. The old tab is paused before the flipper switches, and the new
        // one is resumed after.
        if (tab != null) {
            //Pause current item
            getCurrentTabView().pause();
            mTabBar.setSelectedTab(tab);
            mFlipper.setDisplayedChild(getTabIndex(tab));
            if (getActionBar() != null)
                getActionBar().setTitle(tab.getTitle());
            //Resume selected tab
            tab.resume();
        }
    }

    @Override
    public void openDefaultTab() {
        newTab(AppPreferences.getHomeUrl());
    }

    @Override
    public void closeTab(final TabItem tabItem) {
        if (tabItem != null) {
            // Both positions are taken before destruction, while the closed tab is still in tabs.
            final int currentIndex = getCurrentIndex();
            final int closedIndex = getTabIndex(tabItem);
            tabItem.destroy(new WebViewCallback() {
                @Override
                public void onDestroyed(WebView view) {
                    TabItem nextActive = null;
                    // The neighbour is only chosen when the closed tab was current. Since tabItem
                    // is still in tabs here, getNextTab reads the next position. For example, in
                    // [A,B,C] with B current, closing B selects C; with C current, next is null
                    // and previous gives B.
                    if (currentIndex == closedIndex) {
                        nextActive = getNextTab();
                        if (nextActive == null) {
                            nextActive = getPreviousTab();
                        }
                    }
                    tabs.remove(tabItem);
                    mFlipper.removeView((Tab) tabItem);
                    mTabBar.removeTab(tabItem);
                    if (nextActive != null)
                        selectTab(nextActive);
                    // An interstitial is requested after every close, whether or not another tab
                    // was selected.
                    AdsFragment.showInterstitial(getActivity(), AdSlot.INTERSTITIAL);
                }
            });
        }
    }

    @Override
    public void onTabSelected(TabItem tab) {
        selectTab(tab);
    }

    @Override
    public List<TabItem> getTabs() {
        return tabs;
    }

    @Override
    public int getTabIndex(TabItem tab) {
        return tabs.indexOf(tab);
    }

    @Override
    public int getCurrentIndex() {
        return getTabIndex(getCurrentTabView());
    }

    public Tab getCurrentTabView() {
        // Null before the views are bound; the cast assumes every flipper child is a Tab.
        return mFlipper == null ? null : (Tab) mFlipper.getCurrentView();
    }

    @Override
    public int getTabBarWidth() {
        return mTabBar.getWidth();
    }

    @Override
    public void removeTabFromBar(TabItem tab) {
        mTabBar.removeTab(tab);
    }

    @Override
    public void removeCurrentTabFromBar() {
        removeTabFromBar(getCurrentTabView());
    }

    public TabItem getPreviousTab() {
        int index = getCurrentIndex() - 1;
        // Null when the current tab is first; if there is no current tab, the index is -1, so -2
        // also gives null.
        return index < 0 ? null : tabs.get(index);
    }

    public TabItem getNextTab() {
        int index = getCurrentIndex() + 1;
        // Null when the current tab is last; if there is no current tab, the index is -1, so next
        // is index 0, the first tab.
        return index == tabs.size() ? null : tabs.get(index);
    }
}
