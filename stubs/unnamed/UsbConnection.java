// Stand-in (stubs/) for the FTDI D2XX driver library that USBSensor's D2xx back end names, which no registry serves:
// finds attached FTDI devices by vendor/product id and opens them through the USB serial stand-in's FTDI driver.
package unnamed;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UsbConnection {

    /** Options for opening a device; the defaults are used. */
    public static class OpenOptions {
    }

    public static class ConnectionException extends Exception {
        public ConnectionException(String message) {
            super(message);
        }
    }

    private final UsbManager manager;
    private Integer vendorId;
    private Integer productId;

    private UsbConnection(UsbManager manager) {
        this.manager = manager;
    }

    public static UsbConnection getInstance(Context context) throws ConnectionException {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            throw new ConnectionException("no USB host service");
        }
        return new UsbConnection(manager);
    }

    /** Limits the devices counted and opened to one vendor/product pair. */
    public boolean setVendorAndProduct(Integer vendorId, Integer productId) {
        if (vendorId == null || productId == null) {
            return false;
        }
        this.vendorId = vendorId;
        this.productId = productId;
        return true;
    }

    private List<UsbDevice> devices() {
        List<UsbDevice> result = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (vendorId != null && device.getVendorId() == vendorId && device.getProductId() == productId) {
                result.add(device);
            }
        }
        return result;
    }

    public int countDevices(Context context) {
        return devices().size();
    }

    /** Opens the index-th matching device; the result is not open when the device cannot be opened. */
    public FtdiDevice openDevice(Context context, int index, OpenOptions options) {
        List<UsbDevice> devices = devices();
        if (index < 0 || index >= devices.size()) {
            return new FtdiDevice(null, null);
        }
        UsbDevice device = devices.get(index);
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) {
            return new FtdiDevice(null, device.getProductName());
        }
        UsbSerialPort port = new FtdiSerialDriver(device).getPorts().get(0);
        try {
            port.open(connection);
        } catch (IOException e) {
            return new FtdiDevice(null, device.getProductName());
        }
        return new FtdiDevice(port, device.getProductName());
    }
}
