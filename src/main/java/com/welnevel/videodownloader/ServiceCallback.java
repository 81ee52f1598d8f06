/*
 * Mirrors each observed download's status into the service's shared lists. Statuses 0 and 4 put
 * the item in activeDownloads, any other status takes it out, and 2 or 3 also drop it from
 * downloads. Every list change happens under the lock on service.downloads, and any actual change
 * asks the service to schedule a progress update.
 */
package com.welnevel.videodownloader;

import android.os.IBinder;
import android.os.RemoteException;

/**
 * Keeps the service's download lists in step with each item's status.
 */
public class ServiceCallback implements DownloadObserver {

    private final ProxyService service;

    public ServiceCallback(ProxyService service) {
        this.service = service;
    }

    @Override
    public void onDownloadChanged(DownloadItem item) throws RemoteException {
        int status = item.getStatus();
        boolean changed;
        synchronized (service.downloads) {
            if (status == 0 || status == 4) {
                // The contains check keeps a repeated 0 or 4 report from adding a duplicate, and
                // such a repeat counts as no change.
                changed = !service.activeDownloads.contains(item) && service.activeDownloads.add(item);
            } else {
                changed = service.activeDownloads.remove(item);
                // Leaving the active list saved: record it once
                if (changed && status == 1 && item.getFilePath() != null) {
                    service.handler.obtainMessage(44, item).sendToTarget();
                }
            }
            if (status == 2 || status == 3) {
                changed |= service.downloads.remove(item);
            }
        }
        if (changed) {
            service.scheduleProgressUpdate();
        }
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
