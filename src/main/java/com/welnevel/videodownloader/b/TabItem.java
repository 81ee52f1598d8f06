package com.welnevel.videodownloader.b;

import com.welnevel.videodownloader.view.WebView;
import com.welnevel.videodownloader.view.WebViewCallback;

public interface TabItem {

    void loadUrl(String url);

    void pause();

    void resume();

    String getUrl();

    String getTitle();

    /**
     * The tab's history, one URL a line.
     */
    String getSessionState();

    WebView getWebView();

    /**
     * Destroys the tab's web view later on the main thread, then tells the callback.
     */
    void destroy(WebViewCallback callback);

}
