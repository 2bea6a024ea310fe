/*
 * Java mirror of a native acceleration fix and its position; both constructors run initDefaults,
 * which sets source to 2 and allocates gPos.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.jnipeer.CClass;

public class AccelerationFixType extends CClass {
	public int source;
	public short lateralAcceleration100;
	public short linealAcceleration100;
	public GPSCoordinateType gPos;

	public void copyFrom (AccelerationFixType with) {
		this.source = with.source;
		this.lateralAcceleration100 = with.lateralAcceleration100;
		this.linealAcceleration100 = with.linealAcceleration100;
		// Copies into the existing gPos instead of replacing the reference, so with.gPos must not
		// be null.
		this.gPos.copyFrom(with.gPos);
	}


	private void initDefaults () {
		this.source = 2;
		this.gPos = new GPSCoordinateType();
	}

	static { // load the native library
		GPSLibrary.loadLibrary();
		initIDs();
	}
	static native private void initIDs ();

	// constructor taking a peer and a retained flag
	protected AccelerationFixType(long _peer, boolean _retained) {
		super(_peer, _retained);
		this.initDefaults();
	}
	// plain constructor without a peer
	public AccelerationFixType() {
		this(0, false);
	}

}
