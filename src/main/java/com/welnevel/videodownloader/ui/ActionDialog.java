package com.welnevel.videodownloader.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.free.video.save.app.R;
import com.welnevel.videodownloader.App;
import com.welnevel.videodownloader.view.DownloadView;

/**
 * The actions of the download whose row was clicked (App's current item).
 */
public class ActionDialog extends DialogFragment {

    public static ActionDialog getInstance() {
        return new ActionDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DownloadView view = new DownloadView(getActivity(), R.layout.dialog_download_actions);
        view.setDownload(App.getCurrentActivity());
        view.setDialog(this);
        return view;
    }
}
