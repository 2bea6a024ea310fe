/*
 * Mutable double holder with a public value field; loading the class loads the native library and
 * runs initIDs.
 */
package com.obrivik.gpslibrary.primitives;

import com.obrivik.gpslibrary.GPSLibrary;

public class out_double {
    public double value;

    static {
        GPSLibrary.loadLibrary();
        initIDs();
    }

    private native static void initIDs();

    public out_double( ) {
        // The int 0 widens to 0.0 here.
        this (0);
    }

    public out_double( double v ) {
        value = v;
    }

}
