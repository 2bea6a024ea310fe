/*
 * Wraps the legacy Android Camera and MediaRecorder APIs to show a live preview and record video
 * to MP4 files. The quality preset, camera index, audio source and stabilizer wish are read from
 * and written back to app preferences through PoorMansPalmOS. A caller opens the camera with
 * connectToDevices, which also builds the VideoPreview. startRecording then builds a MediaRecorder
 * around the unlocked camera, and stopRecording or the recorder's error listener releases it and
 * relocks the camera. The shared state field gates orientation, preset, camera and audio changes,
 * and each setState call notifies the registered StateChangeListeners synchronously. After a
 * normal start or stop, the new state is posted 500 ms later on the main thread, and
 * onRecordingFinished tells the finish listener whether the file was kept.
 */
package unnamed;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_boolean;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.media.VideoPreview;
import com.obrivik.tripmaster.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class VideoRecorder {

   /**
    * Sensor mounting angle read from CameraInfo; -1 means not read yet, so the next idle
    * updateCameraOrientation fetches it together with frontFacing. It is set back to -1 whenever
    * the camera changes or a display orientation has been applied.
    */
   private int cameraOrientation = -1;          // internal camera sensor orientation
   /**
    * Cached together with cameraOrientation; chooses the mirrored rotation formula in
    * updateCameraOrientation.
    */
   private boolean frontFacing;
   /**
    * Rotation in degrees (0, 90, 180 or 270) given to Camera.setDisplayOrientation and, at record
    * time, to MediaRecorder.setOrientationHint, so the preview and the stored file use the same
    * angle.
    */
   private int displayOrientation;              // setting for preview and storage
   /**
    * Lazily built focus mode lists used as priority rankings: a lower list index marks the
    * preferred mode when a camera supports several.
    */
   private List continuousFocusModes = null;
   private List fixedFocusModes = null;

   /**
    * Full path of the MP4 being written or last written; set by createNewCaptureMovieFile and
    * cleared after a finished recording or by purgeCaptureMovieFile after an error.
    */
   public  String               outputFilePath;
   /**
    * Preview view bound to the open camera; created in connectToDevices and cleared together with
    * the camera in releaseCamera, so each reconnect builds a new one.
    */
   VideoPreview                 previewLayer;
   private Camera               camera;
   /**
    * Non-null only from startRecording until releaseMediaRecorder runs; while it is null,
    * updatePreset changes nothing.
    */
   private MediaRecorder        mediaRecorder;

   /**
    * A CamcorderProfile quality constant taken from the kVideoPresetValues resource array and
    * mirrored in the kVideoPreset preference.
    */
   private int                  videoPreset;
   /**
    * Camera id for Camera.open, CameraInfo and CamcorderProfile lookups, persisted as
    * kCaptureDeviceIndex.
    */
   private int                  cameraIndex;
   /**
    * MediaRecorder.AudioSource constant for the next recording; it is read from preferences once
    * in the constructor, and switchAudio changes only this field.
    */
   private int                  audioSource;

   /**
    * True between a successful MediaRecorder.start and the stop or error; onRecordingStarted
    * checks it to decide whether to report RecordingStateStarted.
    */
   private boolean              isRecording = false;
   private boolean              previewReturned = false;
   /**
    * Result of the last focus mode change; refocus and connectToDevices branch on it to pick the
    * continuous or the fixed focus path.
    */
   private boolean              focusSupported;
   /**
    * Cached auto exposure lock; toggleExposureLock picks its direction from this field instead of
    * asking the camera.
    */
   private boolean              exposureLocked;
   /**
    * User wish for stabilization, persisted as kWantsVideoStabilizer; isStabilizerActive also
    * requires camera support.
    */
   private boolean              stabilizerEnabled;

   /**
    * Value of PoorMansPalmOS.TimGetSeconds taken right after MediaRecorder.start has been
    * attempted.
    */
   private long                 recordingStartTime;


   /**
    * VideoRecorder::RecordingState
    *
    */
    public enum RecordingState {
        /**
         * RecordingStateNone and RecordingStateErrorOccured both count as idle in isIdle, while
         * RecordingStateStarted is set only after the delayed start confirmation.
         */
        RecordingStateNone,
        RecordingStateStarted,
        RecordingStateErrorOccured,
        RecordingStateFinalizingStream
    }

    /**
     * Starts as null. getState turns null into RecordingStateNone without notifying anyone, while
     * every setState call notifies the listeners.
     */
    RecordingState state;

    /**
     * Raw HashSet of StateChangeListener, created on the first addStateListener call; adding the
     * same listener twice keeps a single entry, and the notification order is unspecified.
     */
    private HashSet stateListeners;

    public interface StateChangeListener {
        void onStateChanged(VideoRecorder recorder);
    }

    /**
     * Only one finish listener is kept; each setFinishListener call replaces it, and passing null
     * silences it.
     */
    private RecordingFinishListener finishListener;

    public interface RecordingFinishListener {
        void onFinished(boolean success);
    }

    /**
     * Stores the new state, traces it, and then calls every state listener on the calling thread,
     * even when the state is unchanged.
     */
    public void setState(RecordingState newState) {
        state = newState;

        if (Tracing.isClassEnabled(9)) {
            switch (state) {
                case RecordingStateNone:
                    Tracing.TRACE(9, 4, "VideoRecorder::setRecordingState to RecordingStateNone");
                    break;
                case RecordingStateStarted:
                    Tracing.TRACE(9, 4, "VideoRecorder::setRecordingState to RecordingStateStarted");
                    break;
                case RecordingStateErrorOccured:
                    Tracing.TRACEE(9, 4, "VideoRecorder::setRecordingState to RecordingStateErrorOccured");
                    break;
                case RecordingStateFinalizingStream:
                    Tracing.TRACE(9, 4, "VideoRecorder::setRecordingState to RecordingStateFinalizingStream");
                    break;
            }
        }

        notifyStateListeners();
    }

    public RecordingState getState() {
        if (state == null) state = RecordingState.RecordingStateNone;
        return state;
    }

    public void addStateListener(StateChangeListener listener) {
        if (stateListeners == null) {
            // Created lazily, so removeStateListener and notifyStateListeners must tolerate a null
            // set.
            stateListeners = new HashSet(10);
        }

        stateListeners.add(listener);
    }

    public void removeStateListener(StateChangeListener listener) {
        if (stateListeners != null) {
            stateListeners.remove(listener);
        }
    }

    /**
     * Listeners run on the caller's thread while the set is being iterated; a listener that adds
     * or removes listeners inside onStateChanged changes the HashSet mid-iteration, which its
     * iterator rejects with ConcurrentModificationException.
     */
    public void notifyStateListeners() {
        if (stateListeners != null) {
            Iterator iter = stateListeners.iterator();
            while (iter.hasNext()) {
                ((StateChangeListener) iter.next()).onStateChanged(this);
            }
        }
    }

    public void setFinishListener(RecordingFinishListener listener) {
        finishListener = listener;
    }

    /**
     * VideoRecorder::camera orientation related code
     *
     */
   private void applyDisplayOrientation() {
       // change camera orientation, this is allowed only when we are not recording
       if (camera != null && isIdle()) {

           if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "setting camera display orientation: " + displayOrientation);

           // A RuntimeException from the camera is logged, and the preview keeps its previous
           // rotation.
           try {
               camera.setDisplayOrientation(displayOrientation);
               // Clearing the cached sensor angle makes the next updateCameraOrientation read
               // CameraInfo again.
               cameraOrientation = -1;
           }
           catch (RuntimeException exc) {
               if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "change of camera orientation not successful...");
               exc.printStackTrace();
           }
       }
   }



   /**
    * Derives the preview and recording rotation from the current display rotation and the camera's
    * mounting angle, and pushes it to the camera only when it differs from displayOrientation.
    * While a recording is under way it changes nothing, so the orientation of a running file stays
    * fixed.
    */
   public void updateCameraOrientation(Context context) {

       if (Tracing.isClassEnabled(44) && Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::updateCameraOrientation (.)");

       if (isIdle()) {
           // from docs: CameraInfo.orientation
           // If the camera can be mounted in different orientations, such as a camera mounted on the
           // top of a phone, the orientation will be 0 and the camera's orientation may be changed using
           // setDisplayOrientation(int).
           //
           // If the camera cannot be mounted in different orientations, such as a camera built into the
           // body of a device or at the top of a laptop's screen, the orientation is specified as an offset
           // from natural orientation.

           // first differentiate activity orientation
           int newAVOrientation;
           int activityOrientation = 0;
           // Display.getRotation returns a Surface.ROTATION_* constant; the switch converts it to
           // degrees, and any other value leaves 0.
           int currentOrientation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

           switch (currentOrientation) {
               case Surface.ROTATION_90:
                   // landscape
                   activityOrientation = 90;
                   break;
               case Surface.ROTATION_180:
                   // portrait upside down
                   activityOrientation = 180;
                   break;
               case Surface.ROTATION_270:
                   // landscape inverted
                   activityOrientation = 270;
                   break;
               case Surface.ROTATION_0:
                   // portrait
                   activityOrientation = 0;
                   break;
           }

           if (Tracing.isClassEnabled(44) && Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "activity display orientation: " + activityOrientation);

           // now correct for AV capture orientation offset
           // "Camera should be rotated clockwise for providing all faces and images to the user in the same way."

           if (cameraOrientation == -1) {
               // CameraInfo is read only after the cache was cleared, which happens initially, in
               // the constructor, on a camera switch and after an applied orientation.
               Camera.CameraInfo info = new Camera.CameraInfo();
               Camera.getCameraInfo(cameraIndex, info);

               if (Tracing.isClassEnabled(44) && Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "CameraInfo.orientation for cameraId " + cameraIndex + " is " + info.orientation);

               cameraOrientation = info.orientation;
               frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
           }

           if (frontFacing) {
               // For a front camera the combined angle is mirrored. Example: sensor 270 and
               // display 0 give (360 - 270) % 360 = 90; sensor 270 and display 90 give (360 - 0) %
               // 360 = 0.
               newAVOrientation = (360 - ((cameraOrientation + activityOrientation) % 360)) % 360;
           } else {
               // For a back camera the display rotation is subtracted, with 360 added to keep the
               // value non-negative. Example: sensor 90 and display 0 give 90; sensor 90 and
               // display 270 give (90 - 270 + 360) % 360 = 180.
               newAVOrientation = (cameraOrientation - activityOrientation + 360) % 360;
           }

           if (Tracing.isClassEnabled(44) && Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "newAVOrientation derived is " + newAVOrientation);

           // Skipping equal values avoids a needless setDisplayOrientation call and keeps the
           // CameraInfo cache.
           if (newAVOrientation != displayOrientation) {

               if (Tracing.isClassEnabled(44) && Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "updating cam orientiation!");

               // we decided to change the camera's display orientation!
               displayOrientation = newAVOrientation;
               applyDisplayOrientation();
           }
       }
       else {
           if (Tracing.isClassEnabled(44) && Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "updating cam orientiation skipped - we are recording!");
       }

       if (Tracing.isClassEnabled(44) &&  Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::updateCameraOrientation () returns");
   }


   /**
    * VideoRecorder::enum VideoPreset related code
    *
    */
   private void verifyCurrentVideoPreset() {

      // Needed after every camera choice, because a preset valid on one camera may have no profile
      // on another. The fallback prefers 720P, otherwise QUALITY_HIGH, and is written back to
      // kVideoPreset so that getCurrentResolution, which reads the preference, stays in step with
      // the field.
      if (!CamcorderProfile.hasProfile(cameraIndex, videoPreset)) {

         // stored preset is not available for this camera

         if (CamcorderProfile.hasProfile(cameraIndex, CamcorderProfile.QUALITY_720P)) {
            videoPreset = CamcorderProfile.QUALITY_720P;
         }
         else {
            videoPreset = CamcorderProfile.QUALITY_HIGH;
         }

         if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "verifyCurrentVideoPreset () adjusted currentVideoPreset to " + videoPreset + " as old value is not available" );

         PoorMansPalmOS.PrefSetAppIntPreference("kVideoPreset", videoPreset);
      }
   }


   /**
    * Applies the current preset's CamcorderProfile to the MediaRecorder. It returns true only when
    * a camera is open, the state is idle, the profile exists and a MediaRecorder exists, so
    * outside startRecording it returns false and does nothing. setProfile must come after both
    * sources are set and before prepare; an IllegalStateException from a wrong order is caught and
    * gives false.
    */
   public boolean updatePreset() {

      boolean returnValue = false;

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::updatePreset ()");

      if (camera != null && isIdle()) {

          if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "testing CamcorderProfile.hasProfile (currentVideoDeviceIndex: " + cameraIndex + ", currentVideoPreset: " + videoPreset + ")" );

          if (CamcorderProfile.hasProfile(cameraIndex, videoPreset) && mediaRecorder != null) {
              try {
                  // CamcorderProfile.get shouldn't return null if hasProfile returns true
                  CamcorderProfile profile = CamcorderProfile.get(cameraIndex, videoPreset);

                  if (PoorMansPalmOS.PrefGetAppBooleanPreference("kVideoHighUpdateRate")) {
                      isHighUpdateRateEnabled();
                  }

                  mediaRecorder.setProfile(profile);

                  if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "profile set");
                  returnValue = true;
              }
              catch (IllegalStateException exc) {
                  if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "wrong state to set profile, no change...");
              }
          }
      }

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::updatePreset () returns " + returnValue);
      return returnValue;
   }


   /**
    * Preset quality values are kept as strings in the kVideoPresetValues resource array and parsed
    * with Integer.valueOf wherever they are compared.
    */
   private static String[] getVideoPresetValues(Context context) {
      return context.getResources().getStringArray(R.array.kVideoPresetValues);
   }

   /**
    * Returns the first position of videoPreset in kVideoPresetValues, or 2 when the value is not
    * listed.
    */
   private int findPresetIndex(int videoPreset, Context context) {
       int result = 2;

       String[] values = getVideoPresetValues(context);

       for (int ind = 0; ind < values.length; ++ind) {
           // The Integer from valueOf is unboxed for ==, so values are compared by number and not
           // by object identity.
           if (Integer.valueOf(values[ind]) == videoPreset) {
               result = ind;
               break;
           }
       }

       return result;
   }


   /**
    * Traces every CamcorderProfile quality known at the running SDK level, with format, codec, bit
    * rate, frame rate and size, or marks it unsupported; it does nothing unless
    * Tracing.isClassEnabled(9) holds.
    */
   private static void logCamcorderProfiles(int cameraId) {

       if (Tracing.isClassEnabled(9)) {
           Tracing.TRACE(9, 2, "CamcorderProfiles for cameraId " + cameraId);

           // values and valueNames are read with a shared index, so each replacement pair below
           // must keep the same length and the same order.
           Integer[] values = new Integer[] {
                   CamcorderProfile.QUALITY_LOW,
                   CamcorderProfile.QUALITY_HIGH,
                   CamcorderProfile.QUALITY_QCIF,
                   CamcorderProfile.QUALITY_CIF,
                   CamcorderProfile.QUALITY_480P,
                   CamcorderProfile.QUALITY_720P,
                   CamcorderProfile.QUALITY_1080P,
                   CamcorderProfile.QUALITY_TIME_LAPSE_LOW,
                   CamcorderProfile.QUALITY_TIME_LAPSE_HIGH,
                   CamcorderProfile.QUALITY_TIME_LAPSE_QCIF,
                   CamcorderProfile.QUALITY_TIME_LAPSE_CIF,
                   CamcorderProfile.QUALITY_TIME_LAPSE_480P,
                   CamcorderProfile.QUALITY_TIME_LAPSE_720P,
                   CamcorderProfile.QUALITY_TIME_LAPSE_1080P
           };

           String[] valueNames = new String[] {
                   "QUALITY_LOW",
                   "QUALITY_HIGH",
                   "QUALITY_QCIF",
                   "QUALITY_CIF",
                   "QUALITY_480P",
                   "QUALITY_720P",
                   "QUALITY_1080P",
                   "QUALITY_TIME_LAPSE_LOW",
                   "QUALITY_TIME_LAPSE_HIGH",
                   "QUALITY_TIME_LAPSE_QCIF",
                   "QUALITY_TIME_LAPSE_CIF",
                   "QUALITY_TIME_LAPSE_480P",
                   "QUALITY_TIME_LAPSE_720P",
                   "QUALITY_TIME_LAPSE_1080P"
           };

           // QUALITY_QVGA arrived with API 15, and the 2160P and high-speed qualities with API 21,
           // so the longer lists are swapped in only where those constants exist.
           if (Build.VERSION.SDK_INT >= 15) {
               values = new Integer[] {
                       CamcorderProfile.QUALITY_LOW,
                       CamcorderProfile.QUALITY_HIGH,
                       CamcorderProfile.QUALITY_QCIF,
                       CamcorderProfile.QUALITY_CIF,
                       CamcorderProfile.QUALITY_480P,
                       CamcorderProfile.QUALITY_720P,
                       CamcorderProfile.QUALITY_1080P,
                       CamcorderProfile.QUALITY_QVGA,
                       CamcorderProfile.QUALITY_TIME_LAPSE_LOW,
                       CamcorderProfile.QUALITY_TIME_LAPSE_HIGH,
                       CamcorderProfile.QUALITY_TIME_LAPSE_QCIF,
                       CamcorderProfile.QUALITY_TIME_LAPSE_CIF,
                       CamcorderProfile.QUALITY_TIME_LAPSE_480P,
                       CamcorderProfile.QUALITY_TIME_LAPSE_720P,
                       CamcorderProfile.QUALITY_TIME_LAPSE_1080P,
                       CamcorderProfile.QUALITY_TIME_LAPSE_QVGA
               };

               valueNames = new String[] {
                       "QUALITY_LOW",
                       "QUALITY_HIGH",
                       "QUALITY_QCIF",
                       "QUALITY_CIF",
                       "QUALITY_480P",
                       "QUALITY_720P",
                       "QUALITY_1080P",
                       "QUALITY_QVGA",
                       "QUALITY_TIME_LAPSE_LOW",
                       "QUALITY_TIME_LAPSE_HIGH",
                       "QUALITY_TIME_LAPSE_QCIF",
                       "QUALITY_TIME_LAPSE_CIF",
                       "QUALITY_TIME_LAPSE_480P",
                       "QUALITY_TIME_LAPSE_720P",
                       "QUALITY_TIME_LAPSE_1080P",
                       "QUALITY_TIME_LAPSE_QVGA"
               };
           }

           if (Build.VERSION.SDK_INT >= 21) {
               values = new Integer[] {
                       CamcorderProfile.QUALITY_LOW,
                       CamcorderProfile.QUALITY_HIGH,
                       CamcorderProfile.QUALITY_QCIF,
                       CamcorderProfile.QUALITY_CIF,
                       CamcorderProfile.QUALITY_480P,
                       CamcorderProfile.QUALITY_720P,
                       CamcorderProfile.QUALITY_1080P,
                       CamcorderProfile.QUALITY_QVGA,
                       CamcorderProfile.QUALITY_2160P,
                       CamcorderProfile.QUALITY_TIME_LAPSE_LOW,
                       CamcorderProfile.QUALITY_TIME_LAPSE_HIGH,
                       CamcorderProfile.QUALITY_TIME_LAPSE_QCIF,
                       CamcorderProfile.QUALITY_TIME_LAPSE_CIF,
                       CamcorderProfile.QUALITY_TIME_LAPSE_480P,
                       CamcorderProfile.QUALITY_TIME_LAPSE_720P,
                       CamcorderProfile.QUALITY_TIME_LAPSE_1080P,
                       CamcorderProfile.QUALITY_TIME_LAPSE_QVGA,
                       CamcorderProfile.QUALITY_TIME_LAPSE_2160P,
                       CamcorderProfile.QUALITY_HIGH_SPEED_LOW,
                       CamcorderProfile.QUALITY_HIGH_SPEED_HIGH,
                       CamcorderProfile.QUALITY_HIGH_SPEED_480P,
                       CamcorderProfile.QUALITY_HIGH_SPEED_720P,
                       CamcorderProfile.QUALITY_HIGH_SPEED_1080P,
                       CamcorderProfile.QUALITY_HIGH_SPEED_2160P
               };

               valueNames = new String[]{
                       "QUALITY_LOW",
                       "QUALITY_HIGH",
                       "QUALITY_QCIF",
                       "QUALITY_CIF",
                       "QUALITY_480P",
                       "QUALITY_720P",
                       "QUALITY_1080P",
                       "QUALITY_QVGA",
                       "QUALITY_2160P",
                       "QUALITY_TIME_LAPSE_LOW",
                       "QUALITY_TIME_LAPSE_HIGH",
                       "QUALITY_TIME_LAPSE_QCIF",
                       "QUALITY_TIME_LAPSE_CIF",
                       "QUALITY_TIME_LAPSE_480P",
                       "QUALITY_TIME_LAPSE_720P",
                       "QUALITY_TIME_LAPSE_1080P",
                       "QUALITY_TIME_LAPSE_QVGA",
                       "QUALITY_TIME_LAPSE_2160P",
                       "QUALITY_HIGH_SPEED_LOW",
                       "QUALITY_HIGH_SPEED_HIGH",
                       "QUALITY_HIGH_SPEED_480P",
                       "QUALITY_HIGH_SPEED_720P",
                       "QUALITY_HIGH_SPEED_1080P",
                       "QUALITY_HIGH_SPEED_2160P"
               };
           }

           for(int ind = 0; ind < values.length; ++ind) {

               Integer value = values[ind];
               // get is called only for qualities that hasProfile confirms; a null result despite
               // a positive check is logged as an error.
               if (CamcorderProfile.hasProfile(cameraId, value)) {
                   CamcorderProfile prof = CamcorderProfile.get(cameraId, value);

                   if (prof != null) {

                       String fileFormat = "UNKNOWN";
                       String videoCodec = "UNKNOWN";

                       // Format and codec codes missing from these switches are printed as
                       // UNKNOWN.
                       switch (prof.fileFormat) {
                           case MediaRecorder.OutputFormat.DEFAULT:
                               fileFormat = "DEFAULT";
                               break;
                           case MediaRecorder.OutputFormat.THREE_GPP:
                               fileFormat = "3GPP";
                               break;
                           case MediaRecorder.OutputFormat.MPEG_4:
                               fileFormat = "MPEG4";
                               break;
                           case MediaRecorder.OutputFormat.AMR_NB:
                               fileFormat = "AMR NB";
                               break;
                           case MediaRecorder.OutputFormat.AMR_WB:
                               fileFormat = "AMR WB";
                               break;
                           case MediaRecorder.OutputFormat.AAC_ADTS:
                               fileFormat = "AAC ADTS";
                               break;
                           case MediaRecorder.OutputFormat.WEBM:
                               fileFormat = "WEBM";
                               break;
                       }

                       switch (prof.videoCodec) {
                           case MediaRecorder.VideoEncoder.H263:
                               videoCodec = "H263";
                               break;
                           case MediaRecorder.VideoEncoder.H264:
                               videoCodec = "H264";
                               break;
                           case MediaRecorder.VideoEncoder.MPEG_4_SP:
                               videoCodec = "MPEG_4_SP";
                               break;
                           case MediaRecorder.VideoEncoder.VP8:
                               videoCodec = "VP8";
                               break;
                       }

                       Tracing.TRACE(9, 4, "profile " + valueNames[ind] + ": quality = " + prof.quality
                               + ", fileFormat = " + fileFormat + ", videoCodec = " + videoCodec + ", videoBitRate = " + prof.videoBitRate
                               + " bps, videoFrameRate = " + prof.videoFrameRate + " fps, videoFrameWidth = " + prof.videoFrameWidth
                               + ", videoFrameHeight = " + prof.videoFrameHeight);
                   }
                   else {
                       Log.e("ERROR", "unexpected quality");
                   }
               }
               else {
                   Tracing.TRACE(9, 4, "profile " + valueNames[ind] + ": quality = " + value + " not supported");
               }
           }

           Tracing.TRACE(9, 3, "end of list");
       }
   }

   /**
    * Maps a preset to a ResolutionType through GPSLibraryMedia, then steps it down while the
    * camera lacks a matching profile. The checks run top to bottom, so one call can drop several
    * levels: on a camera with 720P but neither 2160P nor 1080P, UltraHD becomes FullHD, then HD,
    * and stays HD. Below API 21, UltraHD is always reduced because QUALITY_2160P does not exist
    * there.
    */
   public GPSLibraryMedia.ResolutionType getResolution(int videoPreset) {

      GPSLibraryMedia.ResolutionType result;

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::resolution (., videoPreset: " + videoPreset + ")");

      result = GPSLibraryMedia.resolutionForQuality(videoPreset);

      if (Build.VERSION.SDK_INT >= 21) {
          if (result == GPSLibraryMedia.ResolutionType.ResolutionUltraHDVideo && !CamcorderProfile.hasProfile(cameraIndex, CamcorderProfile.QUALITY_2160P)) {
              if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "downgrading resolution to ResolutionFullHDVideo, QUALITY_2160P is not available");
              result = GPSLibraryMedia.ResolutionType.ResolutionFullHDVideo;
          }
      }
      else {
          if (result == GPSLibraryMedia.ResolutionType.ResolutionUltraHDVideo) {
              if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "downgrading resolution to ResolutionFullHDVideo, SDK version too low.");
              result = GPSLibraryMedia.ResolutionType.ResolutionFullHDVideo;
          }
      }

      if (result == GPSLibraryMedia.ResolutionType.ResolutionFullHDVideo && !CamcorderProfile.hasProfile(cameraIndex, CamcorderProfile.QUALITY_1080P)) {
         if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "downgrading resolution to ResolutionHDVideo, QUALITY_1080P is not available");
         result = GPSLibraryMedia.ResolutionType.ResolutionHDVideo;
      }
      if (result == GPSLibraryMedia.ResolutionType.ResolutionHDVideo && !CamcorderProfile.hasProfile(cameraIndex, CamcorderProfile.QUALITY_720P)) {
         if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "downgrading resolution to ResolutionSDVideo, QUALITY_720P is not available");
         result = GPSLibraryMedia.ResolutionType.ResolutionSDVideo;
      }

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::resolution () returns " + result);
      return result;
   }

   /**
    * Reads the persisted kVideoPreset and not the videoPreset field, so a new preset must be
    * written to preferences before this reflects it.
    */
   public GPSLibraryMedia.ResolutionType getCurrentResolution() {
      return getResolution(PoorMansPalmOS.PrefGetAppIntPreference("kVideoPreset"));
   }

   /**
    * Moves to the next listed preset whose effective resolution differs from the current one,
    * persists it, and reapplies the camera's preview parameters.
    */
   public boolean toggleResolution(Context context) {

      boolean returnValue = false;

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::toggleResolution ()");

      logCamcorderProfiles(cameraIndex);

      // A preset missing from the array is treated as index 2.
      int currentPresetIndex = findPresetIndex(videoPreset, context);
      GPSLibraryMedia.ResolutionType resolution = getResolution(videoPreset);
      boolean hasProfile = false;
      boolean resolutionChanges = false;

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "currentVideoPreset = " + videoPreset
              + ", currentPresetIndex = " + currentPresetIndex + ", currentResolution = " + resolution);

      String[] presetValues = getVideoPresetValues(context);

      int presetIndex = currentPresetIndex;

      do {
         // Indexes 2, 3, 4 and 5 form a ring: 5 wraps to 2 and every other index adds one.
         // Example: starting at 3, the loop tries 4, 5 and 2, and stops when it reaches 3 again.
         presetIndex = (presetIndex == 5) ? 2 : presetIndex + 1;

         hasProfile = CamcorderProfile.hasProfile(cameraIndex, Integer.valueOf(presetValues[presetIndex]));
         // Comparing effective resolutions from getResolution skips presets that this camera would
         // downgrade to the current resolution anyway, so a successful toggle changes the recorded
         // resolution.
         resolutionChanges = hasProfile && (getResolution(Integer.valueOf(presetValues[presetIndex])) != resolution);

         if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "hasProfile for currentVideoDeviceIndex = " + cameraIndex
                 + " is " + hasProfile + " and resolutionChanges = " + resolutionChanges);

         if (hasProfile && resolutionChanges) {
            videoPreset = Integer.valueOf(presetValues[presetIndex]);

            // Persisting first matters, because setCameraParameters reads the preset back through
            // getCurrentResolution, which uses the preference.
            PoorMansPalmOS.PrefSetAppIntPreference("kVideoPreset", videoPreset);

            if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "changed kVideoPreset to " + videoPreset);

            setCameraParameters();
            // The result is the one from updatePreset, which is false whenever no MediaRecorder
            // exists, even though the preset and the preference have already changed.
            returnValue = updatePreset();
            break;
         }
      } while (presetIndex != currentPresetIndex);

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::toggleResolution () returns " + returnValue);
      return returnValue;
   }


    /**
    * VideoRecorder::constructor and general facility
    *
    */
   public VideoRecorder(Context context) {

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "VideoRecorder created...");

      // The stored preset is used only if it appears in kVideoPresetValues; otherwise the last
      // array entry stays. verifyCurrentVideoPreset may still replace either choice for this
      // camera.
      int storedPresetValue = PoorMansPalmOS.PrefGetAppIntPreference("kVideoPreset");
      String[] presetValues = getVideoPresetValues(context);

      // default to the last preset, use the stored one only if it is a known value
      videoPreset = Integer.valueOf(presetValues[presetValues.length - 1]);

      // There is no break, so every entry is compared; a later match only assigns the same stored
      // value again.
      for (int ind = 0; ind < presetValues.length; ++ind) {
         if (Integer.valueOf(presetValues[ind]) == storedPresetValue) {
            videoPreset = storedPresetValue;
         }
      }

      // The camera is not opened here; connectToDevices must run before any preview, focus,
      // exposure or recording call can reach a camera.
      cameraIndex = PoorMansPalmOS.PrefGetAppIntPreference("kCaptureDeviceIndex");
      cameraOrientation = -1;

      audioSource = PoorMansPalmOS.PrefGetAppIntPreference("kCaptureAudioDeviceIndex");

      // The preset is checked against the stored camera before any profile is read from it.
      verifyCurrentVideoPreset();

      // Starting with focusSupported true makes the first connectToDevices try continuous focus.
      focusSupported = true;
      exposureLocked = false;
      stabilizerEnabled = PoorMansPalmOS.PrefGetAppBooleanPreference("kWantsVideoStabilizer");

      updateCameraOrientation(context);

   }

   /**
    * Allowed only while the state is exactly RecordingStateNone, not after an error, and when the
    * platform's highest audio source id covers both MIC and CAMCORDER.
    */
   public boolean canSwitchAudio() {
      return getState() == RecordingState.RecordingStateNone &&
              MediaRecorder.getAudioSourceMax() >= MediaRecorder.AudioSource.MIC &&
              MediaRecorder.getAudioSourceMax() >= MediaRecorder.AudioSource.CAMCORDER;
   }

   public boolean isMicrophoneAudioSource() {
      return audioSource == MediaRecorder.AudioSource.MIC;
   }

   public void switchAudio() {

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::switchAudio ()");

      if (canSwitchAudio()) {
         // Toggles between the microphone and the camcorder source, with DEFAULT treated as
         // camcorder, so the first switch from DEFAULT selects MIC. The new source takes effect at
         // the next startRecording.
         if (audioSource == MediaRecorder.AudioSource.CAMCORDER || audioSource == MediaRecorder.AudioSource.DEFAULT) {
            audioSource = MediaRecorder.AudioSource.MIC;
         } else {
            audioSource = MediaRecorder.AudioSource.CAMCORDER;
         }
      }

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::switchAudio () returns");
   }

   public boolean canSwitchVideo() {
      // Requires exactly RecordingStateNone and at least two cameras.
      return getState() == RecordingState.RecordingStateNone && Camera.getNumberOfCameras() > 1;
   }

   public boolean isFrontCamera() {
       // Reads CameraInfo on every call instead of using the cached frontFacing, so the answer is
       // current even before updateCameraOrientation has run.
       Camera.CameraInfo info = new Camera.CameraInfo();
       Camera.getCameraInfo(cameraIndex, info);
       return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
   }

   public void switchVideo(Context context) {

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::switchVideo ()");

      if (canSwitchVideo()) {
         // Cycles through camera ids in order; with two cameras, 0 goes to 1 and 1 goes back to 0.
         cameraIndex = (cameraIndex + 1) % Camera.getNumberOfCameras();
         cameraOrientation = -1;
         PoorMansPalmOS.PrefSetAppIntPreference("kCaptureDeviceIndex", cameraIndex);

         // The old camera must be released before Camera.open can take the new one, and the preset
         // is checked in between because supported profiles differ per camera.
         disconnectFromDevices();
         verifyCurrentVideoPreset();
         connectToDevices(context);

         // focusSupported is set to true so that continuousFocus is tried; that method then
         // overwrites it with the new camera's result.
         focusSupported = true;
         continuousFocus();									// we revert to auto again when switching cams

         exposureLocked = false;
         if (canSwitchExposure()) {
         	continuousExposureAtPoint(new float[] {0.5f, 0.5f});			// we set back exposure lock as well
         }

         updatePreset();

         // connectToDevices has already built a fresh VideoPreview, because releaseCamera cleared
         // the old one; this call binds whatever view exists to the new camera.
         if (previewLayer != null) {
             if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "switching preview layer to camera");
             previewLayer.switchToCamera(camera);
         }
      }

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::switchVideo () returns");
   }



   /**
   * VideoRecorder::camera tool facilities
   *
   */
   public boolean autoFocusAtPoint(float[] normalizedTouchPoint) {

      // Switches the camera to the highest-ranked fixed-style focus mode it supports, using the
      // order from getFixedFocusModes.
      boolean autoFocused = false;

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::autoFocusAtPoint ()");

      try {
          if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "requesting parameters from camera");

          // camera is used without a null check; with no open camera, the resulting
          // NullPointerException is caught below like any other camera failure.
          Camera.Parameters parameters = camera.getParameters();
          List<String> modes = parameters.getSupportedFocusModes();
          int bestIndex = -1;

          // Keeps the lowest list index among the supported modes. Example: a camera listing auto
          // and fixed but not infinity gets index 1 (auto) rather than index 2 (fixed).
          for (String mode : modes) {
              int idx = getFixedFocusModes().indexOf(mode);
              if (idx >= 0 && (bestIndex < 0 || idx < bestIndex)) {
                  bestIndex = idx;
              }
          }

          if (bestIndex >= 0) {
              String focusMode = (String)getFixedFocusModes().get(bestIndex);
              parameters.setFocusMode(focusMode);

              if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "setting " + focusMode + " focus mode for camera");

              camera.setParameters(parameters);
          }
          else {
              if (Tracing.isClassEnabled(9)) Tracing.TRACEW(9, 4, "cannot set fixed focus for camera");
          }

          focusSupported = bestIndex < 0;
      }
      catch (RuntimeException exc) {
          if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "setting camera focus mode threw exception");
          exc.printStackTrace();
      }

      autoFocused = !focusSupported;

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::autoFocusAtPoint () returns " + autoFocused);
      return autoFocused;
   }

   /**
    * Continuous modes in preference order: continuous video first, then extended depth of field.
    */
   private List getContinuousFocusModes() {
       if (continuousFocusModes == null) {
           continuousFocusModes = new ArrayList<>();
           continuousFocusModes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
           continuousFocusModes.add(Camera.Parameters.FOCUS_MODE_EDOF);
       }

       return continuousFocusModes;
   }

   /**
    * Fixed modes in preference order: infinity, then auto, then fixed.
    */
   private List getFixedFocusModes() {
       if (fixedFocusModes == null) {
           fixedFocusModes = new ArrayList<>();
           fixedFocusModes.add(Camera.Parameters.FOCUS_MODE_INFINITY);
           fixedFocusModes.add(Camera.Parameters.FOCUS_MODE_AUTO);
           fixedFocusModes.add(Camera.Parameters.FOCUS_MODE_FIXED);
       }

       return fixedFocusModes;
   }

   /**
    * Selects the best supported continuous focus mode and records in focusSupported whether one
    * was found. On a camera failure, focusSupported keeps its previous value and that value is
    * returned.
    */
   public boolean continuousFocus() {
      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::continuousFocus ()");

      try {
          if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "requesting parameters from camera");

          Camera.Parameters parameters = camera.getParameters();
          List<String> modes = parameters.getSupportedFocusModes();
          int bestIndex = -1;

          // Example: a camera listing both edof and continuous-video gets continuous-video,
          // because its list index 0 is lower.
          for (String mode : modes) {
              int idx = getContinuousFocusModes().indexOf(mode);
              if (idx >= 0 && (bestIndex < 0 || idx < bestIndex)) {
                  bestIndex = idx;
              }
          }

          if (bestIndex >= 0) {
              String focusMode = (String)getContinuousFocusModes().get(bestIndex);
              parameters.setFocusMode(focusMode);

              if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "setting " + focusMode + " focus mode for camera");

              camera.setParameters(parameters);
          }
          else {
              if (Tracing.isClassEnabled(9)) Tracing.TRACEW(9, 4, "cannot set continuous auto focus for camera");
          }

          focusSupported = bestIndex >= 0;
      }
      catch (RuntimeException exc) {
          if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "getting or setting camera focus mode threw exception");
          exc.printStackTrace();
      }

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::continuousFocus () returns " + focusSupported);
      return focusSupported;
   }

   /**
    * Re-applies whichever focus path focusSupported currently selects, passing the picture centre.
    */
   public boolean refocus() {
      if (focusSupported) {
         return autoFocusAtPoint(new float[] {0.5f, 0.5f} );
      }
      else {
         return continuousFocus();
      }
   }

   public boolean isFocusSupported() {
      return focusSupported;
   }

   /**
    * True only when the camera supports at least one continuous and at least one fixed mode from
    * the two lists, so both focus paths can be offered. A missing camera or a null mode list
    * raises a RuntimeException that is caught, giving false.
    */
   public boolean canSwitchAutofocus(Context context) {

      boolean supported = false;

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::canSwitchAutofocus (.)");

       try {
           if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "requesting parameters from camera");
           boolean continuousFocusSupported = false;
           boolean fixedFocusSupported = false;

           List<String> focusModes = camera.getParameters().getSupportedFocusModes();

           if (Tracing.isClassEnabled(9) && focusModes != null) {
               Tracing.TRACE(9, 2, "camera focus modes:");
               for (String mode : focusModes) {
                   Tracing.TRACE(9, 4, mode);
               }
               Tracing.TRACE(9, 3, "mode numbers: " + focusModes.size());
           }

           // contains accepts an Object, so entries of the raw lists can be checked against the
           // List<String> directly.
           for (Object mode : getContinuousFocusModes()) {
               if (focusModes.contains(mode)) {
                   continuousFocusSupported = true;
                   break;
               }
           }

           for (Object mode : getFixedFocusModes()) {
               if (focusModes.contains(mode)) {
                   fixedFocusSupported = true;
                   break;
               }
           }

           supported = fixedFocusSupported && continuousFocusSupported;
       }
       catch (RuntimeException exc) {
           if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "getting parameters threw exception");
           exc.printStackTrace();
       }

       if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::canSwitchAutofocus () returns " + supported);
       return supported;
   }


   /**
    * Sets the camera's auto exposure lock. exposureLocked becomes true only if setParameters
    * succeeded, and the cached flag is returned, so after a failure the earlier value is reported.
    */
   public boolean autoExposureAtPoint(float[] normalizedTouchPoint) {

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::autoExposureAtPoint ()");

      try {
         if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "requesting parameters from camera");
         Camera.Parameters parameters = camera.getParameters();
         parameters.setAutoExposureLock(true);

         if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "setting Auto Exposure Lock parameter for camera");
         camera.setParameters(parameters);

         exposureLocked = true;
      }
      catch (RuntimeException exc) {
         if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "getting or setting camera parameters threw exception");
         exc.printStackTrace();
      }

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::autoExposureAtPoint () returns " + exposureLocked);
      return exposureLocked;
   }


   /**
    * Clears the auto exposure lock and returns whether the cached flag now reads unlocked; after a
    * failure, that reflects the earlier state.
    */
   public boolean continuousExposureAtPoint(float[] normalizedTouchPoint) {

       boolean continuous = false;

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::continuousExposureAtPoint ()");

      try {
          if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "requesting parameters from camera");

          Camera.Parameters parameters = camera.getParameters();
          parameters.setAutoExposureLock(false);

          if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "unsetting Auto Exposure Lock parameter for camera");
          camera.setParameters(parameters);

          exposureLocked = false;
      }
      catch (RuntimeException exc) {
         if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "getting or setting camera parameters threw exception");
         exc.printStackTrace();
      }

      continuous = !exposureLocked;

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::continuousExposureAtPoint () returns " + continuous);
      return continuous;
   }

   /**
    * Reports Camera.Parameters.isAutoExposureLockSupported, or false if the parameters cannot be
    * read.
    */
   public boolean canSwitchExposure() {

      boolean switchable = false;

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::canSwitchExposure ()");

      try {
         if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "requesting parameters from camera");

         Camera.Parameters cameraParameters = camera.getParameters();

         switchable = cameraParameters.isAutoExposureLockSupported();
      }
      catch (RuntimeException exc) {
         if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "getting camera parameters threw exception");
         exc.printStackTrace();
      }

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::canSwitchExposure () returns " + switchable);
      return switchable;
   }

   /**
    * Asks the camera rather than the cached exposureLocked, so the two can differ after a failed
    * change.
    */
   public boolean isExposureLocked() {

      boolean locked = false;

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::isExposureLocked ()");

      try {
         if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "requesting parameters from camera");

         locked = camera.getParameters().getAutoExposureLock();
      }
      catch (RuntimeException exc) {
         if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "getting camera parameters threw exception");
         exc.printStackTrace();
      }

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::isExposureLocked () returns " + locked);
      return locked;
   }

   /**
    * The direction comes from the cached flag. Each branch returns its own meaning: true means
    * unlocked after the unlock branch, and locked after the lock branch.
    */
   public boolean toggleExposureLock() {
      return exposureLocked ?
            continuousExposureAtPoint(new float[] {0.5f, 0.5f}) : autoExposureAtPoint(new float[] {0.5f, 0.5f} );
   }


   /**
    * Stabilization is offered only on cameras that support it and are not front facing;
    * isFrontCamera reads CameraInfo for the current index.
    */
   public boolean canSwitchStabilizer() {

      boolean canSwitch = false;

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::canSwitchStabilizer ()");

      try {
         if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "requesting parameters from camera");

         canSwitch = camera.getParameters().isVideoStabilizationSupported() && !isFrontCamera();
      }
      catch (RuntimeException exc) {
         if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "getting camera parameters threw exception");
         exc.printStackTrace();
      }

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::canSwitchStabilizer () returns " + canSwitch);
      return canSwitch;
   }

   public boolean isStabilizerActive() {
      // Needs both camera support and the stored wish, and queries the camera on every call.
      return canSwitchStabilizer() && stabilizerEnabled;
   }

   public void toggleStabilizer() {
       // Flips and persists the wish only; no camera parameter is changed here.
       stabilizerEnabled = !stabilizerEnabled;
       PoorMansPalmOS.PrefSetAppBooleanPreference("kWantsVideoStabilizer", stabilizerEnabled);
   }


   /**
    * VideoRecorder::camera configuration related code
    *
    */
   private void setCameraParameters() {

      // Sets the preview size nearest to the current profile's frame size and, for HD and larger
      // resolutions, a device-specific cam_mode key, then writes all parameters in one
      // setParameters call. Any RuntimeException, including one from a missing camera, leaves the
      // camera's previous parameters in force.
      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::setCameraParameters ()");

      Camera.Parameters parameters;

      try {

         if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "requesting parameters from camera");
         parameters = camera.getParameters();

         // HD preview support on Samsung Galaxy devices
         if ((getCurrentResolution() == GPSLibraryMedia.ResolutionType.ResolutionHDVideo) ||
             (getCurrentResolution() == GPSLibraryMedia.ResolutionType.ResolutionFullHDVideo) ||
             (getCurrentResolution() == GPSLibraryMedia.ResolutionType.ResolutionUltraHDVideo)) {
             parameters.set("cam_mode", 1);
             if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "added Samsung Galaxy hack");
         }

         // getCurrentProfile uses the videoPreset field and falls back to QUALITY_HIGH.
         CamcorderProfile profile = getCurrentProfile();

         // pick the preview size closest to the profile's frame size, height first
         List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
         int bestWidth = 0, bestHeight = 0;

         if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "profile size is " + profile.videoFrameWidth + "x" + profile.videoFrameHeight);

         if (sizes != null) {
            for (Camera.Size size : sizes) {

               // A closer height always wins. Example: for a 1920x1080 profile and sizes 1280x720,
               // 1920x1080 and 1440x1080, the first gives difference 360 (better than 1080 from
               // the starting 0), the second gives 0 and is taken, and the third ties on height
               // but its width difference of 480 is not smaller, so it is ignored.
               if (Math.abs(size.height - profile.videoFrameHeight) < Math.abs(bestHeight - profile.videoFrameHeight)) {
                  bestWidth = size.width;
                  bestHeight = size.height;
                  if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "iterated preview size to " + bestWidth + "x" + bestHeight);
               }
               else if (size.height == bestHeight) {
                  if (Math.abs(size.width - profile.videoFrameWidth) < Math.abs(bestWidth - profile.videoFrameWidth)) {
                     bestWidth = size.width;
                     bestHeight = size.height;
                     if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "iterated preview size to " + bestWidth + "x" + bestHeight);
                  }
                  else {
                     if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "ignored preview size to " + bestWidth + "x" + bestHeight);
                  }
               }
               else {
                  if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "ignored preview size to " + bestWidth + "x" + bestHeight);
               }
            }
         }

         // Zero means no supported size was taken, for example when the list is null or empty; the
         // profile's own frame size is then requested.
         if (bestWidth == 0 || bestHeight == 0) {
            // could not find a proper size
            bestWidth = profile.videoFrameWidth;
            bestHeight = profile.videoFrameHeight;
            if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "no supported preview size found, using profile values " + bestWidth + "x" + bestHeight);
         }

         if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "setting preview size...");
         parameters.setPreviewSize(bestWidth, bestHeight);

         if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "setting parameters for camera");
         camera.setParameters(parameters);

      }
      catch (RuntimeException exc) {
         if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "getting or setting camera parameters threw exception");
         exc.printStackTrace();
      }

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::setCameraParameters () returns");
   }


   /**
    * VideoRecorder::connections methods
    *
    */
   public boolean connectToDevices(Context context) {

      // Opens the camera at cameraIndex and prepares the preview; if a camera is already open, it
      // does nothing and returns false. The steps run in order: open the camera, attach or rebind
      // the preview view, apply the rotation, set preview parameters, then choose a focus path.
      // Any exception leaves success false and the state untouched; on success the state becomes
      // RecordingStateNone, which notifies the listeners.
      boolean success = false;

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::connectToDevices ()");

      if (camera == null) {

         try {
            if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "opening camera #" + cameraIndex);
            camera = Camera.open(cameraIndex);

            if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "camera opened...");


             // After a disconnect previewLayer is null, so a new VideoPreview is built; a view
             // that is still held is rebound to the new camera.
             if (previewLayer == null) {
              previewLayer = new VideoPreview(context, camera);
            }
            else {
               previewLayer.switchToCamera(camera);
            }

            applyDisplayOrientation();
            setCameraParameters();

            // focusSupported comes from the last focus call, or is true after the constructor or
            // switchVideo.
            if (focusSupported) {
               continuousFocus();
            }
            else {
               autoFocusAtPoint(new float[] {0.5f, 0.5f} );
            }

            success = true;
         }
         catch (Exception exc) {
            exc.printStackTrace();

            if (Tracing.isClassEnabled(9)) Tracing.TRACEW(9, 4, "opening camera #"  + cameraIndex + " failed");
         }

         if (success) {
            setState(RecordingState.RecordingStateNone);
         }
      }

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::connectToDevices () returns " + success);
      return success;
   }

   public void disconnectFromDevices() {

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::disconnectFromDevices ()");
      // Only the camera is released here; the MediaRecorder is released through stopRecording or
      // the error listener.
      releaseCamera();
      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::disconnectFromDevices () returns");
   }


   /**
    * VideoRecorder::deallocation
    *
    */

   private void releaseMediaRecorder(){

      // Resets and releases the MediaRecorder, then relocks the camera so this process can use it
      // again for preview and the next recording; the lock relies on the camera still being open.
      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::releaseMediaRecorder ()");

      if (mediaRecorder != null) {
         mediaRecorder.reset(); // clear recorder configuration
         mediaRecorder.release(); // release the recorder object
         Tracing.TRACE(9, 4, "mediaRecorder released...");

         // With the field null, updatePreset makes no changes again until the next startRecording.
         mediaRecorder = null;
         Tracing.TRACE(9, 4, "locking camera...");
         camera.lock(); // lock camera for later use
      }

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::releaseMediaRecorder () returns");
   }

   private void releaseCamera(){

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::releaseCamera ()");

      if (camera != null) {

          if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "releasing camera...");

         try {
            camera.setPreviewTexture(null); // cancel any preview display
         } catch (IOException io) {
            io.printStackTrace();
         }

         camera.release();        // release the camera for other applications
         camera = null;
         // The preview view is tied to the released camera, so it is dropped as well, and the next
         // connectToDevices creates a new one.
         previewLayer = null;

         if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "camera released...");
      }

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::releaseCamera () returns");
   }

   /**
    * Finalization runs at an unspecified time, if at all, so this path alone does not release the
    * camera promptly.
    */
   @Override
   public void finalize() throws Throwable {

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::finalize ()");
      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "VideoRecorder is @" + hashCode() + "...");

      releaseResources();
      disconnectFromDevices();

      super.finalize();

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::finalize () returns");
   }


    /**
    * VideoRecorder::preview layer
    *
    */
   public VideoPreview usePreviewLayer(Context context) {

      // Returns the current preview view made visible, or null if no camera could be opened. A
      // view that already has a parent is still returned and only logged; the caller must detach
      // it first, because ViewGroup.addView rejects a child that already has a parent.
      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::usePreviewLayer (.)");

      if (previewLayer != null) {

         if (previewLayer.getParent() != null) {
             if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "preview layer used elsewhere already");

            Log.e("Video", "preview layer used elsewhere already");
         }

         previewLayer.setVisibility(View.VISIBLE);
      }
      else {

          if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "no previewLayer available, most probably an issue with camera not available");
      }

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::usePreviewLayer () returns");
      return previewLayer;
   }

   public void returnPreviewLayer(Context context) {

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::returnPreviewLayer ()");

      // Called when a screen hands the view back; the full disconnect and reconnect replaces the
      // view and reopens the camera, which also reapplies rotation, preview size and focus.
      if (previewLayer != null) {

         previewReturned = true;

         if (previewLayer.getParent() != null) {
            // we should avoid this, but we check anyways
             if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "missing removal from view ahead of preview layer removal");
             Log.e("Video", "missing removal from view ahead of preview layer removal");
         }

         if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "create everything again, especially the old preview layer is destroyed when returned");

         // the preview layer is destroyed on leave, so disconnect and connect again to recreate a useful one

         disconnectFromDevices();
         connectToDevices(context);

      }

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::returnPreviewLayer () returns");
   }


    /**
    * VideoRecorder::capture destination (purge)
    *
    */
   private void purgeCaptureMovieFile() {

      // Deletes the current output file after a failed recording and clears the path; the result
      // of File.delete is ignored, so a file that is already gone is not treated as an error.
      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::purgeCaptureMovieFile ()");

      if (outputFilePath != null) {

         File file = new File(outputFilePath);

         //noinspection ResultOfMethodCallIgnored
         file.delete();
         outputFilePath = null;
      }

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::purgeCaptureMovieFile () returns");
   }



    /**
    * VideoRecorder::recording related properties
    *
    */
    public CamcorderProfile getCurrentProfile() {
        // Falls back to QUALITY_HIGH when the chosen preset has no profile on this camera;
        // getRecordingTimeLeft and setCameraParameters read fields from the returned profile.
        if (CamcorderProfile.hasProfile(cameraIndex, videoPreset)) {
            return CamcorderProfile.get(cameraIndex, videoPreset);
        }
        else {
            return CamcorderProfile.get(cameraIndex, CamcorderProfile.QUALITY_HIGH);
        }
    }

    public long getRecordingTimeLeft(out_boolean poorSpaceOnDevice) {

        CamcorderProfile currentVideoProfile = getCurrentProfile();

        long usableSpace = PoorMansPalmOS.getVideoUsableSpace();
        // Free bytes are divided by bytes per second, and 80 percent of the result is kept.
        // Example: bit rates 12,000,000 + 128,000 give 1,516,000 bytes per second; 1,516,000,000
        // free bytes give 1000 s, then 1000 * 4 / 5 = 800 seconds.
        long recordingTimeLeft = usableSpace / ((currentVideoProfile.videoBitRate + currentVideoProfile.audioBitRate)/8) * 4 / 5;

        if (poorSpaceOnDevice != null) {
            // 50 * 1024 * 1024 = 52,428,800 bytes, which fits in an int without overflow.
            poorSpaceOnDevice.value = usableSpace < 50 * 1024 * 1024;
        }

        return recordingTimeLeft;
    }

   /**
    * Reads the field directly instead of through getState, so a null state, before the first
    * setState, does not count as idle.
    */
   public boolean isIdle() {
      return state == RecordingState.RecordingStateNone  || state == RecordingState.RecordingStateErrorOccured;
   }


    /**
    * VideoRecorder::recording related methods
    *
    */
   private Uri createNewCaptureMovieFile() {

      // Builds a fresh path in the first video directory and stores it in outputFilePath. It
      // returns null only when the directory cannot be created, and in that case outputFilePath is
      // left unchanged.
      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::createNewCaptureMovieFile ()");

      File directory = new File(PoorMansPalmOS.getFirstVideoDir());

      if (!directory.exists()) {
         if (!directory.mkdirs()) {
            Log.e("Video", "failed to create directory");
            return null;
         }
      }

      String baseName = "";

      // Keeps only characters valid in Java identifiers, dropping spaces and punctuation; an app
      // name of "My App!" gives "MyApp".
      for (int ind = 0; ind < Defines.appName.length(); ++ind) {
         Character ch = Defines.appName.charAt(ind);
         if (Character.isJavaIdentifierPart(ch)) {
            baseName += ch;
         }
      }

      // Local date and time to the second, each part preceded by a dash, so the file names sort by
      // start time.
      SimpleDateFormat sdf = new SimpleDateFormat("-yyyyMMdd-HHmmss");
      String dateAppendix = sdf.format(new Date());

      outputFilePath = directory.getPath() + File.separator + baseName + dateAppendix + ".mp4";

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::createNewCaptureMovieFile () returns " + outputFilePath);
      return Uri.fromFile(new File(outputFilePath));
   }

   /**
    * Starts a recording to a new MP4 when the state is idle and a camera is open, and returns true
    * only if MediaRecorder.start succeeded. The calls follow the order the platform requires:
    * unlock and attach the camera, set the audio and video sources, set the profile through
    * updatePreset, set the output file and orientation hint, prepare, then start. The state
    * becomes RecordingStateStarted only 500 ms later, through onRecordingStarted.
    */
   public boolean startRecording(String multiCamID, boolean loop, Context context) {

      boolean returnValue = false;

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::startRecordingWithMultiCamID (multiCamID: " + multiCamID + ", .)");

       // The application context outlives the calling screen and is kept for the error callback,
       // which can fire at any later time.
       final Context appContext = context.getApplicationContext();

       if (isIdle() && camera != null) {

           createNewCaptureMovieFile();

           mediaRecorder = new MediaRecorder();
           isRecording = false;

           if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "mediaRecorder created...");
           if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "unlocking camera...");

           // Unlock and set camera to MediaRecorder
           try {
               // Unlocking hands the camera to the media recorder; a failure is only logged, and
               // the setup continues.
               camera.unlock();
           }
           catch (RuntimeException exc) {
               if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "unlock failed!");

               exc.printStackTrace();
           }

           if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "setting camera for mediaRecorder");
           mediaRecorder.setCamera(camera);

           // Set sources
           mediaRecorder.setAudioSource(audioSource);
           mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

           // setProfile also sets the output format, which must precede setOutputFile, so this
           // call has to stay between the sources and the output file.
           updatePreset(); // sets quality (key values)
           mediaRecorder.setOutputFile(outputFilePath);

           if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "mediaRecorder configured...");

           // Prepare configured MediaRecorder
           try {
               // The orientation hint must be set before prepare; it stores displayOrientation as
               // a rotation tag in the file rather than rotating the frames.
               mediaRecorder.setOrientationHint(displayOrientation);
               mediaRecorder.prepare();

               if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "mediaRecorder prepared...");

               //setting error listener
               mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                   @Override
                   public void onError(MediaRecorder mediaRecorder, int what, int extra) {

                       if (Tracing.isClassEnabled(9)) {
                           String whatStr = String.valueOf(what);
                           // Codes not listed here are printed as their number.
                           switch (what) {
                               case MediaRecorder.MEDIA_ERROR_SERVER_DIED:
                                   whatStr = "MEDIA_ERROR_SERVER_DIED";
                                   break;

                               case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
                                   whatStr = "MEDIA_RECORDER_ERROR_UNKNOWN";
                                   break;
                               case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                                   whatStr = "MEDIA_RECORDER_INFO_MAX_DURATION_REACHED";
                                   break;

                               case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                                   whatStr = "MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED";
                                   break;
                           }

                           String extraStr = String.valueOf(extra);

                           switch (extra)
                           {
                               case MediaPlayer.MEDIA_ERROR_IO:
                                   extraStr = "MEDIA_ERROR_IO";
                                   break;
                               case MediaPlayer.MEDIA_ERROR_MALFORMED:
                                   extraStr = "MEDIA_ERROR_MALFORMED";
                                   break;
                               default:
                                   break;
                           }

                           if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "MediaRecorder.OnErrorListener::onError (., what: " + whatStr + ", extra: " + extraStr + ")");
                       }

                       isRecording = false;
                       releaseMediaRecorder();
                       // true here is the withError flag of onRecordingFinished.
                       onRecordingFinished(true, appContext);
                   }
               });

               // Start recording
               try {
                   // A start failure releases the recorder at once and leaves isRecording false,
                   // so the method returns false and the delayed onRecordingStarted leaves the
                   // state alone.
                   mediaRecorder.start();
                   isRecording = true;

                   if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "mediaRecorder started...");
               }
               catch (RuntimeException exc) {

                   if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "starting mediaRecorder failed!");

                   exc.printStackTrace();
                   releaseMediaRecorder();
               }

               // storing recording start time
               recordingStartTime = PoorMansPalmOS.TimGetSeconds();
               returnValue = isRecording;

               // report the started state with a delay
               MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
                   @Override
                   public void execute() {
                       onRecordingStarted();
                   }
               }, 500L);

               returnValue = isRecording;
           }
           catch (IllegalStateException exc) {
               exc.printStackTrace();
               releaseMediaRecorder();

               Dialog.show(9064, Defines.appName, exc.getLocalizedMessage());
           }
           catch (IOException exc) {
               exc.printStackTrace();
               releaseMediaRecorder();
               Dialog.show(9064, Defines.appName, exc.getLocalizedMessage());
           }
      }

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::startRecordingWithMultiCamID () returns " + returnValue);
      return returnValue;
   }

    public boolean isLoopModeSupported() {
        // Returns false in every case; when Defines.supportsExport is set, it also logs that loop
        // mode is unavailable.
        if (Defines.supportsExport) {
            Log.e("ERROR", "loop mode not supported for Android currently!");
        }
        return false;
    }

   public void saveRecording() {

      if (Defines.supportsExport) {

          if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::saveRecording ()");

          // isLoopModeSupported is false, so whenever supportsExport is set the else branch runs
          // and only logs.
          if (isLoopModeSupported()) {
              Log.e("ERROR", "loop mode not supported for Android currently!");
          }
          else {
              Log.e("ERROR", "VideoRecorder::saveRecording called while not looping!");

              // should NOT happen
              if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "not looping, inconsistency!");
          }

          if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::saveRecording () returns");

      }
   }

   /**
    * Acts only when the confirmed state is RecordingStateStarted. isRecording is cleared before
    * stop, so the flag is false even if stop throws a RuntimeException, for example when no data
    * was captured; that exception is logged. The recorder is then released and the camera
    * relocked, and 500 ms later onRecordingFinished reports success.
    */
   public void stopRecording(final Context context) {
      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::stopRecording ()");

      if (state == RecordingState.RecordingStateStarted) {

          if (isRecording) {
              try {
                  if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "stopping media recorder...");

                  isRecording = false;
                  mediaRecorder.stop();

                  if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "mediaRecorder stopped");
              }
              catch (RuntimeException exc) {

                  if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "mediaRecorder stopping failed!");

                  exc.printStackTrace();
              }
          }
          else {
              if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "mediaRecorder stopped already");
          }

          releaseMediaRecorder();

          // Until this task runs, the state stays Started, so isIdle is false and orientation and
          // preset updates are still refused.
          MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
              @Override
              public void execute() {
                  onRecordingFinished(false, context);
              }
          }, 500L);
      }

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::stopRecordingForIndex:atTicks: () returns");
   }

   /**
    * Reports Started only if the recording is still live after the delay, so a start that failed
    * or has already hit an error does not overwrite the state.
    */
   private void onRecordingStarted() {

       if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::captureOutput:didStartRecordingToOutputFileAtURL:: (., ., .)");

       if (isRecording) {
           setState(RecordingState.RecordingStateStarted);
       }

       if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::captureOutput:didStartRecordingToOutputFileAtURL:: () returns");
   }

   /**
    * On success, sets RecordingStateNone, tells the finish listener true, announces the file to
    * the gallery through MovieFile, and forgets the path while keeping the file. On error, sets
    * RecordingStateErrorOccured, tells the listener false and deletes the file. State listeners
    * always see the new state before the finish listener runs.
    */
   private void onRecordingFinished(boolean withError, Context context) {

       if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::captureOutput:didFinishRecordingToOutputFileAtURL::: (., ., ., .)");

      if (!withError) {

          setState(RecordingState.RecordingStateNone);

         if (finishListener != null) {
            finishListener.onFinished(true);
         }

          // outputFilePath is still set at this point, so this call must stay before the path is
          // cleared below.
          MovieFile.notifyGalleryOnFileAddition(context, outputFilePath);

          if (Defines.supportsExperimental) {
          }

         outputFilePath = null;
      }
      else {
          setState(RecordingState.RecordingStateErrorOccured);


         if (finishListener != null) {
            finishListener.onFinished(false);
         }

         purgeCaptureMovieFile();
      }

      if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::captureOutput:didFinishRecordingToOutputFileAtURL::: () returns");
   }

   private void releaseResources() {
	   // nothing to do for now...
   }

    private boolean isHighUpdateRateEnabled() {
        // Option for later!
        return false;
    }

}
