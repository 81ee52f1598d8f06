/*
 * Stand-in for Parse's analytics, a service not rebuilt here: it logs the events it is given.
 */
package com.parse;

import android.util.Log;

import java.util.Map;

public class ParseAnalytics {

    public static void trackEvent(String name, Map<String, String> dimensions) {
        Log.i("ParseAnalytics", name + " " + dimensions);
    }
}
