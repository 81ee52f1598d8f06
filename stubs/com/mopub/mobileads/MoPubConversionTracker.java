/*
 * Stand-in for the MoPub ad network's conversion tracker, which is not rebuilt here: it logs the
 * app open.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

public class MoPubConversionTracker {

    public void reportAppOpen(Context context) {
        Log.d("MoPubConversionTracker", "app open " + context.getPackageName());
    }
}
