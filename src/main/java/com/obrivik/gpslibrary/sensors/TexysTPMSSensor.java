/*
 * Decodes notifications from a Bluetooth LE sensor whose name matches "INF-BS.*" and feeds them
 * into the TPMS fix machinery. The constructor registers one scan filter and creates a
 * TpmsTireTracker, which holds the fix, tire positions and calibration; most TPMSSensor methods
 * just forward to it. receivedNewValue checks the characteristic and the packet length, parses
 * big-endian fields, updates the single tire through the tracker, queues the fix with the sensors
 * manager and posts a notification. A disconnect clears the tracker's tires.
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
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import unnamed.GeoFileUtils;
import unnamed.SensorInfoBuilder;
import unnamed.TpmsTireTracker;

/**
 * The class passes itself to the tracker as its PeripheralRegistry, supplying positionForName,
 * identifierAt and peripheralCount.
 */
public class TexysTPMSSensor extends BTLESensor implements TpmsTireTracker.PeripheralRegistry, TPMSSensor {

    private TpmsTireTracker decoder;

    @Override
    public String nameWithModeAndSensorType(int mode, int sensorType) {
        // Only mode 0 with sensor type 0 or 6 is expected; any other combination only logs a
        // warning and gets the same name.
        if ((mode != 0) || (sensorType != 6 && sensorType != 0)) {
            Log.w("WARNING", "unexpected sensor configuration in TexysTPMSSensor");
        }
        return "Texys INF-BS " + StringUtils.LOCSTR(R.string.ls_TTMS);
    }

    @Override
    public String sensorStatusWithModeAndSensorType(int mode, int sensorType) {
        String result = super.sensorStatusWithModeAndSensorType(mode, sensorType);
        result = decoder.appendTireCount(result, mode, sensorType);
        return result;
    }

    @Override
    public int numPeripherals() {
        // Reports the tracker's tiresPerPeripheral, while peripheralCount is fixed at 1.
        return decoder.tiresPerPeripheral();
    }

    @Override
    public SensorInfoBuilder newSensorInformation(int mode, int sensorType) {
        SensorInfoBuilder info = super.newSensorInformation(mode, sensorType);
        info = decoder.writeTireReport(info,mode);
        return info;
    }

    @Override
    public int peripheralCount() {
        return 1;
    }

    @Override
    public float timeoutSeconds() { return 30; }

    @Override
    public boolean shouldAutoConnect() {return true;}


    /**
     * Builds one filter entry: a name regex plus a services map from the service UUID to a list
     * holding one characteristic descriptor marked notify. That characteristic UUID must match the
     * one receivedNewValue compares against, or every packet is skipped.
     */
    private static Vector buildScanFilters() {
        Vector filters = new Vector(1);
        filters.add(new HashMap(2));
        ((Map)filters.elementAt(0)).put("nameRegEx", "INF-BS.*");
        Map services = new HashMap(1);
        Map characteristics = new HashMap(1);
        characteristics.put("uuid", "F0001132-0451-4000-B000-000000000000");
        characteristics.put("notify", Boolean.TRUE);
        Vector characteristicArray = new Vector(2);
        characteristicArray.add(characteristics);
        services.put("F0001130-0451-4000-B000-000000000000", characteristicArray);
        ((Map)filters.elementAt(0)).put("services", services);
        return filters;
    }

    @Override
    public int updateRateScale(int mode) {
        // 0.9f * 100 evaluates to 90.
        return (int) (0.9f*100);
    }

    public TexysTPMSSensor(SensorsManager sensorsManager, Object user, Context context) {
        super(sensorsManager, user, context);
        setModes(buildScanFilters());

        decoder = new TpmsTireTracker(sensorClassName(), this);
    }

    /**
     * Every name maps to position 0.
     */
    @Override
    public int positionForName(String name) {
        return 0;
    }
    /**
     * Uses the device address whatever tireIndex is; an index of 1 or more only logs a warning.
     */
    @Override
    public String identifierAt(BluetoothDevice device, int tireIndex) {
        if (tireIndex >= peripheralCount())
            Log.w("WARNING", "unexpected tireIndex");
        return device.getAddress();
    }

