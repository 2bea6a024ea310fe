/*
 * Connects a stream sensor to a USB serial device chosen by vendor and product id. Subclasses
 * register id pairs in slot order, and each slot index is a sensor mode. connectAndRetry first
 * lets the base class try. If the sensor is still unconnected, it looks for a matching device
 * through the path picked by connectionType, wraps the device in a UsbTalker, passes the talker's
 * streams to startStreaming and records the matched slot in currentMode. closeAndReconnect closes
 * that talker after the base class has run. A device that cannot be opened for lack of permission
 * triggers a permission request, and a static receiver handles the answer.
 */
package com.obrivik.gpslibrary.sensors;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.obrivik.gpslibrary.utility.Tracing;
import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.DeviceOpenException;
import unnamed.FtdiDevice;
import unnamed.FtdiTalker;
import unnamed.UsbConnection;
import unnamed.UsbHostTalker;
import unnamed.UsbSerialTalker;
import unnamed.UsbTalker;

public class USBSensor extends StreamSensor {

    /**
     * Selects which USB stack connectAndRetry uses; each constant has its own branch in that
     * method's switch.
     */
    enum ConnectionType {
        UsbHost,
        D2xx,
        Usb_Serial_For_Android,
    }

    @Override
    public boolean external() {
        return true;
    }

    /**
     * Current talker, set by whichever connectAndRetry branch opened a device, and closed and
     * cleared in closeAndReconnect.
     */
    private UsbTalker serialConnection = null;
    /**
     * Starting path for connectAndRetry; with this value it probes through the
     * usb-serial-for-android prober.
     */
    private ConnectionType connectionType = ConnectionType.Usb_Serial_For_Android;

    /**
     * Devices for which a permission request was already made; nothing here removes entries, so
     * each device is asked about at most once per sensor instance.
     */
    private Set requestedDevices = new HashSet();

    /**
     * Parallel tables indexed by mode: slot i holds the ids of mode i, filled from index 0 without
     * gaps, with room for ten modes.
     */
    private Integer vendorIds[] = new Integer[10];
    private Integer productIds[] = new Integer[10];

    public USBSensor(SensorsManager sensorsManager, Object configurationPropertiesBlob, Context pContext) {
        super(sensorsManager, configurationPropertiesBlob, pContext);
    }

    @Override
    public void finalize() {
        super.finalize();
    }

    protected void addConfigurationProperties(int vendorId, int productId) {
        if (vendorIds == null) {
            return;
        }

        // Walking back from the end past empty slots leaves length one past the last used slot;
        // with pairs in slots 0 and 1 it stops at 2 and the new pair goes into slot 2. When all
        // ten slots are used, length stays 10 and the overflow error is logged instead.
        int length = vendorIds.length;

        // find the first free slot
        while (length > 0 && vendorIds[length - 1] == null) {
            length--;
        }

        if (length < vendorIds.length && vendorIds[length] == null) {
            vendorIds[length] = vendorId;
            productIds[length] = productId;
        } else {
            Log.e("ERROR", "USBSensor::addConfigurationProperties () mode overflow");
        }
    }

    @Override
    public int numSensorModes() {
        // Counts filled slots from index 0 up to the first empty one, which with gap-free filling
        // equals the number of registered pairs.
        int cnt = 0;
        while (cnt < vendorIds.length && vendorIds[cnt] != null) cnt++;
        return cnt;
    }

    @Override
    public void closeAndReconnect(boolean tryReconnect) {
        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 0, "call to USBSensor::closeAndReconnect (reconnect: " + tryReconnect + ")");

        // The base class runs first; the talker is closed and cleared afterwards, so the next
        // connectAndRetry has to open a new one.
        super.closeAndReconnect(tryReconnect);

        if (serialConnection != null) {
            if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 4, "housekeeping the socket and closing...");

