/*
 * Callback through which a WebView reports that it was destroyed.
 */
package com.welnevel.videodownloader.view;

public interface WebViewCallback {

    void onDestroyed(WebView view);

}
