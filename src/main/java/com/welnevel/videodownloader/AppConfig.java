/*
 * Build-wide constants: the target store, a build-variant flag computed from a fixed string
 * literal, and website URIs in which each one appends a single path segment to the one before it.
 */
package com.welnevel.videodownloader;

import android.net.Uri;

public class AppConfig {

    public static final Store STORE = Store.GOOGLE_PLAY;
    public static final boolean IS_AVD_BUILD = "freeVideoDownload".startsWith("avd");
    public static final Uri WEBSITE_URI = Uri.parse("http://www.app-website.example");
    public static final Uri GETTING_STARTED_URI = WEBSITE_URI
            .buildUpon().appendPath("gettingstarted").build();
    public static final Uri VIDEO_URI = GETTING_STARTED_URI
            .buildUpon().appendPath("video").build();

}
