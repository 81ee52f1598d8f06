/*
 * FrameLayout wrapping a WebView that serves as one browser tab for a TabController. The chrome
 * client forwards title and icon changes to the TabListener. When a page opens a new window, it
 * asks the controller for a fresh tab and hands that tab's web view back through the window
 * message. Other TabItem calls pass straight to the web view. destroy posts teardown to the main
 * thread and then notifies its callback.
 */
package com.welnevel.videodownloader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.welnevel.videodownloader.b.TabController;
import com.welnevel.videodownloader.b.TabItem;
import com.welnevel.videodownloader.b.TabListener;

/**
 * One browser tab: a frame holding its web view.
 */
public class Tab extends FrameLayout implements TabItem {

    /**
     * Replaces the default user agent while desktop mode is on.
     */
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    private final WebView webView;
    private TabController controller;
    private TabListener tabListener;

    public Tab(Context context) {
        super(context);
        webView = new WebView(context);
        // Enabling multiple windows makes pages that open new windows reach onCreateWindow below.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(android.webkit.WebView view, String title) {
                // The listener may be unset, and events arriving before setTabListener are
                // dropped.
                if (tabListener != null) {
                    tabListener.onTitleChanged(Tab.this, title);
                }
            }

            @Override
            public void onReceivedIcon(android.webkit.WebView view, Bitmap icon) {
                if (tabListener != null) {
                    tabListener.onIconChanged(Tab.this, icon);
                }
            }

            @Override
            public boolean onCreateWindow(android.webkit.WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // Returning false tells the WebView no window was made, so new-window requests are
                // refused when there is no controller or it does not support tabs.
                if (controller == null || !controller.supportsTabs()) {
                    return false;
                }
                // The new tab starts blank. Sending resultMsg with its web view set lets the
                // WebView load the requested page into that tab.
                TabItem tab = controller.newTab("about:blank");
                ((android.webkit.WebView.WebViewTransport) resultMsg.obj).setWebView(tab.getWebView());
                resultMsg.sendToTarget();
                return true;
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setController(TabController controller) {
        this.controller = controller;
    }

    public void setDesktopMode(boolean desktop) {
        WebSettings settings = webView.getSettings();
        // Null restores the WebView's default agent. Wide viewport and overview mode lay pages out
        // at their full width, zoomed out to fit.
        settings.setUserAgentString(desktop ? DESKTOP_USER_AGENT : null);
        settings.setUseWideViewPort(desktop);
        settings.setLoadWithOverviewMode(desktop);
    }

    public void setDownloadListener(DownloadListener listener) {
        webView.setDownloadListener(listener);
    }

    public void setTabListener(TabListener listener) {
        this.tabListener = listener;
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void pause() {
        webView.onPause();
    }

    @Override
    public void resume() {
        webView.onResume();
    }

    @Override
    public String getUrl() {
        return webView.getUrl();
    }

    @Override
    public String getTitle() {
        return webView.getTitle();
    }

    @Override
    public String getSessionState() {
        // The copied list is a snapshot of history. Each entry's URL goes on its own line, oldest
        // first, with a trailing newline. Example: pages a then b give "a\nb\n".
        WebBackForwardList history = webView.copyBackForwardList();
        StringBuilder state = new StringBuilder();
        for (int i = 0; i < history.getSize(); i++) {
            state.append(history.getItemAtIndex(i).getUrl()).append('\n');
        }
        return state.toString();
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void destroy(final WebViewCallback callback) {
        // Teardown runs on the main thread. stopLoading comes before destroy. The callback
        // receives the already destroyed view.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webView.stopLoading();
                webView.destroy();
                callback.onDestroyed(webView);
            }
        });
    }
}
