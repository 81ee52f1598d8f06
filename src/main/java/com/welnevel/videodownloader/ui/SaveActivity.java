/*
 * Shows a save screen for a link the app was opened with or, in slave mode, starts the download at
 * once with no screen. In the normal path, onCreate sets up banner and interstitial ads and
 * prepareUi fills in the filename, warns on low space and binds a service. The controls stay
 * disabled until the service has connected and the interstitial has loaded, failed or is absent,
 * or until five seconds pass. Saving hands the source and destination to downloadService, then
 * either shows the interstitial, whose dismissal finishes the activity, or finishes at once.
 */
package com.welnevel.videodownloader.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.BindString;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.free.video.save.app.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.welnevel.videodownloader.AppConfig;
import com.welnevel.videodownloader.DownloadService;
import com.welnevel.videodownloader.DownloadServiceBinder;
import com.welnevel.videodownloader.ProxyService;
import com.welnevel.videodownloader.util.CommonUtils;
import com.welnevel.videodownloader.util.DownloadCallback;
import com.welnevel.videodownloader.util.DownloadRequest;
import com.welnevel.videodownloader.util.IntentUtils;
import com.welnevel.videodownloader.preferences.AppPreferences;
import com.mopub.mobileads.MoPubView;
import com.welnevel.videodownloader.view.WebView;

import org.apache.http.StatusLine;

import java.io.File;

public class SaveActivity extends Activity implements MoPubInterstitial.InterstitialAdListener {

    @Bind(R.id.button_save)
    protected Button btnSave;

    @Bind(R.id.button_cancel)
    protected Button btnCancel;

    @Bind(R.id.button_view)
    protected Button btnPreview;

    @Bind(R.id.progress)
    protected ProgressBar mProgress;

    @Bind(R.id.filename)
    protected EditText txtFilename;

    @Bind(R.id.download_adstub)
    protected ViewStub mAdStub;

    @BindString(R.string.ads_interstitial)
    protected String mInterstitialID;

    /**
     * Destination folder from AppPreferences, set in prepareUi; it stays null in slave mode, where
     * onSave is never bound, so saveFile cannot run.
     */
    private File saveDir;

    /**
     * onCreate reads this from the intent data, and prepareUi reads it again for ACTION_VIEW
     * intents along with mimeType, which otherwise stays null.
     */
    private Uri uri;
    private String mimeType;
    private String cookies;
    private String userAgent;

    /**
     * Non-null only while the service is connected; every path that enables the controls first
     * checks that it is set, so saveFile only runs with it present.
     */
    private DownloadService downloadService;

    // helper variable to unbind from service when activity destroyed
    private boolean serviceBound;

    /**
     * Set from the SLAVE_MODE_ extra. When true, no views are bound, so every view field stays
     * null and prepareUi skips all its work.
     */
    private boolean slaveMode;

    private MoPubView adView;

    private MoPubInterstitial interstitial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide the title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Extras are read before the layout is chosen; the title request above has to come first,
        // because Android rejects requestWindowFeature after setContentView.
        cookies = getIntent().getStringExtra("COOKIES");
        userAgent = getIntent().getStringExtra("USER_AGENT");
        uri = getIntent().getData();

