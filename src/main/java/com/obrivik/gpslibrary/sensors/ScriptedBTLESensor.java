/*
 * Lets a script run a Bluetooth LE sensor. One lazily created ScriptedSensorImpl holds all script
 * state, and almost every GPS, OBD, TPMS, streaming and registry method is forwarded to it. Many
 * getters use the base class's answer when the engine returns null or 0. Connection setup asks the
 * script for a peripheral name pattern and its service and characteristic UUIDs, and turns them
 * into one mode configuration for setModes. Bluetooth events such as will-connect, connect,
 * disconnect, characteristic values and RSSI reach the script, the last two tagged with the
 * peripheral id from peripheralIdFor. Most lifecycle calls run the base class first and the engine
 * second.
 */
package com.obrivik.gpslibrary.sensors;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.GPSSatellites;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.model.SensorScript;
import com.obrivik.gpslibrary.model.TPMSFixType;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.UUID128;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import unnamed.MainThreadUtils;
import unnamed.ScriptedSensorImpl;
import unnamed.SensorInfoBuilder;
import unnamed.TpmsTireTracker;

public class ScriptedBTLESensor extends BTLESensor implements TpmsTireTracker.PeripheralRegistry, BytesStreaming, GPSSensor, OBDSensor, ScriptedSensor, TPMSSensor {

    /**
     * Stays null until getScriptEngine first runs. Every member except releaseResources reaches it
     * through that getter, so none of them needs its own null check.
     */
    private ScriptedSensorImpl scriptEngine;

    /**
     * Builds the engine on first use, with this sensor as its owner, and initializes it with the
     * sensorsManager and device held by the base class. Later calls return the same instance.
     */
    private ScriptedSensorImpl getScriptEngine(){
        if (scriptEngine == null) {
            scriptEngine = new ScriptedSensorImpl("ScriptedBTLESensor", this);
            scriptEngine.initialize(sensorsManager, device);
        }
        return scriptEngine;
    }

    public ScriptedBTLESensor(SensorsManager manager, Object device, Context context) {
        super(manager, device, context);
    }

    // override

    @Override
    public void initializeConnectionConfiguration() {

        if (Tracing.isClassEnabled(49)) { Tracing.TRACE(49, 0, "call to ScriptedBTLESensor::initializeConnectionConfiguration ()"); }

        // The configuration of one mode. It holds a "nameRegEx" entry and a "services" map from
        // each service UUID to a Vector of characteristic maps.
        final Map<String, Object>  configuration = new HashMap<>(2);
        final Map<String, Object>  services = new HashMap<>(5);

        configuration.put("services", services);

        // The listener's callbacks fill the two maps above. The peripheral callback also copies
        // the script's enabled flag into the engine's isEnabled.
        getScriptEngine().script.luaIterateBTLEConfigurations(new SensorScript.InterateBTLEConfigurationsListener() {
            public void peripheral(String nameRegEx, boolean isEnabled) {
                configuration.put("nameRegEx", nameRegEx);
                getScriptEngine().isEnabled = isEnabled;
            }

            public void iterateCharacteristic(String serviceUuid, String characteristicUuid, boolean isStreamed, boolean isOptional) {
                // Characteristics are grouped by service. The first UUID seen for a service
                // creates its Vector, and later ones append to it. For example, two
                // characteristics c1 and c2 of service S, with c2 streamed, give services = {S:
                // [{uuid: c1}, {uuid: c2, notify: true}]}.
                Vector<Map<String, Object>>  characteristics = (Vector<Map<String, Object>>)services.get(serviceUuid);
                // This local hides the outer configuration. It describes a single characteristic,
                // not the whole mode.
                Map<String, Object> configuration;

                if (characteristics == null) {
                    characteristics = new Vector<>(5);
                    services.put(serviceUuid, characteristics);
                }
                configuration = new HashMap<>(2);
                characteristics.add(configuration);
                configuration.put("uuid", characteristicUuid);
                // The optional and notify keys are added only when their flag is true. A
                // mandatory, non-streamed characteristic carries just its uuid.
                if (isOptional) {
                    configuration.put("optional", true);
                }
                if (isStreamed) {
                    configuration.put("notify", true);
                }
            }
        });

        // The whole script configuration is wrapped as a single entry, so setModes always receives
        // exactly one mode.
        Vector<Map<String, Object>> defaultsConfiguration = new Vector<>(1);
        defaultsConfiguration.add(configuration);
        setModes(defaultsConfiguration);

        if (Tracing.isClassEnabled(49)) { Tracing.TRACE(49, 1, "ScriptedBTLESensor::initializeConnectionConfiguration ()"); }

    }

