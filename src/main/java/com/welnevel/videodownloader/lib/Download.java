/*
 * start runs receive on a thread of its own, which fills the temporary file, feeds the client and
 * notifies observers at most every 300 ms; finish then sets the final status and, with a
 * destination set, copy runs on another thread. cancel and setDestination may arrive from other
 * threads, so status and destination change under the lock on this object, and observers are told
 * only after that lock is released.
 */
package com.welnevel.videodownloader.lib;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.URLUtil;

import com.welnevel.videodownloader.App;
import com.welnevel.videodownloader.DownloadItem;
import com.welnevel.videodownloader.DownloadObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video the proxy passes on. Its body goes to a temporary file as it arrives, and to the client
 * while the client listens; once complete it is copied to its destination, when one is set.
 * <p>
 * getTotalBytes() is -1 when the size is unknown; getFilePath() is the destination.
 * <p>
 * Status: 0 transferring, 1 complete, 2 error, 3 deleted, 4 copying.
 */
public class Download implements DownloadItem {

    private static final long NOTIFY_INTERVAL_MS = 300;

    /**
     * Two downloads made in the same millisecond share this id; the temporary file name adds the
     * identity hash to lower the chance their files clash.
     */
    private final long id = System.currentTimeMillis();
    private final String url;
    private final String mimeType;
    private final String fileName;
    private final long totalSize;
    private final File tempFile;
    String title;
    String sourceUri;

    private final CopyOnWriteArrayList<DownloadObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Volatile since the transfer and copy threads write these while observers read them on other
     * threads.
     */
    private volatile int status;
    private volatile long received;
    private volatile long speed;
    private volatile String destination;
    private volatile String error;
    private volatile boolean cancelled;
    private InputStream body;
    private OutputStream client;
    private Thread transfer;

