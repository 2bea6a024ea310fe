// Stand-in (stubs/) for the FTDI D2XX driver library's device, which no registry serves: reads and writes one
// opened FTDI port of the USB serial stand-in.
package unnamed;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

public class FtdiDevice {

    private static final int WRITE_TIMEOUT_MILLIS = 5000;

    public static class Info {
        public final String description;

        Info(String description) {
            this.description = description;
        }
    }

    private UsbSerialPort port;
    private final Info info;
    private int bytesWritten;

    FtdiDevice(UsbSerialPort port, String description) {
        this.port = port;
        this.info = new Info(description);
    }

    public Info getInfo() {
        return info;
    }

    public boolean isOpen() {
        return port != null && port.isOpen();
    }

    public void close() {
        if (port != null) {
            try {
                port.close();
            } catch (IOException e) {
                // already closed
            }
            port = null;
        }
    }

    /** Writes len bytes of buf; returns the number written, or -1 when the device is not open or fails. */
    public int write(byte[] buf, int len) {
        bytesWritten = 0;
        if (!isOpen()) {
            return -1;
        }
        byte[] data = new byte[len];
        System.arraycopy(buf, 0, data, 0, len);
        try {
            bytesWritten = port.write(data, WRITE_TIMEOUT_MILLIS);
        } catch (IOException e) {
            return -1;
        }
        return bytesWritten;
    }

    /** Bytes of the last write that have left for the device. */
    public int getBytesWritten() {
        return bytesWritten;
    }

    /** Reads up to len bytes into buf, waiting at most timeoutMillis; returns the count, 0 on timeout, -1 on failure. */
    public int read(byte[] buf, int len, int timeoutMillis) {
        if (!isOpen()) {
            return -1;
        }
        byte[] data = new byte[len];
        try {
            int count = port.read(data, timeoutMillis);
            System.arraycopy(data, 0, buf, 0, count);
            return count;
        } catch (IOException e) {
            return -1;
        }
    }
}
