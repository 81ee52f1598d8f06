/*
 * Feeds push intents straight to PushReceiver.onReceive and checks both outcomes. Data with a
 * title and alert posts a notification; when its content intent is delivered back to the receiver,
 * the target activity starts. Data without them starts the target at once. Tracking is checked
 * through the analytics log tag.
 */
package com.welnevel.videodownloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.welnevel.videodownloader.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push data posts a notification or starts its target, and is tracked.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    /**
     * JSON members naming the activity to start; the note member shows up as a string extra on the
     * started intent.
     */
    static final String TARGET = "\"targetPackage\":\"com.free.video.save.app\","
            + "\"targetClass\":\"com.welnevel.videodownloader.ui.MainActivity\",\"note\":\"x\"";

    static void receive(Intent intent) {
        new PushReceiver().onReceive(TestSupport.app(), intent);
    }

    /**
     * Wraps the JSON in an intent carrying the push library's receive action, under its data extra
     * key.
     */
    static Intent push(String json) {
        return new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", json);
    }

    /**
     * Returns null when nothing has been started since the last call.
     */
    static Intent started() {
        return shadowOf(TestSupport.app()).getNextStartedActivity();
    }

    @Test
    public void titledPushPostsANotificationWhoseClickStartsTheTarget() {
        receive(push("{\"customTitle\":\"News\",\"customAlert\":\"Hello\"," + TARGET + "}"));
        NotificationManager manager = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        // Posting the notification starts nothing by itself.
        assertNull(started());

        // The notification's pending intent is replayed into the receiver, as a tap would deliver
        // it.
        receive(shadowOf(notification.contentIntent).getSavedIntent());
        Intent target = started();
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("x", target.getStringExtra("note"));
        List<ShadowLog.LogItem> tracked = ShadowLog.getLogsForTag("ParseAnalytics");
        // The received event is logged first and the click second, with success=true.
        assertTrue(tracked.get(0).msg.startsWith("Push Received"));
        assertTrue(tracked.get(1).msg.startsWith("Push Clicks") && tracked.get(1).msg.contains("success=true"));
    }

    @Test
    public void pushWithoutTitleOrAlertStartsTheTargetAtOnce() {
        receive(push("{" + TARGET + "}"));
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        NotificationManager manager = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
