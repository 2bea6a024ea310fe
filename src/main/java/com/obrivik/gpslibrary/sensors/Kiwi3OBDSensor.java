/*
 * Connects to a Bluetooth LE OBD adapter whose name matches "Kiwi ..", feeds its notification
 * bytes into an ObdHandler decoder, and answers the OBDSensor getters from that decoder. Data
 * comes in through receivedNewValue, is limited to one notify characteristic, and reaches the
 * decoder byte by byte. Requests go out through sendBytes to a second characteristic. The decoder
 * is created in the constructor, started in didConnect after the base connect handling, and closed
 * and nulled in releaseResources, after which incoming bytes are dropped.
 */
package com.obrivik.gpslibrary.sensors;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.UUID128;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import unnamed.MainThreadUtils;
import unnamed.ObdHandler;
import unnamed.SensorInfoBuilder;

public class Kiwi3OBDSensor extends BTLESensor implements BytesStreaming, OBDSensor {
    private ObdHandler obdDecoder;

    /**
     * Builds the single scan mode passed to setModes: a name regular expression plus a services
     * map from one service UUID to two characteristic maps. Only the first characteristic has
     * notify set, and it is the one receivedNewValue accepts; the second is the one sendBytes
     * writes to.
     */
    private static Vector createScanConfig() {
        Vector cfg = new Vector(1);
        Map ce = new HashMap(2);
        ce.put("nameRegEx", "Kiwi ..");
        Map so = new HashMap(1);
        Map co0 = new HashMap(1);
        co0.put("uuid", "CACC07FF-FFFF-4C48-8FAE-A9EF71B75E26");
        co0.put("notify", Boolean.valueOf(true));
        Map co1 = new HashMap(1);
        co1.put("uuid", "1CCE1EA8-BD34-4813-A00A-C76E028FADCB");
        Vector cos = new Vector(2);
        cos.add(co0);
        cos.add(co1);
        so.put("E47C8027-CCA1-4E3B-981F-BDC47ABEB5B5", cos);    // service UUID
        ce.put("services", so);
        cfg.add(ce);
        return cfg;
    }

    public Kiwi3OBDSensor(SensorsManager sensorsManager, Object trackingDelegate, Context context) {
        super(sensorsManager, trackingDelegate, context);
        setModes(createScanConfig());
        obdDecoder = new ObdHandler(sensorClassName(),this);
    }

    public void postSpeedAndCadenceSensor () {
        Log.e("ERROR", "Kiwi3OBDSensor::postSpeedAndCadenceSensor () called but unsupported");
    }

    public UUID128 speedAndCadenceSensorUUID() {
        return new UUID128();
    }

    /**
     * Base resources are released first; the decoder is then closed and set to null, so
     * bytesReceived and byteReceived drop any bytes that still arrive later.
     */
    public void releaseResources() {
        super.releaseResources();
        if (obdDecoder != null) {
            obdDecoder.close();
            obdDecoder = null;
        }
    }

    protected void receivedNewValue(BluetoothDevice peripheral, byte[] data, BluetoothGattCharacteristic characteristic) {
        // Only values from the notify characteristic of the scan config are passed on; other
        // characteristics are ignored.
        if ((UUID.fromString("CACC07FF-FFFF-4C48-8FAE-A9EF71B75E26")).equals(characteristic.getUuid())) {
            int               traceId = this.traceId;
            // Trace class 4 is redirected to class 50 when that class is enabled; the local copy
            // leaves the traceId field unchanged for sendBytes.
            if (traceId == 4 && Tracing.isClassEnabled(50)) traceId = 50;
            if (Tracing.isClassEnabled(traceId)) Tracing.TRACE(traceId, 4,"bytes received: \"" + StringUtils.bytesToHex(data, true) + "\" (" + data.length + ")");
            bytesReceived (data);
        }
    }