    Download(String url, String mimeType, String contentDisposition, long totalSize,
             InputStream body, OutputStream client) {
        this.url = url;
        this.mimeType = mimeType;
        this.fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        this.totalSize = totalSize;
        this.body = body;
        this.client = client;
        this.tempFile = new File(App.getTempDirectory(), id + "-" + System.identityHashCode(this));
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public int getProgress() {
        // 3,000,000 of 12,000,000 bytes gives 100 * 3,000,000 / 12,000,000 = 25; an unknown (-1)
        // or zero size gives 0.
        return totalSize > 0 ? (int) (100 * received / totalSize) : 0;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public long getDownloadedBytes() {
        return received;
    }

    @Override
    public long getTotalBytes() {
        return totalSize;
    }

    @Override
    public long getSpeed() {
        return speed;
    }

    @Override
    public void cancel() {
        synchronized (this) {
            cancelled = true;
            tempFile.delete();
            // A complete download with a destination keeps status 1; every other state, an ongoing
            // copy (4) included, becomes 3. The temporary file is deleted in all cases.
            if (status != 1 || destination == null) {
                status = 3;
            }
        }
        notifyObservers();
    }

    @Override
    public void addObserver(DownloadObserver observer) {
        // An observer added twice is still told once per change.
        observers.addIfAbsent(observer);
    }

    @Override
    public void removeObserver(DownloadObserver observer) {
        observers.remove(observer);
    }

    @Override
    public synchronized void start() {
        // Only the first call on a Download that has a body starts the transfer; later calls do
        // nothing.
        if (transfer == null && body != null) {
            transfer = new Thread(new Runnable() {
                @Override
                public void run() {
                    receive();
                }
            }, "Download " + id);
            transfer.start();
        }
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getTempFilePath() {
        return tempFile.getAbsolutePath();
    }

    @Override
    public String getErrorMessage() {
        return error;
    }

    /**
     * Once complete, the temporary file is copied to path; "" clears the destination.
     */
    @Override
    public void setDestination(String path) {
        synchronized (this) {
            // path must not be null. A complete body is copied now; otherwise finish copies it
            // when the transfer ends. During a copy no second copy starts, but the running one
            // sees the change and stops.
            destination = path.isEmpty() ? null : path;
            if (destination != null && status == 1 && !cancelled) {
                copy();
            }
        }
        notifyObservers();
    }

    @Override
    public String getSourceUri() {
        return sourceUri;
    }

    @Override
    public String getFilePath() {
        return destination;
    }

    @Override
    public void setFilePath(String path) {
        destination = path;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setMetadata(String eventName, String json) {
        // Nothing in the app reads metadata back, so none is kept
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    /**
     * Writes the body to the temporary file, and to the client until it hangs up.
     */
    private void receive() {
        byte[] buffer = new byte[16 * 1024];
        long lastNotify = System.nanoTime() / 1000000;
        long lastReceived = 0;
        try (InputStream in = body; OutputStream file = new FileOutputStream(tempFile)) {
            int n;
            // cancelled is checked before each read, so a cancel ends the loop before the next
            // buffer.
            while (!cancelled && (n = in.read(buffer)) != -1) {
                file.write(buffer, 0, n);
                if (client != null) {
                    try {
                        // A client write failure drops only the client; the file write goes on, so
                        // the download outlives the client hanging up.
                        client.write(buffer, 0, n);
                    } catch (IOException hangUp) {
                        closeClient();
                    }
                }
                received += n;
                long now = System.nanoTime() / 1000000;
                if (now - lastNotify >= NOTIFY_INTERVAL_MS) {
                    // 600,000 bytes in 300 ms gives 1000 * 600,000 / 300 = 2,000,000 bytes a
                    // second.
                    speed = 1000 * (received - lastReceived) / (now - lastNotify);
                    lastNotify = now;
                    lastReceived = received;
                    notifyObservers();
                }
            }
        } catch (IOException e) {
            // The return skips finish(1); finally still closes the client on both paths.
            finish(2, e.getMessage());
            return;
        } finally {
            closeClient();
        }
        finish(1, null);
    }

    private void finish(int newStatus, String errorText) {
        synchronized (this) {
            // cancel has already set the status and notified, so nothing more is reported.
            if (cancelled) {
                // A cancel may come before the transfer made its file
                tempFile.delete();
                return;
            }
            speed = 0;
            error = errorText;
            status = newStatus;
            // The copy starts under this lock, so a concurrent setDestination or cancel cannot
            // come between the status change and the copy.
            if (newStatus == 1 && destination != null) {
                copy();
            }
        }
        notifyObservers();
    }

    /**
     * Copies the temporary file to the destination on a thread of its own: status 4, then 1.
     * Clearing the destination or cancelling stops the copy and drops the partial file.
     */
    private void copy() {
        // Callers hold this object's lock. destination is compared by identity, so the copy goes
        // on only while it still holds the same String as target.
        status = 4;
        final String target = destination;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File out = new File(target);
                boolean done = false;
                try (InputStream in = new FileInputStream(tempFile);
                     OutputStream file = new FileOutputStream(out)) {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    while (target == destination && !cancelled && (n = in.read(buffer)) != -1) {
                        file.write(buffer, 0, n);
                    }
                    // True only when the loop reached end of file with the destination unchanged
                    // and no cancel.
                    done = target == destination && !cancelled;
                } catch (IOException e) {
                    Log.e("Download", e.getMessage(), e);
                    error = e.getMessage();
                }
                synchronized (Download.this) {
                    // Clearing destination only when it still names this target keeps a newer
                    // destination in place.
                    if (!done) {
                        out.delete();
                        if (target == destination) {
                            destination = null;
                        }
                    }
                    // Only 4 becomes 1, so a cancel during the copy leaves status 3.
                    if (status == 4) {
                        status = 1;
                    }
                }
                notifyObservers();
            }
        }, "Copy " + id).start();
    }

    private void closeClient() {
        if (client != null) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
            // Nulling the field makes the call from finally harmless after a hang-up.
            client = null;
        }
    }

    private void notifyObservers() {
        // The list iterates a snapshot, so observers may remove themselves while being told; one
        // observer's RemoteException is logged and the rest are still told.
        for (DownloadObserver observer : observers) {
            try {
                observer.onDownloadChanged(this);
            } catch (RemoteException e) {
                Log.e("Download", e.getMessage(), e);
            }
        }
    }
}
