package com.welnevel.videodownloader.proxy;

import com.welnevel.videodownloader.DownloadItem;

public interface DownloadListener2 {

    void addDownload(DownloadItem item);

}
