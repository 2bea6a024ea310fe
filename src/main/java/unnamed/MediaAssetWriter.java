/*
 * Encodes bitmap frames into a video track and passes audio samples through unchanged, writing
 * both into an MPEG-4 file with MediaCodec and MediaMuxer. startAssetWriter creates the muxer,
 * configures and starts the encoder, and adds the audio track copied from the source's extractor.
 * It then launches a background EncodingWorker with a sample queue and a buffer pool. appendFrame
 * and processAudioSample copy data into pooled buffers and enqueue them; the worker takes them in
 * order, feeds video to the encoder and drains encoded output into the muxer, and writes audio
 * straight to the muxer, which starts only once the encoder reports its output format.
 * finishWriting closes the queue and blocks until the worker has drained the encoder, stopped the
 * muxer and released everything.
 */
package unnamed;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * The calling thread enqueues samples while one EncodingWorker thread consumes them. The muxer,
 * the encoder, the track indices and muxerStarted are shared between the two threads.
 */
public class MediaAssetWriter extends AssetWriter {

    static {
        // Runs once when the class is loaded, before any instance exists.
        GPSLibrary.loadLibrary();
    }

    /**
     * Zero means no failure. Each failing step stores its own nonzero code, which callers read
     * back through lastErr.
     */
    private int errorCode = 0;
    @Override
    public int lastErr() {
        return errorCode;
    }

