/*
 * Turns Bluetooth LE advertisements from tire-pressure sensors into TPMS fixes. The class
 * registers itself as a scan listener with BluetoothScanner. Availability checks and connect calls
 * start the listener or resume scanning, and closing stops it. Each advertisement whose name
 * passes the 12-character, digit-at-index-4 test is split into chunks, and its manufacturer data
 * is decoded into pressure, temperature and battery values. These go into a tire entry of the
 * shared TpmsTireTracker, whose fix is then queued with the sensors manager. The tracker also
 * holds tire positions and calibration, and its tires are cleared on disconnect and when scanning
 * stops.
 */
package com.obrivik.gpslibrary.sensors;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.TPMSFixType;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import unnamed.BluetoothScanner;
import unnamed.DeviceNameHelper;
import unnamed.SensorInfoBuilder;
import unnamed.TpmsTireTracker;

public class VC601TPMSSensor extends Sensor implements BluetoothScanner.ScanListener, TpmsTireTracker.PeripheralRegistry, TPMSSensor
{
    /**
     * Every method shares this one tracker, which holds the tire list, positions, calibration and
     * fix. It gets this object as its peripheral registry, so its callbacks come back to this
     * class's registry methods.
     */
    private TpmsTireTracker tpmsController = new TpmsTireTracker(sensorClassName(), this);

    public VC601TPMSSensor(SensorsManager inManager, Object theObject, Context context)
    {
        super(inManager, theObject, context);
    }

    //******************************************************************
    //			---- Sensor ----
    //******************************************************************

    @Override
    public String nameWithModeAndSensorType(int sensorMode, int sensorType)
    {
        // Only mode 0 with type 6 or 0 is expected; any other combination is logged but still gets
        // the same TPMS label.
        if ((sensorMode != 0) || ((sensorType != 6) && (sensorType != 0)))
            Log.e("ERROR", "unexpected sensor configuration in VC601TPMSSensor");

        return "" + StringUtils.LOCSTR(R.string.ls_TPMS);
    }

    @Override
    public String sensorStatusWithModeAndSensorType (int sensorMode, int sensorType)
    {
        String sensorStatus = super.sensorStatusWithModeAndSensorType(sensorMode, sensorType);

        // The base status text is passed through the tracker, which adds its tire count to it.
        sensorStatus = this.tpmsController.appendTireCount(sensorStatus, sensorMode, sensorType);

        return (sensorStatus);
    }

    @Override
    public boolean enabledWithMode(int sensorMode)
    {
        // Enabled only when the base sensor is enabled for the mode and the app-wide
        // kBTLESensorsEnabled preference is set; either one off disables it.
        return ((super.enabledWithMode(sensorMode) && PoorMansPalmOS.PrefGetAppBooleanPreference("kBTLESensorsEnabled")));
    }

    @Override
    public boolean availableWithMode (int sensorMode)
    {
        boolean available = false;

        if (enabledWithMode(sensorMode))
        {
            // Asking for availability has a side effect: it registers the listener or restarts a
            // stopped scan.
            startScanning();

            // Available only once the tracker holds at least one context; a running scan alone
            // does not count.
            if (this.tpmsController.contextCount() > 0)
                available = true;
        }

        return (available);
    }

    @Override
    public boolean isSearchingForMode(int sensorMode)
    {
        boolean result = super.isSearchingForMode(sensorMode);

        // A running Bluetooth scan counts as searching even when the base class reports that it is
        // not.
        if (BluetoothScanner.isScanning(this))
            result = true;

        return (result);
    }

    //******************************************************************
    //			---- Device control ----
    //******************************************************************

    @Override
    public void connect ()
    {
        if (Tracing.isClassEnabled(26))
            Tracing.TRACE (26, 0, "call to VC601TPMSSensor::connect ()");

        // The timeout is armed before the enabled check, so it runs even when no connection
        // attempt follows.
        startConnectionTimeout();

        if (anyModeEnabled())
            connectAndRetry(false);

        if (Tracing.isClassEnabled(26))
            Tracing.TRACE (26, 1, "VC601TPMSSensor::connect () returns");
    }

    @Override
    public void connectAndRetry(boolean onlyIfNotSuccessful)
    {
        if (Tracing.isClassEnabled(26))
            Tracing.TRACE (26, 0, "call to VC601TPMSSensor::connectAndRetryIfNotSuccessful (reconnect: " + onlyIfNotSuccessful + ")");

        if (anyModeEnabled())
        {
            super.connectAndRetry(onlyIfNotSuccessful);

            // The listener is started only when it is not already scanning, so repeated retries do
            // not start it again while a scan runs.
            if (!BluetoothScanner.isScanning(this))
            {
                BluetoothScanner.startListener(this, this.context);
            }
        }

        if (Tracing.isClassEnabled(26))
            Tracing.TRACE (26, 1, "VC601TPMSSensor::connectAndRetryIfNotSuccessful () returns");
    }

