package com.obrivik.gpslibrary.utility;

/**
 * MD5Type keeps its hash bytes in a private field, and its string form comes from native code.
 */
public class MD5Type {
    // the bytes of an MD5 hash.
    private byte[] digest;            // not public!

    static {
        // This runs once when the class loads, before any native method of this class can be
        // called.
        initIDs();
    }

    /**
     * Return a String description of this digest.
     */
    @Override
    public native String toString();
    private static native void initIDs();
}
