/*
 * Reads video frames through a native peer and exposes the current sample as a Bitmap. Nearly all
 * behaviour lives in native methods. Java adds path handling before the peer is created and
 * getBitmap. getBitmap copies the native sample buffer into one Bitmap that it creates lazily and
 * keeps for reuse. FFmpegAssetWriter writes into that same sample buffer, so readers and writers
 * of a source share one buffer.
 */
package com.obrivik.laptimer.media.coding;

import android.graphics.Bitmap;

import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_long;

import java.nio.ByteBuffer;

import unnamed.UrlUtils2;
import unnamed.VideoSource;

public class FFmpegVideoSource
		extends VideoSource
{
	/**
	 * Loads the native library at class initialization so createPeer is available to the
	 * constructor.
	 */
	static
	{
		GPSLibrary.loadLibrary();
	}

	protected native static long createPeer( String _filename, boolean _export );

    /**
     * Created on the first getBitmap call that has a video buffer, then reused for every later
     * frame.
     */
    private Bitmap                 frameBitmap;

	public FFmpegVideoSource( String _filename, boolean _export, String _tag )
	{
		// For a URL only its authority part is kept. In both cases the string is normalized before
		// the native peer is created.
		super( createPeer(UrlUtils2.normalizePath(UrlUtils2.isUrl(_filename) ? UrlUtils2.getAuthority( _filename ) : _filename ), _export), true, _tag);
	}


	@Override
	public native void addRange( float _start, float _stop, float _sync, int _lap, String _title );


	@Override
	public native boolean nextSampleBuffer();

	@Override
	public native boolean sampleBuffer();

	@Override
	public native ByteBuffer sampleByteBuffer();

    @Override
    public native boolean isVideoSampleBuffer();

	@Override
	public native float sampleBufferTime();

	@Override
	public native void getLapAndTicksForFrameTime( out_int _lap, out_long _ticks, float _time );

	@Override
	public native boolean finalizePeer();


	@Override
	public native int getVideoHeight();

	@Override
	public native int getVideoWidth();


	@Override
	public native boolean isInvalidBecauseTooBig();

	@Override
	public native boolean isValid();


	@Override
	public native void startAssetReader();


	@Override
	public native float startSecondsInVideo();


	@Override
	public native float stopSecondsInVideo();


	@Override
	public native float syncPointSecondsForLap( int _lap );


	@Override
	public native String titleOfSampleForLapTime100( long _lapTime100 );

    @Override
    public Bitmap getBitmap()
    {
        // Returns null when the current sample is not video or the native side supplies no buffer.
        if ( isVideoSampleBuffer() ) {
            ByteBuffer _pixelBuffer = sampleByteBuffer();
            if ( _pixelBuffer != null ) {
                // The size is fixed from the video dimensions at first use, and the same object is
                // overwritten on each later call, so a caller that keeps a frame must copy it.
                if ( frameBitmap == null ) {
                    // The native source decodes into RGBA, 4 bytes per pixel, as ARGB_8888 holds
                    // them, so the sample buffer holds width*height*4 bytes.
                    frameBitmap = Bitmap.createBitmap( getVideoWidth(), getVideoHeight(), Bitmap.Config.ARGB_8888 );
                }
                // copyPixelsFromBuffer reads from the buffer's position and throws if too few
                // bytes remain. FFmpegAssetWriter's copyPixelsToBuffer advances that position, so
                // rewinding is required.
                _pixelBuffer.rewind();
                frameBitmap.copyPixelsFromBuffer( _pixelBuffer );

                return frameBitmap;
            }
        }
        return null;
    }
}
