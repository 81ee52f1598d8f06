package com.welnevel.videodownloader.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import com.welnevel.videodownloader.ui.SaveActivity;

public class DownloadUtils {

    /**
     * Hands a download the page started to SaveActivity in slave mode, which requests the url
     * through the proxy with the page's cookies, so that the video passes it.
     */
    public static void startDownload(Activity activity, String url, String userAgent,
                                     String contentDisposition, String mimetype) {
        Intent intent = new Intent(activity, SaveActivity.class)
                .setDataAndType(Uri.parse(url), mimetype)
                .putExtra("SLAVE_MODE_", true)
                .putExtra("COOKIES", CookieManager.getInstance().getCookie(url))
                .putExtra("USER_AGENT", userAgent);
        activity.startActivity(intent);
    }
}
