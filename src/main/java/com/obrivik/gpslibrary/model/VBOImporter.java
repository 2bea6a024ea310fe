/*
 * LogFileImporter subclass whose peer is created natively and owned by this object; canImport
 * checks a path natively.
 */
package com.obrivik.gpslibrary.model;

public class VBOImporter extends LogFileImporter {

    protected static native long createPeer();

    @Override
    public native boolean finalizePeer();

    public native boolean canImport(String pathName);

	public VBOImporter() {
		super(createPeer(), true);
	}
}
