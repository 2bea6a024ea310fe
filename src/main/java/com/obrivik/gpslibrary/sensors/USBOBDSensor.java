/*
 * Adapts an OBD adapter on a USB serial link to the OBDSensor interface by pairing the USB base
 * sensor with an ObdHandler. The constructor registers one vendor/product pair, which becomes mode
 * 0, and then creates the handler. Bytes from the stream are fed to the handler. The handler is
 * started after a connection and stopped before the base class tears the link down. Almost every
 * OBD query is answered by the handler directly, and releaseResources closes it and clears the
 * field, which the null checks elsewhere in the class rely on.
 */
package com.obrivik.gpslibrary.sensors;

import android.content.Context;
import android.util.Log;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.UUID128;

import unnamed.GpsTestConstants;
import unnamed.ObdHandler;
import unnamed.SensorInfoBuilder;

public class USBOBDSensor extends USBSensor implements OBDSensor {

    /**
     * Created in the constructor and cleared by releaseResources; after that, byteReceived,
     * didConnect and deviceIdentifierWithMode skip it.
     */
    private ObdHandler obdManager;

    @Override
    public String nameWithModeAndSensorType(int mode, int type) {
        if (Tracing.isClassEnabled(26) && Tracing.isClassEnabled(44)) Tracing.TRACE(26, 0, "call to USBOBDSensor::nameWithModeAndSensorType (mode: "+mode+", type: "+ FixTypes.sensorTypeName(type) +")");
        String ret = null;
        // Mode 0 is the single pair registered in the constructor; any other mode falls back to
        // the base class name.
        switch (mode) {
            case 0:
                ret = "OBDLink SX/EX OBD";
                break;
            default:
                ret = super.nameWithModeAndSensorType(mode, type);
                break;
        }
        if (Tracing.isClassEnabled(26) && Tracing.isClassEnabled(44)) Tracing.TRACE(26, 1, "USBOBDSensor::nameWithModeAndSensorType () returns "+ret);
        return ret;
    }

    @Override
    public String deviceIdentifierWithMode(int mode) {
        // The handler's identifier wins; when the handler is gone or returns null, the base class
        // supplies one.
        String ret = obdManager != null ? obdManager.getDeviceIdentifier(mode) : null;
        return ret == null ? super.deviceIdentifierWithMode(mode) : ret;
    }

    @Override
    public boolean isOBDFixed() {
        return false;
    }

    @Override
    public int deviceCountForMode(int mode) {
        // The product is formed in long and then narrowed to int, so a preference value of 3 gives
        // 30.
        return (int) (10L * Globals.getPrefs().CONSTVALUE(25));
    }

    @Override
    public long timCurrentFix() {
        return obdManager.getCurrentFixTime();
    }

    @Override
    public void didConnect() {
        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 0, "call to USBOBDSensor::didConnect ()");

