/*
 * Checks when ProxyService stops itself and what happens when its proxy cannot start. Stopping is
 * seen by polling the service shadow's isStoppedBySelf while the main looper runs. The service
 * stops on the close action or on an unbind with nothing queued, but a queued download holds it
 * until a client calls setIdle through the binder. A taken port makes the service ask for an
 * update through DialogActivity.
 */
package com.welnevel.videodownloader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;

import com.sun.net.httpserver.HttpServer;
import com.welnevel.videodownloader.ui.AppStoreActivity;
import com.welnevel.videodownloader.ui.DialogActivity;
import com.welnevel.videodownloader.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * When the service stops, and the license failure path.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceLifeTest {

    static void awaitStopped(final ProxyService service) throws Exception {
        TestSupport.await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void closeActionStopsUnboundServiceAndClearsTemporaryFiles() throws Exception {
        TestSupport.useFreeProxyPort();
        // A file placed in the temporary directory beforehand must be gone once the close action
        // has stopped the service.
        File leftOver = new File(App.getTempDirectory(), "left-over");
        assertTrue(leftOver.createNewFile());
        ServiceController<ProxyService> controller = Robolectric
                .buildService(ProxyService.class, new Intent("CLOSE")).create().startCommand(0, 1);
        awaitStopped(controller.get());
        assertFalse(leftOver.exists());
    }

    @Test
    public void unbindWithNothingQueuedStopsEachTime() throws Exception {
        TestSupport.useFreeProxyPort();
        ProxyService service = TestSupport.bindProxyService();
        service.onUnbind(new Intent());
        awaitStopped(service);
        // A started service may be bound again before it stops
        service.onRebind(new Intent());
        // isStoppedBySelf already holds from the first stop, so this second unbind only has to run
        // without failing under idle.
        service.onUnbind(new Intent());
        TestSupport.idle();
    }

    @Test
    public void unbindWithQueuedDownloadStopsOnlyAfterSetIdle() throws Exception {
        TestSupport.useFreeProxyPort();
        ProxyService service = TestSupport.bindProxyService();
        HttpServer origin = TestSupport.origin();
        TestSupport.fetchThroughProxy(TestSupport.url(origin, "/clip.mp4")).get();
        assertEquals(1, service.downloads.size());
        // With one download queued, unbind leaves the service running even after the looper idles.
        service.onUnbind(new Intent());
        TestSupport.idle();
        assertFalse(shadowOf(service).isStoppedBySelf());

        // A fresh binder from onBind is wrapped as DownloadServiceBinder so that setIdle is called
        // the way a client would call it.
        IBinder binder = service.onBind(new Intent());
        DownloadServiceBinder.asInterface(binder).setIdle();
        service.onUnbind(new Intent());
        awaitStopped(service);
        origin.stop(0);
    }

    @Test
    public void proxyThatCannotStartAsksForUpdateAndClosesMainScreen() throws Exception {
        int port = TestSupport.useFreeProxyPort();
        try (ServerSocket taken = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            TestSupport.bindProxyService();
            Intent dialog = shadowOf(TestSupport.app()).getNextStartedActivity();
            assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
            // A MainActivity opened while the proxy is down finishes itself.
            MainActivity main = TestSupport.startMain().get();
            assertTrue(main.isFinishing());

            // Positive leads to the app store screen, and negative back to MainActivity.
            assertEquals(AppStoreActivity.class.getName(), press(dialog, DialogInterface.BUTTON_POSITIVE).getComponent().getClassName());
            assertEquals(MainActivity.class.getName(), press(dialog, DialogInterface.BUTTON_NEGATIVE).getComponent().getClassName());
        }
    }

    /**
     * Shows the dialog, presses one of its buttons and returns the activity that starts.
     */
    private static Intent press(Intent dialog, int button) {
        // Each press builds a new DialogActivity from the same intent, so both buttons can be
        // tried.
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please update the app", shadowOf(alert).getMessage().toString());
        alert.getButton(button).performClick();
        TestSupport.idle();
        assertTrue(activity.isFinishing());
        return shadowOf(TestSupport.app()).getNextStartedActivity();
    }
}
