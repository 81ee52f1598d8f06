package com.welnevel.videodownloader;

import android.media.MediaScannerConnection;

public class MediaIndexer {

    /**
     * Asks the media scanner to index the file at path.
     */
    public static void addToIndex(String path) {
        MediaScannerConnection.scanFile(App.getAppContext(), new String[]{path}, null, null);
    }
}
