package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.laptimer.media.externalcam.MultiCamExternalAdapterSatellite;
import com.obrivik.laptimer.media.externalcam.VideoListCallback;

/**
 * An external cam taking part in MultiCam as a satellite. The base knows no cam: it is never
 * connected and supports no commands; MultiCamExternalAdapterSatellite drives a real one.
 */
public class MultiCamExternalSatellite implements GPSNotificationCenter.GPSNotificationListener {

    public enum ThumbnailState {
        ThumbnailRecordingLightNone,
        ThumbnailRecordingLightSolidOff,
        ThumbnailRecordingLightSolidOn,
        ThumbnailRecordingLightAvailableAlternatingOn,
        ThumbnailRecordingLightAvailableAlternatingOff,
        ThumbnailRecordingLightRecordingAlternatingOn,
        ThumbnailRecordingLightRecordingAlternatingOff
    }

    public enum ExternalCamStatus {
        ExternalCamNotConnected,
        ExternalCamConnected,
        ExternalCamBacPacAvailable
    }

    public interface CamUiListener {
        void onStatusUpdated(String status);
        void onPreviewUpdated(Bitmap preview, boolean live);
    }

    private static MultiCamExternalSatellite sharedInstance;

    protected Context context;
    /** MultiCam id of the recording, set by the master when recording starts. */
    public String cameraName;
    /** Ticks at the start of the current recording, or the invalid time. */
    protected long startTicks = 2147483648L;
    private ExternalCamStatus status = ExternalCamStatus.ExternalCamNotConnected;
    /** Held here because the preferences keep their listeners weakly only. */
    private final SharedPreferences.OnSharedPreferenceChangeListener settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            if ("kExternalCamType".equals(key))
                onSettingsChanged();
        }
    };

    public static MultiCamExternalSatellite getInstance(Context context) {
        if (sharedInstance == null && context != null) {
            sharedInstance = new MultiCamExternalAdapterSatellite(context.getApplicationContext());
        }
        return sharedInstance;
    }

    public MultiCamExternalSatellite(Context context) {
        this.context = context;
        // 0x80000: the set of satellites changed
        GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(524288L, this);
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(settingsListener);
    }

    @Override
    public void onEvent(long notification, Object data) {
    }

    public ExternalCamStatus getStatus() {
        return status;
    }

    public void setStatus(ExternalCamStatus status) {
        this.status = status;
    }

    /**
     * Time of ticks100 relative to the start of the recording; invalid while none runs.
     */
    public long getTimeSinceStart(long ticks100) {
        if (Timer.isInvalidTime(startTicks) || Timer.isInvalidTime(ticks100))
            return 2147483648L;
        return ticks100 - startTicks;
    }

    /**
     * The value behind a peer name: the device name for this cam's MultiCam id.
     */
    public String getExternalValue(String name) {
        return name != null && name.equals(cameraName) ? getDeviceName() : null;
    }

    public void startRecording() {
        startTicks = Timer.CurrentTicks();
    }

    public void stopRecording() {
    }

    public boolean isAvailable() { return false; }

    public boolean isAvailableForCam() { return false; }

    public boolean isConnected() { return false; }

    public void makeAvailableForCam() { }

    public boolean prepareCam() { return false; }

    public void cooldownCam() { }

    public void disconnectCam() { }

    public String getDeviceName() { return null; }

    public String getSensorInformation() { return null; }

    public void setLiveThumbnails(boolean wantsThumbnails) { }

    public void updateVideoPreset() { }

    public void onSettingsChanged() { }

    public boolean supportsAssetRequests() { return false; }

    public void requestAvailableAssets(VideoListCallback listener) { }
}
