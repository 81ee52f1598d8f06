package com.welnevel.videodownloader;

import android.net.Uri;
import android.os.RemoteException;

public interface DownloadService {

    void registerListener(ProxyListener listener) throws RemoteException;

    void unregisterListener(ProxyListener listener);

    /**
     * Fetches uri through the proxy and saves it to the file named by destination.
     */
    void startDownload(Uri uri, Uri destination, String mimeType);

    /**
     * Lets the service stop once it is unbound.
     */
    void setIdle();

}
