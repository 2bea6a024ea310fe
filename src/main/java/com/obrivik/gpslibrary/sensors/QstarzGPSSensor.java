/*
 * Turns the byte stream from a Bluetooth LE GNSS receiver into position fixes and satellite lists
 * for the sensors manager. Notifications from the data characteristic go to bytesReceived, which
 * appends them to receiveBuffer and dispatches on the total length: 58 bytes are a fix message; 7,
 * 13 or 19 bytes are a satellite message; 67, 73 or 79 bytes are a fix followed by a satellite
 * message at offset 60. parseFixMessage updates currentFix, queues it with the manager, feeds the
 * acceleration sensor and posts notifications. parseSatelliteMessage fills satellites and commits
 * tracking status. The getters then expose currentFix, lastFixTicks and the satellite table.
 */
package com.obrivik.gpslibrary.sensors;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.Fixes;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.GPSSatellites;
import com.obrivik.gpslibrary.model.TimeAdjuster;
import com.obrivik.gpslibrary.utility.Tracing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import unnamed.DeviceNameHelper;
import unnamed.MainThreadUtils;

public class QstarzGPSSensor extends BTLESensor implements BytesStreaming, GPSSensor {

    /**
     * Builds the single mode entry passed to setModes: a name pattern plus one service holding two
     * characteristics. Only the first characteristic asks for notifications; the second is the one
     * sendBytes writes to.
     */
    private static Vector serviceConfiguration () {

        Vector v = new Vector(1);

        v.add(new HashMap(2));
        ((Map) v.elementAt(0)).put("nameRegEx", "QSTARZ.*");

        Map services = new HashMap(1);

        Map dataNotifyCharacteristic = new HashMap(1);
        dataNotifyCharacteristic.put("uuid", "6E400004-B5A3-F393-E0A9-E50E24DCCA9E");
        dataNotifyCharacteristic.put("notify", true);

        Map readWriteCharacteristic = new HashMap(1);
        readWriteCharacteristic.put("uuid", "6E400002-B5A3-F393-E0A9-E50E24DCCA9E");

        Vector characteristics = new Vector(2);
        characteristics.add(dataNotifyCharacteristic);
        characteristics.add(readWriteCharacteristic);

        services.put("6E400001-B5A3-F393-E0A9-E50E24DCCA9E", characteristics);

        ((Map) v.elementAt(0)).put("services", services);

        return v;
    }

    /**
     * Holds the fix as it was before the latest update, so the acceleration sensor can be
     * calibrated from the pair.
     */
    private GPSFixType previousFix = new GPSFixType();
    private TimeAdjuster timeAdjuster;
    /**
     * Holds the adjusted ticks of the last fix with state 2 or 3; hasBytesReceived and
     * timCurrentFix compare it against the sentinel.
     */
    private long lastFixTicks;
    private int bufferedLength;
    /**
     * Holds the bytes of a message split over several notifications; bufferedLength counts the
     * valid bytes and is reset to 0 after every parse or discard.
     */
    private byte[] receiveBuffer;
    private GPSFixType currentFix;
    private GPSSatellites satellites;
    /**
     * Reused as scratch for every parsed satellite, and satelliteOutput is handed out by
     * getSatellite, so neither is a per-call object.
     */
    private GPSSatellites.GPSSatelliteType currentSatellite = new GPSSatellites.GPSSatelliteType();
    private GPSSatellites.GPSSatelliteType satelliteOutput = new GPSSatellites.GPSSatelliteType();

    public QstarzGPSSensor(SensorsManager sensorsManager, Object context, Context appContext) {

        super(sensorsManager, context, appContext);

        setModes(serviceConfiguration());

        this.timeAdjuster = new TimeAdjuster();
        // 2147483648L marks that no fix ticks are present yet
        this.lastFixTicks = 2147483648L;
        this.bufferedLength = 0;
        this.receiveBuffer = new byte[79]; // large enough for a fix message followed by three satellites
        this.currentFix = new GPSFixType();
        this.satellites = new GPSSatellites();
    }

