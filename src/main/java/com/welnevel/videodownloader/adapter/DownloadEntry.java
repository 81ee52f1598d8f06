/*
 * Wraps one download as a list row that watches its item and redraws the owning adapter on the
 * main thread. The adapter calls observe when the row is added, which sets the adapter that
 * refresh uses, and stopObserving when the list is cleared.
 */
package com.welnevel.videodownloader.adapter;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.welnevel.videodownloader.DownloadItem;
import com.welnevel.videodownloader.DownloadObserver;

/**
 * A row of the downloads list. It observes its item and refreshes its adapter on the UI thread.
 */
public class DownloadEntry implements DownloadObserver {

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    private final DownloadItem item;
    private DownloadListAdapter adapter;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
        }
    };

    public DownloadEntry(DownloadItem item) {
        this.item = item;
    }

    public DownloadItem getItem() {
        return item;
    }

    void observe(DownloadListAdapter adapter) throws RemoteException {
        this.adapter = adapter;
        item.addObserver(this);
    }

    void stopObserving() throws RemoteException {
        item.removeObserver(this);
        // A queued refresh is dropped too, so a cleared row no longer redraws its old adapter.
        uiHandler.removeCallbacks(refresh);
    }

    @Override
    public void onDownloadChanged(DownloadItem item) {
        // Dropping a pending refresh before posting turns a burst of changes from download threads
        // into one notifyDataSetChanged.
        uiHandler.removeCallbacks(refresh);
        uiHandler.post(refresh);
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
