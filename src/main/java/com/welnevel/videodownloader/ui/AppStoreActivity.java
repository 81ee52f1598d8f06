/*
 * Trampoline activity that reads a package name from its intent and tries the market details page
 * first. If that fails, it falls back to IntentUtils' web store intent. It finishes at once
 * whichever way it went.
 */
package com.welnevel.videodownloader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.welnevel.videodownloader.util.IntentUtils;

/**
 * Opens a package's store page, in the market app if there is one, else on the web, and closes.
 */
public class AppStoreActivity extends Activity {

    private static final String EXTRA_PACKAGE = "extra_package";

    public static Intent createIntent(Context context, String packageName) {
        return new Intent(context, AppStoreActivity.class).putExtra(EXTRA_PACKAGE, packageName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = getIntent().getStringExtra(EXTRA_PACKAGE);
        if (!IntentUtils.tryStartActivity(this,
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))) {
            // On builds without a store, getLaunchIntent returns null, tryStartActivity then
            // returns false, and nothing opens.
            IntentUtils.tryStartActivity(this, IntentUtils.getLaunchIntent(packageName));
        }
        finish();
    }
}