    /**
     * Releases the superclass first, then resets the time adjustment and the satellite peer.
     */
    @Override
    public void releaseResources () {

        super.releaseResources();
        this.timeAdjuster.reset();
        this.satellites.releasePeer();
    }

    /**
     * Only notifications on the data characteristic are buffered; values from any other
     * characteristic are dropped.
     */
    @Override
    protected void receivedNewValue (BluetoothDevice peripheral, byte[] value, BluetoothGattCharacteristic characteristic) {

        if (UUID.fromString("6E400004-B5A3-F393-E0A9-E50E24DCCA9E").equals(characteristic.getUuid())) {
            if (Tracing.isClassEnabled(this.traceId)) {
                Tracing.TRACE(this.traceId, 4, "bytes received: \"" + StringUtils.bytesToHex(value, true) + "\" (" + value.length + ")");
            }
            bytesReceived(value);
        }
    }

    /**
     * Decodes a 58-byte little-endian fix message starting at data[0]. Bytes 58 and 59 of a
     * combined message are never read, because the satellite part begins at 60.
     */
    private void parseFixMessage (byte[] data) {

        if (Tracing.isClassEnabled(29)) {
            Tracing.TRACE (29, 4, "processing 58 bytes interpreted as DATA");
        }
        switch (data[0]) {
            // The leading byte is the fix state. For 0 or 1, a valid fix is replaced by an empty
            // one. Values other than 0 to 3 change nothing here and only reach
            // rawUpdatedForSensorType.
            case 0: case 1:
                // sensor has no fix
                if (currentFix.hasFix ())
                    currentFix = new GPSFixType();
                GPSNotificationCenter.sharedNotificationCenter().postNotifications(8L);
                break;
            case 2: case 3:
                // The old fix is saved before any field changes, so calibrateWithFixes sees the
                // real before and after.
                this.previousFix.copyFrom(currentFix);

                // State 2 sets positioning to 1 and state 3 sets it to 2.
                if (data[0] == 2)
                    currentFix.positioning = 1;
                else
                    currentFix.positioning = 2;

                currentFix.interpolated = false;
                ByteOrder endianess = ByteOrder.LITTLE_ENDIAN;
                // The unsigned 16-bit value at offsets 2-3 is divided by 10, so a raw value of 250
                // is stored as 25.
                currentFix.recHundredsSeconds = (short)((ByteBuffer.wrap(data, 2, 2).order(endianess).getShort() & 0xffff) / 10);
                // The unsigned 32-bit value at offsets 20-23 gets a fixed offset added. The pair
                // of values is then turned into ticks by timeAdjuster.
                currentFix.recSeconds = (ByteBuffer.wrap(data, 20, 4).order(endianess).getInt() & 0xffffffffL) + 2082844800L;
                this.lastFixTicks = this.timeAdjuster.adjustedCurrentTicks(currentFix.recSeconds, currentFix.recHundredsSeconds);

                // coordinates are sent as degrees * 100 + minutes
                double lat = ByteBuffer.wrap(data, 4, 8).order(endianess).getDouble();
                // A raw latitude of 4807.5 gives deg 48 and min 7.5/60 = 0.125, so 48.125. With
                // -4807.5, the int cast truncates toward zero, giving -48 and -0.125, so -48.125.
                int deg = (int)lat / 100;
                double min = (lat - deg * 100) / 60;
                currentFix.pos.latitude = deg + min;

                double lon = ByteBuffer.wrap(data, 12, 8).order(endianess).getDouble();
                deg = (int)lon / 100;
                min = (lon - deg * 100) / 60;
                currentFix.pos.longitude = deg + min;

                // The floats are scaled by 10 (HDOP by 100) and rounded to integers. A speed of 12.34 becomes
                // 123.
                currentFix.gpsSpeed10 = Math.round(ByteBuffer.wrap(data, 24, 4).order(endianess).getFloat() * 10);
                currentFix.height10 =  Math.round(ByteBuffer.wrap(data, 28, 4).order(endianess).getFloat() * 10);
                currentFix.direction10 = Math.round(ByteBuffer.wrap(data, 32, 4).order(endianess).getFloat() * 10);
                // A raw HDOP of 1.27 becomes 127.
                currentFix.HDOP100 = Math.round(ByteBuffer.wrap(data, 44, 4).order(endianess).getFloat() * 100);
                // The satellite count is a signed byte, so raw values above 127 come out negative.
                currentFix.satellites = data[53];
                // Raw 0 maps to 3 and raw 1 maps to 1; every other value maps to 2, which is also
                // the case that passes true to the accuracy calculation.
                switch (data[54]) {
                    case 0: currentFix.differential = 3; break;
                    case 1: currentFix.differential = 1; break;
                    default: currentFix.differential = 2; break;
                }
                currentFix.accuracy10 = Fixes.calcHorizontalAccuracy10FromHDOP100 (30, currentFix.HDOP100, (currentFix.differential == 2));
                // Byte 55 is passed to setBatteryLevel100 as is.
                setBatteryLevel100(data[55]);

                if (Tracing.isClassEnabled(29)) {
                    Tracing.TRACE (29, 4, "received new fix " + FixTypes.GPSFixToString(currentFix));
                }

                // The fix object itself is queued, not a copy, with sensor type 1 and the adjusted
                // ticks from above.
                sensorsManager.queueFixForSensorWithTypeAtTime(currentFix, this, 1, lastFixTicks);

                boolean valid = currentFix.hasFix();
                // When the fix is not valid, speed 0 is passed instead of the parsed speed.
                if (sensorsManager.accelerationSensor() != null) {
                    sensorsManager.accelerationSensor().calibrateWithFixes(this.previousFix, currentFix, true, valid ? currentFix.gpsSpeed10 : 0);
                }

                // The threshold is 15 in gpsSpeed10 units: a raw speed of 1.6 gives 16 and
                // triggers the call, while 1.5 gives 15 and does not.
                if (currentFix.gpsSpeed10 > 3*5) {
                    Globals.getFixes().getSensors().issueStandingStartSystemTicks();
                }

                if (Tracing.isClassEnabled(29)) {
                    Tracing.TRACE (29, 4, "posting kNotificationGPSReceived");
                }

                GPSNotificationCenter.sharedNotificationCenter().postNotifications(4L);
                break;
        }

        // Runs for every fix state, including values outside 0 to 3.
        rawUpdatedForSensorType(1);
    }

