package com.obrivik.gpslibrary.model;

/**
 * Importer class for NMEA logs.
 */
public class NMEAImporter extends LogFileImporter {

	// ------------------------------------------------------
	// The zero parameter constructor
	// is used to build a C counterpart for the Java
	// representation.
	// ------------------------------------------------------
	public NMEAImporter() {
		// The second argument is true, saying Java created
		// this peer and therefore it is responsible for it's destruction.
		super(createPeer(), true);
	}

	/**
	 * 
	 * @return the peer of the C object;
	 */
	protected static native long createPeer();

	/**
	 * Lets callers check whether a file can be imported before calling importFile.
	 */
	public native boolean canImport(String pFile);

	/**
	 * The constructor passes true for ownership, so this importer is responsible for releasing its
	 * own peer.
	 */
	@Override
	public native boolean finalizePeer();
}
