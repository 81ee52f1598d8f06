/*
 * Wraps one MoPubInterstitial with a rate limit and a deferred show. show() displays the ad only
 * when it is loaded and at least minIntervalMs have passed since the last show or dismissal. If
 * the ad is not loaded yet, show() starts a reload and sets pendingShow, so onInterstitialLoaded
 * can show it once loading finishes. On dismissal the ad is refreshed with the current keywords
 * and avd.interstitial.dismissed is broadcast locally. After destroy() the field is null, and show
 * and refresh do nothing.
 */
package com.welnevel.videodownloader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

class InterstitialAd implements MoPubInterstitial.InterstitialAdListener {

    MoPubInterstitial interstitial;
    /**
     * Both values are SystemClock.uptimeMillis times; lastShownTime starts at 0.
     */
    long minIntervalMs = 10L * DateUtils.SECOND_IN_MILLIS, lastShownTime;
    LocalBroadcastManager broadcastManager;
    /**
     * Set when show() finds the ad not ready; cleared when show() displays it, when loading fails,
     * and when the ad is shown.
     */
    boolean pendingShow;

    InterstitialAd(Activity activity, String adId) {
        this.broadcastManager = LocalBroadcastManager.getInstance(activity);
        this.interstitial = new MoPubInterstitial(activity, adId);
        this.interstitial.setInterstitialAdListener(this);
        interstitial.setKeywords(AdsFragment.getKeywords());
    }

    void destroy() {
        if (interstitial != null)
            interstitial.destroy();
        interstitial = null;
    }

    InterstitialAd refresh() {
        if (interstitial != null)
            interstitial.forceRefresh();
        return this;
    }

    InterstitialAd setMinIntervalMs(long minIntervalMs) {
        this.minIntervalMs = minIntervalMs;
        return this;
    }

    boolean show() {
        boolean shown = false;
        if (interstitial != null) {
            // Too soon: for example, if the ad was shown at 50000 ms with a 10000 ms interval, a
            // call at 55000 ms gives 5000 < 10000, so it returns false without reloading.
            if (SystemClock.uptimeMillis() - lastShownTime < minIntervalMs) {
            } else if (!interstitial.isReady()) {
                // Fresh keywords are set before the reload so the next request uses them.
                interstitial.setKeywords(AdsFragment.getKeywords());
                pendingShow = true;
                refresh();
            } else {
                pendingShow = false;
                lastShownTime = SystemClock.uptimeMillis();
                interstitial.show();
                shown = true;
            }
        }
        return shown;
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
        // Show ad if an earlier show found it not ready
        if (pendingShow)
            show();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode errorCode) {
        // Drop the pending show
        pendingShow = false;
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
        // Shown, nothing pending anymore
        pendingShow = false;
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
        moPubInterstitial.setKeywords(AdsFragment.getKeywords());
        moPubInterstitial.forceRefresh();
        broadcastManager.sendBroadcast(new Intent("avd.interstitial.dismissed"));
        // The interval is counted from dismissal, not from when the ad appeared.
        lastShownTime = SystemClock.uptimeMillis();
    }
}
