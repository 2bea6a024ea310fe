/*
 * Reads tire data from Bluetooth LE tire sensors and forwards it to a shared TpmsTireTracker. Each
 * peripheral sends 20-byte notifications on two characteristics. The distance one carries a
 * distance value and the even temperature slots; the battery one carries a battery level and the
 * odd slots. Together they fill 16 temperatures per tire. Calibration, positions and fixes are
 * delegated to tpmsHelper, and this class answers its PeripheralRegistry callbacks, using the
 * Bluetooth address as tire identifier. Only a battery notification queues the fix with the
 * manager.
 */
package com.obrivik.gpslibrary.sensors;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.TPMSFixType;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.UUID128;
import com.obrivik.tripmaster.R;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import unnamed.GeoFileUtils;
import unnamed.SensorInfoBuilder;
import unnamed.TpmsTireTracker;

public class RejsaRubberTracTPMSSensor extends BTLESensor implements TpmsTireTracker.PeripheralRegistry, TPMSSensor {

    /**
     * Owns all tire state; every TPMS getter and calibration call forwards here.
     */
    private TpmsTireTracker tpmsHelper;

    /**
     * Logs a warning for a mode other than 0 or a sensor type other than 6 or 0, but still returns
     * the same name.
     */
    @Override
    public String nameWithModeAndSensorType (int mode, int sensorType) {

        if (mode != 0 || (sensorType != 6 && sensorType != 0)) {
            Log.w("WARNING", "unexpected sensor configuration in RejsaRubberTracTPMSSensor");
        }

        return "RejsaRubberTrac " + StringUtils.LOCSTR(R.string.ls_TTMS);
    }

    /**
     * The superclass status string gets the tire count appended by the helper.
     */
    @Override
    public String sensorStatusWithModeAndSensorType (int mode, int sensorType) {

        String cs = super.sensorStatusWithModeAndSensorType (mode, sensorType);

        return this.tpmsHelper.appendTireCount (cs, mode, sensorType);
    }

    @Override
    public int numPeripherals () { return this.tpmsHelper.tiresPerPeripheral (); }

    @Override
    public SensorInfoBuilder newSensorInformation (int mode, int sensorType) {

        SensorInfoBuilder sensorInfoBuilder =super.newSensorInformation(mode, sensorType);

        return this.tpmsHelper.writeTireReport (sensorInfoBuilder, mode);
    }

    /**
     * These strings are parsed with UUID.fromString in receivedNewValue, so the normalized form
     * must be a full UUID string.
     */
    private static final String serviceUuid = UUID128.normalizeUUIDString("1FF7");
    private static final String distanceCharacteristicUuid = UUID128.normalizeUUIDString("0001");
    private static final String batteryCharacteristicUuid = UUID128.normalizeUUIDString("0002");

    /**
     * Builds one mode entry with a name pattern and one service whose two characteristics both
     * request notifications.
     */
    private static Vector buildTpmsScanFilters() {

        Vector v = new Vector(1);

        v.add(new HashMap(2));
        ((Map) v.elementAt(0)).put("nameRegEx", "RejsaRubber.*");

        Map services = new HashMap(1);

        Vector characteristics = new Vector(2);
        Vector tireCharacteristics = new Vector(3);

        tireCharacteristics.add(distanceCharacteristicUuid);
        tireCharacteristics.add(batteryCharacteristicUuid);

        for (String characteristicUUID : ((Vector<String>) tireCharacteristics)) {
            Map tireCharacteristic = new HashMap(1);
            tireCharacteristic.put("uuid", characteristicUUID);
            tireCharacteristic.put("notify", true);

            characteristics.add(tireCharacteristic);
        }

        services.put(serviceUuid, characteristics);

        ((Map) v.elementAt(0)).put("services", services);

        return v;
    }

    public RejsaRubberTracTPMSSensor(SensorsManager sensorsManager, Object context, Context appContext) {

        super(sensorsManager, context, appContext);

        setModes(buildTpmsScanFilters());
        // Created after setModes, with this object as the registry the helper calls back into.
        this.tpmsHelper = new TpmsTireTracker(this.sensorClassName(), this);
    }

    public boolean allowsMultiplePeripherals () { return true; }

    @Override
    public float timeoutSeconds () { return 30.0f; }

    @Override
    public TPMSFixType currentTPMSFix () { return this.tpmsHelper.getFix (); }

