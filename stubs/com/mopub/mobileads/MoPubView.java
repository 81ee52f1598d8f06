/*
 * Stand-in for the MoPub ad network's banner view, which is not rebuilt here: a plain frame that
 * keeps its keywords and shows no ad.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

    private String keywords;

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setAutorefreshEnabled(boolean enabled) {
        Log.d("MoPubView", "autorefresh " + enabled);
    }

    public void loadAd() {
        Log.d("MoPubView", "loadAd keywords=" + keywords);
    }

    public void destroy() {
        removeAllViews();
    }
}
