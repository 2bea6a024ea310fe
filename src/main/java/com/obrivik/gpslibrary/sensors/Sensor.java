/*
 * Provides the shared connection lifecycle for sensor objects: enabling through stored
 * preferences, connecting, repeated reconnect attempts, an optional connection timeout, a
 * heartbeat while connected, and update-rate bookkeeping that feeds the status text. Subclasses
 * report progress by calling didConnect and didDisconnect on the main thread, and override the
 * mode, device and rate hooks. connect, connectAndRetry and closeAndReconnect drive the timers and
 * schedule a deferred reset of the rate counters. State changes are announced through the shared
 * GPSNotificationCenter, both as a general notification and as one for each sensor type the object
 * reports. Owners must call releaseResources before the object is dropped; it stops the timers and
 * releases the native peers held by counters and configurations.
 */
package com.obrivik.gpslibrary.sensors;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.SensorConfiguration;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.UpdateCounter;
import com.obrivik.tripmaster.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import unnamed.CountdownTimer;
import unnamed.DelayedExecutor;
import unnamed.SensorInfoBuilder;

/**
 Base class of all sensors.
 */
public class Sensor implements GPSNotificationCenter.GPSNotificationListener, AnySensor {
    static {
        // The native library has to be loaded before the native initIDs can be bound and called.
        GPSLibrary.loadLibrary();
        initIDs();
    }

    /**
     * Set only by releaseResources, so finalize can log when the release step was skipped.
     */
    private boolean released = false;

    /**
     * Index of the mode in use; in this class only this mode can report connected, and the status
     * and rate helpers default to it.
     */
    public int currentMode;
    public int traceId;
    public boolean connected;
    /**
     * Type codes filled by initTypes from the interfaces the object implements; hasType and
     * postSourceChangeNotifications read it.
     */
    public int types[];
    public CountdownTimer reconnectTimer;
    public SensorsManager sensorsManager;

    protected Object device;
    protected Context context;
    /**
     * Set when the connection timeout fires and cleared by startConnectionTimeout; while set,
     * enabledWithMode returns false unless the sensor has connected at least once.
     */
    protected boolean disabledUntilConnect;
    protected boolean hasConnected;
    protected Map updateCounters;
    protected final String statusNotAvailable = "Not Available";
    protected final String statusSearching = "Searching...";
    protected final String statusConnected = "Connected";
    protected Map initializationSequences;
    private CountdownTimer connectionTimeoutTimer;
    private CountdownTimer heartBeatTimer;
    /**
     * Kept after the timer stops, so each didConnect restarts the heartbeat with the last
     * requested period.
     */
    private double heartBeatSeconds;
    private boolean everEnabled;
    /**
     * Reset to the constructor's starting value on every disconnect and set to the current ticks
     * in didConnect; timeSinceConnect measures from it.
     */
    private long connectTicks;
    protected int connectCount;
    /**
     * Maps a boxed mode number to its SensorConfiguration; it is created lazily and set back to
     * null when it empties or is released.
     */
    private Map configurations = null;

    private static native void initIDs();

    public Sensor(SensorsManager sensorsManager, Object device, Context context) {
        this.sensorsManager = sensorsManager;
        this.context = context;
        this.device = device;
        // initTypes runs right after this and overwrites the trace id for most sensor kinds, so
        // the picked value survives only when no branch there assigns one.
        this.traceId = Tracing.pickSensorTrace(this);
        this.initTypes();
        this.connectCount = 0;
        this.connectTicks = 2147483648L;
        // This runs inside the base constructor, before any subclass constructor body, so an
        // override sees subclass fields still unset.
        this.onStateChanged();
        // onEvent tests the same bit that is registered here, so a matching notification reruns
        // onStateChanged.
        GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(2199023255552L, this);
    }

    /**
     * Release all resources associated with this sensor.
     */
    public void releaseResources() {
        if (Tracing.isClassEnabled(this.traceId)) {
            Tracing.TRACE(this.traceId, 4, getClass().getSimpleName() + "::releaseRessources ()");
        }
        // Flags the release for finalize; the notification listener stays registered until
        // finalize runs.
        this.released = true;

        if (this.heartBeatTimer != null) {
            this.heartBeatTimer.invalidate();
            this.heartBeatTimer = null;
        }

        this.releaseUpdateCounters();

        if (this.connectionTimeoutTimer != null) {
            this.connectionTimeoutTimer.invalidate();
            this.connectionTimeoutTimer = null;
        }

        // Runs after the connection timeout timer is dropped, so nothing remaining can restart the
        // reconnect timer.
        this.cancelReconnect();

        this.releaseConfigurations();
    }

