/*
 * Exercises Download directly, without the service. Each test feeds it a body stream, records
 * every status reported to an observer, and polls the status while the transfer runs on its own.
 * Piped streams let a test decide when bytes arrive and when the body ends, so destination changes
 * and cancels can land before completion.
 */
package com.welnevel.videodownloader.lib;

import com.welnevel.videodownloader.DownloadItem;
import com.welnevel.videodownloader.DownloadObserver;
import com.welnevel.videodownloader.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.IBinder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The download's status rules: transfer, copy to the destination, cancel and error.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * A thread-safe list, because observer calls can arrive from the transfer's thread while the
     * test reads the list.
     */
    final List<Integer> statuses = new CopyOnWriteArrayList<>();

    Download start(InputStream body) {
        // The file name checked below, clip.mp4, comes from the last segment of this url.
        Download download = new Download("http://127.0.0.1/clip.mp4", "video/mp4", null, 10, body, null);
        download.addObserver(new DownloadObserver() {
            @Override
            public void onDownloadChanged(DownloadItem item) {
                statuses.add(((Download) item).getStatus());
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        });
        download.start();
        return download;
    }

    static void awaitStatus(final Download download, final int status) throws Exception {
        TestSupport.await(() -> download.getStatus() == status);
    }

    @Test
    public void completeThenDestinationCopiesAndCancelKeepsTheSavedItem() throws Exception {
        byte[] body = "0123456789".getBytes();
        Download download = start(new ByteArrayInputStream(body));
        awaitStatus(download, 1);
        assertEquals("clip.mp4", download.getFileName());
        File temp = new File(download.getTempFilePath());
        assertArrayEquals(body, Files.readAllBytes(temp.toPath()));

        File target = new File(Files.createTempDirectory("saved").toFile(), "clip.mp4");
        download.setDestination(target.getPath());
        // getFilePath returns the same string object on repeated calls.
        assertSame(download.getFilePath(), download.getFilePath());
        // Waits until a status 4 has been reported and the latest status is 1 again, by which
        // point the copy exists.
        TestSupport.await(() -> statuses.get(statuses.size() - 1) == 1 && statuses.contains(4));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));

        // Cancelling a saved item keeps status 1 and the saved copy but deletes the temporary
        // file.
        download.cancel();
        assertEquals(1, download.getStatus());
        assertFalse(temp.exists());
        assertTrue(target.exists());
    }

    @Test
    public void clearingTheDestinationBeforeCompletionLeavesItUnsaved() throws Exception {
        PipedOutputStream origin = new PipedOutputStream();
        Download download = start(new PipedInputStream(origin));
        File target = new File(Files.createTempDirectory("saved").toFile(), "clip.mp4");
        download.setDestination(target.getPath());
        // An empty destination clears the one set just before, and getFilePath then returns null.
        download.setDestination("");
        assertNull(download.getFilePath());
        // Only now does the body get its byte and end, so the destination was cleared before
        // completion.
        origin.write(1);
        origin.close();
        awaitStatus(download, 1);
        assertFalse(target.exists());
    }

    @Test
    public void cancelStopsTheTransferAndDeletesTheTemporaryFile() throws Exception {
        PipedOutputStream origin = new PipedOutputStream();
        Download download = start(new PipedInputStream(origin));
        origin.write(new byte[5]);
        // Cancel sets status 3 at once while the transfer is still blocked reading the pipe;
        // closing the pipe lets it finish and delete the temporary file, and the status stays 3.
        download.cancel();
        assertEquals(3, download.getStatus());
        origin.close();
        final File temp = new File(download.getTempFilePath());
        TestSupport.await(() -> !temp.exists());
        assertEquals(3, download.getStatus());
    }

    @Test
    public void readErrorEndsInStatusTwoWithItsText() throws Exception {
        Download download = start(new InputStream() {
            @Override
            public int read() throws IOException {
                // Every read fails, so the error message seen afterward is this exception's
                // message.
                throw new IOException("connection reset");
            }
        });
        awaitStatus(download, 2);
        assertEquals("connection reset", download.getErrorMessage());
    }
}
