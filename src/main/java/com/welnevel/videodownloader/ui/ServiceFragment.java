/*
 * Base fragment that subscribes itself to its ServiceActivity while attached. It forwards connect
 * and disconnect events to the two abstract hooks that subclasses implement.
 */
package com.welnevel.videodownloader.ui;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * A fragment of a ServiceActivity that hears when its service connects and disconnects.
 */
public abstract class ServiceFragment extends Fragment implements ServiceListener {

    public abstract void onServiceConnected(ServiceActivity activity);

    public abstract void onServiceDisconnected(ServiceActivity activity);

    @Override
    public void onAttach(Context context) {
        // Registration follows the super call. The host must be a ServiceActivity, or the cast
        // fails.
        super.onAttach(context);
        ((ServiceActivity) context).addListener(this);
    }

    /**
     * Unsubscribes before super.onDetach, while getActivity still returns the host.
     */
    @Override
    public void onDetach() {
        ((ServiceActivity) getActivity()).removeListener(this);
        super.onDetach();
    }

    @Override
    public void onConnected(ServiceActivity activity) {
        onServiceConnected(activity);
    }

    @Override
    public void onDisconnected(ServiceActivity activity) {
        onServiceDisconnected(activity);
    }
}
