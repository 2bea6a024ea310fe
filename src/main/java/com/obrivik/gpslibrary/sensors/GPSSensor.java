/*
 * Contract for GPS sources: the current fix, satellites by index, change checks against a
 * timestamp, NMEA support and command logs, and whether any bytes have arrived.
 */
package com.obrivik.gpslibrary.sensors;

import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.GPSSatellites;

public interface GPSSensor extends AnySensor {
	int accuracyMethod();

	GPSFixType getCurrentGPSFix();

	int getNumSatellites();

	GPSSatellites.GPSSatelliteType getSatellite( int index );

	boolean satellitesChangedSince( long timeStamp );

	String sourceName();

	String allProcessedNMEACommands();

	String allReceivedNMEACommands();

	boolean supportsNMEA();

	boolean supportsNMEAWithMode( int nmeaMode );

	boolean supportsSatellites();

	boolean hasBytesReceived();

}
