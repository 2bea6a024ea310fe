package unnamed;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.primitives.out_boolean;
import com.obrivik.gpslibrary.utility.Tracing;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class FtdiTalker extends UsbTalker
{

	FtdiDevice ftdiDevice;	/* the FtdiUsb interface */

	volatile boolean opened;	/* set once a write has completed; reads are skipped until then */

	/** Set up new FTDI talker
	 * @param dev an opened FTDI device
	 * @param connection the related UsbConnection (not used)
	 */
	public FtdiTalker(FtdiDevice dev, UsbConnection connection) throws IOException
	{
		if (Tracing.isClassEnabled(57))
		{
			Tracing.TRACE(57, 0, "call to FTDITalker::FTDITalker (., .)");
		}
		ftdiDevice = dev;
		opened = false;
		if (Tracing.isClassEnabled(57))
		{
			Tracing.TRACE(57, 1, "FTDITalker::FTDITalker () returns");
		}
	}

	/** Clean up resources held on for the device */
	@Override
	void releaseResources()
	{
		if (ftdiDevice != null)
		{
			if (Tracing.isClassEnabled(57))
			{
				Tracing.TRACE(57, 4, "freeing up USB resources...");
			}
			ftdiDevice.close();
			ftdiDevice = null;
		}
	}

	/**
	 * Write to the interface
	 * @param buf the buffer to write
	 * @param len the number of bytes to write from the buffer
	 */
	@Override
	void write(byte[] buf, int offset, int len) throws IOException
	{
		// Reads take the same lock and may block for the whole read timeout, so a write waits for
		// any read in progress.
		synchronized (this)
		{
			if (Tracing.isClassEnabled(57))
			{
				byte[] logBuf = new byte[len];
				for (int i = 0; i < len; ++i)
				{
					logBuf[i] = buf[offset + i];
				}
				Tracing.TRACE(57, 0, "call to FTDITalker::write (" + StringUtils.bytesToHex(logBuf, true) + ")");
			}

			int result = -1;
			if (ftdiDevice != null)
			{
				// FtdiDevice.write takes only a buffer and a length, so an offset range is copied
				// to index 0 first.
				if (offset != 0)
				{
					// copy the requested range into a buffer starting at index 0
					byte[] cnv = new byte[len];
					for (int i = 0; i < len; ++i)
					{
						cnv[i] = buf[offset + i];
					}
					result = ftdiDevice.write(cnv, len);
				}
				else
				{
					result = ftdiDevice.write(buf, len);
				}
			}

			// After a complete write, getBytesWritten is polled until it reaches len or the 5000
			// timer fires. The daemon timer cannot keep the process alive, and it is cancelled
			// once polling ends.
			if (result == len)
			{
				Timer timeoutTimer = new Timer(true);
				final out_boolean timedOut = new out_boolean(false);
				timeoutTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						timedOut.value = true;
					}
				}, 5000, 5000);
				int bytesWritten = 0;
				while (bytesWritten < len && !timedOut.value)
				{
					bytesWritten = ftdiDevice.getBytesWritten();
				}
				timeoutTimer.cancel();

				Tracing.TRACE(57, 4, "write completed.");
				// Set even when polling timed out. From here on, reads go to the device.
				opened = true;
			}
			if (Tracing.isClassEnabled(57))
			{
				Tracing.TRACE(57, 1, "FTDITalker::write () returns with " + result + " bytes written");
			}

			// result stays -1 when the device is released. A short write is reported as an
			// IOException.
			if (result < 0)
			{
				throw new IOException("write to closed USB interface");
			}
			if (result < len)
			{
				throw new IOException("incomplete write to USB interface: " + result + " of " + len + " bytes");
			}
		}
	}

	 /**
	  * Read from the interface.
	  * The read blocks with a timeout; nothing is read before a first write has completed.
	  * @param buf the buffer to fill with read device bytes
	  * @param len the number of bytes to read to the buffer
	  * @return number of bytes read
	  */
	@Override
	int read(byte[] buf, int offset, int len) throws IOException
	{
		int result;
		// Until a write has completed, reads return 0 without touching the device or taking the
		// lock.
		if (opened)
		{
			synchronized (this)
			{
				if (Tracing.isClassEnabled(57))
				{
					Tracing.TRACE(57, 0, "call to FTDITalker::read (., ., len: " + len + ")");
				}

				if (ftdiDevice != null && ftdiDevice.isOpen())
				{
					if (Tracing.isClassEnabled(57))
					{
						Tracing.TRACE(57, 4, "starting blocking read...");
					}
					if (offset == 0)
					{
						result = ftdiDevice.read(buf, len, 10000);
					}
					else
					{
						// This code converts to an offset buffer
						byte[] cnv = new byte[len];
						int cnvResult = ftdiDevice.read(cnv, len, 10000);
						result = cnvResult;
						for (int i = 0; i < cnvResult; ++i)
						{
							buf[offset + i] = cnv[i];
						}
					}
					Tracing.TRACE(57, 4, "read returned " + result);
					// A read that returns zero bytes, including one that reached the 10000 timeout
					// with nothing, is reported as an IOException, not as 0.
					if (result > 0)
					{
						if (Tracing.isClassEnabled(57))
						{
							byte[] logBuf = new byte[result];
							for (int i = 0; i < result; ++i)
							{
								logBuf[i] = buf[offset + i];
							}
							Tracing.TRACE(57, 4, "bytes read: " + StringUtils.bytesToHex(logBuf, true));
							Tracing.TRACE(57, 1, "FTDITalker::read () returns " + result);
						}
						return result;
					}
					else
					{
						if (Tracing.isClassEnabled(57))
						{
							Tracing.TRACE(57, 1, "FTDITalker::read () returns throwing an exception");
						}
						throw new IOException("reading from USB interface failed");
					}
				}
				else
				{
					if (Tracing.isClassEnabled(57))
					{
						Tracing.TRACE(57, 1, "FTDITalker::read () returns throwing an exception");
					}
					throw new IOException("reading from closed USB interface failed");
				}
			}
		}
		else
		{
			if (Tracing.isClassEnabled(57))
			{
				Tracing.TRACE(57, 4, "FTDITalker::read () skipped...");
			}
			result = 0;
		}
		return result;
	}

}
