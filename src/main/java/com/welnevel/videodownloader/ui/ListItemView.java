package com.welnevel.videodownloader.ui;

import android.content.Context;
import android.widget.TextView;

/**
 * A row of ItemAdapter: the item's title.
 */
public class ListItemView extends TextView {

    public ListItemView(Context context) {
        super(context);
    }

    public void bind(ListItem item) {
        setText(item.getTitle());
    }
}