    @Override
    protected void didDisconnect()
    {
        if (Tracing.isClassEnabled(26))
            Tracing.TRACE (26, 0, "call to VC601TPMSSensor::didDisconnect ()");

        super.didDisconnect();

        // The base class handles the disconnect first, then the tracker's tires are cleared;
        // onDeviceFound fills the tracker again from later advertisements.
        this.tpmsController.clearTires();

        if (Tracing.isClassEnabled(26))
            Tracing.TRACE (26, 1, "VC601TPMSSensor::didDisconnect () returns");
    }

    @Override
    public void closeAndReconnect(boolean reconnect)
    {
        if (Tracing.isClassEnabled(26))
            Tracing.TRACE (26, 0, "call to VC601TPMSSensor::closeAndReconnect (reconnect: " + reconnect + ")");

        super.closeAndReconnect(reconnect);

        // stopScan also clears the tires and removes the listener, so the notification below is
        // posted only after both are gone.
        stopScan();

        GPSNotificationCenter.sharedNotificationCenter().postNotifications(562949953421312L);

        if (Tracing.isClassEnabled(26))
            Tracing.TRACE (26, 1, "VC601TPMSSensor::closeAndReconnect () returns");
    }

    //******************************************************************
    //			---- Sensor data ----
    //******************************************************************

    @Override
    public SensorInfoBuilder newSensorInformation (int sensorMode, int sensorType)
    {
        SensorInfoBuilder sensorInfo = super.newSensorInformation(sensorMode, sensorType);
        // The tracker adds its per-tire report for the mode and returns the builder to use, so its
        // return value replaces the local one.
        sensorInfo = this.tpmsController.writeTireReport(sensorInfo, sensorMode);

        return (sensorInfo);
    }

    //******************************************************************
    //			---- Private methods ----
    //******************************************************************

    private void startScanning()
    {
        if (Tracing.isClassEnabled(34))
            Tracing.TRACE (34, 0, "call to VC601TPMSSensor::startScanning ()");

        // A listener that is already registered only has a stopped scan restarted; otherwise the
        // listener is registered from scratch with the context.
        if (BluetoothScanner.isListening(this))
        {
            if (!BluetoothScanner.isScanning(this))
                BluetoothScanner.restartScanning(this);
        }
        else
        {
            BluetoothScanner.startListener(this, this.context);

            if (Tracing.isClassEnabled(34))
                Tracing.TRACE (34, 4, "VC601TPMSSensor.CBCentralManager created...");
        }

        if (Tracing.isClassEnabled(34))
            Tracing.TRACE (34, 1, "VC601TPMSSensor::startScanning () returns");
    }

