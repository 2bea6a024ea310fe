/*
 * Base class for drivers of an external camera. Subclasses turn a CameraCommand into an
 * HttpRequest, give the camera's name and description and supply thumbnails. The other hooks
 * default to doing nothing, returning false, or returning Integer.MAX_VALUE as the priority.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import com.obrivik.laptimer.media.externalcam.MultiCamExternalAdapterSatellite;

public abstract class ExternalCameraController {
    protected Context context;

    public abstract String getDescription();
    public abstract HttpRequest createCommand(CameraCommand command);
    public abstract Bitmap getThumbnail(MultiCamExternalSatellite.ThumbnailState state);

    public ExternalCameraController(Context context) {
        // Only the application context is kept, so the controller does not hold on to the caller's
        // context, such as an activity; a null context throws here.
        this.context = context.getApplicationContext();
    }

    public abstract String getName();

    public void setListener(MultiCamExternalSatellite.CamUiListener listener) {
        return;
    }

    public void setEnabled (boolean enabled) {
        return;
    }

    /**
     * The default returns false without calling the callback; subclasses that execute commands
     * override it.
     */
    public boolean executeCommand(ExternalCameraController.CameraCommand command, BooleanCallback callback) {
        return false;
    }

    /**
     * The default declines every message by returning false.
     */
    public boolean handleData(byte[] inputMessageBuffer, ExternalCameraController.CameraCommand command, MultiCamExternalAdapterSatellite adapter, Object source) {
        return false;
    }

    public interface BooleanCallback {
        void onResult(boolean result);
    }

    public int getPriority() {return Integer.MAX_VALUE;}

    public boolean isSupported() { return false; }

    public void onCommand(CameraCommand command) {};

    public boolean isBusy() { return false; }

    public boolean isConnected() { return false; }

    public void onReset() { }

    /**
     * Commands a controller can be asked to build or run, as passed to createCommand,
     * executeCommand, handleData and onCommand.
     */
    public enum CameraCommand {
        TurnCameraOnCommand,
        TurnCameraOffCommand,
        StartRecordingCommand,
        StopRecordingCommand,
        TurnStreamingOnCommand,
        TurnStreamingOffCommand,
        RetrieveStatusCommand,
        SetDateTimeCommand,
        SetVideoModeCommand,
        SetMasterPresetCommand,
        SetPiPPresetCommand,
        SetMasterPresetAngleCommand,
        SetPiPPresetAngleCommand,
        GetStorageInformationCommand,
        GetMediaListCommand
    }
}
