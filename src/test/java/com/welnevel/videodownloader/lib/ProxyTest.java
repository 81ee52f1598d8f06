/*
 * Drives a Proxy over raw sockets against a local origin server from TestSupport. start() reserves
 * the proxy port, starts a proxy whose listener records each DownloadItem it is handed, then
 * starts the origin; stop() shuts both down after each test. Requests go out as ISO-8859-1 bytes
 * and responses are read to the end of the stream, so every test that reads a response depends on
 * the far side closing the connection.
 */
package com.welnevel.videodownloader.lib;

import com.sun.net.httpserver.HttpServer;
import com.welnevel.videodownloader.DownloadItem;
import com.welnevel.videodownloader.TestSupport;
import com.welnevel.videodownloader.proxy.ProxyDownloadListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * How the proxy handles requests and hands videos on.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {

    /**
     * The listener adds to this list and the test polls it through TestSupport.await, so a
     * copy-on-write list lets the test read it while an add may happen on another thread.
     */
    final List<DownloadItem> added = new CopyOnWriteArrayList<>();
    Proxy proxy;
    HttpServer origin;
    int port;

    @Before
    public void start() throws Exception {
        // send() connects to this port, so the proxy has to listen on the one
        // TestSupport.useFreeProxyPort hands back.
        port = TestSupport.useFreeProxyPort();
        proxy = new Proxy(new ProxyDownloadListener() {
            @Override
            public void addDownload(DownloadItem item) {
                added.add(item);
            }
        });
        proxy.start();
        origin = TestSupport.origin();
    }

    @After
    public void stop() {
        proxy.stop();
        proxy.release();
        // A delay of zero stops the origin without waiting for open exchanges.
        origin.stop(0);
    }

    Socket send(String request) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        // ISO-8859-1 maps each char to one byte, so the request goes out exactly as written; the
        // caller owns the returned socket and must close it.
        socket.getOutputStream().write(request.getBytes("ISO-8859-1"));
        return socket;
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until -1, so it returns only once the peer closes the stream.
        for (int c; (c = in.read()) != -1; ) {
            out.write(c);
        }
        return out.toString("ISO-8859-1");
    }

    @Test
    public void pagePassesThroughWithoutTheAppsHeadersAndMakesNoDownload() throws Exception {
        // The absolute URL in the request line is the form a client sends to a proxy; the three X-
        // headers are the ones a video request carries, sent here on a page to show they are
        // dropped.
        try (Socket socket = send("GET " + TestSupport.url(origin, "/page") + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                + "X-Title: t\r\nX-Url: u\r\nX-Filename: f\r\nAccept: text/html\r\n\r\n")) {
            String response = readAll(socket.getInputStream());
            assertTrue(response, response.startsWith("HTTP/1.1 200"));
            assertTrue(response, response.contains("Accept"));
            // Lower-casing catches an X- header in any case; the whole response, body included,
            // must hold no "x-".
            assertFalse(response, response.toLowerCase().contains("x-"));
        }
        assertTrue(added.isEmpty());
    }

    @Test
    public void connectIsTunnelledBothWays() throws Exception {
        int originPort = origin.getAddress().getPort();
        try (Socket socket = send("CONNECT 127.0.0.1:" + originPort + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n")) {
            InputStream in = socket.getInputStream();
            // Sized to the exact reply line, so the read stops at its end and leaves the tunnelled
            // bytes for readAll.
            byte[] established = new byte["HTTP/1.0 200 Connection established\r\n\r\n".length()];
            // A single read may return fewer bytes than asked, so it loops until the buffer is
            // full.
            for (int n = 0; n < established.length; ) {
                n += in.read(established, n, established.length - n);
            }
            assertTrue(new String(established, "ISO-8859-1").startsWith("HTTP/1.0 200"));
            // Inside the tunnel the request uses a plain path and HTTP/1.0, so the origin closes
            // after its reply and readAll ends.
            socket.getOutputStream().write("GET /page HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n".getBytes("ISO-8859-1"));
            assertTrue(readAll(in).contains("<html>"));
        }
    }

    @Test
    public void videoTakesTheAppsHeadersAndIsSavedAfterTheClientHangsUp() throws Exception {
        File target = new File(Files.createTempDirectory("saved").toFile(), "clip.mp4");
        // The latch holds back the gated body until the client is gone, so the download has to go
        // on without it.
        TestSupport.gate = new CountDownLatch(1);
        // X-Title is percent-encoded by hand and the other two with URLEncoder; the asserts below
        // show each one is decoded.
        Socket socket = send("GET " + TestSupport.url(origin, "/gated.mp4") + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                + "X-Title: My%20clip\r\nX-Url: " + URLEncoder.encode("http://page.example/", "UTF-8")
                + "\r\nX-Filename: " + URLEncoder.encode(target.getPath(), "UTF-8") + "\r\n\r\n");
        // Past the head, so the body is already going through the Download
        socket.getInputStream().readNBytes(1024);
        // Closing before counting down means the rest of the body reaches the proxy only after the
        // client has hung up.
        socket.close();
        TestSupport.gate.countDown();
        // Waits for exactly one item whose status reads 1.
        TestSupport.await(() -> added.size() == 1 && added.get(0).getStatus() == 1);
        DownloadItem item = added.get(0);
        assertEquals("My clip", item.getTitle());
        assertEquals("http://page.example/", item.getSourceUri());
        assertEquals(target.getPath(), item.getFilePath());
        assertEquals("video/mp4", item.getMimeType());
        assertArrayEquals(TestSupport.VIDEO, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void startFailsWhenThePortIsTaken() {
        try {
            // Relies on the proxy from start() still holding the port, so a second start has to
            // throw IOException.
            new Proxy(null).start();
            fail();
        } catch (IOException expected) {
        }
    }
}
