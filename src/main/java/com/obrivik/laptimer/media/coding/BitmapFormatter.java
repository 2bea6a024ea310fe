/*
 * Converts YUV_420_888 Images to Bitmaps and back by passing plane 0 as Y, plane 1 as U and plane
 * 2 as V, with their strides, to native routines. The constructor builds an optional table of UV
 * offsets keyed by "WxH" resolution. Built-in entries cover three device model patterns, and
 * further entries come from the kUVPlaneOffsetAdjusts preference for the exact model.
 * convertToImage looks up the image's resolution in that table and passes the offset to the native
 * side, while convertToBitmap uses no offset. The table is filled only in the constructor, so
 * preference changes take effect only for a new instance.
 */
package com.obrivik.laptimer.media.coding;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Build;

import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;

public class BitmapFormatter
{
    /**
     * Native conversion whose Bitmap result convertToBitmap returns as is; the caller's bitmap and
     * flag are passed through untouched.
     */
    static native Bitmap convertFlexibleToBitmap( ByteBuffer _yBuffer, int _yRowStride, ByteBuffer _uBuffer, ByteBuffer _vBuffer, int _uvRowStride, int _uvPixelStride, Bitmap _bitmap, boolean _flag );

    /**
     * Native reverse conversion; false makes convertToImage return null. _uvOffset is the
     * per-resolution value from resolutionOffsets, or 0 when none applies.
     */
    static native boolean convertBitmapToFlexibleImage( Bitmap _bitmap, ByteBuffer _yBuffer, int _yRowStride, ByteBuffer _uBuffer, ByteBuffer _vBuffer, int _uvRowStride, int _uvPixelStride, long _uvOffset );

    /**
     * Maps exactly three integer codes to names; any other value, including zero or negative,
     * yields "unsupported".
     */
    public static String formatName( int _format )
    {
        switch ( _format ) {
            case 21:
                return "YUV420SemiPlanar";
            case 2141391875:
                return "YUV420PackedSemiPlanar64x32Tile2m8ka";
            case 2141391876:
                return "YUV420SemiPlanar32m";
        }
        return "unsupported";
    }

    /**
     * Only YUV_420_888 is converted. Any other format, or an exception from the native call, returns
     * null. Plane 2 is assumed to use the row and pixel stride read from plane 1.
     */
    public Bitmap convertToBitmap( Image _image, Bitmap _bitmap, boolean _flag )
    {
        // Any other format goes straight to the final return null without an exception.
        if ( _image.getFormat() == ImageFormat.YUV_420_888 )
        {
            Image.Plane _yPlane = _image.getPlanes()[ 0 ];
            int _yRowStride = _yPlane.getRowStride();
            ByteBuffer _yBuffer = _yPlane.getBuffer();
            Image.Plane _uPlane = _image.getPlanes()[ 1 ];
            int _uvRowStride = _uPlane.getRowStride();
            ByteBuffer _uBuffer = _uPlane.getBuffer();
            int _uvPixelStride = _uPlane.getPixelStride();
            ByteBuffer _vBuffer = _image.getPlanes()[ 2 ].getBuffer();
            // The check avoids building the trace string when trace class 10 is off; the same
            // guard pattern is used throughout.
            if ( Tracing.isClassEnabled( 10 ) ) {
                Tracing.TRACE( 10, 4, "convertFlexibleToBitmap () with image size " + _image.getWidth() + "/" + _image.getHeight() + " and yRowStride: " + _yRowStride + ", uvRowStride: " + _uvRowStride + ", uvPixelStride: " + _uvPixelStride );
            }
            try {
                return  convertFlexibleToBitmap( _yBuffer, _yRowStride, _uBuffer, _vBuffer, _uvRowStride, _uvPixelStride, _bitmap, _flag );
            } catch ( Exception _ex ) {
                Tracing.SystemLog( "convertFlexibleToBitmap () bombed, this device / OS version probably runs an unexpected plane layout for video frames?" );
            }
        }
        return null;
    }