    /**
     * Walks the platform codec list in index order and returns the first encoder that lists
     * mimeType among its supported types, compared case-insensitively. Returns null when no
     * encoder matches; startAssetWriter uses it only to trace details of the chosen encoder.
     */
    private static MediaCodecInfo findEncoderForType(String mimeType) {
        MediaCodecInfo	rc = null;

        // if the right mimeType is found just return it's codecName, otherwise (no encoder found, continue reading encoders)
        for (int x = MediaCodecList.getCodecCount(), i = 0; rc == null  &&  i < x; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if  (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (int y = types.length, j = 0; j < y; j++) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        rc = codecInfo;
                        break;
                    }
                }
            }
        }
        return rc;
    }

    /**
     * Human-readable summary of the chosen output format, null until startAssetWriter gets past
     * the format setup, e.g. "MPEG4, 1280x720, 3Mbps, 30fps".
     */
    private String description = null;
    @Override
    public String getErrorDetail() {
        return description;
    }

    /**
     * Non-null from a successful startAssetWriter until releaseEncoder runs; appendFrame,
     * processAudioSample and finishWriting treat null as "not writing".
     */
    private MediaMuxer	muxer;
    /**
     * Set by the worker once both tracks are added and the muxer is started; video output produced
     * earlier is dropped, and so is audio, because MediaMuxer refuses writes before start().
     */
    private boolean		muxerStarted;
    /**
     * Stays -1 until the encoder's first INFO_OUTPUT_FORMAT_CHANGED lets drainEncoder add the
     * video track.
     */
    private int			videoTrackIndex;
    /**
     * Set in startAssetWriter from the source's audio track format, and -1 if that step was not
     * reached.
     */
    private int			audioTrackIndex;
    private MediaCodec	encoder;
    private String		outputPath;

    public MediaAssetWriter() {
        super(0L, false);
    }

    /**
     * Stores the destination path and the source, and calls start2 on the source at once, before
     * the writer itself is started. The source must be a MediaVideoSource, because
     * startAssetWriter and processAudioSample cast it to that type.
     */
    MediaAssetWriter(String outputPath, VideoSource source) {
        this();
        this.outputPath = outputPath;
        this.source = source;
        this.source.start2();
    }

    /**
        Get a muxer and the encoder up and running for the video format we run against.
     */
    @Override
    public boolean startAssetWriter() {

        if ( Tracing.isClassEnabled( 10) ) {
            Tracing.TRACE(10,
                0, "call to MediaAssetWriter::startAssetWriter (.)");
        }

        boolean rc = false;

        // When a muxer already exists nothing is touched and rc stays false, so a second call on a
        // running writer returns false.
        if  (this.muxer == null) {

            // Get some shortcuts
            MediaVideoSource.VideoInfo	videoInfo = ((MediaVideoSource) this.source).videoInfo;

            // Reset on each start: the worker later sets muxerStarted and videoTrackIndex, and -1
            // marks a track that has not been added yet.
            this.muxerStarted = false;
            this.videoTrackIndex = -1;
            this.audioTrackIndex = -1;

            // Create a MediaMuxer.  We can't add the video track and start() the muxer here,
            // because our MediaFormat doesn't have the magic goodies.  These can only be
            // obtained from the encoder after it has started processing data.
            try {
                // The MediaMuxer constructor throws IOException when the file cannot be created;
                // that lands in the outer catch below with error code 2.
                this.muxer = new MediaMuxer(this.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                if ( Tracing.isClassEnabled( 10) ) {
                    Tracing.TRACE(10,
                        4, "Media Muxer created for "+this.outputPath);
                }

                // A hint of 0 records no rotation in the output file.
                this.muxer.setOrientationHint(0);

                String  mimeType = videoInfo.mimeType;
                // The encoder output uses the same mime type, width and height as the source
                // video.
                MediaFormat encodingFormat = MediaFormat.createVideoFormat(
                                (mimeType), videoInfo.width, videoInfo.height);
                int   frameRate = videoInfo.frameRate;
                // Example: 1280x720 at 30 fps with multiplier 1 gives 1280*0.14*720*30 = 3,870,720
                // bit/s, narrowed to int because MediaFormat takes an int here.
                int   bitRate = (int)bitrateForSize(
                                videoInfo.width, videoInfo.height, frameRate);

                encodingFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
                // Requests YUV420 semi-planar input. encodeVideoFrame fills the encoder's input
                // Image through convertToImage rather than writing raw bytes.
                encodingFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                encodingFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                encodingFormat.setInteger(MediaFormat.KEY_CAPTURE_RATE, frameRate);
                // KEY_I_FRAME_INTERVAL is given in seconds, so a key frame is requested every 10
                // seconds of video.
                encodingFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

                // The encoder lookup and colour-format check run only while tracing is on and
                // change no state; they only log whether the matching encoder advertises
                // semi-planar input.
                if ( Tracing.isClassEnabled( 10) ) {
                    MediaCodecInfo encoderInfo;
                    MediaCodecInfo.CodecCapabilities capabilities;
                    boolean         colorFormatSupported = false;
                    Tracing.TRACE(10,
                        4, "video format used: " + encodingFormat);

                    encoderInfo = findEncoderForType(mimeType);
                    if (encoderInfo != null) {
                    Tracing.TRACE(10,
                        4, "codec name is " + encoderInfo.getName());

                    if (!encoderInfo.isEncoder()) {
                        Tracing.TRACE(10,
                            4, "codec is no encoder!");
                    }
                    // get capabilities
                    capabilities = encoderInfo.getCapabilitiesForType(mimeType);
                    // search for the used colorFormat:
                    // here it is CodecCapabilities.COLOR_FormatYUV420SemiPlanar = 21
                    int[] colorFormats = capabilities.colorFormats;
                    for (int colorFormat : colorFormats) {
                        if  (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                            colorFormatSupported = true;
                    }
                    }

                    // Also logged as false when no encoder was found for the mime type.
                    Tracing.TRACE(10,
                        4, "color format supported: " + colorFormatSupported);
                }

                // Integer division truncates: 3,870,720 / 1024 / 1024 gives 3, so the text reads
                // "3Mbps".
                description = "MPEG4, " + videoInfo.width + "x" + videoInfo.height + ", "
                                + (bitRate/1024/1024) + "Mbps, "
                                + frameRate + "fps";

                try {
                    // createEncoderByType throws IllegalArgumentException when no encoder handles
                    // the type. On that path encoder stays null, and errorCode 1 makes every
                    // following step skip.
                    this.encoder = MediaCodec.createEncoderByType(encodingFormat.getString(MediaFormat.KEY_MIME));
                }
                catch (IllegalArgumentException iae) {
                    if ( Tracing.isClassEnabled( 10) ) {
                        Tracing.TRACE(10,
                            4, "invalid mime type " + encodingFormat.getString(MediaFormat.KEY_MIME) + ", no video codec available!");
                    }
                    Log.e("ERROR", "invalid mime type " + encodingFormat.getString(MediaFormat.KEY_MIME) + ", no video codec available!");
                    this.errorCode = 1;
                    rc = false;
                }

                // Each following step runs only while errorCode is still 0. The first failure
                // therefore skips the rest, rc ends false, and releaseEncoder frees whatever was
                // created.
                if (this.errorCode == 0) {
                    try {
                        // No Surface and no crypto: input arrives through the input slots filled
                        // in encodeVideoFrame, and the ENCODE flag makes the codec an encoder.
                        this.encoder.configure(encodingFormat,
                                null, null,
                                MediaCodec.CONFIGURE_FLAG_ENCODE);
                        if ( Tracing.isClassEnabled( 10) ) {
                            Tracing.TRACE(10,
                                4, "video encoder configured with format " + encodingFormat);
                        }
                    }
                    catch (IllegalArgumentException iae) {
                        if ( Tracing.isClassEnabled( 10) ) {
                            Tracing.TRACE(10,
                                4, "video encoder could not be configured for format " + encodingFormat);
                        }
                        Log.e("ERROR", "video encoder could not be configured for format " + encodingFormat);
                        this.errorCode = 1;
                        rc = false;
                    }
                    catch (Exception e) {
                        // Any other exception from configure ends the same way as a rejected
                        // format, with error code 1.
                        if ( Tracing.isClassEnabled( 10) ) {
                            Tracing.TRACE(10,
                                4, "codec raised exception for format " + encodingFormat);
                        }
                        Log.e("ERROR", "codec raised exception for format " + encodingFormat);
                        e.printStackTrace();
                        this.errorCode = 1;
                        rc = false;
                    }
                }

                if (this.errorCode == 0) {
                    MediaFormat   audioFormat;

                    // copy audio track format from master
                    audioFormat = ((MediaVideoSource) this.source).extractor.getTrackFormat(((MediaVideoSource) this.source).audioTrack);
                    // add audio track as source from master
                    this.audioTrackIndex = this.muxer.addTrack(audioFormat);

                    if ( Tracing.isClassEnabled( 10) ) {
                        Tracing.TRACE(10,
                            4, "EncodingWorker: output format copied from master: "
                                        + audioFormat + ", audio track index is #" + this.audioTrackIndex);
                    }
                }

                // The encoder starts only after the format setup and the audio track both
                // succeeded. The muxer itself stays unstarted until the worker sees the encoder's
                // output format.
                if  (this.errorCode == 0) {
                    this.encoder.start();
                    if ( Tracing.isClassEnabled( 10) ) {
                        Tracing.TRACE(10,
                            4, "encoders and muxer started");
                    }
                    rc = true;
                }
                else {
                    rc = false;
                }
            }
            catch (IOException ioe) {
                if ( Tracing.isClassEnabled( 10) ) {
                    Tracing.TRACE(10,
                        4, "creating Media Muxer for "+this.outputPath+" failed!");
                }
                Log.e("ERROR", "creating Media Muxer for "+this.outputPath+" failed!");
                this.errorCode = 2;
                rc = false;
            }

            // On failure the encoder and muxer are released and muxer is set back to null, so
            // appendFrame and processAudioSample report error 18 instead of queuing.
            if  (!rc) {
                this.releaseEncoder();
            }
            else if (this.worker == null) {
                if ( Tracing.isClassEnabled( 10) ) {
                    Tracing.TRACE(10,
                        4, "creating sampleBuffer queue and pool...");
                }
                this.sampleQueue = new SampleBufferQueue();

                //  prepare buffer pool, default capacity is 3
                int                 poolCapacity = PoorMansPalmOS.PrefGetAppIntPreference("kPoolCapacityVideoSampleBuffers");
                // A preference value of 0 falls back to 3, so the pool below is built with 6 and 3
                // as its first two arguments.
                if  (poolCapacity == 0) {
                    poolCapacity = 3;
                }
                this.bufferPool = new SampleBufferPool(poolCapacity * 2, poolCapacity, videoInfo);

                // worker needs a queue and a sampleBufferPool, so create them before starting worker

                // Start up our worker, prepare to receive samples
                this.worker = new EncodingWorker();

                if ( Tracing.isClassEnabled( 10) ) {
                    Tracing.TRACE(10,
                        4, "starting encoding worker...");
                }

                // The worker runs on its own named thread; from here on the producer calls only
                // fill and enqueue buffers, and the worker does all encoding and muxing.
                new Thread(this.worker, "EncodingWorker").start();
            }
        }

        // True only when the muxer, the encoder and the audio track are all set up and the encoder
        // has started.
        return(rc);
    }

    /**
     * The muxer is nulled first, so frame and audio calls stop queuing once cleanup begins. An
     * IllegalStateException from stopping the encoder is ignored, and the encoder is still released.
     */
    private void releaseEncoder() {
        //  Clean up
        if  (this.muxer != null) {
            this.muxer.release();
            this.muxer = null;
        }
        try {
            if (this.encoder != null) {
                // When stop and release both succeed the encoder is nulled here, so the finally
                // block finds null and does nothing.
                this.encoder.stop();
                this.encoder.release();
                this.encoder = null;
            }
        }
        catch (IllegalStateException ise) {
            if ( Tracing.isClassEnabled( 10) ) {
                Tracing.TRACE(10,
                    4, "illegale state exception when closing videoEncoder - ignoring");
            }
        }
        finally {
            // Reached with a non-null encoder only when stop or release above threw, so the codec
            // is still freed.
            if (this.encoder != null) {
                this.encoder.release();
                this.encoder = null;
            }
        }
    }

    /**
     * Hand-off from the producer calls to the worker; finishWriting closes it with stopQueuing.
     */
    private SampleBufferQueue      sampleQueue;
    /**
     * Pooled buffers: producers take one per sample, and either the worker returns it after use or
     * the producer returns it when the sample is dropped.
     */
    private SampleBufferPool       bufferPool;
    /**
     * Created once by the first successful start; finishWriting waits on its monitor.
     */
    private EncodingWorker         worker;

    // ------------------------------------------------------------------------
    @Override
    public boolean processAudioSample() {
        // The return value tells the caller whether to keep supplying samples. It is true both
        // when a sample was queued and when there was nothing to copy, and false after a failed
        // copy or when the writer is not running.
        boolean       hasDataLeft = false;

        if ( Tracing.isClassEnabled( 10) ) {
            Tracing.TRACE(10,
                0, "call to MediaAssetWriter::processAudioSample (.)");
        }

        // The muxer is null before a successful start and after the worker has released it; a
        // sample arriving then only sets error code 18.
        if  (this.muxer != null) {
            SampleBufferPool.AudioSampleBuffer  sampleBuffer;

            // take audio buffer from the pool
            sampleBuffer = (SampleBufferPool.AudioSampleBuffer)this.bufferPool.takeBuffer(false);

            // copy audio bytes from master buffer to sample buffer, if available
            // (probably,no audio is captured)
            ByteBuffer  sourceBuffer = this.source.sampleByteBuffer();

            if  (sourceBuffer != null  &&  sampleBuffer != null) {
                // Seconds to microseconds, e.g. 1.5 s becomes 1,500,000 µs.
                long    timestamp = (long)(this.source.sampleBufferTime() * 1000.0f * 1000.0f);
                // The source's sample flags travel with the buffer and end up in the muxer's
                // BufferInfo in writeAudioSample.
                int     flags = ((MediaVideoSource) this.source).sampleFlags();

                // A failed copy hands the buffer straight back to the pool, so it is not lost, and
                // then records error 11.
                if  (!sampleBuffer.setBytes(sourceBuffer, timestamp /* already in µsec */)) {
                    this.bufferPool.returnBuffer(sampleBuffer);

                    if ( Tracing.isClassEnabled( 10) ) {
                        Tracing.TRACE(10,
                            4, "audio frame dropped...");
                    }
                    Log.e("ERROR", "audio frame dropped...");
                    this.errorCode = 11;
                }
                else {
                    // add flags from the master
                    sampleBuffer.flags = flags;
                    if ( Tracing.isClassEnabled( 10) ) {
                        Tracing.TRACE(10,
                            4, "audio sample buffer available has been converted, queuing it...");
                    }
                    this.sampleQueue.enqueue(sampleBuffer);
                    // VideoEncoder should continue reading
                    hasDataLeft = true;
                }
            }
            else {
                // Either the source had no bytes or the pool gave no buffer. Any taken buffer goes
                // back to the pool, and the call still returns true so reading continues.
                if  (sampleBuffer != null) {
                    this.bufferPool.returnBuffer(sampleBuffer);
                }
                if ( Tracing.isClassEnabled( 10) ) {
                    Tracing.TRACE(10,
                        4, "audio frame dropped, probably a clean up problem");
                }
                hasDataLeft = true;
            }
        }
        else {
            this.errorCode = 18;
        }

        if ( Tracing.isClassEnabled( 10) ) {
            Tracing.TRACE(10,
                1, "MediaAssetWriter::processAudioSample () returns "+hasDataLeft);
        }
        return(hasDataLeft);
    }

    //  ------------------------------------------------------------------------
    @Override
    public boolean appendFrame(Bitmap bitmap) {

        // Same contract as processAudioSample: true only when the frame was converted and queued.
        boolean       hasDataLeft = false;

        if ( Tracing.isClassEnabled( 10) ) {
            Tracing.TRACE(10,
                0, "call to MediaAssetWriter::processVideoSample (.)");
        }

        // A null muxer means the writer is not running, so the frame is not queued and error 18 is
        // set.
        if  (this.muxer != null) {
            float       sampleBufferTime;
            SampleBufferPool.VideoSampleBuffer  sampleBuffer;

            // take one sample buffer from pool
            sampleBuffer = (SampleBufferPool.VideoSampleBuffer) this.bufferPool.takeBuffer(true);

            // convert it to an SampleBuffer
            sampleBufferTime = this.source.sampleBufferTime();
            try {
                // The timestamp is the source's current sample time in seconds scaled to µs, e.g.
                // 0.04 s becomes 40,000 µs.
                if (sampleBuffer.setBitmap(bitmap, (long)(sampleBufferTime * 1000.0f * 1000.0f) /* timesstamp in µsec */)) {
                    if ( Tracing.isClassEnabled( 10) ) {
                        Tracing.TRACE(10,
                            4, "video sample buffer available has been converted, queuing it with timestamp "+String.format("%.2f s", (sampleBuffer.timestamp/1000f/1000f))+"...");
                    }
                    // The worker later fills the encoder's input Image from this buffer and then
                    // returns it to the pool.
                    this.sampleQueue.enqueue(sampleBuffer);
                    // VideoEncoder may continue reading
                    hasDataLeft = true;
                }
                else {
                    // A rejected frame goes straight back to the pool, error 5 is recorded, and
                    // the call returns false.
                    this.bufferPool.returnBuffer(sampleBuffer);

                    if ( Tracing.isClassEnabled( 10) ) {
                        Tracing.TRACE(10,
                            4, "video frame dropped...");
                    }
                    Log.e("ERROR", "video frame dropped...");
                    this.errorCode = 5;
                }
            }
            catch(OutOfMemoryError oom) {
                if ( Tracing.isClassEnabled( 10) ) {
                    Tracing.TRACE(10,
                        4, "out of memory condition...");
                }
                // The out-of-memory condition is recorded as code 9 instead of propagating, and
                // the call returns false.
                Log.e("ERROR", "out of memory when processing a video frame...");
                this.errorCode = 9;
            }
        }
        else {
            this.errorCode = 18;
        }

        if ( Tracing.isClassEnabled( 10) ) {
            Tracing.TRACE(10,
                1, "MediaAssetWriter::processVideoSample () returns "+hasDataLeft);
        }
        return(hasDataLeft);
    }

    /**
    *   Estimates the best bitrate for a new video of the specified size.
    *   The bitrate multiplier is taken from the app preference
    *   kHardwareEncodingBitrateMultiplier and defaults to 1.
    */
    @Override
    protected long bitrateForSize(int width, int height, int frameRate) {

        // The fallback of 1 stays when the preference is missing (Float.valueOf throws
        // NullPointerException on null) or is not a number, because the assignment never
        // completes.
        float       bitrateMultiplier = 1.0f;

        try {
            bitrateMultiplier = Float.valueOf(PoorMansPalmOS.PrefGetAppStringPreference("kHardwareEncodingBitrateMultiplier"));
        }
        catch (NumberFormatException nfe) {
            Log.e("ERROR", "invalid bitrateMultiplier: " + PoorMansPalmOS.PrefGetAppStringPreference("kHardwareEncodingBitrateMultiplier"));
        }
        catch (NullPointerException npe) {
            bitrateMultiplier = 1.0f;
        }
        // The result is 0.14 bits per pixel per frame, scaled by the multiplier and computed in
        // double, then truncated. Example: 640x480 at 25 fps with multiplier 2 gives
        // 640*0.14*480*25*2 = 2,150,400.
        return((long) (width * 0.14 * height * frameRate * bitrateMultiplier));
    }

    /**
    *   Estimates the bitrate for a new video of the specified size.
    */
    @Override
    protected long estimateBitrate(int width, int height, int frameRate) {
        // The estimate is exactly the bitrate that startAssetWriter configures.
        return(bitrateForSize(width, height, frameRate));
    }

    /**
        Build a useful description of what we are writing.
    */
    @Override
    public String describe() {
        StringBuilder   sble = new StringBuilder();

        sble.append("MediaAssetWriter (");

        // Without a queue the result is "MediaAssetWriter ()". After the worker ends it reads
        // "MediaAssetWriter (stopped)"; otherwise it reads, e.g., "MediaAssetWriter (frames
        // waiting: 2, waiting for end)" once the queue's closed flag is set.
        if  (this.sampleQueue != null) {
            if  (this.worker != null  &&  this.worker.finished) {
                sble.append("stopped");
            }
            else {
                sble.append("frames waiting: ");
                sble.append(this.sampleQueue.size());
                if  (this.sampleQueue.closed) {
                    sble.append(", waiting for end");
                }
            }
       }
        sble.append(")");

        return(sble.toString());
    }

    /**
        Waits for any pending frames to drain and finishes up
        the encoder and muxer.
     */
    @Override
    public void finishWriting() {
        // Does nothing but trace when the muxer is null, i.e. before a successful start or after
        // the worker has already released it.
        if ( Tracing.isClassEnabled( 10) ) {
            Tracing.TRACE(10,
                0, "call to MediaAssetWriter::finishWriting ()");
        }

        // wait for worker to finish
        if  (this.muxer != null) {
            // send signal to sampleQueue that this is the end
            this.sampleQueue.stopQueuing();

            if ( Tracing.isClassEnabled( 10) ) {
                Tracing.TRACE(10,
                    4, "waiting for encoding worker to stop...");
           }

            // Waits on the worker's own monitor, the same lock run() holds while it calls notify
            // and sets finished. The loop re-checks the flag, so a wakeup before the worker is
            // done just waits again, and a worker that finished before this point is not waited
            // for at all.
            synchronized (this.worker) {
                boolean interrupted = false;
                while  (!this.worker.isFinished()) {
                    try {
                        this.worker.wait();
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                        // The wait resumes after an interrupt; the interrupt flag is restored only
                        // once the worker has finished, so callers still see it.
                        interrupted = true;
                    }
                }
                if  (interrupted) {
                    Thread.currentThread().interrupt();
                }
           }
        }

        if ( Tracing.isClassEnabled( 10) ) {
            Tracing.TRACE(10,
                1, "MediaAssetWriter::finishWriting () returns");
        }
    }

    /**
        Worker responsible for pulling frames off our
        SampleBufferQueue, feeding them to the encoder
        and pulling results from the encoder back into
        the muxer.
     */
    class EncodingWorker implements Runnable {

        /**
         * Set only at the very end of run, under the worker's lock, after the muxer and encoder
         * are released.
         */
        private     boolean     finished;
        /**
         * Reused for every dequeueOutputBuffer call in drainEncoder; the encoder fills in offset,
         * size, timestamp and flags.
         */
        private     MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        /**
         * Shared base for audio and video: -1 until the first sample, then the earliest timestamp
         * seen so far.
         */
        private     long        startTimestamp = -1;
        /**
         * The last accepted shifted timestamp is tracked separately for each track; MIN_VALUE lets
         * the first sample of each track pass.
         */
        private     long        lastVideoTimestamp = Long.MIN_VALUE;
        private     long        lastAudioTimestamp = Long.MIN_VALUE;
        /**
         * Reused for every audio write, so writeAudioSample allocates nothing per sample.
         */
        private     MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();

        boolean     isFinished() {
            return(this.finished);
        }

        /*
         * Ensures monotonically growing extractor timestamps so the muxer thinks
         * the sample data is valid.
         *
        @param sampleTimestampUs
            Timestamp of the sample in µsec.
        @param isVideo
            Whether the sample is a video or an audio sample.
         */
        private long adjustTimestamp(long sampleTimestampUs, boolean isVideo) {
            // Use the first timestamp we ever get as a base
            if  (this.startTimestamp < 0) {
                this.startTimestamp = sampleTimestampUs;
                if ( Tracing.isClassEnabled( 10) ) {
                    Tracing.TRACE(10,
                        4, "EncodingWorker: start timestamp set to "+String.format(Locale.ENGLISH, "%.2f s", (this.startTimestamp/1000.0/1000.0)));
                }
            }
            // Shift all timestamps relative to first frame
            else if  (sampleTimestampUs < this.startTimestamp) {
                // A sample older than the base moves the base back to it, which gives that sample
                // a shifted time of 0.
                this.startTimestamp = sampleTimestampUs;
                if ( Tracing.isClassEnabled( 10) ) {
                    Tracing.TRACE(10,
                        4, "EncodingWorker: start timestamp reset to "+String.format("%.2f s", (this.startTimestamp/1000.0/1000.0)));
                }
            }

            // Example: the first video sample at 5,000,000 µs sets the base and gives 0, and the
            // next one at 5,040,000 gives 40,000. Audio at 5,020,000 gives 20,000 and is accepted
            // against its own track. A video sample at 4,900,000 moves the base, gives 0 (not
            // above 40,000) and is rejected; a later one at 5,080,000 then gives 180,000.
            long		shiftedTimestampUs = sampleTimestampUs - this.startTimestamp;

            // If this timestamp is not monotonically growing, indicate a failure
            if  (isVideo) {
                // Equal timestamps are rejected as well, so of two frames with the same time only
                // the first is kept.
                if  (shiftedTimestampUs <= this.lastVideoTimestamp) {
                    shiftedTimestampUs = -1;
                }
                else {
                    this.lastVideoTimestamp = shiftedTimestampUs;
                }
            }
            else {
                if  (shiftedTimestampUs <= this.lastAudioTimestamp) {
                    shiftedTimestampUs = -1;
                }
                else
                    this.lastAudioTimestamp = shiftedTimestampUs;
            }

            // Returns -1 for a rejected sample; callers treat any negative value as "skip".
            return(shiftedTimestampUs);
        }

        /**
            Encodes a single video frame.
         */
        private void encodeVideoFrame(SampleBufferPool.VideoSampleBuffer sampleBuffer) {
            int     inputBufIndex;

            if ( Tracing.isClassEnabled( 10) ) {
                Tracing.TRACE(10,
                    0, "call to EncodingWorker::encodeVideoFrame (., .)");
            }

            try {
                // Waits up to 5 ms for a free input slot. If none frees up, the frame is dropped
                // without a log, and the caller still returns its buffer and drains.
                inputBufIndex = encoder.dequeueInputBuffer(5000);
            }
            catch (IllegalStateException ise) {
                Tracing.TRACE(10,
                    4,
                    "dequeueInputBuffer threw an IllegalStateException");
                // The value -1 falls outside the check below, so an IllegalStateException leads to
                // the same path as no buffer being available.
                inputBufIndex = -1;
            }
            // Only a non-negative index leads to filling and queuing the input buffer.
            if  (inputBufIndex >= 0) {
                int			inputLength;
                Image   	image;

                // The byte size of the input slot is read first and later passed as the queued
                // length, while the pixels are written through the Image view of the same slot.
                inputLength = encoder.getInputBuffer(inputBufIndex).remaining();
                image = encoder.getInputImage(inputBufIndex);

                // output a debugging dump of the input image
                if ( Tracing.isClassEnabled( 10) ) {
                    Tracing.TRACE(10, 4,
                            "EncodingWorker: got image template for encoder with layout:");

                    Tracing.TRACE(10, 4,
                            "EncodingWorker:\t   format: "+image.getFormat()
                                    + ", width: " + image.getWidth() + " height: " + image.getHeight()
                                    + ", cropRect: " + image.getCropRect());

                    for (int i=0; i < image.getPlanes().length; i++) {
                        Image.Plane     plane = image.getPlanes()[i];
                        Tracing.TRACE(10, 4,
                                "EncodingWorker:\t   plane #"+i
                                        +( i == 0 ? " (Y)" : i == 1 ? " (U)" : i == 2 ? " (V)" : " (?)" )
                                        +", pixelStride: " + plane.getPixelStride()
                                        + ", rowStride: " + plane.getRowStride()
                                        + ", buffer: " + StringUtils.dumpBuffer( plane.getBuffer(), 16));
                    }
                }

                // fill the yuv values from the samplebuffers rgb values
                if (sampleBuffer.convertToImage(image) != null)
                {
                    if ( Tracing.isClassEnabled( 10) ) {
                        Tracing.TRACE(10,
                            4, "EncodingWorker: image filled with sample buffer!");
                   }
                }
                else
                {
                    if ( Tracing.isClassEnabled( 10) ) {
                        Tracing.TRACE(10,
                            4, "EncodingWorker: no image available for video sample buffer!");
                   }
                    // The slot is still queued below either way, so the encoder gets it back even
                    // when no image was filled.
                    Log.w("ERROR", "EncodingWorker: no image available for video sample buffer!");
                }

                // anything still left to encode?
                if  (inputLength > 0) {
                    if ( Tracing.isClassEnabled( 10) ) {
                        Tracing.TRACE(10,
                            4, "EncodingWorker: input buffer position set to 0 and size is "+inputLength);
                    }

                    // adjustTimestamp gets the buffer's own video flag, so frames are checked
                    // against lastVideoTimestamp.
                    long   finalTime = this.adjustTimestamp(sampleBuffer.timestamp, sampleBuffer.isVideo());

                    // Make sure we got a sane timestamp
                    if  (finalTime < 0) {
                        if ( Tracing.isClassEnabled( 10) ) {
                            Tracing.TRACE(10,
                                4, "EncodingWorker: skipped non monotonous frame!");
                       }
                        Log.w("WARNING", "EncodingWorker: skipped non monotonous frame!");
                        // A rejected frame is still handed back as an empty buffer with time 0,
                        // because the codec can only reuse a dequeued input slot once it has been
                        // queued again.
                        encoder.queueInputBuffer(inputBufIndex, 0, 0, 0, 0);
                    }
                    else {
                        if ( Tracing.isClassEnabled( 10) ) {
                            Tracing.TRACE(10,
                                4, "EncodingWorker: queuing "+inputLength+" bytes with adjusted timestamp "+String.format("%.2f s", (finalTime/1000f/1000f))+" into encoder");
                       }
                        // The queued length is the full slot size, and the shifted timestamp
                        // becomes the frame's presentation time, which the muxer later receives
                        // through bufferInfo.
                        encoder.queueInputBuffer(inputBufIndex, 0, inputLength, finalTime, 0);
                    }
                }
                else {
                    if ( Tracing.isClassEnabled( 10) ) {
                        Tracing.TRACE(10,
                            4, "EncodingWorker: video frame with size zero not written!");
                   }
                    Log.e("ERROR", "EncodingWorker: video frame with size zero not written!");
                    // The empty slot goes back to the codec here too, for the same reason as a
                    // skipped frame.
                    encoder.queueInputBuffer(inputBufIndex, 0, 0, 0, 0);
                }
            }

            if ( Tracing.isClassEnabled( 10) ) {
                Tracing.TRACE(10,
                    1, "EncodingWorker::encodeVideoFrame () returns");
            }
        }

        /**
            Writes a single audio sample to the muxer.
         */
        private void writeAudioSample(SampleBufferPool.AudioSampleBuffer sampleBuffer) {
            ByteBuffer  	byteBuf;

            // Audio arriving before drainEncoder has started the muxer is logged and dropped, not
            // held back.
            if  (muxerStarted) {
                // The whole remaining range from the buffer's current position is written, and the
                // source's flags are passed along unchanged.
                byteBuf = sampleBuffer.getBytes();

                // Calculate adjusted timestamp
                long    finalTime = this.adjustTimestamp(sampleBuffer.timestamp, false);

                // A negative adjusted time, meaning the sample is not later than the last audio
                // sample, drops it without a log.
                if  (finalTime >= 0) {
                    // Update the info pojo with the final buffer size and adjusted timestamp
                    audioBufferInfo.set(byteBuf.position(), byteBuf.remaining(), finalTime, sampleBuffer.flags);
                    // And finally write out the encoded data to our MediaMuxer!
                    MediaAssetWriter.this.muxer.writeSampleData(MediaAssetWriter.this.audioTrackIndex, byteBuf, audioBufferInfo);

                    if ( Tracing.isClassEnabled( 10) ) {
                        Tracing.TRACE(10,
                            4, "EncodingWorker: passing through " + audioBufferInfo.size + " audio bytes, writing to muxer track #"+MediaAssetWriter.this.audioTrackIndex);
                    }
                }
            }
            else {
                if ( Tracing.isClassEnabled( 10) ) {
                    Tracing.TRACE(10,
                        4, "EncodingWorker: encoded frame could not be written because assetWriter not started; frame skipped...");
               }
                Log.w("WARNING", "EncodingWorker: encoded frame could not be written because assetWriter not started; frame skipped...");
            }
        }

        /**
            Outputs encoded video frames from the stream and writes it into our muxer. Audio samples are
            not handled here.
         */
        private void drainEncoder(boolean endOfStream) {
            // This local flag only ends the drain loop; it is separate from the worker's finished
            // field.
            boolean     finished = false;

            if ( Tracing.isClassEnabled( 10) ) {
                Tracing.TRACE(10,
                    0, "call to EncodingWorker::drainVideoEncoder (endOfStream: "+endOfStream+")");
            }

            // Signal end of stream
            if  (endOfStream) {
                // dequeueInputBuffer(-1) blocks until an input slot is free. An empty buffer
                // carrying BUFFER_FLAG_END_OF_STREAM is then queued so the encoder flushes its
                // remaining frames.
                try {
                    // send empty frame with EOS flag set
                    encoder.queueInputBuffer(encoder.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                catch (android.media.MediaCodec.CodecException ce) {
                    if ( Tracing.isClassEnabled( 10) ) {
                        Tracing.TRACE(10,
                            4, "EncodingWorker: encoder raised exception when passing in BUFFER_FLAG_END_OF_STREAM, stopping encoder");
                   }
                    Log.w("WARNING", "EncodingWorker: encoder raised exception when passing in BUFFER_FLAG_END_OF_STREAM, stopping encoder");
                    // On a recoverable codec error the encoder is stopped, and the output loop
                    // below then ends through its IllegalStateException handler.
                    if  (ce.isRecoverable()) {
                        encoder.stop();
                    }
                }
            }

            // Without endOfStream the loop ends at the first timeout, so each call writes only
            // what is ready now. With endOfStream it keeps polling until the encoder emits its
            // end-of-stream buffer or throws IllegalStateException.
            while  (!finished) {
                try {
                    int outBufIndex = encoder.dequeueOutputBuffer(bufferInfo, 10000);
                    // block at most 10 milliseconds

                    if  (outBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // Ignore
                    }
                    else if  (outBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // Hurrah! The encoder wants us to switch to a new format, so let's do so
                        MediaFormat format = encoder.getOutputFormat();
                        // Only the first format change adds the video track; a later one keeps the
                        // existing track and is just logged.
                        if (videoTrackIndex >= 0) {
                            if ( Tracing.isClassEnabled( 10) ) {
                                Tracing.TRACE(10,
                                    4, "EncodingWorker: second change of format unexpected: "+format);
                           }
                            Log.w("WARNING", "EncodingWorker: second change of format unexpected: "+format);
                        }
                        else {
                            videoTrackIndex = muxer.addTrack(format);
                            if ( Tracing.isClassEnabled( 10) ) {
                                Tracing.TRACE(10,
                                    4, "EncodingWorker: output format changed to "+format+", video track index is #"+videoTrackIndex);
                           }
                        }

                        // audioTrackIndex is already set by startAssetWriter, so the muxer starts
                        // at the first format change; MediaMuxer accepts no addTrack after start.
                        if  (!muxerStarted  &&  videoTrackIndex >= 0  &&  audioTrackIndex >= 0) {
                            muxer.start();
                            muxerStarted = true;

                            if ( Tracing.isClassEnabled( 10) ) {
                                Tracing.TRACE(10,
                                    4, "EncodingWorker: muxer started with all formats set...");
                           }
                        }
                    }
                    else if  (outBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // Sometimes the encoder spits out a MediaCodec.BUFFER_FLAG_CODEC_CONFIG the first time around
                        if  (muxerStarted) {
                            // Adjust the ByteBuffer values to match BufferInfo (not
                            // needed?)
                            ByteBuffer outBuf = encoder.getOutputBuffer(outBufIndex);
                            // for debugging:
                            if  (( bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG ) != 0) {
                                // Codec config buffers get size 0, so the write below is skipped
                                // for them.
                                if ( Tracing.isClassEnabled( 10) ) {
                                    Tracing.TRACE(10,
                                        4, "EncodingWorker: received codec configuration csd-0: "+ StringUtils.dumpBuffer(outBuf));
                               }
                                // skip
                                bufferInfo.size = 0;
                            }
                            if  (( bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME ) != 0) {
                                if ( Tracing.isClassEnabled( 10) ) {
                                    Tracing.TRACE(10,
                                        4, "EncodingWorker: this is a key frame...");
                               }
                            }

                            // The codec config data was pulled out and fed to the muxer when we got the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                            if  ( bufferInfo.size > 0 ) {
                                // Finally here we can write the sample to our MediaMuxer!
                                outBuf.position(bufferInfo.offset);
                                // Position and limit narrow the buffer to the encoded bytes; e.g.
                                // offset 0 and size 12,000 expose bytes 0 to 11,999.
                                outBuf.limit(bufferInfo.offset + bufferInfo.size);
                                if ( Tracing.isClassEnabled( 10) ) {
                                    Tracing.TRACE(10,
                                        4, "EncodingWorker: encoded " + bufferInfo.size + " bytes, writing to muxer track #" + videoTrackIndex);
                                }
                                // bufferInfo carries the encoder's presentation time, which came
                                // from adjustTimestamp in encodeVideoFrame.
                                muxer.writeSampleData(videoTrackIndex, outBuf, bufferInfo);
                            }
                        }
                        else {
                            if ( Tracing.isClassEnabled( 10) ) {
                                Tracing.TRACE(10,
                                    4, "EncodingWorker: encoded frame could not be written because assetWriter not started; frame skipped...");
                           }
                            Log.w("WARNING", "EncodingWorker: encoded frame could not be written because assetWriter not started; frame skipped...");
                        }
                        // Each output buffer is returned whether it was written or skipped, so the
                        // encoder keeps output slots available; false means nothing is rendered to
                        // a surface.
                        encoder.releaseOutputBuffer(outBufIndex, false);
                        // The end-of-stream flag ends the loop whether or not it was requested; an
                        // unrequested one only adds a warning.
                        if  ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            finished = true;
                            if ( Tracing.isClassEnabled( 10) ) {
                                Tracing.TRACE(10,
                                    4, "EncodingWorker: end of stream, this is "+(endOfStream ? "" : "not ")+"expected.");
                           }
                            if  (!endOfStream) {
                                Log.w("WARNING", "EncodingWorker: end of stream, this is not expected.");
                            }
                        }
                    }
                    else {
                        if  (endOfStream) {
                            if ( Tracing.isClassEnabled( 10) ) {
                                Tracing.TRACE(10,
                                    4, "EncodingWorker: dequeuing timed out, try again...");
                           }
                            continue;   // try again now, max time to wait was set on dequeueOutputBuffer for time-out
                        }
                        else {
                            if ( Tracing.isClassEnabled( 10) ) {
                                Tracing.TRACE(10,
                                    4, "EncodingWorker: dequeuing timed out, we are done for now...");
                           }
                        }
                        finished = true;
                    }
                }
                catch (IllegalStateException ise) {
                    if ( Tracing.isClassEnabled( 10) ) {
                        Tracing.TRACE(10,
                            4, "EncodingWorker: dequeueOutputBuffer signaled illegal state, assume we are done...");
                   }
                    // An IllegalStateException, for example after the encoder was stopped above,
                    // ends the drain instead of propagating.
                    finished = true;
                }
            }

            if ( Tracing.isClassEnabled( 10) ) {
                Tracing.TRACE(10,
                    1, "EncodingWorker::drainVideoEncoder () returns");
            }
        }

        @Override
        public void run() {

            boolean		encodingDone = false;

            // Without a muxer, assets cannot be written
            if  (muxer != null) {
                try {
                    this.finished = false;

                    // here, the magic really happens!
                    while  (!encodingDone) {
                        SampleBufferPool.SampleBuffer     sampleBuffer;

                        // Buffers come back in the order the producer queued them, audio and video
                        // interleaved, and a null buffer is treated as the end of input.
                        sampleBuffer = sampleQueue.take();

                        // if no more sampleBuffers are given, drain the encoder and be done
                        if  (sampleBuffer != null) {
                            // check the type of buffer, encode and drain it
                            if  (sampleBuffer.isVideo()) {
                                // The buffer goes back to the pool right after its frame is queued
                                // to the encoder. The drain that follows writes whatever output is
                                // ready, which may be several frames or none.
                                this.encodeVideoFrame((SampleBufferPool.VideoSampleBuffer)sampleBuffer);

                                // return sampleBuffer to the pool
                                bufferPool.returnBuffer(sampleBuffer);

                                // drain encoder, may be more than one frame is encoded and muxed
                                this.drainEncoder(false);
                            }
                            else {
                                // hand it directly to muxer
                                this.writeAudioSample((SampleBufferPool.AudioSampleBuffer) sampleBuffer);

                                // return sampleBuffer to the pool
                                bufferPool.returnBuffer(sampleBuffer);
                            }
                        }
                        else {
                            if ( Tracing.isClassEnabled( 10) ) {
                                Tracing.TRACE(10,
                                        4, "EncodingWorker: end of queue reached");
                            }
                            // The final drain sends end-of-stream and waits for all remaining
                            // encoded frames before the loop ends.
                            this.drainEncoder(true);
                            encodingDone = true;
                        }
                    }
                }
                catch (java.lang.OutOfMemoryError oom) {
                    if ( Tracing.isClassEnabled( 10) ) {
                        Tracing.TRACEE(10,
                            4, "caught an out of memory error, output stream is closed...");
                    }
                    // Out of memory shows a dialog, and the finally block still stops and releases
                    // everything.
                    Dialog.show(9314, Defines.appName);
                }
                finally {
                    try {
                        // MediaMuxer.stop finalizes the file and throws IllegalStateException when
                        // the muxer was never started, which is only traced. releaseEncoder then
                        // frees the muxer and the encoder and nulls muxer, so later producer calls
                        // fail with code 18.
                        MediaAssetWriter.this.muxer.stop();
                    }
                    catch (IllegalStateException ise) {
                        if ( Tracing.isClassEnabled( 10) ) {
                            Tracing.TRACE(10,
                                4, "EncodingWorker: unexpected state exception, muxer probaby stopped already");
                       }
                    }
                    //  Release encoder and muxer
                    releaseEncoder();

                    if ( Tracing.isClassEnabled( 10) ) {
                        Tracing.TRACE(10,
                            4, "EncodingWorker: finished encoding worker, notifying...");
                   }

                    // notify
                    synchronized (this) {
                        // notify and the flag update happen under the lock finishWriting holds
                        // while checking isFinished, so the waiter can only resume after finished
                        // is true.
                        this.notify();
                        this.finished = true;
                    }
                }
            }
        }
    }

}
