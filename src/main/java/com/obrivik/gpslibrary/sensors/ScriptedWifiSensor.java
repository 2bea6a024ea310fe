/*
 * Lets a script run a Wi-Fi sensor. One lazily created ScriptedSensorImpl holds all script state,
 * and almost every GPS, OBD, TPMS, streaming and registry method is forwarded to it. Many getters
 * use the base class's answer when the engine returns null or 0. The script's Wi-Fi configurations
 * become sensor modes at construction. Incoming byte chunks restart an activity timer, and when it
 * expires the sensor closes and reconnects. Peripheral identifiers are made from the tire index
 * alone.
 */
package com.obrivik.gpslibrary.sensors;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.GPSSatellites;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.model.SensorScript;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.model.TPMSFixType;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.UUID128;

import java.io.File;

import unnamed.CountdownTimer;
import unnamed.ScriptedSensorImpl;
import unnamed.SensorInfoBuilder;
import unnamed.TpmsTireTracker;

public class ScriptedWifiSensor extends WifiSensor implements TpmsTireTracker.PeripheralRegistry, BytesStreaming, GPSSensor, OBDSensor, ScriptedSensor, TPMSSensor {

    /**
     * Started again on every bytesReceived chunk. When it expires, it clears itself and calls
     * closeAndReconnect(true). It is null when no countdown is running.
     */
    private CountdownTimer activityTimer;
    /**
     * Stays null until getScriptEngine first runs. Only releaseResources reads the field directly.
     */
    private ScriptedSensorImpl scriptEngine;

    /**
     * Builds the engine on first use with this sensor as its owner and the manager and device from
     * the base class. Later calls return the same instance.
     */
    private ScriptedSensorImpl getScriptEngine(){
        if (scriptEngine == null) {
            scriptEngine = new ScriptedSensorImpl("ScriptedWifiSensor", this);
            scriptEngine.initialize(sensorsManager, device);
        }
        return scriptEngine;
    }

    public ScriptedWifiSensor(SensorsManager manager, Object device, Context context) {
        super(manager, device, context);
        // The script engine started inside Sensor's constructor, before WifiSensor's mode arrays
        // were made, so the script's connections are added now.
        initializeConnectionConfiguration();
    }

    // override

    @Override
    public void initializeConnectionConfiguration() {

        if (Tracing.isClassEnabled(49)) { Tracing.TRACE(49, 0, "call to ScriptedWifiSensor::initializeConnectionConfiguration ()"); }

        // Each Wi-Fi configuration the script reports becomes one sensor mode through
        // addSensorMode, with its hostname, port and network type.
        getScriptEngine().script.luaIterateWifiConfigurations(new SensorScript.IterateWifiConfigurationsListener() {
            public void iterateWifiConfiguration(Sensors.NetworkType networkType, String hostname, String port) {
                addSensorMode(hostname, port, networkType);
            }
        });

        if (Tracing.isClassEnabled(49)) { Tracing.TRACE(49, 1, "ScriptedBTLESensor::initializeConnectionConfiguration ()"); }
    }

    @Override
    public void postSpeedAndCadenceSensor() {
        Log.e("ERROR", "ScriptedWifiSensor::postSpeedAndCadenceSensor () called but unsupported");
    }

    // SPEEDANDCADENCE

    @Override
    public UUID128 speedAndCadenceSensorUUID() {
        // A Wi-Fi sensor has no peripheral address to convert, so a default UUID128 is always
        // returned.
        return new UUID128();
    }

    // OBDSensor
    @Override
    public boolean isOBDFixed() {
        // Answers only from the engine's hasChannel46. There is no base-class fallback.
        return getScriptEngine().hasChannel46();
    }

    // override

    @Override
    public void releaseResources() {
        // Base resources are freed first, then any pending activity timer is cancelled and
        // dropped. The engine is released last, and only if it was ever created.
        super.releaseResources();

        if (activityTimer != null) {
            activityTimer.cancel();
            activityTimer = null;
        }

        if (scriptEngine != null) {
            scriptEngine.release();
        }
    }

    // BytesStream

    @Override
    public void bytesReceived(byte[] bytes) {

        // Each chunk cancels the old timer and starts a new one, so the countdown always runs from
        // the latest chunk.
        if (activityTimer != null) {
            activityTimer.cancel();
        }

        activityTimer = new CountdownTimer(3000L, null, false) {
            @Override
            public void onExpired(Object context) {
                // On expiry the field is cleared first. Then closeAndReconnect(true) stops the
                // engine and lets the base class close and reconnect.
                Tracing.TRACE(26, 0, "call to ScriptedWifiSensor::activityTimerExpired (.)");
                activityTimer = null;
                closeAndReconnect(true);
                Tracing.TRACE(26, 1, "ScriptedWifiSensor::activityTimerExpired (.) returns");
            }
        };

        // The bytes reach the script only after the timer has been reset.
        getScriptEngine().script.luaBytesRead(bytes);
    }

