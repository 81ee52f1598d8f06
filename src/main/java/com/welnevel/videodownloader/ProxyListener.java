/*
 * Callbacks for a listener registered with DownloadService: a download was added, the proxy is
 * ready, or the license check failed.
 */
package com.welnevel.videodownloader;

import android.os.IInterface;
import android.os.RemoteException;

public interface ProxyListener extends IInterface {

    void onDownloadAdded(DownloadItem item) throws RemoteException;

    void onReady() throws RemoteException;

    void onLicenseFailed() throws RemoteException;

}
