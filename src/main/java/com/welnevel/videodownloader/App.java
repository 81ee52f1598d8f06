package com.welnevel.videodownloader;

import android.app.Application;
import android.content.Context;

import java.io.File;

public class App extends Application {

    private static App instance;

    /**
     * The download whose action dialog is open.
     */
    private static DownloadItem currentDownload;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Downloads keep their temporary files here until they are saved or cleared.
     */
    public static File getTempDirectory() {
        File dir = new File(instance.getExternalCacheDir(), "downloads");
        dir.mkdirs();
        return dir;
    }

    public static void setCurrentDownload(DownloadItem item) {
        currentDownload = item;
    }

    public static DownloadItem getCurrentDownload() {
        return currentDownload;
    }
}
