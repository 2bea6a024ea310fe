/*
 * Declares, on top of AnySensor, the queries an OBD sensor must answer: fix state, identifier
 * strings, numeric readings, a request count and a speed-and-cadence UUID, with no call order
 * fixed here.
 */
package com.obrivik.gpslibrary.sensors;

import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.utility.UUID128;

public interface OBDSensor extends AnySensor
{
	OBDFixType currentOBDFix();
	int busType();
	int voltage100();
	int catalystTemperature40();
	/**
	 * These three readings take a fix type and a flag as arguments instead of reading the current
	 * fix, so the caller picks the fix they are computed for.
	 */
	int liter100km10( int obdFixType , short flag1 );
	long power1000( int obdFixType , short flag1 );
	int torque10( int obdFixType , short flag1 );
	String vinString();
	String svinString();
	int brakingRatio100();
	int engineType();
	int intakeType();
	void postSpeedAndCadenceSensor();
	boolean isOBDFixed();
	boolean hasBrakingPressure();
	String pidsAvailableString();
	int numParallelRequests();
	int numParallelRequests(int val);
	int obdSupported();

	UUID128 speedAndCadenceSensorUUID();

}
