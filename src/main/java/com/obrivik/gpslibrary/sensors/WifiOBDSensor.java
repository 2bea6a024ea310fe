/*
 * Connects to an OBD adapter over Wi-Fi. It registers fixed host/port modes, plus a custom entry
 * when the scripted-sensors flag is off, and hands the raw byte stream and every OBD value query
 * to an ObdHandler. A background thread listens once on a fixed UDP port for a configuration
 * datagram. When one arrives, the thread rewrites mode 0's address on the main thread and fires a
 * reconnect if the sensor is not connected. In the connection lifecycle, didConnect picks a parser
 * and starts processing, and closeAndReconnect stops processing before the superclass closes.
 * releaseResources stops the listener and closes and clears the handler.
 */
package com.obrivik.gpslibrary.sensors;

import android.content.Context;
import android.util.Log;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.UUID128;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import unnamed.GpsTestConstants;
import unnamed.ObdHandler;
import unnamed.SensorInfoBuilder;
import unnamed.MainThreadUtils;

public class WifiOBDSensor extends WifiSensor implements OBDSensor {
    /**
     * Parser for the incoming OBD byte stream. Set in the constructor and cleared to null by
     * releaseResources; most getters below read it without a null check, so they rely on it still
     * being set.
     */
    private ObdHandler obdAdapter;
    /**
     * The one-shot UDP listener. Non-null means a listener was started and not yet stopped;
     * startHeartbeat creates a new one only when this is null.
     */
    private Thread heartbeatThread;
    /**
     * Published by the listener thread once its socket exists, so that stopHeartbeat can close it
     * and unblock a pending receive.
     */
    private DatagramSocket datagramSocket;
    private static final String primaryPort = "35000";
    private static final String primaryHost = "192.168.0.10";
    private static final String secondaryPort = "23";
    private static final String secondaryHost = "192.168.0.74";
    private static final String tertiaryPort = "23";
    private static final String tertiaryHost = "169.254.1.10";
    private static final String customPortKey = "kCustomOBDWLANPort";
    private static final String customHostKey = "kCustomOBDWLANHost";
    private static final String quaternaryPort = "2000";
    private static final String quaternaryHost = "192.168.0.24";


    public WifiOBDSensor(SensorsManager manager, Object sensorDevice, Context applicationContext) {
        super(manager, sensorDevice, applicationContext);
        this.directDelivery = false;

        // register avalable sensor modes
        addSensorMode(primaryHost, primaryPort, Sensors.NetworkType.NetworkIP);
        // Mode numbers used later in this class follow this order: 0 is the address the heartbeat
        // packet rewrites, and 4 is the customizable entry.
        addSensorMode(secondaryHost, secondaryPort, Sensors.NetworkType.NetworkIP);
        addSensorMode(tertiaryHost, tertiaryPort, Sensors.NetworkType.NetworkIP);
        addSensorMode(quaternaryHost, quaternaryPort, Sensors.NetworkType.NetworkIP);
        if (!Defines.cachedAllScriptedSensors()) {
            addSensorMode(customHostKey, customPortKey, Sensors.NetworkType.NetworkIP);
        }
        // Created before initDevices and the heartbeat start, so byteReceived and didConnect find
        // a handler. Created after the modes are registered.
        obdAdapter = new ObdHandler(sensorClassName(), this);
        initDevices("WifiOBDSensor");
        startHeartbeat(OBDLINKMX_HEARTBEAT_PORT);

    }

    @Override
    public String nameWithModeAndSensorType(int mode, int type) {
        if (Tracing.isClassEnabled(26) && Tracing.isClassEnabled(44)) {
            Tracing.TRACE(26, 0, "call to WifiOBDSensor::nameWithModeAndSensorType (mode: " + mode + ", type: " + FixTypes.sensorTypeName(type) + ")");
        }
        String name;

        switch (mode) {
            case 0: {
                name = "Generic OBD";
                String deviceIdentifier = this.deviceIdentifierWithMode(mode);
                if (deviceIdentifier != null) {
                    if (Tracing.isClassEnabled(4) && Tracing.isClassEnabled(44)) {
                        Tracing.TRACE(4, 4, "checking ambiguous mode for device identifier: " + deviceIdentifier);
                    }
                    // Only mode 0 is refined by what the adapter reports. For example, an
                    // identifier containing "SCANTOOL.NET" yields "OBDLink MX OBD", while a null
                    // identifier leaves "Generic OBD".
                    if (deviceIdentifier.contains("SCANTOOL.NET")) {
                        name = "OBDLink MX OBD";
                    } else if (deviceIdentifier.contains("OBDII to RS232 Interpreter")) {
                        // plain interpreters keep the generic name
                    }
                }
                break;
            }
            case 1: name = "OBDKey / ElmCan-II OBD"; break;
            case 2: name = "OBDLink WLAN OBD"; break;
            case 3: name = "OBD2 4U OBD"; break;
            case 4: name = "Custom WLAN OBD"; break;
            // Modes beyond the five registered here fall back to the superclass naming.
            default: name = super.nameWithModeAndSensorType(mode, type);
        }
        if (Tracing.isClassEnabled(26) && Tracing.isClassEnabled(44)) {
            Tracing.TRACE(26, 1, "WifiOBDSensor::nameWithModeAndSensorType () returns " + name);
        }
        return name;
    }

