/*
 * Runs the app's ads inside a ServiceFragment. It builds a static keyword string from the app
 * version and country. It creates two interstitial ads, keyed by AdSlot name, inside an
 * InterstitialReceiver. Once the service connects, it inflates every banner ViewStub in the
 * activity's content tree into a MoPubView that loads with those keywords. Other screens ask for
 * an interstitial through showInterstitial, a local broadcast the receiver hears from onResume
 * until destroy. onDestroy walks the same tree to remove and destroy banners, then destroys the
 * interstitials.
 */
package com.welnevel.videodownloader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.free.video.save.app.R;
import com.mopub.mobileads.MoPubConversionTracker;
import com.welnevel.videodownloader.App;
import com.welnevel.videodownloader.util.IntentUtils;
import com.welnevel.videodownloader.preferences.AppPreferences;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;

public class AdsFragment extends ServiceFragment {

    /**
     * Holds one entry per inflated banner; loadBannersIn adds entries and destroyBannersIn asks
     * for their removal.
     */
    protected ArrayList<Holder<MoPubView>> banners = new ArrayList<>();

    /**
     * Static, so InterstitialAd can read it through getKeywords without a fragment reference; each
     * onCreate rebuilds it.
     */
    private static String keywords = "";

    private InterstitialReceiver interstitials;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The US country code is the fallback when looking up the device locale's three-letter
        // country code throws MissingResourceException.
        String deviceLocale = Locale.US.getISO3Country();
        try {
            deviceLocale = App.getAppContext().getResources().getConfiguration().locale.getISO3Country();
        } catch (MissingResourceException e) {

        } finally {
            // Built in finally so keywords is set whether or not the lookup threw, as
            // "app_version:<version>,app_locale:<country>". It must exist before
            // onActivityCreated, because the InterstitialAd constructors read it.
            keywords = "app_version:" + IntentUtils.getAppVersion(App.getAppContext()) + ","
                    + "app_locale:" + deviceLocale;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here, before onResume calls interstitials.resume(); onPause, onResume and
        // onDestroy all assume it is non-null.
        interstitials = new InterstitialReceiver(getActivity());
        // INTERSTITIAL takes its interval from preferences, while POSTITIAL keeps InterstitialAd's
        // ten-second default. refresh() starts loading both ads now, so a later show can find them
        // ready.
        interstitials.registerAd(
                AdSlot.INTERSTITIAL.name(),
                new InterstitialAd(getActivity(), getString(R.string.ads_interstitial))
                        .setMinIntervalMs(AppPreferences.getInterstitialInterval())
                        .refresh());
        interstitials.registerAd(
                AdSlot.POSTITIAL.name(),
                new InterstitialAd(getActivity(), getString(R.string.ads_postitial))
                        .refresh());
        // Any Throwable from conversion tracking is swallowed, so it cannot break activity setup.
        try {
            new MoPubConversionTracker().reportAppOpen(getActivity());
        } catch (Throwable e) {
            /*Ignore tracking errors*/
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        interstitials.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        interstitials.resume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Searches the activity's whole content view for MoPubView banners, not just this
        // fragment's views.
        destroyBanners(getActivity());
        interstitials.destroy();
    }

    public static boolean isAdsEnabled() {
        return true;
    }

    public static String getKeywords() {
        return keywords;
    }

    @Override
    public void onServiceConnected(ServiceActivity activity) {
        // Banners are inflated only after the service connects. ViewStub.inflate takes a stub out
        // of the tree, so a later call will not inflate the same stub again.
        loadBanners(activity);
    }

    @Override
    public void onServiceDisconnected(ServiceActivity activity) {

    }

    private void loadBanners(final Activity activity) {
        loadBannersIn(activity, activity.findViewById(android.R.id.content));
    }

    /**
     * Depth-first: children are visited before the view itself is checked. When a child stub
     * inflates, the banner takes its place at the same index, so the child count stays the same
     * and the banner is not revisited as a stub.
     */
    private void loadBannersIn(final Activity activity, final View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                loadBannersIn(activity, ((ViewGroup) view).getChildAt(i));
        }
        if (view instanceof ViewStub) {
            // Only the three banner layouts are handled; any other stub is left alone.
            switch (((ViewStub) view).getLayoutResource()) {
                case R.layout.banner_300_250:
                case R.layout.banner_320_50:
                case R.layout.banner_728_90:
                    ((ViewStub) view).setOnInflateListener(new ViewStub.OnInflateListener() {
                        @Override
                        public void onInflate(ViewStub stub, View inflated) {
                            // Size in dp, chosen by layout; the 320x50 defaults apply if no case
                            // matches.
                            int width = 320;
                            int height = 50;
                            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                            switch (stub.getLayoutResource()) {
                                case R.layout.banner_300_250:
                                    width = 300;
                                    height = 250;
                                    break;
                                case R.layout.banner_320_50:
                                    width = 320;
                                    height = 50;
                                    break;
                                case R.layout.banner_728_90:
                                    width = 728;
                                    height = 90;
                                    break;
                            }
                            ViewGroup.LayoutParams lp = inflated.getLayoutParams();
                            if (lp instanceof LinearLayout.LayoutParams)
                                ((LinearLayout.LayoutParams) lp).gravity = Gravity.CENTER;
                            // Converts dp to pixels; for example, a 320x50 banner at density 2.0
                            // becomes 640x100 px.
                            lp.height = (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, height, metrics);
                            lp.width = (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, width, metrics);
                            inflated.requestLayout();
                        }
                    });
                    MoPubView banner = (MoPubView) ((ViewStub) view).inflate();
                    banner.setKeywords(getKeywords());
                    // With autorefresh on, the banner keeps reloading by itself after the first
                    // loadAd.
                    banner.setAutorefreshEnabled(true);
                    banner.loadAd();
                    banners.add(new Holder<>(banner));
                    break;
            }
        }
    }

    public void destroyBanners(Activity activity) {
        destroyBannersIn(activity, activity.findViewById(android.R.id.content));
    }

    private void destroyBannersIn(Activity activity, View view) {
        if (view instanceof ViewGroup) {
            // Backwards, since a banner removes itself from this parent
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--)
                destroyBannersIn(activity, ((ViewGroup) view).getChildAt(i));
        }
        if (view instanceof MoPubView) {
            ViewParent parent = view.getParent();
            // A banner that has no parent is destroyed without being removed from anything.
            if (parent != null && parent instanceof ViewGroup)
                ((ViewGroup) parent).removeView(view);
            ((MoPubView) view).destroy();
            banners.remove(new Holder<>((MoPubView) view));
        }
    }


    public static void showInterstitial(Context context, AdSlot adSlot) {
        // A null context drops the request. Because the broadcast is local, nothing happens unless
        // an InterstitialReceiver is registered, and that receiver looks up the ad by
        // adSlot.name().
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("avd.interstitial.show").putExtra("key", adSlot.name()));
        }
    }

}
