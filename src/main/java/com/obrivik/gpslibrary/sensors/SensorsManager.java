/*
 * Keeps a list of registered sensors in priority order, decides which one to connect and use for
 * each sensor type, and forwards their fixes to the shared Sensors model on the main thread.
 * startCommunication builds the list with reregisterSensors, sets per-index settings through
 * configurators, subscribes to GPSNotificationCenter and connects sensors; later notifications
 * reach onEvent, which calls adjustConnectionsForSensorType and then selectSensorForType.
 * Registration order is priority: connection adjustment and sensor selection both scan
 * registeredSensors front to back and prefer earlier entries. appContext must be set through
 * setContext before startCommunication, because asset access, feature checks and sensor
 * construction all read it.
 */
package com.obrivik.gpslibrary.sensors;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.NMEAParser;
import com.obrivik.gpslibrary.model.Script;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.sensors.MultiCamVideoSensor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import unnamed.GenericSensorHandler;
import unnamed.MainThreadUtils;
import unnamed.SensorHandler;

public class SensorsManager implements GPSNotificationCenter.GPSNotificationListener {

    public enum BluetoothDeviceType {
        RaceCaptureBluetoothDevice,
        WivelBluetoothDevice
    }

    /**
     * Sensors in registration order, which is also priority order; null, not empty, when nothing
     * is registered, so every reader checks for null first.
     */
    public Vector registeredSensors;
    /**
     * True between inactivateSensors and activateSensors; while set,
     * adjustConnectionsForSensorType changes no connections and no selection.
     */
    boolean inactive;
    private Vector configurators;
    /**
     * Sensor type to selected Sensor, filled by selectSensorForType; a type may map to null when
     * no sensor qualifies, and the whole map is dropped by unregisterAllSensors.
     */
    private Map sensorsByType;
    /**
     * Sensor type to the TimGetSeconds value at which an external sensor last queued a fix;
     * written only on the main thread by queueFixForSensorWithTypeAtTime.
     */
    private Map externalSeenTimes;
    /**
     * The model that receives queued fixes, not the list of sensors; locals named sensors in the
     * methods below are Vectors and shadow this field.
     */
    private Sensors sensors;
    /**
     * Held weakly, so getInstance returns null once the most recently constructed manager is no
     * longer referenced elsewhere.
     */
    private static WeakReference instance;
    private static Context appContext;
    /**
     * Reused scratch fix that holds the parser state from before a processBytes call, so the
     * calibration callback can compare old and new fixes.
     */
    private GPSFixType currentFix = new GPSFixType();

    public static void setContext(Context ctx) {
        appContext = ctx;
    }

    static {
        // Runs once when the class is loaded, before any instance exists, so the native library is
        // present before initIDs is called.
        GPSLibrary.loadLibrary();
        initIDs();
    }

    private static native void initIDs();

    public static SensorsManager getInstance() {
        return (SensorsManager) instance.get();
    }
    /**
     * Constructor
     */
    public SensorsManager(Sensors sensors) {
        // Each new manager replaces the one getInstance returns.
        instance = new WeakReference(this);
        this.sensors = sensors;
    }

    // GPSNotificationListener

    @Override
    public void onEvent(long notification, Object userInfo) {
        // Each bit matches a mask this listener subscribes to in startCommunication, for example
        // 0x1000 is 4096 and 0x8000 is 32768; several bits in one notification run in this order,
        // so a notification with both the activate and the inactivate bit ends inactive.
        if ((notification & 0x1L) != 0) {
            adjustGpsConnections();
        }
        if ((notification & 0x1000L) != 0) {
            adjustObdConnections();
        }
        if ((notification & 0x8000L) != 0) {
            adjustAccelerationConnections();
        }
        if ((notification & 0x400000000000L) != 0) {
            adjustEnvironmentConnections();
        }
        if ((notification & 0x2000000000000L) != 0) {
            adjustTpmsConnections();
        }
        if ((notification & 0x40000000000L) != 0) {
            this.activateSensors();
        }
        if ((notification & 0x80000000000L) != 0) {
            this.inactivateSensors();
        }
    }

