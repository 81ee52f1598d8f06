/*
 * Turns a push payload into either an immediate activity launch or a notification, and reports
 * received pushes and clicks as analytics events. The JSON in the com.parse.Data extra is read,
 * its routing keys are removed and built into an Intent, and every remaining key becomes a string
 * extra. With neither customTitle nor customAlert, the intent is started at once. Otherwise a
 * notification is posted, and tapping it sends the wrapped intent back to this receiver under the
 * gcm_notification_clicked action, where it is started.
 */
package com.welnevel.videodownloader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.free.video.save.app.R;
import com.parse.ParseAnalytics;
import com.welnevel.videodownloader.util.IntentUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple receiver which handles custom push data as well as tracks push
 * interactions: received pushes and clicks on push notifications.
 * The push data may name an intent to launch when the notification is clicked.
 */
public class PushReceiver extends BroadcastReceiver {

    private final String tag = getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // The user has clicked on a push notification - handle it here.
        if ("gcm_notification_clicked".equals(intent.getAction())) {
            // The boolean returned by tryStartActivity is reported as the click's success value.
            trackPushClick(IntentUtils.tryStartActivity(context, intent.getParcelableExtra(Intent.EXTRA_INTENT)));
        } else {
            // Retrieve our push data (which is stored as JSON)
            JSONObject custom = parseEventData(intent);
            // parseEventData returns null for unparsable data, in which case the push is ignored
            // and not tracked.
            if (custom != null) {
                Intent event = new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_FROM_BACKGROUND);
                // Passing take=true removes each key as it is read, so copyExtras later copies
                // only the keys not used for routing.
                String customTitle = takeString(custom, "customTitle", null, true);
                String customAlert = takeString(custom, "customAlert", null, true);
                String eventName = takeString(custom, "eventName", null, true);
                String targetAction = takeString(custom, "targetAction", null, true);
                String targetUri = takeString(custom, "targetUri", null, true);
                String targetMime = takeString(custom, "targetMime", null, true);
                String targetPackage = takeString(custom, "targetPackage", null, true);
                String targetClass = takeString(custom, "targetClass", null, true);
                // An explicit action wins; a URI without an action implies VIEW; with neither, the
                // intent has no action.
                if (targetAction != null) {
                    event.setAction(targetAction);
                } else if (targetUri != null) {
                    event.setAction(Intent.ACTION_VIEW);
                }
                // Set data and type taken from the push data
                if (targetUri != null && targetMime != null) {
                    event.setDataAndType(Uri.parse(targetUri), targetMime);
                } else if (targetUri != null) {
                    event.setData(Uri.parse(targetUri));
                } else if (targetMime != null) {
                    event.setType(targetMime);
                }
                // Package and class together give an explicit component; a package alone restricts
                // resolution to that package; a class alone is resolved inside this app's package.
                if (targetPackage != null && targetClass != null) {
                    event.setClassName(targetPackage, targetClass);
                } else if (targetPackage != null) {
                    event.setPackage(targetPackage);
                } else if (targetClass != null) {
                    event.setClassName(context, targetClass);
                }
                copyExtras(custom, event);
                if (customTitle == null && customAlert == null) {
                    trackPushClick(IntentUtils.tryStartActivity(context, event));
                } else {
                    NotificationCompat.Builder b = new NotificationCompat.Builder(context);
                    // Pushes with the same eventName share an id, so a later one replaces the
                    // earlier notification; distinct events get separate notifications.
                    int id = 1337;
                    if (eventName != null) {
                        id += eventName.hashCode();
                    }
                    int iconId = R.mipmap.ic_launcher;
                    // The request code mixes the id with every routing value and is masked to 0 to
                    // 65535. With flags 0, differing payloads then get their own PendingIntents
                    // instead of reusing one with stale extras. A push with no event and no
                    // routing values gives 1337.
                    PendingIntent contentIntent = PendingIntent
                            .getBroadcast(
                                    context,
                                    (id + hashOf(customTitle) + hashOf(customAlert)
                                            + hashOf(targetAction) + hashOf(targetUri)
                                            + hashOf(targetPackage) + hashOf(targetClass)
                                            + hashOf(targetMime)) & 0xFFFF,
                                    new Intent(context, PushReceiver.class)
                                            .setAction("gcm_notification_clicked")
                                            .putExtra("eventName", eventName)
                                            .putExtra(Intent.EXTRA_INTENT, event), 0);

                    // The default title is applied after the request code is computed, so a
                    // missing title still hashes as 0.
                    if (customTitle == null) {
                        customTitle = context.getString(R.string.app_name);
                    }
                    if (customAlert != null) {
                        b.setContentText(customAlert);
                    }
                    b.setContentTitle(customTitle).setTicker(customTitle).setSmallIcon(iconId)
                            .setContentIntent(contentIntent);
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                            id & 0xFFFF, b.build());

                }
                // Reached on both the launch path and the notification path, so every parsed push
                // counts as received.
                trackPushReceived();
            }
        }
    }

    /**
     * A null string contributes 0 to the hash sums.
     */
    private int hashOf(String string) {
        return string == null ? 0 : string.hashCode();
    }

    private void trackPushClick(boolean success) {

        Map<String, String> d = new HashMap<>();
        d.put("success", String.valueOf(success));
        trackEvent("Push Clicks", d);
    }

    private void trackPushReceived() {

        trackEvent("Push Received", null);
    }

    /**
     * Every event carries the app's package name; a null map is replaced with a new one first.
     */
    private void trackEvent(String eventName, Map<String, String> data) {
        if (data == null) {
            data = new HashMap<>();
        }
        data.put("package", App.getAppContext().getPackageName());
        ParseAnalytics.trackEvent(eventName, data);
    }

    private Intent copyExtras(JSONObject custom, Intent event) {
        for (Iterator<String> it = custom.keys(); it.hasNext(); ) {
            String key = it.next();
            try {
                // Each remaining value is put as a String extra; a key that cannot be read is
                // skipped.
                event.putExtra(key, custom.getString(key));
            } catch (JSONException ex) {
            }
        }
        return event;
    }

    private JSONObject parseEventData(Intent intent) {
        JSONObject custom = null;
        try {
            custom = new JSONObject(intent.getExtras().getString("com.parse.Data"));

        } catch (JSONException e) {
            Log.e(tag, "JSONException: " + e.getMessage(), e);
        }
        return custom;
    }

    /**
     * Returns the value for k, or defaultValue when the key is absent or cannot be read; with take
     * set, the key is removed after it is read.
     */
    private static String takeString(JSONObject custom, String k, String defaultValue, boolean take) {
        String value = defaultValue;
        try {
            if (custom.has(k)) {
                value = custom.getString(k);
                if (take) {
                    custom.remove(k);
                }
            }
        } catch (JSONException ex) {
        }
        return value;
    }
}
