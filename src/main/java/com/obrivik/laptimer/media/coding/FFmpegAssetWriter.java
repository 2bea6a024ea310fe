/*
 * Writes video through a native peer fed from an FFmpegVideoSource. The main constructor creates
 * the peer from a filename, the source and a quality level, keeps both, and then starts the
 * source. appendFrame copies each Bitmap into the source's sample buffer and hands that same
 * buffer to the native writer. estimateBitrate scales the native base bitrate by a factor chosen
 * from quality.
 */
package com.obrivik.laptimer.media.coding;

import android.graphics.Bitmap;
import android.util.Log;

import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.utility.Tracing;

import java.nio.ByteBuffer;

import unnamed.AssetWriter;
import unnamed.VideoSource;

public class FFmpegAssetWriter
		extends AssetWriter
{
	/**
	 * Loads the native library when the class initializes, before createPeer or any other native
	 * method can run.
	 */
	static
	{
		GPSLibrary.loadLibrary();
	}

	protected FFmpegAssetWriter( long _ptr, boolean _weak )
	{
		super( _ptr, _weak );
	}

	/**
	 * Wraps a zero peer and assigns no source, while quality keeps its field default of 3.
	 */
	public FFmpegAssetWriter()
	{
		this(0,false);
	}

	public FFmpegAssetWriter( String _filename, VideoSource _videoSource, int _quality )
	{
		// The cast runs before super, so a VideoSource that is not an FFmpegVideoSource throws
		// ClassCastException and no peer is created; the source starts only after the peer exists.
		super( createPeer( _filename, ( FFmpegVideoSource ) _videoSource, _quality ), true);
		source = _videoSource;
		quality = _quality;
		_videoSource.start2();
	}

	protected native static long createPeer( String _filename, FFmpegVideoSource _videoSource, int _quality );

    protected native boolean processVideoSample( ByteBuffer _pixelBuffer );

	@Override
	public native long bitrateForSize( int _width, int _height, int _framerate );

	@Override
	public native boolean finalizePeer();

	@Override
	public native void finishWriting();

	@Override
	public native int lastErr();

	@Override
	public native boolean processAudioSample();

	@Override
	public native boolean startAssetWriter();

    @Override
    public boolean appendFrame( Bitmap _bitmap )
    {
        // Pixels go into the source's own sample buffer, the one its getBitmap reads, and the
        // rewind makes the copy start at position 0. copyPixelsToBuffer throws if the buffer is
        // smaller than the bitmap's byte count.
        if ( source.isVideoSampleBuffer() ) {
            ByteBuffer _pixelBuffer = ((FFmpegVideoSource)source).sampleByteBuffer();
            _pixelBuffer.rewind();
            _bitmap.copyPixelsToBuffer( _pixelBuffer );
            return processVideoSample( _pixelBuffer );
        } else {
            Log.e( "ERROR", "AssetWriter / VideoSource inconsistency detected..." );
            return false;
        }
    }

	/**
	 * Selects the factor in estimateBitrate: 0, 1 and 2 have their own factors, and any other
	 * value, including this default, takes the largest.
	 */
	protected int quality = 3;

	@Override
	public long estimateBitrate( int _width, int _height, int _framerate )
	{
		long _bitrate = bitrateForSize( _width, _height, _framerate );

		// Multiplying before dividing keeps precision in integer math. For a base of 6,900,000:
		// quality 0 gives 9,517,000, 1 gives 16,384,000, 2 gives 21,542,000, and the default gives
		// 6,900,000*9/2 = 31,050,000, then *105/97 = 33,610,824.
		switch ( quality )
		{
			case 0 : _bitrate *= 9517L; _bitrate /= 6900L; break;
			case 1 : _bitrate *= 16384L; _bitrate /= 6900L; break;
			case 2 : _bitrate *= 21542L; _bitrate /= 6900L; break;
			default : _bitrate *= 9L; _bitrate /= 2L; _bitrate *= 105L; _bitrate /= 97L; break;
		}

		long _mb = _bitrate / 1024L / 1024L;
		// This trace has no isClassEnabled guard, so the string is built on every call. The MBit
		// figure truncates: 33,610,824/1024/1024 = 32, shown as 32*60/8 = 240 MB/min.
		Tracing.TRACE( 32, 4, "FFmpegAssetWriter::effectiveBitrateForSize (width: " + _width + ", height: " + _height + ", framerate: " + _framerate + ") -> " + _bitrate + " Bit/s or " + _mb + " MBit/s or " + ( _mb * 60L / 8L ) + " MB/min for quality " + quality );

		return _bitrate;
	}
}
