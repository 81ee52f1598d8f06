package com.welnevel.videodownloader;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welnevel.videodownloader.preferences.AppPreferences;
import com.welnevel.videodownloader.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a free proxy port, ProxyService bound as the host would bind it, the
 * launcher's start of the main screen, and a small origin server on 127.0.0.1.
 */
public final class TestSupport {

    public static final byte[] VIDEO = new byte[100 * 1024];

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static int useFreeProxyPort() throws IOException {
        int port;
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
        IBinder binder = service.onBind(new Intent(app(), ProxyService.class));
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), ProxyService.class), binder);
        idle();
        return service;
    }

    public static MainActivity startMain() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Serves VIDEO as video/mp4 at /clip.mp4 and a page as text/html elsewhere.
     */
    public static HttpServer origin() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean video = exchange.getRequestURI().getPath().endsWith(".mp4");
                byte[] body = video ? VIDEO : ("<html>" + exchange.getRequestHeaders().keySet() + "</html>").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", video ? "video/mp4" : "text/html");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
