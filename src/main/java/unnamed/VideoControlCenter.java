/*
 * Couples lap timing to video capture through a four-state machine, driving the internal
 * VideoRecorder and external cameras reached through MultiCamMaster. setVideoSelection arms or
 * disarms the machine through setAutostart, and updateVideoRecorder creates or drops the recorder
 * to match the current state and selection. The lap callbacks onLapStarted, onLapFinished,
 * onLapFinishedAndRestarted and onLapInterrupted start and stop the cameras, then link the files
 * to laps through addVideoLinks, using lapStartTicks as the sync origin. Every state change posts
 * a notification, and the lowMemoryStop flag set by onLowMemory blocks new starts until a
 * notification clears it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_boolean;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.LapTimerApplication;
import com.obrivik.laptimer.activities.sportchrono.SportChronoActivity;
import com.obrivik.laptimer.activities.sportchrono.VideoActivity;

import java.io.File;

public class VideoControlCenter implements MultiCamMaster.MultiCamListener, GPSNotificationCenter.GPSNotificationListener {
    /**
     * Inactive means video is off, and Ready means armed and waiting for a lap start. The two
     * recording states differ only by the triggered flag passed when recording began, and later
     * lap events behave differently for each.
     */
    public enum VideoControlState {
        VideoControlInactive,
        VideoControlReady,
        VideoControlRecording,
        VideoControlRecordingManually

    }

    public static boolean usesExternalCamera(VideoSelection selection) {
        return selection == VideoSelection.VideoSelectionBoth || selection == VideoSelection.VideoSelectionExternal;
    }

    public static boolean usesInternalCamera(VideoSelection selection) {
        return selection == VideoSelection.VideoSelectionBoth || selection == VideoSelection.VideoSelectionInternal;
    }

    /**
     * Changed only through setState, so every change is traced and announced to notification
     * listeners.
     */
    private VideoControlState videoState;
    private VideoSelection videoSelection = VideoSelection.VideoSelectionNone;
    /**
     * Timer ticks taken when recording starts, used as the origin for the sync points computed in
     * addVideoLinks.
     */
    private long lapStartTicks;
    /**
     * Non-null only while the state is not Inactive and the selection includes the internal
     * camera; updateVideoRecorder owns its creation and teardown.
     */
    public VideoRecorder videoRecorder;
    /**
     * Kept so the same listener instance can be removed from the recorder when it is dropped.
     */
    private VideoRecorder.StateChangeListener recordingStateListener;
    /**
     * Set by onLowMemory and cleared in onEvent. While set, onLapStarted starts nothing and
     * getRemainingRecordingTime does not stop again.
     */
    private boolean lowMemoryStop;

    private SportChronoActivity videoController;

    public VideoControlCenter() {
        setState(VideoControlState.VideoControlInactive);
        // Subscribes for the notification whose bit onEvent tests; finalize removes this
        // subscription.
        GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(8796093022208L, this);
    }

    /**
     * Posting happens only on an actual change, so setting the same state twice sends no
     * notification.
     */
    private void setState(VideoControlState state) {
        if (videoState != state) {
            videoState = state;
            GPSNotificationCenter.sharedNotificationCenter().postNotifications(1048576L);
            switch (videoState) {
                case VideoControlInactive:
                    if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "state set to VideoControlInactive");
                    break;
                case VideoControlReady:
                    if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "state set to VideoControlReady");
                    break;
                case VideoControlRecording:
                    if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "state set to VideoControlRecording");
                    break;
                case VideoControlRecordingManually:
                    if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "state set to VideoControlRecordingManually");

                    break;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "finalized VideoControlCenter...");
        GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(8796093022208L, this);
        super.finalize();
    }

    /**
     * The mask tested here equals the constant registered in the constructor, so that notification
     * re-enables recording after a low-memory stop.
     */
    @Override
    public void onEvent(long aNum, Object aNotification) {
        if ((aNum & 0x80000000000L) != 0) {
            lowMemoryStop = false;
        }
    }

    /**
     * Returns whether the selection differs from the previous one, computed before it is
     * overwritten. In the non-None branch the selection is stored before setAutostart so the
     * recorder setup sees the new cameras. In the None branch setAutostart runs first, so the
     * external-camera cooldown still sees the old selection. None never uses the external camera,
     * so it always closes all satellite connections.
     */
    public boolean setVideoSelection(VideoSelection newVideoSelection, Context context) {
        boolean changed = false;

        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoControlCenter::setVideoSelection (newVideoSelection = " + newVideoSelection + ")");

        if (videoSelection != newVideoSelection) {
            changed = true;
        }

        if (newVideoSelection != VideoSelection.VideoSelectionNone) {
            if (Defines.supportsSnapshots) {
                if (usesExternalCamera(newVideoSelection)) {
                    MultiCamMaster.getInstance(context).setConnectionMode(MultiCamMaster.ConnectionMode.SatellitesConnectionTryToConnect);
                }
                else {
                    MultiCamMaster.getInstance(context).setConnectionMode(MultiCamMaster.ConnectionMode.SatellitesConnectionCloseAll);
                }
            }

            videoSelection = newVideoSelection;
            setAutostart(true, context);
        }
        else {
            setAutostart(false, context);

            if (Defines.supportsSnapshots) {
                if (usesExternalCamera(newVideoSelection)) {
                    MultiCamMaster.getInstance(context).setConnectionMode(MultiCamMaster.ConnectionMode.SatellitesConnectionTryToConnect);
                }
                else {
                    MultiCamMaster.getInstance(context).setConnectionMode(MultiCamMaster.ConnectionMode.SatellitesConnectionCloseAll);
                }
            }

            videoSelection = newVideoSelection;
        }

        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoControlCenter::setVideoSelection () returns " + changed);

        return changed;
    }

    public VideoSelection getVideoSelection() {
        return videoSelection != null ? videoSelection : VideoSelection.VideoSelectionNone;
    }

    public boolean isRecording() {
        return videoState == VideoControlState.VideoControlRecordingManually || videoState == VideoControlState.VideoControlRecording;

    }

    /**
     * Ready gives true and Inactive gives false. Either recording state logs an error and falls
     * through to false.
     */
    public boolean isAutostart() {
        boolean result = false;

        switch (videoState) {
            case VideoControlInactive:
                return false;
            case VideoControlReady:
                return true;
            default:
                Log.e("Video", "unexpected state in isAutostart");
                break;
        }

        return result;
    }

    /**
     * True only when the loop-mode preference is non-zero and the state is Ready. It becomes false
     * when external cameras are selected and at least one satellite is counted.
     */
    public boolean isLoopAutostart(Context context) {
        if (Defines.supportsExport) {
            boolean result = PoorMansPalmOS.PrefGetAppIntPreference("kLoopMode") != 0 && videoState == VideoControlState.VideoControlReady;
            if (Defines.supportsSnapshots && result && usesExternalCamera(videoSelection)) {
                if (MultiCamMaster.getInstance(context).countSatellites(context) > 0) {
                    result = false;
                }
            }
            return result;
        }
        else return false;
    }

    public boolean isLoopingManually() {
        return videoState == VideoControlState.VideoControlRecordingManually && videoRecorder.isLoopModeSupported();
    }

    /**
     * Acts only on the transitions Inactive to Ready and Ready to Inactive. Calls made while
     * recording leave everything unchanged. setState must run before updateVideoRecorder, because
     * that method decides from videoState whether a recorder is needed.
     */
    private void setAutostart(boolean autostart, Context context) {

        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoControlCenter::setAutostart (autostart = " + autostart + ")");

        if (autostart && videoState == VideoControlState.VideoControlInactive) {
            setState(VideoControlState.VideoControlReady);
            updateVideoRecorder(context);
            if (Defines.supportsSnapshots && usesExternalCamera(videoSelection)) {
                MultiCamMaster.getInstance(context).addListener(this);
                MultiCamMaster.getInstance(context).prepareCamera();
            }
        }
        else if (!autostart && videoState == VideoControlState.VideoControlReady) {
            setState(VideoControlState.VideoControlInactive);
            updateVideoRecorder(context);
            if (Defines.supportsSnapshots && usesExternalCamera(videoSelection)) {
                MultiCamMaster.getInstance(context).cooldownCamera();
                MultiCamMaster.getInstance(context).removeListener(this);
            }
        }
        else {
            if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "state is unchanged - most probably matching already");
        }

        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoControlCenter::setAutostart () returns");

    }

    /**
     * The new controller is also passed as the context for creating a recorder. Nothing runs when
     * the same controller is set again.
     */
    public void setVideoController(SportChronoActivity newVideoController) {
        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoControlCenter::setVideoController (newVideoController: " + newVideoController + ")");

        if (newVideoController != videoController) {
            videoController = newVideoController;
            updateVideoRecorder(videoController);
        }

        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoControlCenter::setVideoController () returns");
    }

    /**
     * Only orients the preview while idle with a recorder present; during recording the call is
     * ignored.
     */
    public void showPreview(Activity activity) {
        if (activity != null && !isRecording() && videoRecorder != null) {
            videoRecorder.updateCameraOrientation(activity);
        }
    }

    /**
     * Keeps videoRecorder in step with state and selection. A recorder is needed only when the
     * state is not Inactive and the internal camera is selected. For example, Ready with
     * VideoSelectionExternal needs none, so an existing recorder is torn down. An existing
     * recorder is reused rather than recreated.
     */
    private void updateVideoRecorder(Context context) {
        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoControlCenter::updateVideoRecorder (.)");

        boolean needsVideoRecorder = videoState != VideoControlState.VideoControlInactive;

        if (needsVideoRecorder) {
            if (usesInternalCamera(videoSelection)) {
                if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "we need a VideoRecorder for preview or recording internal cam");
            }
            else {
                if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "no VideoRecorder needed, assume we use external cam only...");
                needsVideoRecorder = false;
            }
        }
        else {
            if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "no VideoRecorder needed, video inactive");
        }

        if (needsVideoRecorder) {
            if (videoRecorder == null) {
                videoRecorder = new VideoRecorder(context);
                if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "created VideoRecorder @" + videoRecorder.hashCode() + "...");

                // When a capture ends, a successful capture still in a recording state shows the
                // video-links dialog. A manual recording also stops lapping, because the capture
                // ended on its own.
                videoRecorder.setFinishListener(new VideoRecorder.RecordingFinishListener() {

                    @Override
                    public void onFinished(boolean successful) {
                        boolean updateVideoLinks = false;

                        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoControlCenter::videoCaptureFinishedSuccessfully:withError: (successful: " + successful + ")");

                        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "state = " + (videoState == VideoControlState.VideoControlRecordingManually ? "VideoControlRecordingManually" : (videoState == VideoControlState.VideoControlRecording ? "VideoControlRecording" : "VideoControl*")));

                        if (successful && isRecording()) {
                            updateVideoLinks = true;
                        }

                        if (videoState == VideoControlState.VideoControlRecordingManually) {
                            LapTimerApplication.getSportChronoState().stopLapping(context);
                        }

                        if (updateVideoLinks) {
                            Dialog.show(9064, Defines.appName, String.valueOf(0));
                        }

                        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoControlCenter::videoCaptureFinishedSuccessfully:withError: () returns");
                    }
                });

                // On every recorder state change this refreshes the controller's status buttons.
                // Only the error state produces user-visible feedback, in the form of a dialog.
                recordingStateListener = new VideoRecorder.StateChangeListener() {
                    @Override
                    public void onStateChanged(VideoRecorder aRecorder) {
                        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoControlCenter::recordingStateChanged (.)");


                        if (videoController != null) {
                            videoController.updateStatusButtons(null);
                        }
                        switch (videoRecorder.getState()) {
                            case RecordingStateNone:
                                if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "state is RecordingStateNone");
                                break;
                            case RecordingStateStarted:
                                if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "state is RecordingStateStarted");
                                break;
                            case RecordingStateFinalizingStream:
                                if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "VideoRecorder available already...");
                                if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "state is RecordingStateFinalizingStream");
                                break;
                            case RecordingStateErrorOccured:
                                if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "state is RecordingStateErrorOccured");

                                Dialog.show(9010);
                                break;
                        }

                        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoControlCenter::recordingStateChanged () returns");
                    }
                };

                // The listener is registered before connecting, so state changes raised during
                // connection are not missed.
                videoRecorder.addStateListener(recordingStateListener);
                videoRecorder.connectToDevices(context);
            }
            else {
                if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "VideoRecorder available already...");
            }
        }
        else {
            // Teardown mirrors creation: remove the listener, disconnect, then drop the reference
            // so a later call builds a fresh recorder.
            if (videoRecorder != null) {
                if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "removing VideoRecorder @" + videoRecorder.hashCode() + "...");
                videoRecorder.removeStateListener(recordingStateListener);
                videoRecorder.disconnectFromDevices();
                videoRecorder = null;
            }
            else {
                if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "no VideoRecorder already...");
            }
        }

        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoControlCenter::updateVideoRecorder () returns");
    }

    /**
     * Setting the flag first keeps getRemainingRecordingTime from stopping again and onLapStarted
     * from restarting until the clearing notification arrives.
     */
    public void onLowMemory() {
        lowMemoryStop = true;
        if (videoController != null) {
            videoController.onStatusValue("Low memory, video recording stopped / disabled! Please free up space and return.", VideoActivity.maxDuration);
        }
        else {
            Dialog.show(9067);
        }
    }

    /**
     * Requires videoRecorder to be non-null and acts only while it reports a started recording.
     * The 0xFFFF lap index makes addVideoLinks link nothing. videoState is not changed here.
     */
    public void stopRecording(Context context) {
        if (videoRecorder.getState() == VideoRecorder.RecordingState.RecordingStateStarted) {
            if (usesInternalCamera(videoSelection)) {
                videoRecorder.stopRecording(context);
            }
            if (Defines.supportsSnapshots && usesExternalCamera(videoSelection)) {
                MultiCamMaster.getInstance(context).stopRecording();
            }
            addVideoLinks(0xFFFF, 0xFFFFFFFFL, context);
            if (videoController != null) {
                videoController.onPreviewAttached();
            }
        }
    }

    /**
     * Long.MAX_VALUE means no limit is known, for example when the internal camera is not selected
     * or no recorder exists. The first low-memory report stops recording once; later reports are
     * ignored while lowMemoryStop stays set.
     */
    public long getRemainingRecordingTime(Context context) {
        long timeLeft = Long.MAX_VALUE;
        if (usesInternalCamera(videoSelection) && videoRecorder != null) {
            out_boolean lowMemory = new out_boolean(false);
            timeLeft = videoRecorder.getRecordingTimeLeft(lowMemory);
            if (lowMemory.value) {
                if (!lowMemoryStop) {
                    stopRecording(context);
                    onLowMemory();
                }
            }
        }
        return timeLeft;
    }

    /**
     * A lap index of 0xFFFF skips linking and the checkpoint entirely. Otherwise each camera's
     * file gets the offset from lapStartTicks to ticks100 as its sync point.
     */
    private void addVideoLinks(int lapIndex, long ticks100, Context context) {
        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoRecorder::addVideoLinks (lapIndex: " + lapIndex + ", ticks100: " + ticks100 + ", .)");

        if (lapIndex != 0xFFFF) {
            long syncPoint100 = Timer.TimePassedSinceTo(lapStartTicks, ticks100);

            if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "syncPoint100: " + syncPoint100);

            int videoPreset = PoorMansPalmOS.PrefGetAppIntPreference("kMultiCamPreset");

            // preset 1 links the external videos first, presets 0 and 2 the internal one
            switch(videoPreset) {
                case 1:
                    if (Defines.supportsSnapshots && usesExternalCamera(videoSelection)) {
                        MultiCamMaster.getInstance(context).addRawVideosForLap(lapIndex, ticks100, syncPoint100);
                    }
                    if (usesInternalCamera(videoSelection) && videoRecorder.outputFilePath != null) {
                        Globals.getLaps().addRawVideo(lapIndex, Uri.fromFile(new File(videoRecorder.outputFilePath)).toString(), syncPoint100);
                    }
                    break;
                // Any preset other than 0, 1 or 2 links no videos but still checkpoints the laps.
                case 0:
                case 2:
                    if (usesInternalCamera(videoSelection) && videoRecorder.outputFilePath != null) {
                        Globals.getLaps().addRawVideo(lapIndex, Uri.fromFile(new File(videoRecorder.outputFilePath)).toString(), syncPoint100);
                    }
                    if (Defines.supportsSnapshots && usesExternalCamera(videoSelection)) {
                        MultiCamMaster.getInstance(context).addRawVideosForLap(lapIndex, ticks100, syncPoint100);
                    }
                    break;
            }

            Globals.getLaps().checkpoint();
        }


        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoRecorder::addVideoLinks () returns");
    }

    /**
     * Returns lapStartTicks when at least one camera was told to start, and 0x80000000L otherwise.
     * For example, with only the internal camera selected and a recorder that is not idle, the
     * state still changes to recording but 0x80000000L is returned.
     */
    public long onLapStarted(boolean triggered, String currentLapName, boolean forceManual, Context context) {
        long result = 0x80000000L;

        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoControlCenter::lapStartedTriggered (triggered: " + triggered + ")");

        // A loop-capable recorder saves the current loop and keeps recording instead of starting a
        // new capture, unless forceManual is set. This path does not check videoController for
        // null.
        if (videoRecorder != null && videoRecorder.isLoopModeSupported() && !forceManual) {
            if (videoState != VideoControlState.VideoControlRecordingManually) {
                Log.e("ERROR", "unexpected state in VideoControlCenter when switching from looping to saving");
            }
            videoRecorder.saveRecording();
            videoController.onStatusValue("Video loop saved, video recording continued!", VideoActivity.longDuration);
        }
        else if (videoState != VideoControlState.VideoControlInactive && !lowMemoryStop) {
            if (triggered) {
                setState(VideoControlState.VideoControlRecording);
            }
            else {
                setState(VideoControlState.VideoControlRecordingManually);
            }

            lapStartTicks = Timer.CurrentTicks();

            // External cameras are started before the internal recorder. A recorder that is busy
            // is left alone and does not set the result.
            if (Defines.supportsSnapshots && usesExternalCamera(videoSelection)) {
                MultiCamMaster.getInstance(context).startRecording();
                result = lapStartTicks;
            }

            if (usesInternalCamera(videoSelection)) {
                if (videoRecorder != null) {
                    if (videoRecorder.isIdle()) {
                        videoRecorder.startRecording(currentLapName, forceManual, context);
                        result = lapStartTicks;
                        if (videoController != null) {
                            videoController.onPreviewAttached();
                        }
                    }
                }
                else {
                    if (Tracing.isClassEnabled(9)) Tracing.TRACEE(9, 4, "no videoRecorder set - this is unexpected");
                }
            }
            if (videoController != null) {
                if (triggered) {
                    videoController.onStatusValue("Lap timing started!", VideoActivity.longDuration);
                }
                else {
                    videoController.onStatusValue("Video recording started!", VideoActivity.longDuration);
                }
            }
        }
        else {
            if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "ignored because VideoControlInactive");
        }

        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoControlCenter::lapStartedTriggered () returns");

        return result;
    }

    /**
     * Does nothing unless recording. A manual recording ended by a trigger only links the lap's
     * videos and keeps recording. Every other combination stops the external cameras, then the
     * internal recorder, links the files and returns to Ready.
     */
    public void onLapFinished(int lapIndex, long ticks, boolean triggered, Context context) {
        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoControlCenter::lap:finishedAt:triggered (lapIndex: " + lapIndex + ", ticks: " + ticks + ", triggered: " + triggered + ")");

        if (isRecording()) {
            if (videoState == VideoControlState.VideoControlRecordingManually && triggered) {
                addVideoLinks(lapIndex, ticks, context);
                if (videoController != null) {
                    videoController.onStatusValue("Lap timing finished! Make sure you stop video recording later...", VideoActivity.longDuration);
                }
            }
            else if (videoState == VideoControlState.VideoControlRecordingManually && !triggered) {
                if (Defines.supportsSnapshots && usesExternalCamera(videoSelection)) {
                    MultiCamMaster.getInstance(context).stopRecording();
                }

                if (usesInternalCamera(videoSelection)) {
                    videoRecorder.stopRecording(context);
                }

                addVideoLinks(lapIndex, ticks, context);

                if (videoController != null) {
                    videoController.onPreviewAttached();
                    videoController.onStatusValue(Defines.recordingTitle + " finished!", VideoActivity.longDuration);
                }

                setState(VideoControlState.VideoControlReady);
            }
            else if (videoState == VideoControlState.VideoControlRecording && triggered) {
                if (Defines.supportsSnapshots && usesExternalCamera(videoSelection)) {
                    MultiCamMaster.getInstance(context).stopRecording();
                }

                if (usesInternalCamera(videoSelection)) {
                    videoRecorder.stopRecording(context);
                }

                addVideoLinks(lapIndex, ticks, context);

                if (videoController != null) {
                    videoController.onPreviewAttached();
                    videoController.onStatusValue(Defines.recordingTitle + " finished!", VideoActivity.longDuration);
                }

                setState(VideoControlState.VideoControlReady);
            }
            else {
                // Reached for an automatic recording ended without a trigger.
                if (Defines.supportsSnapshots && usesExternalCamera(videoSelection)) {
                    MultiCamMaster.getInstance(context).stopRecording();
                }

                if (usesInternalCamera(videoSelection)) {
                    videoRecorder.stopRecording(context);
                }

                addVideoLinks(lapIndex, ticks, context);

                if (videoController != null) {
                    videoController.onPreviewAttached();
                    videoController.onStatusValue("Stopped recording...", VideoActivity.longDuration);
                }

                setState(VideoControlState.VideoControlReady);
            }

            if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "state = VideoControlReady");
        }
        else {
            if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "not lapping, does nothing...");
        }

        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoControlCenter::lap:finishedAt:triggered () returns");
    }

    /**
     * While recording, the finished lap is linked and the capture continues. lapStartTicks is not
     * reset, so each later sync point is measured from when recording first began.
     */
    public void onLapFinishedAndRestarted(int lapIndex, long ticks, boolean triggered, Context context) {
        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoControlCenter::lap:finishedAt:andRestartedTriggered (lapIndex: " + lapIndex + ", ticks:., triggered: " + triggered + ")");

        if (isRecording()) {
            if (videoController != null) {
                videoController.onStatusValue("Lap recorded, next lap started!", VideoActivity.longDuration);
            }

            addVideoLinks(lapIndex, ticks, context);
        }
        else if (videoState != VideoControlState.VideoControlInactive) {
            if (triggered) {
                setState(VideoControlState.VideoControlRecording);
            }
            else {
                setState(VideoControlState.VideoControlRecordingManually);
            }

            lapStartTicks = Timer.CurrentTicks();

            if (usesInternalCamera(videoSelection)) {
                if (videoRecorder.isIdle()) {
                    videoRecorder.startRecording(null, false, context);

                    if (videoController != null) {
                        videoController.onPreviewAttached();
                    }
                }
            }

            if (Defines.supportsSnapshots && usesExternalCamera(videoSelection)) {
                MultiCamMaster.getInstance(context).startRecording();
            }

            if (videoController != null) {
                if (triggered) {
                    videoController.onStatusValue("Lap timing started!", VideoActivity.longDuration);
                }
                else {
                    videoController.onStatusValue("Video recording started!", VideoActivity.longDuration);
                }
            }
        }
        else {
            if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 4, "ignored because VideoControlInactive");
        }

        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoControlCenter::lap:finishedAt:andRestartedTriggered () returns");
    }


    /**
     * The state returns to Ready before the cameras stop, and the 0xFFFF index means no videos are
     * linked to a lap.
     */
    public void onLapInterrupted(Context context) {
        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 0, "call to VideoControlCenter::lapInterrupted ()");

        if (isRecording()) {
            setState(VideoControlState.VideoControlReady);

            if (Defines.supportsSnapshots && usesExternalCamera(videoSelection)) {
                MultiCamMaster.getInstance(context).stopRecording();
            }

            if (usesInternalCamera(videoSelection)) {
                videoRecorder.stopRecording(context);
            }

            addVideoLinks(0xFFFF, Timer.CurrentTicks(), context);

            if (videoController != null) {
                videoController.onPreviewAttached();
                videoController.onStatusValue("Stopped recording...", VideoActivity.longDuration);
            }
        }

        if (Tracing.isClassEnabled(9)) Tracing.TRACE(9, 1, "VideoControlCenter::lapInterrupted () returns");
    }

    /**
     * When the satellites report ready, the external camera is prepared again, but only if the
     * current selection uses it.
     */
    @Override
    public void onMultiCamReady(MultiCamMaster master, Context context) {
        if (Defines.supportsSnapshots) {
            if (Tracing.isClassEnabled(15)) Tracing.TRACE(15, 0, "call to VideoControlCenter::satellitesChangedForMaster (.)");

            if (usesExternalCamera(videoSelection)) {
                MultiCamMaster.getInstance(context).prepareCamera();
            }

            if (Tracing.isClassEnabled(15)) Tracing.TRACE(15, 1, "VideoControlCenter::satellitesChangedForMaster () returns");
        }
    }

    @Override
    public void onThumbnailReceivedFrom(String camera, Bitmap thumbnail, String lapName, long lapDate, int lapCount, MultiCamMaster master) {
        // do nothing.
    }

    /**
     * VideoSelectionBoth counts as both internal and external in usesInternalCamera and
     * usesExternalCamera.
     */
    public enum VideoSelection {
        VideoSelectionNone, VideoSelectionInternal, VideoSelectionBoth, VideoSelectionExternal
    }
}
