package com.welnevel.videodownloader;

import android.os.Binder;
import android.os.IBinder;

/**
 * The service's binder. Clients live in the same process, so the binder itself is the interface.
 */
public abstract class DownloadServiceBinder extends Binder implements DownloadService {

    public static DownloadService asInterface(IBinder binder) {
        return binder instanceof DownloadService ? (DownloadService) binder : null;
    }

}
