/*
 * Keeps one proxy host for all web views: setProxy stores it in a static field and writes it into
 * the JVM-wide http and https proxy properties. Each constructed view enables JavaScript and gets
 * a plain WebViewClient.
 */
package com.welnevel.videodownloader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebViewClient;

import org.apache.http.HttpHost;

/**
 * The browser's web view: JavaScript on, pages open inside it, traffic through the app's proxy.
 */
public class WebView extends android.webkit.WebView {

    private static HttpHost proxy;

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
    }

    /**
     * Both schemes get the same values; for example, a host on port 8080 sets http.proxyPort and
     * https.proxyPort both to the string 8080.
     */
    public static void setProxy(Context context, HttpHost host) {
        proxy = host;
        String port = String.valueOf(host.getPort());
        System.setProperty("http.proxyHost", host.getHostName());
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", host.getHostName());
        System.setProperty("https.proxyPort", port);
    }

    public static HttpHost getProxy() {
        return proxy;
    }
}