    @Override
    public void byteReceived(byte byt) {
        byte[] bytes = {byt};
        // A single byte is wrapped in a one-element array and passed to the script. This does not
        // restart the activity timer.
        getScriptEngine().script.luaBytesRead(bytes);
    }

    // APPLICATION

    @Override
    public String sensorClassName() {

        String name;

        // With a script loaded, the base name is tagged with the script's file name. For example,
        // a scriptPath ending in obd.lua gives the base name + "[obd.lua]".
        if (getScriptEngine().scriptPath != null) {
            File script = new File(getScriptEngine().scriptPath);
            name = super.sensorClassName() + "[" + script.getName() + "]";
        }
        else {
            name = super.sensorClassName();
        }
        return name;
    }

    public void initTypes() {
        // Types declared by the script win. Only a null result falls back to the base class's
        // initTypes.
        types = getScriptEngine().getSupportedTypes();
        if (types == null) {
            super.initTypes();
        }
    }

    /**
     sensor can be deleted
     */
    public boolean sensorCanBeDeletedForMode(int sensorMode) {
        return getScriptEngine().isFileWritable(sensorMode);
    }

    /**
     delete  sensor
     */
    public void deleteSensorWithMode(int sensorMode) {
        getScriptEngine().deleteFile(sensorMode);
    }

    /**
     sensor can be customized
     */
    public boolean isCustomizableWithMode(int sensorMode) {
        return getScriptEngine().isCustomizable(sensorMode);
    }

    /**
     sensor user visible name
     */
    public String nameWithModeAndSensorType(int sensorMode, int sensorType) {
        // The script's description comes first. A null description means the base class's name is
        // used.
        String  description = getScriptEngine().getSensorDescription(sensorMode, sensorType);
        if (description == null) {
            description = super.nameWithModeAndSensorType(sensorMode, sensorType);
        }
        return description;
    }

    /**
     sensor time of current fix
     */
    public long timCurrentFix() {
        return getScriptEngine().getCurrentFixTime();
    }

    public void didConnect() {
        // The base class runs before the engine here, and the same order holds in didDisconnect
        // and onHeartBeat.
        super.didConnect();
        getScriptEngine().didConnect();
    }

    public void didDisconnect() {
        super.didDisconnect();
        getScriptEngine().didDisconnect();
    }

    protected void onHeartBeat() {
        super.onHeartBeat();
        getScriptEngine().onHeartbeat();
    }

    public int updateRateScale(int sensorMode) {
        // A result of 0 is treated as unset and replaced by the base class's scale for the mode.
        int scale = getScriptEngine().getNormUpdateRate10(sensorMode);
        if (scale == 0) {
            scale = super.updateRateScale(sensorMode);
        }
        return scale;
    }

    public SensorInfoBuilder newSensorInformation(int sensorType, int sensorMode) {

        // When the base builder is null, null is returned and the engine is not asked for
        // descriptions.
        SensorInfoBuilder   informationBuilder = super.newSensorInformation(sensorType, sensorMode);

        if (informationBuilder != null) {
            informationBuilder = getScriptEngine().appendDescriptions(informationBuilder, sensorType, sensorMode);
        }
        return informationBuilder;
    }

    // SCRIPTEDSENSOR INTERFACE

    @Override
    public void queueGPSFix(GPSFixType fix) {
        // This method and the ones below it hand each fix, channel, tire reading, satellite or
        // sentence straight to the engine.
        getScriptEngine().queueGPSFix(fix);
    }

    @Override
    public void queueOBDChannel(int channel, double value) {
        getScriptEngine().queueOBDChannel(channel, value);
    }

    @Override
    public void queueOBDVINChannel(String channel) {
        getScriptEngine().queueOBDVINChannel(channel);
    }

    @Override
    public void finishOBDChannelSet(boolean withVIN) {
        getScriptEngine().finishOBDChannelSet(withVIN);
    }

    @Override
    public void queueTire(TPMSFixType.TPMSTireType tireLocation, int pressure, int temperature, int wheelAcceleration) {
        getScriptEngine().queueTire2(tireLocation, pressure, temperature, wheelAcceleration);
    }

