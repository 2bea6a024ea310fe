/*
 * Reads tire data from a Bluetooth LE device whose name matches ZUSTPMS, where each notification
 * on one characteristic carries four 3-byte tire records. receivedNewValue decodes the records,
 * writes each valid one into a TpmsTireTracker under a per-tire identifier, then queues the
 * tracker's fix with the sensors manager as type 6 and posts a notification. The tracker calls
 * back through the PeripheralRegistry methods here, and the calibration and position methods pass
 * straight through to it. Disconnecting clears the tracked tires.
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
import com.obrivik.tripmaster.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import unnamed.SensorInfoBuilder;
import unnamed.TpmsTireTracker;

public class NondaTPMSSensor extends BTLESensor implements TpmsTireTracker.PeripheralRegistry, TPMSSensor {
     private TpmsTireTracker tpmsProcessor;
     /**
      * Counts accepted 12-byte notifications; every tenth one, starting with the first, triggers
      * connectPeripheral.
      */
     int notificationCount;

     public String nameWithModeAndSensorType (int sensorMode, int sensorType) {
          // Only mode 0 with type 0 or 6 is expected; anything else is logged but still gets the
          // same fixed name.
          if (!(sensorMode == 0 && (sensorType == 6 || sensorType == 0))) {
               Log.w("WARNING","unexpected sensor configuration in NondaTPMSSensor");
          }
          return "Nonda ZUS " + StringUtils.LOCSTR(R.string.ls_TTMS);
      }

      public String sensorStatusWithModeAndSensorType (int sensorMode, int sensorType) {
          String result = super.sensorStatusWithModeAndSensorType (sensorMode, sensorType);
          result = tpmsProcessor.appendTireCount (result, sensorMode, sensorType);
          return result;
      }

      public int numPeripherals () {
          return tpmsProcessor.tiresPerPeripheral ();
      }

      public SensorInfoBuilder newSensorInformation (int sensorMode, int sensorType) {
          SensorInfoBuilder result = super.newSensorInformation (sensorMode, sensorType);
          result = tpmsProcessor.writeTireReport (result, sensorMode);
          return result;
      }

    /**
     * Single scan mode: a name regex plus one service whose first characteristic is marked notify
     * and is the only one receivedNewValue decodes.
     */
    private static Vector createScanConfig() {
        Vector cfg = new Vector(1);
        Map ce = new HashMap(2);
        ce.put("nameRegEx", "ZUSTPMS");
        Map so = new HashMap(1);
        Map co0 = new HashMap(1);
        co0.put("uuid", "00001C04-D102-11E1-9B23-000EFB0000A5");
        co0.put("notify", Boolean.valueOf(true));
        Map co1 = new HashMap(1);
        co1.put("uuid", "00001C01-D102-11E1-9B23-000EFB0000A5");
        Vector cos = new Vector(2);
        cos.add(co0);
        cos.add(co1);
        so.put("00001C00-D102-11E1-9B23-000EFB0000A5", cos);
        ce.put("services", so);
        cfg.add(ce);
        return cfg;
    }

    public NondaTPMSSensor(SensorsManager sensorsManager, Object trackingDelegate, Context context) {
        super(sensorsManager, trackingDelegate,context);
        setModes(createScanConfig());
        tpmsProcessor = new TpmsTireTracker (sensorClassName(), this);
    }

    public void receivedNewValue (BluetoothDevice peripheral, byte[] data, BluetoothGattCharacteristic characteristic) {
        final BluetoothDevice _peripheral = peripheral;
        if (Tracing.isClassEnabled(54)) Tracing.TRACE(54, 0,"call to NondaTPMSSensor::peripheral:receivedNewValue:forCharacteristic: ()");
        // Default positions are assigned on every notification, before the characteristic is even
        // checked.
        tpmsProcessor.assignDefaultPositions (peripheral);
        if ((UUID.fromString("00001C04-D102-11E1-9B23-000EFB0000A5")).equals(characteristic.getUuid())) {
            // Twelve bytes hold four records of pressure, temperature and flags bytes; other
            // lengths are only traced.
            if (data.length == 12) {
                if (Tracing.isClassEnabled(54)) {
                    Tracing.TRACE(54, 4, "processing data from Nonda TPMS sensor: " + StringUtils.bytesToHex(data, false));
                }
                boolean fixChanged = false;
                int tireIndex = 0;
                // The counter increments after the test, so this runs on notifications 1, 11, 21
                // and so on.
                if (notificationCount++ % 10 == 0) connectPeripheral (peripheral);
                for (; tireIndex < 4; ++tireIndex) {
                    // A record whose flags byte has bit 0x20 set is skipped, and that tire is not
                    // updated by this notification.
                    if ((data[2 + 3 * tireIndex] & 0x20) == 0) {
                        // Pressure is the raw byte times 3.44, rounded: a raw 70 gives 241, which
                        // the trace prints as 24.1. Temperature subtracts 50 and scales by ten, so
                        // a raw 75 becomes 250. Flag bit 0x10 set reports battery 0, otherwise
                        // 100.
                        int pressure = Math.round ((data[0 + 3 * tireIndex] & 0xff) * 3.44f);
                        short temperature = (short)(((data[(1 + 3 * tireIndex)] & 0xff) - 50) * 10); // temperature in tenths of a degree Celsius
                        int battery = ((data[2 + 3 * tireIndex] & 0x10)) != 0 ? 0 : 100;  // battery percentage, binary
                        final short position = tirePositionCode (tireIndex);
                        if (Tracing.isClassEnabled(54)) {
                            Tracing.TRACE(54, 4, String.format(Locale.ENGLISH, "TPMS tire index: %d, temperature: %.1f \u00b0C, pressure: %.1f bar, battery: %d%%", tireIndex, temperature / 10., pressure / 10., battery));
                        }
                        final int _pressure = pressure;
                        final short _temperature = temperature;
                        final int _battery = battery;
                        // Overwrites position, pressure, battery and a single temperature sample
                        // on the tracker entry for this tire's identifier.
                        tpmsProcessor.updateFix(identifierAt(_peripheral, tireIndex),new TpmsTireTracker.TireFixUpdater() {
                            public int applyUpdate(TPMSFixType.TPMSTireType thisTire) {
                                thisTire.position = position;
                                thisTire.pressure100 = _pressure;
                                thisTire.battery100  = _battery;
                                thisTire.numTemperatures = 1;
                                thisTire.temperatures10[0] = _temperature;
                                return 3;
                            }
                        });
                        fixChanged = true;
                    }
                }

                // The fix is queued and the notification posted once per notification with at
                // least one valid record, not once per tire.
                if (fixChanged) {
                    sensorsManager.queueFixForSensorWithTypeAtTime (tpmsProcessor.getFix(), NondaTPMSSensor.this, 6, Timer.CurrentTicks ());
                    if (Tracing.isClassEnabled(54)) Tracing.TRACE(54, 4,"posting kNotificationTPMSReceived");
                    GPSNotificationCenter.sharedNotificationCenter().postNotifications (1125899906842624L);
                }
            } else if (Tracing.isClassEnabled(54)) Tracing.TRACE(54, 4, "Texys data inconsistent!");
        } else if (Tracing.isClassEnabled(54)) Tracing.TRACE(54, 4,"skipping notification on change...");
        if (Tracing.isClassEnabled(54)) Tracing.TRACE(54, 1,"NondaTPMSSensor::peripheral:receivedNewValue:forCharacteristic: () returns");
    }

    protected void peripheralRssiRead (BluetoothDevice peripheral, int rssi) {
        tpmsProcessor.setTxPowerLevel (peripheral,rssi);
    }

    protected void peripheralWillConnect (BluetoothDevice peripheral) {
        super.peripheralWillConnect(peripheral);
        // Positions are also assigned before connecting, so a device has them before its first
        // notification.
        tpmsProcessor.assignDefaultPositions (peripheral);
    }

    protected void didDisconnect () {
        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26,0,"call to NondaTPMSSensor::didDisconnect ()");
        super.didDisconnect();
        // Base disconnect handling runs first, then every tracked tire is cleared so old readings
        // do not outlive the link.
        tpmsProcessor.clearTires ();
        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26,1,"NondaTPMSSensor::didDisconnect () returns");
    }

    public TPMSFixType currentTPMSFix () {
        return tpmsProcessor.getFix ();
    }

    public TPMSFixType currentSecondaryTPMSFix () {
        return tpmsProcessor.getLegacyFix ();
    }

    public void resetCalibration () {
        tpmsProcessor.resetCalibration ();
    }

    public boolean isCalibrated () {
        return tpmsProcessor.isCalibrated ();
    }

    public void calibrate () {
        tpmsProcessor.calibrate ();
    }

    public void resetTirePositions () {
        tpmsProcessor.resetTirePositions ();
    }

    public boolean isPositionsAssigned () {
        return tpmsProcessor.hasStoredPositions ();
    }

    public void moveTireAtIndexToTirePosition (int index, int newPosition) {
        tpmsProcessor.moveTireAtIndex (index,newPosition);
    }

    /**
     * Builds the device address with the tire index appended, giving four distinct keys per
     * device; an index of 4 or more only logs a warning and still builds a key.
     */
    public String identifierAt (BluetoothDevice peripheral, int tireIndex) {
        if (tireIndex >= peripheralCount()) Log.w("WARNING","unexpected tireIndex");
        return peripheral.getAddress() + tireIndex;
    }

    public int positionForName (String s) {
        return 0;
    }

    public boolean shouldAutoConnect () {
        return true;
    }

    /**
     * Fixed at four, matching the records per notification and the bound checked in identifierAt.
     */
    public int peripheralCount () {
        return 4;
    }

    public int updateRateScale (int sensorMode) {
        return 10;
    }

      public float timeoutSeconds () {
          return 30;
      }

      /**
       * Maps tire indices 0 to 3 onto position codes 2 to 5; any other index yields 0.
       */
      private static short tirePositionCode (int tireIndex) {
        switch (tireIndex) {
            case (0) : return 2;
            case (1) : return 3;
            case (2) : return 4;
            case (3) : return 5;
        }
        return 0;
    }
}