    public boolean sendBytes (final byte[] data) {
        boolean success = writeDataToCharacteristicUUID (data,"1CCE1EA8-BD34-4813-A00A-C76E028FADCB", 0);
        if (Tracing.isClassEnabled(traceId)) {
            if (success) Tracing.TRACE(traceId, 4, "bytes sent: \"" + StringUtils.bytesToHex(data, true) + "\""); else Tracing.TRACE(traceId, 4,"bytes could not be sent");
        }
        return success;
    }

    public void sendBytesAfterDelay (final byte[] data, int miliseconds) {
        // Runs sendBytes on the main thread after the given number of milliseconds; the task
        // cannot return a value, so a failed write is only traced as a warning and the caller
        // never learns of it.
        MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
            public void execute() {
                if (!sendBytes(data)) Tracing.TRACEW(4,4,"error from Kiwi3OBDSensor::sendBytes () ignored");
            }
        }, miliseconds);
    }

    public void bytesReceived (byte[] rawBytes) {
        // Bytes are fed one at a time in order, and only while a manager exists, it is not
        // inactive and the decoder is still present; otherwise the whole buffer is discarded.
        if (sensorsManager != null && !sensorsManager.inactive && obdDecoder != null) {
            for (int i = 0; i < rawBytes.length; ++i) {
                obdDecoder.feedByte(rawBytes[i]);
            }
        }
    }

    public void byteReceived (byte rawByte) {
        if (sensorsManager != null && !sensorsManager.inactive && obdDecoder != null) obdDecoder.feedByte(rawByte);
    }

    public boolean hasSpaceAvailable() {
        return connected();
    }

    protected void didConnect() {
        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26,0,"call to Kiwi3OBDSensor::didConnect ()");
        // The base connect handling runs before the decoder starts processing.
        super.didConnect();
        obdDecoder.startProcessing ();
        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26,1,"Kiwi3OBDSensor::didConnect () returns");
    }

    public String nameWithModeAndSensorType(int sensorMode, int sensorType) {
        return "Kiwi 3/4 OBD";
    }

    /**
     * This getter and those below return the decoder's values directly; this class does no unit
     * conversion or calculation of its own.
     */
    public OBDFixType currentOBDFix() {
        return obdDecoder.getCurrentOBDFix();
    }

    public int voltage100 () {
        return obdDecoder.getVoltage ();
    }

    public int catalystTemperature40 () {
        return obdDecoder.getCatalystTemperature ();
    }

    public int obdSupported () {
        return obdDecoder.getObdSupported ();
    }
    public int busType () {
        return obdDecoder.getBusType ();
    }
    public int engineType () {
        return obdDecoder.getEngineType ();
    }
    public int intakeType () {
        return obdDecoder.getIntakeType ();
    }

    public boolean hasBrakingPressure () {
        return obdDecoder.hasBrakingPressure ();
    }
    public int brakingRatio100 () {
        return obdDecoder.getBrakingRatio ();
    }

    public int liter100km10 (int odometer, short temperatureDeg) {
        return obdDecoder.getFuelPer100Km (odometer,temperatureDeg);
    }

    public long power1000 (int speedMPH, short temperatureDeg) {
        return obdDecoder.getPowerWatts (speedMPH,temperatureDeg);
    }

    public int torque10 (int speedMPH, short temperatureDeg) {
        return obdDecoder.getTorque (speedMPH, temperatureDeg);
    }

    public String vinString () {
        return obdDecoder.getVin ();
    }

    public String svinString () {
        return obdDecoder.getSvin ();
    }

    public String pidsAvailableString () {
        return obdDecoder.getPidsAvailable ();
    }

    public boolean isOBDFixed () {
        return false;
    }

    // query number or parallel requests for current mode
    public int numParallelRequests() {
        return numParallelRequests (currentMode);
    }

    public int numParallelRequests(int sensorMode) {
        return obdDecoder.getParallelRequestCount (sensorMode);
    }

    public SensorInfoBuilder newSensorInformation(int sensorMode, int sensorType) {
        SensorInfoBuilder result = super.newSensorInformation(sensorMode, sensorType);
        // Decoder details are added only when the base class produced a builder; a null result
        // passes through unchanged.
        if (result != null) result = obdDecoder.buildDescription (result, sensorMode);
        return result;
    }
}
