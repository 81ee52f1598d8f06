/*
 * Checks InterstitialReceiver's pacing: two slots are registered, the receiver is resumed, and
 * show requests go through AdsFragment while Robolectric's main-looper clock is moved forward by
 * hand, counting dismissal broadcasts as shows.
 */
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
 * A show broadcast shows its slot's interstitial at most once an interval, or once it has
 * loaded; dismissal loads the next.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    static void idleFor(long seconds) {
        // Moves the main looper's clock forward, running every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Asks for the slot's interstitial and returns how many have been shown.
     */
    static int show(Activity activity, AdSlot slot, List<Intent> shown) {
        AdsFragment.showInterstitial(activity, slot);
        // One second lets the show request and anything it posts run before counting.
        idleFor(1);
        return shown.size();
    }

    @Test
    public void showBroadcastShowsItsSlotOnceAnIntervalAndWhenLoaded() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each show is counted by its dismissal broadcast.
        List<Intent> shown = TestSupport.localBroadcasts("avd.interstitial.dismissed");
        InterstitialReceiver receiver = new InterstitialReceiver(activity);
        // Only this slot is refreshed and given a 10-second minimum interval.
        receiver.registerAd(AdSlot.INTERSTITIAL.name(), new InterstitialAd(activity, "i").setMinIntervalMs(10000).refresh());
        receiver.registerAd(AdSlot.POSTITIAL.name(), new InterstitialAd(activity, "p"));
        receiver.resume();
        // Twenty idle seconds let the loads finish before the first request.
        idleFor(20);

        assertEquals(1, show(activity, AdSlot.INTERSTITIAL, shown));
        // Only about one second after the first show, inside the 10-second interval, so the count
        // stays at 1.
        assertEquals(1, show(activity, AdSlot.INTERSTITIAL, shown));
        idleFor(10);
        // Ten more idle seconds plus the ones spent in show() clear the interval, so it shows
        // again.
        assertEquals(2, show(activity, AdSlot.INTERSTITIAL, shown));
        // A request for the other slot is answered even right after the first slot's show.
        assertEquals(3, show(activity, AdSlot.POSTITIAL, shown));
    }
}
