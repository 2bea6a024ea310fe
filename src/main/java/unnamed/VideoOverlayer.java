/*
 * Decides whether lap videos can be overlaid with recorded lap data, works out which stretches of
 * the master, picture-in-picture and reference videos belong to which lap, and draws the dashboard
 * onto each master frame before writing the result as a new movie. The static checks share one
 * pattern: entry 0 of the source vector is the master and later entries are PiP sources, and each
 * check tests master validity, data recordings per lap and storage before it reports through a
 * callback, a dialog or a return value. Instances must be prepared first: the constructor starts
 * loading asset items for every URL the laps use, and calcOverlayRanges and calcVideoSources read
 * video durations from that cache, so they belong after PreparedListener.onPrepared. overlayVideos
 * then runs the sample loop of overlayWithWorker on the calling thread, and the writer, output
 * file, frame counters and cancel flag are shared through instance fields.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Debug;
import android.util.Log;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.GPSLibraryApplication;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_double;
import com.obrivik.gpslibrary.primitives.out_float;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.gpslibrary.primitives.out_string;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.media.AssetBrowserItem;
import com.obrivik.tripmaster.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Static members answer questions about any set of sources (can it be overlaid, how long will it
 * take, is a reference video possible), while an instance holds the asset cache for range
 * calculation and the state of one overlay run.
 */
public class VideoOverlayer
{
    /**
     * Created lazily by startAssetWriter on the first sample of a run, then released and set back
     * to null at the end of overlayWithWorker whatever the outcome, so each run starts with a
     * fresh writer.
     */
    private AssetWriter assetWriter;
    /**
     * Output movie created together with the writer; overlayWithWorker finishes it on success and
     * rolls it back on failure.
     */
    private MovieFile overlayFile;
    /**
     * overlayVideos only does work while this is null; the completion listener that overlayVideos
     * hands to the worker sets it back to null.
     */
    private Thread overlayThread;
    /**
     * Set by cancel(), cleared at the start of overlayVideos, and polled by the worker loop before
     * each sample buffer, so a cancel takes effect at the next sample and not in the middle of
     * one.
     */
    private boolean cancelled;
    /**
     * Both counters are reset when a writer starts. videoFrameCount also paces the progress
     * display, which refreshes every 25 appended frames, and both totals appear in the closing
     * trace.
     */
    private long videoFrameCount;
    private long audioFrameCount;


    // the cpu frequency is read once on first request...
    private static float cpuMaxFreqGhz;
    /**
     * Set after the first read attempt even when that attempt failed, so the sysfs file is read at
     * most once per process and a failed read stays at 0 GHz for the rest of the process.
     */
    private static boolean cpuFreqLoaded;




    /**
     * Core count times maximum clock in GHz times 258.7, truncated to int. With 4 cores at 2.0
     * GHz: 4 * 2.0 * 258.7 = 2069.6, giving 2069. If the clock could not be read the score is 0.
     */
    private static int estimateCpuScore()
    {
        return (int) (getCpuCount() * getCpuMaxFreqGhz() * 258.7f);
    }




    private static int getCpuCount()
    {
        return Runtime.getRuntime().availableProcessors();
    }




    /**
     * Returns the cached value after the first call. Only cpu0 is read, and its value is taken to
     * stand for every core that getCpuCount reports.
     */
    private static float getCpuMaxFreqGhz()
    {
        if (cpuFreqLoaded)
        {
            return cpuMaxFreqGhz;
        }

        // Starts at zero so that a failed read ends as 0 GHz after the division below, not as a
        // leftover value.
        cpuMaxFreqGhz = 0.0f;

        try
        {
            BufferedReader br = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));

            String line = br.readLine();

            // The file holds one number on its first line; for example "2000000" parses to 2.0E6
            // and becomes 2.0 after the division below.
            cpuMaxFreqGhz = Float.valueOf(line);

