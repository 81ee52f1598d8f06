/*
 * Opens SaveActivity with view intents for a video on a local origin server, with the proxy
 * service bound on a free port, and checks the guessed name, the save and cancel buttons, the
 * low-space warning, slave mode started from the browser's download callback, the error toast and
 * the missing-app dialog. open() reads the path field, so a test that changes it does so before
 * calling open().
 */
package com.welnevel.videodownloader.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.free.video.save.app.R;
import com.sun.net.httpserver.HttpServer;
import com.welnevel.videodownloader.ProxyService;
import com.welnevel.videodownloader.TestSupport;
import com.welnevel.videodownloader.preferences.AppPreferences;
import com.welnevel.videodownloader.view.WebView;

import org.apache.http.HttpHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The save dialog, the browser's downloads in slave mode, and the Stickit
 * dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {

    ProxyService service;
    HttpServer origin;
    String path = "/clip.mp4";

    @Before
    public void start() throws Exception {
        TestSupport.useFreeProxyPort();
        service = TestSupport.bindProxyService();
        origin = TestSupport.origin();
    }

    SaveActivity open(String title) {
        // EXTRA_TITLE is added only when a title is given; otherwise the name is left to be
        // guessed.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(TestSupport.url(origin, path)), "video/mp4")
                .setClass(TestSupport.app(), SaveActivity.class);
        if (title != null) {
            intent.putExtra(Intent.EXTRA_TITLE, title);
        }
        return Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
    }

    static void click(SaveActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles the main looper so the work the click posts has run.
        TestSupport.idle();
    }

    static String filename(SaveActivity activity) {
        return ((TextView) activity.findViewById(R.id.filename)).getText().toString();
    }

    @Test
    public void saveFollowsARedirectToTheChosenFileThenAsksForRating() throws Exception {
        // The origin's "/moved" answers with a redirect; the saved bytes matching VIDEO show that
        // it was followed.
        path = "/moved";
        File dir = Files.createTempDirectory("saved").toFile();
        // The save goes into this temporary directory.
        TestSupport.setPreference(AppPreferences.DOWNLOAD_DIRECTORY, dir.getPath());
        SaveActivity activity = open("My clip.mp4");
        // Idling lets the activity finish setting up before its buttons are checked.
        TestSupport.idle();
        assertTrue(activity.findViewById(R.id.button_save).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.button_view).getVisibility());
        assertEquals("My clip.mp4", filename(activity));

        click(activity, R.id.button_save);
        // Saving finishes the activity at once and starts the rating screen next.
        assertTrue(activity.isFinishing());
        assertEquals(RateMeActivity.class.getName(),
                shadowOf(TestSupport.app()).getNextStartedActivity().getComponent().getClassName());
        final File saved = new File(dir, "My clip.mp4");
        // The file is written after the activity has finished, so the test polls until it holds
        // every byte.
        TestSupport.await(() -> saved.length() == TestSupport.VIDEO.length);
        assertArrayEquals(TestSupport.VIDEO, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void nameIsGuessedAnEmptyNameIsIgnoredAndCancelCloses() {
        SaveActivity activity = open(null);
        TestSupport.idle();
        // With no title the name comes from the URL path "/clip.mp4".
        assertEquals("clip.mp4", filename(activity));
        ((TextView) activity.findViewById(R.id.filename)).setText("");
        // An empty name makes save do nothing and leaves the activity open; cancel then closes it.
        click(activity, R.id.button_save);
        assertFalse(activity.isFinishing());
        click(activity, R.id.button_cancel);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lowSpaceShowsAWarning() {
        File storage = Environment.getExternalStorageDirectory();
        // 100 blocks, 10 free, 10 available; the text below reads 40.0 KB, so each available block
        // counts 4 KB (10 × 4096 = 40960 bytes).
        ShadowStatFs.registerStats(storage, 100, 10, 10);
        TextView warning = (TextView) open(null).findViewById(R.id.txtWarning);
        // The warning's parent is what gets shown or hidden.
        assertEquals(View.VISIBLE, ((View) warning.getParent()).getVisibility());
        assertEquals("Low disk space: 40.0 KB free", warning.getText().toString());

        // With a million blocks available, the warning's parent is hidden.
        ShadowStatFs.registerStats(storage, 1000000, 1000000, 1000000);
        warning = (TextView) open(null).findViewById(R.id.txtWarning);
        assertEquals(View.GONE, ((View) warning.getParent()).getVisibility());
    }

    @Test
    public void browserDownloadRequestsThroughProxyInSlaveMode() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        WebViewFragment browser = (WebViewFragment) main.getSupportFragmentManager().findFragmentById(R.id.webview_fragment);
        // The download callback gets a user agent, no content disposition, the MIME type and a
        // zero length.
        browser.onDownloadStart(TestSupport.url(origin, "/clip.mp4"), "Agent/1", null, "video/mp4", 0);
        Intent slave = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), slave.getComponent().getClassName());
        // The browser's request opens SaveActivity in slave mode and passes the user agent on.
        assertTrue(slave.getBooleanExtra("SLAVE_MODE_", false));
        assertEquals("Agent/1", slave.getStringExtra("USER_AGENT"));

        final SaveActivity activity = Robolectric.buildActivity(SaveActivity.class, slave).setup().get();
        // In slave mode the activity saves with no dialog, finishes itself, and the download shows
        // up as one row in MainActivity's list.
        TestSupport.await(() -> activity.isFinishing() && ((ListView) main.findViewById(R.id.downloads)).getCount() == 1);
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slaveModeToastsTheError() throws Exception {
        // A second free port with nothing listening on it, so a connection through it is refused.
        int closed = TestSupport.useFreeProxyPort();
        // Points the proxy setting at that closed port.
        WebView.setProxy(TestSupport.app(), new HttpHost("127.0.0.1", closed));
        Intent slave = new Intent(TestSupport.app(), SaveActivity.class)
                .setData(Uri.parse(TestSupport.url(origin, "/clip.mp4"))).putExtra("SLAVE_MODE_", true);
        final SaveActivity activity = Robolectric.buildActivity(SaveActivity.class, slave).setup().get();
        TestSupport.await(() -> activity.isFinishing());
        // The toast carries the error's own text.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
    }

    @Test
    public void stickitNotFoundOffersTheMarketInstall() {
        // Given the package of the missing app.
        SaveActivity.showStickitNotFound(open(null), "com.myboyfriendisageek.stickit");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's view is an image made from the app's own drawable.
        assertEquals(R.drawable.stickit, shadowOf(((ImageView) shadowOf(dialog).getView()).getDrawable()).getCreatedFromResId());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The positive button opens the store details page for the given package through the
        // market scheme.
        assertEquals("market://details?id=com.myboyfriendisageek.stickit",
                shadowOf(TestSupport.app()).getNextStartedActivity().getDataString());
    }
}
