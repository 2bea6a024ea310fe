/*
 * Serial transport over a USB-serial driver port. The constructor opens the USB device, takes the
 * driver's first port and configures it with a baud rate chosen from preferences; write and read
 * then move byte ranges through that port. Both copy into a temporary array when the caller's
 * range is not the whole buffer, because the port calls shown take whole arrays. releaseResources
 * closes the port and clears the field, after which read throws and write sends nothing. Each step
 * is traced under trace class 57 when that class is enabled.
 */
package unnamed;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

public class UsbSerialTalker extends UsbTalker
{
	/**
	 * Null after releaseResources; read and write both check it before use.
	 */
	UsbSerialPort port;

	public UsbSerialTalker (UsbSerialDriver device, UsbManager manager) throws IOException, DeviceOpenException
	{
		if (Tracing.isClassEnabled (57))
		{
			Tracing.TRACE (57, 0, "call to SerialForAndroidTalker::SerialForAndroidTalker (., .)");
		}

		// we need to open a connection to the device
		if (Tracing.isClassEnabled (57))
		{
			Tracing.TRACE (57, 4, "opening connection...");
		}

		// A null connection ends construction with DeviceOpenException in the else branch below.
		UsbDeviceConnection usbConnection = manager.openDevice (device.getDevice ());

		if (usbConnection != null)
		{
			port = device.getPorts ().get (0);								// hmm... what if more than one port?

			if (Tracing.isClassEnabled (57))
			{
				Tracing.TRACE (57, 4, "opened connection and set parameters successfully");
			}

			try
			{
				port.open (usbConnection);
				int baudRate = 115200;

				// Preference values 1–3 and 5–8 pick a rate; 0, 4 and any other value keep 115200.
				switch (PoorMansPalmOS.PrefGetAppIntPreference ("kSetOBDBaudRate"))
				{
					case 0: break;
					case 1: baudRate = 19200; break;
					case 2: baudRate = 38400; break;
					case 3: baudRate =  57600; break;
					case 4: break;
					case 5: baudRate = 230400; break;
					case 6: baudRate = 500000; break;
					case 7: baudRate = 1000000; break;
					case 8: baudRate = 2000000; break;
				}
				// 8 data bits, 1 stop bit, no parity.
				port.setParameters (baudRate, 8, 1, UsbSerialPort.PARITY_NONE);
			}
			catch (IOException e)
			{
				if (Tracing.isClassEnabled (57))
				{
					Tracing.TRACE (57, 4, "connecting to device failed... ");
				}

				e.printStackTrace ();

				if (Tracing.isClassEnabled (57))
				{
					Tracing.TRACE (57, 1,
								   "SerialForAndroidTalker::SerialForAndroidTalker () returns throwing an exception");
				}

				// On failure, both the port and the connection are closed before rethrowing so the
				// device is not left open; a close error is swallowed so the IOException below
				// still reaches the caller.
				try
				{
					port.close ();
				}
				catch (IOException ex) {}

				usbConnection.close ();

				throw new IOException ("reading from USB interface failed");
			}

			if (Tracing.isClassEnabled (57))
			{
				Tracing.TRACE (57, 1, "SerialForAndroidTalker::SerialForAndroidTalker () returns");
			}
		}
		else
		{
			if (Tracing.isClassEnabled (57))
			{
				Tracing.TRACE (57, 1,
							   "SerialForAndroidTalker::SerialForAndroidTalker () returns throwing an exception");
			}

			throw new DeviceOpenException (device.getDevice ());
		}
	}

	@Override
	void releaseResources ()
	{
		// The null check and the reset below make a second call a no-op.
		if (port != null)
		{
			if (Tracing.isClassEnabled (57))
			{
				Tracing.TRACE (57, 4, "freeing up USB resources...");
			}

			try
			{
				port.close ();
			}
			catch (IOException ex) {}

			port = null;
		}
	}

