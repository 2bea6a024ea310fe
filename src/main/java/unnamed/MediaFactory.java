/*
 * Chooses between the hardware classes (MediaAssetWriter, MediaVideoSource) and the FFmpeg-based
 * ones, using an app preference that is read again on every call. The size and bitrate estimates
 * build a throwaway writer of the chosen kind only to ask it for a bitrate. Because the preference
 * is re-read each time, a source and a writer created at different moments come from different
 * families if the preference changes in between.
 */
package unnamed;

import android.os.Build;

import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.media.coding.FFmpegAssetWriter;
import com.obrivik.laptimer.media.coding.FFmpegVideoSource;

public class MediaFactory {

    /// begin AssetWriter / VideoSource
    public static boolean isHardwareEncodingEnabled() {
        boolean result;
        // API level 21 reads its own preference key; every other level reads the general one.
        if( Build.VERSION.SDK_INT == 21) {
            result = PoorMansPalmOS.PrefGetAppBooleanPreference(
                    "kForceHardwareEncodingForLollipop"
            );
        }
        else {
            result = PoorMansPalmOS.PrefGetAppBooleanPreference(
                    "kUseHardwareEncoding"
            );
        }
        return result;
    }

    public static long estimateFileSize(GPSLibraryMedia.ResolutionType resType, long videoDurationInHundredths, int fps) {
        long videoRate = 0;

        if (isHardwareEncodingEnabled()) {
            MediaAssetWriter hardwareAssetWriter = new MediaAssetWriter();
            videoRate = hardwareAssetWriter.estimateBitrateForResolution(resType, fps);
        }
        else {
            FFmpegAssetWriter softwareAssetWriter = new FFmpegAssetWriter();
            videoRate = softwareAssetWriter.estimateBitrateForResolution(resType, fps);
        }

        // The rate is divided by 8 to turn bits into bytes, and the duration by 100 to turn
        // hundredths into seconds; e.g. 8,000,000 × 1,000 (10 s) / 8 / 100 = 10,000,000 bytes.
        // Multiplying first keeps short durations from truncating to zero.
        return videoRate * videoDurationInHundredths / 8 / 100;

    }

    public static long estimateBitrate(int videoWidth, int videoHeight, int fps) {
        long videoRate = 0;

        if (isHardwareEncodingEnabled()) {
            MediaAssetWriter hardwareAssetWriter = new MediaAssetWriter();
            videoRate = hardwareAssetWriter.estimateBitrate( videoWidth,  videoHeight,  fps);
        }
        else {
            FFmpegAssetWriter softwareAssetWriter = new FFmpegAssetWriter();
            videoRate = softwareAssetWriter.estimateBitrate( videoWidth,  videoHeight,  fps);
        }

        return videoRate;

    }


    public static AssetWriter createAssetWriter(String dest, VideoSource source, int bit_rate)
    {
        AssetWriter result = null;
        if (isHardwareEncodingEnabled()) {
            // bit_rate is used only by the FFmpeg writer; the hardware writer is built from the
            // destination and source alone.
            result = new MediaAssetWriter( dest,  source);
        } else {
            result = new FFmpegAssetWriter( dest,  source, bit_rate);
        }

        return result;
    }

    public static VideoSource createVideoSource(String videoUrl, boolean withAudio, String audioTitle) {
        VideoSource result;
        if (isHardwareEncodingEnabled()) {
            result = new MediaVideoSource(
                    videoUrl,
                    withAudio,
                    audioTitle
            );
        } else {
            result = new FFmpegVideoSource(
                    videoUrl,
                    withAudio,
                    audioTitle
            );

        }
        // The third argument is logged under the label "key".
        if(Tracing.isClassEnabled(10)) {
            Tracing.TRACE(10, 4,
                    "created "
                            + result.getClass().getSimpleName()
                            + " for videoUrl: " + videoUrl
                            + 	", includeAudio: " + withAudio
                            + ", key: " + audioTitle
            );
        }

        return result;
    }
}
