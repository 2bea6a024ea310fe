/*
 * Mutable boolean holder passed to native methods such as tireCircumference1000; loading the class
 * loads the native library.
 */
package com.obrivik.gpslibrary.primitives;

import com.obrivik.gpslibrary.GPSLibrary;

public class out_boolean {
    public boolean value;

    static {
        GPSLibrary.loadLibrary();
        initIDs();
    }

    private native static void initIDs();

    public out_boolean(boolean v) {
        value = v;
    }

}