    @Override
    public void setBatteryLevel100(int batteryLevel100) {
        // The level is stored in the engine's scriptFlags field, which defaultUpdateCount returns
        // unchanged.
        getScriptEngine().scriptFlags = batteryLevel100;
    }

    @Override
    public int defaultUpdateCount() {
        return getScriptEngine().scriptFlags;
    }

    @Override
    public void addSatellite(GPSSatellites.GPSSatelliteType satellite) {
        getScriptEngine().addSatellite(satellite);
    }

    @Override
    public void commitSatellitesTracked() {
        getScriptEngine().commitSatellites();
    }

    @Override
    public void reserveSatelliteTracked(int numSatellites) {
        getScriptEngine().reserveSatellite(numSatellites);
    }

    @Override
    public void parseNMEA(byte[] nmeaSentence) {
        getScriptEngine().parseNMEA(nmeaSentence);
    }

    @Override
    public void parseELM327(byte[] sentence) {
        getScriptEngine().parseELM327(sentence);
    }

    // OBDSENSOR INTERFACE

    public int deviceCountForMode(int sensorMode) {
        // A null Integer from the engine falls back to the base count. The result is unboxed on
        // return.
        Integer count = getScriptEngine().getConstValue10ForTypes(types, sensorMode);

        if (count == null) {
            count = super.deviceCountForMode(sensorMode);
        }

        return count;
    }

    public String deviceIdentifierWithMode(int sensorMode) {
        String deviceId = getScriptEngine().getDeviceIdentifier(sensorMode);
        // A null from the engine falls back to the base class's identifier.
        if (deviceId == null) {
            deviceId = super.deviceIdentifierWithMode(sensorMode);
        }
        return deviceId;
    }

    public void closeAndReconnect(boolean isClose) {
        // The engine stops processing before the base class closes or reconnects. This is also the
        // path taken when the activity timer expires.
        getScriptEngine().stopProcessing(isClose);
        super.closeAndReconnect(isClose);
    }

    @Override
    public OBDFixType currentOBDFix() {
        return getScriptEngine().getCurrentOBDFix();
    }


    @Override
    public int voltage100() {
        return getScriptEngine().getVoltage100();
    }

    @Override
    public int catalystTemperature40() {
        return getScriptEngine().getCatalystTemperature40();
    }

    @Override
    public int obdSupported() {
        return getScriptEngine().getOBDSupported();
    }

    @Override
    public int busType() {
        return getScriptEngine().getBusType();
    }

    @Override
    public int engineType() {
        return getScriptEngine().getEngineType();
    }

    @Override
    public int intakeType() {
        return getScriptEngine().getIntakeType();
    }

    @Override
    public boolean hasBrakingPressure() {
        return getScriptEngine().hasBrakingPressure();
    }

    @Override
    public int brakingRatio100() {
        return getScriptEngine().getBrakingRatio100();
    }

    @Override
    public int liter100km10(int rate, short velocity) {
        return getScriptEngine().getLiter100km10(rate, velocity);
    }

    @Override
    public long power1000(int rate, short velocity) {
        return getScriptEngine().getPower1000(rate, velocity);
    }

    @Override
    public int torque10(int rate, short velocity) {
        return getScriptEngine().getTorque10(rate, velocity);
    }

    @Override
    public String vinString() {
        return getScriptEngine().getVinString();
    }

    @Override
    public String svinString() {
        return getScriptEngine().getSVinString();
    }

    @Override
    public String pidsAvailableString() {
        return getScriptEngine().getPidsAvailableString();
    }

    @Override
    public int numParallelRequests() {
        // The no-argument forms of numParallelRequests, sourceName, supportsNMEA and
        // supportsSatellites all use currentMode.
        return numParallelRequests(this.currentMode);
    }

    @Override
    public int numParallelRequests(int sensorMode) {
        return getScriptEngine().getParallelRequestCount(sensorMode);
    }

    // GPSSENSOR INTERFACE

    @Override
    public String sourceName() {
        return sourceNameWithMode(currentMode);
    }

    public String sourceNameWithMode(int sensorMode) {
        return getScriptEngine().getDeviceNamePrefix(sensorMode);
    }

    @Override
    public boolean supportsNMEA() {
        return supportsNMEAWithMode(currentMode);
    }

    @Override
    public boolean supportsNMEAWithMode(int sensorMode) {
        return getScriptEngine().hasGPSData(sensorMode);
    }

    @Override
    public String allReceivedNMEACommands() {
        return getScriptEngine().getNMEASentences();
    }

    @Override
    public String allProcessedNMEACommands() {
        return getScriptEngine().getProcessedNMEASentences();
    }

