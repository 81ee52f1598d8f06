package com.welnevel.videodownloader.util;

import org.apache.http.StatusLine;

/**
 * Hears how a DownloadRequest ended, on the main thread.
 */
public interface DownloadCallback {

    void onSuccess(StatusLine status);

    void onFailure(Exception ex);

}
