/*
 * Owns one DownloadListAdapter for its whole life, created from the given context. Callers add,
 * count and clear download entries through the controller and get back that same adapter instance
 * to attach to a list view.
 */
package com.welnevel.videodownloader;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.welnevel.videodownloader.adapter.DownloadEntry;
import com.welnevel.videodownloader.adapter.DownloadListAdapter;

public class DownloadController {
    private Context context;
    private DownloadListAdapter adapter;

    public DownloadController(Context context) {
        this.context = context;
        adapter = new DownloadListAdapter(this.context);
    }

    /**
     * Wraps the item in a DownloadEntry and inserts it at index 0, so the newest download is
     * listed first; a RemoteException is only logged, and the adapter is returned either way.
     */
    public DownloadListAdapter addDownload(DownloadItem item) {
        try {
            adapter.addEntry(new DownloadEntry(item), 0);
        } catch (RemoteException e) {
            Log.e("DownloadController", e.getMessage(), e);
        }
        return adapter;
    }

    public DownloadListAdapter getAdapter() {

        return adapter;
    }

    public int getCount() {

        return adapter.getCount();
    }

    public void clearAdapter() {

        adapter.clear();
        // Invalidating after the clear tells attached views that the old data is gone, rather than
        // merely changed.
        adapter.notifyDataSetInvalidated();
    }

}
