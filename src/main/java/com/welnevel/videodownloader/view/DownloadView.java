/*
 * Shows one download as a row: inflates a layout, binds whichever child views it contains, and
 * fills them from a DownloadItem. Every DownloadItem call may throw RemoteException. setDownload
 * resets the row when the item changes and then calls refresh. updateStatus compares the current
 * status and file path with lastState and lastDestination, so colours, texts and buttons change
 * only on a transition, while an active download (status 0) updates its progress on every refresh.
 * The buttons send, view, save or unsave, delete or retry the item. showDialog opens the shared
 * ActionDialog after publishing the item through App.setCurrentDownload.
 */
package com.welnevel.videodownloader.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.BindColor;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.free.video.save.app.R;
import com.mopub.mobileads.MoPubView;
import com.welnevel.videodownloader.App;
import com.welnevel.videodownloader.DownloadItem;
import com.welnevel.videodownloader.MediaIndexer;
import com.welnevel.videodownloader.util.CommonUtils;
import com.welnevel.videodownloader.util.DownloadCallback;
import com.welnevel.videodownloader.util.DownloadRequest;
import com.welnevel.videodownloader.util.IntentUtils;
import com.welnevel.videodownloader.util.MimeIcons;
import com.welnevel.videodownloader.preferences.AppPreferences;
import com.welnevel.videodownloader.ui.ActionDialog;
import com.welnevel.videodownloader.ui.AdSlot;
import com.welnevel.videodownloader.ui.AdsFragment;
import com.welnevel.videodownloader.ui.MainActivity;
import com.welnevel.videodownloader.ui.ProgressViewPieView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;
import org.ocpsoft.prettytime.PrettyTime;

public class DownloadView extends LinearLayout implements View.OnClickListener {
    /**
     * Bound by the binder and then read again in initView, so both paths leave the same values.
     */
    @BindColor(R.color.download_item_status_ok)
    protected int mColorComplete;
    @BindColor(R.color.download_item_status_error)
    protected int mColorError;

    /**
     * Every view field may be null because the layout passed to the constructor may omit it. The
     * helpers check for null, but mStatus is used directly in several places, so every layout must
     * contain download_status.
     */
    @Nullable
    @Bind(R.id.download_eta)
    TextView mETA;
    @Nullable
    @Bind(R.id.download_date)
    TextView mDate;
    @Nullable
    @Bind(R.id.download_icon)
    ImageView mIcon;
    @Nullable
    @Bind(R.id.download_progress)
    ProgressViewPieView mProgressPie;
    @Nullable
    @Bind(R.id.download_title)
    TextView mTitle;
    @Nullable
    @Bind(R.id.download_status)
    TextView mStatus;
    @Nullable
    @Bind(R.id.download_mimetype)
    TextView mMime;
    @Nullable
    @Bind(R.id.download_save)
    Button mDownloadSaveButton;
    @Nullable
    @Bind(R.id.download_destination)
    TextView mDestination;
    @Nullable
    @Bind(R.id.button_tryagain)
    Button mTryAgain;
    @Nullable
    @Bind(R.id.button_save)
    Button mSaveButton;
    @Nullable
    @Bind(R.id.button_send)
    Button mSendButton;
    @Nullable
    @Bind(R.id.button_view)
    Button mViewButton;
    @Nullable
    @Bind(R.id.button_delete)
    Button mDeleteButton;
    @Nullable
    @Bind(R.id.button_share)
    View mShareButton;

    @Nullable
    @Bind(R.id.download_adstub)
    ViewStub mAdStub;

    /**
     * A Date object that is reused to hold the remaining milliseconds. timeFormatter, whose
     * reference time is Date(0), turns that value into a relative-time text.
     */
    private Date        etaTime = new Date();
    private PrettyTime  timeFormatter;