            serialConnection.close();
            serialConnection = null;
        }

        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 1, "USBSensor::closeAndReconnect () returns");
    }

    @Override
    public void connectAndRetry(boolean tryReconnect) {
        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 0, "call to USBSensor::connectAndRetryIfNotSuccessful (reconnect: " + tryReconnect + ")");

        super.connectAndRetry(tryReconnect);

        // Nothing is done if the base class attempt already connected or no modes are registered.
        if (!connected() && numSensorModes() > 0) {
            switch (connectionType) {
                case UsbHost: {
                    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    if (usbManager != null) {
                        if (Tracing.isClassEnabled(57)) Tracing.TRACE(57, 4, "found UsbManager...");

                        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                        for (UsbDevice aDevice : deviceList.values()) {
                            if (Tracing.isClassEnabled(57)) Tracing.TRACE(57, 4, "found USB device '"+ aDevice.getProductName() + "' with productId " + aDevice.getProductId() + " and vendorId " + aDevice.getVendorId());

                            // is this device interesting?
                            int mode = -1;
                            // Modes are tried from the highest index down, so when two pairs match
                            // the same device the later-registered mode wins.
                            for (int i = numSensorModes() - 1; i >= 0; i--) {
                                if (aDevice.getProductId() == productIds[i] && aDevice.getVendorId() == vendorIds[i]) {
                                    mode = i;
                                    currentMode = i;
                                    break;
                                }
                            }

                            // After a match, mode and currentMode hold the same index. The first
                            // matched device ends the device loop whether opening succeeds or
                            // throws, so at most one device is tried per call.
                            if (mode >= 0 && currentMode >= 0) {
                                if (Tracing.isClassEnabled(57))
                                    Tracing.TRACE(57, 4, "device is well known, starting connect... ");

                                try {
                                    serialConnection = new UsbHostTalker(aDevice, usbManager);
                                    startStreaming(serialConnection.getInputStream(), serialConnection.getOutputStream());
                                    break;
                                } catch (IOException e) {
                                    if (Tracing.isClassEnabled(57))
                                        Tracing.TRACE(57, 4, "connecting to device failed... ");
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }
                    } else {
                        if (Tracing.isClassEnabled(57)) Tracing.TRACE(57, 4, "no UsbManager found, probably missing permission?");
                    }
                    break;
                }
                case D2xx:
                    try {
                        UsbConnection uManager = UsbConnection.getInstance(context);
                        if (Tracing.isClassEnabled(57)) Tracing.TRACE(57, 4, "found D2xxManager...");

                        UsbConnection.OpenOptions options = new UsbConnection.OpenOptions();

                        // Only the last registered pair is given to the D2xx manager, so this path
                        // reports the highest mode; with one registered pair that is mode 0.
                        int mode = numSensorModes() - 1;
                        if (mode >= 0) {
                            if (uManager.setVendorAndProduct(vendorIds[mode], productIds[mode])) {
                                int devCount = uManager.countDevices(context);
                                // Each device index counted for that pair is opened in turn; a
                                // device whose talker fails to start is closed again.
                                for (int i = 0; i < devCount; i++) {
                                    FtdiDevice aDevice = uManager.openDevice(context, i, options);
                                    if (Tracing.isClassEnabled(57)) Tracing.TRACE(57, 4, "found USB device '" + aDevice.getInfo().description + "', open successful: " + aDevice.isOpen());
                                    if (aDevice.isOpen()) {
                                        currentMode = mode;
                                        try {
                                            serialConnection = new FtdiTalker(aDevice, uManager);
                                            startStreaming(serialConnection.getInputStream(), serialConnection.getOutputStream());
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            if (Tracing.isClassEnabled(57)) Tracing.TRACE(57, 4, "starting communication with device failed... ");
                                            aDevice.close();
                                        }
                                    }
                                }
                            } else {
                                if (Tracing.isClassEnabled(57)) Tracing.TRACEE(57, 4, "error setting vendor / product ids");
                            }
                        }
                    }
                    catch (UsbConnection.ConnectionException e) {
                        e.printStackTrace();
                        if (Tracing.isClassEnabled(57)) Tracing.TRACEE(57, 4, "D2xxManager cannot be instantiated");
                    }
                    break;
                case Usb_Serial_For_Android: {
                    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    if (usbManager != null) {
                        if (Tracing.isClassEnabled(57)) Tracing.TRACE(57, 4, "found UsbManager...");

                        // Every registered pair maps to FtdiSerialDriver, so any attached device
                        // with a registered id is probed with that driver.
                        ProbeTable table = new ProbeTable();
                        int num = numSensorModes();
                        for (int i = num - 1; i >= 0; i--) {
                            table.addProduct(vendorIds[i], productIds[i], FtdiSerialDriver.class);
                        }

                        UsbSerialProber prober = new UsbSerialProber(table);
                        List<UsbSerialDriver> availableDrivers = prober.findAllDrivers(usbManager);
                        if (!availableDrivers.isEmpty()) {
                            int i = 0;
                            // Only the first driver found is examined. Its ids are compared with
                            // modes from index 0 upward, the opposite order to the UsbHost branch.
                            UsbSerialDriver driver = availableDrivers.get(0);
                            while (i < num) {
                                if (driver.getDevice().getVendorId() == vendorIds[i] && driver.getDevice().getProductId() == productIds[i]) {
                                    try {
                                        serialConnection = new UsbSerialTalker(driver, usbManager);
                                        // currentMode is set only after the talker is created, so
                                        // a talker constructor that throws leaves it unchanged.
                                        currentMode = i;
                                        startStreaming(serialConnection.getInputStream(), serialConnection.getOutputStream());
                                        break;
                                    } catch (IOException e) {
                                        if (Tracing.isClassEnabled(57))
                                            Tracing.TRACE(57, 4, "connecting to device failed... ");
                                        e.printStackTrace();
                                        break;
                                    } catch (DeviceOpenException doe) {
                                        // The device carried by the exception gets a permission
                                        // request and the search ends, so a later call may find
                                        // the device accessible.
                                        if (Tracing.isClassEnabled(57))
                                            Tracing.TRACE(57, 4, "connecting to device failed because of missing permission, requesting... ");
                                        requestPermission(doe.device);
                                        break;
                                    }
                                }
                                i++;
                            }
                            // i reaches num only when no mode matched the first driver's ids,
                            // because every break leaves i below num. The exception is created and
                            // caught on the spot, so the mismatch is only logged with a stack
                            // trace.
                            if (i == num) {
                                try {
                                    throw new IOException("device connection is not supported by " + sensorClassName());
                                } catch (IOException e) {
                                    if (Tracing.isClassEnabled(57))
                                        Tracing.TRACE(57, 4, "connecting to device failed... ");
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            if (Tracing.isClassEnabled(57)) Tracing.TRACE(57, 4, "found no available driver");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            if (Tracing.isClassEnabled(57)) Tracing.TRACE(57, 4, "skipping, because of connected () = " + connected() + " and / or numSensorModes () = " + numSensorModes());
        }

        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 1, "USBSensor::connectAndRetryIfNotSuccessful () returns");
    }


    // permissions

    private static final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        // Static, so it is shared by all instances. It logs the answer and then unregisters itself
        // from the context it was registered on. A grant needs both the flag and a non-null device.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
                        Tracing.TRACE(26, 4, "permission granted for USB device " + device);
                    } else {
                        Tracing.TRACE(26, 4, "permission denied for USB device " + device);
                    }
                }
                try {
                    context.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    // already unregistered from this context
                }
            }
        }
    };

    /**
     * Registers the shared receiver and asks the system for access to the device, at most once per
     * device.
     */
    private void requestPermission(UsbDevice aDevice) {
        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 0, "call to USBSensor::requestPermission (.)");

        if (!requestedDevices.contains(aDevice)) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            // Without a UsbManager the device is not recorded, so a later call tries again.
            if (usbManager != null) {
                // The broadcast is limited to this app's package, and FLAG_MUTABLE lets the system
                // add the device and grant extras that the receiver reads.
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION").setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
                IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
                // The flag form exists from API 33, and earlier versions use the two-argument
                // call. The receiver is registered and the device recorded before the request is
                // sent, so a repeated call while the dialog is open is skipped.
                if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED); else context.registerReceiver(permissionReceiver, filter);

                // add to the list of requested permissions
                requestedDevices.add(aDevice);

                // request permission
                usbManager.requestPermission(aDevice, pi);

                if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 4, "requested permission...");
            }
        } else {
            if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 4, "skipping request, asked already.");
        }

        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26, 1, "USBSensor::requestPermission () returns");
    }
}
