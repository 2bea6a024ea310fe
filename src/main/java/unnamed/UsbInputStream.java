/*
 * InputStream over a UsbTalker that holds one reference on the talker for its lifetime. The
 * constructor adds the reference, close drops it once and detaches, and reads after close throw
 * IOException. Single-byte reads return the talker's unsigned byte.
 */
package unnamed;

import com.obrivik.gpslibrary.utility.Tracing;

import java.io.IOException;
import java.io.InputStream;

class UsbInputStream extends InputStream {
		
		private UsbTalker talker;
		
		UsbInputStream(UsbTalker talker) {
			
			super();
			
			this.talker = talker;
			this.talker.addRef();
		}

		@Override
		public int read() throws IOException {
			
			if (talker == null) {
				IOException e = new IOException("read from closed UsbOutStream");
				throw e;
			}
			return talker.readByte();
		}

		@Override
		public int read(byte[] buffer, int offset, int count) throws IOException {
			
			if (talker == null) {
				IOException e = new IOException("read from closed UsbOutStream");
				throw e;
			}
			return talker.read(buffer, offset, count);
		}
		
        @Override
        public int available() throws IOException {
            
                // InputStream's own available() returns 0, so this reports no buffered bytes and
                // only traces the call.
                int x = super.available();
                if (Tracing.isClassEnabled(57)) {
                        Tracing.TRACE(57, 4, "UsbInputStream::available (): "+x);
                }
                return x;
        }

        @Override
        public void close() throws IOException {
				
			if (Tracing.isClassEnabled(57)) {
				Tracing.TRACE(57, 4, "UsbInputStream::close ()");
			}
				
			if (talker != null) {
				talker.release();
				talker = null;
			}
				
			super.close();
		}
}
