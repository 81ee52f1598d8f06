/*
 * Static accessors over the app's default shared preferences, each keyed by one of the constants,
 * with getters falling back to built-in defaults when a key is unset. Each preference call goes
 * through App.getAppContext(), so App.onCreate must have run first.
 */
package com.welnevel.videodownloader.preferences;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.webkit.WebSettings;

import com.welnevel.videodownloader.App;
import com.welnevel.videodownloader.AppConfig;

/**
 * The app's settings, kept in the default shared preferences.
 */
public class AppPreferences {

    public static final String INTERSTITIAL_INTERVAL = "interstitial_interval";
    public static final String DOWNLOAD_DIRECTORY = "download_directory";
    public static final String LAST_URL = "last_url";
    public static final String LAST_SESSION_STATE = "last_session_state";
    public static final String DESKTOP_MODE = "desktop_mode";
    public static final String PROXY_PORT = "proxy_port";
    public static final String SHOW_VIDEO_PROMPT = "show_video_prompt";

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
    }

    public static long getInterstitialInterval() {
        // 10 * SECOND_IN_MILLIS is 10,000 ms.
        return preferences().getLong(INTERSTITIAL_INTERVAL, 10 * DateUtils.SECOND_IN_MILLIS);
    }

    public static String getDownloadDirectory() {
        // The default, the public Downloads directory's absolute path, is worked out on each call.
        return preferences().getString(DOWNLOAD_DIRECTORY, Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
    }

    public static String getLastUrl() {
        // Falls back to the home URL from AppConfig until a URL is stored.
        return preferences().getString(LAST_URL, getHomeUrl());
    }

    public static void setLastUrl(String url) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        preferences().edit().putString(LAST_URL, url).apply();
    }

    public static void setLastSessionState(String state) {
        preferences().edit().putString(LAST_SESSION_STATE, state).apply();
    }

    public static boolean isDesktopModeEnabled() {
        return preferences().getBoolean(DESKTOP_MODE, false);
    }

    public static int getProxyPort() {
        return preferences().getInt(PROXY_PORT, 8118);
    }

    public static boolean shouldShowVideoPrompt() {
        return preferences().getBoolean(SHOW_VIDEO_PROMPT, true);
    }

    /**
     * Nothing here turns the prompt back on once it is disabled.
     */
    public static void disableVideoPrompt() {
        preferences().edit().putBoolean(SHOW_VIDEO_PROMPT, false).apply();
    }

    public static String getHomeUrl() {
        return AppConfig.WEBSITE_URI.toString();
    }

    public static String getUserAgent() {
        // The device's default WebView user agent.
        return WebSettings.getDefaultUserAgent(App.getAppContext());
    }
}
