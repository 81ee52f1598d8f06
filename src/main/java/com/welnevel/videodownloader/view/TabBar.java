/*
 * Horizontal strip with an inner layout holding one entry per tab, each tagged with its TabItem,
 * followed by a fixed new-tab control. Clicks on an entry, its close control or the new-tab
 * control go to the TabsController. The add, update, select and remove methods find entries by
 * their tag. The click listeners use the controller directly, so setController must come before
 * any click.
 */
package com.welnevel.videodownloader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.free.video.save.app.R;
import com.welnevel.videodownloader.b.TabItem;

/**
 * A row with an entry per tab (icon, title, close control) and a "+" control that opens a tab.
 */
public class TabBar extends LinearLayout {

    private final LinearLayout entries;
    private TabsController controller;

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        entries = new LinearLayout(context);
        // Width 0 with weight 1 lets the entries take all the space left after the new-tab
        // control.
        addView(entries, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(control(R.string.tab_new, new OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.openDefaultTab();
            }
        }));
    }

    public void setController(TabsController controller) {
        this.controller = controller;
    }

    public void addTab(final TabItem tab) {
        // The child order is fixed: icon at 0, title at 1, close control at 2. updateTab and
        // setTabIcon rely on these indexes.
        LinearLayout entry = new LinearLayout(getContext());
        entry.setTag(tab);
        entry.setBackgroundResource(R.drawable.tab_background);
        entry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onTabSelected(tab);
            }
        });
        entry.addView(new ImageView(getContext()));
        TextView title = new TextView(getContext());
        title.setSingleLine();
        // The title shows the URL until updateTab supplies a title.
        title.setText(tab.getUrl());
        entry.addView(title);
        entry.addView(control(R.string.tab_close, new OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.closeTab(tab);
            }
        }));
        entries.addView(entry);
    }

    public void updateTab(TabItem tab, String url, String title) {
        // findViewWithTag matches tags with equals. A tab that was never added, or was already
        // removed, is ignored.
        View entry = entries.findViewWithTag(tab);
        if (entry != null) {
            ((TextView) ((LinearLayout) entry).getChildAt(1)).setText(title != null ? title : url);
        }
    }

    public void setTabIcon(TabItem tab, Bitmap icon) {
        View entry = entries.findViewWithTag(tab);
        if (entry != null) {
            ((ImageView) ((LinearLayout) entry).getChildAt(0)).setImageBitmap(icon);
        }
    }

    public void setSelectedTab(TabItem tab) {
        for (int i = 0; i < entries.getChildCount(); i++) {
            View entry = entries.getChildAt(i);
            // Compares by identity: an entry is selected only if its tag is that same TabItem
            // object, and every other entry is cleared.
            entry.setSelected(entry.getTag() == tab);
        }
    }

    public void removeTab(TabItem tab) {
        View entry = entries.findViewWithTag(tab);
        if (entry != null) {
            entries.removeView(entry);
        }
    }

    public void clearTabs() {
        entries.removeAllViews();
    }

    private TextView control(int textRes, OnClickListener listener) {
        TextView control = new TextView(getContext());
        control.setText(textRes);
        // Padding is in raw pixels, not density-independent units.
        control.setPadding(24, 8, 24, 8);
        control.setOnClickListener(listener);
        return control;
    }
}
