/*
 * start binds a server socket on the loopback address at the preferred port, queues accept on the
 * worker pool and broadcasts READY_ACTION; accept hands each client socket to serve on a worker of
 * its own. Each socket opened goes into connections and leaves it through close, so stop can close
 * the server, which ends accept, and every socket still tracked. A video response hands both
 * sockets to its Download, which then closes them, so serve leaves them open. release shuts the
 * pool down.
 */
package com.welnevel.videodownloader.lib;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.welnevel.videodownloader.App;
import com.welnevel.videodownloader.ProxyService;
import com.welnevel.videodownloader.preferences.AppPreferences;
import com.welnevel.videodownloader.proxy.ProxyDownloadListener;
import com.welnevel.videodownloader.proxy.ProxyController;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The local HTTP proxy the browser goes through. Each request is sent on to its origin over
 * HTTP/1.0, one request a connection, and its response goes back to the client; a video response
 * also becomes a Download handed to the listener. CONNECT is tunnelled both ways. A download
 * request fetches its URI itself and hands the Download on the same way.
 */
public class Proxy implements ProxyController {

    private final ProxyDownloadListener listener;
    /**
     * Concurrent, because workers add and remove sockets while stop iterates over them.
     */
    private final Set<Closeable> connections = Collections.newSetFromMap(new ConcurrentHashMap<Closeable, Boolean>());
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private ServerSocket server;

    public Proxy(ProxyDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() throws IOException {
        server = new ServerSocket(AppPreferences.getProxyPort(), 50, InetAddress.getByName("127.0.0.1"));
        workers.execute(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        });
        // Clients that connect before accept runs wait in the backlog, since the socket is already
        // bound.
        LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(new Intent(ProxyService.READY_ACTION));
    }

    @Override
    public void stop() {
        // Closing the server makes the blocked accept throw, which ends the accept loop.
        close(server);
        for (Closeable connection : connections) {
            close(connection);
        }
    }

    @Override
    public void release() {
        workers.shutdownNow();
    }

