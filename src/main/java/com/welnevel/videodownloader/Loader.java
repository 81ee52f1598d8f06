package com.welnevel.videodownloader;

import android.content.Context;

/**
 * The class loader the proxy library is loaded with. The library ships inside the app, so every
 * class is handed on to the app's own class loader.
 */
public class Loader extends ClassLoader {

    public Loader(Context context) {
        super(context.getClassLoader());
    }

}
