/*
 * Inserts one finished file as a row of the system downloads provider through the given resolver
 * and returns the new row's Uri from that insert.
 */
package com.welnevel.videodownloader.providers.downloads;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/**
 * Writes completed downloads into the system downloads provider.
 */
public class DownloadQueryRunner {

    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

    private final ContentResolver resolver;
    private final String packageName;

    public DownloadQueryRunner(ContentResolver resolver, String packageName) {
        this.resolver = resolver;
        this.packageName = packageName;
    }

    /**
     * path is stored as _data and length as total_bytes; isMediaScannerScannable picks scanned 0
     * or 2, showNotification picks visibility 3 or 2, and notificationpackage ties the row to
     * packageName.
     */
    public Uri addCompletedDownload(String title, String description, boolean isMediaScannerScannable,
                                    String mimeType, String path, long length, boolean showNotification) {
        ContentValues values = new ContentValues();
        values.put("is_public_api", true);
        values.put("title", title);
        values.put("description", description);
        values.put("mimetype", mimeType);
        values.put("_data", path);
        values.put("total_bytes", length);
        values.put("status", 200);
        values.put("destination", 6);
        values.put("scanned", isMediaScannerScannable ? 0 : 2);
        values.put("visibility", showNotification ? 3 : 2);
        values.put("notificationpackage", packageName);
        return resolver.insert(CONTENT_URI, values);
    }
}