    /**
     * On success this returns the same Image, now filled from the bitmap. It returns null for a
     * format other than YUV_420_888 or when the native call reports failure.
     */
    public Image convertToImage( Bitmap _bitmap, Image _image )
    {
        // The offset stays 0 when no table was built or the size has no entry; the key is built
        // the same way the constructor stores it, e.g. "1280x720".
        long _uvOffset = 0L;
        if ( resolutionOffsets != null ) {
            String _key = resolutionKey( _image.getWidth(), _image.getHeight() );
            if ( resolutionOffsets.containsKey( _key ) ) {
                // The cast is needed because the map is raw; every put stores a boxed long, so the
                // values are Long.
                _uvOffset = ( ( Long ) resolutionOffsets.get( _key ) ) .longValue();
            }
        }
        if ( _image.getFormat() != ImageFormat.YUV_420_888 ) {
            return null;
        }
        Image.Plane _yPlane = _image.getPlanes()[ 0 ];
        int _yRowStride = _yPlane.getRowStride();
        ByteBuffer _yBuffer = _yPlane.getBuffer();
        Image.Plane _uPlane = _image.getPlanes()[ 1 ];
        int _uvRowStride = _uPlane.getRowStride();
        ByteBuffer _uBuffer = _uPlane.getBuffer();
        int _uvPixelStride = _uPlane.getPixelStride();
        ByteBuffer _vBuffer = _image.getPlanes()[ 2 ].getBuffer();

        if ( !convertBitmapToFlexibleImage( _bitmap, _yBuffer, _yRowStride, _uBuffer, _vBuffer, _uvRowStride, _uvPixelStride, _uvOffset ) ) {
            return null;
        }
        return _image;
    }

    /**
     * Takes width*height, divides by 4 and doubles it, then scaledOffset divides by height and
     * scales by the adjust. For 1280x720 with adjust 32: 921600/4*2 = 460800, 460800/720 = 640,
     * 640*32 = 20480. For 1920x1080 with 16: 1036800/1080 = 960, 960*16 = 15360.
     */
    private static long computeOffset( long _width, long _height, long _adjust )
    {
        return scaledOffset( ( _width * _height ) / 4L * 2L, _height, _adjust );
    }

    /**
     * Integer division truncates, and an odd _adjust is raised to the next even number by adding
     * its remainder: 5 becomes 6, while 32 stays 32. A zero _height throws ArithmeticException.
     */
    private static long scaledOffset( long _offset, long _height, long _adjust )
    {
        return _offset / _height * ( _adjust + _adjust % 2L );
    }

    /**
     * Decimal width, "x", decimal height, e.g. "1920x1080"; the puts and the lookup both build
     * keys here, so they must keep matching.
     */
    private static String resolutionKey( long _width, long _height )
    {
        return Long.toString( _width ) + "x" + Long.toString( _height );
    }

    /**
     * Null unless built-in offsets apply or a preference entry names this model; convertToImage
     * treats null as no offsets.
     */
    private HashMap resolutionOffsets;

