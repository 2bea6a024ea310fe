/*
 * Abstract base for encoders that take Bitmap frames and audio samples from a VideoSource and
 * write them out, with the native side reached through the pointer handed to the superclass.
 * Subclasses start, feed and finish the writer and report an int code through lastErr, which
 * errorMessage turns into text. Bitrate estimation is split in two: estimateBitrateForResolution
 * turns a resolution type into pixel dimensions, then defers to the subclass's estimateBitrate.
 */
package unnamed;

import android.graphics.Bitmap;

import com.obrivik.gpslibrary.jnipeer.CClass;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.primitives.out_int;

public abstract class AssetWriter extends CClass {
    // Helpers
    protected VideoSource source;
    // Public Interfaces
    public abstract boolean appendFrame(Bitmap bmImg);
    public abstract void finishWriting();
    public abstract int lastErr();
    /**
     * Defaults to null; subclasses may override it to add detail beyond the numeric code.
     */
    public String getErrorDetail() { return null; };

    /**
     * Codes index the table directly, so only 0 to 25 are valid; e.g. errorMessage(7) gives "Code:
     * 7, opening video codec failed". A negative or larger code throws
     * ArrayIndexOutOfBoundsException, and codes 9 and 19 give the same text.
     */
    public static String errorMessage(int errCode)
    {
        String[] errs = new String[] {
                "unknown",
                "output format not recognized",
                "media creation failed",
                "writing header failed",
                "video conversion context creation failed",
                "video frame encoding failed",
                "writing video frame failed",
                "opening video codec failed",
                "copying video parameters failed",
                "memory allocation failed",
                "picture allocation failed",
                "writing audio frame failed",
                "opening audio codec failed",
                "copying audio parameters failed",
                "audio conversion context creation failed",
                "encoder not found",
                "stream allocation failed",
                "audio encoding in master not supported",
                "asset writer not started",
                "memory allocation failed",
                "decoding video frame failed",
                "size calculation from video format failed",
                "video sample missing",
                "processing video sample failed",
                "processing audio sample failed",
                "overlaying interrupted"
        };
        return "Code: " + errCode + ", " + errs[errCode];
    }

    public abstract boolean processAudioSample();
    protected abstract long bitrateForSize(int width, int height, int fps);
    protected abstract long estimateBitrate(int videoWidth, int videoHeight, int fps);
    public abstract boolean startAssetWriter();
    public long estimateBitrateForResolution(GPSLibraryMedia.ResolutionType resType, int fps)
    {
        out_int outWidth = new out_int();
        out_int outHeight = new out_int();
        // The second argument is passed as null, and the dimensions come back through the out_int
        // holders.
        GPSLibraryMedia.getResolutionDimensions(resType, null, outWidth, outHeight);
        return estimateBitrate(outWidth.value, outHeight.value, fps);
    }

    public String describe() {
        return this.getClass().getSimpleName() + " " + "()";
    }

    protected AssetWriter(long pointer, boolean shouldReleaseCPointerOnDispose) {
        super(pointer, shouldReleaseCPointerOnDispose);
    }
}
