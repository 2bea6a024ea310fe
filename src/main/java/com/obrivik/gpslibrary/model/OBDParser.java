/*
 * Java handle that creates and owns a native OBD parser, built from a stimulated flag, a sensor
 * type and a Sensor. Bytes arrive one at a time or as an array. startProcessing and stopProcessing
 * bracket the work. Getters expose vehicle identity, bus and engine data, derived values and the
 * current OBDFixType.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.sensors.Sensor;

public class OBDParser extends com.obrivik.gpslibrary.jnipeer.CClass {

	/**
	 * createPeer runs before the superclass constructor, so the Sensor is handed to native code
	 * while the peer is being built.
	 */
	public OBDParser(boolean stimulated, int obdSensorType, Sensor tpmsSensor) {
		// The second argument is true, saying Java created
		// this peer and therefore it is responsible for it's destruction.
		super(createPeer(stimulated, obdSensorType, tpmsSensor), true);
	}
	
	public native int getVoltage100();

	public native boolean hasBrakingPressure();

	/**
	 * getTorque10 and getLiter100km10 take the same index and position pair.
	 */
	public native long getPower1000(int index, short position);

	public native int getTorque10(int index, short position);
	public native int getLiter100km10(int index, short position);
	public native int getBrakingRatio100();
	public native int getCatalystTemperature40();
	public native int getOBDSensorType();

	/**
	 * Single-byte entry point. bytesReceived below takes a whole array.
	 */
	public native void byteReceived(byte oneByte);

	public native void bytesReceived(byte[] bytes);

	public native void startProcessing();
	
	public native String getDeviceIdentifier();
	
	public native boolean isInitializing();
	
	public native long getTimCurrentFix();

	protected static native long createPeer(boolean stimulated, int obdSensorType, Sensor tpmsSensor);

	@Override
	public native boolean finalizePeer();

	public native boolean usesStimulator();

	public native void stopProcessing();

	public native int getIntakeType();
	public native String getPidsAvailableString();
	public native String getVinString();
	public native String getSVinString();
	public native int getOBDSupported();
	public native int getBusType();
	public native int getEngineType();

	public native OBDFixType getCurrentOBDFix();
}
