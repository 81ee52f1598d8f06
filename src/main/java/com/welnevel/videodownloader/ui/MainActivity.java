/*
 * Main screen that fills a ListView from a DownloadController's adapter and binds to ProxyService
 * through ServiceActivity. Once connected, it registers a listener with the download service.
 * Downloads the listener reports are added to the controller on the UI thread. A license failure
 * closes the activity, and a lost connection clears the list. Row clicks either save the download
 * or open its dialog, and a show_downloads intent scrolls the list to the top.
 */
package com.welnevel.videodownloader.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.free.video.save.app.R;
import com.welnevel.videodownloader.DownloadController;
import com.welnevel.videodownloader.DownloadItem;
import com.welnevel.videodownloader.DownloadService;
import com.welnevel.videodownloader.DownloadServiceBinder;
import com.welnevel.videodownloader.ProxyListener;
import com.welnevel.videodownloader.ProxyService;
import com.welnevel.videodownloader.view.DownloadView;

/**
 * The browser with the downloads list below it. Videos the proxy service catches are added to the
 * list as they come.
 */
public class MainActivity extends ServiceActivity {

    /**
     * Static, so a request made from anywhere waits here until the next onResume consumes it.
     * Being static, it does not outlive the process.
     */
    private static boolean rateMeRequested;

    private DownloadController downloadController;
    private ListView downloadList;
    private DownloadService downloadService;

    /**
     * Shows the rating screen the next time the main screen resumes.
     */
    public static void requestRateMe() {
        rateMeRequested = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        downloadController = new DownloadController(this);
        downloadList = (ListView) findViewById(R.id.downloads);
        downloadList.setAdapter(downloadController.getAdapter());
        downloadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row's download_save button sends position -1 and its own id
                if (position == -1 && id == R.id.download_save) {
                    // Climbs parents from the clicked button until it reaches the DownloadView row
                    // that contains it.
                    View row = view;
                    while (!(row instanceof DownloadView)) {
                        row = (View) row.getParent();
                    }
                    ((DownloadView) row).saveToDevice();
                } else {
                    ((DownloadView) view).showDialog();
                }
            }
        });
        // The ads fragment is added only on first creation, because after a recreation the
        // fragment manager restores it and adding it again would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(new AdsFragment(), "ads").commit();
        }
        // The outcome of this binding arrives in onServiceConnected and onServiceDisconnected
        // below.
        bindToService(new Intent(this, ProxyService.class));
        showDownloads(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showDownloads(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (rateMeRequested) {
            rateMeRequested = false;
            RateMeActivity.start(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The listener can only have been registered if the service connected, so it is
        // unregistered only then.
        if (downloadService != null) {
            downloadService.unregisterListener(proxyListener);
        }
        super.onDestroy();
    }

    private void showDownloads(Intent intent) {
        // Only a show_downloads action with at least one download moves the list, so selection is
        // never attempted on an empty list.
        if ("show_downloads".equals(intent.getAction()) && downloadController.getCount() > 0) {
            downloadList.setSelection(0);
        }
    }

    @Override
    void onServiceConnected(IBinder service) {
        // Wraps the raw binder in the DownloadService interface before registering the listener.
        downloadService = DownloadServiceBinder.asInterface(service);
        try {
            downloadService.registerListener(proxyListener);
        } catch (RemoteException e) {
            Log.e("MainActivity", e.getMessage(), e);
        }
    }

    @Override
    void onServiceDisconnected(ComponentName name) {
        downloadService = null;
        // Clears the listed downloads because the service that fed them is gone.
        downloadController.clearAdapter();
    }

    private final ProxyListener proxyListener = new ProxyListener() {
        @Override
        public void onDownloadAdded(final DownloadItem item) {
            // Service callbacks are moved onto the UI thread before they touch the adapter.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadController.addDownload(item);
                }
            });
        }

        @Override
        public void onReady() {
            Log.i("MainActivity", "proxy ready");
        }

        @Override
        public void onLicenseFailed() {
            // A failed license ends the screen, and finish is run on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };
}
