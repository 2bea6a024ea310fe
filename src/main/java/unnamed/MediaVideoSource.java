/*
 * Plays back a media file as a stream of sample buffers. On first use, startAssetReader opens the
 * file with a MediaExtractor, configures a MediaCodec for the first video track and optionally
 * selects audio tracks, then starts a DecodingWorker thread. The worker decodes video into
 * VideoSampleBuffer images and copies audio packets undecoded into AudioSampleBuffer objects, both
 * taken from a shared SampleBufferPool and enqueued on a SampleBufferQueue. Callers read the head
 * of the queue through currentSampleBuffer and its accessors, then call nextSampleBuffer to drop
 * it and hand it back to the pool. The section list from addRange limits the decoded time span and
 * maps video times to laps.
 */
package unnamed;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.media.coding.BitmapFormatter;

import unnamed.SampleBufferPool.AudioSampleBuffer;
import unnamed.SampleBufferPool.SampleBuffer;
import unnamed.SampleBufferPool.VideoSampleBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

public class MediaVideoSource extends VideoSource {

	/*
	 * static initializer for class...
	 */
	static
	{
		// Runs once, when the class is first loaded and before any instance exists.
		GPSLibrary.loadLibrary ();
	}

	private String url = null;
	/**
	 * Null until startAssetReader opens the file and again after release; currentSampleBuffer
	 * treats null as a cue to call startAssetReader.
	 */
	MediaExtractor extractor;
	/**
	 * Track indexes stay -1 when no such track was chosen; the worker compares the extractor's
	 * current track index against both of them to route each sample.
	 */
	int videoTrack;
	int audioTrack;

	/**
	 * When true, the source is only valid if at least one audio track exists, and audio packets
	 * are queued alongside video frames.
	 */
	private boolean includeAudio;

	/**
	 * Configured without a Surface, so decoded frames are read back as Image objects in
	 * drainDecoder.
	 */
	MediaCodec decoder;
	VideoInfo videoInfo;

	private DecodingWorker worker;
	/**
	 * Guards against opening the file twice: release sets extractor back to null, so a null
	 * extractor alone cannot tell whether an open was already attempted.
	 */
	private boolean assetReaderStarted = false;

	/**
	 * Once false it is never set true again; every accessor that goes through currentSampleBuffer
	 * then returns null.
	 */
	private boolean valid;

	private SampleBufferPool sampleBufferPool;
	private SampleBufferQueue sampleQueue;



	/**
	 * addRange silently ignores ranges beyond this many.
	 */
	private static final int kMaxSectionDefinitions = 64;
	private SectionDefinition[] sections = new SectionDefinition[kMaxSectionDefinitions];

	private int sectionCount;


	/**
	 * Starts valid with no sections and no tracks; no file is opened here, because opening waits
	 * for the first sample request.
	 */
	MediaVideoSource(String url, boolean includeAudio, String title)
	{
		super (0, false, title);
		this.url = url;
		this.includeAudio = includeAudio;

		this.sectionCount = 0;
		this.valid = true;
		this.audioTrack = -1;
		this.videoTrack = -1;

		this.videoInfo = new VideoInfo();
	}


	/**
	 * Returns the earliest section start, seeded with the latest stop, so it is 0 when there are
	 * no sections. With sections 10–20 s and 5–8 s, the seed is 20 and the result is 5.
	 */
	@Override
	public float startSecondsInVideo()
	{
		if (Tracing.isClassEnabled (10))	Tracing.TRACE (10, 0, "call to VideoSource::startSecondsInVideo ()");

		float minimumStartTime = this.stopSecondsInVideo ();

		for (int i = 0; i < this.sectionCount; i++)
		{
			if (this.sections[i].startSeconds < minimumStartTime)
			{
				minimumStartTime = this.sections[i].startSeconds;
			}
		}

		if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 1, "VideoSource::startSecondsInVideo () returns "+minimumStartTime+"s");

