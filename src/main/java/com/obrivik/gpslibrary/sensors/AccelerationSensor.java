/*
 * Contract for sensors that supply acceleration fixes, heeling values and optional magnetic
 * direction at an adjustable update rate. The calibration calls cover flat, reset, lock,
 * standstill and acceleration cases, plus one driven by a pair of GPS fixes and a speed. Readiness
 * and connection checks come from AnySensor.
 */
package com.obrivik.gpslibrary.sensors;

import com.obrivik.gpslibrary.model.AccelerationFixType;
import com.obrivik.gpslibrary.model.GPSFixType;

public interface AccelerationSensor extends AnySensor {
	////////////////////////////////////////////////////////
	//
	// Core acceleration functionality and status
	//
	AccelerationFixType currentAccelerationFix();

	boolean sensorsSupportMagneticDirection();
	void setMagneticDirectionEnabled(boolean enabled);

	int magneticDirection10();

	/**
	 * The rate is set in hz but read back in milliseconds, so callers must convert; 10 hz pairs
	 * with 100 ms.
	 */
	void setSensorUpdateRate( int hz );
	int getSensorUpdateRateMillis();

	short currentHeeling10();
	short tackHeeling100();

	short linealAccelerationFlattened1000();

	////////////////////////////////////////////////////////
	//
	// Calibration
	//
	int calibrationStatus();

	void calibrateFlat( boolean freeze );
	void calibrateReset( boolean checkLock );
	void calibrateLock();

	void calibrateStandstillForced( boolean force );
	void calibrateAccelerationForced( boolean force );

	/**
	 * Calibrates from the previous and the current GPS fix.
	 */
	void calibrateWithFixes( GPSFixType lastFix, GPSFixType currentFix, boolean withTurns, int speed10 );

	void setStandingStartMode( boolean enabled );
}
