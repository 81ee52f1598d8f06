/*
 * Binds an activity to a service and passes connection events on to listeners held by weak
 * references, so a listener that nothing else references can be dropped. On connect, binder is
 * stored first, then the subclass hook runs, then each listener is called; a disconnect clears
 * binder and follows the same order. Subclasses call bindToService, and onDestroy unbinds.
 */
package com.welnevel.videodownloader.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class ServiceActivity extends ActionBarActivity {

    private boolean bound;

    private ArrayList<WeakReference<ServiceListener>> listeners
                                 = new ArrayList<WeakReference<ServiceListener>>();

    IBinder binder;

    protected void bindToService(Intent intent) {
        bindService(intent, connection, BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * An explicit unbind does not trigger ServiceConnection.onServiceDisconnected, so this method
     * clears binder and notifies listeners itself. The abstract onServiceDisconnected is not
     * called on this path.
     */
    protected void unbindFromService() {
        if (bound) {
            unbindService(connection);
            bound = false;
            binder = null;
            notifyDisconnected();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindFromService();
    }

    abstract void onServiceDisconnected(ComponentName name);

    abstract void onServiceConnected(IBinder service);

    /**
     * A listener added while the connection is up gets onConnected at once, so a late listener
     * still learns of the existing connection.
     */
    public void addListener(ServiceListener listener) {
        listeners.add(new WeakReference<ServiceListener>(listener));
        if (binder != null) {
            listener.onConnected(this);
        }
    }

    /**
     * Removes only the first matching entry and prunes cleared references met before it; a
     * listener added twice stays registered once.
     */
    public void removeListener(ServiceListener listener) {
        Iterator<WeakReference<ServiceListener>> it = listeners.iterator();
        while (it.hasNext()) {
            ServiceListener serviceListener = it.next().get();
            if (serviceListener == null) {
                it.remove();
            } else if (serviceListener == listener) {
                it.remove();
                break;
            }
        }
    }

    private void notifyConnected() {
        // Iterating a snapshot array lets a listener add or remove listeners during its callback
        // without a ConcurrentModificationException.
        Object[] objects = listeners.toArray();
        for (int i = 0; i < objects.length; i++) {
            ServiceListener listener = ((WeakReference<ServiceListener>) objects[i]).get();
            if (listener != null) {
                listener.onConnected(this);
            }
        }
    }

    private void notifyDisconnected() {
        Object[] objects = listeners.toArray();
        for (int i = 0; i < objects.length; i++) {
            ServiceListener listener = ((WeakReference<ServiceListener>) objects[i]).get();
            if (listener != null) {
                listener.onDisconnected(this);
            }
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            binder = service;

            ServiceActivity.this.onServiceConnected(service);

            notifyConnected();
        }

        public void onServiceDisconnected(ComponentName className) {
            binder = null;

            ServiceActivity.this.onServiceDisconnected(className);

            notifyDisconnected();
        }
    };
}
