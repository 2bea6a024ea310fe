/*
 * Runs the landscape camera screen of the sport chrono: a full-screen video preview with a
 * dashboard gadget fed from GPS, OBD and vehicle data, recording status, remaining recording time
 * and lap control buttons whose visibility follows the engine's button flags. Status messages come
 * in through onStatusValue and are queued, so one toast shows at a time and a CountdownTimer
 * chains each to the next. Each button update brightens the controls, and a fade timer dims them
 * again unless a recording runs. The settings hover panel is built on first use and dropped in
 * onPause. onStart registers with MultiCamMaster and onStop unregisters, while in operating mode 1
 * onStart schedules a delayed sensor calibration prompt until one completes.
 */
package com.obrivik.laptimer.activities.sportchrono;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSRecordType;
import com.obrivik.gpslibrary.model.LapTimerEngine;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.primitives.out_short;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.gpslibrary.views.StatusGadget;
import com.obrivik.laptimer.activities.LapTimerApplication;
import com.obrivik.laptimer.media.VideoPreview;
import com.obrivik.laptimer.views.dashboard.DashboardGadget;
import com.obrivik.laptimer.views.dashboard.DashboardItem;
import com.obrivik.tripmaster.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import unnamed.CountdownTimer;
import unnamed.GpsTestConstants;
import unnamed.HoverDialog;
import unnamed.MotionCalibration;
import unnamed.MultiCamMaster;
import unnamed.UrlConstants;
import unnamed.VideoConfigurationHoverView;
import unnamed.VideoControlCenter;
import unnamed.VideoRecorder;

public class VideoActivity extends SportChronoActivity implements HoverDialog.HoverDismissListener, MultiCamMaster.MultiCamListener {
    
    /**
     * Set only when the delayed calibration prompt runs while still requested; once true, onStart
     * stops scheduling the prompt.
     */
    private boolean calibrationDone;
    
    /**
     * Set by onStart when it posts the delayed prompt and cleared by onPause (mode 1) or by the
     * prompt itself; the prompt marks calibration done only while this is still true.
     */
    private boolean calibrationRequested;
    
    /**
     * One queued status message: the text is localized when it is queued, and the duration in
     * seconds picks the toast length and the delay before the next queued message.
     */
    class ToastEntry {
        
        String text;
        
        float duration;
        
        ToastEntry(String paramtext, float paramduration) {
            text = StringUtils.LOCSTR(paramtext);
            duration = paramduration;
        }
        
    }
    
    /**
     * Durations are in seconds; showNextToast multiplies by 1000 for its timer, so shortDuration
     * gives a 2000 ms gap.
     */
    public static float shortDuration = 2;
    
    public static float longDuration = 4;
    
    public static float maxDuration = 8;
    
    /**
     * Default 0: an entry with this duration shows a long toast but starts no follow-up timer, so
     * the next queued entry shows at the next onStatusValue call.
     */
    public static float zeroDuration;
    
    public static float epsilon = 0.1f;
    
    /**
     * Evaluated once at class initialization as 4 - 1 = 3; later assignments to longDuration do
     * not change it.
     */
    public static float adjustedDuration = longDuration - 1;
    
    /**
     * Both used only in the snapshot model: baseTimeMillis anchors the simulated clock on the
     * first status update, and simulatedTime is the dashboard's simulated value, reset to 0 when
     * it falls too far behind.
     */
    private long baseTimeMillis = 0, simulatedTime = 0;
    
    /**
     * Reused buffers filled in place on each status update, so a tick creates no new record or
     * vehicle.
     */
    private GPSRecordType gpsRecord = new GPSRecordType();
    private Vehicles.VehicleType vehicle = new Vehicles.VehicleType();
    
    /**
     * FIFO of ToastEntry objects, created on the first onStatusValue call and set to null in
     * onPause, which drops any pending messages.
     */
    private Vector toastQueue;
    
    /**
     * Non-null while a toast with a non-zero duration is counting down; while it is set,
     * showNextToast ignores calls that don't come from this timer.
     */
    private CountdownTimer toastTimer;
    
    /**
     * Pending dim timer: while it is set, a new highlight moves its deadline instead of creating a
     * second timer. The timer clears the field itself when it fires.
     */
    private CountdownTimer buttonFadeTimer;
    
    private static boolean sEnabled;
    /**
     * Built by getSettingsPanel and closed and nulled in onPause, so the next access after
     * resuming builds a fresh panel with fresh listeners.
     */
    protected VideoConfigurationHoverView settingsPanel;
    