    @Override
    public TPMSFixType currentSecondaryTPMSFix () { return this.tpmsHelper.getLegacyFix(); }

    @Override
    public void resetCalibration () { this.tpmsHelper.resetCalibration (); }

    @Override
    public boolean isCalibrated () { return this.tpmsHelper.isCalibrated (); }

    @Override
    public void calibrate () { this.tpmsHelper.calibrate (); }

    @Override
    public int peripheralCount () { return 1; }

    /**
     * Each index maps to the peripheral's address; an index of 1 or more only logs a warning and
     * returns the same address.
     */
    @Override
    public String identifierAt (BluetoothDevice peripheral, int subSystemIndex) {

        if (subSystemIndex >= this.peripheralCount ())
            Log.w("WARNING", "unexpected tireIndex");

        return peripheral.getAddress();
    }

    @Override
    public int updateRateScale (int mode) { return 50; }

    /**
     * Maps a name prefix to a tire position. The two-letter prefixes and the ones ending in a
     * space do not overlap, and null or unmatched names give 0.
     */
    @Override
    public int positionForName (String localNamd) {

        if (localNamd != null) {
            if (localNamd.startsWith("RejsaRubberFL"))
                return 2;
            else if (localNamd.startsWith("RejsaRubberFR"))
                return 3;
            else if (localNamd.startsWith("RejsaRubberRL"))
                return 4;
            else if (localNamd.startsWith("RejsaRubberRR"))
                return 5;
            else if (localNamd.startsWith("RejsaRubberF "))
                return 6;
            else if (localNamd.startsWith("RejsaRubberR "))
                return 7;
        }

        return 0;
    }

    @Override
    public void resetTirePositions () { this.tpmsHelper.resetTirePositions(); }

    @Override
    public boolean isPositionsAssigned () { return this.tpmsHelper.hasStoredPositions(); }

    @Override
    public void moveTireAtIndexToTirePosition (int index, int newPosition) { this.tpmsHelper.moveTireAtIndex(index, newPosition); }

    /**
     * The superclass disconnect runs before the tires are cleared.
     */
    @Override
    protected void didDisconnect () {

        if (Tracing.isClassEnabled(26))
            Tracing.TRACE(26, 0, "call to RejsaRubberTracTPMSSensor::didDisconnect ()");

        super.didDisconnect();

        this.tpmsHelper.clearTires();

        if (Tracing.isClassEnabled(26))
            Tracing.TRACE(26, 1, "RejsaRubberTracTPMSSensor::didDisconnect () returns");
    }

    /**
     * A single counter shared by all peripherals, advanced only by valid distance notifications.
     * Because it starts at 0, the first notification already triggers a reconnect.
     */
    int notificationCount;

    /**
     * The RSSI reading is passed on as the peripheral's transmit power level.
     */
    @Override
    protected void peripheralRssiRead (BluetoothDevice peripheral, int rssi) {
        this.tpmsHelper.setTxPowerLevel(peripheral, rssi);
    }

    @Override
    protected void peripheralWillConnect (BluetoothDevice peripheral) {

        super.peripheralWillConnect(peripheral);
        // Default positions are assigned before the connection completes, and receivedNewValue
        // repeats this on each notification.
        this.tpmsHelper.assignDefaultPositions(peripheral);
    }