    private void stopScan()
    {
        if (Tracing.isClassEnabled(34))
            Tracing.TRACE (34, 0, "call to VC601TPMSSensor::stopScan ()");

        if (Tracing.isClassEnabled(34))
            Tracing.TRACE (34, 4, "stopping scan for peripherals...");

        // Tires are cleared before the listener is removed, and the string is passed as the stop
        // reason.
        this.tpmsController.clearTires();

        BluetoothScanner.stopListener(this, "VC601TPMSSensor stopped");

        if (Tracing.isClassEnabled(34))
            Tracing.TRACE (34, 1, "VC601TPMSSensor::stopScan () returns");
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, byte[] scanRecord)
    {
        final String deviceName = DeviceNameHelper.getDeviceName(device);

        if (Tracing.isClassEnabled(34))
        {
            Tracing.TRACE(34, 0, "call to VC601TPMSSensor::centralManager:didDiscoverPeripheral: (aPeripheral: " + device + " [" + deviceName + "])");
        }

        // Accepts only non-null names of exactly 12 characters with a decimal digit at index 4,
        // the same test positionForName uses to pick a tire position.
        if ((deviceName != null) && (deviceName.length() == 12) && deviceName.startsWith("") && (deviceName.charAt(4) >= '0') && (deviceName.charAt(4) <= '9'))
        {
            // Runs for every matching device before its payload is parsed, so the device gets
            // positions even if its data is rejected below.
            this.tpmsController.assignDefaultPositions(device);

            byte[] scanRecordAsBytes = scanRecord;

            Tracing.TRACE(34, 4, "advertisementData: \"" + StringUtils.bytesToHex(scanRecordAsBytes, false) + "\" (" + scanRecordAsBytes.length + ")");

            int i = 0;
            byte[] manufacturerBytes = null;
            byte[] txPowerBytes = null;

            // walk the advertising data chunks: length byte, type byte, payload
            while ((i + 2) < scanRecord.length)
            {
                // The loop needs at least three bytes left. A chunk is a length byte that counts
                // the type byte plus the payload, then the type byte, then length - 1 payload
                // bytes. For example, 02 0A C5 gives type 0x0a with payload C5 and moves i from 0
                // to 3.
                int length = scanRecord[i++] & 0xff;

                // A zero length marks the end of the significant data, so the padding after it is
                // not parsed.
                if (length == 0)
                    break;

                byte type = scanRecord[i++];

                // Stops at a chunk whose declared payload would run past the end of the record, so
                // copyOfRange never pads a truncated chunk.
                if ((i + length - 1) > scanRecord.length)
                    break;

                if (Tracing.isClassEnabled(34))
                {
                    // The traced copy starts two bytes back so that it includes the length and
                    // type bytes.
                    byte[] advertisingDataChunkAsBytes = Arrays.copyOfRange(scanRecord, i - 2, i + length - 1);

                    Tracing.TRACE(34, 4, "advertisingDataChunk: \"" + StringUtils.bytesToHex(advertisingDataChunkAsBytes, false) + "\" (" + advertisingDataChunkAsBytes.length + ")");
                }

                // Only TX power and manufacturer chunks are kept. A later chunk of the same type
                // replaces an earlier one, and every other type is skipped.
                switch (type)
                {
                    case 0x0a:
                        // Type 0x0a is the TX power
                        txPowerBytes = Arrays.copyOfRange(scanRecord, i, i + length - 1);
                        break;

                    case (byte) 0xff:
                        // Type 0xff is the manufacturer data
                        manufacturerBytes = Arrays.copyOfRange(scanRecord, i, i + length - 1);
                        break;
                }

                // i already points past the type byte, so adding length - 1 lands on the next
                // chunk's length byte.
                i += (length - 1);
            }

            // manufacturer data: pressure in bytes 8-11, temperature in bytes 12-15 (little endian), battery level in byte 16

            if ((manufacturerBytes != null) && (manufacturerBytes.length >= 17))
            {
                // Reached only with at least 17 manufacturer bytes, because index 16 is read;
                // shorter or missing data goes to the warning branch.
                byte[] advertisementBytes = manufacturerBytes;

                // Both 32-bit fields are little endian and are divided before the cast to short.
                // Pressure bytes 40 0D 03 00 make 200000, and / 1000 gives 200, traced as 2.00.
                // Temperature bytes C4 09 00 00 make 2500, and / 10 gives 250, traced as 25.0.
                Tracing.TRACE(34, 4, "manufacturerBytes: \"" + StringUtils.bytesToHex(advertisementBytes, false) + "\" (" + advertisementBytes.length + ")");

                // the multi-byte values are read as unsigned bytes

                short pressure100 = (short)(((advertisementBytes[8] & 0xff) + ((advertisementBytes[9] & 0xff) << 8) + ((advertisementBytes[10] & 0xff) << 16) + ((advertisementBytes[11] & 0xff) << 24)) / 1000);
                short temperature10 = (short)(((advertisementBytes[12] & 0xff) + ((advertisementBytes[13] & 0xff) << 8) + ((advertisementBytes[14] & 0xff) << 16) + ((advertisementBytes[15] & 0xff) << 24)) / 10);

                // The battery byte is cast without a mask, so it is sign-extended, unlike the
                // fields above; 0x64 gives 100.
                short battery100 = (short) advertisementBytes[16];

                short txPowerLevel;

                // Without a TX power chunk the level is 0; otherwise the first payload byte is
                // used as a signed value.
                if ((txPowerBytes != null) && (txPowerBytes.length >= 1))
                {
                    txPowerLevel = txPowerBytes[0];
                }
                else
                    txPowerLevel = 0;

                if (Tracing.isClassEnabled(34))
                {
                    Tracing.TRACE(34, 4, String.format(
                            Locale.getDefault(),
                            "",
                            deviceName, (double) pressure100 / 100.0, (double) temperature10 / 10.0, battery100, Units.Voltage100FromLithiumBattery100(battery100) / 100.0, (int) txPowerLevel
                            )
                    );
                }

                // These final copies let the anonymous updater below capture the decoded values.
                final short pressure = pressure100;
                final short battery = battery100;
                final short temperature = temperature10;
                final short txPowerLevelLocal = txPowerLevel;

                // The tire is keyed by the device name, since identifierAt ignores the index. The
                // updater writes pressure, TX power, battery and exactly one temperature into that
                // tire's entry.
                this.tpmsController.updateFix(identifierAt(device,  0), new TpmsTireTracker.TireFixUpdater()
                {
                    @Override
                    public int applyUpdate(TPMSFixType.TPMSTireType tireType)
                    {
                        tireType.pressure100 = pressure;
                        tireType.txPowerLevel = txPowerLevelLocal;
                        tireType.battery100 = battery;
                        tireType.numTemperatures = 1;
                        tireType.temperatures10[0] = temperature;

                        return (3);
                    }
                });

                // The tracker's whole fix, not just this tire, is queued as sensor type 6 with the
                // current tick count. The first valid advertisement also switches the sensor to
                // connected, before the notification is posted.
                this.sensorsManager.queueFixForSensorWithTypeAtTime(this.tpmsController.getFix(), this, 6, Timer.CurrentTicks());

                // notify the sensor state has changed...
                if (!connected)
                    didConnect();

                if (Tracing.isClassEnabled(54))
                    Tracing.TRACE(54, 4, "posting kNotificationTPMSReceived");

                GPSNotificationCenter.sharedNotificationCenter().postNotifications(1125899906842624L);
            }
            else
            {
                if (Tracing.isClassEnabled(34))
                    Tracing.TRACEW(34, 4, "invalid manufacturer data / advertisement");
            }
        }
        else
        {
            if (Tracing.isClassEnabled(34))
                Tracing.TRACE(34, 4, "peripheral not a TPMS device, ignoring it...");
        }

        if (Tracing.isClassEnabled(34))
            Tracing.TRACE(34, 1, "VC601TPMSSensor::centralManager:didDiscoverPeripheral: () returns");
    }