    @Override
    public String deviceIdentifierWithMode(int mode) {
        // Prefers the handler's identifier. It uses the superclass value when the handler is
        // already released (null) or reports no identifier for this mode.
        String identifier = null;
        if (obdAdapter != null) {
            identifier = obdAdapter.getDeviceIdentifier(mode);
        }
        if (identifier == null) {
            identifier = super.deviceIdentifierWithMode(mode);
        }
        return identifier;
    }

    @Override
    public int deviceCountForMode(int mode) {
        // The result ignores the mode: every mode reports the same count, ten times the stored
        // preference value.
        return Globals.getPrefs().CONSTVALUE(25) * 10;
    }

    @Override
    public long timCurrentFix() {
        return obdAdapter.getCurrentFixTime();
    }

    private void stopHeartbeat() {

        // Only acts when a listener exists, so calling it twice is harmless.
        // DatagramSocket.receive does not respond to interrupt, so closing the socket is what
        // wakes a blocked receive with a SocketException, which run catches and traces.
        if (heartbeatThread != null) {
            heartbeatThread.interrupt();
            heartbeatThread = null;
            if (datagramSocket != null) {
                datagramSocket.close();
                datagramSocket = null;
            }
        }
    }

    private static final int OBDLINKMX_HEARTBEAT_PORT = 55011;
    private void startHeartbeat(final int port) {

        // Guards against a second listener. While one is running or was left set, this call only
        // traces.
        if (heartbeatThread == null) {

            heartbeatThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    if (Tracing.isClassEnabled(4)) {
                        Tracing.TRACE(4, 4, "in heartbeat event handler...");
                    }
                    try {
                        final DatagramSocket socket = new DatagramSocket(port);
                        // Published before the interrupt check, so a stopHeartbeat that runs after
                        // this point can close the socket.
                        datagramSocket = socket;
                        // Covers a stop that arrived before the socket was published. In that case
                        // stopHeartbeat had nothing to close, so the thread closes the socket
                        // itself and exits.
                        if (Thread.currentThread().isInterrupted()) {
                            socket.close();
                            return;
                        }
                        int bufferCount = 110;

                        byte[] buffer = new byte[bufferCount];
                        DatagramPacket datagramPacket = new DatagramPacket(buffer, bufferCount);
                        socket.receive(datagramPacket);
                        int bytesReceived = datagramPacket.getLength();

                        // Only a datagram that fills the whole 110-byte buffer is treated as the
                        // configuration packet. A longer one is truncated to 110 and also passes,
                        // while a 64-byte datagram is traced and ignored.
                        if (bytesReceived >= bufferCount) {
                            if (Tracing.isClassEnabled(4)) {
                                Tracing.TRACE(4, 4, "received OBDLink MX configuration packet: " + datagramPacket);
                            }

                            // Reads the port as a big-endian 16-bit value from bytes 8 and 9. The
                            // 0xFF mask stops sign extension: bytes 0x88 and 0xB8 give 136*256+184
                            // = 35000, where the raw byte 0x88 would be -120.
                            final int portNumber = ((datagramPacket.getData()[8] & 0xFF) << 8) + (datagramPacket.getData()[9] & 0xFF);

                            StringBuffer deviceId = new StringBuffer();

                            // The device ID is read from bytes 60 to 91, one char per byte, and
                            // stops at the first zero byte. A name filling all 32 bytes has no
                            // terminator and is taken whole.
                            for (int i = 0; i < 32; ++i) {
                                int c = datagramPacket.getData()[i+60] & 0xFF;
                                if (c == 0) {
                                    break;
                                }
                                deviceId.append((char)c);
                            }

                            // The host comes from the datagram's sender, not from the packet
                            // contents.
                            final String hostAddress = datagramPacket.getAddress().getHostAddress();

                            if (Tracing.isClassEnabled(4)) {
                                Tracing.TRACE(4, 4, "OBDLink MX deviceID is '" + deviceId
                                        + "' available on " + hostAddress + ":" + portNumber);
                            }
                            // Update the host name and port number
                            MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
                                @Override
                                public void execute() {
                                    Tracing.TRACE(4, 4, "updating OBDLink MX hostname and IP");
                                    // Runs on the main thread, so the mode table and the
                                    // connection state are changed there rather than on the
                                    // listener thread.
                                    setModeAddress(0, hostAddress, String.valueOf(portNumber));
                                    // If we were not connected, it would be a good time to connect now..
                                    if (!connected()) {
                                        if (Tracing.isClassEnabled(4)) {
                                            Tracing.TRACE(4, 4, "immediately firing a reconnect with mode OBDLink MX...");
                                        }
                                        // Clears the current mode before the reconnect timer
                                        // fires. Without a timer, only mode 0's address changes.
                                        currentMode = -1;
                                        if (reconnectTimer != null) {
                                            reconnectTimer.fire();
                                        }
                                    }
                                }
                            });
                        } else {
                            if (Tracing.isClassEnabled(4)) {
                                Tracing.TRACE(4, 4, "OBDLink configuration packet expected but received " + bytesReceived + " bytes only");
                            }
                        }
                        // The listener stops itself after a single datagram, whether or not it was
                        // accepted; no further packets are awaited.
                        stopHeartbeat();
                    } catch (SocketTimeoutException e) {
                        if (Tracing.isClassEnabled(26)) {
                            Tracing.TRACE(26, 4, "OBDLink MX heartbeatSocket timeout occured: " + e.toString());
                        }
                    } catch (SocketException e) {
                        if (Tracing.isClassEnabled(26)) {
                            Tracing.TRACE(26, 4, "timeout or interruption of OBDLink MX heartbeatSocket receive: " + e.toString());
                        }
                    } catch (IOException e) {
                        if (Tracing.isClassEnabled(26)) {
                            Tracing.TRACE(26, 4, "IO problem occured for OBDLink MX heartbeatSocket: " + e.toString());
                        }
                    }
                }
            });
            heartbeatThread.start();
        }
        if (Tracing.isClassEnabled(4)) {
            Tracing.TRACE(4, 4, "created UDP heartbeat socket for OBDLink");
        }
    }

    @Override
    public boolean isSearchingForMode(int mode) {
        // True only for the active mode, while the link is still opening or is connected with the
        // handler still initializing. For example, with currentMode 2, connected and initializing,
        // mode 2 gives true and mode 1 gives false.
        return (mode == currentMode) && (connecting || (connected() && obdAdapter.isInitializing()));
    }

    @Override
    public void didConnect() {
        boolean enabled = Tracing.isClassEnabled(26);
        if (enabled) {
            Tracing.TRACE(26, 0, "call to WifiOBDSensor::didConnect ()");
        }
        // A null handler means releaseResources has already run, so the connect is only logged.
        if (obdAdapter != null) {
            super.didConnect();
            String name = nameForSensorType(3);
            boolean minusit = false;
            if (name.contains("GoPoint")) {
                minusit = true;
            }
            // The parser choice is 1 when the sensor-type-3 name contains "GoPoint", else 0. The
            // second argument is true only for mode 4, the custom entry.
            obdAdapter.switchParserIfNeeded(minusit ? 1 : 0, (currentMode == 4));
            obdAdapter.startProcessing();
        } else {
            Log.w("WARNING", "didConnect () ignored, probably a race condition during shutdown");
        }
        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE(26, 1, "WifiOBDSensor::didConnect () returns");
        }
    }

    @Override
    public boolean isCustomizableWithMode(int mode) {
        boolean yn;
        if (!Defines.cachedAllScriptedSensors()) {
            // With the scripted-sensors flag off, only mode 4, the custom entry registered in the
            // constructor, is customizable.
            yn = mode == 4;
        } else {
            yn = super.isCustomizableWithMode(mode);
        }
        return yn;
    }

    @Override
    public void postSpeedAndCadenceSensor() {
        // shouldn't happen...
        Log.e("ERROR", "WifiOBDSensor::postSpeedAndCadenceSensor () called but unsupported");
    }

    @Override
    public UUID128 speedAndCadenceSensorUUID() {
        // Returns a new default-constructed UUID128 on each call, since this sensor posts no speed
        // and cadence sensor.
        return new UUID128();
    }

    @Override
    public void releaseResources() {
        // The superclass releases first, then the listener stops. The handler is closed and nulled
        // last, after which deviceIdentifierWithMode falls back to the superclass and didConnect
        // skips setup.
        super.releaseResources();
        stopHeartbeat();
        if (obdAdapter != null) {
            obdAdapter.close();
            obdAdapter = null;
        }
    }

    @Override
    public void closeAndReconnect(boolean reconnect) {
        if (Tracing.isClassEnabled(4)) {
            Tracing.TRACE(4, 0, "call to WifiOBDSensor::closeAndReconnect (reconnect: " + reconnect + ")");
        }
        if (obdAdapter != null) {
            // Processing stops before the superclass closes the link, so the handler is idle
            // through the reconnect. The null check lets this run after release.
            obdAdapter.stopProcessing();
        }
        super.closeAndReconnect(reconnect);
        if (Tracing.isClassEnabled(4)) {
            Tracing.TRACE(4, 1, "WifiOBDSensor::closeAndReconnect () returns");
        }
    }

    @Override
    public void byteReceived(byte value) {
        // stick it into the OBD stream handler
        obdAdapter.feedByte(value);
    }

    @Override
    public OBDFixType currentOBDFix() {
        return obdAdapter.getCurrentOBDFix();
    }

    @Override
    public int voltage100() {
        return obdAdapter.getVoltage();
    }

    @Override
    public int catalystTemperature40() {
        return obdAdapter.getCatalystTemperature();
    }

    @Override
    public int obdSupported() {
        return obdAdapter.getObdSupported();
    }

    @Override
    public int busType() {
        return obdAdapter.getBusType();
    }

    @Override
    public int engineType() {
        return obdAdapter.getEngineType();
    }

    @Override
    public int intakeType() {
        return obdAdapter.getIntakeType();
    }

    @Override
    public boolean hasBrakingPressure() {
        return obdAdapter.hasBrakingPressure();
    }

    @Override
    public boolean isOBDFixed() {
        // Always false, whatever the handler holds.
        return false;
    }

    @Override
    public int brakingRatio100() {
        return obdAdapter.getBrakingRatio();
    }

    @Override
    public int liter100km10(int intakeTypeSource, short mafDpf10divisor) {
        return obdAdapter.getFuelPer100Km(intakeTypeSource, mafDpf10divisor);
    }

    @Override
    public long power1000(int intakeTypeSource, short mafDpf10divisor) {
        return obdAdapter.getPowerWatts(intakeTypeSource, mafDpf10divisor);
    }

    @Override
    public int torque10(int intakeTypeSource, short mafDpf10divisor) {
        return obdAdapter.getTorque(intakeTypeSource, mafDpf10divisor);
    }

    @Override
    public String vinString() {
        return obdAdapter.getVin();
    }

    @Override
    public String svinString() {
        return obdAdapter.getSvin();
    }

    @Override
    public String pidsAvailableString() {
        return obdAdapter.getPidsAvailable();
    }

    @Override
    public int numParallelRequests() {
        // Uses whatever mode is current, including -1 just after the heartbeat forces a reconnect.
        return numParallelRequests(currentMode);
    }

    @Override
    public int numParallelRequests(int mode) {
        return obdAdapter.getParallelRequestCount(mode);
    }

    @Override
    public int updateRate10ForTypeAndSensorType(int id, int type) {
        if (Defines.cachedSnapshotModel()) {
            switch (id) {
                case 1:
                case 2:
                    // With the snapshot-model flag on, ids 1 and 2 get the base sample value and
                    // every other id gets five times it. For example, a base of 4 gives 4 and 20.
                    // Otherwise the superclass decides.
                    return GpsTestConstants.sampleSatelliteP*1;
            }
            return GpsTestConstants.sampleSatelliteP*5;
        }
        return super.updateRate10ForTypeAndSensorType(id, type);
    }

    @Override
    public int updateRateScale(int id) {

        // The same scale of 10 for every id.
        return 10;
    }

    @Override
    public SensorInfoBuilder newSensorInformation(int type, int id) {
        SensorInfoBuilder info = super.newSensorInformation(type, id);
        // The handler adds its description only when the superclass produced a builder; a null
        // from the superclass is returned unchanged.
        if (info != null) {
            info = obdAdapter.buildDescription(info, type);
        }
        return info;
    }

}
