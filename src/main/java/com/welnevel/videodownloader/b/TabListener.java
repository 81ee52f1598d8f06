/*
 * Receives a tab's new title or icon bitmap, with the tab it came from.
 */
package com.welnevel.videodownloader.b;

import android.graphics.Bitmap;

import com.welnevel.videodownloader.view.Tab;

public interface TabListener {

    void onTitleChanged(Tab tab, String title);

    void onIconChanged(Tab tab, Bitmap icon);

}
