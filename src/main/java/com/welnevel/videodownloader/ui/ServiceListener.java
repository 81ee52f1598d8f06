/*
 * Callback pair a ServiceActivity fires when its service connects and disconnects.
 */
package com.welnevel.videodownloader.ui;

public interface ServiceListener {

    void onConnected(ServiceActivity activity);

    void onDisconnected(ServiceActivity activity);

}