    @Override
    public void download(final Uri uri, final Uri destination, final String mimeType) {
        workers.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Direct, not through this proxy; follows redirects and throws on an error status
                    HttpURLConnection origin = (HttpURLConnection) new URL(uri.toString()).openConnection(java.net.Proxy.NO_PROXY);
                    InputStream body = origin.getInputStream();
                    // getContentLength is -1 when the length is unknown or above
                    // Integer.MAX_VALUE, matching Download's -1 for an unknown size.
                    Download download = new Download(uri.toString(),
                            mimeType != null ? mimeType : mimeOf(origin.getContentType()),
                            origin.getHeaderField("Content-Disposition"), origin.getContentLength(), body, null);
                    // The destination is set before start, so finish copies the file once the body
                    // is in.
                    download.setDestination(destination.getPath());
                    listener.addDownload(download);
                    download.start();
                } catch (IOException e) {
                    Log.e("Proxy", "download of " + uri + " failed", e);
                }
            }
        });
    }

    private void accept() {
        try {
            while (true) {
                final Socket client = server.accept();
                // Tracked before serving so stop can close it even mid-request.
                connections.add(client);
                workers.execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                });
            }
        } catch (IOException e) {
            Log.d("Proxy", "stopped accepting: " + e.getMessage());
        }
    }

    private void serve(Socket client) {
        Socket origin = null;
        boolean handedOn = false;
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            List<String> request = readHead(in);
            String[] line = request.get(0).split(" ");
            if ("CONNECT".equalsIgnoreCase(line[0])) {
                String[] hostPort = line[1].split(":");
                origin = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
                connections.add(origin);
                OutputStream out = client.getOutputStream();
                out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
                // The buffered stream is passed on so bytes read past the head still reach the
                // origin; this thread pipes the other way until the origin closes, and the return
                // lets finally close both sockets.
                tunnel(in, origin.getOutputStream());
                pipe(origin.getInputStream(), out);
                return;
            }
            URL url = new URL(line[1]);
            String title = null, sourceUri = null, destination = null;
            StringBuilder head = new StringBuilder(line[0]).append(' ').append(pathOf(url)).append(" HTTP/1.0\r\n");
            for (String header : request.subList(1, request.size())) {
                // A line without a colon gets an empty name, since indexOf gives -1 and max makes
                // it 0, and its value is the whole line; such a line is forwarded unchanged.
                String name = header.substring(0, Math.max(header.indexOf(':'), 0)).trim();
                String value = header.substring(header.indexOf(':') + 1).trim();
                // The X-Url, X-Title and X-Filename headers are URL-decoded for the Download and
                // not sent on.
                if (name.equalsIgnoreCase("X-Url")) {
                    sourceUri = URLDecoder.decode(value, "UTF-8");
                } else if (name.equalsIgnoreCase("X-Title")) {
                    title = URLDecoder.decode(value, "UTF-8");
                } else if (name.equalsIgnoreCase("X-Filename")) {
                    destination = URLDecoder.decode(value, "UTF-8");
                } else if (!name.equalsIgnoreCase("Connection") && !name.equalsIgnoreCase("Proxy-Connection")) {
                    head.append(header).append("\r\n");
                }
            }
            // Content-Length bytes of request body follow the head; with no Content-Length, -1
            // sends none.
            origin = connect(url, head.append("\r\n").toString(), in, lengthOf(request));
            InputStream body = new BufferedInputStream(origin.getInputStream());
            List<String> response = readHead(body);
            OutputStream out = client.getOutputStream();
            // The status line and headers go back verbatim before the content type is checked.
            for (String header : response) {
                out.write((header + "\r\n").getBytes("ISO-8859-1"));
            }
            out.write("\r\n".getBytes("ISO-8859-1"));
            String mimeType = mimeOf(header(response, "Content-Type"));
            // From here the Download's thread owns body and out and closes them, so finally must
            // not.
            if (mimeType != null && mimeType.startsWith("video/")) {
                Download download = new Download(url.toString(), mimeType,
                        header(response, "Content-Disposition"), lengthOf(response), body, out);
                download.title = title;
                download.sourceUri = sourceUri;
                if (destination != null) {
                    download.setDestination(destination);
                }
                listener.addDownload(download);
                download.start();
                handedOn = true;
            } else {
                // Any other response is copied through until the origin closes.
                pipe(body, out);
            }
        } catch (IOException e) {
            Log.d("Proxy", "connection ended: " + e.getMessage());
        } finally {
            if (!handedOn) {
                close(origin);
                close(client);
            }
        }
    }

    /**
     * Opens a connection to the url's origin and sends the request head and bodyLength bytes of
     * body.
     */
    private Socket connect(URL url, String head, InputStream body, long bodyLength) throws IOException {
        // Port -1 means the URL gave none, so the scheme's default is used, 80 for http.
        Socket origin = new Socket(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
        connections.add(origin);
        OutputStream out = origin.getOutputStream();
        out.write(head.getBytes("ISO-8859-1"));
        byte[] buffer = new byte[8192];
        // A 20,000-byte body goes as 8,192, 8,192 and 3,616 bytes; an early end of stream stops
        // the loop.
        for (long left = bodyLength; left > 0; ) {
            int n = body.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (n == -1) {
                break;
            }
            out.write(buffer, 0, n);
            left -= n;
        }
        out.flush();
        return origin;
    }

    /**
     * Copies from the client to the origin on a worker, while the caller copies the other way.
     */
    private void tunnel(final InputStream in, final OutputStream out) {
        workers.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    pipe(in, out);
                } catch (IOException e) {
                    Log.d("Proxy", "tunnel ended: " + e.getMessage());
                }
            }
        });
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            out.flush();
        }
    }

    /**
     * Reads the lines up to the blank line that ends a request or response head.
     */
    private static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Reading one byte at a time consumes nothing past the blank line, leaving the body
        // unread; trim drops each line's carriage return. End of stream before the blank line
        // throws.
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                String text = line.toString("ISO-8859-1").trim();
                if (text.isEmpty()) {
                    return lines;
                }
                lines.add(text);
                line.reset();
            } else {
                line.write(c);
            }
        }
        throw new IOException("connection closed before the end of the head");
    }

    private static String header(List<String> head, String name) {
        for (String line : head) {
            // Case-insensitive match on the name plus colon, and the first line wins:
            // content-length: 512 matches Content-Length and gives 512.
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    private static long lengthOf(List<String> head) {
        String length = header(head, "Content-Length");
        return length == null ? -1 : Long.parseLong(length);
    }

    private static String mimeOf(String contentType) {
        // video/MP4; codecs=x gives video/mp4.
        return contentType == null ? null : contentType.split(";")[0].trim().toLowerCase();
    }

    private static String pathOf(URL url) {
        return url.getFile().isEmpty() ? "/" : url.getFile();
    }

    private void close(Closeable closeable) {
        if (closeable != null) {
            // Removed before closing so the set does not keep closed sockets.
            connections.remove(closeable);
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
