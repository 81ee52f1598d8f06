/*
 * Starts the app the way the launcher would and checks the main screen. The service is bound first
 * so MainActivity gets its binder; then the test checks the proxy socket, the browser's first tab,
 * the ad fragment and the downloads list. Finally it lays the screen out at 720 by 1280, draws it
 * with native graphics into a PNG, prints its visible texts and checks the banner's size in dp.
 */
package com.welnevel.videodownloader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;
import com.welnevel.videodownloader.ui.MainActivity;
import com.welnevel.videodownloader.ui.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the launcher opens the main screen with ProxyService started and bound. Prints
 * the texts on screen and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherOpensBrowserDownloadsAndReadyProxy() throws Exception {
        int port = TestSupport.useFreeProxyPort();
        ProxyService service = TestSupport.bindProxyService();
        // The service has called startService for itself, which its own shadow records.
        assertEquals(ProxyService.class.getName(), shadowOf(service).getNextStartedService().getComponent().getClassName());
        MainActivity activity = TestSupport.startMain().get();

        assertTrue(service.ready);
        // Connecting succeeds only if the proxy already listens on the chosen port.
        new Socket("127.0.0.1", port).close();
        WebViewFragment browser = (WebViewFragment) activity.getSupportFragmentManager()
                .findFragmentById(com.free.video.save.app.R.id.webview_fragment);
        assertEquals("http://www.app-website.example", browser.getCurrentTab().getUrl());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ads"));
        assertNotNull(activity.findViewById(com.free.video.save.app.R.id.downloads));

        View decor = activity.getWindow().getDecorView();
        // Exact measure specs force the 720 by 1280 size, and layout must follow measure before
        // draw produces pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the test's working directory, and the target folder
        // must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(decor);
        MoPubView banner = findBanner(decor);
        float density = activity.getResources().getDisplayMetrics().density;
        // 320 by 50 dp converted to pixels and truncated by the int cast; at density 2.0 that is
        // 640 by 100.
        assertEquals((int) (320 * density), banner.getWidth());
        assertEquals((int) (50 * density), banner.getHeight());
    }

    /**
     * Depth-first search that returns the first banner in child order, or null when there is none.
     */
    private static MoPubView findBanner(View view) {
        if (view instanceof MoPubView) {
            return (MoPubView) view;
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MoPubView banner = findBanner(((ViewGroup) view).getChildAt(i));
            if (banner != null) {
                return banner;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        // Only text views actually shown are printed, while groups are walked whether shown or
        // not.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
