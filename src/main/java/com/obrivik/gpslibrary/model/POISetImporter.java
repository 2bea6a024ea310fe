/*
 * Wraps a native peer that imports the file at pdbFilePath: the constructor obtains the peer from
 * createPeer, and importFile takes a listener whose onCompletion receives success and a count
 * added.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.jnipeer.CClass;

public class POISetImporter extends CClass {

    public static interface ImportTrackListener {
        public void onCompletion(boolean succeeded, int countAdded);
    }

    public POISetImporter() {
        super(createPeer(), true);
    }

    static protected native long createPeer();

    public native void importFile(String pdbFilePath, boolean keepCurrentData, ImportTrackListener listener);

    @Override
    public native boolean finalizePeer();

}
