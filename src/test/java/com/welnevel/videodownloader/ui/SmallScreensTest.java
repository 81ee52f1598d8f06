/*
 * Checks three small screens under Robolectric: a TutorialPageFragment surviving recreation,
 * ItemAdapter's rows, and the rating path from RateMeActivity to AppStoreActivity. started() takes
 * started intents off the application's queue one at a time, and resolvable() registers a made-up
 * activity so the package manager finds one for an intent.
 */
package com.welnevel.videodownloader.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.free.video.save.app.R;
import com.welnevel.videodownloader.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tutorial page, the item list and the rating screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

    static Intent started() {
        // Each call takes the next started intent off the queue, so calls must match starts in
        // order.
        return shadowOf(TestSupport.app()).getNextStartedActivity();
    }

    /**
     * Installs an activity that takes intent.
     */
    static void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // The package name is only a label; registering the intent is what makes it resolve.
        info.activityInfo.packageName = intent.getScheme();
        info.activityInfo.name = "Viewer";
        shadowOf(TestSupport.app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void tutorialPageShowsItsTitleAndImage() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        TutorialPageFragment page = new TutorialPageFragment();
        page.setPage("Tap the video", R.drawable.playhover);
        // commitNow adds the page at once, before the recreate below.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // The page keeps its content when the system recreates it, as on rotation
        host.recreate();
        // After recreation the fragment is a new instance in the new activity, so it is found
        // again by its container.
        View view = host.get().getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        assertEquals("Tap the video", ((TextView) view.findViewById(R.id.fragment_tutorial_page_tip)).getText().toString());
        ImageView image = (ImageView) view.findViewById(R.id.fragment_tutorial_page_image);
        assertEquals(R.drawable.playhover, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void itemAdapterShowsItsItems() {
        ItemAdapter adapter = new ItemAdapter(TestSupport.app(), Arrays.asList(new ListItem("One"), new ListItem("Two")));
        assertEquals(2, adapter.getCount());
        // With no convertView the adapter makes a new row, here for the second item.
        View row = adapter.getView(1, null, null);
        assertEquals("Two", ((TextView) row).getText().toString());
        // Passing that row back as convertView reuses it, rebound to the first item.
        assertSame(row, adapter.getView(0, row, null));
        assertEquals("One", ((TextView) row).getText().toString());
    }

    @Test
    public void rateOpensTheStorePageInTheMarketElseOnTheWeb() {
        RateMeActivity.start(TestSupport.app());
        RateMeActivity rateMe = Robolectric.buildActivity(RateMeActivity.class, started()).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The rating dialog's positive button finishes RateMeActivity and starts a store intent.
        assertTrue(rateMe.isFinishing());
        Intent store = started();

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.free.video.save.app"));
        // At first only the store's web page resolves, so AppStoreActivity opens that.
        resolvable(web);
        Robolectric.buildActivity(AppStoreActivity.class, store).setup();
        assertEquals(web.getData(), started().getData());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.free.video.save.app"));
        // resolvable adds to what already resolves, so now both do and the market intent is
        // chosen; AppStoreActivity finishes once it has started it.
        resolvable(market);
        assertTrue(Robolectric.buildActivity(AppStoreActivity.class, store).setup().get().isFinishing());
        assertEquals(market.getData(), started().getData());
    }
}
