/*
 * Wraps a native peer holding sensors, addressed by index from 0, with getNumSensors giving the
 * count. Per-index calls cover name, type, status, configuration and deletion. The other calls
 * return the current acceleration, GPS, OBD and TPMS fixes, satellite data, vehicle values and
 * calibration state, or start calibration and communication actions. Several capability checks are
 * plain booleans.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.jnipeer.CClass;
import com.obrivik.gpslibrary.primitives.out_string;
import com.obrivik.gpslibrary.utility.UUID128;

public class Sensors extends CClass {

	public static native String CalibrationStatusTypeString(int calibrationStatus);
	public static native boolean isCalibratedStatus(int calibrationStatus);
	
	protected Sensors(long nativePeer, boolean shouldAutoDeletePeer) {
		super(nativePeer, shouldAutoDeletePeer);
	}
	
	/**
	 * Four constants, matched by name in Java. SensorScript's Wi-Fi listener receives this type.
	 */
	public enum NetworkType {
		NetworkIP,
		NetworkUDPMulticast,
		NetworkUDPServer,
		NetworkBT
	}
	
	public native void calibrateAcceleration(boolean b);
	public native void calibrateLock();
	public native void calibrateReset(boolean b);
	public native void calibrateStandstill(boolean b);
	public native void calibrateTPMSSensors();
	public native void deleteSensor(int sensorIndex);
	public native int getAccuracyMethod();
	public native String getAllProcessedNMEACommands();
	public native String getBusTypeDescription();
	public native int getCalibrationStatus();
	public native int getCatalystTemperature40();
	public native int getConnectedSensorIndex(int sensorIndex);
	public native AccelerationFixType getCurrentAccelerationFix();
	public native GPSFixType getCurrentGPSFix();
	public native OBDFixType getCurrentOBDFix();
	public native TPMSFixType getCurrentSecondaryTPMSFix();
	public native TPMSFixType getCurrentTPMSFix();
	public native String getDescription();
	public native int getMagneticDirection10();
	public native int getNumSatellites();
	public native int getNumSensors();
	public native String getOBDSupportedDescription();
	public native String getPIDsAvailable();
	public native int getRawUpdateRate10ForSensorType(int level);
	public native boolean getReceiverBusy();
	public native String getSVIN();
	/**
	 * Writes into the caller-supplied GPSSatelliteType and also returns a boolean.
	 */
	public native boolean getSatellite(int satelliteIndex, GPSSatellites.GPSSatelliteType gpsSatelliteType);
	public native boolean getSensorAvailable(int sensorIndex);
	/**
	 * Returns a SensorConfiguration for the index, whose entries are then read or changed by key.
	 */
	public native SensorConfiguration getSensorConfiguration(int sensorIndex);
	public native boolean getSensorConnected(int sensorIndex);
	public native boolean getSensorEnabled(int sensorIndex);
	public native boolean getSensorExternal(int sensorIndex);
	public native String getSensorName(int sensorIndex);
	public native int getSensorNumPeripherals(int sensorIndex);
	public native String getSensorStatusDescription(int sensorIndex);
	public native boolean getSensorSupportedInAppEdition(int sensorIndex);
	public native String getSensorTechnicalDescription(int sensorIndex);
	public native int getSensorType(int sensorIndex);
	/**
	 * Yields two results per call: the UUID as the return value and the sensor name through the
	 * out_string holder.
	 */
	public native UUID128 getSpeedAndCadenceSensorUUID(out_string speedSensorName);
	public native int getUpdateRate10ForSensorType(int level);
	public native int getUpdateRateStatusForSensorType(int level);
	public native String getVIN();
	public native int getVoltage100();
	public native boolean hadExternalSensorConnected(int sensorType);
	public native boolean hasSatellitesStatus();
	/**
	 * Java-side alias that returns exactly what sensorsSupportOBD returns.
	 */
	public boolean hasOBDSupport() { return sensorsSupportOBD(); }
	public native boolean isCustomizable(int sensorIndex);
	public native boolean isTPMSSensorCalibrated();
	public native boolean isTPMSTirePositionsAssigned();
	public native void issueStandingStartSystemTicks();
	public native void moveTirePosition(int tirePosition1, int tirePosition2);
	public native int numQueuedFixes();
	/**
	 * fixDetail is typed Object, so the compiler places no restriction on what is passed.
	 */
	public native boolean queueFix(int fixSubtype, long fixTag, Object fixDetail);
	public native void resetTPMSSensorCalibration();
	public native void resetTPMSTirePositions();
	public native boolean restartCommunication();
	public native boolean satellitesChangedSince(long revision);
	public native boolean sensorCanBeDeleted(int sensorIndex);
	public native void sensorConfigurationChanged(int sensorIndex);
	/**
	 * Overloaded: this form takes no argument, and the next one takes an nmeaType.
	 */
	public native boolean sensorSupportsNMEA();
	public native boolean sensorSupportsNMEA(int nmeaType);
	public native boolean sensorsSupportAcceleration();
	public native boolean sensorsSupportCD();
	public native boolean sensorsSupportMagneticDirection();
	public native boolean sensorsSupportOBD();
	public native boolean sensorsSupportTPMS();
	public native void setMagneticDirectionEnabled(boolean enabled);
	public native void setSensorInitialization(int sensorIndex, byte[] instructions);
	

}