    /**
     * Cached from getTotalBytes in setDownload. A negative value makes updateProgress show the
     * downloaded bytes and the speed without a total.
     */
    private long        totalSize;
    private int         defaultStatusColor;
    /**
     * Set to -1 for each new item so that the first updateStatus sees a change for every status
     * code, 0 through 5.
     */
    private int         lastState;
    /**
     * Compared with != by reference. The destination and state blocks therefore rerun whenever
     * getFilePath returns a different String object, even one with the same text.
     */
    private String      lastDestination;

    /**
     * Set only when ads are enabled and the layout has the ad stub; otherwise it stays null and
     * the ad calls are skipped.
     */
    private MoPubView  adView;
    /**
     * Held weakly so this row does not keep a dismissed dialog alive; dismissDialog copes with it
     * having been collected.
     */
    private WeakReference<DialogFragment>  dialogRef;

    /**
     * Null until setDownload is called with an item. refresh and the click handlers dereference
     * it, so they need setDownload to run first.
     */
    DownloadItem             download;
    /**
     * Resolved lazily on the first showDownloadDialog and then reused.
     */
    private FragmentManager fragmentManager;

    public DownloadView(Context context) {
        this(context, R.layout.item_download_active);
    }

    public DownloadView(Context context, int res) {
        super(context);
        // Inflation and binding happen in the constructor, so a subclass can choose its layout
        // through the res argument.
        initView(res);
    }
    protected void initView(int res) {
        // inflate with this as the root attaches the layout to this view and returns this, so the
        // binder searches the new children.
        ButterKnife.bind(this, inflate(getContext(), res, this));

        timeFormatter = new PrettyTime(new Date(0));
        // Captured from the layout before any colour is applied, so recycled rows can be put back
        // to the layout's own colour.
        defaultStatusColor = mStatus.getTextColors().getDefaultColor();
        Resources resources = getContext().getResources();
        mColorComplete = resources.getColor(R.color.download_item_status_ok);
        mColorError = resources.getColor(R.color.download_item_status_error);

        // The stub can be inflated only once, which is why this runs only at construction.
        if (AdsFragment.isAdsEnabled() && mAdStub != null) {
            adView = (MoPubView) mAdStub.inflate();
            adView.setAutorefreshEnabled(true);
        }

        // The share button starts hidden, and no code in this class makes it visible again.
        if(mShareButton != null) {
            mShareButton.setVisibility(View.GONE);
        }

        // download_save goes through pressItem, so the enclosing list's item-click listener
        // handles it rather than this view.
        if(mDownloadSaveButton != null) {
            mDownloadSaveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pressItem(v);
                }
            });
        }
    }

    /**
     * The parent must be a ListView or the cast throws; a null parent skips the call. The item
     * click is reported with position -1 and the view's id as its id, so the listener can tell
     * which button was pressed.
     */
    private void pressItem(View v) {
        v.setPressed(true);
        ListView list = (ListView) getParent();
        if (list != null) {
            list.performItemClick(v, -1, v.getId());
        }
    }

    public void setTitle(String title) {
        if(mTitle != null) {
            mTitle.setText(title);
        }
    }
    public void setStatus(String status) {
        if(mStatus != null) {
            mStatus.setText(status);
        }
    }
    public void setMime(String mimetype) {
        if(mMime != null) {
            mMime.setText(mimetype);
        }
    }
    public void setProgress(int bytes) throws RemoteException {
        // Percentage of download.getTotalBytes(), e.g. 512 / 2048 * 100 = 25.0. A zero divisor gives
        // Infinity or NaN, and neither passes the check below.
        float progress = bytes / (float) download.getTotalBytes() * 100;

        // Only values below the maximum are applied, so 100 is never set and a finished row keeps
        // its last value. setProgress(-1) with 2048 total bytes gives about -0.05, which is cast
        // to 0.
        if (mProgressPie != null && progress < mProgressPie.getMax()) {
            mProgressPie.setProgress((int) progress);
        }
    }
    /**
     * The argument is ignored. The maximum is always 100 because setProgress works in percent.
     */
    public void setProgressMax(int max) {
        if(mProgressPie != null) {
            mProgressPie.setMax(100);
        }
    }

    public void setIcon(int res) {
        if(mIcon != null) {
            mIcon.setImageResource(res);
            // Dims the icon with a lighting filter; a successful download clears the filter so the
            // icon shows in full colour.
            mIcon.setColorFilter(new LightingColorFilter(0x5F5F5F, 0x5F5F5F));
        }
    }
    public void setDate(long date) {
        if(mDate != null) {
            // Callers pass the item id, which is read here as epoch milliseconds and shown in the
            // device's locale format.
            mDate.setText(new Date(date).toLocaleString());
        }
    }

    public void setDownload(DownloadItem downloadItem) {
        // A null item is ignored. The same item again only refreshes; a different item resets the
        // whole row.
        if (downloadItem != null) {
            if (download != downloadItem) {
                download = downloadItem;
                try {
                    totalSize = downloadItem.getTotalBytes();

                    if(mTitle != null){
                        mTitle.setEnabled(false);
                    }
                    setTitle(downloadItem.getUrl());
                    setProgressMax((int) totalSize);
                    setDate(downloadItem.getId());
                    String mime = downloadItem.getMimeType();
                    setIcon(MimeIcons.getIconFor(mime));
                    setMime(mime == null ? "" : mime);
                    // Together with lastDestination below, this makes the next updateStatus treat
                    // both state and destination as changed.
                    lastState = -1;
                    // The temp directory path is a fresh object, so it never equals a null path,
                    // and the show-or-hide branch in updateStatus runs for the new item.
                    lastDestination = App.getTempDirectory().getAbsolutePath();
                    if (adView != null) {
                        // The ad is reloaded with the new item's title as its keywords each time
                        // the row changes items.
                        adView.setKeywords(download.getTitle());
                        adView.loadAd();
                    }
                } catch (RemoteException e) {
                    Log.e("DownloadView", e.getMessage(), e);
                }

                // A recycled row may still carry the error or complete colour, the saved bold
                // and a hidden pie.
                setTextColor(mStatus, defaultStatusColor);
                mStatus.setTypeface(null, Typeface.NORMAL);
                setViewVisibility(mProgressPie, View.VISIBLE);
            }

            // Runs for both a new and a repeated item, so one setDownload call is enough to bring
            // the row up to date.
            refresh();
        }
    }

    /**
     * Logs a RemoteException and leaves the row as it was.
     */
    public void refresh() {
        try {
            updateStatus(download.getStatus());
        } catch (RemoteException e) {
            Log.e("DownloadView", e.getMessage(), e);
        }
    }

    /**
     * Status codes, as the case comments name them: 0 active, 1 success, 2 error, 3 delete, 4
     * copying; 5 appears only in updateButtons. sb collects the status text for codes 1 to 4. An
     * active row writes progress text instead.
     */
    private void updateStatus(int status) throws RemoteException {
        StringBuilder sb = new StringBuilder();

        String destination = download.getFilePath();

        if (lastDestination != destination) {
            // Show or hide the saved destination
            if (destination != null) {
                if (mDestination != null) {
                    ((View) mDestination.getParent()).setVisibility(View.VISIBLE);
                }
                setText(mDestination, destination);
            } else {
                // Without a destination the status text goes back to the layout's own colour
                // before the state switch may change it again.
                mStatus.setTextColor(defaultStatusColor);
                if (mDestination != null) {
                    ((View) mDestination.getParent()).setVisibility(View.GONE);
                }
            }
        }

        // Status
        if (lastState != status || lastDestination != destination) {
            // Change state, update progress info
            if (mETA != null) {
                // The ETA row is visible only while the download is active (status 0).
                setViewVisibility((View) mETA.getParent(), status != 0 ? View.GONE : View.VISIBLE);
            }

            // Codes 0 and 5, or any code not listed, leave sb empty, so the status text is left
            // unchanged for them.
            switch (status) {
                case 1: // success
                    if (destination != null) {
                        sb.append(getContext().getString(R.string.download_status_saved));
                        // A saved download gets bold status text; setDownload puts the typeface
                        // back to normal for the next item.
                        mStatus.setTypeface(null, Typeface.BOLD);
                        if (mIcon != null) {
                            mIcon.setColorFilter(null);
                        }
                        if (mProgressPie != null) {
                            mProgressPie.setVisibility(View.GONE);
                        }
                        if (mSaveButton != null) {
                            mSaveButton.setVisibility(View.GONE);
                        }
                        // In the saved case the row also calls cancel on the item after updating
                        // its views.
                        download.cancel();
                    } else {
                        sb.append(getContext().getString(R.string.download_status_complete));
                        setTextColor(mStatus, mColorComplete);
                        if (mIcon != null) {
                            mIcon.setColorFilter(null);
                        }
                        if (mProgressPie != null) {
                            mProgressPie.setVisibility(View.GONE);
                        }
                    }

                    // Both success branches end with the downloaded size, for example the saved
                    // label followed by " - " and the formatted byte count.
                    sb.append(" - " + CommonUtils.formatSize(download.getDownloadedBytes()));
                    break;

                case 2: // error
                    // Sets the pie to 0. The setProgressMax call below ignores its argument, so
                    // the maximum stays 100.
                    setProgress(0);
                    setProgressMax(0);
                    setTextColor(mStatus, mColorError);
                    sb.append(getContext().getString(R.string.download_status_error) + " : ");
                    sb.append(download.getErrorMessage());
                    break;

                case 3: // delete
                    setProgress(0);
                    setProgressMax(0);
                    setTextColor(mStatus, mColorError);
                    sb.append(getContext().getString(R.string.download_status_deleted));
                    break;
                case 4: // copying
                    // -1 rounds to 0 percent in setProgress, so the pie shows empty while copying.
                    setProgress(-1);
                    sb.append(getContext().getString(R.string.download_status_copying));
                    break;
            }
        }
        // Must run before lastState and lastDestination are updated below, because updateButtons
        // uses the same change test.
        updateButtons(status);

        // For an active download these checks run on every refresh, not only on a change:
        // download_save shows while there is no file path and hides once one exists.
        if(status == 0) {
            if(download.getFilePath() == null && mDownloadSaveButton != null && mDownloadSaveButton.getVisibility() == View.GONE){
                mDownloadSaveButton.setVisibility(View.VISIBLE);
            }
            if(download.getFilePath() != null && mDownloadSaveButton != null && mDownloadSaveButton.getVisibility() == View.VISIBLE){
                mDownloadSaveButton.setVisibility(View.GONE);
            }
            updateProgress();
        } else if (sb.length() > 0) {
            setStatus(sb.toString());
        }

        // Stored last so that the next call compares against this call's values.
        lastState = status;
        lastDestination = destination;
    }

    /**
     * Everything depends on mSaveButton: a layout without it gets no label or state changes on any
     * button.
     */
    private void updateButtons(int status) {
        if (mSaveButton != null) {
            String destination = download.getFilePath();

            if (lastDestination != destination) {
                // Save, cancel
                if (destination != null) {
                    // A set destination turns the button into a red cancel, which toggleSave
                    // answers by clearing the destination.
                    setTextFromRes(mSaveButton, android.R.string.cancel);
                    setTextColor(mSaveButton, Color.RED);
                } else {
                    setTextFromRes(mSaveButton, R.string.save);
                    setTextColor(mSaveButton, defaultStatusColor);
                }
            }

            if (lastState != status || lastDestination != destination) {
                // Enable or show the buttons for the current status
                switch (status) {
                    // setViewEnabled hides a disabled button as INVISIBLE, so it keeps its space,
                    // while setViewVisibility with GONE removes it from the layout.
                    case 0 :
                        setViewVisibility(mTryAgain, View.GONE);
                        setViewEnabled(mSaveButton, true);
                        setViewEnabled(mDeleteButton, true);
                        setViewEnabled(mSendButton, false);
                        setViewEnabled(mViewButton, false);
                        break;

                    case 1 :
                        // After success, save stays available only when there is no destination
                        // yet.
                        setViewEnabled(mSaveButton, destination == null);
                        setViewEnabled(mDeleteButton, true);
                        setViewEnabled(mSendButton, true);
                        setViewEnabled(mViewButton, true);
                        setViewVisibility(mTryAgain, View.GONE);
                        break;

                    case 2 :
                        setViewVisibility(mTryAgain, View.VISIBLE);
                        setViewVisibility(mDeleteButton, View.VISIBLE);
                        setViewVisibility(mSaveButton, View.GONE);
                        setViewVisibility(mSendButton, View.GONE);
                        setViewVisibility(mViewButton, View.GONE);
                        break;

                    // Deleted, copying and code 5 share one layout: only the delete button stays
                    // visible.
                    case 3 :
                    case 4 :
                    case 5 :
                        setViewVisibility(mTryAgain, View.GONE);
                        setViewVisibility(mDeleteButton, View.VISIBLE);
                        setViewVisibility(mSaveButton, View.GONE);
                        setViewVisibility(mSendButton, View.GONE);
                        setViewVisibility(mViewButton, View.GONE);
                        break;
                }
            }
        }
    }

    private void updateProgress() throws RemoteException {
        // Downloaded bytes are narrowed to int before they feed both setProgress and the ETA.
        int progress = (int) download.getDownloadedBytes();
        long speed = download.getSpeed();

        // With a known total, the status reads "done / total" and then the speed per second on a
        // second line.
        if (totalSize >= 0) {
            setProgress(progress);
            if (mETA != null && speed != 0) {
                // Example: (10,000,000 - 4,000,000) * 1000 / 500,000 = 12,000 ms. The speed != 0
                // check guards this division.
                long etaMillis = 1000 * (totalSize - progress) / speed;

                // The remaining time is stored as an offset from the epoch so that timeFormatter,
                // whose reference is Date(0), formats it as a duration.
                etaTime.setTime(etaMillis);
                setText(mETA, timeFormatter.format(etaTime));
            }
            setStatus(String.format("%s / %s\n%s/s", CommonUtils.formatSize(progress), CommonUtils.formatSize(totalSize), CommonUtils.formatSize(speed)));
        } else {
            setStatus(String.format("%s - %s/s", CommonUtils.formatSize(progress), CommonUtils.formatSize(speed)));
        }
    }

    private void setTextColor(TextView tv, int color) {
        if(tv != null) {
            tv.setTextColor(color);
        }
    }

    private void setText(TextView tv, String text) {
        if(tv != null) {
            tv.setText(text);
        }
    }

    private void setTextFromRes(TextView tv, int text) {
        if(tv != null) {
            tv.setText(getContext().getString(text));
        }
    }

    /**
     * Enabling also shows the view, and disabling also hides it as INVISIBLE, so a disabled button
     * is never shown greyed out.
     */
    private void setViewEnabled(View v, boolean enabled) {
        if(v != null) {
            v.setEnabled(enabled);
            v.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setViewVisibility(View v, int visibility) {
        if(v != null) {
            v.setVisibility(visibility);
        }
    }

    public DownloadItem getDownload() {
        return download;
    }

    /**
     * Dismisses only a dialog that is still referenced, visible and not already being removed.
     * Allowing state loss and ignoring IllegalStateException keeps a late dismissal from crashing.
     */
    final void dismissDialog() {
        DialogFragment dialog = (dialogRef != null ? dialogRef.get() : null);
        if (dialog != null) {
            try {
                if (dialog.isVisible() && !dialog.isRemoving()) {
                    dialog.dismissAllowingStateLoss();
                }
            } catch (IllegalStateException e) { }
        }
    }

    public void setDialog(DialogFragment dialog) {
        dialogRef = new WeakReference<DialogFragment>(dialog);
    }

    /**
     * Prefers the file path and falls back to getTempFilePath. Returns null when both are null or
     * the remote call fails.
     */
    private Uri getDownloadUri() {
        Uri uri = null;

        try {
            if (download.getFilePath() != null) {
                uri = Uri.parse("file://" + download.getFilePath());
            } else if (download.getTempFilePath() != null) {
                uri = Uri.parse("file://" + download.getTempFilePath());
            }
        } catch (RemoteException e) {
        } catch (NullPointerException npe) {}
        
        return uri;
    }

    @Override
    public void onClick(View v) {
        // Uses the same ids and handlers as the bound listeners, so either wiring produces the
        // same action.
        switch(v.getId()) {
            case R.id.button_view: {
                onView(v);
                break;
            }
            case R.id.button_save: {
                onSave(v);
                break;
            }
            case R.id.button_share: {
                onShare(v);
                break;
            }
            case R.id.button_send: {
                onSend(v);
                break;
            }
            case R.id.button_delete: {
                onDelete(v);
                break;
            }
            case R.id.button_tryagain: {
                onTryAgain(v);
                break;
            }
        }
    }

    @Nullable
    @OnClick(R.id.button_share)
    protected void onShare(View v) {
        // Share shows only an informational dialog and does not use the download.
        CommonUtils.createDialog(getContext(), R.string.feature_share_link).show();
    }

    @Nullable
    @OnClick(R.id.button_send)
    protected void onSend(View v) {
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            // EXTRA_TEXT defaults to the app name and is replaced by the launch intent's data
            // string when a launch intent exists.
            String packageName = getContext().getString(R.string.app_name);
            Intent appIntent = IntentUtils.getLaunchIntent(getContext().getPackageName());
            if (appIntent != null) {
                packageName = appIntent.getDataString();
            }

            send.setType(download.getMimeType());
            send.putExtra(Intent.EXTRA_SUBJECT, download.getTitle());
            send.putExtra(Intent.EXTRA_TEXT, packageName);

            Uri uri = getDownloadUri();

            // Without a file or temp file nothing is sent, and no rating request is made.
            if (uri != null) {
                send.putExtra(Intent.EXTRA_STREAM, uri);
                CommonUtils.startChooser(R.string.send_as, getContext(), send);
                MainActivity.requestRateMe();
            }
        } catch (RemoteException e) {
            Log.e("DownloadView", e.getMessage(), e);
        }
    }

    @Nullable
    @OnClick(R.id.button_view)
    protected void onView(View v) {
        try {
            Uri uri = getDownloadUri();

            if (uri != null) {
                Intent i = new Intent(Intent.ACTION_VIEW);

                // The MIME type is taken from the item; setDataAndType sets the data and the type
                // together.
                i.setDataAndType(uri, download.getMimeType());
                CommonUtils.startChooser(R.string.open_as, getContext(), Intent.createChooser(i, null));
                MainActivity.requestRateMe();
            }
        } catch (RemoteException e) {
            Log.e("DownloadView", e.getMessage(), e);
        }
    }

    @Nullable
    @OnClick(R.id.button_save)
    protected void onSave(View v) {
        toggleSave();
    }

    @Nullable
    @OnClick(R.id.button_delete)
    protected void onDelete(View v) {
        // Calls start and then cancel on the item, and closes the action dialog even when the
        // remote call fails.
        try {
            download.start();
            download.cancel();
        } catch (RemoteException e) {
            Log.e("DownloadView", e.getMessage(), e);
        }
        dismissDialog();
    }

    @Nullable
    @OnClick(R.id.button_tryagain)
    protected void onTryAgain(View v) {
		String url;
		
        // The url is needed before anything is shown; if it cannot be read, the method returns
        // before the wait dialog appears.
        try {
            url = download.getUrl();
        } catch (RemoteException e) {
            Log.e("DownloadView", e.getMessage(), e);
            return;
        }
        
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(getContext().getString(R.string.pleasewait));
        // The wait dialog cannot be cancelled, so it closes only from one of the two callbacks.
        dialog.setCancelable(false);
        dialog.show();
        
        DownloadRequest request = new DownloadRequest(
            url,
            new DownloadCallback() {
                @Override
                public void onFailure(Exception e) {
                    dialog.dismiss();
                    new AlertDialog.Builder(getContext())
                        .setMessage(e.getMessage())
                        .setTitle(R.string.dialog_title_error)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
                }
                @Override
                public void onSuccess(StatusLine status) {
                    Toast.makeText(getContext(), R.string.toast_download_started, Toast.LENGTH_LONG)
                    .show();
                    try {
                        // After the new request starts, the old item is cancelled, and both the
                        // wait dialog and the action dialog close.
                        download.cancel();
                    } catch (RemoteException e) {
                        Log.e("DownloadView", e.getMessage(), e);
                    }
                    dialog.dismiss();
                    dismissDialog();
                }
            })
            .addHeader("Pragma", "no-cache")
            .addHeader("Cache-Control", "no-cache")
            .setCookie(CookieManager.getInstance().getCookie(url))
            .setProxy(WebView.getProxy())
            .setUserAgent(AppPreferences.getUserAgent());
        
        try {
            // If the item cannot be read here, the request still runs, just without the extra
            // headers.
            request.addHeaders(buildHeaders(download));
        } catch (RemoteException e) {
            Log.e("DownloadView", e.getMessage(), e);
        }
        
        request.execute();
    }

    private void toggleSave() {
        try {
            // Acts as a toggle: an empty destination clears the save, and otherwise the file is
            // given a place on the device.
            if (download.getFilePath() != null) {
                download.setDestination("");
            } else {
                saveToDevice();
            }
        } catch (RemoteException e) {
            Log.e("DownloadView", e.getMessage(), e);
        }
    }

    public void saveToDevice() {
        try {
            // The file name is made unique inside the download directory so that an existing file
            // is not overwritten.
            String name = CommonUtils.uniqueFileName(
                new File(AppPreferences.getDownloadDirectory()),
                download.getFileName()
            );
            File dst = new File(
                AppPreferences.getDownloadDirectory(),
                name
            );

            download.setDestination(dst.getAbsolutePath());
            String filePath = download.getSourceUri();
            // The source URI is indexed when there is one; otherwise the download URL is indexed.
            MediaIndexer.addToIndex(filePath == null ? download.getUrl() : filePath);
        } catch (RemoteException e) {
            Log.e("DownloadView", e.getMessage(), e);
        }
        // The interstitial is shown even when the remote calls above failed.
        AdsFragment.showInterstitial(getContext(), AdSlot.INTERSTITIAL);
    }
    
    /**
     * Adds only headers whose value is non-empty. Each value is form-encoded, for example a title
     * "My Clip" is sent as "My+Clip".
     */
    private static ArrayList<BasicHeader> buildHeaders(DownloadItem download) throws RemoteException {
        ArrayList<BasicHeader> headers = new ArrayList<BasicHeader>();
        
        if(!TextUtils.isEmpty(download.getSourceUri())) {
            headers.add(new BasicHeader("X-Url", URLEncoder.encode(download.getSourceUri())));
        }
        
        if(!TextUtils.isEmpty(download.getTitle())) {
            headers.add(new BasicHeader("X-Title", URLEncoder.encode(download.getTitle())));            
        }
        
        if(!TextUtils.isEmpty(download.getFilePath())) {
            headers.add(new BasicHeader("X-Filename", URLEncoder.encode(download.getFilePath())));
        }
        
        return headers;
    }

    public void showDialog() {
        showDownloadDialog();
    }

    private void showDownloadDialog() {
        // The current download is published before the dialog opens so that the dialog can read
        // it.
        App.setCurrentDownload(download);

        ActionDialog actionDialog = ActionDialog.getInstance();

        if (fragmentManager == null) {
            // The context must be an AppCompatActivity, or this cast throws.
            fragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();

        }
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        // Any previous "dialog" fragment is removed in the same transaction, so only one action
        // dialog exists. Adding to the back stack lets Back close it.
        Fragment prev = fragmentManager.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        actionDialog.show(ft, "dialog");
    }
}
