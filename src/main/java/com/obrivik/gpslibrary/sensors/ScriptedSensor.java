/*
 * Declares the calls a scripted sensor accepts: queuing GPS fixes, OBD channels, VINs and tire
 * readings, collecting satellites, parsing raw NMEA or ELM327 sentences, and setting up
 * connections and per-mode configuration. Both implementations in this package forward most of
 * these calls to their ScriptedSensorImpl.
 */
package com.obrivik.gpslibrary.sensors;

import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.GPSSatellites;
import com.obrivik.gpslibrary.model.TPMSFixType;

public interface ScriptedSensor {

    void finishOBDChannelSet(boolean withVIN);

    void addSatellite(GPSSatellites.GPSSatelliteType satellite);

    void reserveSatelliteTracked(int numSatellites);

    void commitSatellitesTracked();

    void queueOBDChannel(int channel, double value);

    void parseELM327(byte[] sentence);

    void queueGPSFix(GPSFixType fix);

    void queueOBDVINChannel(String channel);

    void queueTire(TPMSFixType.TPMSTireType tireLocation, int pressure, int temperature, int wheelAcceleration);

    void parseNMEA(byte[] nmeaSentence);

    void setBatteryLevel100(int batteryLevel100);

    public String peripheralIdentifier(int sensorMode, int tireIndex);

    void initializeConnectionConfiguration();

    boolean updateConfigurationsForModeAndNotify(int sensorMode, boolean isNotify);

}
