/*
 * Runs MainActivity with a bound proxy service and drives its tab bar by clicking child views,
 * checking the WebViewFragment's tab list, the ViewFlipper's shown child, the bars' titles and the
 * saved last URL. The helpers follow the bar's layout: child 0 holds one entry per tab added with
 * "+", child 1 is the "+" button, and in each entry child 1 is the title and child 2 the close
 * control.
 */
package com.welnevel.videodownloader.ui;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.free.video.save.app.R;
import com.welnevel.videodownloader.TestSupport;
import com.welnevel.videodownloader.b.TabItem;
import com.welnevel.videodownloader.preferences.AppPreferences;
import com.welnevel.videodownloader.view.Tab;
import com.welnevel.videodownloader.view.TabBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browsing in tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTabsTest {

    /**
     * The URL a tab opened with "+" starts on.
     */
    static final String HOME = "http://www.app-website.example";

    ActivityController<MainActivity> controller;
    WebViewFragment browser;
    TabBar bar;

    @Before
    public void start() throws Exception {
        // The proxy port is set and the service bound before MainActivity starts.
        TestSupport.useFreeProxyPort();
        TestSupport.bindProxyService();
        controller = TestSupport.startMain();
        browser = (WebViewFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.webview_fragment);
        bar = (TabBar) controller.get().findViewById(R.id.tabbar);
    }

    /**
     * The bar's entry of the i-th tab added with "+" (the first tab has none).
     */
    ViewGroup entry(int i) {
        // Index 0 is the first tab added with "+", which is the second tab in getTabs.
        return (ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(i);
    }

    void plus() {
        bar.getChildAt(1).performClick();
    }

    int shown() {
        // The flipper index follows the tab's place in getTabs, so picking entry(0) shows child 1.
        return ((ViewFlipper) controller.get().findViewById(R.id.webviewFlipper)).getDisplayedChild();
    }

    static String lastUrl() {
        // Null while nothing has been saved.
        return PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).getString(AppPreferences.LAST_URL, null);
    }

    @Test
    public void plusOpensHomeInANewTabPickingShowsItAndTitlesReachTheBars() {
        plus();
        // getTabs returns the live list, as the size checks after closing show.
        List<TabItem> tabs = browser.getTabs();
        assertEquals(2, tabs.size());
        assertEquals(HOME, tabs.get(1).getUrl());
        entry(0).performClick();
        assertEquals(1, shown());
        assertEquals(true, entry(0).isSelected());

        Tab tab = (Tab) tabs.get(1);
        tab.loadUrl("http://page.example/b");
        // The title callback is fired directly on the tab's WebChromeClient instead of waiting for
        // a page load.
        shadowOf(tab.getWebView()).getWebChromeClient().onReceivedTitle(tab.getWebView(), "Page B");
        assertEquals("Page B", controller.get().getSupportActionBar().getTitle());
        assertEquals("Page B", ((TextView) entry(0).getChildAt(1)).getText().toString());
        // Loading a URL on the tab stores it as the last URL.
        assertEquals("http://page.example/b", lastUrl());
    }

    @Test
    public void closingTheShownTabShowsTheNextElseThePreviousAndAsksForAnInterstitial() {
        List<Intent> interstitials = TestSupport.localBroadcasts("avd.interstitial.show");
        plus();
        plus();
        List<TabItem> tabs = browser.getTabs();
        // Kept before closing, since the live list shifts when a tab goes.
        TabItem second = tabs.get(1), third = tabs.get(2);
        entry(0).performClick();
        // Closes the second tab while it is shown; the third follows it, so the third is shown and
        // one interstitial is asked for.
        entry(0).getChildAt(2).performClick();
        TestSupport.idle();
        assertEquals(2, tabs.size());
        assertEquals(third, browser.getCurrentTab());
        assertEquals(1, interstitials.size());

        // entry(0) is now the third tab, the last one, so closing it shows the one before, the
        // first tab at flipper index 0.
        entry(0).getChildAt(2).performClick();
        TestSupport.idle();
        assertEquals(tabs.get(0), browser.getCurrentTab());
        assertEquals(0, shown());
        assertEquals(2, interstitials.size());
        assertEquals(-1, tabs.indexOf(second));
    }

    @Test
    public void pauseKeepsTheLastUrlAndStateIsRestored() {
        browser.getCurrentTab().loadUrl("http://page.example/a");
        // Pausing writes the current URL to the preference.
        controller.pause();
        assertEquals("http://page.example/a", lastUrl());
        // Overwriting the preference shows that the restored URL comes from saved state and not
        // from it.
        TestSupport.setPreference(AppPreferences.LAST_URL, HOME);

        // Recreating makes a new fragment, so it is looked up again.
        controller.resume().recreate();
        TestSupport.idle();
        WebViewFragment restored = (WebViewFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.webview_fragment);
        assertEquals("http://page.example/a", restored.getCurrentTab().getUrl());
    }

    @Test
    public void optionsMenuDropsTheTutorialItem() {
        // The PopupMenu only supplies an empty Menu to inflate into.
        Menu menu = new PopupMenu(controller.get(), bar).getMenu();
        browser.onCreateOptionsMenu(menu, controller.get().getMenuInflater());
        assertNull(menu.findItem(R.id.menu_show_tutorial));
        // No item is left at all, not only the tutorial one.
        assertEquals(0, menu.size());
    }
}