    /**
     * Reads one 6-byte satellite record at start. The ID and signal strength are signed bytes;
     * height and azimuth are unsigned little-endian 16-bit values, so bytes 0x10 0x01 give 16 +
     * 256 = 272.
     */
    private void parseSatellite (byte[] data, int start) {

        this.currentSatellite.nmeaID = data[0 + start];
        this.currentSatellite.height = (data[1 + start] & 0xff) + (data[2 + start] & 0xff) * 256;
        this.currentSatellite.azimut = (data[3 + start] & 0xff) + (data[4 + start] & 0xff) * 256;
        this.currentSatellite.signalStrength = data[5 + start];
        this.satellites.addSatellite(this.currentSatellite);
        // Only a positive signal strength reserves the satellite as tracked; zero or negative
        // values are added to the table but not marked.
        if (this.currentSatellite.signalStrength > 0) {
            this.satellites.reserveSatelliteTracked(this.currentSatellite.nmeaID);
        }
    }

    /**
     * Parses numSatellites records, which sit after the leading byte at offsets start+1, +7 and
     * +13. Records are read before the commit check, so they are included in the commit.
     */
    private void parseSatelliteMessage (byte[] data, int start, int numSatellites) {

        // one leading byte followed by 6 bytes per satellite
        switch (numSatellites) {
            case 3:
                if (Tracing.isClassEnabled(29)) {
                    Tracing.TRACE (29, 4, "processing 19 bytes interpreted as GSV");
                }
                parseSatellite(data, start + 1);
                parseSatellite(data, start + 7);
                parseSatellite(data, start + 13);
                break;
            case 2:
                if (Tracing.isClassEnabled(29)) {
                    Tracing.TRACE (29, 4, "processing 13 bytes interpreted as GSV");
                }
                parseSatellite(data, start + 1);
                parseSatellite(data, start + 7);
                break;
            case 1:
                if (Tracing.isClassEnabled(29)) {
                    Tracing.TRACE (29, 4, "processing 7 bytes interpreted as GSV");
                }
                parseSatellite(data, start + 1);
                break;
            default:
                Log.w ("WARNING", "unexpected number of satellites in Qstarz GSV data");
        }

        // A leading byte equal to 1 commits the tracking marks collected so far; any other value
        // leaves them pending for a later message.
        if (data[start] == 1) {
            this.satellites.commitSatellitesTracked ();

            if (Tracing.isClassEnabled(29)) {
                Tracing.TRACE (29, 4, "committed marked tracking status as we arrived at last serial number...");
            }
        }

        rawUpdatedForSensorType(1);
    }