        slaveMode = getIntent().getBooleanExtra("SLAVE_MODE_", false);
        if (slaveMode) {
            setContentView(R.layout.view_empty);

            // The request sends the intent's cookies and user agent through the web view's proxy
            // with caching turned off, and either outcome shows a toast and closes the activity.
            new DownloadRequest(uri.toString(), new DownloadCallback() {
                @Override
                public void onSuccess(StatusLine status) {
                    showToast(R.string.toast_download_started);
                    finish();
                }

                @Override
                public void onFailure(Exception ex) {
                    showToast(ex.getMessage());
                    finish();
                }
            }).addHeader("Pragma", "no-cache")
              .addHeader("Cache-Control", "no-cache")
              .setCookie(cookies)
              .setProxy(WebView.getProxy())
              .setUserAgent(userAgent)
              .execute();

            AdsFragment.showInterstitial(this, AdSlot.INTERSTITIAL);

        } else {
            setContentView(R.layout.activity_save_download);
            // Binding happens only in this branch and only after setContentView, because the
            // lookups need the views of the save layout.
            ButterKnife.bind(this);

            if (AdsFragment.isAdsEnabled()) {
                // The stub is inflated only when ads are enabled, so adView stays null otherwise
                // and onDestroy skips it.
                adView = (MoPubView) mAdStub.inflate();
                adView.setKeywords(AdsFragment.getKeywords());
                adView.loadAd();

                interstitial = new MoPubInterstitial(this, mInterstitialID);
                interstitial.setInterstitialAdListener(this);
                interstitial.setKeywords(AdsFragment.getKeywords());
                interstitial.load();

                // in case we have no interstitial showed for too long time
                // enable work with dialog
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Example: the service connects at 1 s and the interstitial is still
                        // loading at 5 s, so the controls open here. If the interstitial is
                        // already ready, the load or connect callback has already decided.
                        if (downloadService != null && (interstitial == null || !interstitial.isReady())) {
                            setControlsEnabled(true);
                        }
                    }
                }, 5000);
            }
        }

        prepareUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        EasyTracker.getInstance(this).activityStart(this);
    }

    /**
     * serviceBound lets unbindDownloadService call unbindService at most once per bind, however
     * often it runs.
     */
    protected void bindDownloadService(Intent intent) {
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        serviceBound = true;
    }

    protected void unbindDownloadService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Each ad object is null-checked because neither one is created in slave mode or when ads
        // are off.
        super.onDestroy();

        if (interstitial != null) {
            interstitial.destroy();
        }

        if (adView != null) {
            adView.destroy();
        }

        unbindDownloadService();
    }

    protected void prepareUi() {
        if (!slaveMode) {
            // The controls start disabled; onDownloadServiceConnected, the interstitial callbacks
            // or the five-second timer enable them.
            setControlsEnabled(false);

            final TextView warning = (TextView) findViewById(R.id.txtWarning);
            final View parent = (View) warning.getParent();

            saveDir = new File(AppPreferences.getDownloadDirectory());

            final Intent intent = getIntent();
            final String action = intent.getAction();

            try {
                // check free space
                long available = CommonUtils.getFreeSpace(Environment.getExternalStorageDirectory());
                // 512 * 1024 * 1024 is 536,870,912 bytes, which still fits in an int before it is
                // widened for the comparison. Example: with 300 MiB free, the warning shows that
                // size formatted into error_low_disk.
                if (available < 512 * 1024 * 1024) {
                    parent.setVisibility(View.VISIBLE);
                    warning.setText(String.format(getString(R.string.error_low_disk),
                            CommonUtils.formatSize(available)));
                } else {
                    parent.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // check external memory availability
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    // Reached only when measuring free space threw; if storage is mounted, that
                    // failure is ignored and no warning shows.
                    parent.setVisibility(View.VISIBLE);
                    warning.setText("external memory is not available");
                } else {
                    parent.setVisibility(View.GONE);
                }
            }

            // User has clicked on a link or an actual video
            if (Intent.ACTION_VIEW.equals(action)) {
                // The name comes from EXTRA_TITLE when it is present; otherwise URLUtil guesses
                // one from the URI path and the resolved MIME type. For other actions the field
                // stays empty, so onSave does nothing until the user types a name.
                uri = intent.getData();
                mimeType = intent.resolveType(getApplicationContext());

                String name = null;
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    name = extras.getString(Intent.EXTRA_TITLE);
                }

                if (name == null) {
                    name = URLUtil.guessFileName(uri.getPath(), null, mimeType);
                }

                txtFilename.setText(name);
                txtFilename.setSelectAllOnFocus(true);
            }

            // Preview is shown only when AppConfig.IS_AVD_BUILD is true and at least one of the
            // two package checks finds the external viewer.
            if (!AppConfig.IS_AVD_BUILD) {
                btnPreview.setVisibility(View.GONE);
            } else if (!IntentUtils.isPackageInstalled(this, "com.myboyfriendisageek.stickit")
                    && IntentUtils.getPackageInfo(this, "com.myboyfriendisageek.stickit") == null) {
                btnPreview.setVisibility(View.GONE);
            }

            // The bound class is ProxyService, and onDownloadServiceConnected converts its binder
            // with DownloadServiceBinder.asInterface.
            bindDownloadService(new Intent(this, ProxyService.class));
        }
    }

    private void showToast(int messageId) {
        Toast.makeText(SaveActivity.this, messageId, Toast.LENGTH_LONG).show();
    }

    private void showToast(String message) {
        Toast.makeText(SaveActivity.this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A null src closes the screen without saving. Otherwise the typed name goes with saveDir to
     * CommonUtils.uniqueFileName, and mkdirs runs before startDownload so the folder exists. A
     * failure is shown in a toast and logged, and the screen still closes or shows the ad.
     */
    private void saveFile(Uri src) {
        if (src == null) {
            finish();
            return;
        }

        final String fileName = CommonUtils.uniqueFileName(saveDir, txtFilename.getText().toString());

        saveDir.mkdirs();

        try {
            downloadService.startDownload(src, Uri.fromFile(new File(saveDir, fileName)), mimeType);

            // Set only when startDownload() returns normally. finish() uses it to decide whether to
            // open the rating screen.
            saved = true;
        } catch (Throwable ex) {
            showToast(ex.getMessage());
            Log.e("SaveActivity", ex.getMessage(), ex);
        }

        // When the interstitial is ready, finish waits for onInterstitialDismissed.
        if (interstitial == null || !interstitial.isReady()) {
            finish();
        } else {
            interstitial.show();
        }
    }

    /**
     * Guarded by isFinishing because the delayed timer and the ad or service callbacks can arrive
     * after finish. The progress bar is visible exactly while the controls are disabled.
     */
    protected void setControlsEnabled(boolean enabled) {
        if (!isFinishing()) {
            txtFilename.setEnabled(enabled);
            btnSave.setEnabled(enabled);
            btnPreview.setEnabled(enabled);
            btnCancel.setEnabled(enabled);
            mProgress.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
    }

    @OnClick(R.id.button_save)
    public void onSave(View view) {
        // The controls are disabled before saving so that a second save cannot start.
        if (txtFilename.getText().length() > 0) {
            setControlsEnabled(false);
            saveFile(uri);
        }
    }

    @OnClick(R.id.button_cancel)
    public void onCancel(View view) {
        finish();
    }

    @OnClick(R.id.button_view)
    public void onPreview(View view) {
        ComponentName cn = new ComponentName("com.myboyfriendisageek.stickit",
                "com.myboyfriendisageek.stickit.ProxyActivity");
        try {
            Intent videoIntent = new Intent(Intent.ACTION_VIEW);
            videoIntent.setComponent(cn);
            // setData alone would clear any type, so setDataAndType is used when a MIME type is
            // known.
            if (mimeType != null) {
                videoIntent.setDataAndType(uri, mimeType);
            } else {
                videoIntent.setData(uri);
            }
            videoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(videoIntent);
        } catch (ActivityNotFoundException ex) {
            // When no activity matches the component, a dialog offering the store page is shown
            // instead.
            showStickitNotFound(this, cn.getPackageName());
        }
    }

    /**
     * The positive button opens the package's market details page, and setCancelable lets the back
     * key dismiss the dialog.
     */
    public static void showStickitNotFound(final Context context, final String packageName) {
        Dialog dialog = new DialogBuilder(context)
                .withIcon(android.R.drawable.ic_dialog_info)
                .withMessage(context.getString(R.string.stickitNotFound))
                .withImage(R.drawable.stickit)
                .withButton(DialogInterface.BUTTON_POSITIVE, R.string.installFromMarket,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.myboyfriendisageek.stickit")));
                            }
                        });

        dialog.setTitle(R.string.notfound);
        dialog.setCancelable(true);
        dialog.show();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            onDownloadServiceConnected(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            onDownloadServiceDisconnected(name);
        }
    };

    void onDownloadServiceConnected(IBinder service) {
        downloadService = DownloadServiceBinder.asInterface(service);
        // When ads are on but the interstitial is still loading, enabling waits for
        // onInterstitialLoaded, onInterstitialFailed or the timer.
        if (interstitial == null || interstitial.isReady()) {
            setControlsEnabled(true);
        }
    }


    void onDownloadServiceDisconnected(ComponentName name) {
        // A lost connection closes the screen, because saving needs downloadService.
        downloadService = null;
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
        // Loaded and failed are treated alike: the controls open once the service has also
        // connected.
        if (downloadService != null) {
            setControlsEnabled(true);
        }
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode errorCode) {
        if (downloadService != null) {
            setControlsEnabled(true);
        }
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
        setControlsEnabled(false);
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
        // The ad is shown only after a save, so its dismissal closes the screen.
        finish();
    }

    private boolean saved;

    @Override
    public void finish() {
        // saved becomes true only after startDownload returns, so cancelling, a failed save or
        // slave mode never opens RateMeActivity.
        if (!slaveMode && saved) {
            RateMeActivity.start(this);
        }

        super.finish();
    }
}
