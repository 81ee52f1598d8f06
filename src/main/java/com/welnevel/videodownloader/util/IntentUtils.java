/*
 * Static helpers that build intents for the main screen and store pages, and start an intent only
 * when something resolves it. They also look up package info, turning a missing package into null.
 */
package com.welnevel.videodownloader.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.welnevel.videodownloader.AppConfig;
import com.welnevel.videodownloader.Store;
import com.welnevel.videodownloader.ui.MainActivity;

public class IntentUtils {

    public static Intent getMainIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    /**
     * Returns false when the intent is null or no activity takes it.
     */
    public static boolean tryStartActivity(Context context, Intent intent) {
        // Checking resolveActivity first avoids ActivityNotFoundException when no app handles the
        // intent.
        if (intent == null || intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * The store page of the package, or null where the build has no store.
     */
    public static Intent getLaunchIntent(String packageName) {
        // Only builds whose STORE is GOOGLE_PLAY get a web link. Other builds return null, which
        // tryStartActivity turns into false.
        if (AppConfig.STORE != Store.GOOGLE_PLAY) {
            return null;
        }
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        return info == null ? null : info.versionName;
    }

    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            // Flags 0 request only the basic info, which includes versionName.
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * A package counts as installed when the package manager resolves its name.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        return getPackageInfo(context, packageName) != null;
    }
}
