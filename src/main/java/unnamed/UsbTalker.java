/*
 * Reference-counted base for a USB link: each stream from getInputStream or getOutputStream adds a
 * reference. When the last reference is released, close calls releaseResources, which subclasses
 * override to free the device. read and write here only trace an error.
 */
package unnamed;

import com.obrivik.gpslibrary.utility.Tracing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UsbTalker {

	int refCount;

	UsbTalker() {

		super();
		
		refCount = 0;
	}

	@Override
	public void finalize() throws Throwable {

		releaseResources();

		super.finalize();
	}

	void addRef() {

		++refCount;
	}

	/**
	 * Example: one input and one output stream make refCount 2. Closing one leaves 1; closing the
	 * other reaches 0 and closes the link.
	 */
	void release() {

		--refCount;
		if (refCount <= 0) {
			close();
		}
	}

	void releaseResources() {
	}
	
	public void close() {
		
		if (Tracing.isClassEnabled(57)) {
			Tracing.TRACE(57, 0, "call to UsbTalker::close ()");
		}
		
		releaseResources();
		
		if (Tracing.isClassEnabled(57)) {
			Tracing.TRACE(57, 1, "UsbTalker::close () returns");
		}
	}
	
	public OutputStream getOutputStream() {
		
		return new UsbOutputStream(this);
	}
	
	public InputStream getInputStream() {
		
		return new UsbInputStream(this);
	}
		
	void writeByte(int oneByte) throws IOException {

		byte[] data = new byte[1];
		data[0] = (byte) oneByte;
		write(data, 0, 1);
	}

	void write(byte data[], int off, int count) throws IOException {

		if (Tracing.isClassEnabled(57)) {
			Tracing.TRACEE(57, 4, "UsbTalker::write() needs to be overridden");
		}		
	}
	
	int readByte() throws IOException {
			
		byte data[] = new byte[1];
		int bytesRead = read(data, 0, 1);
		// The default read returns 0, so without an override every single-byte read throws here.
		if (bytesRead!=1) {
			throw new IOException("reading from USB interface failed");
		}
		// unsigned value, as InputStream.read() requires
		return data[0] & 0xFF;
	}

	int read(byte[] data, int off, int count) throws IOException {

		if (Tracing.isClassEnabled(57)) {
			Tracing.TRACEE(57, 4, "UsbTalker::read() needs to be overridden");
		}

		return 0;
	}
}