            br.close();

        } catch (IOException e)
        {
            // An I/O failure leaves the value at 0, which gives a CPU score of 0, a resolution
            // cost factor of 0 and a required time of 0, so checkDescriptionWithVideos shows its
            // "no guess" text in place of a duration.
            e.printStackTrace();
        }

        // convert KHz -> GHz
        cpuMaxFreqGhz /= 1000000;

        cpuFreqLoaded = true;

        return cpuMaxFreqGhz;
    }




    // processing cost of a resolution, scaled by the cpu score relative to a score of 1564
    private static float getResolutionCostFactor(GPSLibraryMedia.ResolutionType resolutionType)
    {
        // These base factors apply unchanged only when estimateCpuScore returns exactly 1564; any
        // other score scales them inversely.
        float sdFactor = 4.5f;

        float hdFactor = 7.8f;

        // Ultra HD is handled like Full HD
        float fhdFactor = 14.0f;

        // get resolutions factor
        float resolutionFactor;
        // Ultra HD and Full HD share one factor; any resolution type not listed yields 0, which
        // getRequiredSeconds passes on as a 0 s estimate.
        switch (resolutionType)
        {
            case ResolutionUltraHDVideo:
            case ResolutionFullHDVideo:
                resolutionFactor = fhdFactor;
                break;
            case ResolutionHDVideo:
                resolutionFactor = hdFactor;
                break;
            case ResolutionSDVideo:
                resolutionFactor = sdFactor;
                break;
            default:
                resolutionFactor = 0.0f;
                break;
        }

        // With a score of 4139, Full HD gives 14.0 * 1564 / 4139 ≈ 5.29 and SD gives 4.5 * 1564 /
        // 4139 ≈ 1.70. The factor shrinks as the score grows; a score of 0 gives 0.
        int cpuScore = estimateCpuScore();
        resolutionFactor = cpuScore > 0 ? resolutionFactor * 1564.0f / cpuScore : 0.0f;

        return resolutionFactor;
    }




    /**
     * Estimated output size is duration times bitrate divided by 8, times 1024 * 1024, times 1.2;
     * the result is how far that size exceeds the usable video storage, or 0 when it fits. For 60
     * s at bitrate 8: 60 * 8 / 8 = 60, times 1048576 is 62914560, times 1.2 is 75497472 bytes;
     * with 50,000,000 bytes free the result is 25,497,472.
     */
    public static double getMissingStorageBytes(double videoBitrate, double videoDuration)
    {
        double videoOverlaySize = videoDuration * videoBitrate / 8.0 * 1024 * 1024 * 1.2;
        double videoSpace = PoorMansPalmOS.getVideoUsableSpace();
        double missingSpace = (videoSpace - videoOverlaySize);
        // A positive surplus is clamped to 0 and a shortfall is negated, so the result is never
        // negative and callers can test for exactly 0.0 to mean "enough space".
        if (missingSpace > 0.0)
        {
            missingSpace = 0.0;
        }
        else
        {
            missingSpace = -missingSpace;
        }

        return missingSpace;
    }




    /**
     * ok tells whether overlaying can go ahead; the description checker passes the composed text,
     * while reportOverlayResult always passes null for it.
     */
    public interface DescriptionCallback
    {
        void onDescription(boolean ok, String description);
    }




    /**
     * Composes the text shown before an overlay without opening any dialog, and runs the same
     * checks as checkForOverlayWithVideos. warningRanges and timeRanges, when not null, receive
     * int[] {start, length} pairs that mark parts of the final text; starts are taken from the
     * text's length at the moment of appending, so later appends do not move them. The callback,
     * if any, is called once, synchronously, at the end.
     */
    public static void checkDescriptionWithVideos (
            Vector         videoSources,
            int            fromLapIndex,
            int            toLapIndex,
            DescriptionCallback callback,
            Vector         warningRanges,
            Vector         timeRanges,
            final Context context)
    {
        if ( Tracing.isClassEnabled(10) )
            Tracing.TRACE (10, 0,
                    "call to VideoOverlayer::checkDescriptionWithVideos (., fromLapIndex: " + fromLapIndex + ", toLapIndex: " + toLapIndex +
                            ", ., ., ., .)");

        // video processing is supported and video sources are set?
        String description;
        VideoSource videoSource;
        boolean processingPossible;
        // Only the first source is checked here; processingPossible needs both isValid() and a
        // successful sampleBuffer() on that master.
        if ( GPSLibraryMedia.isVideoSupported() && videoSources != null && videoSources.size() > 0 )
        {
            if (Tracing.isClassEnabled(10))
                Tracing.TRACE(10, 4, "device support video processing and video sources are set...");

            videoSource = (VideoSource) videoSources.get(0);

            processingPossible = videoSource.isValid() && videoSource.sampleBuffer();

            // video source invalid?
            if (!processingPossible)
            {
                if (Tracing.isClassEnabled(10))
                    Tracing.TRACE(10, 4, "master video invalid!");

                // A master that is invalid only because it is too big gets its own message; every
                // other invalid master gets the generic one, and the whole message is marked as a
                // warning.
                if (videoSource.isInvalidBecauseTooBig())
                    description = StringUtils.LOCSTR(R.string.ls_Master_video_too_big);
                else
                    description = StringUtils.LOCSTR(R.string.ls_Invalid_master_video);

                if (warningRanges != null)
                    warningRanges.add(new int[]{0, description.length()});
            }

            // master video source is valid...
            else
            {
                if (Tracing.isClassEnabled(10))
                    Tracing.TRACE(10, 4, "master video sources is valid...");

                description = StringUtils.LOCSTR(R.string.ls_Master_video_o_k_);

                // data recording available?
                processingPossible = true;
                // The loop visits fromLapIndex up to but excluding toLapIndex; any index equal to
                // 0xffff there, or any lap without a data recording, clears the flag. When
                // fromLapIndex equals toLapIndex the loop does not run and the flag stays true.
                for (int laprun2 = fromLapIndex; laprun2 < toLapIndex; laprun2++)
                {
                    if (laprun2 == 0xffff || !Globals.getLaps().hasDataRecording(laprun2))
                        processingPossible = false;
                }

                if (processingPossible)
                {
                    if (Tracing.isClassEnabled(10))
                        Tracing.TRACE(10, 4, "data recordings are available...");

                    description += StringUtils.LOCSTR(R.string.ls___overlay_data_available);

                    if (MediaFactory.isHardwareEncodingEnabled())
                        description += StringUtils.LOCSTR(R.string.ls___using_hardware_encoding);
                    else
                        description += StringUtils.LOCSTR(R.string.ls___using_software_encoding);

                    out_double videoBitrate = new out_double();
                    // Only the bitrate output is needed for the storage estimate, so the other two
                    // outputs are passed as null.
                    GPSLibraryMedia.getResolutionDimensions(videoSource.getResolution(), videoBitrate, null, null);
                    double missingSpace = getMissingStorageBytes(videoBitrate.value, videoSource.getDurationSeconds());
                    if (missingSpace == 0.0)
                    {
                        if (Tracing.isClassEnabled(10))
                            Tracing.TRACE(10, 4, "enough storage for overlaying available, result set to true...");

                        processingPossible = true;
                    }
                    else
                    {
                        // Bytes to GB for the message only; 25,497,472 bytes is about 0.024 GB.
                        missingSpace /= (1024 * 1024 * 1024.0); // now in GB

                        if (Tracing.isClassEnabled(10))
                            Tracing.TRACE(10, 4, "not enough storage, " + missingSpace + " GB are missing...");

                        processingPossible = false;
                        String warning = String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls___low_memory____1f_GB_missing_), missingSpace);
                        if (warningRanges != null)
                            warningRanges.add(new int[]{description.length() + 2, warning.length() - 2});

                        description += warning;
                    }
                }

                // no data recording available...
                else
                {
                    if (Tracing.isClassEnabled(10))
                        Tracing.TRACE(10, 4, "no data recordings available!");

                    // Same range pattern as the storage warning: the first two characters of the
                    // appended text are left out of the marked range.
                    String info = StringUtils.getFormattedResource(R.string.ls___overlay_data_missing);
                    if (warningRanges != null)
                        warningRanges.add(new int[]{description.length() + 2, info.length() - 2});

                    description += info;
                }
            }
        }

        // device has no video processing capabilities or no video sources set...
        else
        {
            if (Tracing.isClassEnabled(10))
                Tracing.TRACE(10, 4, "no video sources available or device has no overlaying capabilities!");

            videoSource = null;

            processingPossible = false;
            description = StringUtils.LOCSTR(R.string.ls_Invalid_master_video);

            if (warningRanges != null)
                warningRanges.add(new int[] { 0, description.length()});
        }

        // report overlay details...

        // ignore the details when laprun has not been passed.
        if (processingPossible && fromLapIndex != 0xffff)
        {
            out_int trackDayFirstIndex = new out_int();
            out_int trackDayLastIndex = new out_int();
            Globals.getLaps().trackdayIndexes(fromLapIndex, trackDayFirstIndex, trackDayLastIndex);

            // Here toLapIndex counts inclusively. Lap numbers are shown relative to the track day:
            // with the day starting at index 40 and laps 42 to 44, numOverlayLaps is 3 and the
            // numbers run from 42 - 40 + 1 = 3 to 5.
            int numOverlayLaps = toLapIndex - fromLapIndex + 1;
            int trackDayFirstLapRunIndex = fromLapIndex - trackDayFirstIndex.value + 1;

            // on more than one lap?
            description += (numOverlayLaps > 1) ? StringUtils.LOCSTR(R.string.ls___processing_laps) : StringUtils.LOCSTR(R.string.ls___processing_lap);

            // report the laps...
            description += " ";
            // The first number is written plain, middle numbers follow a comma, and the last uses
            // one of two "and" resources, one for exactly two laps and one for three or more. Laps
            // 3 to 5 become "#3", ", #4" and then the three-or-more resource with 5; a single lap
            // yields only "#3".
            for (int run = 0; run < numOverlayLaps; run++)
            {
                if (run == 0)
                    description += String.format(Locale.getDefault(), "#%d", trackDayFirstLapRunIndex + run);
                else if (run + 1 < numOverlayLaps)
                    description += String.format(Locale.getDefault(), ", #%d", trackDayFirstLapRunIndex + run);
                else if (numOverlayLaps == 2)
                    description += String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls__and___hu), trackDayFirstLapRunIndex + run);
                else
                    description += String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls___and___hu), trackDayFirstLapRunIndex + run);
            }

            description += " ";

            description += StringUtils.LOCSTR(R.string.ls_of_the_day);
        }


        // the first source is the master video, all others are PiP sources
        final int mandatoryVideoOffset = 1;

        // add information about unavailable videosources (if any) and unavailable included PiP sources...
        Set availablePiPSources = new HashSet(5);
        Set unavailablePiPSources = new HashSet(5);
        boolean hasReferenceVideo = false;
        for (int sourceIndex = mandatoryVideoOffset; videoSources != null && sourceIndex < videoSources.size(); sourceIndex++)
        {
            if (!((VideoSource) videoSources.get(sourceIndex)).isValid())
                unavailablePiPSources.add(((VideoSource) videoSources.get(sourceIndex)).title);
            else
                availablePiPSources.add(((VideoSource) videoSources.get(sourceIndex)).title);

            // A source titled "Reference" is noted whether it is valid or not; validity is decided
            // by the set it landed in.
            if (((VideoSource) videoSources.get(sourceIndex)).title.equals("Reference"))
                hasReferenceVideo = true;
        }


        // any video sources included in addition to the mandatory video source?
        if (videoSources != null && videoSources.size() - mandatoryVideoOffset > 0)
        {
            if (hasReferenceVideo)
            {
                if (unavailablePiPSources.contains("Reference"))
                    description += StringUtils.LOCSTR(R.string.ls___reference_PiP_video_not_valid___excluded);
                else
                    description += StringUtils.LOCSTR(R.string.ls___reference_PiP_video_included);
            }

            // get number of valid and invalid videos beside the reference video
            int numValidPiPSources = availablePiPSources.size();
            int numInvalidPiPSources = unavailablePiPSources.size();
            // With Master, a valid Cam 2, an invalid Cam 3 and a valid Reference, the valid set
            // {Cam 2, Reference} counts 2 - 1 = 1 and the invalid set {Cam 3} counts 1, giving "1
            // out of 2" valid PiP videos.
            if (unavailablePiPSources.contains("Reference"))
                numInvalidPiPSources--;
            if (availablePiPSources.contains("Reference"))
                numValidPiPSources--;

            // The "x out of y" form appears only when at least one non-reference PiP title is
            // invalid; otherwise the plain count appears, and nothing is added when there are no
            // PiP titles besides the reference.
            if (numInvalidPiPSources > 0)
            {
                description += String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls____u_out_of__u_MultiCam_PiP_video_s__valid_and_included),
                        numValidPiPSources, numValidPiPSources + numInvalidPiPSources);
            }

            else if (numValidPiPSources > 0)
            {
                description += String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls____u_MultiCam_PiP_video_s__included), numValidPiPSources);
            }
        }


        // videoSource is null only on the unsupported or no-sources path, so the time estimate is
        // skipped there.
        if (videoSource != null)
        {
            // add time required for processing
            float secondsRequired = VideoOverlayer.getRequiredSeconds(videoSource);
            // Estimates of 60 s or less add nothing. Over an hour the text shows hours with one
            // decimal (5400 s gives 1.5); otherwise it shows rounded minutes: 317 s gives
            // (int)(5.28 + 0.5) = 5. An estimate of 0 comes from a zero CPU score or an unlisted
            // resolution and gets the "no guess" text.
            if (secondsRequired > 0.0f)
            {
                if (secondsRequired > 60)
                {
                    String stringRequired;
                    if (secondsRequired > 60 * 60)
                        stringRequired = String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls___1f_hour_s__required), (secondsRequired / 60 / 60));
                    else
                        stringRequired = String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls__d_minute_s__required), (int) ((secondsRequired / 60) + 0.5f));

                    // mark processing times of more than 5 minutes
                    if (timeRanges != null && secondsRequired > 5 * 60)
                    {
                        // The +2 skips the ", " that is prepended to stringRequired below; the 317
                        // s example is over 300 s and so is marked.
                        timeRanges.add(new int[]{description.length() + 2, stringRequired.length()});
                    }

                    description += ", " + stringRequired;
                }
            }

            // no guess possible
            else
                description += ", " + StringUtils.LOCSTR(R.string.ls_no_guess_for_time_required_available);
        }

        // return description, process as possible
        if (callback != null)
        {
            if ( Tracing.isClassEnabled(10) )
                Tracing.TRACE (10, 4,
                        "description passed back is '" + description + "'");

            callback.onDescription(processingPossible, description);
        }

        if ( Tracing.isClassEnabled(10) )
            Tracing.TRACE (10, 1,
                    "VideoOverlayer::checkDescriptionWithVideos () returns");
    }




    public interface OverlayCompletionListener
    {
        void onCompletion(boolean success);
    }




    /**
     * Any invalid source after index 0 first needs confirmation through dialog 9065; there button
     * 0 reports false and any other button passes overlayPossible on. The callback then fires from
     * the dialog's listener, after this method has returned. Without invalid PiP sources the
     * callback fires immediately.
     */
    private static void reportOverlayResult(final boolean overlayPossible, final Vector videoSources, final DescriptionCallback callback)
    {
        boolean invalidIncludedSources = false;
        if (videoSources != null)
        {
            for (int i = 1; i < videoSources.size(); i++)
            {
                if (!((VideoSource) videoSources.get(i)).isValid())
                    invalidIncludedSources = true;
            }
        }

        // prompt the user if unavailable PiP videos are included?
        if (invalidIncludedSources)
        {
            Dialog.show(9065, new Dialog.DialogResultListener()
            {
                @Override
                public void onSelection(int button)
                {
                    // cancel pressed?
                    if (button == 0)
                    {
                        if (callback != null)
                            callback.onDescription(false, null);
                    }

                    // return as possible
                    else
                    {
                        if (callback != null)
                            callback.onDescription(overlayPossible, null);
                    }
                }
            });
        }

        // report overlay result without extra confirmation
        else
        {
            if (callback != null)
                callback.onDescription(overlayPossible, null);
        }
    }




    /**
     * Interactive counterpart of checkDescriptionWithVideos: each failing check shows a dialog,
     * and each path ends in exactly one call to reportOverlayResult, so the callback is reached
     * once (it may still be skipped if null). Only the low-storage path delays that call until the
     * user answers dialog 9059.
     */
    public static void checkForOverlayWithVideos (final Vector videoSources, int fromLapIndex, int toLapIndex,
                                                  final DescriptionCallback callback, final Context context)
    {
        if ( Tracing.isClassEnabled(10) )
            Tracing.TRACE (10, 0,
                    "call to VideoOverlayer::checkForOverlayWithVideos (., fromLapIndex: " + fromLapIndex + ", toLapIndex: " + toLapIndex +
                            ", ., .)");

        // video processing is supported and video sources are set?
        if ( GPSLibraryMedia.isVideoSupported() && videoSources != null && videoSources.size() > 0 )
        {
            if (Tracing.isClassEnabled(10))
                Tracing.TRACE(10, 4, "device support video processing and video sources are set...");

            VideoSource videoSource = (VideoSource) videoSources.get(0);

            boolean processingPossible = videoSource.isValid() && videoSource.sampleBuffer();

            // video source invalid?
            if (!processingPossible)
            {
                if (Tracing.isClassEnabled(10))
                    Tracing.TRACE(10, 4, "master video invalid!");

                if (videoSource.isInvalidBecauseTooBig())
                {
                    // Pressing button 1 opens a web page in a browser activity started through
                    // context; the result reported below does not wait for the dialog.
                    Dialog.show (9072, new Dialog.DialogResultListener()
                    {
                        @Override
                        public void onSelection(int button)
                        {
                            if (button == 1)
                            {
                                Uri uriUrl = Uri.parse("http://forum.example/viewtopic.php?f=8&t=2278");
                                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                                context.startActivity(launchBrowser);
                            }
                        }
                    });

                    reportOverlayResult(false, videoSources, callback);
                }
                else
                {
                    Dialog.show(9060);

                    reportOverlayResult(false, videoSources, callback);
                }
            }

            // master video source is valid...
            else
            {
                if (Tracing.isClassEnabled(10))
                    Tracing.TRACE(10, 4, "master video sources is valid...");

                // data recording available?
                processingPossible = true;
                for (int laprun2 = fromLapIndex; laprun2 < toLapIndex; laprun2++)
                {
                    if (laprun2 == 0xffff || !Globals.getLaps().hasDataRecording(laprun2))
                        processingPossible = false;
                }

                if (processingPossible)
                {
                    if (Tracing.isClassEnabled(10))
                        Tracing.TRACE(10, 4, "data recordings are available...");

                    out_double videoBitrate = new out_double();
                    GPSLibraryMedia.getResolutionDimensions(videoSource.getResolution(), videoBitrate, null, null);
                    double missingSpace = getMissingStorageBytes(videoBitrate.value, videoSource.getDurationSeconds());
                    if (missingSpace == 0.0)
                    {
                        if (Tracing.isClassEnabled(10))
                            Tracing.TRACE(10, 4, "enough storage for overlaying available, result set to true...");

                        reportOverlayResult(true, videoSources, callback);
                    }
                    else
                    {
                        missingSpace /= (1024 * 1024 * 1024.0); // now in GB

                        if (Tracing.isClassEnabled(10))
                            Tracing.TRACE(10, 4, "not enough storage, " + missingSpace + " GB are missing...");

                        // The shortfall is shown with one decimal, so 0.024 GB appears as "0.0
                        // GB". Button 0 continues with overlaying here, the reverse of
                        // reportOverlayResult's dialog, where button 0 cancels.
                        Dialog.show(9059, String.format(Locale.ENGLISH, "%.1f GB", missingSpace), new Dialog.DialogResultListener()
                        {
                            @Override
                            public void onSelection(int button)
                            {
                                boolean overlayPossible = button == 0;
                                reportOverlayResult(overlayPossible, videoSources, callback);
                            }
                        });
                    }
                }

                // no data recording available...
                else
                {
                    if (Tracing.isClassEnabled(10))
                        Tracing.TRACE(10, 4, "no data recordings available!");

                    Dialog.show(9061);

                    reportOverlayResult(false, videoSources, callback);
                }
            }
        }

        // device has no video processing capabilities or no video sources set...
        else
        {
            if (Tracing.isClassEnabled(10))
                Tracing.TRACE(10, 4, "no video sources available or device has no overlaying capabilities!");

            reportOverlayResult(false, videoSources, callback);
        }

        if ( Tracing.isClassEnabled(10) )
            Tracing.TRACE (10, 1,
                    "VideoOverlayer::checkForOverlayWithVideos () returns");
    }




    /**
     * Synchronous variant for previews: it returns true only when the master is valid,
     * sampleBuffer succeeds and the lap range has data recordings. Storage and PiP validity are
     * not checked, and a failure shows a dialog and returns false.
     */
    public static boolean checkForPreviewWithVideos (final Vector videoSources, int fromLapIndex, int toLapIndex, final Context context)
    {
        boolean overlayPossible = false;


        if ( Tracing.isClassEnabled(10) )
            Tracing.TRACE (10, 0,
                    "call to VideoOverlayer::checkForPreviewWithVideos (., fromLapIndex: " + fromLapIndex + ", toLapIndex: " + toLapIndex +
                            ", .)");

        // video processing is supported and video sources are set?
        if ( GPSLibraryMedia.isVideoSupported() && videoSources != null && videoSources.size() > 0 )
        {
            if (Tracing.isClassEnabled(10))
                Tracing.TRACE(10, 4, "device support video processing and video sources are set...");

            VideoSource videoSource = (VideoSource) videoSources.get(0);

            boolean processingPossible = videoSource.isValid() && videoSource.sampleBuffer();

            // video source invalid?
            if (!processingPossible)
            {
                if (Tracing.isClassEnabled(10))
                    Tracing.TRACE(10, 4, "master video invalid!");

                if (videoSource.isInvalidBecauseTooBig())
                {
                    Dialog.show (9072, new Dialog.DialogResultListener()
                    {
                        @Override
                        public void onSelection(int button)
                        {
                            if (button == 1)
                            {
                                Uri uriUrl = Uri.parse("http://forum.example/viewtopic.php?f=8&t=2278");
                                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                                context.startActivity(launchBrowser);
                            }
                        }
                    });
                } else
                {
                    Dialog.show(9060);
                }
            }

            // master video source is valid...
            else
            {
                if (Tracing.isClassEnabled(10))
                    Tracing.TRACE(10, 4, "master video sources is valid...");

                // data recording available?
                processingPossible = true;
                for (int laprun2 = fromLapIndex; laprun2 < toLapIndex; laprun2++)
                {
                    if (laprun2 == 0xffff || !Globals.getLaps().hasDataRecording(laprun2))
                        processingPossible = false;
                }

                if (processingPossible)
                {
                    if (Tracing.isClassEnabled(10))
                        Tracing.TRACE(10, 4, "data recordings are available...");

                    if (Tracing.isClassEnabled(10))
                        Tracing.TRACE(10, 4, "result 'force set' to true...");

                    overlayPossible = true;
                }

                // no data recording available...
                else
                {
                    if (Tracing.isClassEnabled(10))
                        Tracing.TRACE(10, 4, "no data recordings available!");

                    Dialog.show(9061);
                }
            }
        }

        // device has no video processing capabilities or no video sources set...
        else
        {
            if (Tracing.isClassEnabled(10))
                Tracing.TRACE(10, 4, "no video sources available or device has no overlaying capabilities!");

            // Unlike checkForOverlayWithVideos, which shows no dialog on this path, the preview
            // check reports a missing or unsupported video with dialog 9060.
            Dialog.show(9060);
        }

        if ( Tracing.isClassEnabled(10) )
            Tracing.TRACE (10, 1,
                    "VideoOverlayer::checkForPreviewWithVideos () returns " + overlayPossible);

        return overlayPossible;
    }




    /**
     * Hardware encoding always yields 30 s. Otherwise the estimate is the duration times the
     * resolution cost factor, e.g. 60 s * 5.29 ≈ 317 s.
     */
    public static float getRequiredSeconds (VideoSource videoSource)
    {
        // fixed estimate with hardware encoding
        if (MediaFactory.isHardwareEncodingEnabled() )
        {
            return 30.0f;
        }
        else
        {
            // time required for encoding...
            return videoSource.getDurationSeconds() * VideoOverlayer.getResolutionCostFactor(videoSource.getResolution());
        }
    }




    /**
     * Does nothing and reports success when a writer already exists. Otherwise it creates the
     * output movie and a writer for the given source and resolution, resets both frame counters
     * and returns the writer's own start result. If that start fails, the writer stays assigned,
     * so the caller can still read its error code.
     */
    private boolean startAssetWriter(final VideoSource videoSource, final int resolution)
    {
        boolean success;

        if (assetWriter == null)
        {
            overlayFile = MovieFile.create("Overlay");

            if ( Tracing.isClassEnabled(10) )
                Tracing.TRACE (10, 4,
                        "MovieFile overlay will be written to: " + overlayFile);

            if ( Tracing.isClassEnabled(10) )
                Tracing.TRACE (10, 4, "creating AssetWriter...");

            assetWriter = MediaFactory.createAssetWriter(overlayFile.getWritingPath(), videoSource, resolution);
            if (assetWriter != null)
            {
                if ( Tracing.isClassEnabled(10) )
                    Tracing.TRACE (10, 4, "... succeeded");

                videoFrameCount = 0;
                audioFrameCount = 0;

                success = assetWriter.startAssetWriter();
            }

            else
            {
                if ( Tracing.isClassEnabled(10) )
                    Tracing.TRACE (10, 4, "... failed");

                success = false;
            }

        }

        else
            success = true;


        return success;
    }




    /**
     * Pulls the master source's sample buffers one by one: audio samples are passed straight to
     * the writer, and video frames get the dashboard drawn on them at the sample's time and are
     * then appended. lastErr stays 0 on success; otherwise it takes the writer's code, or a fixed
     * fallback code when the writer reports 0. Afterwards the output is either committed and
     * attached to every lap of the dashboard, or rolled back with an error dialog, and the
     * listener is called once in both cases.
     */
    private void overlayWithWorker (LapDashboardOverlay lapDashBoard, final int resolution,
                                    final OverlayCompletionListener listener, Context context)
    {
        if ( Tracing.isClassEnabled(10) )
            Tracing.TRACE (10, 0,
                    "call to VideoOverlayer::overlayWithOverlayWorker (., ., ., .)");

        // show the wait cursor...
        ActivityView.showDeferred("Processing Video...", false);


        long ticksStartProcessing = Timer.CurrentTicks();

        boolean success;
        int lastErr;

        VideoSource videoSource = lapDashBoard.getMainSource();

        // iterate all samples
        while (true)
        {
            // cancelled or no sample left?
            if (cancelled || !videoSource.sampleBuffer())
            {
                success = true;
                lastErr = 0;
                break;
            }

            boolean isVideoSampleBuffer = videoSource.isVideoSampleBuffer();
            float overlayTime;
            // Audio samples never use the time, so 0 is only a placeholder value for them.
            if (isVideoSampleBuffer)
                overlayTime = videoSource.sampleBufferTime();
            else
                overlayTime = 0.0f;


            // ensure writer is there...
            if (assetWriter == null)
            {
                if (Tracing.isClassEnabled(10))
                    Tracing.TRACE(10, 4, "no assetWriter yet, starting one...");

                if (!startAssetWriter(videoSource, resolution))
                {
                    if (Tracing.isClassEnabled(10))
                        Tracing.TRACEE(10, 4, "starting AssetWriter failed");

                    // A writer that could not be created, or one that failed without setting a
                    // code, gets the fixed fallback code 18.
                    if (assetWriter == null || assetWriter.lastErr() == 0)
                        lastErr = 18;
                    else
                        lastErr = assetWriter.lastErr();

                    success = false;
                    break;
                }
            }


            if (!isVideoSampleBuffer)
            {
                if (!assetWriter.processAudioSample())
                {
                    if (assetWriter.lastErr() == 0)
                        lastErr = 24;
                    else
                        lastErr = assetWriter.lastErr();
                }
                else
                {
                    audioFrameCount++;

                    // go on while buffers are left or no error is reported
                    if (videoSource.nextSampleBuffer() || assetWriter.lastErr() == 0)
                        continue;

                    lastErr = assetWriter.lastErr();
                }
            }
            else
            {
                // prepare the dashboard for the sample time
                lapDashBoard.updateFrame(overlayTime);

                Bitmap overlayBitmap = videoSource.getBitmap();
                if ( overlayBitmap != null )
                {
                    // The canvas draws into the source's bitmap in place, so the bitmap that is
                    // appended carries the dashboard.
                    Canvas overlayCanvas = new Canvas(overlayBitmap);

                    // draw the overlay dashboard
                    lapDashBoard.getDashboard().draw(overlayCanvas);

                    if ( assetWriter.appendFrame(overlayBitmap) )
                    {
                        videoFrameCount++;

                        // go on while buffers are left or no error is reported
                        if (videoSource.nextSampleBuffer() || assetWriter.lastErr() == 0)
                        {
                            // give feedback
                            if ( videoFrameCount % 25 == 0 )
                            {
                                float videoDurationSeconds = videoSource.getDurationSeconds();
                                float secondsIntoVideo = overlayTime - videoSource.startSecondsInVideo();
                                double percentOverlayed = secondsIntoVideo * 100.0 / videoDurationSeconds;
                                String progressString = String.format(Locale.getDefault(), StringUtils.localizeAndFormat("Overlaying Video...\n%.0f%% processed (%lu frames)"), percentOverlayed, videoFrameCount);

                                if ( Defines.DEBUG_LEVEL() == 3 || Defines.DEBUG_LEVEL() == 2 || ThemeHelper.isDetailLevelEnabled(ThemeHelper.detailLevelFull) )
                                {
                                    // Speed is the elapsed ticks divided by 100 per second of
                                    // video processed; 6000 ticks after 30 s of video shows x2.0.
                                    float factorProcessed = Timer.TimePassedSince(ticksStartProcessing) / 100.0f / secondsIntoVideo;
                                    progressString += String.format(Locale.getDefault(), "\nHeap: %s, speed x%.1f",  Units.BytesNumberToString(Debug.getNativeHeapSize()), factorProcessed);
                                }

                                ActivityView.show(progressString);
                            }

                            continue;
                        }

                        lastErr = assetWriter.lastErr();
                    }

                    else
                    {
                        if ( assetWriter.lastErr() == 0 )
                            lastErr = 23;
                        else
                            lastErr = assetWriter.lastErr();
                    }

                } else
                {
                    if (assetWriter.lastErr() == 0)
                        lastErr = 22;
                    else
                        lastErr = assetWriter.lastErr();
                }

            }

            success = false;
            break;
        }

        if ( Tracing.isClassEnabled(10) )
            Tracing.TRACE (10, 4, "finished iterating samples");

        // A loop that ended normally is checked once more: an error the writer set after its last
        // sample, or a writer that was never created (for a source with no samples at all), still
        // turns the run into a failure.
        if (lastErr == 0 && success)
        {
            if (assetWriter != null)
            {
                if (assetWriter.lastErr() != 0 )
                {
                    lastErr = assetWriter.lastErr();
                    success = false;
                }
            }
            else
            {
                lastErr = 18;
                success = false;
            }
        }

        // The cancel code is only written to the system log below; cancelled runs show no error
        // dialog.
        if ( success && cancelled )
        {
            lastErr = 25;
            success = false;
        }

        // report result...
        if (success)
        {
            ActivityView.show("Transfering Video to Library...");

            assetWriter.finishWriting();

            overlayFile.finish(context);


            // assign the overlayed video to the different laps processed
            for (int laprun = lapDashBoard.getFirstLap(); laprun <= lapDashBoard.getLastLap(); laprun++)
            {
                Globals.getLaps().setOverlaidVideo(laprun, UrlUtils2.pathToUrl(overlayFile.getWritingPath()), (long) (videoSource.syncPointSecondsForLap(laprun) * 100));
            }

            ActivityView.hide();
            if (listener != null)
                listener.onCompletion(true);
        }

        // report failure...
        else
        {
            ActivityView.hide();
            if (overlayFile != null)
                overlayFile.rollback();

            if (cancelled)
            {
                Tracing.SystemLog(AssetWriter.errorMessage(lastErr));
            }
            else
            {
                // Error code 1 together with a detail string from the writer gets dialog 9074 with
                // that detail; any other failure shows the writer's message for the code.
                if (lastErr == 1 && assetWriter.getErrorDetail() != null)
                {
                    Dialog.show(9074, Defines.appName, assetWriter.getErrorDetail());
                }
                else
                {
                    Dialog.show(9068, Defines.appName, AssetWriter.errorMessage(lastErr));
                }
            }

            if (listener != null)
                listener.onCompletion(false);
        }

        // Runs on success and on failure; clearing the field lets the next run's startAssetWriter
        // create a new writer.
        if ( assetWriter != null )
        {
            assetWriter.releasePeer();
            assetWriter = null;
        }


        if ( Tracing.isClassEnabled(10) )
            Tracing.TRACE (10, 4,
                    "processed " + videoFrameCount + " video and " + audioFrameCount
                            + " audio frames in " + StringUtils.ticksString(Timer.TimePassedSince(ticksStartProcessing), true) +
                            ", factor is " + Timer.TimePassedSince(ticksStartProcessing) / 100.0f / videoSource.getDurationSeconds());


        if ( Tracing.isClassEnabled(10) )
            Tracing.TRACE (10, 1,
                    "VideoOverlayer::overlayWithOverlayWorker () returns");
    }




    public void cancel()
    {
        cancelled = true;
    }




    /**
     * Turns off background processing, builds the dashboard overlay for the lap range and runs the
     * worker synchronously. The worker calls the completion handler below before it returns, so
     * background processing is restored before the dashboard sources are released. On success the
     * caller's listener waits for dialog 9316, so it may fire after this method has returned. The
     * showSpeed argument is not passed to the dashboard.
     */
    public void overlayVideos (
            final Vector videoSources,
            final int laprunOverlayFrom,
            final int laprunOverlayTo,
            final int overlayResolution,
            final boolean showSpeed,
            final boolean showRPM,
            final int temperatureMode,
            final boolean showPressures,
            final boolean showGForces,
            final boolean showLapTime,
            final boolean showSplits,
            final boolean showExtras,
            final OverlayCompletionListener listener,
            final Context context)
    {
        if ( Tracing.isClassEnabled(10) )
            Tracing.TRACE (10, 0,
                    "call to VideoOverlayer::overlayVideos:forLap:... (., ., ., ., ., ., ., .)");

        // Clearing the flag here means a cancel() issued before this call has no effect on the
        // run.
        cancelled = false;

        if (overlayThread == null)
        {
            // The previous setting is captured so the completion handler can restore exactly that
            // value, not simply turn processing back on.
            final boolean backgroundProcessingWasEnabled = GPSLibraryApplication.getInstance().setProcessingEnabled(false);


            final LapDashboardOverlay dashBoard = new LapDashboardOverlay
                    (videoSources, laprunOverlayFrom, laprunOverlayTo,
                            showRPM, temperatureMode, showPressures,
                            showGForces, showLapTime, showSplits, showExtras,
                            false, context);


            // processing runs on the calling thread
            new Runnable()
            {
                @Override
                public void run()
                {
                    overlayWithWorker (
                            dashBoard,
                            overlayResolution,
                            new OverlayCompletionListener()
                            {
                                @Override
                                public void onCompletion(final boolean success)
                                {
                                    if (Tracing.isClassEnabled(10))
                                    {
                                        Tracing.TRACE(10, 4,
                                                "VideoOverlayer.OnOverlayCompletionListener::onCompletion" +
                                                        " (succeeded: "
                                                        + success
                                                        + ")");
                                    }

                                    if (success)
                                    {
                                        Dialog.show(9316, new Dialog.DialogResultListener()
                                        {
                                            @Override
                                            public void onSelection(int result)
                                            {
                                                if (listener != null)
                                                    listener.onCompletion(success);
                                            }
                                        });
                                    }

                                    else
                                    {
                                        if (listener != null)
                                            listener.onCompletion(success);
                                    }


                                    GPSLibraryApplication.getInstance().setProcessingEnabled(backgroundProcessingWasEnabled);
                                    overlayThread = null;
                                }
                            },
                            context);
                }
            }.run();

            dashBoard.releaseSources();
        }

        else
        {
            if ( Tracing.isClassEnabled(10) )
                Tracing.TRACE (10, 4, "ignored call to overlay () as thread is started");
        }

        if ( Tracing.isClassEnabled(10) )
            Tracing.TRACE (10, 1,
                    "VideoOverlayer::overlayVideos:forLap:... () returns");
    }




    /**
     * Asset items keyed by the URL string the laps store, filled by addBrowserItemForUrl and read
     * by calcOverlayRanges to get each video's size and duration.
     */
    private Map cachedAssetBrowserItems = null;
    /**
     * Count of asset loads started but not yet reported as loaded; preparation is finished when it
     * drops back to 0.
     */
    private int numCachedAssetsInWork = 0;




    public interface PreparedListener
    {
        void onPrepared(VideoOverlayer videoOverlayer);
    }




    /**
     * Preparation starts at once; the listener hears onPrepared either from the last finishing
     * load callback or, when nothing needed loading, through a main-thread task 50 ms later.
     */
    public VideoOverlayer (Set laprunsToOverlay, VideoOverlayer.PreparedListener listener, Context context)
    {
        prepareCalcOverlayRanges(laprunsToOverlay, listener, context);
    }




    /**
     * URLs already present in the cache are skipped, and URLs whose resolved authority is null are
     * not loaded at all. For every other URL the pending count is raised before the load starts,
     * the item that loadFromUrl returns is stored at once, and the load callback lowers the count
     * and notifies the listener once it reaches 0.
     */
    private void addBrowserItemForUrl (final String urlStr, final PreparedListener listener, Context context)
    {
        if ( Tracing.isClassEnabled(10) )
            Tracing.TRACE (10, 0,
                    "call to VideoOverlayer::addBrowserItemForUrlStr (urlStr: " + urlStr + ")");


        if (!cachedAssetBrowserItems.containsKey(urlStr))
        {
            // ...then load if resolved
            String urlResolved = UrlUtils2.resolveLocalUrl(urlStr);
            String urlResolvedAccessible = UrlUtils2.getAuthority(urlResolved);

            if ( Tracing.isClassEnabled(10) )
                Tracing.TRACE (10, 4,
                        "urlResolvedAccessible: " + urlResolvedAccessible);

            // is something to load?
            if (urlResolvedAccessible != null)
            {
                numCachedAssetsInWork ++;

                if ( Tracing.isClassEnabled(10) )
                    Tracing.TRACE (10, 4,
                            "increased numCachedAssetsInWork to " + numCachedAssetsInWork);

                // cache asset...
                cachedAssetBrowserItems.put(urlStr,
                        AssetBrowserItem.loadFromUrl(UrlUtils2.normalizeUrl(urlResolvedAccessible),
                        new AssetBrowserItem.AssetLoadListener()
                        {
                                @Override
                                public void onLoaded(AssetBrowserItem assetItem)
                                {
                                    numCachedAssetsInWork --;

                                    if ( Tracing.isClassEnabled(10) )
                                        Tracing.TRACE (10, 4,
                                                "decreased numCachedAssetsInWork to " + numCachedAssetsInWork);

                                    // let the listener known we are ready...
                                    if (numCachedAssetsInWork == 0)
                                    {
                                        if ( Tracing.isClassEnabled(10) )
                                            Tracing.TRACE (10, 4,
                                                    "browserItem creation finished...");

                                        listener.onPrepared(VideoOverlayer.this);
                                    }
                                }
                            }, context));
                }
            }

        else
        {
            if ( Tracing.isClassEnabled(10) )
                Tracing.TRACE (10, 4,
                        "skipped - url is cached already.");
        }


        if ( Tracing.isClassEnabled(10) )
            Tracing.TRACE (10, 1,
                    "VideoOverlayer::addBrowserItemForUrlStr () returns");
    }




    /**
     * For every lap in the set it queues the lap's overlay video, each of its raw PiP videos and,
     * when the lap has a different reference lap, that lap's overlay video. The set must hold
     * Integer lap indexes; any other element type fails the cast below.
     */
    private void prepareCalcOverlayRanges (Set laprunsToOverlay, final VideoOverlayer.PreparedListener listener, Context context)
    {
        if ( Tracing.isClassEnabled(10) )
            Tracing.TRACE (10, 0,
                    "call to VideoOverlayer::prepareCalcOverlayRanges (., ., .)");


        if (cachedAssetBrowserItems == null)
            cachedAssetBrowserItems = new HashMap(10);

        // load the master, PiP and reference videos of all lapruns
        Iterator laprunsToOverlayIterator = laprunsToOverlay.iterator();
        while (laprunsToOverlayIterator.hasNext())
        {
            int laprun = (Integer) laprunsToOverlayIterator.next();


            // ...lap master video - overlay (or null)
            String urlStr;

            if ( Tracing.isClassEnabled(10) )
                Tracing.TRACE (10, 4,
                        "preparing master video for lapIndex " + laprun);

            urlStr = Globals.getLaps().getVideoFields(laprun, null, null);
            addBrowserItemForUrl(urlStr, listener, context);


            // PiP sources for that lap if any
            int numOverlaySources = Globals.getLaps().getNumVideos(laprun, null);
            for (int overlaySource = 0; overlaySource < numOverlaySources; overlaySource ++)
            {
                if ( Tracing.isClassEnabled(10) )
                    Tracing.TRACE (10, 4,
                            "preparing PiP video #" + overlaySource);

                urlStr = Globals.getLaps().getRawVideoFields(laprun, overlaySource, null);
                addBrowserItemForUrl(urlStr, listener, context);
            }


            // Reference Lap?
            int laprunReference = Globals.getLaps().getReferenceLapIndexForLap(laprun, false);
            // A lap that is its own reference is treated like having no reference, the same rule
            // calcVideoSources and getReferenceOverlayError apply.
            if (laprunReference == laprun)
                laprunReference = 0xffff;

            // reference video for that laprun
            if (laprunReference != 0xffff)
            {
                String laprunReferenceOverlayUrlStr = Globals.getLaps().getVideoFields(laprunReference, null, null);

                if (laprunReferenceOverlayUrlStr != null)
                {
                    if ( Tracing.isClassEnabled(10) )
                        Tracing.TRACE (10, 4,
                                "preparing reference video");

                    urlStr = laprunReferenceOverlayUrlStr;
                    addBrowserItemForUrl(urlStr, listener, context);
                }

                else
                {
                    if ( Tracing.isClassEnabled(10) )
                        Tracing.TRACE (10, 4,
                                "no reference video available.");
                }
            }

            else
            {
                if ( Tracing.isClassEnabled(10) )
                    Tracing.TRACE (10, 4,
                            "no reference lap available.");
            }
        }


        // all resources set?
        if (numCachedAssetsInWork == 0)
        {
            if ( Tracing.isClassEnabled(10) )
                Tracing.TRACE (10, 4,
                        "browserItem creation finished synchron!");


            // return it on main runloop
            MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask()
            {
                @Override
                public void execute()
                {
                    listener.onPrepared(VideoOverlayer.this);
                }
            }, 50);
        }


        if ( Tracing.isClassEnabled(10) )
            Tracing.TRACE (10, 1,
                    "VideoOverlayer::prepareCalcOverlayRanges () returns");
    }




    // Input:
    //  laprun
    //  source                        // video index
    //  urlIsRaw
    // Output:
    //  lapTimeSeconds                // lap duration in seconds
    //  syncPointSeconds              // sync point in the video, reduced by the sensor delay
    //  startSeconds                  // lap start in the video, not below 0
    //  segmentDurationSeconds        // video remaining after the sync point
    //  videoDurationSeconds          // in seconds
    //  videoSize
    //  resolvedUrlStr
    public void calcOverlayRanges (int laprun, int source, boolean urlIsRaw,
                                   out_float lapTimeSeconds, out_float syncPointSeconds, out_float startSeconds, out_float segmentDurationSeconds,
                                   out_float videoDurationSeconds, out_long videoSize, out_string resolvedUrlStr)
    {
        // Reads one video of a lap (the overlay video when source is 0 and urlIsRaw is false,
        // otherwise raw video source), takes its duration from the prepared cache and its stored
        // sync point, and derives the lap's time window in that video. Trace: sync 9000 hundredths
        // is 90.0 s, minus a 0.5 s sensor delay gives 89.5 s; with a lap time of 83.45 s the start
        // is 6.05 s, and with a 120 s video 30.5 s remain after the sync point. Null outputs are
        // skipped.
        if (Tracing.isClassEnabled(10))
            Tracing.TRACE(10, 0,
                    "call to VideoOverlayer::calcOverlayRanges (lapIndex: " + laprun +
                            ", videoIndex: " + source + ")");


        // cached assets prepared?
        if ((numCachedAssetsInWork > 0) || (cachedAssetBrowserItems == null))
        {
            // runtime integrity failed, for release we try to ignore...
            Log.e("ERROR", "call to calcOverlayRanges before prepareCalcOverlayRanges has finished...");

            if (Tracing.isClassEnabled(10))
                Tracing.TRACEE(10, 4,
                        "call to calcOverlayRanges before prepareCalcOverlayRanges has finished...");
        }


        // prepare values for in/out of the function
        float sensorVideoBehindSeconds;

        // duration of 'lapTimeSeconds'
        float lapTimeSecondsDuration;


        // syncpoint of 'source', shifted by the delay of the sensor data
        float useSyncPointSeconds;
        out_long videoSyncPointRaw100th = new out_long();

        boolean hasVideoDuration = false;


        // what about the sensor specific values on an arbitrary video source?
        sensorVideoBehindSeconds = Globals.getPrefs().CONSTVALUE(28)/10.0f;
        if (Tracing.isClassEnabled(10))
            Tracing.TRACE(10, 4, "applying sensorVideoBehindSeconds = " + sensorVideoBehindSeconds);

        // get the url according to video index and url type
        String videoUrlStr;
        if (Tracing.isClassEnabled(10))
            Tracing.TRACE(10, 4, "calcOverlayRanges called with videoIndex = " + source + " and useRaw = " + urlIsRaw);


        if (source == 0 && !urlIsRaw)
            videoUrlStr = Globals.getLaps().getVideoFields(laprun, videoSyncPointRaw100th, null);
        else
           videoUrlStr = Globals.getLaps().getRawVideoFields(laprun, source, videoSyncPointRaw100th);

        // ...and then resolve it
        videoUrlStr = UrlUtils2.resolveLocalUrl(videoUrlStr);


        // print a little the difference made for debugging
        if (Tracing.isClassEnabled(10))
        {
            Tracing.TRACE(10, 4, "videoURL = " + videoUrlStr);
        }

        if (Tracing.isClassEnabled(10))
        {
            // 4294967295 is the value the trace calls SYNCPOINTEND; with it the stored sync point
            // is not used and the sync point stays at the video's duration set below.
            if (videoSyncPointRaw100th.value == 4294967295L)
            {
                Tracing.TRACE(10, 4, "syncPoint100 = SYNCPOINTEND");
            }
            else
            {
                Tracing.TRACE(10, 4, "syncPoint100 = " + StringUtils.ticksString(videoSyncPointRaw100th.value, true) + " = " + String.format(Locale.ENGLISH, "%.2f s", videoSyncPointRaw100th.value / 100.0f));
            }
        }

        // will report resolvedUrlStr and do database operations with used URL...
        if (resolvedUrlStr != null)
            resolvedUrlStr.value = UrlUtils2.normalizeUrl(videoUrlStr);

        // get response from cached browser Items...
        // possible that a url was returned by the library
        if (UrlUtils2.hasFileScheme(videoUrlStr))
            videoUrlStr = UrlUtils2.getAuthority(videoUrlStr);

        // The cache key passes through the same normalization as in preparation, so that a URL
        // reported by the library and the one stored with the lap find the same item.
        String cacheKey = Globals.getLaps().normalizedUrl(UrlUtils2.normalizeUrl(videoUrlStr));
        AssetBrowserItem cachedAssetItem = (AssetBrowserItem) cachedAssetBrowserItems.get(cacheKey);
        if (Tracing.isClassEnabled(10))
            Tracing.TRACE(10, 4, "cachedAssetBrowserItems.get (" + cacheKey + ") = " + cachedAssetItem);

        // get the duration
        if (cachedAssetItem != null)
        {
            if (videoSize != null)
                videoSize.value = cachedAssetItem.sizeBytes;

            if (videoDurationSeconds != null)
                videoDurationSeconds.value = (float) cachedAssetItem.durationSeconds;

            // The duration serves as the default sync point, so a lap whose sync point is
            // SYNCPOINTEND is placed at the end of the video.
            useSyncPointSeconds = (float) cachedAssetItem.durationSeconds;
            hasVideoDuration = true;


            if (Tracing.isClassEnabled(10))
                Tracing.TRACE(10, 4, String.format(Locale.ENGLISH, "video durationSeconds = %.2f s", cachedAssetItem.durationSeconds));
        }
        else
        {
            Log.e("ERROR", "cachedAssetBrowserItems misses " + videoUrlStr);

            // Without a cached item the sync point defaults to 0, and the size, duration and
            // segment outputs are left unchanged.
            useSyncPointSeconds = 0.0f;
        }


        // get the timing
        lapTimeSecondsDuration = Globals.getLaps().getLapTimeTime(laprun) / 100.0f;

        if (lapTimeSeconds != null)
            lapTimeSeconds.value = lapTimeSecondsDuration;

        if (Tracing.isClassEnabled(10))
        {
            Tracing.TRACE(10, 4, String.format(Locale.ENGLISH, "lapTimeSeconds = %.2f s", lapTimeSecondsDuration));
        }

        // set syncpoint, has been read using got video URL
        if (videoSyncPointRaw100th.value != 4294967295L)
            useSyncPointSeconds = ((float) videoSyncPointRaw100th.value / 100.0f);

        if (Tracing.isClassEnabled(10))
            Tracing.TRACE(10, 4, String.format(Locale.ENGLISH, "syncPointSeconds = %.2f s", useSyncPointSeconds));

        // shift the sync point by the sensor delay
        useSyncPointSeconds -= sensorVideoBehindSeconds;

        // report the sync point to the user
        if (syncPointSeconds != null)
        {
            syncPointSeconds.value = useSyncPointSeconds;

            if (Tracing.isClassEnabled(10))
                Tracing.TRACE(10, 4, String.format(Locale.ENGLISH, "adjusted syncPointSeconds = %.2f s", useSyncPointSeconds));
        }


        if (startSeconds != null)
        {
            // calc start seconds, limit to start
            startSeconds.value = useSyncPointSeconds - lapTimeSecondsDuration;
            // A lap that starts before the video does, for example a sync point of 60 s with an
            // 83.45 s lap, is clipped to start at 0.
            if (startSeconds.value < 0)
                startSeconds.value = 0;
        }


        // remaining video duration after sync point if any
        if (hasVideoDuration && segmentDurationSeconds != null)
        {
            // Measured from the delay-shifted sync point; it becomes negative when that point lies
            // after the video's end.
            segmentDurationSeconds.value = (float) (cachedAssetItem.durationSeconds - useSyncPointSeconds);
        }


        if (Tracing.isClassEnabled(10))
            Tracing.TRACE(10, 1,
                    "VideoOverlayer::calcOverlayRanges () returns");
    }




    // moves the start 0.5 s later and the stop 0.43 s earlier, limited to the video
    public static void adjustStartSeconds (out_float startSeconds, out_float stopSeconds, float videoDurationSeconds)
    {
        if ( Tracing.isClassEnabled(10) )
            Tracing.TRACE (10, 0,
                    String.format(Locale.ENGLISH,
            "call to VideoOverlayActivity::adjustStartSeconds " +
                    "(startSeconds: %.2f s, stopSeconds: %.2f s, durationSeconds: %.2f s)",
                    startSeconds.value, stopSeconds.value, videoDurationSeconds));


        // The start is shifted first and clamped afterwards, so only inputs below -0.5 s reach the
        // clamp. Example: start 6.05, stop 9.0, duration 8.5 gives start 6.55 and a stop of 8.567
        // clamped to 8.5. The stop is not kept after the start.
        startSeconds.value += 0.5f;
        stopSeconds.value -= 0.43333334f;

        // adjust starting time ...
        if (startSeconds.value < 0)
            startSeconds.value = 0;

        if ( Tracing.isClassEnabled(10) )
            Tracing.TRACE (10, 4, String.format(Locale.ENGLISH, "adjusted startSeconds to %.2f s", startSeconds.value));

        // adjust stopping time to limit of video length
        if (stopSeconds.value > videoDurationSeconds)
            stopSeconds.value = videoDurationSeconds;

        if ( Tracing.isClassEnabled(10) )
            Tracing.TRACE (10, 4, String.format(Locale.ENGLISH, "adjusted stopSeconds to %.2f s", stopSeconds.value));


        if ( Tracing.isClassEnabled(10) )
            Tracing.TRACE (10, 1,
                    "VideoOverlayActivity::adjustStartSeconds () returns");
    }




    /**
     * Builds the source list used for overlaying: index 0 is one master source carrying one range
     * per lap, then one source per distinct PiP video in order of first appearance, then the
     * optional reference source. Each source is started with start2 only after all of its ranges
     * are added. Needs the prepared asset cache, because every range comes from calcOverlayRanges.
     */
    public Vector calcVideoSources (
            int laprunToSource, int laprunOverlayFrom, int laprunOverlayTo,
            boolean includeReferenceVideo, float overshootSecondsBack, float overshootSecondsAhead, Context context)
    {
        // The master video ranges start overshootSecondsBack seconds before the first lap
        // (or at the start of the video) and end overshootSecondsAhead seconds after the
        // last lap (or at the end of the video).

        if (Tracing.isClassEnabled(10))
            Tracing.TRACE(10, 0,
                    "call to VideoOverlayer::calcVideoSources ()");


        final int MASTER_INDEX = 0;
        final int CAM_INDEX_BASE = 2;
        Vector videoSources = new Vector(3);

        out_float tmpSyncPointSeconds = new out_float();
        out_float tmpLapTimeSeconds = new out_float();
        out_float tmpVideoDurationSeconds = new out_float();
        out_string overlayUrlStrMaster = new out_string();
        // Raw video 0 of laprunToSource defines the master: its URL is used for matching in every
        // lap and its duration is the limit for the stop times.
        calcOverlayRanges(laprunToSource, MASTER_INDEX, true, null, null, null, null, tmpVideoDurationSeconds, null, overlayUrlStrMaster);

        float videoDurationSeconds = tmpVideoDurationSeconds.value;

        String overlayUrlStrMasterNormalized = overlayUrlStrMaster.value;
        if (UrlUtils2.hasFileScheme(overlayUrlStrMaster.value))
            overlayUrlStrMasterNormalized = UrlUtils2.getAuthority(overlayUrlStrMaster.value);


        int firstRawVideoIndex;
        int laprunDisplay;
        float sourceStartSeconds, sourceSyncPointSeconds;
        VideoSource sourceMasterStored = null;


        // Within each lap the master's raw index has to be looked up again, since the same file
        // can sit at a different index in another lap.
        for (laprunDisplay = laprunOverlayFrom; laprunDisplay <= laprunOverlayTo; laprunDisplay++)
        {
            // raw video index of the master video, 0xffff if not found
            firstRawVideoIndex = Globals.getLaps().getRawVideoIndex(laprunDisplay, overlayUrlStrMaster.value);
            // The index is looked up for laprunDisplay using the full URL first and then the
            // normalized one.
            if (firstRawVideoIndex == 0xffff)
                firstRawVideoIndex = Globals.getLaps().getRawVideoIndex(laprunDisplay, overlayUrlStrMasterNormalized);

            calcOverlayRanges(
                    laprunDisplay,
                    firstRawVideoIndex,
                    true,
                    tmpLapTimeSeconds,
                    tmpSyncPointSeconds,
                    null, null, null, null, null);

            // range starts at the lap start in the video
            sourceSyncPointSeconds = tmpSyncPointSeconds.value;
            // Example: a sync point of 89.5 s and a lap of 83.45 s give 6.05 s. For the first lap,
            // an overshoot of 3 s moves this to 3.05 s, while an overshoot of 10 s clamps it to 0.
            // A start of 0 or less is set to 0.
            sourceStartSeconds = sourceSyncPointSeconds - tmpLapTimeSeconds.value;
            if (sourceStartSeconds > 0.0f)
            {
                // the first lap starts overshootSecondsBack earlier, limited to the video start
                if (laprunDisplay == laprunOverlayFrom)
                {
                    if (sourceStartSeconds > overshootSecondsBack)
                       sourceStartSeconds -= overshootSecondsBack;
                    else
                        sourceStartSeconds = 0.0f;
                }
            }
            else
            {
                sourceStartSeconds = 0.0f;
            }


            float stopSeconds;
            // Only the last lap extends past its sync point: 89.5 + 5 = 94.5 s is kept for a 120 s
            // video, but a stop at or past the video's end becomes the duration. Earlier laps stop
            // exactly at their sync point.
            if (laprunDisplay == laprunOverlayTo)
                stopSeconds = sourceSyncPointSeconds + overshootSecondsAhead >= videoDurationSeconds ? videoDurationSeconds : sourceSyncPointSeconds + overshootSecondsAhead;
            else
                stopSeconds = sourceSyncPointSeconds >= videoDurationSeconds ? videoDurationSeconds : sourceSyncPointSeconds;


            // source stored already?
            if (sourceMasterStored == null)
            {
                // Created once on the first lap; each later lap adds its range to the same master
                // source.
                sourceMasterStored = MediaFactory.createVideoSource(UrlUtils2.resolveLocalUrl(overlayUrlStrMasterNormalized), true, "Master");
            }

            sourceMasterStored.addRange(sourceStartSeconds, stopSeconds, sourceSyncPointSeconds, laprunDisplay, null);

            if ( Tracing.isClassEnabled(10) )
            {
                String effectiveUrlStr = Globals.getLaps().normalizedUrl(overlayUrlStrMasterNormalized);
                if ( Tracing.isClassEnabled(10) )
                    Tracing.TRACE (10, 4,
                    String.format(Locale.ENGLISH,
                        "added 'Master' source with range %.2f s to %.2f s for " +
                                "lap %d with syncpoint at %.2f s in %s",
                                sourceStartSeconds, stopSeconds,
                                laprunDisplay, sourceSyncPointSeconds,
                                effectiveUrlStr));
            }
        }

        videoSources.add(sourceMasterStored);
        sourceMasterStored.start2();

        // iterate all other overlay PiP video clips for the lap to overlay
        Map camSources = new HashMap(2);
        // Counter for default titles, starting at 2; it advances for every new PiP source, named
        // or not, so the first unnamed new source takes the value 2 only if it is also the first
        // new source.
        int maxCameraIndex = CAM_INDEX_BASE;

        for (laprunDisplay = laprunOverlayFrom; laprunDisplay <= laprunOverlayTo; laprunDisplay++)
        {
            // raw video index of the master video for this lap
            int rawvidx2 = Globals.getLaps().getRawVideoIndex(laprunDisplay, overlayUrlStrMaster.value);
            if (rawvidx2 == 0xffff)
                 rawvidx2 = Globals.getLaps().getRawVideoIndex(laprunDisplay, overlayUrlStrMasterNormalized);


            for (int rawVideoIndex = 0; rawVideoIndex < Globals.getLaps().getNumVideos(laprunDisplay, null); rawVideoIndex++)
            {
                // The master's own raw index is skipped so that the master is not added again as a
                // PiP source.
                if (rawVideoIndex != rawvidx2)
                {
                    // get source parameters, video file to be used
                    out_string overlayUrlString = new out_string();
                    out_float syncPointSeconds = new out_float();
                    calcOverlayRanges(
                            laprunDisplay,
                            rawVideoIndex,
                            true,
                            tmpLapTimeSeconds,
                            syncPointSeconds,
                            null, null, null, null, overlayUrlString);


                    String overlaySourceIdentifier = overlayUrlString.value;
                    if (UrlUtils2.hasFileScheme(overlayUrlString.value))
                        overlaySourceIdentifier = UrlUtils2.getAuthority(overlayUrlString.value);


                    if (overlaySourceIdentifier != null)
                    {
                        // get source parameters
                        sourceStartSeconds = (syncPointSeconds.value < tmpLapTimeSeconds.value ? 0.0f : syncPointSeconds.value - tmpLapTimeSeconds.value);
                        sourceSyncPointSeconds = syncPointSeconds.value;


                        // Sources are keyed by file identifier, so a file used in several laps
                        // becomes one source that holds one range per lap.
                        VideoSource videoSource = (VideoSource)camSources.get(overlaySourceIdentifier);
                        if (videoSource == null)
                        {
                            String sourceTitle = LapTimerMediaManager.getStoredVideoName(overlaySourceIdentifier);
                            if (sourceTitle == null || sourceTitle.length() == 0)
                            {
                                sourceTitle = String.format(Locale.getDefault(),
                                        StringUtils.getFormattedResource(R.string.ls_Cam___hu), maxCameraIndex);
                            }
                            maxCameraIndex++;

                            videoSource = MediaFactory.createVideoSource
                                    (UrlUtils2.resolveLocalUrl(overlaySourceIdentifier), false, sourceTitle);
                            videoSource.addRange(sourceStartSeconds, sourceSyncPointSeconds, sourceSyncPointSeconds, laprunDisplay, sourceTitle);
                            videoSources.add(videoSource);
                            camSources.put(overlaySourceIdentifier, videoSource);

                            if (Tracing.isClassEnabled(10))
                                Tracing.TRACE(10, 4,
                                        String.format(Locale.ENGLISH,
                                                "added '%s' source with range %.2f s to %.2f s for " +
                                                        "lap %d with syncpoint at %.2f s in %s",
                                                sourceTitle, sourceStartSeconds, sourceSyncPointSeconds,
                                                laprunDisplay, sourceSyncPointSeconds,
                                                Globals.getLaps().normalizedUrl(overlayUrlStrMasterNormalized)));
                        }

                        else
                        {
                            videoSource.addRange(sourceStartSeconds, sourceSyncPointSeconds, sourceSyncPointSeconds, laprunDisplay, videoSource.title);

                            if (Tracing.isClassEnabled(10))
                                Tracing.TRACE(10, 4,
                                        String.format(Locale.ENGLISH,
                                                "added '%s' source with range %.2f s to %.2f s for " +
                                                        "lap %d with syncpoint at %.2f s in %s",
                                                videoSource.title, sourceStartSeconds, sourceSyncPointSeconds,
                                                laprunDisplay, sourceSyncPointSeconds,
                                                Globals.getLaps().normalizedUrl(overlayUrlStrMasterNormalized)));
                        }

                    }

                    else
                    {
                        if (Tracing.isClassEnabled(10))
                            Tracing.TRACE(10, 4,
                                    "skipped '" + String.format(Locale.ENGLISH,
                                            "Cam #%d", rawVideoIndex + 1) + "' source as it is not available...");
                    }
                }
            }
        }

        // start all ranges after all added...
        Collection availableSources = camSources.values();
        // Only start2 runs here; the order of the output list was set when each source was added,
        // so the unordered map iteration does not change it.
        Iterator availableSourcesIterator = availableSources.iterator();
        while (availableSourcesIterator.hasNext())
        {
            VideoSource videoSource = (VideoSource) availableSourcesIterator.next();
            videoSource.start2();
        }


        // handle the reference video...
        if (includeReferenceVideo)
        {
            // Any nonzero code from getReferenceOverlayError, including a missing add-on, silently
            // drops the reference video.
            if (getReferenceOverlayError(laprunOverlayFrom, laprunOverlayTo) > 0 )
                includeReferenceVideo = false;
        }

        // next source is the optional reference video...
        if (includeReferenceVideo)
        {

            // reference video for single lap only supported...
            if (laprunOverlayFrom != laprunOverlayTo)
            {
                // The mismatch is only logged; the reference is then matched against
                // laprunOverlayFrom alone.
                Log.e("ERROR", "reference video supported for one lap only...");
            }

            int referenceLapIndex = Globals.getLaps().getReferenceLapIndexForLap(laprunOverlayFrom, false);
            if (referenceLapIndex == laprunOverlayFrom)
                referenceLapIndex = 0xffff;

            if (referenceLapIndex != 0xffff)
            {
                // get source parameters
                out_float referenceLapTimeSeconds = new out_float();
                out_float referenceSyncPointSeconds = new out_float();
                out_float referenceVideoDuration = new out_float();
                out_string referenceOverlayUrl = new out_string();
                calcOverlayRanges(
                        referenceLapIndex,
                        0,
                        false,
                        referenceLapTimeSeconds,
                        referenceSyncPointSeconds,
                        null, null,
                        referenceVideoDuration,
                        null,
                        referenceOverlayUrl);

                // file urls are reduced to their authority
                if (UrlUtils2.hasFileScheme(referenceOverlayUrl.value))
                    referenceOverlayUrl.value = UrlUtils2.getAuthority(referenceOverlayUrl.value);


                // the same number of split points and sections?
                Laps.LapTimeType masterLapTimeStored = Globals.getLaps().getLapTime(laprunOverlayFrom);
                Laps.LapTimeType referenceLapTimeStored = Globals.getLaps().getLapTime(referenceLapIndex);

                // The per-section path needs both laps to have the same nonzero number of split
                // points; otherwise the whole lap becomes one range.
                if ((masterLapTimeStored.intermediateTimes.numIntermediates == referenceLapTimeStored.intermediateTimes.numIntermediates)
                    && masterLapTimeStored.intermediateTimes.numIntermediates > 0)
                {
                    float syncPointSeconds;

                    // prepare the source
                    VideoSource videoSource = MediaFactory.createVideoSource
                            (UrlUtils2.resolveLocalUrl(referenceOverlayUrl.value), false, "Reference");

                    if ( Tracing.isClassEnabled(10) )
                        Tracing.TRACE (10, 4,
                                "created '" + videoSource.title + "' source with " + Globals.getLaps().normalizedUrl(referenceOverlayUrl.value));

                    // add the individual sections
                    for (short section = 1; section <= masterLapTimeStored.intermediateTimes.numIntermediates + 1; section++)
                    {
                        long referenceProgressMaster100 = masterLapTimeStored.lapTime100;
                        long referenceProgressRef100 = referenceLapTimeStored.lapTime100;

                        // subtract this and all following sectors, sectionIdx = numIntermediates + 1 is the last sector
                        for (short sectionIdx = section; sectionIdx <= masterLapTimeStored.intermediateTimes.numIntermediates + 1; sectionIdx++)
                        {
                            referenceProgressMaster100 -= Globals.getLaps().getLapSectorTime(laprunOverlayFrom, sectionIdx);
                            referenceProgressRef100 -= Globals.getLaps().getLapSectorTime(referenceLapIndex, sectionIdx);
                        }

                        // for the first section all sectors are subtracted, so both have to be 0
                        if (section == 1 && referenceProgressMaster100 != 0)
                            Log.e("ERROR", "inconsistent split data (1)");

                        if (section == 1 && referenceProgressRef100 != 0)
                            Log.e("ERROR", "inconsistent split data (2)");

                        float referenceProgressMasterFloat = (float) referenceProgressMaster100 / 100.0f;
                        float referenceProgressRefFloat = (float) referenceProgressRef100 / 100.0f;
                        float sectionTimeSeconds = (float) Globals.getLaps().getLapSectorTime(laprunOverlayFrom, section) / 100.0f;

                        // Places the reference so that its progress lines up with the master's.
                        // Master sectors 30, 25 and 28.45 (lap 83.45) against reference sectors
                        // 31, 24 and 27 (lap 82.00), with a reference sync at 100.0 s: in section
                        // 2 the progress is 30 and 31, so sync = 100 - 82 + 83.45 - 30 + 31 =
                        // 102.45.
                        syncPointSeconds = referenceSyncPointSeconds.value - referenceLapTimeSeconds.value
                                                + tmpLapTimeSeconds.value
                                                - referenceProgressMasterFloat
                                                + referenceProgressRefFloat;

                        // limited to what is displayed in the cam source
                        out_float rangeStart = new out_float(syncPointSeconds - (tmpLapTimeSeconds.value - referenceProgressMasterFloat));
                        out_float rangeStop = new out_float(rangeStart.value + sectionTimeSeconds);


                        // shift the range and limit it to the video
                        adjustStartSeconds(rangeStart, rangeStop, referenceVideoDuration.value);

                        // add source
                        videoSource.addRange(rangeStart.value, rangeStop.value, syncPointSeconds, laprunOverlayFrom,
                                StringUtils.LOCSTR(R.string.ls_Reference_Sector) + " "
                                + StringUtils.ticksString(Globals.getLaps().getLapSectorTime(referenceLapIndex, section), true));

                        if ( Tracing.isClassEnabled(10) )
                            Tracing.TRACE (10, 4,
                                    String.format(Locale.ENGLISH,
                                            "added range %.2f s to %.2f s and syncpoint at %.2f s",
                                            rangeStart.value, rangeStop.value, syncPointSeconds));
                    }

                    videoSource.start2();

                    // add to list
                    videoSources.add((videoSource));
                }


                // no splits used, the whole lap is one range
                else
                {
                    // sync point of the reference video moved by the master lap time
                    float referenceSyncSeconds = referenceSyncPointSeconds.value - referenceLapTimeSeconds.value + tmpLapTimeSeconds.value;

                    // set start range, '0' if before start
                    float referenceStartSeconds = 0.0f;
                    if (referenceSyncSeconds > tmpLapTimeSeconds.value)
                        referenceStartSeconds = referenceSyncSeconds - tmpLapTimeSeconds.value;

                    // set stop range, limited to the video duration
                    float referenceEndSeconds;
                    if (referenceSyncSeconds >= referenceVideoDuration.value)
                        referenceEndSeconds = referenceVideoDuration.value;
                    else
                        referenceEndSeconds = referenceSyncSeconds;

                    // shorten the stop unless it would not be after the start
                    float referenceStopSeconds = referenceEndSeconds - 0.43333334f;
                    // With an end of 101.45 s the stop becomes 101.02 s; the end is kept as it is
                    // when shortening would not leave the stop after the start.
                    if (!(referenceStopSeconds > referenceStartSeconds))
                        referenceStopSeconds = referenceEndSeconds;


                    String laprunnerLapTimeString = StringUtils.LOCSTR(R.string.ls_Reference) + " " +
                                                    StringUtils.ticksString(Globals.getLaps().getLapTimeTime(referenceLapIndex), true);

                    // add source...
                    videoSources.add
                            (VideoSource.create (UrlUtils2.resolveLocalUrl(referenceOverlayUrl.value), false,
                                    referenceStartSeconds,
                                    referenceStopSeconds,
                                    referenceSyncSeconds,
                                    laprunOverlayFrom,
                                    "Reference",
                                    laprunnerLapTimeString));

                    if ( Tracing.isClassEnabled(10) )
                        Tracing.TRACE (10, 4,
                                String.format(Locale.ENGLISH,
                                    "added '%s' source with range %.2f s to %.2f s and syncpoint at %.2f s in %s",
                                    laprunnerLapTimeString,
                                    referenceStartSeconds,
                                    referenceStopSeconds,
                                    referenceSyncSeconds,
                                    Globals.getLaps().normalizedUrl(referenceOverlayUrl.value)));
                }
            }
        }


        if ( Tracing.isClassEnabled(10) )
            Tracing.TRACE (10, 1,
                    "VideoOverlayer::calcVideoSources () returns");

        return videoSources;
    }


    /**
     * Result codes of getReferenceOverlayError; calcVideoSources only tests whether the result is
     * above 0, so every nonzero code excludes the reference.
     */
    private static final int   VIDEO_SYNCHRONIZATION_OK =
            0;

    private static final int   VIDEO_SYNCHRONIZATION_NO_ADDON =
            9650;


    private static final int   VIDEO_SYNCHRONIZATION_ERR_REFERENCE_LAP_NOTFOUND =
            9700;

    private static final int   VIDEO_SYNCHRONIZATION_ERR_REFERENCE_LAP_AND_LAP_VIDEO_EQUAL =
            9701;

    private static final int   VIDEO_SYNCHRONIZATION_ERR_REFERENCE_LAP_MULTIPLE =
            9702;


    // 0 if a reference video can be overlaid, an error code otherwise
    public static int getReferenceOverlayError (int livingLapFrom, int livingLapTo)
    {
        int result = VIDEO_SYNCHRONIZATION_OK;

        // reference lap addon available?
        if (AddOnsManager.isProductAvailable(Defines.fuelAlertThreshold))
        {
            if ((livingLapFrom == 0xffff) || (livingLapFrom != livingLapTo))
            {
                result = VIDEO_SYNCHRONIZATION_ERR_REFERENCE_LAP_MULTIPLE;
            }
            else
            {
                int referenceLapIndex = Globals.getLaps().getReferenceLapIndexForLap(livingLapFrom, false);
                if ((referenceLapIndex == 0xffff) || (referenceLapIndex == livingLapFrom) || (Globals.getLaps().getNumVideos(referenceLapIndex, null) <= 0))
                {
                    result = VIDEO_SYNCHRONIZATION_ERR_REFERENCE_LAP_NOTFOUND;
                }

                else
                {
                    String overlayUrlStrNotSetZero = UrlUtils2.resolveLocalUrl(Globals.getLaps().getRawVideoFields(livingLapFrom, 0, null));
                    String overlayUrlStr2 = UrlUtils2.resolveLocalUrl(Globals.getLaps().getVideoFields(referenceLapIndex, null, null));

                    // A lap whose raw video 0 resolves to null counts as having no usable
                    // reference, the same code as a missing reference lap.
                    if (overlayUrlStrNotSetZero != null)
                    {
                        // the reference lap must not use the same video as the lap
                        if (overlayUrlStrNotSetZero.equals(overlayUrlStr2))
                        {
                            result = VIDEO_SYNCHRONIZATION_ERR_REFERENCE_LAP_AND_LAP_VIDEO_EQUAL;
                        }
                    }
                    else
                    {
                        result = VIDEO_SYNCHRONIZATION_ERR_REFERENCE_LAP_NOTFOUND;
                    }
                }
            }
        }

        else
        {
            result = VIDEO_SYNCHRONIZATION_NO_ADDON;
        }

        return result;
    }


}
