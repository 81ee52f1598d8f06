/*
 * Answers WebIconDatabase.getInstance with one shared object whose open only records its path and
 * whose other methods do nothing.
 */
package com.welnevel.videodownloader;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no WebIconDatabase; this one keeps the folder it is opened on and no icons.
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {

    /**
     * Written only by open; it is package-private so tests here can read which folder the app
     * opened.
     */
    static String openedPath;

    private static final WebIconDatabase database = new WebIconDatabase() {
        @Override public void open(String path) { openedPath = path; }
        @Override public void close() { }
        @Override public void removeAllIcons() { }
        @Override public void requestIconForPageUrl(String url, IconListener listener) { }
        @Override public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) { }
        @Override public void retainIconForPageUrl(String url) { }
        @Override public void releaseIconForPageUrl(String url) { }
    };

    @Implementation
    protected static WebIconDatabase getInstance() {
        return database;
    }
}
