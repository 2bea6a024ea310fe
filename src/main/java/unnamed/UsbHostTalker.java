/*
 * USB host-mode link to a device. The constructor picks the first interface, finds its bulk in and
 * out endpoints, opens and claims the device, then sends one vendor control request; every step
 * except that request throws IOException on failure. write sends synchronous bulk transfers. read
 * keeps one asynchronous UsbRequest queued into a shared 256-byte buffer, hands out what arrived
 * and carries unread bytes into the next request. releaseResources frees the interface and the
 * connection.
 */
package unnamed;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.utility.Tracing;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class UsbHostTalker extends UsbTalker {
	
	UsbDeviceConnection connection;
	UsbInterface usbInterface;
	UsbEndpoint readEndpoint;
	UsbEndpoint writeEndpoint;
	/**
	 * Created anew by each requestRead; null until the first read.
	 */
	private UsbRequest readRequest;
	/**
	 * Allocated once with 256 bytes and reused; between reads its position marks the end of bytes
	 * not yet handed out.
	 */
	private ByteBuffer readBuffer;
	
	public UsbHostTalker(UsbDevice usbDevice, UsbManager manager) throws IOException {
		
		super();
		
		if (Tracing.isClassEnabled(57)) {
			Tracing.TRACE(57, 0, "call to UsbHostTalker::UsbHostTalker (., .)");
		}

		// use only the first (probably only) interface
		if (Tracing.isClassEnabled(57)) {
			Tracing.TRACE(57, 4, "device is coming with "+usbDevice.getInterfaceCount()+" interfaces, always using the first one...");
		}
		usbInterface = usbDevice.getInterface(0);

		// find the endpoints
		for (int i=0; i<usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			// use only the bulk endpoints
			if (endpoint.getType()==UsbConstants.USB_ENDPOINT_XFER_BULK) {
				// if the endpoint is direction to the device, it must be the write endpoint
				if (endpoint.getDirection()==UsbConstants.USB_DIR_OUT) {
					writeEndpoint = endpoint;
					if (Tracing.isClassEnabled(57)) {
						Tracing.TRACE(57, 4, "identified endpoint #"+i+" for writing");
					}
				}
				// or from it, it must be the read endpoint
				else if (endpoint.getDirection()==UsbConstants.USB_DIR_IN) {
					readEndpoint = endpoint;
					if (Tracing.isClassEnabled(57)) {
						Tracing.TRACE(57, 4, "identified endpoint #"+i+" for reading");
					}
				}
				else {
					if (Tracing.isClassEnabled(57)) {
						Tracing.TRACE(57, 4, "skipping endpoint #"+i+" because direction is unknown");
					}
				}
			}
			else {
				if (Tracing.isClassEnabled(57)) {
					Tracing.TRACE(57, 4, "skipping endpoint #"+i+" because because it is not bulk");
				}
			}
		}
		
		// fail if we did not find both endpoints
		if (writeEndpoint==null || readEndpoint==null) {
			if (Tracing.isClassEnabled(57)) {
				Tracing.TRACE(57, 4, "unable to find write and read USB endpoints");
			}
			if (Tracing.isClassEnabled(57)) {
				Tracing.TRACE(57, 1, "UsbHostTalker::UsbHostTalker () returns throwing an exception");
			}
			throw new IOException("finding USB endpoints failed");
		}
		
		// ok, go on
		connection = manager.openDevice(usbDevice);
		if (connection == null) {
			throw new IOException("opening USB device failed");
		}
		// The true argument forces the claim, detaching any kernel driver bound to the interface.
		if (connection.claimInterface(usbInterface, true)) {
			if (Tracing.isClassEnabled(57)) {
				Tracing.TRACE(57, 4, "claiming the USB interface succeeded");
			}
		}
		else {
			if (Tracing.isClassEnabled(57)) {
				Tracing.TRACE(57, 4, "claiming the USB interface failed");
			}
			if (Tracing.isClassEnabled(57)) {
				Tracing.TRACE(57, 1, "UsbHostTalker::UsbHostTalker () returns throwing an exception");
			}
			// Closing here keeps the opened connection from leaking, since the constructor throws
			// and the caller gets no object to release.
			connection.close();
			connection = null;
			throw new IOException("claiming USB interface failed");
		}
		// control transfer to set the baud rate
		int result = connection.controlTransfer(0x40, 0x03, 26, 0, null, 0, 0);
		if (result < 0) {
			if (Tracing.isClassEnabled(57)) {
				Tracing.TRACEW(57, 4, "control transfer for baud rate failed...");
			}
		}
		
		if (Tracing.isClassEnabled(57)) {
			Tracing.TRACE(57, 1, "UsbHostTalker::UsbHostTalker () returns");
		}
	}
	
	@Override
	void releaseResources() {
		
		if (connection != null) {
			if (Tracing.isClassEnabled(57)) {
				Tracing.TRACE(57, 4, "freeing up USB resources...");
			}
			
			if (usbInterface != null) {
				connection.releaseInterface(usbInterface);
				usbInterface = null;
			}
			connection.close();
			connection = null;
		}
	}
	
	@Override
	void write(byte data[], int off, int count) throws IOException {
		
		// The lock serializes concurrent writers so their transfers do not interleave.
		synchronized (this) {

			if (Tracing.isClassEnabled(57)) {
				byte[] x = new byte[count];
				for (int i=0; i<count; ++i) {
					x[i] = data[off+i];
				}
				Tracing.TRACE(57, 0, "call to UsbHostTalker::write ("+StringUtils.bytesToHex(x, true)+")");
			}
			
			int result = -1;
			
			if (connection!=null) {
				// Blocks for up to 1000 ms and returns the bytes sent, or a negative value on
				// failure. A null connection leaves result at -1 and takes the same path.
				result = connection.bulkTransfer(writeEndpoint, data, off, count, 1000);
			}
			
			if (Tracing.isClassEnabled(57)) {
				Tracing.TRACE(57, 1, "UsbHostTalker::write () returns with "+result+" "+"bytes written");
			}
			
			if (result<0) {
				throw new IOException("write to closed USB interface");	
			}
			if (result<count) {
				throw new IOException("incomplete write to USB interface: "+result+" of "+count+" bytes");
			}
		}
	}
	
	private void requestRead() {
		
		if (Tracing.isClassEnabled(57)) {
			Tracing.TRACE(57, 0, "call to UsbHostTalker::requestRead ()");
		}
		
		readRequest = new UsbRequest();
		readRequest.initialize(connection, readEndpoint);
		
		if (readBuffer==null) {
			readBuffer = ByteBuffer.allocate(256);
		}
		if (Tracing.isClassEnabled(57)) {
			Tracing.TRACE(57, 4, "queuing request, buffer position: "+readBuffer.position()+" and limit: "+readBuffer.limit());
		}
		// From API 26 the single-argument queue fills the buffer from its position up to its
		// limit; older releases take an explicit length, here the remaining space.
		if (android.os.Build.VERSION.SDK_INT>=26) {
			readRequest.queue(readBuffer);
		} 
		else {
			readRequest.queue(readBuffer, readBuffer.remaining());
		}
		
		if (Tracing.isClassEnabled(57)) {
			Tracing.TRACE(57, 1, "UsbHostTalker::requestRead () returns");
		}
	}
	
	@Override
	int read(byte[] data, int off, int count) throws IOException {
		
		if (Tracing.isClassEnabled(57)) {
			Tracing.TRACE(57, 0, "call to UsbHostTalker::read (., ., .)");
		}
		
		if (connection!=null) {			

			// The first read queues the initial request; each later read finds the request that
			// the previous read queued at its end.
			if (readRequest==null) {
				requestRead();
			}
			try {		
				boolean failed;
				if (android.os.Build.VERSION.SDK_INT>=26) {
					// API 26 and later wait at most 10 s and throw TimeoutException when that
					// elapses; older releases wait without limit. A null result means the wait
					// failed.
					failed = connection.requestWait(10*1000)==null;
				}
				else {
					failed = connection.requestWait()==null;
				}
				if (failed) {
					if (Tracing.isClassEnabled(57)) {
						Tracing.TRACE(57, 1, "UsbHostTalker::read () returns throwing an exception");
					}
					throw new IOException("error in requestWait()");
				}
				
				if (Tracing.isClassEnabled(57)) {
					Tracing.TRACE(57, 4, "received request result, buffer position: "+readBuffer.position()+" and limit: "+readBuffer.limit());
				}
				
				// extract bytes from the read buffer
				int bytesAvailable = readBuffer.position();
				
				readBuffer.rewind();
				if (Tracing.isClassEnabled(57)) {
					Tracing.TRACE(57, 4, "request result has "+bytesAvailable+" bytes available");
				}
				
				// copy as many as fit into the users' buffer
				int bytesCopied = Math.min(bytesAvailable, count);
				readBuffer.get(data, off, bytesCopied);
				
				// compact the buffer and adjust the position to reflect that we have partially consumed its content
				readBuffer.compact();
				// compact leaves the unread tail at the front, and position is set to its length.
				// Example: with 100 bytes available and count 40, 40 are copied and 60 stay at the
				// front. The next request then appends after them, into the remaining 196 bytes.
				readBuffer.position(bytesAvailable-bytesCopied);
				if (Tracing.isClassEnabled(57)) {
					Tracing.TRACE(57, 4, "consumed "+bytesCopied+" bytes, compacted, and set position to "+readBuffer.position()+" with limit: "+readBuffer.limit());
				}
				
				// queue the next read request
				requestRead();
				
				if (Tracing.isClassEnabled(57)) {
					Tracing.TRACE(57, 4, "received "+bytesCopied+" bytes");
				}
				
				if (Tracing.isClassEnabled(57)) {
					byte[] x = new byte[bytesCopied];
					for (int i=0; i<bytesCopied; ++i) {
						x[i] = data[off+i];
					}
					Tracing.TRACE(57, 4, "bytes read: "+StringUtils.bytesToHex(x, true));
				}
				
				if (Tracing.isClassEnabled(57)) {
					Tracing.TRACE(57, 1, "UsbHostTalker::read () returns");
				}
				
				return bytesCopied;
			} catch (TimeoutException e) {
				if (Tracing.isClassEnabled(57)) {
					Tracing.TRACE(57, 1, "UsbHostTalker::read () returns throwing an exception");
				}
				throw new IOException("reading from USB interface failed");
			}
		}
		
		if (Tracing.isClassEnabled(57)) {
			Tracing.TRACE(57, 1, "UsbHostTalker::read () returns throwing an exception");
		}
		// Reached after releaseResources has cleared the connection.
		throw new IOException("reading from closed USB interface failed");
	}
}