    @Override
    public void finalize() {
        // The notification listener is only dropped here, whether or not releaseResources ran
        // first.
        if (!released) {
            Log.e("ERROR", "releaseRessources () must be called before finalizing " + this.sensorClassName());
        }
        GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(2199023255552L, this);
        this.setReconnect(false);
    }

    public void initTypes() {
        // Scratch array sized for every branch below; it is copied into an exact-length array at
        // the end.
        int types[] = new int[7];
        int numTypes = 0;

        // The checks run in a fixed order and are not exclusive, so an object implementing several
        // interfaces gets several codes; its trace id comes from the last matching branch that
        // sets one, and VideoSensor sets none.
        if (this instanceof OBDSensor) {
            types[numTypes++] = 3;
            this.traceId = 4;
        }
        if (this instanceof GPSSensor) {
            types[numTypes++] = 1;
            this.traceId = 29;
        }
        if (this instanceof AccelerationSensor) {
            types[numTypes++] = 2;
            this.traceId = 30;
        }
        if (this instanceof EnvironmentSensor) {
            types[numTypes++] = 5;
            this.traceId = 37;
        }
        if (this instanceof VideoSensor) {
            types[numTypes++] = 4;
        }
        if (this instanceof TPMSSensor) {
            types[numTypes++] = 6;
            this.traceId = 54;
        }
        // With no match the array ends up empty, so hasType returns false for every type and no
        // type notifications are posted.
        if (numTypes == 0) {
            Log.e("ERROR", "sensor " + this + " has no types defined!");
        }

        this.types = new int[numTypes];
        for (int index = 0; index < numTypes; index++) {
            this.types[index] = types[index];
        }
    }

    @Override
    public void onEvent(long type, Object object) {
        // Other bits set in the mask are ignored.
        if ((type & 0x20000000000L) != 0) {
            this.onStateChanged();
        }
    }