    //******************************************************************
    //			---- TPMS ----
    //******************************************************************

    @Override
    public String getName()
    {
        return sensorClassName();
    }

    @Override
    public TPMSFixType currentTPMSFix ()
    {
        return this.tpmsController.getFix();
    }

    @Override
    public TPMSFixType currentSecondaryTPMSFix ()
    {
        return this.tpmsController.getLegacyFix();
    }

    @Override
    public void resetCalibration()
    {
        this.tpmsController.resetCalibration();
    }

    @Override
    public boolean isCalibrated ()
    {
        return (this.tpmsController.isCalibrated());
    }

    @Override
    public void calibrate()
    {
        this.tpmsController.calibrate();
    }

    @Override
    public int updateRateScale(int sensorMode)
    {
        return (0);
    }

    @Override
    public void resetTirePositions()
    {
        this.tpmsController.resetTirePositions();
    }

    @Override
    public boolean isPositionsAssigned()
    {
        return this.tpmsController.hasStoredPositions();
    }

    @Override
    public boolean external()
    {
        return (true);
    }

    @Override
    public float timeoutSeconds()
    {
        // 60 * 20 = 1200 seconds, i.e. twenty minutes.
        return ((float)(60 * 20));
    }

    @Override
    public void moveTireAtIndexToTirePosition (int sourceTireIndex, int destinationTirePosition)
    {
        this.tpmsController.moveTireAtIndex(sourceTireIndex, destinationTirePosition);
    }

    @Override
    public String identifierAt(BluetoothDevice device, int tireIndex)
    {
        // Only index 0 is expected, since peripheralCount is 1. A larger index is logged but the
        // name is still returned, so every index of one device yields the same identifier.
        if (tireIndex >= peripheralCount())
        {
            Log.w ("WARNING", "unexpected tireIndex");
        }

        return DeviceNameHelper.getDeviceName(device);
    }

    @Override
    public int positionForName(String name)
    {
        // the digit at index 4 of the name is the sensor slot, which determines the tire position

        short position = 0;

        // Same name test as onDeviceFound. Slots 1 to 4 map to positions 2 to 5, while slot 0,
        // slots 5 to 9, or a name that fails the test give 0. For example, a '3' at index 4 gives
        // position 4.
        if ((name != null) && (name.length() == 12) && name.startsWith("") && (name.charAt(4) >= '0') && (name.charAt(4) <= '9'))
        {
            int slot = name.charAt(4) - '0';

            switch (slot)
            {
                case 1:
                    position = 2;
                    break;

                case 2:
                    position = 3;
                    break;

                case 3:
                    position = 4;
                    break;

                case 4:
                    position = 5;
                    break;

                default:
                    position = 0;
                    break;
            }
        }

        return (position);
    }

    @Override
    public int peripheralCount()
    {
        // One peripheral per device; identifierAt checks tire indexes against this count.
        return (1);
    }

    @Override
    public UUID[] getServiceUuids()
    {
        return null;
    }
}
