/*
 * Mutable float holder with a public value field; loading the class loads the native library and
 * runs initIDs.
 */
package com.obrivik.gpslibrary.primitives;

import com.obrivik.gpslibrary.GPSLibrary;

public class out_float {
    public float value;

    static {
        GPSLibrary.loadLibrary();
        initIDs();
    }

    private native static void initIDs();

    public out_float( ) {
        // The int 0 widens to 0.0f here.
        this (0);
    }

    public out_float( float v ) {
        value = v;
    }

}
