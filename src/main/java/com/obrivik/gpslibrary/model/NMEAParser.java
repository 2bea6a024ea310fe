/*
 * Java handle for a native NMEA parser. The public constructor creates a peer from a com mode and
 * owns it. The caller pushes raw bytes through processBytes, which can report command ids to a
 * listener, and then queries the parser for fixes, satellites, rates and the commands seen so far.
 * The static block loads the library and registers native IDs before first use.
 */
package com.obrivik.gpslibrary.model;

public class NMEAParser extends com.obrivik.gpslibrary.jnipeer.CClass {

	public static interface ProcessBytesListener {
		public void onChange(int commandId);
	}

	static {
		// Loading must precede initIDs because initIDs is native.
		com.obrivik.gpslibrary.GPSLibrary.loadLibrary();
		initIDs();
	}

	//--------------------------------
	// Internal Constructor
	//--------------------------------
	protected NMEAParser(long peer, boolean ownsPeer) {
		super(peer, ownsPeer);
	}
	//--------------------------------
	// Public Interface:
	//--------------------------------
	public NMEAParser(int comMode) {
		// createPeer runs before the delegating constructor. Passing true marks the new peer as
		// owned by this Java object.
		this(createPeer(comMode), true);
	}
	
	public native int getReceiverUpdateRate();

	public native void resetBytesReceived();

	/**
	 * Takes a byte array plus an explicit length, and may call the listener with a command id
	 * during processing.
	 */
	public native int processBytes(byte[] bytes, int malloc_length, NMEAParser.ProcessBytesListener listener);

	public native String getAllReceivedNMEACommands();

	public native String getAllProcessedNMEACommands();

	public native String getAllReceivedNMEATalkerIDs();

	public native void setGPSDeviceFactor(long factor);

	public native boolean getHasBytesReceived();

	public native int getBatteryLevel100();

	public native boolean getSatellite(int satelliteIndex, GPSSatellites.GPSSatelliteType resultPtr);

	public native int getSentenceUpdateRate();
	
	private GPSFixType cachedCurrentGPSFix;
	private GPSFixType cachedLastCompleteGPSFix;
	
	public native int getNumSatellites();

	public native boolean satellitesChangedSince(long rawTime);

	public native long getTimCurrentFix(); 

	public native long getTimLastCompleteFix(); 

	public native GPSFixType getCurrentGPSFix();

	public native GPSFixType getLastCompleteGPSFix();

	public native int getAccuracyMethod();

	protected static native long createPeer(int comMode);

	private static native void initIDs();

	//-----------------------------------------
	// Necessary Manual Override
	//-----------------------------------------
	@Override
	public native boolean finalizePeer();
}