	@Override
	void write (byte[] buffer, int offset, int len) throws IOException
	{
		if (Tracing.isClassEnabled (57))
		{
			// This copy exists only for the hex trace and is built only when tracing is on.
			byte[] b2send = new byte[len];
			for (int i = 0; i < len; ++i)
			{
				b2send [i] = buffer [offset + i];
			}
			Tracing.TRACE (57, 0,
						   "call to SerialForAndroidTalker::write (" + StringUtils.bytesToHex (b2send, true) + ")");
		}

		int wasWritten = -1;

		if (port != null)
		{
			try
			{
				// Whole-buffer writes go straight to the port; otherwise the len bytes starting at
				// offset are copied, so offset 2 and len 3 send buffer[2] through buffer[4]. 5000
				// is the timeout passed to the port.
				if ((offset == 0) && (buffer.length == len))
				{
					wasWritten = port.write (buffer, 5000);
				}
				else
				{
					byte[] transferBuffer = new byte [len];
					int i;
					for (i = 0; i < len; ++i)
					{
						transferBuffer [i] = buffer [offset + i];
					}

					wasWritten = port.write (transferBuffer, 5000);
				}
			}
			catch (IOException e)
			{
				if (Tracing.isClassEnabled (57))
				{
					Tracing.TRACE (57, 1,
								   "SerialForAndroidTalker::write () returns throwing an exception");
				}

				throw e;
			}
		}
		else
		{
			// With no port, nothing is sent and no exception is raised; because write returns
			// nothing, the -1 appears only in the trace.
			wasWritten = -1;
		}

		if (Tracing.isClassEnabled (57))
		{
			Tracing.TRACE (57, 1,
						   "SerialForAndroidTalker::write () returns with " + wasWritten + " bytes written");
		}
	}

	@Override
	int read (byte[] buffer, int offset, int len) throws IOException
	{
		if (Tracing.isClassEnabled (57))
		{
			Tracing.TRACE (57, 0, "call to SerialForAndroidTalker::read (., ., len: " + len + ")");
		}

		int readNow;

		// A missing or closed port is an error for read, unlike write.
		if (port != null && port.isOpen ())
		{
			if (Tracing.isClassEnabled (57))
			{
				Tracing.TRACE (57, 4, "starting blocking read...");
			}

			try
			{
				if ((offset == 0) && (buffer.length == len))
				{
					// A timeout of 0 makes this the blocking read the trace announces; it returns
					// the number of bytes received, which can be fewer than len.
					readNow = port.read (buffer, 0);
				}
				else
				{
					// Reads up to len bytes into a temporary array and copies only the readNow
					// bytes received into buffer starting at offset.
					byte[] transferBuffer = new byte [len];

					readNow = port.read (transferBuffer, 0);
					for (int i = 0; i < readNow; ++i)
					{
						buffer [i + offset] = transferBuffer [i];
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace ();

				if (Tracing.isClassEnabled (57))
				{
					Tracing.TRACE (57, 1,
								   "SerialForAndroidTalker::read () returns throwing an exception");
				}

				throw e;
			}

			if (Tracing.isClassEnabled (57))
			{
				Tracing.TRACE (57, 4, "read returned " + readNow);
			}

			// Rx logging
			if (readNow > 0 && Tracing.isClassEnabled (57))
			{
				// Both branches above left the received bytes at buffer[offset] onward, so the
				// trace copies them from there.
				byte[] transferBuffer = new byte [readNow];
				for (int i = 0; i < readNow; ++i)
				{
					transferBuffer[i] = buffer[offset + i];
				}

				Tracing.TRACE (57, 4,
							   "bytes read: " + StringUtils.bytesToHex (transferBuffer , true));
			}
		}
		else
		{
			if (Tracing.isClassEnabled (57))
			{
				Tracing.TRACE (57, 1,
							   "SerialForAndroidTalker::read () returns throwing an exception");
			}

			throw new IOException ("reading from closed USB interface failed");
		}

		if (Tracing.isClassEnabled (57))
		{
			Tracing.TRACE (57, 1, "SerialForAndroidTalker::read () returns " + readNow);
		}

		return readNow;
	}
}
