/*
 * Service that hosts a proxy controller loaded at runtime through a Loader and collects the
 * downloads that controller reports. Downloads arrive through addDownload on binder threads and
 * are kept in two lists guarded by the downloads list's monitor. Each one is announced to a single
 * registered ProxyListener. The service's Handler refreshes an ongoing notification every 1.5 s
 * while downloads are active, and a message with what 44 carrying a DownloadItem saves that item
 * as a completed download. The service starts itself, and it stops after an idle unbind, on the
 * CLOSE action while unbound, or when loading the proxy fails.
 */
package com.welnevel.videodownloader;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.BinderThread;
import android.support.annotation.UiThread;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.free.video.save.app.R;
import com.welnevel.videodownloader.proxy.ProxyDownloadListener;
import com.welnevel.videodownloader.proxy.ProxyController;
import com.welnevel.videodownloader.util.CommonUtils;
import com.welnevel.videodownloader.util.IntentUtils;
import com.welnevel.videodownloader.providers.downloads.DownloadQueryRunner;
import com.welnevel.videodownloader.ui.AppStoreActivity;
import com.welnevel.videodownloader.ui.DialogActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class ProxyService extends Service implements Handler.Callback, ProxyDownloadListener {

    /**
     * Local broadcast action that readyReceiver listens for; receiving it sets ready and calls
     * onReady on the current listener.
     */
    public static final String READY_ACTION = ProxyService.class.getName() + ".ready";
    protected NotificationManager notificationManager;
    /**
     * ready and licenseFailed are written under the service monitor by the receivers and read by
     * registerListener, so a listener that registers late still learns the current state.
     */
    protected volatile boolean ready;
    ProxyController proxy;
    ProxyListener listener;
    volatile boolean licenseFailed;
    /**
     * Set when the last client unbinds with no downloads, or through the binder's setIdle; cleared
     * on rebind. stopIfIdle stops the service whenever this is true.
     */
    volatile boolean idle;
    private DownloadQueryRunner store;
    private Loader loader;
    /**
     * Used as the notification's "when" value, so the displayed timestamp stays fixed across
     * refreshes.
     */
    private final long startTime = System.currentTimeMillis();

    /**
     * Every accepted download. Its monitor also guards activeDownloads, so the two lists are
     * changed and read together.
     */
    ArrayList<DownloadItem> downloads = new ArrayList<DownloadItem>();

    /**
     * Downloads summed into the notification's counts, bytes and speed; addDownload puts each
     * accepted item into both lists.
     */
    ArrayList<DownloadItem> activeDownloads = new ArrayList<DownloadItem>();
    /**
     * Observer attached to every accepted item in addDownload and detached in onDestroy.
     */
    private ServiceCallback serviceCallback = new ServiceCallback(this);
    /**
     * Tracks whether startForeground has been called. The first notification promotes the service;
     * later ones only update notification id 99.
     */
    private volatile boolean foreground;
    private volatile boolean bound;

    /**
     * Message 42 refreshes the notification and message 44 saves a completed download; both are
     * handled in handleMessage.
     */
    public Handler handler = new Handler(this);

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return binder;
    }

    private boolean isForeground() {
        return foreground;
    }

    @UiThread
    protected void showNotification(Notification n) {
        if (!isForeground()) {
            startForeground(99, n);
        } else {
            notificationManager.notify(99, n);
        }
        foreground = true;
    }

    @UiThread
    protected void hideNotification() {
        // stopForeground(true) also removes the notification, so nothing stays on screen once the
        // service leaves the foreground.
        if (foreground) {
            stopForeground(true);
        }
        foreground = false;
    }

    /**
     * Both receivers are registered before the proxy starts, so they are already in place for any
     * broadcast sent while it starts.
     */
    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        licenseReceiver.register(this);
        store = new DownloadQueryRunner(getContentResolver(), getPackageName());
        LocalBroadcastManager.getInstance(this).registerReceiver(readyReceiver, new IntentFilter(READY_ACTION));
        try {
            loader = new Loader(this);
            // The controller class is looked up by name, using this class's package plus
            // ".lib.Proxy", and built with this service as its ProxyDownloadListener. Any failure
            // from loading through start falls to the catch.
            proxy = (ProxyController) loader
                    .loadClass(getClass().getPackage().getName() + ".lib.Proxy")
                    .getDeclaredConstructor(ProxyDownloadListener.class).newInstance(this);
            proxy.start();
            // Started as well as bound, so that it outlives its clients until it stops itself
            startService(new Intent(this, ProxyService.class));
        } catch (Exception e) {
            // A load failure is handled as a license failure. The receiver is called directly with
            // an empty intent, so the dialog shows no message suffix and licenseFailed is set; the
            // service then stops unconditionally.
            licenseReceiver.onReceive(this, new Intent());
            stopIfIdle(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the CLOSE action from the notification's shutdown button acts here, and only while
        // no client is bound. START_NOT_STICKY keeps the system from recreating the service after
        // it is killed.
        if (intent != null && "CLOSE".equals(intent.getAction())) {
            if (!bound) {
                new StopTask().execute(true);
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        licenseReceiver.unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(readyReceiver);
        // proxy stays null when loading failed in onCreate.
        if (proxy != null) {
            proxy.stop();
            proxy.release();
        }
        updateProgressSchedule(false);
        stopForeground(true);
        // Each observer is removed before its download is cancelled, so cancellation callbacks do
        // not reach a service that is being destroyed.
        synchronized (downloads) {
            for (DownloadItem i : downloads) {
                try {
                    i.removeObserver(serviceCallback);
                    i.cancel();
                } catch (RemoteException rex) {
                    Log.e("ProxyService", rex.getMessage(), rex);
                }
            }
            downloads.clear();
        }
    }

    @Override
    public void onRebind(Intent i) {
        // Called because onUnbind returns true. A returning client clears idleness and gets an
        // immediate notification refresh.
        idle = false;
        bound = true;
        scheduleProgressUpdate();
    }

    @Override
    public boolean onUnbind(Intent i) {
        // With no downloads left, the service marks itself idle, clears temp files and then stops.
        // Otherwise it keeps running and refreshes the notification, which now includes the
        // shutdown action because bound is false.
        bound = false;
        synchronized (downloads) {
            if (downloads.size() == 0) {
                idle = true;
            }
        }
        if (idle) {
            new StopTask().execute(false);
        } else {
            scheduleProgressUpdate();
        }
        return true;
    }

    // Clears the temporary files, then stops the service if asked to or idle
    private class StopTask extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean doStop = params[0];
            // listFiles returns null when the directory is missing or cannot be read, hence the
            // check.
            File[] fl = App.getTempDirectory().listFiles();
            if (fl != null) {
                for (int i = 0; i < fl.length; i++) {
                    fl[i].delete();
                }
            }
            return doStop;
        }

        /**
         * onPostExecute runs on the main thread, where stopSelf and the notification calls are
         * made.
         */
        protected void onPostExecute(Boolean doStop) {
            super.onPostExecute(doStop);
            stopIfIdle(doStop);
        }
    }

    protected void stopIfIdle(boolean doStop) {
        // doStop forces a stop; otherwise the idle flag decides. The refresh loop is cancelled
        // first, so a pending message 42 cannot post a notification again after stopSelf.
        if (doStop || idle) {
            updateProgressSchedule(false);
            hideNotification();
            stopSelf();
        }
    }

    @SuppressLint("NewApi")
    @UiThread
    protected void saveCompletedDownload(DownloadItem value) {
        // Items with no MIME type are skipped. The title falls back to the source URI's authority,
        // then to the MIME type. The file name is passed as the title and the derived title as the
        // description, first to the app's store and then, on API 12 and later, to the system
        // DownloadManager, but only when some bytes were downloaded.
        try {
            if (!TextUtils.isEmpty(value.getMimeType())) {
                String title = value.getTitle();
                if (title == null) {
                    String uri = value.getSourceUri();
                    if (uri != null) {
                        title = Uri.parse(uri).getAuthority();
                    } else {
                        title = value.getMimeType();
                    }
                }
                File file = new File(value.getFilePath());
                store.addCompletedDownload(file.getName(), title, true, value.getMimeType(), value.getFilePath(), value.getDownloadedBytes(), true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    long totalSize = value.getDownloadedBytes();
                    if (totalSize > 0 && value.getFilePath() != null) {
                        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        if (value.getFilePath() != null) {
                            downloadManager.addCompletedDownload(file.getName(), title, true,
                                    value.getMimeType(), value.getFilePath(), totalSize, false);
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            Log.e("ProxyService", e.getMessage(), e);
        }
    }

    public boolean handleMessage(Message msg) {
        // 44 carries a download to record as completed; other messages refresh the notification
        if (msg.what == 44) {
            saveCompletedDownload((DownloadItem) msg.obj);
        } else {
            // Totals are summed under the list lock. A download of unknown size (0 or less) adds
            // nothing to bytesTotal but still adds its speed and bytes done. For example, sizes
            // 100 and -1 with 40 and 10 bytes done give a total of 100 and 50 done, which shows as
            // 50%.
            int active, starting;
            long bytesTotal = 0, bytesDownloaded = 0, speed = 0;
            synchronized (downloads) {
                active = activeDownloads.size();
                starting = downloads.size();
                for (DownloadItem activeDownload : activeDownloads) {
                    try {
                        long size = activeDownload.getTotalBytes();
                        if (size > 0) {
                            bytesTotal += size;
                        }
                        speed += activeDownload.getSpeed();
                        bytesDownloaded += activeDownload.getDownloadedBytes();
                    } catch (RemoteException e) {
                        Log.e("ProxyService", e.getMessage(), e);
                    }
                }
            }
            // The notification stays up while anything is queued, but only active downloads
            // re-post message 42 every 1.5 s, so the refresh loop ends once none are active. With
            // both counts at zero, the notification is hidden.
            if (!(active <= 0 && starting <= 0)) {
                showNotification(buildNotification(active, bytesDownloaded, bytesTotal, speed));
                if (active > 0) {
                    handler.sendEmptyMessageDelayed(42, 1500);
                }
            } else {
                hideNotification();
            }
        }
        return true;
    }

    @UiThread
    private Notification buildNotification(int active, long bytesDownloaded, long bytesTotal, long speed) {
        Intent showApplication = IntentUtils.getMainIntent(this);
        // Lollipop and later draw small icons as white silhouettes, so a white drawable is chosen
        // there.
        int iconId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_launcher_white : R.mipmap.ic_launcher;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setWhen(startTime)
                .setOngoing(true)
                .setSmallIcon(iconId);

        builder.setContentTitle(getString(R.string.app_name));

        // The shutdown action appears only while no client is bound, which matches onStartCommand
        // ignoring CLOSE while bound. The random request code (0 to 32767) keeps this
        // PendingIntent from matching an earlier one.
        if (!bound) {
            Intent shutdown = new Intent(this, getClass());
            shutdown.setAction("CLOSE");
            PendingIntent pi = PendingIntent.getService(this, new Random().nextInt(32768), shutdown, 0);
            builder.addAction(R.drawable.ic_action_shutdown, getString(R.string.button_shutdown), pi);
        }
        // With nothing active, the text is either the idle string or, when downloads are queued,
        // their count followed by the plural word and the idle string.
        if (active == 0) {
            int inQueue;
            synchronized (downloads) {
                inQueue = downloads.size();
            }
            if (inQueue == 0) {
                builder.setContentText(getString(R.string.notification_idle_text));
            } else {
                builder.setContentText(String.format("%d %s %s", inQueue, getResources().getQuantityString(R.plurals.download, inQueue), getResources().getString(R.string.idle)));
                showApplication.setAction("show_downloads");
            }
        } else {
            // With a known total, the text shows count and speed, and the percentage goes into
            // content info. Without one, it shows bytes done as well, and the progress bar is
            // indeterminate.
            if (bytesTotal > 0) {
                builder.setContentText(String.format("%d %s (%s/s)", active, getResources().getQuantityString(R.plurals.download, active), CommonUtils.formatSize(speed)));
            } else {
                builder.setContentText(String.format("%d %s (%s, %s/s)", active, getResources().getQuantityString(R.plurals.download, active), CommonUtils.formatSize(bytesDownloaded), CommonUtils.formatSize(speed)));
            }
            builder.setContentInfo(formatPercent(this, bytesDownloaded, bytesTotal));
            builder.setProgress((int) bytesTotal, (int) bytesDownloaded, bytesTotal <= 0);
            showApplication.setAction("show_downloads");
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                showApplication, 0);
        builder.setContentIntent(contentIntent);
        return builder.build();
    }

    /**
     * Returns null for an unknown total, which leaves content info empty; otherwise it returns the
     * whole percentage, computed in long arithmetic, so 50 of 200 bytes gives 25.
     */
    private static String formatPercent(Context context, long bytesDownloaded,
                                        long bytesTotal) {
        if (bytesTotal <= 0) {
            return null;
        } else {
            return context.getString(R.string.download_percent,
                    (int) ((100 * bytesDownloaded) / bytesTotal));
        }
    }

    /**
     * Drops any pending refresh and runs one right away, so repeated calls never stack 42
     * messages.
     */
    void scheduleProgressUpdate() {
        handler.removeMessages(42);
        handler.sendEmptyMessage(42);
    }

    /**
     * true starts the 1.5 s loop only when no refresh is pending, so many addDownload calls still
     * leave a single message; false stops the loop.
     */
    private void updateProgressSchedule(boolean downloading) {
        if (downloading) {
            if (!handler.hasMessages(42)) {
                handler.sendEmptyMessageDelayed(42, 1500);
            }
        } else {
            handler.removeMessages(42);
        }
    }

    @BinderThread
    @Override
    public void addDownload(DownloadItem item) {
        // Runs on a binder thread, hence the locks. Only video/mp4 is accepted, but if reading the
        // MIME type throws, the item is accepted anyway.
        try {
            if (!item.getMimeType().equals("video/mp4")) {
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        updateProgressSchedule(true);
        synchronized (downloads) {
            downloads.add(item);
            activeDownloads.add(item);
        }
        try {
            item.addObserver(serviceCallback);
        } catch (RemoteException e) {
            Log.e("ProxyService", e.getMessage(), e);
        }
        // The listener is read and cleared under the service monitor, as on every other path. A
        // DeadObjectException means the client's process has died, so the listener is dropped.
        synchronized (this) {
            if (listener != null) {
                try {
                    listener.onDownloadAdded(item);
                } catch (DeadObjectException e) {
                    Log.w("ProxyService", "dead listener", e);
                    listener = null;
                } catch (RemoteException e) {
                    Log.e("ProxyService", e.getMessage(), e);
                }
            }
        }
    }

    private BroadcastReceiver readyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sets ready before notifying, so a listener that registers later still gets onReady
            // from registerListener.
            synchronized (ProxyService.this) {
                ready = true;
                if (listener != null) {
                    try {
                        listener.onReady();
                    } catch (RemoteException e) {
                        listener = null;
                        Log.w("ProxyService", "dead listener", e);
                    }
                }
            }
        }
    };

    private LicenseReceiver licenseReceiver = new LicenseReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows a dialog that offers an update through the app store or a retry through the
            // main screen, appending ": " and the message when the intent carries text. It then
            // records the failure and tells the listener.
            String message = intent.getStringExtra(Intent.EXTRA_TEXT);

            final Intent dialog = new Intent(ProxyService.this, DialogActivity.class);

            String extra = message == null ? "" : ": " + message;

            dialog.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
            dialog.putExtra(Intent.EXTRA_TEXT, getString(R.string.please_update) + extra);
            dialog.putExtra("extra_icon", R.drawable.icon_warning);
            dialog.putExtra("extra_positive_text", getString(R.string.button_update));
            dialog.putExtra("extra_positive_intent",
                    AppStoreActivity.createIntent(context, getPackageName()));
            dialog.putExtra("extra_negative_text", getString(R.string.tryAgain));
            dialog.putExtra("extra_negative_intent", IntentUtils.getMainIntent(ProxyService.this));
            // NEW_TASK is needed because the activity is started from a service context.
            dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dialog);

            synchronized (ProxyService.this) {
                licenseFailed = true;
                if (listener != null) {
                    try {
                        listener.onLicenseFailed();
                    } catch (RemoteException e) {
                        listener = null;
                        Log.w("ProxyService", "dead listener", e);
                    }
                }
            }
        }
    };

    private DownloadServiceBinder binder = new DownloadServiceBinder() {
        @Override
        public void registerListener(final ProxyListener l) throws RemoteException {
            synchronized (ProxyService.this) {
                listener = l;
                if (licenseFailed) {
                    listener.onLicenseFailed();
                    listener = null;
                } else {

                    if (ready) {
                        listener.onReady();
                    }

                    synchronized (downloads) {
                        for (Object o : downloads.toArray()) {
                            listener.onDownloadAdded((DownloadItem) o);
                        }
                    }
                }
            }
        }

        @Override
        public void unregisterListener(ProxyListener l) {
            synchronized (ProxyService.this) {
                listener = null;
            }
        }

        @Override
        public void startDownload(Uri uri, Uri pageUri, String extra) {
            proxy.download(uri, pageUri, extra);
        }

        @Override
        public void setIdle() {
            idle = true;
        }
    };

}
