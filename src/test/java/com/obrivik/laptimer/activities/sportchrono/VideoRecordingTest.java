package com.obrivik.laptimer.activities.sportchrono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.laptimer.activities.LapTimerApplication;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.laptimer.activities.OnlineTest;
import com.obrivik.laptimer.activities.VideoLibraryTest;
import com.obrivik.laptimer.media.VideoPreview;
import com.obrivik.tripmaster.R;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import unnamed.VideoControlCenter;
import unnamed.VideoRecorder;

/** Video recording: the phone's camera chosen from a live screen's video button, a recording through the lap driven, the video linked to it. */
@RunWith(RobolectricTestRunner.class)
public class VideoRecordingTest {

    @After
    public void forgetPurchases() {
        VideoLibraryTest.forgetPurchases();
    }

    @Test
    public void theVideoOfTheCameraScreenIsLinkedToTheLapDrivenMeanwhile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the host's device: a back and a front camera, each recording 720p and 1080p
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
            for (int quality : new int[] {CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_1080P}) {
                int height = quality == CamcorderProfile.QUALITY_720P ? 720 : 1080;
                ShadowCamcorderProfile.addProfile(facing, quality, ShadowCamcorderProfile.createProfile(0, quality,
                        MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 12000000, 30, height * 16 / 9, height,
                        MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2));
            }
        }
        VideoLibraryTest.buyVideoAddOn(Defines.productTimer);
        LapTimerTiledActivity home = OnlineTest.home();
        Laps laps = Globals.getLaps();
        laps.setCurrentTrack(LiveScreensTest.importTrack());
        OnlineTest.tap(home, "Race");
        OnlineTest.tap(home, "Timer");
        Intent timerTile = shadowOf(app).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), timerTile.getComponent().getClassName());
        ActivityController<TimerActivity> shown = Robolectric.buildActivity(TimerActivity.class, timerTile).setup();
        TimerActivity timer = shown.get();
        ShadowLooper.idleMainLooper();

        // the video button's control centre: the phone's camera, then its preview screen
        timer.findViewById(R.id.videoButton).performClick();
        android.app.Dialog center = ShadowDialog.getLatestDialog();
        center.findViewById(R.id.videoSelectionInternalButton).performClick();
        // the camera, then the microphone asked for; each granted, the choice stands
        for (String permission : new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}) {
            ShadowActivity.PermissionsRequest asked = shadowOf(timer).getLastRequestedPermission();
            assertEquals(permission, asked.requestedPermissions[0]);
            shadowOf(app).grantPermissions(permission);
            timer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        }
        VideoControlCenter video = LapTimerApplication.getSportChronoState().getVideoController();
        assertEquals(VideoControlCenter.VideoSelection.VideoSelectionInternal, video.getVideoSelection());
        center.findViewById(R.id.previewButton).performClick();
        Intent preview = shadowOf(timer).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), preview.getComponent().getClassName());
        shown.pause();
        VideoActivity screen = Robolectric.buildActivity(VideoActivity.class, preview).setup().get();
        ShadowLooper.idleMainLooper();
        VideoRecorder recorder = video.videoRecorder;
        FrameLayout frame = (FrameLayout) screen.findViewById(R.id.camera_preview);
        assertTrue(frame.getChildAt(0) instanceof VideoPreview);

        // the front camera at the next resolution, the preview moved to it
        screen.findViewById(R.id.switchCamButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(recorder.isFrontCamera());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, frame.getChildCount());
        assertEquals(GPSLibraryMedia.ResolutionType.ResolutionHDVideo, recorder.getCurrentResolution());
        screen.findViewById(R.id.resolutionButton).performClick();
        assertEquals(GPSLibraryMedia.ResolutionType.ResolutionFullHDVideo, recorder.getCurrentResolution());

        // the recording starts as the lap does at the start/finish line, and the finished lap gets its video
        int first = Globals.getLaps().getOverallNumLapTimes();
        LiveScreensTest.lap(40);
        ShadowMediaRecorder recording = shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
        assertEquals(1080, recording.getVideoHeight());
        String url = laps.normalizedUrl(Uri.fromFile(new File(recording.getOutputPath())).toString());
        LiveScreensTest.lap(40);
        assertEquals(first + 1, laps.getOverallNumLapTimes());
        assertArrayEquals(new int[] {first}, laps.getLapsForURL(url));
        assertEquals(0, laps.getRawVideoIndex(first, url));
        // the video's time at the lap's end: the camera started as the lap was seen begun, at the fix after the line
        long end = laps.getSyncPoint(first, url), lap = laps.getLapTimeTime(first);
        assertTrue(end + " of " + lap, end > lap - 200 && end < lap);
        assertTrue(video.isRecording());

        // the stop button ends it
        screen.findViewById(R.id.stopButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the recorder reports the end after 500 ms
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
        assertFalse(video.isRecording());
        assertEquals(VideoRecorder.RecordingState.RecordingStateNone, recorder.getState());

        // one started by hand runs on across the line until it is stopped, each lap linked at its end's time in the video
        int next = laps.getOverallNumLapTimes();
        Thread.sleep(1000); // a video's name is the wall clock's second at its start
        screen.findViewById(R.id.smallRecordButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        String second = laps.normalizedUrl(Uri.fromFile(new File(recorder.outputFilePath)).toString());
        LiveScreensTest.lap(40);
        assertTrue(video.isRecording());
        screen.findViewById(R.id.stopButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(video.isRecording());
        assertArrayEquals(new int[] {next, next + 1}, laps.getLapsForURL(second));
        assertEquals(laps.getLapTimeTime(next), laps.getSyncPoint(next, second), 1);
        assertEquals(laps.getLapTimeTime(next) + laps.getLapTimeTime(next + 1), laps.getSyncPoint(next + 1, second), 1);

        // the device's recorder fails mid-recording (its media server died): the recorder is released
        screen.findViewById(R.id.smallRecordButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        MediaRecorder failing = ReflectionHelpers.getField(recorder, "mediaRecorder");
        shadowOf(failing).getErrorListener().onError(failing, MediaRecorder.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(failing).getState());
    }
}