        // A null handler means releaseResources already ran, so the notification is dropped
        // instead of restarting a closed handler. Otherwise the base class handles the connection
        // first, and the parser switch comes before startProcessing.
        if (obdManager != null) {
            super.didConnect();
            obdManager.switchParserIfNeeded(0, false);
            obdManager.startProcessing();
        } else {
            Log.w("WARNING", "didConnect () ignored, probably a race condition during shutdown");
        }

        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 1, "USBOBDSensor::didConnect () returns");
    }

    public USBOBDSensor(SensorsManager sensorsManager, Object configurationPropertiesBlob, Context pContext) {
        super(sensorsManager, configurationPropertiesBlob, pContext);

        directDelivery = false;

        // The base tables are still empty here, so this pair lands in slot 0, numSensorModes
        // becomes 1 and a matched device sets currentMode to 0.
        addConfigurationProperties(1027, 24597);

        // Created after the pair is registered and given the sensor class name and this instance.
        obdManager = new ObdHandler(sensorClassName(), this);
    }

    @Override
    public void postSpeedAndCadenceSensor() {
        Log.e("ERROR", "USBOBDSensor::postSpeedAndCadenceSensor () called but unsupported");
    }

    @Override
    public UUID128 speedAndCadenceSensorUUID() {
        // A fresh default UUID128, since this sensor does not offer speed and cadence.
        return new UUID128();
    }

    @Override
    public void releaseResources() {
        // Base class cleanup runs first; the handler is then closed and the field cleared, so a
        // second call only repeats the base cleanup.
        super.releaseResources();
        if (obdManager != null) {
            obdManager.close();
            obdManager = null;
        }
    }

    @Override
    public void closeAndReconnect(boolean tryReconnect) {
        if (Tracing.isClassEnabled(4)) Tracing.TRACE(4, 0, "call to USBOBDSensor::closeAndReconnect (reconnect: " + tryReconnect + ")");

        // Processing stops before the base class closes the serial connection, so the handler is
        // idle when its byte source goes away.
        obdManager.stopProcessing();
        super.closeAndReconnect(tryReconnect);

        if (Tracing.isClassEnabled(4)) Tracing.TRACE(4, 1, "USBOBDSensor::closeAndReconnect () returns");
    }

    @Override
    public void byteReceived(byte dataByte) {
        // Every byte from the stream goes to the handler; after release, bytes are dropped.
        if (obdManager != null) obdManager.feedByte(dataByte);
    }

    /* State functions */

    @Override
    public OBDFixType currentOBDFix() {
        return obdManager.getCurrentOBDFix();
    }

    @Override
    public int voltage100() {
        return obdManager.getVoltage();
    }

    @Override
    public int catalystTemperature40() {
        return obdManager.getCatalystTemperature();
    }

    @Override
    public int obdSupported() {
        return obdManager.getObdSupported();
    }

    @Override
    public int busType() {
        return obdManager.getBusType();
    }

    @Override
    public int engineType() {
        return obdManager.getEngineType();
    }

    @Override
    public int intakeType() {
        return obdManager.getIntakeType();
    }

    @Override
    public boolean hasBrakingPressure() {
        return obdManager.hasBrakingPressure();
    }

    @Override
    public int brakingRatio100() {
        return obdManager.getBrakingRatio();
    }

    @Override
    public int liter100km10(int mode, short pid) {
        return obdManager.getFuelPer100Km(mode, pid);
    }

    @Override
    public long power1000(int mode, short pid) {
        return obdManager.getPowerWatts(mode, pid);
    }

    @Override
    public int torque10(int mode, short pid) {
        return obdManager.getTorque(mode, pid);
    }

    /* String capabilities */

    @Override
    public String vinString() {
        return obdManager.getVin();
    }

    @Override
    public String svinString() {
        return obdManager.getSvin();
    }

    @Override
    public String pidsAvailableString() {
        return obdManager.getPidsAvailable();
    }

    /* Internal state */

    @Override
    public int numParallelRequests() {
        // Uses currentMode, which USBSensor sets to the index of the matched vendor/product pair
        // while connecting.
        return numParallelRequests(currentMode);
    }

    @Override
    public int numParallelRequests(int mode) {
        return obdManager.getParallelRequestCount(mode);
    }

    /* Overridden functions for channels / format control */

    @Override
    public int updateRate10ForTypeAndSensorType(int type, int mode) {
        // In the cached snapshot model, types 1 and 2 get sampleSatelliteP and every other type
        // five times it; if that constant were 10, type 3 would yield 50. Other cases defer to the
        // base class, passing the second argument on as the mode.
        if (Defines.cachedSnapshotModel()) {
            if (type == 1 || type == 2) {
                return GpsTestConstants.sampleSatelliteP;
            }
            return 5 * GpsTestConstants.sampleSatelliteP;
        }

        return super.updateRate10ForTypeAndSensorType(type, mode);
    }

    @Override
    public SensorInfoBuilder newSensorInformation(int sensorType, int sensorMode) {
        SensorInfoBuilder builder = super.newSensorInformation(sensorType, sensorMode);
        // The handler only adds its description to a builder the base class actually produced; a
        // null is passed through unchanged.
        if (builder != null) {
            builder = obdManager.buildDescription(builder, sensorMode);
        }
        return builder;
    }

    @Override
    public int updateRateScale(int mode) {
        // The same scale of 10 is returned for every mode.
        return 10;
    }
}