    @Override
    public void peripheralWillConnect(BluetoothDevice device) {
        // Publishes the device name to the script under module sensor.btle, key peripheralname.
        // This happens before the base class goes on with the connection.
        getScriptEngine().script.registerModuleString("sensor.btle", "peripheralname", device.getName());
        super.peripheralWillConnect(device);
    }

    @Override
    protected void receivedNewValue(BluetoothDevice device, byte[] value, BluetoothGattCharacteristic characteristic) {

        String characteristicUuid = characteristic.getUuid().toString();
        // Each value goes to the script together with the characteristic UUID string and the
        // sending device's peripheral id. Nothing is forwarded while the engine has no script.
        if (characteristic != null && getScriptEngine().script != null) {
            getScriptEngine().script.luaCharacteristicValueChanged(characteristicUuid, value, peripheralIdFor(device));
        }
    }

    @Override
    protected void peripheralRssiRead(BluetoothDevice device, int rssi) {
        // The RSSI is narrowed from int to short for the script, and sent with the same peripheral
        // id as characteristic values.
        getScriptEngine().script.luaRSSIRead((short)rssi, peripheralIdFor(device));
    }

    @Override
    protected void peripheralConnected(BluetoothDevice peripheral) {
        // The base class handles the connection first, and then the engine is told which
        // peripheral connected.
        super.peripheralConnected(peripheral);

        getScriptEngine().didConnectPeripheral(peripheral);
    }

    @Override
    protected void peripheralDisconnected(BluetoothDevice peripheral) {
        // After the base class has handled the disconnect, the engine's didReconnectPeripheral is
        // called with the same peripheral.
        super.peripheralDisconnected(peripheral);

        getScriptEngine().didReconnectPeripheral(peripheral);
    }

    @Override
    public void postSpeedAndCadenceSensor() {
        // post the notification only once
        if (!getScriptEngine().speedAndCadenceSensorPosted) {
            // The flag is set before posting, so a postSpeedAndCadenceSensor() reached again while
            // observers handle the notification does not post a second time.
            getScriptEngine().speedAndCadenceSensorPosted = true;
            GPSNotificationCenter.sharedNotificationCenter().postNotifications(512L);
        }
    }

    // OBDSensor

    @Override
    public boolean isOBDFixed() {
        // Answers only from the engine's hasChannel46. There is no base-class fallback.
        return getScriptEngine().hasChannel46();
    }

    @Override
    public UUID128 speedAndCadenceSensorUUID() {
        // Starts as null and is replaced by a default UUID128 at the end, so callers never get
        // null. The cases are: not yet posted gives the default; posted with no connected
        // peripheral gives the default; posted and connected, where fromMacAddress converts the
        // address, gives that UUID; a conversion that returns null is traced as an error and then
        // gives the default.
        UUID128 uuid = null;

        if (Tracing.isClassEnabled(4)) { Tracing.TRACE(4, 0, "call to ScriptedBTLESensor::speedAndCadenceSensorUUID ()"); }
        // Only after postSpeedAndCadenceSensor() has set speedAndCadenceSensorPosted is a UUID
        // derived from the connected peripheral's MAC address.
        if (getScriptEngine().speedAndCadenceSensorPosted) {
            BluetoothDevice peripheral = connectedPeripheral();
            if (Tracing.isClassEnabled(4)) { Tracing.TRACE(4, 4, "connected peripheral: " + peripheral); }
            if (peripheral != null) {
                if (Tracing.isClassEnabled(4)) { Tracing.TRACE(4, 4, "peripheral address: " + peripheral.getAddress()); }
                uuid = UUID128.fromMacAddress(peripheral.getAddress());
                if (uuid == null) {
                    if (Tracing.isClassEnabled(4)) { Tracing.TRACEE(4, 4, "address cannot be converted to fake UUID"); }
                }
            }
        }
        if (uuid == null) {
            uuid = new UUID128();
        }
        if (Tracing.isClassEnabled(4)) { Tracing.TRACE(4, 1, "ScriptedBTLESensor::speedAndCadenceSensorUUID () returns"); }
        return uuid;
    }

    @Override
    public void releaseResources() {
        // Base resources are freed first. The engine is released only if it was ever created, so
        // teardown never builds one just to release it.
        super.releaseResources();

        if (scriptEngine != null) {
            scriptEngine.release();
        }
    }

    // BytesStream

    @Override
    public void bytesReceived(byte[] bytes) {
        // Stream bytes go straight to the script's reader. byteReceived below wraps a single byte
        // in a one-element array for the same call.
        getScriptEngine().script.luaBytesRead(bytes);
    }

