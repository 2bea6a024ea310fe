/*
 * Fixed pool of reusable sample buffers shared between producer and consumer threads. Video
 * buffers hold an RGB_565 Bitmap and audio buffers hold a direct ByteBuffer. All buffers are
 * created once in the constructor and then circulate: takeBuffer removes an idle buffer of the
 * requested kind, blocking until one is returned, and returnBuffer resets it and puts it back. The
 * set's monitor guards every access and also serves wait/notifyAll, so the pool size caps how many
 * samples of each kind can be in use at once.
 */
package unnamed;

import android.graphics.Bitmap;
import android.media.Image;
import android.util.Log;

import com.obrivik.gpslibrary.utility.Tracing;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SampleBufferPool {
    /**
     * Raw set of idle buffers of both kinds; because it is a set, returning the same buffer twice
     * leaves a single entry.
     */
    private Set buffers = new HashSet<>();

    /**
     * Common part of a pooled sample: a timestamp, which toString divides by 1,000,000 to print as
     * seconds, and the VideoInfo whose formatter the video buffers use.
     */
    static abstract class SampleBuffer {
        long timestamp;
        MediaVideoSource.VideoInfo pool;
        abstract boolean setBytes(ByteBuffer buffer, long pts);
        abstract ByteBuffer getBytes();
        abstract boolean isVideo();

        boolean setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return true;
        }

        /**
         * returnBuffer calls this before a buffer becomes idle again, so every taken buffer starts
         * with timestamp 0.
         */
        void reset() {
            this.timestamp = 0;
        }

        SampleBuffer(MediaVideoSource.VideoInfo pool) {
            this.pool = pool;
        }
    }

    static class VideoSampleBuffer extends SampleBuffer {
        private Bitmap bitmap;

        /**
         * The timestamp is stored even when image is null. Returns true only if image is non-null
         * and the formatter's convertToBitmap returns non-null.
         */
        boolean fillFromImage(Image image, long timestamp, boolean bAsynchronous) {
            boolean result = setTimestamp(timestamp);
            boolean filled = false;

            if(image != null) {
                // The bitmap is reallocated only when it is missing or the crop size differs; e.g.
                // a 1280x720 bitmap is kept for the next 1280x720 crop but replaced for a
                // 1920x1080 one.
                if((bitmap == null) || (bitmap.getWidth() != image.getCropRect().width()) || (bitmap.getHeight() != image.getCropRect().height())) {
                    bitmap = Bitmap.createBitmap(
                             image.getCropRect().width(), image.getCropRect().height(),
                            Bitmap.Config.RGB_565);
                    if (Tracing.isClassEnabled(10)) {
                        Tracing.TRACE(10, 4,
                                "created sample buffer bitmap sized " + this.pool.width +
                                        "x" + this.pool.height
                        );
                    }
                }
                if (pool.formatter.convertToBitmap(image, bitmap, bAsynchronous) != null) {
                    filled = result;
                }
            }
            return filled;
        }


        /**
         * The previous bitmap is recycled and replaced by an immutable RGB_565 copy, so the caller
         * keeps its own srcBitmap; a null srcBitmap throws.
         */
        boolean setBitmap(Bitmap srcBitmap, long timestamp) {
            boolean result = setTimestamp(timestamp);

            if(bitmap != null) bitmap.recycle();
            bitmap = srcBitmap.copy(Bitmap.Config.RGB_565,false);
            return result;
        }

        @Override
        boolean setBytes(ByteBuffer buffer, long timestamp) {
            Log.e("ERROR", "unexpected use of VideoSampleBuffer");
            return false;
        }

        @Override
        ByteBuffer getBytes() {
            Log.e("ERROR", "unexpected use of VideoSampleBuffer");
            return null;
        }

        Image convertToImage(Image img) {
            // Returns null until a bitmap has been filled.
            return (bitmap != null) ? pool.formatter.convertToImage(bitmap, img) : null;
        }

        VideoSampleBuffer(MediaVideoSource.VideoInfo pool) {
            super(pool);
        }

        Bitmap getBitmap() {
            return bitmap;
        }

        @Override
        public String toString() {
            StringBuilder tmp = new StringBuilder("VideoSampleBuffer@");
            tmp.append(Integer.toHexString(hashCode()));

            tmp.append(" (timestamp: ");
            // E.g. a timestamp of 2,500,000 prints as "2.50 s".
            tmp.append(String.format(Locale.ENGLISH, "%.2f s", timestamp / 1000f / 1000f));

            if (bitmap != null) {
                tmp.append(", bitmap: ");
                tmp.append(bitmap.getWidth());
                tmp.append("x");
                tmp.append(bitmap.getHeight());
            }

            tmp.append(")");
            return tmp.toString();
        }

        @Override
        boolean isVideo() {
            return true;
        }
    }

    static class AudioSampleBuffer extends SampleBuffer {
        /**
         * Direct buffer that grows but never shrinks; its limit marks the end of the current
         * sample's bytes.
         */
        private ByteBuffer buffer;
        /**
         * Flags that travel with the sample; reset clears them to 0.
         */
        int flags;

        @Override
        boolean setBytes(ByteBuffer srcBuffer, long timestamp) {
            boolean result = setTimestamp(timestamp);

            if(srcBuffer != null) {
                int bytesAvailable = srcBuffer.remaining();
                // The buffer is reused when the incoming bytes fit, e.g. 1,024 remaining bytes
                // into a buffer of capacity 4,096, and is reallocated to the exact size only when
                // they don't.
                if ((buffer == null) || (bytesAvailable > buffer.capacity())) {
                    buffer = ByteBuffer.allocateDirect(bytesAvailable);
                }

                ((Buffer) buffer).clear();
                // put drains srcBuffer and leaves its position at its limit; position and limit
                // are then set so getBytes exposes exactly the copied bytes.
                buffer.put(srcBuffer);
                ((Buffer) buffer).position(0);
                ((Buffer) buffer).limit(bytesAvailable);
                if (Tracing.isClassEnabled(10)) {
                    Tracing.TRACE(
                            10, 4,
                            "audio SampleBuffer set with " + buffer.remaining() + " bytes"
                    );
                }
            }
            else {
                // A null source returns false, but the timestamp has already been replaced and the
                // old bytes stay in place.
                result = false;
                if (Tracing.isClassEnabled(10)) {
                    Tracing.TRACE(
                            10, 4,
                            "empty byte buffer passed - unexpected"
                    );
                }

            }
            return result;
        }

        @Override
        ByteBuffer getBytes() {
            // Returns the internal buffer itself, so a reader that moves its position changes this
            // sample's view.
            return buffer;
        }

        AudioSampleBuffer(MediaVideoSource.VideoInfo pool) {
            super(pool);
        }

        @Override
        void reset() {
            super.reset();
            flags = 0;
            if (buffer != null) {
                ((Buffer) buffer).clear();
                ((Buffer) buffer).limit(0);
            }
        }

        @Override
        public String toString() {
            StringBuilder tmp = new StringBuilder("AudioSampleBuffer@");
            tmp.append(Integer.toHexString(hashCode()));

            tmp.append(" (timestamp: ");
            tmp.append(String.format(Locale.ENGLISH, "%.2f s", timestamp / 1000f / 1000f));

            if (flags != 0) {
                tmp.append(", flags: ");
                tmp.append(flags);
            }

            if (buffer != null) {
                tmp.append(", bytes available: ");
                tmp.append(buffer.remaining());
            }

            tmp.append(")");
            return tmp.toString();
        }

        @Override
        boolean isVideo() {
            return false;
        }
    }

    /**
     * Filling the pool through returnBuffer also resets each new buffer; videoCount and audioCount
     * fix how many of each kind exist.
     */
    SampleBufferPool(int videoCount, int audioCount, MediaVideoSource.VideoInfo pool) {
        for (int i = 0; i < videoCount; i++) {
            returnBuffer(new VideoSampleBuffer(pool));
        }
        for (int i = 0; i < audioCount; i++) {
            returnBuffer(new AudioSampleBuffer(pool));
        }
    }

    /**
     * Blocks until a buffer of the requested kind is idle, so it never returns null.
     */
    SampleBuffer takeBuffer(boolean getVideo) {
        SampleBuffer result = null;

        do {
            synchronized (buffers) {
                for (Object bufferObject : buffers) {
                    SampleBuffer buffer = (SampleBuffer) bufferObject;
                    if ((getVideo && buffer.isVideo() == true) || !getVideo && buffer.isVideo() == false) {
                        result = buffer;
                        break;
                    }
                }
                // remove(null) does nothing when no buffer matched.
                buffers.remove(result);

                if (result == null) {
                    // Wait for a notify from returnBuffer. The search and the wait hold the lock
                    // together, so a buffer returned in between is not missed.
                    try {
                        // Any thread that will update the object (call buffers.wait(), buffers.notify(), or buffers.notifyAll()) must own its monitor,
                        // that is it must be synchronized on buffers.
                        // Our code will own the object’s monitor during all the code enclosed by the synchronized(object) block.
                        // This means that while current thread is in wait state, the rest of the threads will be trying to get a hold of the same monitor,
                        // waiting for current thread to release it.
                        if (Tracing.isClassEnabled(10)) {
                            Tracing.TRACE(10, 4,
                                    "no sample buffers available, waiting...");
                        }
                        // An interrupt is only printed, and the loop goes on waiting, so
                        // interruption does not end the wait. The search repeats after every
                        // wakeup because notifyAll also wakes threads waiting for the other kind.
                        buffers.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } while (result == null);

        return result;
    }

    void returnBuffer(SampleBuffer buffer) {
        synchronized (buffers) {
            if (Tracing.isClassEnabled(10)) {
                Tracing.TRACE(10, 4,
                        "making a sample buffer available...");
            }

            buffer.reset();
            buffers.add(buffer);
            // notifyAll is used rather than notify because waiters may want different kinds; a
            // single notify could wake a thread that finds no match and waits again, while the
            // thread that could use the buffer sleeps on.
            buffers.notifyAll(); // wake all waiting threads (see takeBuffer)
        }
    }
}