    public void activateSensors() {
        // Clears the inactive flag first, then, for every type of every registered sensor,
        // connects that sensor when no sensor currently reports itself connected for the type.
        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 0, "call to SensorManager::activateSensors ()");

        inactive = false;

        Vector sensors = this.registeredSensors;
        if (sensors != null) {
            for (Object o : sensors) {
                Sensor s = (Sensor) o;
                int[] types = s.types;
                for (int type : types) {
                    Sensor cs = connectedSensorForType(type);
                    if (cs == null) {
                        s.connect();
                    }
                }
            }
        }

        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 1, "SensorManager::activateSensors () returns");
    }

    public void inactivateSensors() {
        // Sets inactive before closing, so adjustConnectionsForSensorType, if called while sensors
        // are being closed, skips reconnecting and reselection.
        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 0, "call to SensorManager::inactivateSensors ()");

        inactive = true;

        Vector sensors = this.registeredSensors;
        if (sensors != null) {
            for (Object o : sensors) {
                Sensor s = (Sensor) o;
                s.closeAndReconnect(false);
            }
        }

        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 1, "SensorManager::inactivateSensors () returns");
    }

    /**
     * Instantiates the configurator through its public no-argument constructor; if that fails the
     * stack trace is printed and nothing is added, so the list grows only with working instances.
     */
    private void registerConfigurator(Class cCls, Context ctx) {
        SensorHandler configurator = null;
        try {
            configurator = (SensorHandler) cCls.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        if (configurator != null) {
            if (configurators == null) {
                configurators = new Vector();
            }
            configurators.add(configurator);
        }
    }

    /**
     * Sensor indices run from 0 to getNumSensors minus 1; each index with a matching configurator
     * is activated by it, and indices no configurator supports are left untouched.
     */
    private void configureSensorIndices() {
        int numSensors = Globals.getFixes().getSensors().getNumSensors();
        for (int i = 0; i < numSensors; i++) {
            SensorHandler cfg = configuratorForSensor(i);
            if (cfg != null) {
                cfg.activate(i);

            }
        }
    }

    /**
     * Returns the first configurator in registration order whose isSupported accepts the index, so
     * an earlier registered configurator wins over a later one; returns null when none does.
     */
    public SensorHandler configuratorForSensor(int sensorIndex) {
        for (Object c : configurators) {
            SensorHandler config = (SensorHandler)c;
            if (config.isSupported(sensorIndex)) {
                if (Tracing.isClassEnabled(44)) {
                    if (Tracing.isClassEnabled(26)) {
                        Tracing.TRACE(26, 4, "sensor " + Globals.getFixes().getSensors().getSensorName(sensorIndex) + " handled by configurator " + config.getClass().getSimpleName());
                    }
                }
                return config;
            }
        }

        if (Tracing.isClassEnabled(44)) {
            if (Tracing.isClassEnabled(26)) {
                Tracing.TRACE(26, 4, "sensor " + Globals.getFixes().getSensors().getSensorName(sensorIndex) + " not handled by any configurator");
            }
        }
        return null;
    }

    /**
     * The order matters: sensors are closed before the list is rebuilt, the rebuilt list is
     * configured, and only then are sensors connected again; configurators are not re-registered,
     * the existing ones are reused.
     */
    public boolean restartCommunication() {
        if (Defines.supportsSensors) {
            this.inactivateSensors();
            this.reregisterSensors();
            // as at the start: a sensor new to the list (an imported script's) gets its settings made
            configureSensorIndices();
            this.activateSensors();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns full paths of .hscrl scripts whose purpose matches, or null when none match; it
     * first copies every bundled asset under "scripts" into the temporary directory, overwriting
     * copies from earlier calls.
     */
    private Vector scriptsWithPurpose(String purpose) {

        if (Tracing.isClassEnabled(49)) Tracing.TRACE(49, 0, "call to SensorsManager::scriptsWithPurpose (purpose: "+purpose+")");

        Set processedScripts = new HashSet();
        Vector result = null;

        AssetManager spAsset = appContext.getAssets();
        // An IOException stops the remaining copies, but the directory scan below still runs on
        // whatever is present.
        try {
            String spFiles[] = spAsset.list("scripts");
            for (String file : spFiles) {
                try (InputStream in = spAsset.open("scripts"+ File.separator +file);
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(PoorMansPalmOS.DmDesktopTmpDir()+File.separator+file))) {
                    byte[] buf = new byte[4096];
                    while (true) {
                        int len = in.read(buf);
                        if (len == -1)
                            break;
                        out.write(buf, 0, len);
                    }
                }
                if (Tracing.isClassEnabled(49)) Tracing.TRACE(49, 4, "copied "+file+" from bundle to temporary directory");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // Directories are scanned from highest to lowest priority; a file name seen in an earlier
        // directory hides the same name in later ones, so a script placed in the root directory
        // replaces the bundled copy in the temporary directory.
        String[] pathesToProcess = {PoorMansPalmOS.DmDesktopRootDir(), PoorMansPalmOS.DmDesktopPermanentAssetsDir(), PoorMansPalmOS.DmDesktopTmpDir()};
        for (String path : pathesToProcess) {
            if (Tracing.isClassEnabled(49)) Tracing.TRACE(49, 4, "inspecting path "+path+"...");

            File dir = new File(path);
            String[] children = dir.list();
            for (String aChildren : children) {
                if (processedScripts.contains(aChildren)) {
                    if (Tracing.isClassEnabled(49)) Tracing.TRACE(49, 4, "skipped lower priotrity script "+aChildren);
                    continue;
                }
                // The name is recorded before the extension check, so even a non-script file
                // shadows a same-named file in a later directory.
                processedScripts.add(aChildren);

                if (aChildren.endsWith(".hscrl") == false) {
                    continue;
                }

                String fullPath = path + File.separator + aChildren;

                // Example: with "a.hscrl" in both the root and the temporary directory, only the
                // root path is tested and possibly returned.
                if (Script.scriptHasPurpose(fullPath, purpose)) {

                    if (result == null) {
                        result = new Vector(10);
                    }

                    result.add(fullPath);
                    if (Tracing.isClassEnabled(49)) Tracing.TRACE(49, 4, "found script "+aChildren+ " matching purpose saught");
                } else {
                    if (Tracing.isClassEnabled(49)) {
                        if (Defines.cachedAllScriptedSensors()) {
                            Tracing.TRACE(49, 4, "skipped script "+aChildren+ " with other purpose");
                        } else {
                            Tracing.TRACE(49, 4, "skipped script "+aChildren+ " with other purpose or because it is replacing");
                        }
                    }
                }
            }
        }

        if (Tracing.isClassEnabled(49)) {
            if (result == null) {
                Tracing.TRACE(49, 1, "SensorsManager::scriptsWithPurpose () returns no scripts");
            } else {
                Tracing.TRACE(49, 1, "SensorsManager::scriptsWithPurpose () returns "+result.size()+" scripts");
            }
        }
        
        return result;
    }

    /**
     * Rebuilds the list from scratch; each registerSensorClass call appends, so the order of the
     * blocks below is the priority order used when choosing and connecting sensors of the same
     * type.
     */
    private void reregisterSensors() {
        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 0, "call to reregisterSensors ()");

        unregisterAllSensors();

        // Bluetooth LE sensors, scripted or built in, are registered only when the device reports
        // the LE feature.
        boolean hasBTLE = appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");

        if (hasBTLE && Defines.isRestricted == false) {
            Vector scriptedBTLESensorsList = scriptsWithPurpose("sensor.btle");
            if (scriptedBTLESensorsList != null) {
                for (Object object : scriptedBTLESensorsList) {
                    String path = (String) object;
                    // The script path is handed to the sensor as its device id.
                    registerSensorClass(ScriptedBTLESensor.class, path);
                }
            }
        }

        if (Defines.isRestricted == false) {
            // check for wifi sensors
            if (scriptsWithPurpose("sensor.wifi") != null) {
                Vector wifiScripts = scriptsWithPurpose("sensor.wifi");
                for (Object object : wifiScripts) {
                    String path = (String) object;
                    registerSensorClass(ScriptedWifiSensor.class, path);
                }
            }
        }

        if (!Defines.noVehicleSensors && !Defines.reducedSensorSet && !Defines.isRestricted) {
            registerSensorClass(RaceCaptureSensor.class,null);
        }

        if (! Defines.cachedAllScriptedSensors() && hasBTLE && Defines.isRestricted == false) {
            registerSensorClass(QstarzGPSSensor.class,null);
        }
        if (!Defines.reducedSensorSet && !Defines.isRestricted) {
            registerSensorClass(WifiGPSSensor.class,null);
        }
        if (Defines.pozyxSupported) {
            registerSensorClass(PozyxGPSSensor.class, null);
        }
        if (Defines.isRestricted == false) {
            registerSensorClass(InternalNMEAGPSSensor.class, null);
        }

        if (!Defines.noVehicleSensors && !Defines.reducedSensorSet && !Defines.cachedAllScriptedSensors() && hasBTLE && !Defines.isRestricted) {
            registerSensorClass(Kiwi3OBDSensor.class, null);
        }

        if (!Defines.noVehicleSensors && !Defines.reducedSensorSet && !Defines.isRestricted) {
            registerSensorClass(WifiOBDSensor.class,null);
        }
        if (!Defines.noVehicleSensors && !Defines.reducedSensorSet && !Defines.isRestricted) {
            registerSensorClass(USBOBDSensor.class,null);
        }
        if (!Defines.noVehicleSensors && !Defines.isRestricted) {
            registerSensorClass(VC601TPMSSensor.class, null);
            if (! Defines.cachedAllScriptedSensors()) {
                registerSensorClass(TexysTPMSSensor.class, null);
            }
            registerSensorClass(RejsaRubberTracTPMSSensor.class, null);
            registerSensorClass(NondaTPMSSensor.class, null);
        }
        if (!Defines.reducedSensorSet) {
            // These sensors get the application context as their device id instead of a script
            // path or null.
            registerSensorClass(InternalAccelerationSensor.class, appContext);
        }
        if (!Defines.reducedSensorSet) {
            registerSensorClass(InternalVideoSensor.class, appContext);
        }

        if (Defines.supportsSnapshots) {
            registerSensorClass(MultiCamVideoSensor.class, appContext);
        }
        if (Tracing.isClassEnabled(26) && registeredSensors != null) {
            Tracing.TRACE(26, 2, "registered sensors:");
            for (Object o : registeredSensors) {
                Sensor sensor = (Sensor) o;
                Tracing.TRACE(26, 4, "sensor with type " + sensor.sensorClassName() + " is enabled: " + sensor.anyModeEnabled());
            }
            Tracing.TRACE(26, 3, "overall number: " + registeredSensors.size());
        }

        // Posted after the list is complete so listeners see the new set of registered sensors.
        GPSNotificationCenter.sharedNotificationCenter().postNotifications(8388608L);

        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 1, "reregisterSensors () returns");
    }

    public boolean startCommunication() {
        // Only logs; execution continues even without a context.
        if (appContext == null)
            Log.e("ERROR", "startCommunication called without context being set");

        if (Defines.supportsSensors) {
            this.reregisterSensors();
            registerConfigurator(GenericSensorHandler.class, appContext);
            configureSensorIndices();

            // These masks are the same bits onEvent tests, written in decimal: 1, 0x1000, 0x8000,
            // 0x400000000000, 0x2000000000000, 0x40000000000 and 0x80000000000.
            GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(1L, this);
            GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(4096L, this);
            GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(32768L, this);
            GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(70368744177664L, this);
            GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(562949953421312L, this);
            GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(4398046511104L, this);
            GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(8796093022208L, this);

            // Listeners are added before connecting, so notifications posted while sensors connect
            // already reach onEvent.
            this.activateSensors();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Removes this manager from every notification it was registered for once it is garbage
        // collected.
        GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(this);
        super.finalize();
    }

    // helper

    public void registerSensorClass(Class sensorClass, Object deviceId) {
        // Every sensor class must provide a public constructor taking (SensorsManager, Object,
        // Context); the Object is the device id, which callers pass as a script path, null or the
        // application context.
        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 0, "call to SensorsManager::registerSensorClass (sensorClass: "+ sensorClass.getSimpleName() +")");

        Sensor sensor = null;
        Constructor ctor = null;
        try {
            // get the designated constructor valid for all sensors
            ctor = sensorClass.getConstructor(SensorsManager.class, Object.class, Context.class);
            // Any exception here, including a missing constructor or one thrown inside it, leaves
            // sensor null, so the class is logged and skipped rather than registered.
            sensor = (Sensor) ctor.newInstance(this, deviceId, appContext);
        } catch (Exception e) {
            // there must be a valid designated constructor!
            if (Tracing.isClassEnabled(26)) Tracing.TRACEE(26, 4, "creating sensor failed!");
            e.printStackTrace();
        }

        if (sensor != null) {
            if (registeredSensors == null) {
                registeredSensors = new Vector();
            }
            // Appended at the end, so the new sensor has the lowest priority of all registered so
            // far.
            registeredSensors.add(sensor);

            if (Tracing.isClassEnabled(26)) {
                Tracing.TRACE(26, 2, "sensors registered now:");
                for (Object object : registeredSensors) {
                    Sensor s = (Sensor)object;
                    Tracing.TRACE(26, 4, "sensor: "+s.getClass().getSimpleName());
                }
                Tracing.TRACE(26, 3, "overall number: "+registeredSensors.size());
            }
        } else {
            if (Tracing.isClassEnabled(26)) Tracing.TRACEE(26, 4, "unable to instantiate object of class "+sensorClass.getSimpleName()+", designated constructor missing?");
            Log.e("ERROR", "unable to instantiate object of class "+sensorClass.getSimpleName()+", designated constructor missing?");
        }
        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 1, "SensorsManager::registerSensorClass () returns");
    }

    public void unregisterAllSensors() {
        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 0, "call to SensorManager::unregisterAllSensors ()");

        if (registeredSensors != null) {
            // close and release all sensors
            for (Object o : registeredSensors) {
                Sensor sensor = (Sensor) o;
                // Each sensor is closed before its resources are released.
                sensor.closeAndReconnect(false);
                sensor.releaseResources();
            }

            // unregister all sensors
            sensorsByType = null;
            // Dropping sensorsByType makes sensorForType return null for every type until the next
            // selectSensorForType.
            registeredSensors = null;
        }
        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 1, "SensorManager::unregisterAllSensors () returns");
    }

    public boolean handleBluetoothDevice(BluetoothDevice device, BluetoothDeviceType deviceType) {
        switch (deviceType) {
            case RaceCaptureBluetoothDevice:
            {
                // Only the first RaceCaptureSensor in the list is asked; its answer is returned
                // whether or not it matches.
                for (Object object : registeredSensors) {
                    if (object instanceof RaceCaptureSensor) {
                        return ((RaceCaptureSensor)object).matchesDevice(device);
                    }
                }
                return false;
            }
            default:
                return false;
        }
    }

    public boolean handleDeviceForSensorType(BluetoothDevice device, int sensorType) {
        // Considers only deletable sensors that serve exactly one type equal to sensorType; the
        // first such sensor decides the result.
        for (Object object : registeredSensors) {
            Sensor sensor = (Sensor)object;
            if (sensor.isDeletable() && (sensor.types.length == 1) && (sensor.types[0] == sensorType)) {
                return sensor.matchesDevice(device);
            }
        }
        return false;
    }

    /**
     * Returns the first connected sensor in priority order that lists the type, or null when none
     * is connected.
     */
    public Sensor connectedSensorForType(int type) {
        Vector sensors = this.registeredSensors;
        if (sensors != null) {
            for (Object o : sensors) {
                Sensor tmp = (Sensor) o;
                if (tmp.connected()) {
                    int[] types = tmp.types;
                    for (int i : types) {
                        if (i == type) {
                            return tmp;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the cached selection only; it does not search the list, so it stays null for a type
     * until adjustConnectionsForSensorType has run for it.
     */
    public Sensor sensorForType(int type) {
        Sensor result = null;
        if (sensorsByType != null) {
            result = (Sensor) sensorsByType.get(type);
        }
        return result;
    }

    /**
     * A connected sensor is always preferred; otherwise the first sensor in priority order that
     * lists the type is chosen, requiring anyModeAvailable unless the snapshot model is active.
     */
    private void selectSensorForType(int type) {

        if (sensorsByType == null) {
            sensorsByType = new HashMap(10);
        }

        Sensor selected = connectedSensorForType(type);

        boolean simpleCheck = Defines.cachedSnapshotModel();

        if (selected == null) {
            // need to find the one with highest prio
            Vector sensors = this.registeredSensors;
            if (sensors != null) {
                boolean found = false;
                int numSensors = this.registeredSensors.size();
                // The loop stops at the first match, so for example with sensors A and B both
                // available for type 1, A is selected.
                for (int i = 0; i < numSensors && !found; i++) {
                    Sensor s = (Sensor) this.registeredSensors.get(i);
                    if (simpleCheck) {
                        int[] types = s.types;
                        for (int sType : types) {
                            if (sType == type) {
                                found = true;
                                selected = s;
                                break;
                            }
                        }
                    } else {
                        if (s.anyModeAvailable()) {
                            int[] types = s.types;
                            for (int t : types) {
                                if (t == type) {
                                    found = true;
                                    selected = s;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Stores null when nothing qualified, which replaces any earlier selection for the type.
        sensorsByType.put(type, selected);
    }

    public OBDSensor obdSensor() {
        return (OBDSensor) sensorForType(3);
    }

    public AccelerationSensor accelerationSensor() {
        return (AccelerationSensor) sensorForType(2);
    }

    public GPSSensor gpsSensor() {
        return (GPSSensor) sensorForType(1);
    }

    public EnvironmentSensor environmentSensor() {
        return (EnvironmentSensor) sensorForType(5);
    }

    public TPMSSensor tpmsSensor() {
        return (TPMSSensor) sensorForType(6);
    }

    public void queueFixForSensorWithTypeAtTime(final Object fix, final Sensor sensor, final int sensorType, final long timeStamp) {
        // The timestamp is shifted by the sensor's deviceCount through Timer.TimeSubtractTime
        // before queueing.
        final long ticks = Timer.TimeSubtractTime(timeStamp, sensor.deviceCount());

        if (Tracing.traceClassFilter != 0) {
            switch (sensorType) {
                case 1:
                    if (Tracing.isClassEnabled(29)) Tracing.TRACE(29, 4, "queuing GPS fix for " + ticks + " ticks");
                    break;
                case 3:
                    if (Tracing.isClassEnabled(4)) Tracing.TRACE(4, 4, "queuing OBD fix for " + ticks + " ticks");
                    break;
                case 2:
                    if (Tracing.isClassEnabled(30)) Tracing.TRACE(30, 4, "queuing acceleration fix for " + ticks + " ticks");
                    break;
                case 6:
                    if (Tracing.isClassEnabled(54)) Tracing.TRACE(54, 4, "queuing TPMS fix for " + ticks + " ticks");
                    break;
                default:
                    Log.e("ERROR", "invalid fix type queued");
                    break;
            }
        }

        // Queueing and the external-sensor bookkeeping run on the main thread, so the model and
        // externalSeenTimes are not touched from the sensor's own thread.
        MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
            @Override
            public void execute() {
                sensors.queueFix(sensorType, ticks, fix);

                if (sensor.external()) {
                    if (externalSeenTimes == null) {
                        externalSeenTimes = new HashMap(10);
                    }
                    long now = PoorMansPalmOS.TimGetSeconds();
                    // Only sensors reporting external() refresh this timestamp, which
                    // hadExternalSensorConnected reads.
                    externalSeenTimes.put(sensorType, now);
                    if (Tracing.isClassEnabled(44)) Tracing.TRACE(26, 4, "memorized external sensor of type "+FixTypes.sensorTypeName(sensorType)+" connected at "+now);
                }
            }
        });
    }


    public boolean obdAvailable() {
        // In the snapshot model this reports true without checking any sensor.
        if (Defines.cachedSnapshotModel()) {
            return true;
        }

        OBDSensor sensor = obdSensor();
        // True only when an OBD sensor is selected, connected and isReady returns false.
        return (sensor != null && sensor.connected() && !sensor.isReady());
    }

    public boolean cdAvailable() {
        OBDSensor sensor = obdSensor();
        // Same conditions as obdAvailable plus isOBDFixed, and without the snapshot-model
        // shortcut.
        return (sensor != null && sensor.connected() && !sensor.isReady() && sensor.isOBDFixed());
    }

    public boolean tpmsAvailable() {
        TPMSSensor sensor = tpmsSensor();
        return (sensor != null && sensor.connected());
    }

    public boolean accelerationAvailable() {
        AccelerationSensor sensor = accelerationSensor();
        return (sensor != null && sensor.connected());
    }

    /**
     * True when an external sensor of the type queued a fix within the last 3600 TimGetSeconds
     * units; an older entry is removed on this check, so later calls skip the comparison.
     */
    public boolean hadExternalSensorConnected(int type) {
        boolean result = false;
        if (externalSeenTimes != null) {
            Long lastSeen = (Long) externalSeenTimes.get(type);
            if (lastSeen != null) {
                if (lastSeen + 3600 >= PoorMansPalmOS.TimGetSeconds()) {
                    result = true;
                } else {
                    externalSeenTimes.remove(type);
                }
            }
        }

        if (Tracing.isClassEnabled(44)) Tracing.TRACE(26, 4, "SensorsManager::hadExternalSensorConnected ("+FixTypes.sensorTypeName(type)+"): "+(result ? "true" : "false"));

        return result;
    }

    public void processNmeaBytes(byte[] bytes, final NMEAParser parser, int length, final Sensor sensor) {
        if (parser != null) {
            // Saved before processing, because the parser updates its current fix during
            // processBytes and the calibration below needs the earlier state.
            currentFix.copyFrom(parser.getCurrentGPSFix());

            parser.processBytes(bytes, length, new NMEAParser.ProcessBytesListener() {
                @Override
                public void onChange(int flags) {
                    // Flag 4 triggers acceleration calibration from the saved fix and the parser's
                    // new current fix, using the new fix's speed.
                    if ((flags & 4) != 0) {
                        GPSFixType fix = parser.getCurrentGPSFix();

                        if (accelerationSensor() != null) {
                            accelerationSensor().calibrateWithFixes(currentFix, fix, true, fix.gpsSpeed10);
                        }
                    }

                    // Flag 1 queues the last complete fix as a GPS fix (type 1) at the time the
                    // parser recorded for it.
                    if ((flags & 1) != 0) {
                        GPSFixType fix = parser.getLastCompleteGPSFix();
                        long time = parser.getTimLastCompleteFix();

                        // avoid our sentinel to be passed
                        if (time != 2147483648L) {
                            if (Tracing.isClassEnabled(12)) Tracing.TRACE(12, 4, "GPS;" + time + ";" + fix.pos.latitude + ";" + fix.pos.longitude + ";" + fix.accuracy10/10.0 + ";" + fix.gpsSpeed10/10.0 + ";" + fix.direction10/10.0);
                            queueFixForSensorWithTypeAtTime(fix, sensor, 1, time);
                        }
                    }
                }
            });
        }
    }

    /**
     * The preference forces a skip; otherwise the result is true only when a connected WiFi or
     * BTLE sensor exists and the current speed is above 45, so at speed 50 with one connected WiFi
     * sensor this returns true, and at 30 it returns false.
     */
    public boolean shouldSkipConnect() {
        if (PoorMansPalmOS.PrefGetAppBooleanPreference("kForceSkipConnectBecauseBTUsedWhileDriving")) {
            return true;
        }

        boolean skipConnect = false;

        for (Object object : registeredSensors) {
            Sensor sensor = (Sensor)object;
            if ((sensor instanceof WifiSensor) || (sensor instanceof BTLESensor)) {
                if (sensor.connected()) {
                    if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 4, "found an active BT/BTLE/WiFi sensor, skipping current: " + sensor.nameForSensorType(0));
                    skipConnect = true;

                    // only skip while faster than 45
                    if (Globals.getFixes().getSpeed() <= 45) {
                        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 4, "resetting skipConnect to false as we are slow currently and allow more discoveries...");
                        skipConnect = false;
                    }

                    // Leaves the loop at the first sensor that causes a skip; when the speed is
                    // low every sensor gives false and the loop runs to the end.
                    if (skipConnect) {
                        break;
                    }
                }
            }
        }

        return skipConnect;
    }

    /**
     * Walks the list in priority order: the first sensor of the type that is connected, or is
     * connected here because it is available, becomes the winner, and every later connected sensor
     * of the type is closed.
     */
    public void adjustConnectionsForSensorType(int type) {
        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 0, "call to SensorsManager::adjustConnectionsForSensorType (sensorType: "+FixTypes.sensorTypeName(type)+")");

        if (inactive == false) {

            Vector sensors = this.registeredSensors;
            if (sensors != null) {
                boolean highestPriorityFound = false;
                for (Object o : sensors) {
                    Sensor s = (Sensor) o;

                    int[] types = s.types;
                    for (int i : types) {
                        if (i == type) {
                            // Example: with A unconnected but available, B connected and C
                            // connected, A is connected and marked highest, then B and C are both
                            // closed.
                            if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 4, "checking sensor "+s.nameForSensorType(type)+" ("+(s.connected() ? "" : "not ")+"connected, "+(s.anyModeAvailable() ? "" : "not ") +"available) with highPrioConnectionFound: "+highestPriorityFound);

                            /* we have a higher priority sensor and this one is connected, so stop now! */
                            if (highestPriorityFound && s.connected()) {
                                if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 4, "closing...");
                                s.closeAndReconnect(false);
                            }
                            /* if we don't have a higher priority sensor and this one is not connected but available, connect to it */
                            else if (!highestPriorityFound && !s.connected() && s.anyModeAvailable()) {
                                if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 4, "connecting...");
                                s.connect();
                                highestPriorityFound = true;
                            }
                            /* we have a sensor that has the highest priority */
                            else if (!highestPriorityFound && s.connected()) {
                                if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 4, "highest priority set...");
                                highestPriorityFound = true;
                            }
                        }
                    }
                }
            }

            /* now recalculate the main sensor to use */
            selectSensorForType(type);
        } else {
            if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 4, "skipping as inactivation is going on...");
        }

        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 1, "SensorsManager::adjustConnectionsForSensorType () returns");
    }

    public void adjustGpsConnections() {
        adjustConnectionsForSensorType(1);
    }

    private void adjustObdConnections() {
        adjustConnectionsForSensorType(3);
    }

    private void adjustAccelerationConnections() {
        adjustConnectionsForSensorType(2);
    }

    private void adjustEnvironmentConnections() {
        adjustConnectionsForSensorType(5);
    }

    private void adjustTpmsConnections() {
        adjustConnectionsForSensorType(6);
    }
}
