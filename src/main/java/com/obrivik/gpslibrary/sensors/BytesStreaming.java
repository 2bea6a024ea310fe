/*
 * Contract for byte links: receiving single bytes or arrays, sending now or after a delay, and
 * checking send capacity.
 */
package com.obrivik.gpslibrary.sensors;

public interface BytesStreaming {

	void byteReceived( byte singleByte );

	void bytesReceived( byte[] bytes );

	public boolean sendBytes( byte[] bytes );

	public void sendBytesAfterDelay( byte[] bytes, int delay );

	boolean hasSpaceAvailable();

}
