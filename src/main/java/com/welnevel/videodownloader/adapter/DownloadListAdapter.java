/*
 * Backs a list view with download entries kept at the index each was added at. Each entry starts
 * observing when added, so its item's changes redraw the list, and clear stops every entry
 * observing before emptying it.
 */
package com.welnevel.videodownloader.adapter;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welnevel.videodownloader.view.DownloadView;

import java.util.ArrayList;
import java.util.List;

public class DownloadListAdapter extends BaseAdapter {

    private final Context context;
    private final List<DownloadEntry> entries = new ArrayList<>();

    public DownloadListAdapter(Context context) {
        this.context = context;
    }

    /**
     * index must be from 0 to the current size, or ArrayList.add throws before the entry starts
     * observing.
     */
    public void addEntry(DownloadEntry entry, int index) throws RemoteException {
        entries.add(index, entry);
        entry.observe(this);
        notifyDataSetChanged();
    }

    public void clear() {
        for (DownloadEntry entry : entries) {
            try {
                entry.stopObserving();
            } catch (RemoteException e) {
                Log.e("DownloadListAdapter", e.getMessage(), e);
            }
        }
        entries.clear();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position).getItem();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an entry's id shifts when another is inserted before
        // it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a DownloadView; otherwise a new one is built,
        // and either is bound to the item at position.
        DownloadView view = convertView instanceof DownloadView ? (DownloadView) convertView : new DownloadView(context);
        view.setDownload(entries.get(position).getItem());
        return view;
    }
}