    @Override
    public int accuracyMethod() {
        return getScriptEngine().getAccuracyMethod();
    }

    @Override
    public boolean hasBytesReceived() {
        return getScriptEngine().hasBytesReceived();
    }

    @Override
    public GPSFixType getCurrentGPSFix() {
        return getScriptEngine().getCurrentGPSFix();
    }

    @Override
    public boolean supportsSatellites() {
        return supportsSatellitesWithMode(currentMode);
    }

    public boolean supportsSatellitesWithMode(int sensorMode) {
        return getScriptEngine().supportsSatellites(sensorMode);
    }

    @Override
    public int getNumSatellites() {
        return getScriptEngine().getNumSatellites();
    }

    @Override
    public GPSSatellites.GPSSatelliteType getSatellite(int index) {
        return getScriptEngine().getSatellite(index);
    }

    @Override
    public boolean satellitesChangedSince(long token) {
        return getScriptEngine().satellitesChangedSince(token);
    }

    // TPMS SENSOR INTERFACE

    @Override
    public void calibrate() {
        // Calibration starts the engine's tire search.
        getScriptEngine().startTireSearch();
    }

    @Override
    public TPMSFixType currentSecondaryTPMSFix() {
        return getScriptEngine().getCurrentTireFix();
    }

    @Override
    public TPMSFixType currentTPMSFix() {
        return getScriptEngine().getTireFix();
    }

    @Override
    public boolean isCalibrated() {
        return  getScriptEngine().isTireSetupComplete();
    }

    @Override
    public boolean isPositionsAssigned() {
        return getScriptEngine().hasTirePairing();
    }

    @Override
    public void moveTireAtIndexToTirePosition(int index, int position) {
        getScriptEngine().swapTires(index, position);
    }

    @Override
    public void resetCalibration() {
        // resetCalibration and resetTirePositions both call resetTirePairing, so here they have
        // the same effect.
        getScriptEngine().resetTirePairing();
    }

    @Override
    public void resetTirePositions() {
        getScriptEngine().resetTirePairing();
    }

    // TRACEABLE

    public String sensorStatusWithModeAndSensorType(int sensorMode, int sensorType) {

        String status = super.sensorStatusWithModeAndSensorType(sensorMode, sensorType);

        // The base status string is passed through the engine's translateName for this mode and
        // type.
        status = getScriptEngine().translateName(status, sensorMode, sensorType);
        return status;
    }

    // TPMSTIRETRACKER.PERIPHERALREGISTRY

    public int numPeripherals() {
        // Reports the engine's tire count. peripheralCount below asks the engine's own
        // peripheralCount instead.
        return getScriptEngine().getNumTires();
    }

    public String peripheralIdentifier(int sensorMode, int tireIndex) {
        // The mode only triggers a warning when it is nonzero. The identifier depends on the tire
        // index alone, so index 2 gives WIFIPERIPHERAL2 in every mode.
        if (sensorMode != 0) {
            Log.w("WARNING", "scripted WiFi sensor with more than one peripheral");
        }
        return "WIFIPERIPHERAL" + tireIndex;
    }

    public float timeoutSeconds() {
        return getScriptEngine().timeoutSeconds();
    }

    public int peripheralCount() {
        return getScriptEngine().peripheralCount();
    }

    @Override
    public String identifierAt(BluetoothDevice peripheral, int position) {
        // This is not used by peripheralIdentifier above. It asks the engine with whatever
        // peripheral the caller passes.
        return getScriptEngine().identifierAt(peripheral, position);
    }

    @Override
    public int positionForName(String peripheralName) {
        return getScriptEngine().positionForName(peripheralName);
    }

    @Override
    public boolean updateConfigurationsForModeAndNotify(int sensorMode, boolean isNotify) {
        // Passes the caller's notify choice through and returns the engine's result.
        return getScriptEngine().updateConfigurationsForMode(sensorMode, isNotify);
    }

    @Override
    public void configurationChangedForMode(int sensorMode) {
        if (Tracing.isClassEnabled(56)) { Tracing.TRACE(56, 0, "call to ScriptedWiFiSensor::configurationChangedForMode: (sensorMode: " + sensorMode + ")"); }
        // Always asks for notification, unlike updateConfigurationsForModeAndNotify, which leaves
        // that choice to the caller.
        getScriptEngine().updateConfigurationsForMode(sensorMode, true);
        if (Tracing.isClassEnabled(56)) { Tracing.TRACE(56, 1, "ScriptedWiFiSensor::configurationChangedForMode: () returns"); }
    }
}
