package com.welnevel.videodownloader;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Told by a DownloadItem when its status changes, and on progress at most a few times a second.
 */
public interface DownloadObserver extends IInterface {

    void onDownloadChanged(DownloadItem item) throws RemoteException;

}
