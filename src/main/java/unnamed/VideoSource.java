/*
 * Abstract source of video frames and audio samples over time ranges, backed by a native object
 * through the pointer passed to the superclass. create builds a hardware or FFmpeg source through
 * MediaFactory, adds one range with its sync point and lap, and only then starts the reader, so
 * ranges are in place before start2. Subclasses supply sample iteration, frame timing, lap lookup
 * and the video dimensions behind getResolution.
 */
package unnamed;

import android.graphics.Bitmap;

import com.obrivik.gpslibrary.jnipeer.CClass;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_long;

import java.nio.ByteBuffer;

public abstract class VideoSource extends CClass {
    // Public Interfaces
    public abstract void  addRange(float startAt, float stopAt, float syncSeconds, int lap, String name);
    public abstract boolean isValid();
    public abstract boolean isInvalidBecauseTooBig();
    public abstract boolean isVideoSampleBuffer();

    public abstract boolean sampleBuffer();
    public abstract boolean nextSampleBuffer();
    public abstract float sampleBufferTime();
    public abstract ByteBuffer sampleByteBuffer();
    public abstract Bitmap getBitmap();
    public abstract String titleOfSampleForLapTime100(long lapTime100);
    public abstract void getLapAndTicksForFrameTime(out_int lap, out_long ticks100, float timeInVideoSeconds);
    public abstract float syncPointSecondsForLap(int lap);
    public abstract float startSecondsInVideo();
    public abstract float stopSecondsInVideo();
    /**
     * E.g. a range from 12.5 s to 42.5 s lasts 30 s.
     */
    public float getDurationSeconds() { return stopSecondsInVideo() - startSecondsInVideo(); }

    protected abstract int getVideoWidth();
    protected abstract int getVideoHeight();
    /**
     * Maps the subclass's pixel dimensions to a resolution type through GPSLibraryMedia.
     */
    public GPSLibraryMedia.ResolutionType getResolution() {
        GPSLibraryMedia.ResolutionType result =  GPSLibraryMedia.resolutionForSize(
                 getVideoWidth(), getVideoHeight()
        );
        return result;
    }

    protected abstract void startAssetReader();

    public void start2() {
        startAssetReader();
    }

    // Public Members
    public String title;

    public String describe() {
        return this.getClass().getSimpleName() + " " + "()";
    }

    /**
     * audioName is passed to the factory as its audioTitle argument, while audioTitle becomes the
     * range name given to addRange.
     */
    public static VideoSource create(String videoUrl, boolean withAudio, float startAt, float stopAt, float syncSeconds, int lap, String audioName, String audioTitle) {
        // The source is created first and its range added before the reader is started.
        VideoSource result = MediaFactory.createVideoSource(
                videoUrl,
                withAudio,
                audioName
        );
        result.addRange(startAt,stopAt,syncSeconds,lap,audioTitle);
        result.start2();
        return result;
    }

    protected VideoSource(long pointer, boolean shouldReleaseCPointerOnDispose, String title) {
        super(pointer, shouldReleaseCPointerOnDispose);
        this.title = title;

    }

}
