package com.welnevel.videodownloader.proxy;

import android.net.Uri;

import java.io.IOException;

public interface ProxyController {

    void start() throws IOException;

    void stop();

    void release();

    /**
     * Fetches uri and hands it on as a download saved to the file named by destination.
     */
    void download(Uri uri, Uri destination, String mimeType);

}