    public boolean hasType(int sensorType) {
        if (this.types != null) {
            for (int index = 0; index < this.types.length; index++) {
                if (this.types[index] == sensorType) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void postSourceChangeNotifications() {
        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE(26, 4, "Sensor::postAnySourceChange () posts sensor type change notifications");
        }
        // Walks the types from last to first and posts one notification for each type. Types
        // without a case here, including 4, only log.
        for (int index = this.types.length; index > 0;) {
            --index;
            int sensorType = this.types[index];

            switch (sensorType) {
                case 1:
                    GPSNotificationCenter.sharedNotificationCenter().postNotifications(1L);
                    break;

                case 2:
                    GPSNotificationCenter.sharedNotificationCenter().postNotifications(32768L);
                    break;

                case 3:
                    GPSNotificationCenter.sharedNotificationCenter().postNotifications(4096L);
                    break;

                case 5:
                    GPSNotificationCenter.sharedNotificationCenter().postNotifications(70368744177664L);
                    break;

                case 6:
                    GPSNotificationCenter.sharedNotificationCenter().postNotifications(562949953421312L);
                    break;

                default:
                    Log.e("ERROR", "missing notification for unknown sensor type");
            }
        }
    }

    public String sensorClassName() {
        return this.getClass().getSimpleName();
    }

    public String nameForSensorType(int sensorType) {
        return this.nameWithModeAndSensorType(this.currentMode, sensorType);
    }

    /**
     * In this class connectedWithMode matches only currentMode, so the loop reduces to the
     * connected flag unless a subclass overrides connectedWithMode.
     */
    @Override
    public boolean connected() {
        for (int index = 0; index < this.numSensorModes(); index++) {
            if (this.connectedWithMode(index)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isReady() {
        // A sensor counts as ready while it is still searching in its current mode; with the base
        // isSearchingForMode it is never ready.
        return this.isSearchingForMode(this.currentMode);
    }

    public boolean anyModeAvailable() {
        for (int index = 0; index < this.numSensorModes(); index++) {
            if (this.availableWithMode(index)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Capitalizes the first letter of the manufacturer with the default locale and joins it to the
     * model, so "maker" and "M1" give "Maker M1". When both are missing or empty, the localized
     * unknown string is returned.
     */
    public static String deviceDisplayName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (manufacturer == null) {
            manufacturer = "";
        } else {
            if (manufacturer.length() > 0)
                manufacturer = manufacturer.substring(0, 1).toUpperCase(Locale.getDefault()) + manufacturer.substring(1);
        }
        if (model == null) {
            model = "";
        }
        if (manufacturer.length() > 0 && model.length() > 0) {
            return manufacturer + " " + model;
        } else if (manufacturer.length() > 0) {
            return manufacturer;
        } else if (model.length() > 0) {
            return model;
        }
        return StringUtils.LOCSTR(R.string.ls_Unknown);
    }

    public String nameWithModeAndSensorType(int mode, int sensorType) {
        // Mode and sensor type are ignored here, so every mode shares one name and one disabled
        // preference key unless a subclass overrides this.
        return deviceDisplayName();
    }

    public static String sensorNameForType(int sensorType) {
        // May return null, which passes through unchanged.
        String str = Globals.getFixes().getSensors().getSensorName(sensorType);
        if (str != null) {
            // show PiGNSS with the Greek pi letter
            str = str.replace("PiGNSS", "\u03C0-GNSS");
        }
        return str;
    }

    public boolean availableWithMode(int mode) {
        return this.enabledWithMode(mode) && this.connectedWithMode(mode);
    }

    /**
     * Makes the connection match the enabled state. An enabled sensor that is not connected, not
     * searching and has no reconnect timer starts connecting. A disabled sensor that is connected
     * or searching is closed with reconnect off.
     */
    protected void maintainConnectionForEnabledState() {
        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE(26, 0, "call to Sensor::maintainConnectionForEnabledState ()");
        }
        if (this.anyModeEnabled()) {
            if (!this.connected() && !this.isReady() && !this.hasReconnectTimer()) {
                if (Tracing.isClassEnabled(26)) {
                    Tracing.TRACE(26, 4, "triggering sensor reconnects as sensor is enabled but not connecting currently...");
                }
                this.connect();
            }
        } else {
            if (this.connected() || this.isReady()) {
                if (Tracing.isClassEnabled(26)) {
                    Tracing.TRACE(26, 4, "triggering sensor close as sensor is not enabled but connected / connecting");
                }
                this.closeAndReconnect(false);
            }
        }
        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE(26, 1, "Sensor::maintainConnectionForEnabledState () returns");
        }
    }

    /**
     * Builds the preference key from the sensor name with spaces removed, so a name "My Sensor"
     * gives "kMySensorDisabled".
     */
    private String disabledPreferenceKey(int mode) {
        String sensorName = this.nameWithModeAndSensorType(mode, 0);
        if (sensorName == null) {
            sensorName = StringUtils.LOCSTR(R.string.ls_Unknown);
        }
        sensorName = sensorName.replace(" ", "");
        return "k" + sensorName + "Disabled";
    }

    public boolean enabledWithMode(int mode) {
        // Once the sensor has connected at least once, a fired connection timeout no longer
        // disables it.
        if (this.disabledUntilConnect && !this.everEnabled) {
            return false;
        }
        // A mode is enabled only when its disabled preference is not set and the external name
        // filter does not exclude the sensor.
        return !PoorMansPalmOS.PrefGetAppBooleanPreference(this.disabledPreferenceKey(mode)) && !this.isFilteredByExternalName();
    }

    public boolean anyModeEnabled() {
        for (int index = 0; index < this.numSensorModes(); index++) {
            if (this.enabledWithMode(index)) {
                return true;
            }
        }
        return false;
    }

    public boolean connectedWithMode(int mode) {
        return mode == this.currentMode ? this.connected : false;
    }

    /**
     * An external sensor is filtered out when an exclusive external sensor name is set (empty = all allowed)
     * and its class name does not contain that name.
     */
    protected boolean isFilteredByExternalName() {
        if (this.external()) {
            String allowedName = PoorMansPalmOS.PrefGetAppStringPreference("kExclusiveExternalSensorName");
            // An empty preference is treated as missing, so no filter applies; when a name is set,
            // the match is a case-sensitive substring test on the simple class name.
            if (allowedName != null && allowedName.length() == 0) {
                allowedName = null;
            }
            if (allowedName != null) {
                String className = this.sensorClassName();
                boolean judgement = !className.contains(allowedName);
                if (Tracing.isClassEnabled(44) && Tracing.isClassEnabled(26)) {
                    Tracing.TRACE(26, 4, className + " is filtered by '" + allowedName + "': " + judgement);
                }
                return judgement;
            }
        }
        return false;
    }

    public int getConnectCount() {
        return this.connectCount;
    }

    public long timeSinceConnect() {
        return Timer.TimePassedSince(this.connectTicks);
    }

    /**
     * The checks run in this order: disabled, then connected with rate text, then searching, then
     * available, then not available.
     */
    public String sensorStatusWithModeAndSensorType(int mode, int sensorType) {
        String str = null;
        if (!this.enabledWithMode(mode)) {
            str = StringUtils.LOCSTR(R.string.ls_Disabled);
        } else {
            if (this.connectedWithMode(mode)) {
                boolean detailedRate = PoorMansPalmOS.PrefGetAppBooleanPreference("kShowDetailedUpdateRates");
                if (!detailedRate) {
                    int rate = this.updateRate10ForTypeAndSensorType(1, sensorType);
                    if (rate > 0) {
                        // Rates are kept in tenths, and adding 5 before dividing rounds to the
                        // nearest whole number, so 47 shows as 5.
                        str = String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls_Connected____hu_Hz), (rate + 5) / 10);
                    } else {
                        str = StringUtils.LOCSTR(R.string.ls_Connected);
                    }
                } else {
                    str = StringUtils.LOCSTR(statusConnected);
                    int rawRate = this.updateRate10ForTypeAndSensorType(0, sensorType);
                    int deltaRate = this.updateRate10ForTypeAndSensorType(1, sensorType);
                    if (rawRate > 0 || deltaRate > 0) {
                        // Equal raw and progress rates show one figure; otherwise both are shown,
                        // so raw 98 with progress 49 gives "10/5 Hz".
                        if (rawRate == deltaRate) {
                            deltaRate += 5;
                            str += " " + (deltaRate / 10) + " Hz";
                        } else {
                            rawRate += 5;
                            deltaRate += 5;
                            str += " " + (rawRate / 10) + "/" + (deltaRate / 10) + " Hz";
                        }
                    }
                }
            } else {
                if (this.isSearchingForMode(mode)) {
                    str = StringUtils.LOCSTR(statusSearching);
                } else {
                    if (this.availableWithMode(mode)) {
                        str = StringUtils.LOCSTR(R.string.ls_Available);
                    } else {
                        str = StringUtils.LOCSTR(statusNotAvailable);
                    }
                }
            }
        }
        return str;
    }

    public SensorInfoBuilder newSensorInformation(int mode, int sensorType) {
        // Returns null unless the mode is supported in this edition and connected, so
        // sensorInformationStringWithModeAndSensorType then returns null.
        return this.sensorSupportedInAppEditionWithMode(mode) && this.connectedWithMode(mode) ? new SensorInfoBuilder(this, mode, sensorType) : null;
    }

    public String sensorInformationStringWithModeAndSensorType(int mode, int sensorType) {
        String str = null;
        SensorInfoBuilder sensorInfo = this.newSensorInformation(mode, sensorType);
        if (sensorInfo != null) {
            str = sensorInfo.build();
        }
        return str;
    }

    /**
     * The map is created on first use, and a new sequence replaces any earlier one for the same
     * mode.
     */
    public void setInitializationSequenceForMode(byte sequence[], int mode) {
        if (Tracing.isClassEnabled(56)) {
            Tracing.TRACE(56, 0, "call to Sensor::setInitializationSequenceForMode (., .)");
        }
        if (this.initializationSequences == null) {
            this.initializationSequences = new HashMap(10);
        }
        this.initializationSequences.put(mode, sequence);
        if (Tracing.isClassEnabled(56)) {
            Tracing.TRACE(56, 1, "Sensor::setInitializationSequenceForMode () returns");
        }
    }

    /**
     * Returns null when no sequence was ever set or none exists for the mode.
     */
    protected byte[] initializationSequenceForMode(int mode) {
        if (this.initializationSequences != null) {
            return (byte[]) this.initializationSequences.get(mode);
        }
        return null;
    }

    public int deviceCount() {
        return this.deviceCountForMode(this.currentMode);
    }

    boolean hasReconnectTimer() {
        return this.reconnectTimer != null;
    }

    protected void didConnect() {
        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE(26, 0, "call to Sensor::didConnect ()");
        }
        // Only logs when called off the main thread; the work still runs on the calling thread.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            Log.e("ERROR", "Sensor::didConnect () not called on main thread");
        }
        // Subclasses are notified before the flags change, so connected still holds its old value
        // inside onStateChanged.
        this.onStateChanged();
        this.connected = true;
        this.everEnabled = true;
        this.hasConnected = true;
        // Counts every successful connection over the object's life; it is never reset here.
        this.connectCount += 1;
        this.connectTicks = Timer.CurrentTicks();
        GPSNotificationCenter.sharedNotificationCenter().postNotifications(4194304L);
        this.postSourceChangeNotifications();
        // Restarts the heartbeat with the last period given to startHeartBeat; a period of zero or
        // less leaves no heartbeat.
        this.startHeartBeat(this.heartBeatSeconds);
        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE(26, 1, "Sensor::didConnect () returns");
        }
    }

