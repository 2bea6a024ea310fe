/*
 * OutputStream counterpart of UsbInputStream: it holds one talker reference from construction
 * until close. It forwards single bytes and slices to the talker's write and throws IOException
 * once closed.
 */
package unnamed;

import com.obrivik.gpslibrary.utility.Tracing;

import java.io.IOException;
import java.io.OutputStream;

class UsbOutputStream extends OutputStream {
	
	private UsbTalker talker;
	
	UsbOutputStream(UsbTalker talker) {
			
		super();
			
		this.talker = talker;
		this.talker.addRef();
	}
	
	@Override
	public void write(int oneByte) throws IOException {
		
		if (talker == null) {
			IOException e = new IOException("write to closed UsbOutStream");
			throw e;
		}
		talker.writeByte(oneByte);
	}
	
	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		
		if (talker == null) {
			IOException e = new IOException("write to closed UsbOutStream");
			throw e;
		}
		talker.write(buffer, offset, count);
	}
	
	@Override
	public void close() throws IOException {
		
		if (Tracing.isClassEnabled(57)) {
			Tracing.TRACE(57, 4, "UsbOutputStream::close ()");
		}
		
		// Nulling the talker makes a second close release nothing more.
		if (talker != null) {
			talker.release();
			talker = null;
		}
	
		super.close();
	}
}
