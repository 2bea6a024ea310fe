package com.obrivik.gpslibrary.sensors;

import com.obrivik.gpslibrary.model.AccelerationFixType;
import com.obrivik.gpslibrary.model.GPSFixType;

/**
 * Sensor giving acceleration fixes, magnetic direction, heeling and calibration control.
 */
public interface AccelerationSensor extends AnySensor {
	////////////////////////////////////////////////////////
	//
	// Core acceleration functionality and status
	//
	AccelerationFixType currentAccelerationFix();

	boolean sensorsSupportMagneticDirection();
	void setMagneticDirectionEnabled(boolean enabled);

	int magneticDirection10();

	void setAccelerationMode( int accelerationMode );
	int getAccelerationMode();

	short currentHeeling10();
	short tackHeeling100();

	short linealAccelerationFlattened1000();

	////////////////////////////////////////////////////////
	//
	// Calibration
	//
	int calibrationStatus();

	void calibrateFlat( boolean showUI );
	void calibrateReset( boolean reset );
	void calibrateLock();

	void calibrateStandstillForced( boolean showUI );
	void calibrateAccelerationForced( boolean showUI );

	/**
	 * Calibrates from two GPS fixes; isU and tiltPort are passed through unchanged.
	 */
	void calibrateWithFixes( GPSFixType initialGPSFix, GPSFixType startLineGPSFix, boolean isU, int tiltPort );

	void setStandingStartMode( boolean enabled );
}
