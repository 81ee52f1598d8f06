/*
 * Drives the downloads screen end to end under Robolectric. Each test binds a fresh ProxyService
 * on a free port, opens MainActivity, starts a local origin server, and then fetches videos
 * through the proxy on background threads. It checks the list's first row, that row's dialog and
 * the service's downloads list while polling advances the main looper. Gated fetches hold the
 * origin halfway so in-progress states can be seen, and the gated tests release the gate before
 * they end so the server thread is not left waiting.
 */
package com.welnevel.videodownloader;

import android.app.DownloadManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.free.video.save.app.R;
import com.sun.net.httpserver.HttpServer;
import com.welnevel.videodownloader.preferences.AppPreferences;
import com.welnevel.videodownloader.ui.MainActivity;
import com.welnevel.videodownloader.ui.RateMeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A video passing the proxy becomes a row of the downloads list; its row saves it and
 * acts on it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Per-test state filled by start; list is the downloads ListView inside activity.
     */
    ProxyService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ListView list;
    HttpServer origin;

    @Before
    public void start() throws Exception {
        TestSupport.useFreeProxyPort();
        // The service is bound before MainActivity starts, so the activity's bindService receives
        // this same service's binder.
        service = TestSupport.bindProxyService();
        controller = TestSupport.startMain();
        activity = controller.get();
        list = (ListView) activity.findViewById(R.id.downloads);
        origin = TestSupport.origin();
    }

    /**
     * Reads the status text of list child 0, the top row on screen; with no rows getChildAt
     * returns null and this throws, so callers check the child count first or wait for completion.
     */
    String status() {
        return ((TextView) list.getChildAt(0).findViewById(R.id.download_status)).getText().toString();
    }

    @Test
    public void videoThroughProxyShowsProgressNotificationAndCompletes() throws Exception {
        // A gate with count 1 makes /gated.mp4 pause after its first 51200 bytes, so the download
        // stays in progress until countDown.
        TestSupport.gate = new CountDownLatch(1);
        Future<byte[]> body = TestSupport.fetchThroughProxy(TestSupport.url(origin, "/gated.mp4"));
        // Waits for a foreground notification, exactly one row and a non-empty ETA, which together
        // show the transfer is under way.
        TestSupport.await(() -> shadowOf(service).getLastForegroundNotification() != null && list.getChildCount() == 1
                && ((TextView) list.getChildAt(0).findViewById(R.id.download_eta)).length() > 0);
        // 102400 bytes show as 100.0 KB (102400 / 1024) after the slash; passing status() as the
        // message puts the actual text in any failure.
        assertTrue(status(), status().contains(" / 100.0 KB"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).startsWith("1 download ("));
        // The notification's progress maximum is the full size in bytes, 100 * 1024 = 102400.
        assertEquals(100 * 1024, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        TestSupport.gate.countDown();
        // The client gets exactly the origin's bytes, while the item's temporary file checked
        // below holds the same bytes.
        assertArrayEquals(TestSupport.VIDEO, body.get());
        TestSupport.await(() -> status().startsWith("complete"));
        assertEquals("complete - 100.0 KB", status());
        DownloadItem item = service.downloads.get(0);
        assertArrayEquals(TestSupport.VIDEO, Files.readAllBytes(new File(item.getTempFilePath()).toPath()));

        // The completed row is recycled for the next download and shows its progress again
        TestSupport.gate = new CountDownLatch(1);
        TestSupport.fetchThroughProxy(TestSupport.url(origin, "/gated.mp4"));
        // An adapter count of 2 shows that the finished row stays listed, and a slash in child 0
        // means the top row now belongs to the new download, which is still running.
        TestSupport.await(() -> list.getAdapter().getCount() == 2 && status().contains(" / "));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.download_progress).getVisibility());
        // Releases the second gated response so its server thread can finish.
        TestSupport.gate.countDown();
    }

    /**
     * Captures /clip.mp4 with the given request headers and waits for its row to complete.
     */
    DownloadItem captured(String... headers) throws Exception {
        // get() blocks until the whole body has passed through the proxy; only then is the row
        // awaited.
        TestSupport.fetchThroughProxy(TestSupport.url(origin, "/clip.mp4"), headers).get();
        TestSupport.await(() -> list.getChildCount() > 0 && status().startsWith("complete"));
        return service.downloads.get(0);
    }

    /**
     * Clicks, then lets butterknife's debounce reset on the main looper.
     */
    static void click(View view) {
        view.performClick();
        TestSupport.idle();
    }

    View openDialog() {
        // Item click on row 0 opens the fragment tagged dialog; idling lets the fragment
        // transaction run before the lookup.
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestSupport.idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    }

    @Test
    public void rowSaveCopiesUnderUniqueNameRecordsAndIndexesIt() throws Exception {
        File dir = Files.createTempDirectory("saved").toFile();
        TestSupport.setPreference(AppPreferences.DOWNLOAD_DIRECTORY, dir.getPath());
        // A clip.mp4 already in the download directory forces the save to pick the next name,
        // clip-1.mp4.
        assertTrue(new File(dir, "clip.mp4").createNewFile());
        // Registered before the capture so that no interstitial broadcast sent later is missed.
        List<Intent> interstitials = TestSupport.localBroadcasts("avd.interstitial.show");
        DownloadItem item = captured();

        list.getChildAt(0).findViewById(R.id.download_save).performClick();
        TestSupport.await(() -> status().startsWith("saved"));
        File saved = new File(dir, "clip-1.mp4");
        assertEquals(saved.getPath(), item.getFilePath());
        assertArrayEquals(TestSupport.VIDEO, Files.readAllBytes(saved.toPath()));
        // The temporary file is gone after saving, so only the saved copy remains.
        assertFalse(new File(item.getTempFilePath()).exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(item.getUrl()));
        // The saved file is registered twice: as a completed download with the DownloadManager,
        // and as a single row inserted into the downloads provider whose _data is the saved path.
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getCompletedDownloadsCount());
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(1, rows.size());
        assertEquals("content://downloads/my_downloads", rows.get(0).getUri().toString());
        assertEquals(saved.getPath(), rows.get(0).getContentValues().getAsString("_data"));
        assertTrue(rows.get(0).getContentValues().getAsBoolean("is_public_api"));
        // Exactly one interstitial request was broadcast locally during the capture and save.
        assertEquals(1, interstitials.size());
    }

    @Test
    public void saveTwiceBeforeSavedCancelsTheSave() throws Exception {
        // Gated so the item is still downloading when save is pressed twice.
        TestSupport.gate = new CountDownLatch(1);
        TestSupport.fetchThroughProxy(TestSupport.url(origin, "/gated.mp4"));
        TestSupport.await(() -> list.getChildCount() == 1);
        TextView save = (TextView) openDialog().findViewById(R.id.button_save);
        click(save);
        // The first click turns the button into a cancel button and gives the item a destination
        // path.
        assertEquals(activity.getString(android.R.string.cancel), save.getText().toString());
        DownloadItem item = service.downloads.get(0);
        assertTrue(item.getFilePath() != null);
        // A second click before the item is saved clears the destination and restores the save
        // label.
        click(save);
        assertEquals(null, item.getFilePath());
        assertEquals(activity.getString(R.string.save), save.getText().toString());
        // Releasing the gate lets the transfer complete, and the test waits for that so no server
        // thread stays blocked.
        TestSupport.gate.countDown();
        TestSupport.await(() -> status().startsWith("complete"));
    }

    @Test
    public void rowActionsViewSendDeleteShare() throws Exception {
        DownloadItem item = captured();
        View dialog = openDialog();

        click(dialog.findViewById(R.id.button_view));
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The ACTION_VIEW intent sits two EXTRA_INTENT levels inside the started intent.
        Intent view = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The item was never saved, so it is viewed from its temporary file path.
        assertEquals("file://" + item.getTempFilePath(), view.getDataString());
        // Pausing and resuming the screen after viewing starts the rate-me activity.
        controller.pause().resume();
        assertEquals(RateMeActivity.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());

        click(dialog.findViewById(R.id.button_send));
        // Send starts a chooser whose inner ACTION_SEND shares the app's store page as text, typed
        // video/mp4.
        Intent send = shadowOf(activity.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.free.video.save.app",
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("video/mp4", send.getType());

        click(dialog.findViewById(R.id.button_share));
        // Share shows a dialog rather than starting an activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        click(dialog.findViewById(R.id.button_delete));
        // Delete sets status 3 on the item at once; the row reads deleted only after the looper
        // idles.
        assertEquals(3, item.getStatus());
        TestSupport.idle();
        assertEquals("deleted", status());
    }

    @Test
    public void tryAgainRequestsThroughProxyWithTheItemsHeaders() throws Exception {
        // X-Title and X-Url are sent percent-encoded, and the item keeps them decoded, so
        // My%20clip becomes My clip.
        DownloadItem old = captured("X-Title", "My%20clip", "X-Url", "http%3A%2F%2Fpage.example%2F");
        assertEquals("My clip", old.getTitle());
        click(openDialog().findViewById(R.id.button_tryagain));
        // Waits for the started toast and for the service list to hold exactly one download, with
        // status 1.
        TestSupport.await(() -> "Download started".equals(ShadowToast.getTextOfLatestToast()) && service.downloads.size() == 1 && service.downloads.get(0).getStatus() == 1);
        // The original item ends with status 3, the same status a delete gives it.
        assertEquals(3, old.getStatus());
        DownloadItem again = service.downloads.get(0);
        assertEquals("My clip", again.getTitle());
        // The new request carried the old item's headers, since its source uri comes back decoded
        // from X-Url.
        assertEquals("http://page.example/", again.getSourceUri());
        // The list adapter still shows two rows even though the service now holds only the new
        // download.
        assertEquals(2, list.getAdapter().getCount());
    }
}
