/*
 * Dialog fragment that shows App's current download in a DownloadView built from the actions
 * layout. It registers itself as that item's observer while its view exists and removes itself in
 * onDestroyView. Each reported change is posted to the view as a refresh, so the redraw runs on
 * the view's thread.
 */
package com.welnevel.videodownloader.ui;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.free.video.save.app.R;
import com.welnevel.videodownloader.App;
import com.welnevel.videodownloader.DownloadItem;
import com.welnevel.videodownloader.DownloadObserver;
import com.welnevel.videodownloader.view.DownloadView;

/**
 * The actions of the download whose row was clicked (App's current item). The dialog follows the
 * item's changes while it is shown.
 */
public class ActionDialog extends DialogFragment implements DownloadObserver {

    private DownloadView downloadView;

    /**
     * One runnable is reused for every change. It reads downloadView, so it works only after
     * onCreateView has set it.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            downloadView.refresh();
        }
    };

    public static ActionDialog getInstance() {
        return new ActionDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        downloadView = new DownloadView(getActivity(), R.layout.dialog_download_actions);
        downloadView.setDownload(App.getCurrentDownload());
        downloadView.setDialog(this);
        try {
            // If registering fails, the dialog still shows, but without live updates.
            App.getCurrentDownload().addObserver(this);
        } catch (RemoteException e) {
            Log.e("ActionDialog", e.getMessage(), e);
        }
        return downloadView;
    }

    @Override
    public void onDestroyView() {
        try {
            // Unregisters from the item the view holds, which is the item registered in
            // onCreateView even if App's current item has changed since.
            downloadView.getDownload().removeObserver(this);
        } catch (RemoteException e) {
            Log.e("ActionDialog", e.getMessage(), e);
        }
        super.onDestroyView();
    }

    @Override
    public void onDownloadChanged(DownloadItem item) {
        // Posting hands the refresh to the view's thread, whichever thread reported the change.
        downloadView.post(refresh);
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
