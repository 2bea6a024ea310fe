// Stand-in (stubs/) for the USB serial driver library, which no registry serves: FTDI serial ports over android.hardware.usb.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FtdiSerialDriver implements UsbSerialDriver {

    // vendor requests of FTDI chips (host to device, vendor type, device recipient)
    private static final int REQUEST_TYPE_OUT = 0x40;
    private static final int REQUEST_RESET = 0;
    private static final int REQUEST_SET_BAUD_RATE = 3;
    private static final int REQUEST_SET_DATA = 4;
    private static final int CONTROL_TIMEOUT_MILLIS = 5000;
    // every bulk-in packet starts with two modem status bytes
    private static final int STATUS_LENGTH = 2;
    // the chips' baud rate generator runs at 3 MHz; divisors are given in eighths
    private static final int BASE_CLOCK = 3000000;
    // code of each eighth of the divisor's fraction
    private static final int[] FRACTION_CODES = {0, 3, 2, 4, 1, 5, 6, 7};

    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    public FtdiSerialDriver(UsbDevice device) {
        this.device = device;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            ports.add(new FtdiSerialPort(i));
        }
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    private class FtdiSerialPort implements UsbSerialPort {

        private final int portNumber;
        private UsbDeviceConnection connection;
        private UsbInterface usbInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;

        FtdiSerialPort(int portNumber) {
            this.portNumber = portNumber;
        }

        // chips with one port take index 0, the ports of multi-port chips are numbered from 1
        private int index() {
            return ports.size() > 1 ? portNumber + 1 : 0;
        }

        private void control(int request, int value, int index) throws IOException {
            int result = connection.controlTransfer(REQUEST_TYPE_OUT, request, value, index, null, 0, CONTROL_TIMEOUT_MILLIS);
            if (result < 0) {
                throw new IOException("control request " + request + " failed: " + result);
            }
        }

        @Override
        public void open(UsbDeviceConnection newConnection) throws IOException {
            if (connection != null) {
                throw new IOException("port already open");
            }
            UsbInterface intf = device.getInterface(portNumber);
            if (!newConnection.claimInterface(intf, true)) {
                throw new IOException("could not claim interface " + portNumber);
            }
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int i = 0; i < intf.getEndpointCount(); i++) {
                UsbEndpoint endpoint = intf.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            if (in == null || out == null) {
                newConnection.releaseInterface(intf);
                throw new IOException("interface " + portNumber + " has no bulk endpoints");
            }
            connection = newConnection;
            usbInterface = intf;
            readEndpoint = in;
            writeEndpoint = out;
            try {
                control(REQUEST_RESET, 0, index());
            } catch (IOException e) {
                close();
                throw e;
            }
        }

        @Override
        public void close() throws IOException {
            if (connection == null) {
                throw new IOException("port already closed");
            }
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }

        @Override
        public boolean isOpen() {
            return connection != null;
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            if (connection == null) {
                throw new IOException("port not open");
            }
            if (dest.length == 0) {
                return 0;
            }
            int packetSize = readEndpoint.getMaxPacketSize();
            int payloadSize = packetSize - STATUS_LENGTH;
            byte[] buffer = new byte[((dest.length + payloadSize - 1) / payloadSize) * packetSize];
            while (true) {
                int received = connection.bulkTransfer(readEndpoint, buffer, buffer.length, timeoutMillis);
                if (received < 0) {
                    if (timeoutMillis > 0) {
                        return 0;
                    }
                    throw new IOException("USB read failed");
                }
                // strip the status bytes from each packet
                int length = 0;
                for (int start = 0; start < received; start += packetSize) {
                    int count = Math.min(received, start + packetSize) - start - STATUS_LENGTH;
                    if (count > 0) {
                        System.arraycopy(buffer, start + STATUS_LENGTH, dest, length, count);
                        length += count;
                    }
                }
                // with no timeout the read blocks until data comes, not just status
                if (length > 0 || timeoutMillis > 0) {
                    return length;
                }
            }
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            if (connection == null) {
                throw new IOException("port not open");
            }
            int written = 0;
            while (written < src.length) {
                int count = connection.bulkTransfer(writeEndpoint, src, written, src.length - written, timeoutMillis);
                if (count < 0) {
                    throw new IOException("USB write failed after " + written + " of " + src.length + " bytes");
                }
                written += count;
            }
            return written;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (connection == null) {
                throw new IOException("port not open");
            }
            // No check is made on the baud rate, data bits or parity in this stub. A baud rate of
            // 0 gives Infinity, which rounds to Long.MAX_VALUE, casts to -1 and picks the 3 MBaud
            // divisor. Any data bits or parity value is packed into the request as it is. The
            // library's driver instead throws IllegalArgumentException for a baud rate of 0 or
            // less, and for data bits or parity it does not accept.
            int eighths = (int) Math.round(BASE_CLOCK * 8.0 / baudRate);
            int divisor;
            if (eighths <= 8) {
                divisor = 0;        // 3 MBaud
            } else if (eighths <= 12) {
                divisor = 1;        // 2 MBaud
            } else {
                divisor = (eighths >> 3) | (FRACTION_CODES[eighths & 7] << 14);
            }
            int index = ports.size() > 1 ? ((divisor >> 8) & 0xff00) | index() : divisor >> 16;
            control(REQUEST_SET_BAUD_RATE, divisor & 0xffff, index);

            int stopCode;
            switch (stopBits) {
                case 1: stopCode = 0; break;
                case 3: stopCode = 1; break;    // 1.5 stop bits
                case 2: stopCode = 2; break;
                default: throw new IllegalArgumentException("invalid stop bits: " + stopBits);
            }
            control(REQUEST_SET_DATA, dataBits | (parity << 8) | (stopCode << 11), index());
        }
    }
}
