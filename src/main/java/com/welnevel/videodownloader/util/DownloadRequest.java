/*
 * Collects headers, a cookie, a user agent and an optional HTTP proxy, then execute sends the GET
 * on a new thread. The status line or IOException is posted to the callback on the main looper.
 * The connection is dropped right after the response code and message are read.
 */
package com.welnevel.videodownloader.util;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends one GET, through the proxy when one is set, and reports its status line. The body is left
 * unread: a video passing the app's proxy goes on into a download.
 */
public class DownloadRequest {

    private final String url;
    private final DownloadCallback callback;
    /**
     * Headers are sent in insertion order. Repeated names are added as separate values, not
     * replaced.
     */
    private final List<Header> headers = new ArrayList<>();
    private HttpHost proxy;

    public DownloadRequest(String url, DownloadCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    public DownloadRequest addHeader(String name, String value) {
        headers.add(new BasicHeader(name, value));
        return this;
    }

    public DownloadRequest addHeaders(List<BasicHeader> list) {
        headers.addAll(list);
        return this;
    }

    /**
     * A null cookie or user agent leaves the request unchanged instead of adding a header.
     */
    public DownloadRequest setCookie(String cookie) {
        return cookie == null ? this : addHeader("Cookie", cookie);
    }

    public DownloadRequest setProxy(HttpHost proxy) {
        this.proxy = proxy;
        return this;
    }

    public DownloadRequest setUserAgent(String userAgent) {
        return userAgent == null ? this : addHeader("User-Agent", userAgent);
    }

    public void execute() {
        // Bound to the main looper, so callbacks run on the main thread no matter which thread
        // calls execute.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final StatusLine status = send();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(status);
                        }
                    });
                } catch (final IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        }, "DownloadRequest").start();
    }

    private StatusLine send() throws IOException {
        URL target = new URL(url);
        // The HttpHost's name and port become an HTTP-type java.net.Proxy. With no proxy,
        // openConnection uses the default routing.
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? target.openConnection()
                : target.openConnection(new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(proxy.getHostName(), proxy.getPort()))));
        try {
            for (Header header : headers) {
                connection.addRequestProperty(header.getName(), header.getValue());
            }
            // getResponseCode sends the request. The version is fixed at HTTP/1.1 rather than read
            // from the response.
            return new BasicStatusLine(HttpVersion.HTTP_1_1, connection.getResponseCode(),
                    connection.getResponseMessage());
        } finally {
            // Disconnecting in finally releases the connection whether or not reading the status
            // threw.
            connection.disconnect();
        }
    }
}