    /**
     * Any running heartbeat is stopped first, so calling this again replaces the period instead of
     * adding a second timer.
     */
    public void startHeartBeat(double seconds) {
        if (this.heartBeatTimer != null) {
            this.heartBeatTimer.invalidate();
            this.heartBeatTimer = null;
        }
        this.heartBeatSeconds = seconds;
        if (this.heartBeatSeconds > 0.0) {
            if (Tracing.isClassEnabled(34)) {
                Tracing.TRACE(34, 4, String.format(Locale.ENGLISH, "starting %.1fs heart beat for sensor %s", this.heartBeatSeconds, this.sensorClassName()));
            }
            this.heartBeatTimer = new CountdownTimer((long) (this.heartBeatSeconds * 1000), null, true) {
                @Override
                public void onFire(Object o) {
                    // Ticks that arrive while disconnected are skipped.
                    if (connected) {
                        onHeartBeat();
                    }
                }
            };
        }
    }

    protected void onHeartBeat() {
        // for subclasses
    }

    protected void onStateChanged() {
        // for subclasses
    }

    protected void didDisconnect() {
        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE(26, 0, "call to Sensor::didDisconnect ()");
        }
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            Log.e("ERROR", "Sensor::didDisconnect () not called on main thread");
        }
        // Captured before the flag is cleared, so notifications are posted only on a real
        // transition and a second disconnect stays silent.
        boolean postDisconnect = this.connected;
        if (this.heartBeatTimer != null) {
            this.heartBeatTimer.invalidate();
            this.heartBeatTimer = null;
        }
        this.connected = false;
        this.connectTicks = 2147483648L;
        if (postDisconnect) {
            this.postSourceChangeNotifications();
            GPSNotificationCenter.sharedNotificationCenter().postNotifications(4194304L);
        }
        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE(26, 1, "Sensor::didDisconnect () returns");
        }
    }

    protected int reconnectIntervalSeconds() {
        return 10;
    }

    public void setReconnect(boolean reconnect) {
        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE(26, 0, "call to Sensor::setReconnect (" + reconnect + ")");
        }
        // A request to reconnect is turned off when no mode is enabled or the manager is going
        // inactive.
        if (reconnect && !this.anyModeEnabled()) {
            reconnect = false;
            if (Tracing.isClassEnabled(26)) {
                Tracing.TRACE(26, 4, "reconnect set to false because sensor is disabled");
            }
        }
        if (reconnect && this.sensorsManager.inactive) {
            reconnect = false;
            if (Tracing.isClassEnabled(26)) {
                Tracing.TRACE(26, 4, "turned reconnect off because manager is inactivating...");
            }
        }
        if (reconnect && this.reconnectTimer == null) {
            // The interval is split across the modes: 10 seconds with 4 modes gives 2500 ms
            // between attempts. numSensorModes must not return zero for this integer division.
            this.reconnectTimer = new CountdownTimer(this.reconnectIntervalSeconds() * 1000 / this.numSensorModes(), null, true) {
                @Override
                public void onFire(Object o) {
                    if (Tracing.isClassEnabled(26)) {
                        Tracing.TRACE(26, 0, "call to Sensor::reconnect (.)");
                    }
                    // Attempts happen only while disconnected, and the timer stops itself once
                    // every mode is disabled.
                    if (!connected) {
                        if (anyModeEnabled()) {
                            connectAndRetry(true);
                        } else {
                            if (Tracing.isClassEnabled(26)) {
                                Tracing.TRACE(26, 4, "disabling reconnect, sensor has been disabled");
                            }
                            setReconnect(false);
                        }
                    } else {
                        if (Tracing.isClassEnabled(26)) {
                            Tracing.TRACE(26, 4, "is connected, no action required...");
                        }
                    }
                    if (Tracing.isClassEnabled(26)) {
                        Tracing.TRACE(26, 1, "Sensor::reconnect () returns");
                    }
                }
            };
            if (Tracing.isClassEnabled(26)) {
                Tracing.TRACE(26, 4, "reconnect timer created...");
            }
        }
        if (!reconnect && this.reconnectTimer != null) {
            this.reconnectTimer.invalidate();
            this.reconnectTimer = null;
            if (Tracing.isClassEnabled(26)) {
                Tracing.TRACE(26, 4, "reconnect timer invalidated...");
            }
        }
        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE(26, 1, "Sensor::setReconnect () returns");
        }
    }

    public void connect() {
        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE(26, 0, "call to Sensor::connect ()");
        }
        // enables reconnect and connects when sensor is enabled
        this.startConnectionTimeout();
        if (this.anyModeEnabled()) {
            this.connectAndRetry(true);
        }
        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE(26, 1, "Sensor::connect () returns");
        }
    }

    /**
     * Arms or stops the reconnect timer, schedules a reset of every update counter so rates
     * restart from zero, and notifies subclasses. An existing reconnect timer is kept as it is.
     */
    public void connectAndRetry(boolean retry) {
        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE(26, 0, "call to Sensor::connectAndRetryIfNotSuccessful (reconnect: " + retry + ")");
        }
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            Log.e("ERROR", "Sensor::connectAndRetryIfNotSuccessful (.) not called on main thread");
        }
        this.setReconnect(retry);

        DelayedExecutor.execute(new DelayedExecutor.DelayedTask() {
            @Override
            public void run() {
                Sensor.this.reset();
            }
        });

        this.onStateChanged();
        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE(26, 1, "Sensor::connectAndRetryIfNotSuccessful () returns");
        }
    }

    public void closeAndReconnect() {
        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE(26, 0, "call to Sensor::closeAndReconnect ()");
        }
        this.closeAndReconnect(true);
        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE(26, 1, "Sensor::closeAndReconnect () returns");
        }
    }

    public void closeAndReconnect(boolean reconnect) {
        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE(26, 0, "call to Sensor::closeAndReconnect (reconnect: " + reconnect + ")");
        }
        // Disconnect bookkeeping runs first, so notifications are sent before the reconnect state
        // changes.
        this.didDisconnect();

        this.setReconnect(reconnect);

        DelayedExecutor.execute(new DelayedExecutor.DelayedTask() {
            @Override
            public void run() {
                Sensor.this.reset();
            }
        });

        if (Tracing.isClassEnabled(26)) {
            Tracing.TRACE(26, 1, "Sensor::closeAndReconnect () returns");
        }
    }

    protected void startConnectionTimeout() {
        double timeoutSeconds = 0.0;
        try {
            // The preference holds minutes as text, so "2.5" gives 150 seconds; a missing, empty
            // or unparsable value leaves 0, which turns the timeout off.
            String minutes = PoorMansPalmOS.PrefGetAppStringPreference("kConnectionTimeoutMinutes");
            if (minutes != null && minutes.length() > 0) {
                timeoutSeconds = Double.parseDouble(minutes) * 60.0;
            }
        } catch (NumberFormatException exception) {
            exception.printStackTrace();
        }
        if (timeoutSeconds > 0.0) {
            if (this.connectionTimeoutTimer != null) {
                // An existing timer is rescheduled to an absolute time from now instead of being
                // replaced.
                this.connectionTimeoutTimer.setFireDate((long) (System.currentTimeMillis() + timeoutSeconds * 1000));
            } else {
                this.connectionTimeoutTimer = new CountdownTimer((long) (timeoutSeconds * 1000), null, false) {
                    @Override
                    public void onFire(Object o) {
                        if (Tracing.isClassEnabled(26)) {
                            Tracing.TRACE(26, 4, "connection timed out, sensor " + getClass() + " is disabled until connect is called");
                        }
                        // When the timeout fires, it drops its own reference, blocks enabling
                        // until the next connect and stops reconnect attempts.
                        connectionTimeoutTimer = null;
                        disabledUntilConnect = true;
                        cancelReconnect();
                    }
                };
            }
        } else {
            if (this.connectionTimeoutTimer != null) {
                this.connectionTimeoutTimer.invalidate();
                this.connectionTimeoutTimer = null;
            }
        }
        this.disabledUntilConnect = false;
    }

    protected void cancelReconnect() {
        if (this.hasReconnectTimer()) {
            this.setReconnect(false);
        }
    }

    /**
     * Counters are keyed by "sensorType/kind". Callers use kind 0 for raw updates, 1 for progress,
     * 2 for extra data and 3 for sent requests. A counter is created on first use, so reading a
     * rate also creates one.
     */
    private UpdateCounter updateCounterFor(int sensorType, int mode) {
        String key = sensorType + "/" + mode;
        UpdateCounter updateCounter = null;
        if (this.updateCounters == null) {
            this.updateCounters = new HashMap(28);
        } else {
            updateCounter = (UpdateCounter) this.updateCounters.get(key);
        }
        if (updateCounter == null) {
            updateCounter = new UpdateCounter();
            this.updateCounters.put(key, updateCounter);
        }
        return updateCounter;
    }

    /**
     * Called only through DelayedExecutor from the connect and close paths; it clears the counts
     * but keeps the counters.
     */
    private void reset() {
        if (this.updateCounters != null) {
            Iterator iterator = this.updateCounters.values().iterator();
            while (iterator.hasNext()) {
                UpdateCounter counter = (UpdateCounter) iterator.next();
                counter.reset();
            }
        }
    }

    /**
     * Releases each counter's native peer and drops the map; a later updateCounterFor call builds
     * a fresh one.
     */
    private void releaseUpdateCounters() {
        if (this.updateCounters != null) {
            Iterator iterator = this.updateCounters.values().iterator();
            while (iterator.hasNext()) {
                UpdateCounter counter = (UpdateCounter) iterator.next();
                counter.releasePeer();
            }
            this.updateCounters = null;
        }
    }

    /**
     * The variant is used as the sensor type in the key; kind 2 advances only when more data is
     * pending.
     */
    protected void progressUpdateRates(boolean hasMoreData, int variant) {
        this.updateCounterFor(variant, 1).progressUpdateRate();
        if (hasMoreData) {
            this.updateCounterFor(variant, 2).progressUpdateRate();
        }
    }

    protected void rawUpdatedForSensorType(int sensorType) {
        this.updateCounterFor(sensorType, 0).progressUpdateRate();
    }

    protected void requestSentForSensorType(int sensorType) {
        this.updateCounterFor(sensorType, 3).progressUpdateRate();
    }

    /**
     * Returns rates in tenths per second. Kind 1 is divided by the peripheral count and rounded:
     * 25 over 2 peripherals gives 13. With zero peripherals it stays 0. Kinds 0 and 2 fall back to
     * the progress counter when they read zero, and kind 2 is also divided per peripheral. Unknown
     * kinds give 0.
     */
    public int updateRate10ForTypeAndSensorType(int type, int sensorType) {
        int updateCount = 0;
        int peripherals = this.numPeripherals();
        switch (type) {
            case 1: {
                if (peripherals > 0) {
                    updateCount = Math.round((float) this.updateCounterFor(sensorType, type).updatesPerSecond10() / (float) peripherals);
                }
                break;
            }
            case 3: {
                updateCount = this.updateCounterFor(sensorType, type).updatesPerSecond10();
                break;
            }
            case 0:
            case 2: {
                updateCount = this.updateCounterFor(sensorType, type).updatesPerSecond10();
                if (updateCount == 0) {
                    updateCount = this.updateCounterFor(sensorType, 1).updatesPerSecond10();
                }
                if (type == 2 && peripherals > 0) {
                    updateCount = Math.round((float) updateCount / (float) peripherals);
                }
                break;
            }
            default: {
                updateCount = 0;
            }
        }
        return updateCount;
    }

    public int updateRateStatusForSensorType(int sensorType) {
        int scale = this.updateRateScale(this.currentMode);
        int percent = 0;
        if (scale != 0) {
            // Compares the per-peripheral progress rate with the scale. With scale 10, a rate of 4
            // is 40 percent and gives 3, 7 gives 2, and 10 or more gives 1. A zero scale gives 0.
            percent = (this.updateRate10ForTypeAndSensorType(1, sensorType)* 100) / scale;
            return percent < 55 ? 3 : percent < 85 ? 2 : 1;
        }
        return 0;
    }

    public boolean matchesDevice(BluetoothDevice device) {
        return false;
    }

    public boolean isDeletable() {
        return false;
    }

    public int defaultUpdateCount() {
        return 0;
    }

    public void deleteSensorWithMode(int mode) {

    }

    public int numPeripherals() {
        // for subclasses
        return 1;
    }

    public int updateRateScale() {
        return this.updateRateScale(this.currentMode);
    }

    /**
     * Full-rate reference used by updateRateStatusForSensorType; with 10, a rate value of 10 is
     * 100 percent.
     */
    public int updateRateScale(int mode) {
        return 10;
    }

    /**
     * The mode loops and the reconnect interval division depend on this count.
     */
    public int numSensorModes() {
        return 1;
    }
    public int deviceCountForMode(int mode) {
        return 0;
    }
    public String deviceIdentifierWithMode(int mode) {
        return null;
    }
    public boolean isSearchingForMode(int mode) {
        return false;
    }
    public boolean sensorCanBeDeletedForMode(int mode) {
        return false;
    }
    public boolean sensorSupportedInAppEditionWithMode(int mode) {
        return true;
    }
    public long timCurrentFix() {
        return 2147483648L;
    }


    public void releaseConfigurations() {
        if (this.configurations != null) {
            Iterator iterator = this.configurations.keySet().iterator();
            while (iterator.hasNext()) {
                // Keys are boxed mode numbers, so they unbox directly to int.
                int mode = (Integer) iterator.next();
                SensorConfiguration config = (SensorConfiguration) this.configurations.get(mode);
                config.releasePeer();
            }
            this.configurations = null;
        }
    }

    /**
     * Releases the peer of any configuration already stored for the mode and removes the map when
     * it becomes empty. A non-null argument is then stored, and setDefaults(false) is called on
     * it. Passing null only removes.
     */
    public void setConfiguration(SensorConfiguration configuration, int mode) {
        if (this.configurations != null) {
            SensorConfiguration config = (SensorConfiguration) this.configurations.get(mode);
            if (config != null) {
                this.configurations.remove(mode);
                config.releasePeer();
                if (this.configurations.size() == 0) {
                    this.configurations = null;
                }
            }
        }
        if (configuration != null) {
            if (this.configurations == null) {
                // Sized from the mode number when created.
                this.configurations = new HashMap(mode + 1);
            }
            this.configurations.put(mode, configuration);
            configuration.setDefaults(false);
        }
    }

    public SensorConfiguration sensorConfigurationForMode(int mode) {
        SensorConfiguration configuration = null;
        if (this.configurations != null) {
            configuration = (SensorConfiguration) this.configurations.get(mode);
        }
        return configuration;
    }

    public void configurationChangedForMode(int mode) {
        // Subclasses that hold configurations are expected to override this; the base only logs.
        Log.e("WARNING", "sensor has configuration but does not implement configurationChangedForMode:");
    }
    public boolean isCustomizableWithMode(int mode) {
        return false;
    }

    /**
     * Only external sensors are subject to the exclusive name filter in isFilteredByExternalName.
     */
    public boolean external() {
        return false;
    }

}
