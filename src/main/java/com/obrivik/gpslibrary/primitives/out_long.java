/*
 * Mutable long holder with a public value field that starts at 0 unless given; loading the class
 * loads the native library.
 */
package com.obrivik.gpslibrary.primitives;

import com.obrivik.gpslibrary.GPSLibrary;

public class out_long {
    public long value;

    static {
        GPSLibrary.loadLibrary();
        initIDs();
    }

    private native static void initIDs();

    public out_long( ) {
        value = 0l;
    }

    public out_long( long v ) {
        value = v;
    }

}