    /**
     * Writes to the second configured characteristic and traces the hex dump only when the write
     * reports success.
     */
    @Override
    public boolean sendBytes (byte[] data) {

        boolean result = writeDataToCharacteristicUUID(data, "6E400002-B5A3-F393-E0A9-E50E24DCCA9E", 0);

        if (Tracing.isClassEnabled(this.traceId)) {
            if (result) {
                Tracing.TRACE(this.traceId, 4, "bytes sent: \"" + StringUtils.bytesToHex(data, true) + "\"");
            } else {
                Tracing.TRACE(this.traceId, 4, "bytes could not be sent");
            }
        }

        return result;
    }

    /**
     * Schedules sendBytes on the main thread after delay. A failed write is only traced, so the
     * caller never learns the result.
     */
    @Override
    public void sendBytesAfterDelay (final byte[] data, int delay) {

        MainThreadUtils.MainThreadTask task = new MainThreadUtils.MainThreadTask() {
            @Override
            public void execute () {
                boolean result = QstarzGPSSensor.this.sendBytes(data);
                if (!result) {
                    Tracing.TRACEW(QstarzGPSSensor.this.traceId, 4, "error from QstarzGPSSensor::sendBytes () ignored");
                }
            }
        };

        MainThreadUtils.runOnMainThreadDelayed(task, delay);
    }

    /**
     * There is no queue check: space counts as available exactly while connected.
     */
    @Override
    public boolean hasSpaceAvailable () {

        return connected();
    }

    /**
     * Wraps one byte into an array so that single bytes go through the same buffering as chunks.
     */
    @Override
    public void byteReceived(byte value)
    {
        if (this.sensorsManager == null || this.sensorsManager.inactive)
            return;

        byte[] data = new  byte[1];
        data[0] = value;
        bytesReceived (data);
    }