    @Override
    public void receivedNewValue (BluetoothDevice peripheral, final byte[] value, BluetoothGattCharacteristic characteristic) {

        if (Tracing.isClassEnabled(54))
            Tracing.TRACE(54, 0, "call to RejsaRubberTracTPMSSensor::peripheral:receivedNewValue:forCharacteristic: ()");

        this.tpmsHelper.assignDefaultPositions(peripheral);

        boolean didUpdateValue = false;

        // Both branches require exactly 20 bytes; otherwise only a trace is written and no tire
        // data changes.
        if ((UUID.fromString(distanceCharacteristicUuid).equals(characteristic.getUuid()))) {
            if (value.length == 20) {
                if (Tracing.isClassEnabled(54)) {
                    Tracing.TRACE(54, 4, "processing data from RejsaRubberTrac distance and even temperature sensors: " + StringUtils.bytesToHex(value, false));
                }

                // every tenth notification re-confirms the connection to the peripheral
                if (notificationCount++ % 10 == 0) {
                    // Fires on counts 0, 10, 20 and so on, so about one in ten distance
                    // notifications calls connectPeripheral.
                    connectPeripheral(peripheral);
                }

                // updating temperature data
                String tireIdentifier = identifierAt(peripheral, 0);
                this.tpmsHelper.updateFix(tireIdentifier, new TpmsTireTracker.TireFixUpdater() {
                    @Override
                    public int applyUpdate(TPMSFixType.TPMSTireType tire) {

                        // little endian 16 bit values
                        short value1, value2;
                        // A signed little-endian 16-bit value from bytes 2-3; zero keeps the
                        // previous distance.
                        value2 = (short) ((value[2] & 0xff) | ((value[3] & 0xff) << 8));
                        if (value2 != 0) {
                            tire.distance1000 = value2;
                        }

                        tire.numTemperatures = 16;
                        for (int i = 0; i < 16; i += 2) {
                            // Step i reads bytes 4+i and 5+i as a signed little-endian value, so
                            // i=0 uses bytes 4-5 for slot 0 and i=14 uses bytes 18-19 for slot 14.
                            value1 = (short) ((value[5 + i] & 0xff) << 8 | (value[4 + i] & 0xff));
                            tire.temperatures10[i] = value1; // only the even ones (the odd ones belong to the battery level characteristic)
                        }

                        return 1;
                    }
                });
            } else {
                if (Tracing.isClassEnabled(54)) {
                    Tracing.TRACE(54, 4, "RejsaRubberTrac distance and even temperature data inconsistent!");
                }
            }
            didUpdateValue = true;
        } else if ((UUID.fromString(batteryCharacteristicUuid).equals(characteristic.getUuid()))) {
            if (value.length == 20) {
                if (Tracing.isClassEnabled(54)) {
                    Tracing.TRACE(54, 4, "processing data from RejsaRubberTrac battery and odd temperature sensors: " + StringUtils.bytesToHex(value, false));
                }

                // updating temperature data
                String tireIdentifier = identifierAt(peripheral, 0);
                this.tpmsHelper.updateFix(tireIdentifier, new TpmsTireTracker.TireFixUpdater() {
                    @Override
                    public int applyUpdate(TPMSFixType.TPMSTireType tire) {

                        // A zero battery byte leaves the stored level unchanged. The first nonzero
                        // reading is stored directly; later ones are combined with the previous
                        // level through lerp with factor 0.1 and then rounded.
                        if (value[1] != 0) {
                            final double factor = 0.1f;

                            if (tire.battery100 != 0) {
                                tire.battery100 = (int) Math.round(GeoFileUtils.lerp(factor, (double) value[1], (double) tire.battery100));
                            }
                            else {
                                tire.battery100 = value[1];
                            }
                        }

                        short value1;

                        tire.numTemperatures = 16;
                        // The same eight byte pairs go to slots i+1, so i=0 fills slot 1 and i=14
                        // fills slot 15.
                        for (int i = 0; i < 16; i += 2) {
                            value1 = (short) ((value[5 + i] & 0xff) << 8 | (value[4 + i] & 0xff));
                            tire.temperatures10[i + 1] = value1; // only the odd ones (even ones belong to the distance and even temperatures characteristic)
                        }

                        return 2;
                    }
                });

                // Queued as sensor type 6 with the current ticks; distance notifications update
                // the fix but do not queue it.
                sensorsManager.queueFixForSensorWithTypeAtTime(tpmsHelper.getFix(), this, 6, Timer.CurrentTicks());
            } else {
                if (Tracing.isClassEnabled(54)) {
                    Tracing.TRACE(54, 4, "RejsaRubberTrac battery and odd temperature data inconsistent!");
                }
            }
            didUpdateValue = true;
        } else {
            if (Tracing.isClassEnabled(54)) {
                Tracing.TRACE(54, 4, "skipping notification on change...");
            }
        }

        // didUpdateValue is set even when the length check failed, so any notification on either
        // characteristic posts the update.
        if (didUpdateValue) {
            rawUpdatedForSensorType(6);

            if (Tracing.isClassEnabled(54)) {
                Tracing.TRACE(54, 4, "posting kNotificationTPMSReceived");
            }

            GPSNotificationCenter.sharedNotificationCenter().postNotifications(1125899906842624L);
        }

        if (Tracing.isClassEnabled(54))
            Tracing.TRACE(54, 1, "RejsaRubberTracTPMSSensor::peripheral:receivedNewValue:forCharacteristic: () returns");
    }
}
