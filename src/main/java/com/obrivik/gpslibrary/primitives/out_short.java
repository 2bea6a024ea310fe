/*
 * Mutable short holder with a public value field that starts at 0 unless given; loading the class
 * loads the native library.
 */
package com.obrivik.gpslibrary.primitives;

import com.obrivik.gpslibrary.GPSLibrary;

public class out_short {
    public short value;

    static {
        GPSLibrary.loadLibrary();
        initIDs();
    }

    private native static void initIDs();

    public out_short( ) {
        value = 0;
    }

    public out_short( short v ) {
        value = v;
    }

}
