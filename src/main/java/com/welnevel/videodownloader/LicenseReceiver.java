/*
 * A subclass supplies onReceive; register starts it listening for ACTION on the app's
 * LocalBroadcastManager, and unregister stops it, so both calls need the same receiver instance.
 */
package com.welnevel.videodownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Hears the local broadcast that reports a license failure.
 */
public abstract class LicenseReceiver extends BroadcastReceiver {

    /**
     * The class's own name plus .failed, so the action string belongs to this class alone.
     */
    public static final String ACTION = LicenseReceiver.class.getName() + ".failed";

    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