    /**
     * Reassembles messages by total length. For example, chunks of 20, 20 and 18 bytes reach 20
     * and 40 (kept, because each chunk was 20 bytes) and then 58, which is parsed. A 79-byte
     * message arrives as 20, 20, 20 and 19.
     */
    @Override
    public void bytesReceived(byte[] value)
    {

        if (this.sensorsManager == null || this.sensorsManager.inactive)
            return;

        // On overflow, both the buffered bytes and the new chunk are discarded, not just the
        // excess.
        if (this.bufferedLength + value.length > 79) {
            Tracing.TRACE (29, 4, "skipping " + String.valueOf(this.bufferedLength + value.length) + " bytes not aligned to message sizes");
            this.bufferedLength = 0;
            return;
        }

        System.arraycopy(value, 0, receiveBuffer, this.bufferedLength, value.length);
        this.bufferedLength += value.length;

        // Lengths are matched after appending, so 7, 13 or 19 only match when the buffer was empty
        // before a short chunk, or after earlier 20-byte chunks add up to them.
        switch (this.bufferedLength) {
            case 58:
                parseFixMessage(this.receiveBuffer);
                this.bufferedLength = 0;
                break;
            case 67:
                parseFixMessage(this.receiveBuffer);
                parseSatelliteMessage(this.receiveBuffer, 60, 1);
                this.bufferedLength = 0;
                break;
            case 73:
                parseFixMessage(this.receiveBuffer);
                parseSatelliteMessage(this.receiveBuffer, 60, 2);
                this.bufferedLength = 0;
                break;
            case 79:
                parseFixMessage(this.receiveBuffer);
                parseSatelliteMessage (this.receiveBuffer, 60, 3);
                this.bufferedLength = 0;
                break;
            case 7:
                parseSatelliteMessage (this.receiveBuffer, 0, 1);
                this.bufferedLength = 0;
                break;
            case 13:
                parseSatelliteMessage (this.receiveBuffer, 0, 2);
                this.bufferedLength = 0;
                break;
            case 19:
                parseSatelliteMessage (this.receiveBuffer, 0, 3);
                this.bufferedLength = 0;
                break;
            // Any chunk other than 20 bytes that does not land on a known length resets the
            // buffer, so one short chunk resynchronizes the stream.
            default:
                // a 20 byte chunk is part of a longer message, so keep buffering
                if (value.length != 20) {
                    if (Tracing.isClassEnabled(29)) {
                        Tracing.TRACE(29, 4, "skipping " + String.valueOf(this.bufferedLength) + " bytes not aligned to message interpretation");
                    }
                    this.bufferedLength = 0;
                }
        }
    }

    /**
     * Becomes true once a fix with state 2 or 3 has set lastFixTicks, and stays true after the fix
     * is lost.
     */
    @Override
    public boolean hasBytesReceived () {

        return this.lastFixTicks != 2147483648L;
    }

    /**
     * Returns the sentinel while currentFix has no fix, even though lastFixTicks keeps its older
     * value.
     */
    @Override
    public long timCurrentFix () {

        if (this.currentFix.hasFix ())
            return this.lastFixTicks;
        else
            return 2147483648L;
    }

    @Override
    public GPSFixType getCurrentGPSFix () {

        return this.currentFix;
    }

    @Override
    public int accuracyMethod () { return 1; }

    @Override
    public int getNumSatellites () {

        return this.satellites.getNumSatellites ();
    }

    /**
     * The same satelliteOutput instance is returned on every call, after it is passed to
     * satellites.getSatellite for the given index.
     */
    @Override
    public GPSSatellites.GPSSatelliteType getSatellite (int satelliteIndex) {

        this.satellites.getSatellite (satelliteIndex, this.satelliteOutput);

        return this.satelliteOutput;
    }

    @Override
    public boolean satellitesChangedSince (long previousTicks) {

        return this.satellites.changedSince (previousTicks);
    }

    @Override
    public String allReceivedNMEACommands () { return null; }

    @Override
    public String allProcessedNMEACommands () { return null; }

    /**
     * Both support queries return true for any mode.
     */
    public boolean supportsSatellitesWithMode (int mode) {

        return true;
    }

    @Override
    public boolean supportsNMEAWithMode (int mode) {

        return true;
    }

    public String describeMode (int mode) { return "Qstarz BLE";  }

    @Override
    public String sourceName () { return describeMode(this.currentMode); }

    /**
     * Chooses a model label from the connected peripheral's name prefix and ignores mode and
     * sensorType. A null or unknown name gives the generic label.
     */
    @Override
    public String nameWithModeAndSensorType (int mode, int sensorType) {

        String name = DeviceNameHelper.getDeviceName(connectedPeripheral());

        if (name != null) {
            if (name.startsWith("QSTARZ1")) {
                return "Qstarz BL-1000GT GNSS";
            } else if (name.startsWith("QSTARZ2")) {
                return "Qstarz BL-818GT GNSS";
            } else if (name.startsWith("QSTARZ3")) {
                return "Qstarz BL-1000ST GNSS";
            }
        }

        return "Qstarz BLE GNSS";
    }

    @Override
    public boolean supportsNMEA () {

        return supportsNMEAWithMode (this.currentMode);
    }

    @Override
    public boolean supportsSatellites () {

        return supportsSatellitesWithMode (this.currentMode);
    }
}
