/*
 * Feeds a list of ListItem objects to an AdapterView. getView reuses the recycled view when one is
 * passed, else creates a ListItemView, then binds the item at that position.
 */
package com.welnevel.videodownloader.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class ItemAdapter extends BaseAdapter {


    private List<ListItem> items;
    private Context context;

    public ItemAdapter(Context context, List<ListItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public ListItem getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemView view;
        if (convertView == null)
            view = new ListItemView(context);
        else  view = (ListItemView) convertView;
        ListItem item = getItemAt(position);
        view.bind(item);
        return view;
    }

}