    /**
     * Builds the panel once with a 30 * 1000 timeout and this activity as its dismiss listener,
     * then attaches one shared click listener to the four switches, which tells them apart by view
     * id.
     */
    protected VideoConfigurationHoverView getSettingsPanel() {
        if (settingsPanel == null) {
            settingsPanel = new VideoConfigurationHoverView(this);
            settingsPanel.setTimeout(30 * 1000);
            settingsPanel.setDismissListener(this);
            
            // The focus and exposure switches act and then close the panel; the mic and stabilizer
            // switches keep it open and restart its timeout so the user can keep adjusting.
            OnClickListener switchChanged = new OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    
                    VideoControlCenter ctrl = chronoController.getVideoController();
                    switch (view.getId()) {
                        
                        case R.id.lockAutofocusSwitch:
                            showAutofocusStatus(view);
                            settingsPanel.setShown(false);
                            break;
                        
                        case R.id.lockExposureSwitch:
                            showExposureStatus(view);
                            settingsPanel.setShown(false);
                            break;
                        
                        case R.id.externalMicSwitch:
                            if (ctrl.videoRecorder != null) {
                                ctrl.videoRecorder.switchAudio();
                            }
                            // Re-reads the recorder state into the switches so the mic switch
                            // shows the audio source actually in use after switching.
                            onHoverRefresh(settingsPanel);
                            settingsPanel.resetTimer();
                            break;
                        
                        case R.id.stabilizerSwitch:
                            if (ctrl.videoRecorder != null) {
                                ctrl.videoRecorder.toggleStabilizer();
                                
                            }
                            updatePreviewLayout();
                            settingsPanel.resetTimer();
                            break;
                        
                        default:
                            Log.e("Error", "unexpected id in VideoActivity");
                            break;
                    }
                }
            };
            
