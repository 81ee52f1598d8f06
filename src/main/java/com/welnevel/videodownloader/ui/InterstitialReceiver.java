/*
 * Routes local broadcasts to InterstitialAd objects. registerAd maps a key to an ad, and resume
 * registers this receiver for avd.interstitial.show and remove_ads. The "key" extra of a show
 * intent picks which ad to show. destroy destroys and forgets every ad, then unregisters. The
 * activity is held weakly, so registering and unregistering are skipped once it has been
 * collected.
 */
package com.welnevel.videodownloader.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

class InterstitialReceiver extends BroadcastReceiver {
    WeakReference<Activity> activityRef;
    Map<String, InterstitialAd> ads = new HashMap<>();
    /**
     * Lets repeated resume calls register the receiver only once.
     */
    boolean registered;

    public InterstitialReceiver(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    void registerAd(String key, InterstitialAd ad) {
        // A repeated key replaces the earlier ad without destroying it.
        ads.put(key, ad);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("avd.interstitial.show".equals(action)) {
            String key = intent.getStringExtra("key");
            // A missing or unknown key finds no ad and the intent is ignored.
            InterstitialAd ad = ads.get(key);
            if (ad != null)
                ad.show();
        } else if ("remove_ads".equals(action)) {
            onAdsRemoved(activityRef.get());
        }
    }

    void onAdsRemoved(Activity activity) {
    }

    public void destroy() {
        for (InterstitialAd ad : ads.values())
            ad.destroy();
        ads.clear();
        unregisterReceivers();
    }

    public void resume() {
        registerReceivers();
    }

    public void pause() {
    }

    private void registerReceivers() {
        if (!registered) {
            Activity activity = activityRef.get();
            if (activity != null) {
                LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(activity);
                mgr.registerReceiver(this, new IntentFilter("avd.interstitial.show"));
                mgr.registerReceiver(this, new IntentFilter("remove_ads"));
                registered = true;
            }
        }
    }

    private void unregisterReceivers() {
        Context context = activityRef.get();
        if (context != null) {
            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
            // One unregisterReceiver call removes this receiver from both filters.
            mgr.unregisterReceiver(this);
        }
    }
}