		return minimumStartTime;
	}


	@Override
	public float stopSecondsInVideo()
	{
		if (Tracing.isClassEnabled (10))	Tracing.TRACE (10, 0, "call to VideoSource::stopSecondsInVideo ()");

		// Seeded with 0, so with no sections both this and startSecondsInVideo return 0, and the
		// worker's bounds checks then keep only samples stamped exactly at 0 s.
		float maximumStopTime = 0;

		for (int i = 0; i < this.sectionCount; i++)
		{
			if (this.sections[i].stopSeconds > maximumStopTime)
			{
				maximumStopTime = this.sections[i].stopSeconds;
			}
		}

		if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 1, "VideoSource::stopSecondsInVideo () returns "+maximumStopTime+"s");

		return maximumStopTime;
	}


	/**
	 * Scans from the last section backwards and relies on sections having been added in ascending,
	 * non-overlapping order. With sections 0–10 s and 20–30 s, a time of 15 s maps to index 1 (the
	 * section after the gap), 35 s maps to index 1 (the last section) and -1 s maps to index 0. It
	 * returns sectionCount when nothing matches, for instance when there are no sections.
	 */
	private int sectionIndexAt(float timeInVideo)
	{

		int index = this.sectionCount;
		while (index > 0)
		{
			index--;
			if (timeInVideo >= this.sections[index].startSeconds && timeInVideo <= this.sections[index].stopSeconds)
			{
				return index;
			}
			// Time lies after this section and before the next one checked earlier, so the
			// following section is chosen; when this is the last section, it is kept.
			if (timeInVideo > this.sections[index].stopSeconds)
			{
				index++;
				if (index == this.sectionCount)
				{
					// timeInVideo is beyond the end...
					return index - 1;
				}
				else
				{
					return index;
				}
			}
			// Time lies before this section: keep walking back, unless this is the first section,
			// which then also covers times before the video start.
			if (timeInVideo < this.sections[index].startSeconds)
			{
				if (index == 0)
				{
					// timeInVideo is before the start...
					return index;
				}
				else
				{
					continue;
				}
			}
		}
		// no matching section found...
		return this.sectionCount;
	}
	/**
	 * Maps a video time to the section's lap and a lap time in hundredths of a second. Either
	 * output may be null and is then skipped.
	 */
	@Override
	public void getLapAndTicksForFrameTime(out_int lapIndex, out_long timeTicks, float timeInVideo)
	{
		if (lapIndex != null)
		{
			// Sentinel values remain in the outputs whenever no section can be resolved.
			lapIndex.value = 0xFFFF;
		}
		if (timeTicks != null) {
			timeTicks.value = 0x80000000L;
		}

		if (this.sectionCount == 0)
		{
			Log.e("ERROR", "unexpected numMultiSectionDefs = 0 in getLapAndTicksForFrameTime ()");
			return;
		}

		int index = this.sectionIndexAt (timeInVideo);
		if (index == this.sectionCount)
		{
			Log.e("ERROR", "unexpected i = numMultiSectionDefs in getLapAndTicksForFrameTime ()");
			return;
		}

		if (lapIndex != null)
		{
			lapIndex.value = this.sections[index].lapIndex;
		}

		// LapTimes, 1/100 sec resolution
		if (timeTicks != null)
		{
			// Computes time*100 minus (sync*100 minus the lap's start time). With sync 12.0 s, a
			// lap start of 50000 and a time of 15.5 s, this gives 1550 - (1200 - 50000) = 50350,
			// which is the lap start plus the 3.5 s elapsed since the sync point.
			timeTicks.value = (long) (this.sections[index].syncSeconds * 100);

			// subtract begin of lap to find difference
			timeTicks.value -= Globals.getLaps().getLapTimeTime(this.sections[index].lapIndex);

			timeTicks.value = (long) (timeInVideo * 100) - timeTicks.value;
		}
	}


	/**
	 * The lapTime100 argument is not read. The title comes from the section that holds the current
	 * sample's timestamp, and null is returned when there is no current sample or no matching
	 * section.
	 */
	@Override
	public String titleOfSampleForLapTime100(long lapTime100)
	{
		// sampleBuffer() may start the reader on first use, or invalidate the source when the
		// queue yields nothing.
		if (this.sampleBuffer())
		{
			int index = this.sectionIndexAt (this.sampleBufferTime ());
			if (index == this.sectionCount)
			{
				return null;
			}
			return this.sections[index].title;
		}
		return null;
	}


	/**
	 * Uses the first section with the given lap and returns its sync time relative to the earliest
	 * section start. For example, a sync of 12.5 s with a start of 5 s gives 7.5. It returns 0
	 * when no section has that lap.
	 */
	@Override
	public float syncPointSecondsForLap(int lapIndex)
	{
		for (int i = 0; i < this.sectionCount; i++)
		{
			if (this.sections[i].lapIndex == lapIndex)
			{
				return this.sections[i].syncSeconds - this.startSecondsInVideo ();
			}
		}
		return 0.0F;
	}


	/**
	 * Filled by startAssetReader when the decoder is configured. The worker thread later
	 * overwrites colorFormat when the decoder reports a new output format.
	 */
	static class VideoInfo
	{
		int width;
		int height;
		int frameRate;
		String mimeType;
		BitmapFormatter formatter = new BitmapFormatter ();
		/**
		 * Stays -1 until a decoder is configured.
		 */
		int colorFormat = -1;
		int rotation;
	}



	// add a range to the list of section definitions
	@Override
	public void addRange(float startTimeInSeconds, float stopTimeInSeconds, float syncTimeInSeconds, int lapIndex, String title)
	{
		if (Tracing.isClassEnabled (10))	Tracing.TRACE (10, 0, "call to VideoSource::addRange (., ., ., ., .)");

		if (this.sectionCount < kMaxSectionDefinitions)
		{
			this.sections[this.sectionCount] = new SectionDefinition ();
			this.sections[this.sectionCount].startSeconds = startTimeInSeconds;
			this.sections[this.sectionCount].stopSeconds = stopTimeInSeconds;
			this.sections[this.sectionCount].syncSeconds = syncTimeInSeconds;
			this.sections[this.sectionCount].lapIndex = lapIndex;
			this.sections[this.sectionCount].title = title;
			this.sectionCount++;
		}

		if (Tracing.isClassEnabled (10))
		{
			Tracing.TRACE (10, 4, "resulting list of definitions:");
			for (int i = 0; i < this.sectionCount; i++)
			{
				Tracing.TRACE (10, 4, "definition #"+i+", start: "+String.format (Locale.ENGLISH, "%.2f s", this.sections[i].startSeconds)+", stop: "+String.format (Locale.ENGLISH, "%.2f s", this.sections[i].stopSeconds)+", sync: "+String.format (Locale.ENGLISH, "%.2f s", this.sections[i].syncSeconds)+", lapIndex: "+this.sections[i].lapIndex);
			}
		}

		if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 1, "VideoSource::addRange () returns");
	}


	/**
	 * Each resource is released only when non-null and is then cleared, so a repeated call does
	 * nothing more. It is used both on open failures and on teardown.
	 */
	void release() {
		//close extractor and decoder
		if (this.extractor != null) {
			this.extractor.release();
			this.extractor = null;
		}

		// stop() throws IllegalStateException for a decoder in a state that cannot be stopped; the
		// exception is swallowed so teardown can continue.
		try {
			if (this.decoder != null) {
				this.decoder.stop();
				this.decoder.release();
				this.decoder = null;
			}
		} catch (IllegalStateException e) {
			if (Tracing.isClassEnabled(10))
				Tracing.TRACE(10, 4, "illegale state exception when closing videoDecoder - ignoring");
		}
	}



	// get current sample buffer from queue...
	SampleBuffer currentSampleBuffer()
	{
		SampleBuffer buffer = null;

		if (Tracing.isClassEnabled (10))	Tracing.TRACE (10, 0, "call to VideoSource::currentSampleBuffer ()");

		// An invalid source never restarts the reader and always yields null.
		if (this.valid)
		{
			if (this.extractor == null)
			{
				this.startAssetReader ();
			}

			// get next sample buffer from queue
			if (this.sampleQueue != null)
			{
				buffer = this.sampleQueue.peek();
			}

			// An empty peek result is treated as the end of the stream: the source is torn down
			// and stays invalid for good.
			if (buffer == null)
			{
				this.invalidate ();
			}
		}

		if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 1, "VideoSource::currentSampleBuffer () returns "+buffer);

		return buffer;
	}


	private void stopAssetReader()
	{
		if (Tracing.isClassEnabled (10))	Tracing.TRACE (10, 0, "call to VideoSource::stopAssetReader ()");

		if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 4, "closing url "+this.url);
		this.release();

		if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 1, "VideoSource::stopAssetReader () returns");
	}


	/**
	 * Stops queuing first, then drops the worker reference, releases the extractor and decoder,
	 * and clears the pool, queue and videoInfo. After this call, getVideoWidth and getVideoHeight
	 * no longer have a VideoInfo to read.
	 */
	private void invalidate()
	{
		if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 4, "invalidating VideoSource");

		if (this.sampleQueue != null)
		{
			this.sampleQueue.stopQueuing();
		}

		this.worker = null;

		this.stopAssetReader ();
		this.valid = false;

		this.sampleBufferPool = null;
		this.sampleQueue = null;

		this.videoInfo = null;
	}



	/**
	 * Opens the file at most once. It selects the first video track that gets a working decoder
	 * and every audio track when audio is included, then starts the decoder, seeks to the earliest
	 * section start and launches the worker thread. The source becomes invalid when no decoder
	 * exists, or when audio is required and no audio track was found.
	 */
	@Override
	protected void startAssetReader()
	{
		if (Tracing.isClassEnabled (10))	Tracing.TRACE (10, 0, "call to VideoSource::startAssetReader ()");

		boolean openedURL = false;

		if (this.assetReaderStarted == false)
		{
			if (this.extractor == null)
			{
				if (this.url != null)
				{
					if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 4, "marked startAssetReader () as called already");
					this.assetReaderStarted = true;

					if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 4, "opening url "+this.url);

					try
					{
						this.extractor = new MediaExtractor();
						// File-scheme URLs are passed as a plain path, and any other URL is passed
						// decoded.
						if (UrlUtils2.hasFileScheme(this.url))
						{
							extractor.setDataSource(UrlUtils2.getPath(this.url));
						}
						else
						{
							extractor.setDataSource(UrlUtils2.decodeUrl(this.url));
						}
						openedURL = true;
					}
					catch (IOException e)
					{
						e.printStackTrace ();
					}


					if (openedURL)
					{
						int numTracks = this.extractor.getTrackCount();
						for (int i = 0; i < numTracks; ++i)
						{
							MediaFormat format = extractor.getTrackFormat(i);

							String mime = format.getString(MediaFormat.KEY_MIME);

							if (Tracing.isClassEnabled(10)) Tracing.TRACE(10, 4, "track #"+i+" has format "+format);

							// Only the first video track is used; later video tracks are skipped
							// once a decoder exists.
							if (this.decoder == null && mime.startsWith("video/"))
							{
								extractor.selectTrack(i);
								try
								{
									// A failure in any of the steps below resets decoder and
									// videoTrack, so the validity check after the loop then marks
									// the source invalid.
									this.decoder = MediaCodec.createDecoderByType(mime);
									this.videoTrack = i;

									// no Surface and no Crypto...
									this.decoder.configure(format, null, null, 0);

									// store video informations...
									this.videoInfo.mimeType = mime;
									this.videoInfo.width = format.getInteger(MediaFormat.KEY_WIDTH);
									this.videoInfo.height = format.getInteger(MediaFormat.KEY_HEIGHT);
									if (format.containsKey(MediaFormat.KEY_FRAME_RATE))
									{
										this.videoInfo.frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
									}
									else
									{
										// Falls back to 25 frames per second when the container
										// gives no frame rate.
										this.videoInfo.frameRate = 25;
									}
									// Reads the decoder's output color format right after
									// configure; drainDecoder updates it if the decoder later
									// reports a change.
									this.videoInfo.colorFormat = this.decoder.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);

									this.videoInfo.rotation = 0;
									// Only a rotation of 180 degrees is acted upon, in
									// drainDecoder through fillFromImage.
									if (format.containsKey(MediaFormat.KEY_ROTATION))
									{
										this.videoInfo.rotation = format.getInteger(MediaFormat.KEY_ROTATION);
										Tracing.TRACE(10, 4, "video orientation is rotated by "+this.videoInfo.rotation+" degrees");
									}

									if (Tracing.isClassEnabled(10)) Tracing.TRACE(10, 4, "video output color format: "+ BitmapFormatter.formatName(this.videoInfo.colorFormat));
								}
								catch (IOException e)
								{
									e.printStackTrace ();
									if (Tracing.isClassEnabled(10)) Tracing.TRACE(10, 4, "configure failed with IOException "+e.getLocalizedMessage ());
									this.decoder = null;
									this.videoTrack = -1;
								}
								catch (android.media.MediaCodec.CodecException e)
								{
									e.printStackTrace ();
									if (Tracing.isClassEnabled(10)) Tracing.TRACE(10, 4, "configure failed with CodecException "+e.getLocalizedMessage ());
									if (this.decoder != null) this.decoder.release();
									this.decoder = null;
									this.videoTrack = -1;
								}
								catch (java.lang.NullPointerException e) {
									if (Tracing.isClassEnabled(10))
										Tracing.TRACE(10, 4, "caught NullPointerException " + e.getLocalizedMessage());
									if (this.decoder != null) this.decoder.release();
									this.decoder = null;
									this.videoTrack = -1;
								}

								if (Tracing.isClassEnabled(10))
								{
									if (this.videoInfo != null)
									{
										Tracing.TRACE (10, 4, "video size is " + this.videoInfo.width+ "x" + this.videoInfo.height);
									}
									else
									{
										Tracing.TRACE (10, 4, "video size is unknown");
									}
								}
							}
							// Every audio track is selected, so audioTrack ends up as the index of
							// the last one.
							if (this.includeAudio && mime.startsWith("audio/"))
							{
								extractor.selectTrack(i);
								this.audioTrack = i;
							}
						}
					}
					else
					{
						// this was a try that failed, cleanup and invalidate this source...
						this.release();
					}
				}
				else
				{
					this.release();
				}

				// Audio is only required when includeAudio is set. A missing video decoder always
				// invalidates the source.
				if (this.decoder == null || (this.includeAudio && this.audioTrack < 0))
				{
					this.release();
					this.valid = false;
					if (Tracing.isClassEnabled(10)) {
						Tracing.TRACE(10, 4, "output missing...");
					}
					Log.e("ERROR", "output missing...");
				}
				else
				{
					// all seems fine...
					this.decoder.start();
					// goto requested startTime...
					if (this.startSecondsInVideo() != 0)
					{
						// The extractor takes microseconds: 12.5 s becomes 12500000. It seeks to
						// the preceding sync frame, so samples before the start are dropped later in
						// the worker.
						this.extractor.seekTo(Math.round(this.startSecondsInVideo() * 1e6f), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
					}
				}

				if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 4, "source set valid = "+this.valid);

				// The queue, pool and worker are created even when the source just became invalid;
				// the worker then exits at once because it checks valid and extractor before doing
				// anything.
				if (this.worker == null)
				{
					if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 4, "creating sampleBuffer queue and pool...");
					this.sampleQueue = new SampleBufferQueue();

					// A stored preference of 0 (or an unset one) falls back to a capacity of 3,
					// giving pool arguments of 6 and 3.
					int capacity = PoorMansPalmOS.PrefGetAppIntPreference ("kPoolCapacityVideoSampleBuffers");
					if (capacity == 0)
					{
						capacity = 3;
					}
					// buffer pool needs to be large enough to keep up pace from decoder
					this.sampleBufferPool = new SampleBufferPool(2 * capacity, capacity, this.videoInfo);

					this.worker = new DecodingWorker ();
					if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 4, "starting decoding worker...");

					// Decoding runs on its own thread, while consumers read the queue from the
					// calling thread.
					Thread workerThread = new Thread (worker, "EncodingWorker");
					workerThread.start();
				}
			}
			else
			{
				if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 4, "ignored because started already (or invalid)");
			}
		}
		else
		{
			if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 4, "skipping startAssetReader () because it has been started formerly already...");
		}

		if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 1, "VideoSource::startAssetReader () returns");
	}


	/**
	 * Returns the value stored by startAssetReader, which is 0 before the file has been opened.
	 */
	@Override
	protected int getVideoWidth() {
		return this.videoInfo.width;
	}


	@Override
	protected int getVideoHeight()
	{
		return this.videoInfo.height;
	}


	@Override
	public boolean isValid()
	{
		return this.valid;
	}


	@Override
	public boolean sampleBuffer()
	{
		if (Tracing.isClassEnabled (10))	Tracing.TRACE (10, 0, "call to VideoSource::sampleBuffer ()");

		SampleBuffer buffer = null;

		if (this.valid)
		{
			buffer = this.currentSampleBuffer ();
		}
		else
		{
			if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 4, "source is invalid...");
		}

		if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 1, "VideoSource::sampleBuffer () returns "+(buffer != null));

		return buffer != null;
	}


	/**
	 * Timestamps are in microseconds, so 12500000 becomes 12.5 s. The result is 0 when there is no
	 * current sample.
	 */
	@Override
	public float sampleBufferTime()
	{
		SampleBuffer buffer = this.currentSampleBuffer();
		if (buffer != null) {
			// from microseconds
			return buffer.timestamp / 1000.0f / 1000.0f;
		} else {
			return 0; // cannot be determined anymore...
		}
	}

	@Override
	public boolean isVideoSampleBuffer()
	{
		SampleBuffer buffer = this.currentSampleBuffer();
		if (buffer != null)
		{
			return buffer.isVideo ();
		} else {
			return false; // cannot be determined anymore...
		}
	}


	/**
	 * Returns null for audio samples and when the queue is empty.
	 */
	@Override
	public Bitmap getBitmap()
	{
		SampleBuffer buffer = this.currentSampleBuffer();
		if (buffer != null && buffer.isVideo ())
		{
			return ((VideoSampleBuffer) buffer).getBitmap ();
		}
		return null;
	}


	/**
	 * Only audio samples carry raw bytes, which are the undecoded packets copied by
	 * readAudioSample.
	 */
	@Override
	public ByteBuffer sampleByteBuffer()
	{
		SampleBuffer buffer = this.currentSampleBuffer ();

		if (buffer != null && buffer.isVideo () == false)
		{
			return ((AudioSampleBuffer) buffer).getBytes ();
		}

		return null;
	}


	/**
	 * Returns the extractor's sample flags recorded with an audio packet, or 0 for video or when
	 * there is no sample.
	 */
	public int sampleFlags()
	{
		SampleBuffer buffer = this.currentSampleBuffer ();

		if (buffer != null && buffer.isVideo () == false)
		{
			return ((AudioSampleBuffer) buffer).flags;
		}

		return 0;
	}


	/**
	 * Removes the head sample and returns it to the pool, then reports whether another sample is
	 * available. That check may block, start the reader or invalidate the source, depending on
	 * currentSampleBuffer.
	 */
	@Override
	public boolean nextSampleBuffer()
	{
		SampleBuffer buffer = null;

		if (this.sampleQueue != null && this.sampleQueue.isEmpty() == false)
		{
			// remove element from queue
			buffer = this.sampleQueue.take ();
		}
		else
		{
			Log.e("ERROR", "nextSampleBuffer () called with no current sample buffer available");
		}

		if (buffer != null)
		{
			// return buffer to pool...
			this.sampleBufferPool.returnBuffer(buffer);
		}

		// Peeking again here makes the new head the current sample.
		return this.sampleBuffer ();
	}


	@Override
	public String describe()
	{
		StringBuilder output = new StringBuilder ("MediaVideoSource (");

		if (this.valid)
		{
			output.append ("valid");
			if (this.sampleQueue != null && this.sampleQueue.closed)
			{
				output.append (", end of stream");
			}
		}
		else
		{
			output.append ("invalid");
		}

		if (this.sampleQueue != null)
		{
			// The queue head is the sample currently being consumed, so one is subtracted from the
			// size to count only the ones still waiting.
			int waitingSamples = this.sampleQueue.size ();
			if (waitingSamples > 0)
			{
				// we need not include the current sample here...
				waitingSamples--;
			}

			output.append (", frames waiting: ");
			output.append (waitingSamples);
		}
		output.append (")");
		return output.toString ();
	}

	/**
	 * Tears down the extractor and decoder after the superclass has released its own peer.
	 */
	@Override
	public void releasePeer() {
		super.releasePeer();
		this.release();
	}

	@Override
	public boolean isInvalidBecauseTooBig () {
		return false;
	}

	/**
	 * A time span of the video tied to one lap. syncSeconds is the video time that matches that
	 * lap's start time and is used to convert frame times into lap times.
	 */
	static class SectionDefinition
	{
		float startSeconds;
		float stopSeconds;
		float syncSeconds;
		int lapIndex;
		String title;

		private SectionDefinition() {}
	}

	/**
	 * Runs on its own thread. Each loop step looks at the extractor's current track and either
	 * feeds and drains the video decoder or copies an audio packet. It leaves the loop at end of
	 * input, past the last section's stop, or on a decoder state error, and always stops the queue
	 * on exit.
	 */
	class DecodingWorker implements Runnable
	{
		/**
		 * Reusable 256 KiB direct buffer that receives each compressed audio packet before it is
		 * copied into a pooled buffer.
		 */
		private ByteBuffer passThroughBuffer = ByteBuffer.allocateDirect (256 * 1024);
		private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo ();


		/**
		 * Returns false to end the worker loop, either when no data can be read or when the packet
		 * lies past the latest section stop.
		 */
		private boolean readAudioSample()
		{
			boolean continueLoop = true;

			int sampleSize = 0;

			if (extractor != null)
			{
				sampleSize = extractor.readSampleData(passThroughBuffer, 0);
			}

			// The worker calls this only when the current track index matched the audio track, so
			// an empty read here ends the loop.
			if (sampleSize <= 0) // end of input
			{
				Tracing.TRACE (10, 4, "end of input reached, should not happen as we tested getSampleTrackIndex ()!");
				Log.e ("ERROR", "end of input reached, should not happen as we tested getSampleTrackIndex ()!");
				continueLoop = false;
			}
			else
			{
				if (Tracing.isClassEnabled (10))	Tracing.TRACE (10, 4, "received encoded audio packet, storing it for pass through...");

				long sampleTimeStamp = extractor.getSampleTime ();

				float sampleSeconds = (float) (sampleTimeStamp/1000.0f/1000.0f);

				// Packets before the earliest section start, which the extractor's seek to a
				// preceding sync frame can produce, are dropped but still advanced past.
				if (sampleSeconds < startSecondsInVideo())
				{
					if (Tracing.isClassEnabled (10))	Tracing.TRACE (10, 4, "received frame ahead of start, skipping...");

					// skip this packet
				}
				else if (sampleSeconds > stopSecondsInVideo ())
				{
					// skip this packet

					if (Tracing.isClassEnabled (10))	Tracing.TRACE (10, 4, "end of stream (by stop seconds) reached...");
					// end of stream reached - we skip the writing...
					continueLoop = false;
				}
				else
				{
					if (passThroughBuffer != null)
					{
						// Passing false asks the pool for an audio buffer; the packet keeps the
						// extractor's microsecond timestamp.
						AudioSampleBuffer sampleBuffer = (AudioSampleBuffer) sampleBufferPool.takeBuffer (false);

						if (Tracing.isClassEnabled (10))	Tracing.TRACE (10, 4, "audio sample buffer available, setting it with sampleSize: "+sampleSize+", audioPassThroughBuffer.remaining (): "+passThroughBuffer.remaining ());

						// use same time stamp in microseconds as delivered by the extractor
						if (sampleBuffer.setBytes (passThroughBuffer, sampleTimeStamp))
						{
							sampleBuffer.flags = extractor.getSampleFlags();
							sampleQueue.enqueue(sampleBuffer);
						}
						else
						{
							if (Tracing.isClassEnabled (10)) Tracing.TRACEE (10, 4, "error occured, could not set sample...");
							Log.e ("ERROR", "error occured, could not set sample...");
							sampleBufferPool.returnBuffer (sampleBuffer);
						}
					}
				}

				// Advancing happens for kept and skipped packets alike, so the next loop step sees
				// a new sample.
				extractor.advance();
			}

			return continueLoop;
		}


		/**
		 * Moves one compressed video packet from the extractor into a decoder input buffer,
		 * waiting up to 5000 µs for a free buffer.
		 */
		private void queueNextPacket(MediaCodec decoder)
		{
			if (Tracing.isClassEnabled (10))	Tracing.TRACE (10, 0, "call to DecodingWorker::queueNextPacket (.)");

			// read and queue for decoder...
			int inputBufferId = decoder.dequeueInputBuffer(5000);

			// When no input buffer is free, the extractor is not advanced, so the same packet is
			// offered again on the next loop step.
			if (inputBufferId >= 0)
			{
				ByteBuffer inputBuffer;
				inputBuffer = decoder.getInputBuffer(inputBufferId);

				int sampleSize = extractor.readSampleData(inputBuffer, 0);

				if (sampleSize < 0)
				{
					if (Tracing.isClassEnabled (10))	Tracing.TRACE (10, 4, "end of input reached, should not happen as we tested getSampleTrackIndex ()!");
					Log.e ("ERROR", "end of input reached, should not happen as we tested getSampleTrackIndex ()!");
					// also inform decoder that this is end of stream...
					decoder.queueInputBuffer(inputBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				}
				else
				{
					if (Tracing.isClassEnabled (10))	Tracing.TRACE (10, 4, "received encoded video packet, queueing it into decoder...");

					// The extractor timestamp travels with the packet and comes back as
					// presentationTimeUs on the decoded frame.
					decoder.queueInputBuffer(inputBufferId, 0, sampleSize, extractor.getSampleTime(), 0);
					extractor.advance();
				}
			}

			if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 1, "DecodingWorker::queueNextPacket () returns");
		}


		/**
		 * Sends end-of-stream once an input buffer is free, and keeps pulling output until
		 * drainDecoder reports the end, so frames still held in the decoder reach the queue.
		 */
		private void drainToEndOfStream(MediaCodec decoder)
		{
			boolean endQueued = false;
			boolean continueLoop = true;
			while (continueLoop)
			{
				try
				{
					if (!endQueued)
					{
						int inputBufferId = decoder.dequeueInputBuffer(5000);
						if (inputBufferId >= 0)
						{
							decoder.queueInputBuffer(inputBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							endQueued = true;
						}
					}
				}
				catch (IllegalStateException e)
				{
					return;
				}
				// Output is drained on every pass, including passes where no input buffer was
				// free, so the decoder can release input buffers.
				continueLoop = this.drainDecoder(decoder);
			}
		}


		/**
		 * Fetches at most one output buffer, waiting up to 10000 µs. It returns false when the
		 * decoder signals end of stream, when a frame lies past the latest section stop, or when
		 * the decoder throws IllegalStateException. Status codes and timeouts return true so the
		 * caller keeps looping.
		 */
		private boolean drainDecoder(MediaCodec decoder)
		{
			boolean continueLoop = true;

			try
			{
				int id = decoder.dequeueOutputBuffer(bufferInfo, 10000);

				if (id == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
				{
					if (Tracing.isClassEnabled(10)) Tracing.TRACE(10, 4, "buffers changed");
				}
				else
				{
					// The new color format is stored in the shared VideoInfo that the pool was
					// created with.
					if (id == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
					{
						// INFO_OUTPUT_FORMAT_CHANGED
						// store new colorSpace...
						videoInfo.colorFormat = decoder.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);
						if (Tracing.isClassEnabled(10))
							Tracing.TRACE(10, 4, "output format changed to " + BitmapFormatter.formatName(videoInfo.colorFormat));
					}
					else
					{
						if (id == MediaCodec.INFO_TRY_AGAIN_LATER)
						{
							if (Tracing.isClassEnabled(10))
								Tracing.TRACE(10, 4, "dequeuing timed out, try again...");
						}
						else
						{
							// End of stream is noted first, but a final buffer that still carries
							// data is processed below.
							if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
							{
								if (Tracing.isClassEnabled(10))
									Tracing.TRACE(10, 4, "end of stream reached...");
								continueLoop = false;
							}
							if (Tracing.isClassEnabled(10))
								Tracing.TRACE(10, 4, "received decoded video frame: " + bufferInfo);

							// only use it if we have real data...
							if (bufferInfo.size > 0)
							{
								// Frames before the earliest section start come from the seek to a
								// preceding sync frame and are only released, never queued.
								long presentationTime = bufferInfo.presentationTimeUs;

								float sampleSeconds = (float) (presentationTime / 1000.0f / 1000.0f);

								// edge case - process bounds here - calculate from bufferInfo: time in movie
								if (sampleSeconds < MediaVideoSource.this.startSecondsInVideo())
								{
									if (Tracing.isClassEnabled(10))
										Tracing.TRACE(10, 4, "received frame ahead of start, skipping...");

									// skip this packet
								}
								else if (sampleSeconds > MediaVideoSource.this.stopSecondsInVideo())
								{
									if (Tracing.isClassEnabled(10))
										Tracing.TRACE(10, 4, "end of stream (by stop seconds) reached...");
									continueLoop = false;
								}
								else
								{
									VideoSampleBuffer sampleBuffer;

									// The Image is backed by the decoder's output buffer, so it
									// must be copied into the sample buffer before that buffer is
									// released just below.
									Image image = decoder.getOutputImage(id);

									if (Tracing.isClassEnabled (10))
									{
										Tracing.TRACE(10, 4, "EncodingWorker: got decoded image with layout:");
										Tracing.TRACE(10, 4, "EncodingWorker:\t   format: "+image.getFormat()+", width: "+image.getWidth()+" height: "+image.getHeight()+", cropRect: "+image.getCropRect());
										for (int plane = 0; plane < image.getPlanes ().length; plane++)
										{
											Image.Plane current = image.getPlanes()[plane];
											Tracing.TRACE(10, 4, "EncodingWorker:\t   plane #"+plane+(plane==0?" (Y)":plane==1?" (U)":plane==2?" (V)":" (?)")+", pixelStride: "+current.getPixelStride ()+", rowStride: "+current.getRowStride ()+", buffer: "+StringUtils.dumpBuffer (current.getBuffer (), 16));
										}
									}

									// Passing true asks the pool for a video buffer. The frame is
									// turned upside down only for a rotation of exactly 180
									// degrees.
									sampleBuffer = (VideoSampleBuffer) sampleBufferPool.takeBuffer(true);
									if (Tracing.isClassEnabled(10))
										Tracing.TRACE(10, 4, "sample buffer available, setting it...");

									// use same time stamp in microseconds as it was available with metadata from decoder
									if (sampleBuffer.fillFromImage(image, presentationTime, videoInfo.rotation == 180))
									{
										sampleQueue.enqueue(sampleBuffer);
									}
									else
									{
										if (Tracing.isClassEnabled(10))
											Tracing.TRACEE(10, 4, "error occured, could not set sample...");
										Log.e("ERROR", "error occured, could not set sample...");
										sampleBufferPool.returnBuffer(sampleBuffer);
									}
								}

								// release current output buffer without rendering it
								decoder.releaseOutputBuffer(id, false);
							}
						}
					}
				}
			}
			catch (IllegalStateException e)
			{
				if (Tracing.isClassEnabled(10)) Tracing.TRACE(10, 4, "illegal state encountered for dequeueOutputBuffer, assume we are finished...");

				// stop decoding...
				continueLoop = false;
			}

			return continueLoop;
		}


		/**
		 * Returns right away unless startAssetReader left an open extractor and a valid source.
		 */
		@Override
		public void run()
		{
			if (Tracing.isClassEnabled (10))	Tracing.TRACE (10, 0, "call to DecodingWorker::run ()");

			try
			{
				if (extractor != null && valid)
				{
					boolean continueLoop = true;
					while (continueLoop && extractor != null)
					{
						int id;

						if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 4, "requesting next sample from AssetReader...");

						// A negative index means the extractor has no more samples. Without audio,
						// audioTrack is also -1, so a -1 index matches the audio branch first and
						// ends the loop through readAudioSample.
						id = (extractor != null) ? extractor.getSampleTrackIndex() : -1;

						boolean isVideoTrack = true;

						MediaCodec decoder = null;

						// Only the video track gets a decoder; audio samples leave decoder null
						// and are handled by readAudioSample.
						if (id == videoTrack)
						{
							decoder = MediaVideoSource.this.decoder;
							if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 4, "... received video sample");
						}
						else if (id == audioTrack)
						{
							if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 4, "... received audio sample");
							isVideoTrack = false;
						}
						else if (id < 0)
						{
							// At end of input, the remaining decoded frames are collected before
							// the worker finishes.
							if (Tracing.isClassEnabled (10))	Tracing.TRACE (10, 4, "... found end of input, draining decoder...");
							continueLoop = false;
							MediaCodec videoDecoder = MediaVideoSource.this.decoder;
							if (videoDecoder != null)
							{
								this.drainToEndOfStream (videoDecoder);
							}
						}

						if (decoder != null)
						{
							this.queueNextPacket (decoder);
							continueLoop = this.drainDecoder (decoder);
						}
						else
						{
							// A track index matching neither video nor audio, while the loop is
							// still running, stops the worker.
							if (isVideoTrack == false)
							{
								continueLoop = this.readAudioSample ();
							}
							else
							{
								if (continueLoop)
								{
									if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 4, "sample extracted does not match decoders!");
									Log.e ("ERROR", "sample extracted does not match decoders!");
									continueLoop = false;
								}
							}
						}
					}

					if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 4, "finished decoding worker, VideoSource will stay valid until all sampleBuffers are consumed");
				}
			}
			catch (OutOfMemoryError e)
			{
				if (Tracing.isClassEnabled (10)) Tracing.TRACEE (10, 4, "caught an out of memory error, input stream is closed...");
				// The dialog is shown from the main thread because this code runs on the worker
				// thread.
				MainThreadUtils.runOnMainThread (new MainThreadUtils.MainThreadTask()
				{
					@Override
					public void execute ()
					{
						Dialog.show (9314, Defines.appName);
					}
				});
			}
			finally
			{
				// Runs on every exit path, including errors, so consumers waiting on the queue see
				// its end.
				if (sampleQueue != null)
				{
					// end queue for renderer thread to gracefully shut down...
					sampleQueue.stopQueuing();
				}
			}

			if (Tracing.isClassEnabled (10)) Tracing.TRACE (10, 1, "DecodingWorker::run () returns");
		}
	}
}