    public BitmapFormatter()
    {
        if (Tracing.isClassEnabled( 10 )) {
            Tracing.TRACE( 10, 0, "call to BitmapFormatter::BitmapFormatter ()" );
        }
        // The first two patterns must start the upper-cased model string, while the third may
        // appear anywhere in it. Locale.ENGLISH keeps the upper-casing independent of the device
        // language.
        if ( ( Build.MODEL.toUpperCase(Locale.ENGLISH)).startsWith("SM-N910")
             || ( Build.MODEL.toUpperCase(Locale.ENGLISH)).startsWith("SM-N915")
             || ( Build.MODEL.toUpperCase(Locale.ENGLISH)).indexOf("SM-G900") >= 0 )
        {
            resolutionOffsets = new HashMap( 10 );
            resolutionOffsets.put( resolutionKey( 1280L, 720L ), computeOffset( 1280L, 720L, 32L ) );
            if ( Tracing.isClassEnabled( 10 ) ) {
                Tracing.TRACE( 10, 4, "added standard offset " + computeOffset( 1280L, 720L, 32L ) + " for resolution " + resolutionKey( 1280L, 720L ) );
            }
            resolutionOffsets.put( resolutionKey( 1920L, 1080L ), computeOffset( 1920L, 1080L, 16L ) );
            if ( Tracing.isClassEnabled( 10 ) ) {
                Tracing.TRACE( 10, 4, "added standard offset " + computeOffset( 1920L, 1080L, 16L ) + " for resolution " + resolutionKey( 1920L, 1080L ) );
            }
        }
        // definitions are separated by ':', each one is "model,width,height,adjust"
        String _definitions = PoorMansPalmOS.PrefGetAppStringPreference( "kUVPlaneOffsetAdjusts" );
        if ( _definitions != null && _definitions.length() > 0 ) {
            // "modelA,1280,720,32:modelB,1920,1080,16" splits into two entries. An empty piece
            // from doubled colons fails the four-field check below and is only traced.
            String[] _entries = _definitions.split( ":" );
            if ( _entries != null ) {
                int _index = 0;
                while ( _index < _entries.length ) {
                    String _entry = _entries[ _index ];
                    String[] _fields = _entry.split( "," );
                    // Entries with more or fewer than four comma-separated fields are skipped;
                    // they do not stop the loop.
                    if ( _fields != null && _fields.length == 4 ) {
                        if ( Tracing.isClassEnabled( 10 ) ) {
                            Tracing.TRACE( 10, 4, "checking offset definition: " + _entry + " against device name " + Build.MODEL + " ..." );
                        }
                        // Unlike the built-in prefix checks, an entry must equal the whole model
                        // name, ignoring case.
                        if ( _fields[ 0 ].equalsIgnoreCase(Build.MODEL) ) {
                            if ( resolutionOffsets == null ) {
                                resolutionOffsets = new HashMap( 10 );
                            }
                            // Long.valueOf throws NumberFormatException for a non-numeric field,
                            // and nothing here catches it, so it propagates out of the
                            // constructor.
                            long _width = Long.valueOf( _fields[ 1 ] ).longValue();
                            long _height = Long.valueOf( _fields[ 2 ] ).longValue();
                            long _adjust = Long.valueOf( _fields[ 3 ] ).longValue();

                            String _key = resolutionKey( _width, _height );
                            Long _offset =  Long.valueOf( computeOffset( _width, _height, _adjust ) );

                            // put replaces an earlier value for the same key, so a matching entry
                            // overrides a built-in offset, and the last entry for a resolution
                            // wins.
                            resolutionOffsets.put( _key, _offset );

                            if ( Tracing.isClassEnabled( 10 ) ) {
                                Tracing.TRACE( 10, 4, "added offset " + _offset + " for resolution " + _key );
                            }
                        } else if ( Tracing.isClassEnabled( 10 ) ) {
                            Tracing.TRACE( 10, 4, "offset definition does not apply for this device." );
                        }
                    } else if ( Tracing.isClassEnabled( 10 ) ) {
                        Tracing.TRACE( 10, 4, "offset definition invalid: " + _entry );
                    }
                    _index++;
                }
            } else if ( Tracing.isClassEnabled( 10 ) ) {
                Tracing.TRACE( 10, 4, "no offsets defined." );
            }
        } else if ( Tracing.isClassEnabled( 10 ) ) {
            Tracing.TRACE( 10, 4, "no offsets defined." );
        }
        if ( Tracing.isClassEnabled( 10 ) ) {
            Tracing.TRACE( 10, 1, "BitmapFormatter::BitmapFormatter () returns" );
        }
    }
}
