/*
 * Callback that takes a DownloadItem to add as a download.
 */
package com.welnevel.videodownloader.proxy;

import com.welnevel.videodownloader.DownloadItem;

public interface ProxyDownloadListener {

    void addDownload(DownloadItem item);

}