    @Override
    public void byteReceived(byte byt) {
        byte[] bytes = {byt};
        getScriptEngine().script.luaBytesRead(bytes);
    }

    @Override
    public boolean hasSpaceAvailable() {
        Log.e("ERROR", "hasSpaceAvailable:length: not implemented for ScriptedBTLESensor");
        return false;
    }

    @Override
    public boolean sendBytes(final byte[] bytes) {
        // The script does the write, and its boolean result is returned unchanged.
        return getScriptEngine().script.luaWriteBytes(bytes);
    }

    @Override
    public void sendBytesAfterDelay(final byte[] bytes, int milliseconds) {
        // The send runs on the main thread after the given delay. The method returns nothing, so a
        // failed send is only traced as a warning under traceId.
        MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
            @Override
            public void execute() {
                if (sendBytes(bytes) == false) {
                    Tracing.TRACEW(traceId, 4, "error from ScriptedBTLESensor::sendBytes () ignored");
                }
            }
        }, milliseconds);

    }

    // APPLICATION

    @Override
    public String sensorClassName() {

        String name;

        // With a script loaded, the base name is tagged with the script's file name. For example,
        // a scriptPath ending in gps.lua gives the base name + "[gps.lua]". Without a script, the
        // base name is returned alone.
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
        // Whether a mode can be deleted, and its deletion below, are both decided per mode by the
        // engine's file calls.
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

        // The base builder is extended with the script's descriptions. When the base returns null,
        // null is returned and the engine is not asked.
        SensorInfoBuilder   informationBuilder = super.newSensorInformation(sensorType, sensorMode);

        if (informationBuilder != null) {
            informationBuilder = getScriptEngine().appendDescriptions(informationBuilder, sensorType, sensorMode);
        }
        return informationBuilder;
    }

    // SCRIPTEDSENSOR INTERFACE

    @Override
    public void queueGPSFix(GPSFixType fix) {
        // This method and the ones below it hand each GPS fix, OBD channel, VIN, tire reading,
        // satellite or raw sentence straight to the engine.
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
        // Tire readings are passed on to the engine's queueTire2.
        getScriptEngine().queueTire2(tireLocation, pressure, temperature, wheelAcceleration);
    }

    @Override
    public void setBatteryLevel100(int batteryLevel100) {
        // The level is stored in the engine's scriptFlags field. defaultUpdateCount returns that
        // same field, and isFlagSet tests it against zero.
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
        // The engine answers from the current types for this mode. A null Integer falls back to
        // the base count, and the result is unboxed on return.
        Integer count = getScriptEngine().getConstValue10ForTypes(types, sensorMode);

        if (count == null) {
            count = super.deviceCountForMode(sensorMode);
        }

        return count;
    }

    public String deviceIdentifierWithMode(int sensorMode) {
        // A null from the engine falls back to the base class's identifier.
        String deviceId = getScriptEngine().getDeviceIdentifier(sensorMode);
        if (deviceId == null) {
            deviceId = super.deviceIdentifierWithMode(sensorMode);
        }
        return deviceId;
    }

    public void closeAndReconnect(boolean isClose) {
        // The engine stops processing before the base class closes or reconnects. Both receive the
        // same isClose.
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

    public boolean isFlagSet() {
        // True for any nonzero value last stored by setBatteryLevel100.
        return getScriptEngine().scriptFlags != 0;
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
        // A positive sensorMode is used as a peripheral id, while 0 or less means the currently
        // connected peripheral. For example, mode 3 looks up peripheralForId(3).
        BluetoothDevice  peripheral = sensorMode > 0 ? peripheralForId(sensorMode) : connectedPeripheral();
        return getScriptEngine().identifierAt(peripheral, tireIndex);
    }

    public float timeoutSeconds() {
        return getScriptEngine().timeoutSeconds();
    }

    public int peripheralCount() {
        return getScriptEngine().peripheralCount();
    }

    @Override
    public String identifierAt(BluetoothDevice peripheral, int position) {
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
        if (Tracing.isClassEnabled(56)) { Tracing.TRACE(56, 0, "call to ScriptedBTLESensor::configurationChangedForMode: (sensorMode: " + sensorMode + ")"); }
        // Always asks for notification, unlike updateConfigurationsForModeAndNotify, which leaves
        // that choice to the caller.
        getScriptEngine().updateConfigurationsForMode(sensorMode, true);
        if (Tracing.isClassEnabled(56)) { Tracing.TRACE(56, 1, "ScriptedBTLESensor::configurationChangedForMode: () returns"); }
    }
}
