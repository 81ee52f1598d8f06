/*
 * Shared helpers for the Robolectric tests. A test writes a free proxy port into the preferences,
 * creates ProxyService and registers its binder for every bindService, and then starts
 * MainActivity from the launch intent. Requests go on background threads through the proxy to a
 * local HttpServer origin, while await and idle advance the main looper so posted work runs. The
 * static gate links the tests to the origin's /gated.mp4 handler.
 */
package com.welnevel.videodownloader;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.welnevel.videodownloader.preferences.AppPreferences;
import com.welnevel.videodownloader.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a free proxy port, ProxyService bound as the host would bind it, the
 * launcher's start of the main screen, and a small origin server on 127.0.0.1.
 */
public final class TestSupport {

    /**
     * 102400 bytes, the body of every .mp4 path; tests compare received bodies and files against
     * it.
     */
    public static final byte[] VIDEO = new byte[100 * 1024];

    /**
     * /gated.mp4 sends half of VIDEO slowly, then waits for this gate before the rest.
     */
    public static volatile CountDownLatch gate = new CountDownLatch(0);

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static int useFreeProxyPort() throws IOException {
        int port;
        // Port 0 lets the system choose a free port, which is read and released at once; commit
        // writes it synchronously, so any later read of the preference sees it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt(AppPreferences.PROXY_PORT, port).commit();
        return port;
    }

    /**
     * Creates ProxyService and hands its own onBind binder to every bindService of it.
     */
    public static ProxyService bindProxyService() {
        ProxyService service = Robolectric.buildService(ProxyService.class).create().get();
        // onBind is called here directly, and its binder registered below, so bindService calls
        // from the app receive this service's binder.
        IBinder binder = service.onBind(new Intent(app(), ProxyService.class));
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), ProxyService.class), binder);
        // Idling runs the work the service posted to the main looper while it was created and
        // bound.
        idle();
        return service;
    }

    public static ActivityController<MainActivity> startMain() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup runs the activity through create, start, post-create and resume and makes it
        // visible, using the launcher's own intent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller;
    }

    public static void idle() {
        // Advances the main looper's clock by 50 ms and runs every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before any idling, so one that is already true returns at once;
        // otherwise each round sleeps 20 ms and idles 50 ms of looper time until the 10000 ms
        // wall-clock deadline fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Serves VIDEO as video/mp4 at /clip.mp4, a redirect to it at /moved and a page as text/html elsewhere.
     */
    public static HttpServer origin() throws IOException {
        // Port 0 picks a free port, and backlog 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/moved")) {
                exchange.getResponseHeaders().set("Location", "/clip.mp4");
                // Length -1 sends the 302 with no body.
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            // Any path ending in .mp4 gets VIDEO, so /clip.mp4 and /gated.mp4 share one body; html
            // pages list the request header names, showing which headers reached the origin.
            boolean video = exchange.getRequestURI().getPath().endsWith(".mp4");
            byte[] body = video ? VIDEO : ("<html>" + exchange.getRequestHeaders().keySet() + "</html>").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", video ? "video/mp4" : "text/html");
            // Sends a Content-Length of body.length rather than chunked encoding.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int sent = 0;
                if (exchange.getRequestURI().getPath().equals("/gated.mp4")) {
                    // Ten 5120-byte chunks sent 60 ms apart (about 600 ms) bring sent to 51200,
                    // half of VIDEO, before the wait on the gate.
                    for (; sent < body.length / 2; sent += 5120) {
                        out.write(body, sent, 5120);
                        out.flush();
                        Thread.sleep(60);
                    }
                    gate.await();
                }
                // Writes whatever is left: the second half after the gate, or the whole body for
                // other paths.
                out.write(body, sent, body.length - sent);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt during the sleep or the
                // wait is wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
        return server;
    }

    /**
     * Fetches url through the app's proxy on a thread of its own; the future gives the body.
     */
    public static Future<byte[]> fetchThroughProxy(String url, String... headers) {
        // A new single-thread executor for each call lets several fetches run at once without
        // blocking the test thread.
        return Executors.newSingleThreadExecutor().submit(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress("127.0.0.1", AppPreferences.getProxyPort())));
            // headers holds name, value pairs, so its length must be even.
            for (int i = 0; i < headers.length; i += 2) {
                connection.addRequestProperty(headers[i], headers[i + 1]);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toByteArray();
            }
        });
    }

    /**
     * Collects the local broadcasts of action from now on.
     */
    public static List<Intent> localBroadcasts(String action) {
        final List<Intent> received = new ArrayList<>();
        // The returned list fills as intents arrive on the main looper, so callers idle or await
        // before reading it.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    public static void setPreference(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, value).commit();
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
