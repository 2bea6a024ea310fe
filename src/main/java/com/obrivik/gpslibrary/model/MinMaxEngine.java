package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.primitives.out_int;

/**
 * Wraps a C engine that tracks minimum and maximum values over the samples fed to step.
 */
public class MinMaxEngine extends com.obrivik.gpslibrary.jnipeer.CClass {

	// ------------------------------------------------------
	// The one parameter constructor
	// is used to build a C counterpart for the Java
	// representation.
	// ------------------------------------------------------
	public MinMaxEngine(int minMaxType) {
		// The second argument is true, saying Java created
		// this peer and therefore it is responsible for it's destruction.
		super(createPeer(minMaxType), true);
	}

	/**
	 * 
	 * @param minMaxType
	 * @return the peer for the new engine object.
	 */
	protected static native long createPeer(int minMaxType);

	/**
	 * Feed one sample; newLap marks the first sample of a new lap.
	 */
	public native int step(int speed10, GPSCoordinateType point, boolean newLap);

	/**
	 * The constructor passes true for ownership, so this instance is responsible for releasing its
	 * peer.
	 */
	@Override
	public native boolean finalizePeer();

	/**
	 * value10 and position are output holders filled by the native call.
	 */
	public native int getLastMaxValue(out_int value10, GPSCoordinateType position);

	public native int getLastMinValue(out_int value10, GPSCoordinateType position);
}
