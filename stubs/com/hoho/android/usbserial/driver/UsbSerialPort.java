// Stand-in (stubs/) for the USB serial driver library, which no registry serves: one serial port of a USB device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    boolean isOpen();

    /** Reads into dest; a timeout of 0 blocks until data arrives. Returns the number of bytes read. */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    /** Writes all of src; returns the number of bytes written. */
    int write(byte[] src, int timeoutMillis) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;
}
