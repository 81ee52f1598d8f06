package com.welnevel.videodownloader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.welnevel.videodownloader.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: a show broadcast shows its slot's interstitial at most once an interval, or once it has
 * loaded; dismissal loads the next.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void showBroadcastShowsItsSlotOnceAnIntervalAndWhenLoaded() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Intent> shown = TestSupport.localBroadcasts("avd.interstitial.dismissed");
        InterstitialReceiver receiver = new InterstitialReceiver(activity);
        receiver.registerAd(AdSlot.INTERSTITIAL.name(), new InterstitialAd(activity, "i").setMinIntervalMs(10000).refresh());
        receiver.registerAd(AdSlot.POSTITIAL.name(), new InterstitialAd(activity, "p"));
        receiver.resume();
        idleFor(20);

        AdsFragment.showInterstitial(activity, AdSlot.INTERSTITIAL);
        idleFor(1);
        assertEquals(1, shown.size());
        AdsFragment.showInterstitial(activity, AdSlot.INTERSTITIAL);
        idleFor(1);
        assertEquals(1, shown.size());
        idleFor(10);
        AdsFragment.showInterstitial(activity, AdSlot.INTERSTITIAL);
        idleFor(1);
        assertEquals(2, shown.size());

        AdsFragment.showInterstitial(activity, AdSlot.POSTITIAL);
        idleFor(1);
        assertEquals(3, shown.size());
    }
}