            settingsPanel.findViewById(R.id.lockAutofocusSwitch).setOnClickListener(switchChanged);
            settingsPanel.findViewById(R.id.lockExposureSwitch).setOnClickListener(switchChanged);
            settingsPanel.findViewById(R.id.externalMicSwitch).setOnClickListener(switchChanged);
            settingsPanel.findViewById(R.id.stabilizerSwitch).setOnClickListener(switchChanged);
        }
        
        return settingsPanel;
    }
    
    /**
     * Opens or closes the settings panel, building it first on the first call.
     */
    public void switchVideoConfiguration(View view) {
        getSettingsPanel().toggle();
    }
    
    /**
     * The preview layer is taken down before the camera switch and spawned again afterwards, so
     * the new layer attaches to whichever camera is now selected; it is respawned even when there
     * is no recorder.
     */
    public void switchCam(View view) {
        VideoControlCenter ctrl = chronoController.getVideoController();
        removePreviewLayer();
        if (ctrl != null && ctrl.videoRecorder != null)
            ctrl.videoRecorder.switchVideo(this);
        
        spawnPreviewLayer();
    }
    
    @Override
    public int getMenuResourceId() {
        return 0;
    }
    
    @Override
    protected int getDefaultOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }
    
    /**
     * Copies what the recorder can change into the switches' enabled states and its current
     * settings into their checked states. The autofocus switch counts as checked when focus is not
     * supported, matching the "Locked autofocus" message in showAutofocusStatus. Nothing changes
     * without a recorder.
     */
    public void applyCameraSettings(boolean update) {
        VideoRecorder ctrl = chronoController.getVideoController().videoRecorder;
        if (ctrl != null) {
            getSettingsPanel().setLockSwitchesEnabled(ctrl.canSwitchAutofocus(this),
                    ctrl.canSwitchExposure(), ctrl.canSwitchAudio(), ctrl.canSwitchStabilizer());
            getSettingsPanel().setLockSwitchesChecked(!ctrl.isFocusSupported(), ctrl.isExposureLocked(),
                    ctrl.isFrontCamera(), ctrl.isMicrophoneAudioSource(), ctrl.isStabilizerActive());
        }
    }
    
    @Override
    public void onHoverRefresh(HoverDialog hover) {
        
        // Only refreshes for this activity's own settings panel; other hover dialogs are ignored.
        if (hover == settingsPanel)
            applyCameraSettings(false);
        
    }
    
    /**
     * Called with null from onStatusValue and with itself by the toast timer. A null call while a
     * timer is running returns, so the message waits in the queue; a timer call clears toastTimer
     * and then shows the head of the queue, if any.
     */
    private void showNextToast(CountdownTimer expiredTimer) {
        
        // ensure this is from the active timer
        if (expiredTimer == null && toastTimer != null) {
            return;
        }
        
        if (expiredTimer != null) {
            toastTimer = null;
        }
        
        if (toastQueue != null && toastQueue.size() > 0) {
            ToastEntry te = (ToastEntry) toastQueue.get(0);
            toastQueue.remove(te);
            // Durations of 4 s or more, or exactly 0, use LENGTH_LONG; anything else is short. For
            // example 2 gives a short toast, while 8 gives a long toast with the next one 8000 ms
            // later.
            int duration = (te.duration >= longDuration) || (te.duration == zeroDuration) ? Toast.LENGTH_LONG
                    : Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getApplicationContext(), te.text, duration);
            // Display toast centered on screen rather than at the bottom
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            
            // Schedule the next toast from vector to show after countdown
            if (te.duration != zeroDuration) {
                // The callback passes the timer itself, so the guard above treats it as the active
                // timer and lets the next entry through.
                toastTimer = new CountdownTimer((long) (te.duration * 1000), null, false) {
                    
                    @Override
                    public void onTimerFired(Object cookie) {
                        showNextToast(this);
                    }
                };
            }
            
        }
        
    }
    
    @Override
    public void onStatusValue(String text, float duration) {
        
        if (toastQueue == null) {
            toastQueue = new Vector(3);
        }
        
        ToastEntry te = new ToastEntry(text, duration);
        toastQueue.add(te);
        showNextToast((CountdownTimer) null);

    }
    
    /**
     * In the snapshot model the button always shows the ultra HD image without asking the
     * recorder; otherwise the current resolution picks the image. The controller comes from the
     * application's sport chrono state, and a recorder must exist because its methods are called
     * unguarded.
     */
    private void updateResolutionButtons() {
        VideoControlCenter ctrl = LapTimerApplication.getSportChronoState().getVideoController();

        int button_image;
        if (Defines.cachedSnapshotModel())
            button_image = R.drawable.dashboardultrahd;
        else
            switch (ctrl.videoRecorder.getCurrentResolution()) {
            
                case ResolutionUltraHDVideo:
                    button_image = R.drawable.dashboardultrahd;
                    break;
                    
                case ResolutionFullHDVideo:
                    button_image = R.drawable.dashboardfullhd;
                    break;
                    
                case ResolutionHDVideo:
                    button_image = R.drawable.dashboardhd;
                    break;
                    
                default:
                    // all other resolutions share the SD image
                    button_image = R.drawable.dashboardsd;
                    break;
            }
        ImageButton ibResolution = (ImageButton) findViewById(R.id.resolutionButton);
        ibResolution.setImageResource(button_image);
        
        // the switch cam button is only shown when the recorder can switch cameras
        ImageButton ibSwitchCam = (ImageButton) findViewById(R.id.switchCamButton);
        if (ctrl.videoRecorder.canSwitchVideo())
            ibSwitchCam.setVisibility(View.VISIBLE);
        else
            ibSwitchCam.setVisibility(View.GONE);
    }
    
    @Override
    public void updateStatusButtons(View btn) {
        VideoControlCenter ctrl = LapTimerApplication.getSportChronoState().getVideoController();
        if (ctrl.videoRecorder != null) {
            updateResolutionButtons();
            
            ImageView iv_recordingImageView = (ImageView) findViewById(R.id.recordingImageView);
            ImageView resolutionButton = (ImageView) findViewById(R.id.resolutionButton);
            ImageView iv_remainingSecondsBackground = (ImageView) findViewById(R.id.remainingSecondsBackground);
            
            switch (ctrl.videoRecorder.getState()) {
                case RecordingStateErrorOccured:
                case RecordingStateNone:
                    iv_recordingImageView.setVisibility(View.GONE);
                    resolutionButton.setVisibility(View.VISIBLE);
                    break;
                
                case RecordingStateStarted:
                    
                    iv_recordingImageView.setVisibility(View.VISIBLE);
                    ;
                    resolutionButton.setVisibility(View.GONE);
                    refreshButtons();
                    
                    break;
                
                case RecordingStateFinalizingStream:
                    
                    iv_remainingSecondsBackground.setVisibility(View.GONE);
                    resolutionButton.setVisibility(View.GONE);
                    
                    refreshButtons();
                    break;
                
                default:
                    break;
            }
            
        }
        
    }
    
    /**
     * Brightens the controls through highlightControls, which also restarts the fade countdown.
     */
    private void refreshButtons() {
        clearOverlay();
        highlightControls(true);
    }
    
    /**
     * Acts only in operating mode 1. The stop button's alpha marks the whole set: if it is not
     * fully opaque, each visible control in the list goes to alpha 1. With loop recording on, the
     * list also holds the loop and save buttons. Without a stop button in the layout, no fade
     * timer is started either.
     */
    private void highlightControls(boolean unattended) {
        // highlight the control buttons, then dim them again after a delay
        if (Defines.operatingMode == 1) {
            
            final ImageButton stopButton = (ImageButton) findViewById(R.id.stopButton);
            
            if (stopButton != null) {
                if (stopButton.getAlpha() != 1.0) {
                    
                    int[] buttonIdentifiers = Defines.loopRecordingEnabled ? new int[] {
                    
                    R.id.goButton, R.id.loopVideoButton, R.id.saveVideoButton, R.id.cancelButton, R.id.stopButton
                    
                    } : new int[] { R.id.goButton, R.id.cancelButton, R.id.stopButton };
                    
                    for (int buttonIdentifier : buttonIdentifiers) {
                        
                        ImageButton possibleButton = (ImageButton) findViewById(buttonIdentifier);
                        
                        if (possibleButton.getVisibility() == View.VISIBLE)
                            possibleButton.setAlpha(1.0f);
                    }
                    
                }
                
                // fade the buttons back after the delay, a running timer is
                // restarted
                
                final int fadeDelayMillis = 4800;
                
                if (buttonFadeTimer != null) {
                    // reschedule gets an absolute wall-clock time, while the constructor below
                    // gets the 4800 ms delay itself.
                    buttonFadeTimer.reschedule(System.currentTimeMillis() + fadeDelayMillis);
                }
                else {
                    
                    buttonFadeTimer = new CountdownTimer(fadeDelayMillis, null,
                            false) {
                        
                        @Override
                        public void onTimerFired(Object cookie) {
                            // Cleared first so a later highlight creates a new timer instead of
                            // rescheduling a finished one.
                            buttonFadeTimer = null;
                            
                            if (Defines.operatingMode == 1) {
                                // dim the control buttons unless recording
                                VideoControlCenter ctrl = chronoController.videoController;
                                // Dimming to 0.2 applies to every listed button, visible or not,
                                // and is skipped while recording so the controls stay fully
                                // visible during a run.
                                if (ctrl == null || !ctrl.isRecording()) {
                                    
                                    int[] buttonIdentifiers = Defines.loopRecordingEnabled ? new int[] {
                                    
                                    R.id.goButton, R.id.loopVideoButton, R.id.saveVideoButton, R.id.cancelButton,
                                            R.id.stopButton
                                    
                                    } : new int[] { R.id.goButton, R.id.cancelButton, R.id.stopButton };
                                    
                                    for (int buttonIdentifier : buttonIdentifiers) {
                                        
                                        ImageButton b = (ImageButton) findViewById(buttonIdentifier);
                                        b.setAlpha(0.2f);
                                    }
                                    
                                }
                            }
                        
                        }
                    };
                }
                
            }
            
        }
        
    }
    
    /**
     * Reached by tapping a draggable dashboard item. Only calibration method 5 resets the sensors
     * and restarts standstill calibration, with a 4-second notice; other methods ignore the tap.
     */
    private void startSensorReset() {
        if (MotionCalibration.getInstance().getCalibrationMethod() == 5)
        {
            Globals.getFixes().getSensors().calibrateReset(false);
            Globals.getFixes().getSensors().calibrateStandstill(true);
            
            onStatusValue("Acceleration sensor reset, starting over individual calibration...", longDuration);
        }
        
    }
    
    /**
     * Treats the current multi-cam master as ready, which sets live thumbnails and the status
     * gadget, then refreshes the status gadget if that is enabled.
     */
    private void initSatelliteStatus() {
        if (Defines.supportsSnapshots)
            onMultiCamReady(MultiCamMaster.getInstance(this), this);
        
        if (Defines.statusGadgetEnabled) {
            StatusGadget statusGadget = (StatusGadget) findViewById(R.id.statusGadget);
            onGadgetUpdated(statusGadget);
        }
    }
    
    @Override
    public void updateButtons(LapTimerEngine motionEngine) {
        long flags = computeButtonFlags(motionEngine);
        
        List<ButtonBinding> buttonBindings = new LinkedList<ButtonBinding>();
        
        buttonBindings.add(new ButtonBinding(1024, R.id.chargeButton, new OnClickListener() {
            
            public void onClick(View btn) {
                chronoController.chargeLapping(VideoActivity.this);
            }
        }));
        
        OnClickListener goButtonEventListener = new OnClickListener() {
            
            public void onClick(View btn) {
                chronoController.startLapping(VideoActivity.this);
            }
        };
        
        buttonBindings.add(new ButtonBinding(2, R.id.goButton, goButtonEventListener));
        
        buttonBindings.add(new ButtonBinding(524288, R.id.loopVideoButton, new OnClickListener() {
            
            public void onClick(View btn) {
                chronoController.restartLapping(VideoActivity.this);
            }
        }));
        
        buttonBindings.add(new ButtonBinding(1048576, R.id.saveVideoButton, new OnClickListener() {
            
            public void onClick(View btn) {
                chronoController.saveLoop(VideoActivity.this);
            }
        }));
        
        buttonBindings.add(new ButtonBinding(262152, R.id.stopButton,
                new OnClickListener() {
                    
                    public void onClick(View btn) {
                        chronoController.stopLapping(VideoActivity.this);
                    }
                }));
        
        buttonBindings.add(new ButtonBinding(16, R.id.interruptButton, new OnClickListener() {
            
            public void onClick(View btn) {
                chronoController.resetLapping(VideoActivity.this);
            }
        }));
        
        // The go button needs both its flag bit and manual timing being shown; otherwise it is
        // hidden.
        boolean shouldShowInet = isManualTimingShown();
        
        for (ButtonBinding binding : buttonBindings) {
            boolean buttonShouldBeHidden = (flags & binding.buttonFlag) == 0;
            
            // the go button stays hidden unless manual timing is shown
            if (binding.buttonFlag == 2 && !shouldShowInet)
                buttonShouldBeHidden = true;
            
            ImageButton button = (ImageButton) findViewById(binding.viewId);
            button.setVisibility(buttonShouldBeHidden ? View.GONE : View.VISIBLE);
            button.setOnClickListener(binding.clickListener);
            
        }
        
        // Outside operating mode 1 the small record button is hidden with INVISIBLE, keeping its
        // layout space, for engine states 3, 4 and 6 and while recording. Otherwise it shows when
        // the go button is gone, and becomes GONE or INVISIBLE depending on manual timing.
        if (Defines.operatingMode != 1) {
            ImageButton smallRecordButton = (ImageButton) findViewById(R.id.smallRecordButton);
            ImageButton goButton = (ImageButton) findViewById(R.id.goButton);
            
            int engineStatus = motionEngine.getStatus();
            if ((engineStatus == 3) || (engineStatus == 4)
                    || (engineStatus == 6)) {
                smallRecordButton.setVisibility(View.INVISIBLE);
            }
            else if (chronoController.videoController.isRecording()) {
                smallRecordButton.setVisibility(View.INVISIBLE);
            }
            else {
                if (goButton.getVisibility() == View.GONE) {
                    smallRecordButton.setVisibility(View.VISIBLE);
                } else {
                    // hide the small Button if Inet timing is enabled
                    smallRecordButton.setVisibility(shouldShowInet ? View.GONE : View.INVISIBLE);
                }
                // Shares the go button's listener, so a tap starts lapping the same way; the
                // listener is set only in this branch.
                smallRecordButton.setOnClickListener(goButtonEventListener);
            }
        }
        
        highlightControls(true);
        
    }
    
    @Override
    public void updateStatusIcons(LapTimerEngine motionEngine, boolean backgroundDirty, boolean isHibernating) {
        
        super.updateStatusIcons(motionEngine, backgroundDirty, isHibernating);
        
        StatusGadget statusGadget = (StatusGadget) findViewById(R.id.statusGadget);
        updateGadget(statusGadget, motionEngine);
        
        long time = motionEngine.getSportChronoEngine().getTime(new out_short());
        
        // Snapshot model: the time becomes elapsed thread CPU milliseconds since the first call,
        // divided by 10; for example 2500 ms elapsed gives 250.
        if (Defines.cachedSnapshotModel()) {
            
            if (baseTimeMillis == 0)
                baseTimeMillis = SystemClock.currentThreadTimeMillis();
            
            time = (SystemClock.currentThreadTimeMillis() - baseTimeMillis) / 10;
            
        }
        
        VideoControlCenter ctrl = chronoController.getVideoController();
        
        long remainingVideoSeconds = Defines.cachedSnapshotModel() ? 1414 : (ctrl.getRemainingRecordingTime(this));
        
        // The countdown may show only while the recorder is in the started state; the snapshot
        // model forces it on and shows the recording indicator.
        boolean canRun = (ctrl.videoRecorder != null)
                && (ctrl.videoRecorder.getState() == VideoRecorder.RecordingState.RecordingStateStarted);
        
        if (Defines.cachedSnapshotModel()) {
            ImageView background_icon = (ImageView) findViewById(R.id.recordingImageView);
            
            if (background_icon.getVisibility() != View.VISIBLE)
                background_icon.setVisibility(View.VISIBLE);
            canRun = true;
        }
        
        TextView remainingVideoSecondsView = (TextView) findViewById(R.id.remainingSecondsLabel);
        
        ImageView iv_remainingSecondsBackground = (ImageView) findViewById(R.id.remainingSecondsBackground);
        
        // Shown only below 6000 seconds. The seconds are scaled by 100 before formatting, so 90
        // seconds remaining is passed as 9000.
        if (remainingVideoSeconds < 6000 && canRun) {
            String result = StringUtils.ticksString(remainingVideoSeconds * 100, false);
            remainingVideoSecondsView.setText(result);
            remainingVideoSecondsView.setVisibility(View.VISIBLE);
            iv_remainingSecondsBackground.setVisibility(View.VISIBLE);
        }
        else {
            remainingVideoSecondsView.setVisibility(View.INVISIBLE);
            iv_remainingSecondsBackground.setVisibility(View.INVISIBLE);
        }

        // Fills the reused record with the latest fixes; the gear comes from the current vehicle,
        // the OBD fix and the GPS speed.
        Globals.getFixes().getMostRecentFixes(gpsRecord);
        
        int currentGear = Globals.getVehicles().getGearFromOBD(
                Globals.getVehicles().getCurrentVehicle(),
                gpsRecord.obdFix,
                gpsRecord.gpsFix.gpsSpeed10);
        
        DashboardGadget dashboardGadget = (DashboardGadget) findViewById(R.id.dashboardGadget);
        
        // The simulated time starts at 1200 plus the current time and is reset to 0 once time
        // passes it by more than 2000. For example, at time 1000 it becomes 2200; when time
        // exceeds 4200 it resets, and the next tick starts it again from 1200 + time.
        if (Defines.cachedSnapshotModel()) {
            // snapshot model: feed simulated values into the dashboard
            
            if (simulatedTime == 0)
                simulatedTime = 2400 / 2 + time;
            
            if (simulatedTime + 2000 < time)
                simulatedTime = 0;
            
            dashboardGadget.updateTextValues(simulatedTime, GpsTestConstants.testLocationName, "Intermediate.png");
            
            dashboardGadget.updateIntValues(simulatedTime, GpsTestConstants.getPrimaryMarkerSize(), 1);
            
            dashboardGadget.updateIntValues(simulatedTime, (int) GpsTestConstants.sampleTickL, 0);
            
            // These overwrite the record after the gear has been computed, so the gear still comes
            // from the real OBD values while the dashboard shows the simulated ones.
            gpsRecord.obdFix.rpm1 = GpsTestConstants.getAnimationPhase();
            gpsRecord.obdFix.oilTemperature10 = GpsTestConstants.sampleDelayR;
            gpsRecord.obdFix.coolantTemperature10 = GpsTestConstants.sampleDelayS;
            gpsRecord.obdFix.map1 = GpsTestConstants.sampleOffsetC;
            gpsRecord.obdFix.fuelLevel100 = GpsTestConstants.sampleSpeedY;
            
        }
        
        // Copies the current vehicle into the reused buffer; the total load adds unladen weight
        // and payload, and together with drag and frontal surface it yields the braking ratio.
        Globals.getVehicles().getVehicleInPlace(Globals.getVehicles().getCurrentVehicle(), vehicle);
        
        int totalLoad = vehicle.unladenWeight4 + vehicle.payload4;
        
        int currentBrakingG = Globals.getFixes().getBrakingRatio100(vehicle.dragCW100(), vehicle.frontSurface1000(),
                totalLoad);
        
        if (Defines.cachedSnapshotModel()) {
            currentBrakingG = (int) GpsTestConstants.sampleStepG;
        }
        
        // this sets the time and gear and braking G
        dashboardGadget.updateFromRecord(gpsRecord, time, currentGear, currentBrakingG);
        
        dashboardGadget.setLap(65535, 7);
        
        if (ctrl.videoRecorder != null) {
            VideoRecorder.RecordingState state = ctrl.videoRecorder.getState();
            
            boolean isExpectedState = (state == VideoRecorder.RecordingState.RecordingStateStarted);
             
        }
        
        // The update-rate label is always hidden on this screen.
        TextView updateRateLabel = (TextView) findViewById(R.id.updateRateLabel);
        updateRateLabel.setVisibility(View.INVISIBLE);
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_video);
        
        ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
        
        boolean showClose = (Defines.operatingMode != 1);
        
        showClose = showClose && canClose();
        
        if (showClose)
            closeButton.setVisibility(View.VISIBLE);
        else
            closeButton.setVisibility(View.GONE);
        
        ImageButton smallRecordButton = (ImageButton) findViewById(R.id.smallRecordButton);
        if (Defines.operatingMode != 1)
            smallRecordButton.setVisibility(View.VISIBLE);
        else
            smallRecordButton.setVisibility(View.GONE);
        
        ImageButton goButton = (ImageButton) findViewById(R.id.goButton);
        if (!Defines.statusGadgetEnabled)
            goButton.setVisibility(View.VISIBLE);
        else
            goButton.setVisibility(View.GONE);
        
        final DashboardGadget gadget = (DashboardGadget) findViewById(R.id.dashboardGadget);
        gadget.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes every event, so the gadget's own touch handling never
                // receives them; consuming ACTION_DOWN is also what makes the later ACTION_UP
                // arrive here.
                switch (motionEvent.getAction()) {
                
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        // a tap on a draggable item restarts the sensor calibration
                        float[] eventPos = { motionEvent.getX(), motionEvent.getY() };
                        
                        DashboardItem item = gadget.findItemAt(eventPos);
                        
                        if (item != null && item.isDraggable()) {
                            startSensorReset();
                        }
                        
                        break;
                    
                }
                
                return true;
            }
        });
    }
    
    /**
     * Acts only with sensor calibration enabled in operating mode 1. Method 5 asks through a
     * dialog and resets the sensors on any selection; other methods reset at once. Only a prompt
     * that is still requested marks calibration done, so after a pause the next onStart schedules
     * it again.
     */
    private void promptSensorCalibration() {
        if (Defines.sensorCalibrationEnabled && Defines.operatingMode == 1) {
            if (calibrationRequested) {
                
                if (MotionCalibration.getInstance().getCalibrationMethod() == 5) {

                    Dialog.show(9020,
                            new Dialog.DialogResultListener() {

                                @Override
                                public void onSelection(int code) {
                                    Globals.getFixes().getSensors().calibrateReset(false);
                                }
                            });
                } else {
                    Globals.getFixes().getSensors().calibrateReset(false);

                }
                calibrationDone = true;
                calibrationRequested = false;
            } else {
                if (MotionCalibration.getInstance().getCalibrationMethod() == 5) {
                    
                    Dialog.show(9020,
                            new Dialog.DialogResultListener() {
                                
                                @Override
                                public void onSelection(int code) {
                                    Globals.getFixes().getSensors().calibrateReset(false);
                                }
                            });
                    
                } else {
                    Globals.getFixes().getSensors().calibrateReset(false);
                }
            }
        }
    }
    
    @Override
    public void onStart() {
        if (Tracing.isClassEnabled(9))
            Tracing.TRACE(9, 0, "call to VideoActivity::onStart (.)");
        super.onStart();
        
        // The listener is added even when unlicensed; satellite status is set up only with a
        // license. onStop removes it again.
        if (Defines.supportsSnapshots) {
            MultiCamMaster.getInstance(this).addListener(this);
            if (MultiCamMaster.getInstance(this).isLicensed()) {
                initSatelliteStatus();
            }
        }
        
        if (Defines.statusGadgetEnabled) {
            // nothing to do for the status gadget here
        }
        
        refreshButtons();
        updateStatusButtons(null);
        
        if (Defines.operatingMode == 1 && !calibrationDone) {
            calibrationRequested = true;
            // The Handler is created on the main thread inside onStart, so the prompt runs there
            // two seconds later even if the activity has paused meanwhile; calibrationRequested is
            // how the prompt notices that.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    promptSensorCalibration();
                }
            }, 2 * 1000);
        }
        
        if (Defines.operatingMode == 0)
            onStatusValue(
                    "This Preview is provided to check the internal cam's field of view. We recommend to return to Timer View before you start driving!",
                    maxDuration);
        
        if (Tracing.isClassEnabled(9))
            Tracing.TRACE(9, 1, "VideoActivity::onStart () returns");
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        if (settingsPanel != null) {
            settingsPanel.close();
            settingsPanel = null;
        }
        
        if (Defines.operatingMode == 1)
            calibrationRequested = false;
        
        toastQueue = null;
        
        if (Defines.supportsSnapshots) {
            MultiCamMaster.getInstance(this).setLiveThumbnails(false, false);
        }
        
        if (Defines.statusGadgetEnabled) {
            // nothing to release for the status gadget here
        }
    }
    
    @Override
    public void onStop() {
        if (Defines.supportsSnapshots)
            MultiCamMaster.getInstance(this).removeListener(this);
        super.onStop();
    }
    
    @Override
    public void onBackPressed() {
        if (allowsNavigation()) {
            
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
                    dismiss(closeButton);
                }
            }, 200);
            
        }
        
    }
    
    /**
     * Finishes the activity; the view argument is ignored, so both the close button and
     * onBackPressed can call it.
     */
    public void dismiss(View view) {
        
        finish();
        
    }
    
    @Override
    public void onMultiCamReady(MultiCamMaster master, Context context) {
        if (Tracing.isClassEnabled(15))
            Tracing.TRACE(15, 0, "call to VideoActivity::satellitesChangedForMaster (.)");
        
        if (chronoController != null) {
            VideoControlCenter ctrl = chronoController.getVideoController();
            MultiCamMaster.getInstance(this).setLiveThumbnails(!ctrl.isRecording(), true);
        }
        
        StatusGadget statusGadget = (StatusGadget) findViewById(R.id.statusGadget);
        this.onGadgetUpdated(statusGadget);
        
        if (Tracing.isClassEnabled(15))
            Tracing.TRACE(15, 1, "VideoActivity::satellitesChangedForMaster () returns");
        
    }
    
    /**
     * The gadget key is the master's image key when both a master and a connection id are given,
     * and otherwise the raw connection id, which may be null.
     */
    public void showBitmapOnDashboard(
    String cameraConnectionIdentifier,
    Bitmap image,
    float width,
    String imageKey,
    long timeStamp,
    int placeholderMode,
    MultiCamMaster master) {
        String gadgetKey = (master != null && cameraConnectionIdentifier != null)
                ? master.getImageKey(cameraConnectionIdentifier) : cameraConnectionIdentifier;
        
        DashboardGadget gadget = (DashboardGadget) findViewById(R.id.dashboardGadget);
        
        gadget.updateBitmap(image, timeStamp, 65535, placeholderMode, gadgetKey,
                cameraConnectionIdentifier);
    }
    
    @Override
    public void
            onThumbnailReceivedFrom(String cameraConnectionIdentifier, Bitmap image, String imageKey, long timeStamp,
                    int placeholderMode, MultiCamMaster master) {
        
        showBitmapOnDashboard(cameraConnectionIdentifier, image, UrlConstants.animationDelayMilliseconds, imageKey, timeStamp, placeholderMode,
                master);
    }
    
    /**
     * refocus reports whether the setting changed; only then are the buttons refreshed and the new
     * mode announced, with supported focus read as continuous.
     */
    private void showAutofocusStatus(View view) {
        VideoControlCenter ctrl = chronoController.getVideoController();
        if (ctrl.videoRecorder != null) {
            if (ctrl.videoRecorder.refocus()) {
                updateStatusButtons(null);
                if (ctrl.videoRecorder.isFocusSupported())
                    onStatusValue("Continuous autofocus set", longDuration);
                else
                    onStatusValue("Locked autofocus", longDuration);
            }
        }
    }
    
    /**
     * Expects a recorder to be present; after a successful toggle it announces the resulting
     * exposure mode for 4 seconds.
     */
    private void showExposureStatus(View view) {
        VideoControlCenter ctrl = chronoController.getVideoController();
        if (ctrl.videoRecorder.toggleExposureLock()) {
            updateStatusButtons(null);
            if (!ctrl.videoRecorder.isExposureLocked())
                onStatusValue("Continuous exposure set", longDuration);
            else
                onStatusValue("Locked exposure", longDuration);
        }
    }
    
    /**
     * Toggles the recorder's resolution and then redraws the resolution button image; nothing
     * happens without a recorder.
     */
    public void toggleResolution(View view) {
        VideoControlCenter vcc = chronoController.getVideoController();
        if (vcc.videoRecorder != null) {
            
            vcc.videoRecorder.toggleResolution(this);
            
            updateResolutionButtons();
        }
    }
    
    @Override
    protected void updateVideoPreview(boolean enabled) {
        super.updateVideoPreview(enabled);
    }
    
    public void updatePreviewLayout() {
    }
    
    @Override
    protected void installPreviewFrame(VideoPreview preview) {
        if (Tracing.isClassEnabled(9))
            Tracing.TRACE(9, 0, "call to VideoActivity::installPreviewFrameInView (.)");
        
        if (Tracing.isClassEnabled(9))
            Tracing.TRACE(9, 4, "adding preview as full screen view");
        FrameLayout previewFrame = (FrameLayout) findViewById(R.id.camera_preview);
        previewFrame.addView(preview, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        
        if (Tracing.isClassEnabled(9))
            Tracing.TRACE(9, 1, "VideoActivity::installPreviewFrameInView () return");
        
    }
    
    private void clearOverlay() {
    }
    
    /**
     * Always true, so in onCreate only the operating mode decides whether the close button shows.
     */
    private boolean canClose() {
        return true;
    }
}