    int packetCount;
    @Override
    public void receivedNewValue(BluetoothDevice peripheral, final byte[] value, BluetoothGattCharacteristic characteristic) {
        if (Tracing.isClassEnabled(54)) {
            Tracing.TRACE(54, 0, "call to TexysTPMSSensor::peripheral:receivedNewValue:forCharacteristic: ()");
        }
        // Runs for every notification before any check, so default positions are assigned even
        // when the packet is then ignored.
        decoder.assignDefaultPositions(peripheral);

        if (UUID.fromString("F0001132-0451-4000-B000-000000000000").equals(characteristic.getUuid())) {
            // A packet of any other length is traced as inconsistent and dropped.
            if (value.length == 20) {
                if (Tracing.isClassEnabled(54))
                    Tracing.TRACE(54, 4, "processing data from Texys temperature sensor: " + StringUtils.bytesToHex(value, false));

                // big-endian 16-bit values: target temperature, ambient temperature, battery voltage
                short targetTemperature = (short) ((value[1] & 0xFF) | ((value[0] & 0xFF) << 8));
                // Parsed as signed 16-bit values: bytes 0x00 0xFA give 250, traced as 25.0 °C, and
                // 0xFF 0x9C give -100, traced as -10.0 °C.
                short backgroundTemperature = (short) ((value[3] & 0xFF) | ((value[2] & 0xFF) << 8));
                // For example, 0x01 0x4A gives 330, traced as 3.30 V.
                short batteryVoltage100 = (short) ((value[5] & 0xFF) | ((value[4] & 0xFF) << 8));

                // Because of the post-increment, the first accepted packet (count 0) calls
                // connectPeripheral, then the 11th, the 21st and so on.
                if ((packetCount++ % 10) == 0)
                    connectPeripheral(peripheral);

                if (Tracing.isClassEnabled(54))
                    Tracing.TRACE(54, 4,
                            String.format(Locale.ENGLISH, "TPMS ambientTemperature: %.1f °C targetTemperature: %.1f °C, batteryVoltage100: %.2fV", backgroundTemperature / 10.0, targetTemperature / 10.0, batteryVoltage100 / 100.0));
                final short finalTargetTemperature = targetTemperature;
                // The updater edits the tire record the tracker keys by this peripheral's address.
                // It overwrites the temperature and adjusts the battery before the fix is queued
                // below.
                decoder.updateFix(identifierAt(peripheral, 0), new TpmsTireTracker.TireFixUpdater() {
                    @Override
                    public int applyUpdate(TPMSFixType.TPMSTireType tire) {
                        // update the battery percentage
                        int oldBattery = tire.battery100;
                        int newBattery = Units.Battery100FromLithiumVoltage100(batteryVoltage100);
                        // A zero result from the voltage conversion leaves the stored battery
                        // unchanged. A stored 0 counts as no earlier reading, so the first nonzero
                        // value is taken directly; later values are blended through lerp with
                        // factor 0.05 instead of replacing the old one.
                        if (newBattery != 0) {
                            if (oldBattery != 0) // smooth battery value
                                tire.battery100 = (int)Math.round(GeoFileUtils.lerp(0.05f, newBattery, oldBattery));
                            else
                                tire.battery100 = newBattery;
                        }
                        // update the temperature
                        tire.numTemperatures = 1;
                        // Stores the raw value in tenths of a degree, for example 300 for 30.0 °C,
                        // as the only temperature entry.
                        tire.temperatures10[0] = finalTargetTemperature;

                        return 3;
                    }
                });
                // Queued after the update so the manager receives the changed fix. It uses type 6,
                // the sensor type nameWithModeAndSensorType accepts, stamped with the current
                // ticks.
                sensorsManager.queueFixForSensorWithTypeAtTime(decoder.getFix(), this, 6, Timer.CurrentTicks());
                if (Tracing.isClassEnabled(54)) {
                    Tracing.TRACE(54, 4, "posting kNotificationTPMSReceived");
                }
                // Posts the notification that the trace above calls kNotificationTPMSReceived.
                GPSNotificationCenter.sharedNotificationCenter().postNotifications(1125899906842624L);

            } else {
                if (Tracing.isClassEnabled(54))
                    Tracing.TRACE(54, 4, "Texys data inconsistent!");
            }
        } else {
            // Notifications from any other characteristic are ignored, although default positions
            // were already assigned above.
            if (Tracing.isClassEnabled(54))
                Tracing.TRACE(54, 4, "skipping notification on change...");
        }
        if (Tracing.isClassEnabled(54)) {
            Tracing.TRACE(54, 1, "TexysTPMSSensor::peripheral:receivedNewValue:forCharacteristic: () returns");
        }
    }

    @Override
    protected void peripheralRssiRead(BluetoothDevice peripheral, int rssi) {
        // Hands each RSSI reading to the tracker's setTxPowerLevel.
        decoder.setTxPowerLevel(peripheral, rssi);
    }

    @Override
    protected void peripheralWillConnect(BluetoothDevice peripheral) {
        super.peripheralWillConnect(peripheral);

        // Runs after the superclass hook, so positions exist before any value arrives on the new
        // connection.
        decoder.assignDefaultPositions(peripheral);
    }

    @Override
    protected void didDisconnect() {
        if (Tracing.isClassEnabled(26))
            Tracing.TRACE(26, 0,
                    "call to TexysTPMSSensor::didDisconnect ()");
        super.didDisconnect();
        // Clears the tracker's tires only after the superclass has handled the disconnect.
        decoder.clearTires();
        if (Tracing.isClassEnabled(26))
            Tracing.TRACE(26, 1,
                    "TexysTPMSSensor::didDisconnect () returns");

    }

    @Override
    public TPMSFixType currentTPMSFix() {
        return decoder.getFix();
    }

    @Override
    public TPMSFixType currentSecondaryTPMSFix() {
        // The secondary fix is the tracker's legacy fix.
        return decoder.getLegacyFix();
    }

    @Override
    public void resetCalibration() {
        decoder.resetCalibration();
    }

    @Override
    public boolean isCalibrated() { // TPMSSensor method
        return decoder.isCalibrated();
    }

    @Override
    public void calibrate() {
        decoder.calibrate();
    }

    @Override
    public void resetTirePositions() {
        decoder.resetTirePositions();
    }

    @Override
    public boolean isPositionsAssigned() {
        // Reports whether the tracker has stored positions.
        return decoder.hasStoredPositions();
    }

    @Override
    public void moveTireAtIndexToTirePosition(int from, int to) {
        decoder.moveTireAtIndex(from, to);
    }

}
