/*
 * Owns a native status object created by the no-argument constructor. updateChannel and
 * updateVINChannel push values in, and the getters read back identity strings, bus and engine
 * codes, derived values and an OBDFixType from obdFix. The static block loads the library and
 * registers IDs first.
 */
package com.obrivik.gpslibrary.model;

public class OBDParserStatusType extends com.obrivik.gpslibrary.jnipeer.CClass {

	static {
		com.obrivik.gpslibrary.GPSLibrary.loadLibrary();
		// Native, so it needs the library loaded on the line above.
		initIDs();
	}

	public OBDParserStatusType() {
		// The peer is created here and owned, signalled by true.
		super(createPeer(), true);
	}

	public native String vinString();
	public native String svinString();
	public native int obdSupported();
	public native int busType();
	public native int engineType();
	public native int intakeType();
	public native boolean hasBrakingPressure();
	public native int getBrakingRatio100();
	public native int getLiter100km10(int index, short position);
	public native long getPower1000(int index, short position);
	public native int getTorque10(int index, short position);
	public native int catalystTemperature40();
	public native int voltage100();
	
	private OBDFixType cachedOBDFix;
	
	public native OBDFixType obdFix();
	
	/**
	 * Takes a channel number and a double value, and returns an int.
	 */
	public native int updateChannel(int pChannel, double pValue);
	public native boolean updateVINChannel(String pVIN);

	private native static void initIDs();

	//-----------------------------------------
	// Necessary Manual Override
	//-----------------------------------------
	@Override
	public native boolean finalizePeer();

	protected static native long createPeer();

}
