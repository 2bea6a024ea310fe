/*
 * Drives a lap-timer screen. It builds a row of action buttons from the lap timer engine's state,
 * refreshes status icons and the status gadget, and manages an optional inline camera preview.
 * computeButtonFlags turns the engine state into a bit mask, and updateButtons shows the views
 * whose bits are set, up to three or four of them. Calling requestButtonRefresh defers that
 * rebuild until the next updateStatusIcons call. The ChronoController passed to
 * setChronoController supplies the video controller; onResume, onPause and onVideoSelectionAllowed
 * route through updateVideoPreview, which asks the recorder for a preview layer or hands it back.
 */
package com.obrivik.laptimer.activities.sportchrono;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.GPSLibraryApp;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.GPSLibraryActivity;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.LapTimerEngine;
import com.obrivik.gpslibrary.model.POIs;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.gpslibrary.utility.UpdateCounter;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.gpslibrary.views.StatusGadget;
import com.obrivik.laptimer.activities.LapTimerApplication;
import com.obrivik.laptimer.activities.TriggerDetailsActivity;
import com.obrivik.laptimer.activities.assistants.CalibrationAssistant;
import com.obrivik.laptimer.media.VideoPreview;
import com.obrivik.tripmaster.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import unnamed.DeviceUtils;
import unnamed.ThemeHelper;
import unnamed.HoverController;
import unnamed.DrawingUtils;
import unnamed.VideoControlCenter;
import unnamed.ChronoController;
import unnamed.MotionCalibration;
import unnamed.MultiCamMaster;
import unnamed.PoiAlertDialog;
import unnamed.VideoControlCenterHoverViewAdapter;
import unnamed.VideoRecorder;

public class SportChronoActivity extends GPSLibraryActivity
        implements unnamed.HoverController.HoverHost, unnamed.VideoControlCenterHoverViewAdapter.VideoControlCenterListener {

    /**
     * Pairs one bit of the mask from computeButtonFlags with a layout view id and the action run
     * when that view is clicked. updateButtons builds one binding per button on every call.
     */
    public static class ButtonBinding {
        /**
         * A single bit, tested with a bitwise AND against the computed mask. A nonzero result
         * marks the button as wanted.
         */
        int buttonFlag;
        int viewId;
        View.OnClickListener clickListener;

        ButtonBinding(int buttonFlag, int viewId, View.OnClickListener clickListener) {
            this.buttonFlag    = buttonFlag;
            this.viewId        = viewId;
            this.clickListener = clickListener;
        }
    }

    /**
     * Highest Thread.activeCount() that buildUpdateRateText has seen. Because it is static, the
     * peak carries over to every later instance of the activity in the same process.
     */
    static int	peakThreadCount = 0;

    /**
     * Plain View subclass that only has the two-argument constructor used when a view is inflated
     * from XML.
     */
    static class AView extends View {

        public AView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    /**
     * Gates the manual go bit (2) and the stop/go bit (1) in computeButtonFlags. Subclasses may
     * override it to ignore the preference.
     */
    protected boolean isManualTimingShown() {
        return Globals.getPrefs().showManualTiming;
    }

    // The returned bits match the button flags registered in updateButtons ()
    protected int computeButtonFlags(LapTimerEngine lapTimerEngine) {
        // Example: lapping without manual video looping, with a recent triggered action, manual
        // timing shown, and a next lap that will not set the reference. That gives 128|16|8 = 152,
        // then |1 = 153, then |2048 = 2201, which means alert, interrupt, stop, stop/go and
        // set-reference.
        final VideoControlCenter lapController = chronoController.getVideoController();
        int					flags;

        if (	lapTimerEngine.isLapping()) {
            // alert | interrupt, plus stop unless looping manually
            flags = (Defines.supportsExport && lapController != null && lapController.isLoopingManually()) ? (128 | 16) : (128 | 16 | 8);

            // Stop/go (bit 1) is offered only when the engine reports a recently triggered action
            // and manual timing is shown.
            if (lapTimerEngine.isRecentActionTriggered() && isManualTimingShown()) {
                flags |= 1;
            }

            // Manual looping with export support adds the save-video bit (1048576). In that case
            // the stop bit (8) was left out just above.
            if(Defines.supportsExport && lapController != null && lapController.isLoopingManually()) {
                flags |= 1048576;
            }
        } else {
            // When not lapping, the engine status picks the base mask. Only statuses 5 and 6 get
            // special handling; every other status starts from an empty mask.
            switch (lapTimerEngine.getStatus()) {
                // Status 5 offers the charge button (1024), plus go (2) when manual timing is
                // shown. Example: 1024|2 = 1026.
                case 5:
                    flags = 1024;

                    if (isManualTimingShown()) flags |= 2;
                    break;

                // Status 6 offers only the reset button (32).
                case 6:
                    flags = 32;
                    break;

                default:
                    flags = 0;

                    if (isManualTimingShown()) flags |= 2;
                    break;
            }

            // A running recording replaces every bit chosen so far with the stop-video bit alone.
            // For example, 1026 from status 5 becomes 262144, and the following lines then OR
            // further bits into it.
            if (GPSLibraryMedia.hasCamera(this) && lapController != null && lapController.isRecording()) {
                flags = 262144;
            }

            // A nonzero lapped time adds reset (32) even after a recording has replaced the mask.
            // Home (4096) is always added while not lapping.
            if (lapTimerEngine.getTimeLapped() != 0) flags |= 32;
            flags |= 4096;

            // Loop-video (524288) appears when export is supported and the video controller
            // reports loop autostart for this activity.
            if(Defines.supportsExport && lapController != null && lapController.isLoopAutostart(this)) {
                flags |= 524288;
            }

            // The video button (512) needs a camera and no running recording, including when no
            // video controller exists yet.
            if (GPSLibraryMedia.hasCamera(this) && (lapController == null || !lapController.isRecording())) {
                flags |= 512;
            }
        }

        // Applies in both branches: the set-reference button (2048) is shown unless the next lap
        // is already going to set the reference.
        if (!lapTimerEngine.nextLapWillSetReference()) flags |= 2048;

        // The snapshot model discards everything above. The mask becomes alert|interrupt, which is
        // 144, or 656 when a camera exists because video (512) is added.
        if (Defines.cachedSnapshotModel()) {
            flags = (GPSLibraryMedia.hasCamera(this) ? 512 | 16 : 16) | 128;
        }

        return flags;
    }

    /**
     * When true, spawnPreviewLayer posts the installation of the preview to the main looper
     * instead of installing it inside the current call.
     */
    static private boolean		deferPreviewLayer		        = true;
    /**
     * Non-null only between onPreviewLayerReady and removePreviewLayer. updateVideoPreview checks
     * it to decide whether to spawn a layer or remove one.
     */
    VideoPreview		        videoPreview;
    /**
     * Supplied through setChronoController. updateVideoPreview, applyOrientationLock,
     * allowsNavigation and the orientation listener call it without a null check, so it has to be
     * set before onResume.
     */
    protected ChronoController	chronoController;
    /**
     * Set by requestButtonRefresh and cleared by updateStatusIcons just before that method
     * rebuilds the buttons.
     */
    private boolean				buttonsDirty;
    /**
     * Settings hover created in onCreate. It receives activity results, refresh requests and
     * visibility changes, and it is dismissed in onDestroy.
     */
    private HoverController settingsHelper;
    private VideoControlCenterHoverViewAdapter controlPanel;
    /**
     * Most recent video selection reported through either callback. It is handed back to the
     * control panel once a camera permission is granted.
     */
    private VideoControlCenter.VideoSelection videoSelection;

    /**
     * Created in onStart only if the status gadget is enabled, and released in onDestroy. It stays
     * null otherwise, so every use checks for null first.
     */
    private UpdateCounter		updateCounter;
    /**
     * Drives preview refreshes on device rotation. onResume and onPause turn it on and off, and
     * applyOrientationLock turns it on only while rotation is allowed.
     */
    private OrientationEventListener orientationListener;

    protected Vector			cachedItems;

    /**
     * Fix position captured when the alert dialog opens. Both dialog buttons clear it; opening a
     * second alert before answering the first overwrites it.
     */
    private GPSCoordinateType pendingAlertPosition;

    @Override
    @SuppressWarnings("UnusedParameters")
    public void forceVideoController(final View view) {
        // Opens the full VideoActivity screen; the view argument plays no part.
        final Intent controlCenterActivity = new Intent(getApplicationContext(), VideoActivity.class);
        startActivity(controlCenterActivity);
    }

    @SuppressWarnings("UnusedParameters")
    public void showVideoControlCenter(final View view) {
        // Reached through the video button (512) and passed straight to the control-center hover's
        // show handler.
        controlPanel.onShowClick(view);
    }

    @Override
    public void onVideoSelected(final VideoControlCenter.VideoSelection videoSelection) {
        // Only records the selection; unlike onVideoSelectionAllowed, it does not update the
        // preview.
        this.videoSelection = videoSelection;
    }

    @Override
    @SuppressWarnings("unused")
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only request codes 1 and 2 are handled, and only the first grant result is checked. On
        // grant, the pending video selection (saved by onVideoSelectionAllowed before the prompt)
        // is reapplied.
        if((requestCode == 1 || requestCode == 2) && (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            controlPanel.onVideoSelectionChanged(videoSelection);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The settings hover gets each activity result after the base class has processed it.
        settingsHelper.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("UnusedParameters")
    public void showConfiguration(final View view) {
        // Reached from the showConfiguration menu item; it refreshes the settings hover.
        settingsHelper.refresh();
    }

    @Override
    public void applyTracking(final boolean applyTracking) {
        super.applyTracking(applyTracking);
        // The click listener is attached only when tracking is switched on; switching tracking off
        // does not detach it here.
        if(applyTracking) {
            tracker.setClickListener(alertListener);
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void issueAlert(final View view) {
        // Without a realtime fix the method does nothing and shows no dialog.
        final GPSFixType fix = Globals.getFixes().getRealtimeGPSFix();

        if (fix != null) {
            pendingAlertPosition = fix.pos;
            final AlertDialog.Builder  builder = new AlertDialog.Builder(this);
            final ImageView            image   = new ImageView(this);

            image.setImageDrawable(getResources().getDrawable(R.drawable.poialertflagplain));
            builder.setView(image).setPositiveButton(StringUtils.LOCSTR(R.string.ls_Send_Alert_to_World), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Sends the position captured when the dialog opened, not a fresh fix.
                    Globals.getClientServer().sendAlertOnTrackForPosition(pendingAlertPosition);
                    pendingAlertPosition = null;
                }
            }).setNegativeButton(StringUtils.LOCSTR(R.string.ls_Cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    pendingAlertPosition = null;
                }
            });
            builder.create().show();
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void addTrigger(final View view) {
        // Used both by the set-trigger button (256) and by the add-trigger menu item. Without a
        // realtime fix nothing happens.
        GPSFixType fix = Globals.getFixes().getRealtimeGPSFix();

        if (fix != null) {
            confirmTriggerAtPosition(fix.pos);
        }
    }

    /**
     * Static, so once the duplicate warning has been accepted, later triggers in the same process
     * skip the dialog.
     */
    private static boolean duplicateWarningAccepted = false;

    @SuppressWarnings("UnusedParameters")
    public void showHome(final View view) {
        // Bound to the home button (4096); it closes the activity.
        finish();
    }

    private void openTriggerDetails(final GPSCoordinateType position) {
        // A track with a nonzero certificate sends the trigger to track 0 instead of the current
        // one. Example: current track 3 with a certificate gives 0, and without one gives 3.
        final int current = Globals.getLaps().getCurrentTrack();
        final int forTrack = Globals.getLaps().getCertificateForTrack(current) != 0 ? 0 : current;
        new out_int();
        // Places a manual trigger or POI at the position. A returned index of 0xffff means no
        // details screen is opened.
        final int poiIndex = Globals.getPOIs().setManualTriggerOrPOIAtGPSCoord(forTrack, position, (short) 0);

        if (poiIndex != 0xffff) {
            final Intent intent = new Intent(this, TriggerDetailsActivity.class);

            // The new POI opens in an editable details screen identified by its index.
            intent.putExtra("poiIndex",	poiIndex);
            intent.putExtra("editable", true);
            startActivity(intent);
        }
    }

    protected void confirmTriggerAtPosition(final GPSCoordinateType position) {
        // The listener opens editable details for any index other than 0xffff. The returned flag
        // decides whether a new trigger may be created here.
        final Boolean allowsCreate = Globals.getPOIs().checkPOIDuplicateForGPSCoord(position, new POIs.CheckPOIListener() {
            public void onResult(int poiIndex) {
                if (poiIndex != 0xffff) {
                    final Intent intent = new Intent(SportChronoActivity.this, TriggerDetailsActivity.class);

                    intent.putExtra("poiIndex", poiIndex);
                    intent.putExtra("editable", true);
                    startActivity(intent);
                }
            }
        });

        // If creation is allowed, dialog 8110 is shown once. A result of 0 records acceptance and
        // creates the trigger, and any other result abandons it.
        if(allowsCreate) {
            if (!duplicateWarningAccepted) {
                Dialog.show(8110, Defines.appName, new Dialog.DialogResultListener() {
                    public void onSelection(int resultID) {
                        if (resultID == 0) {
                            duplicateWarningAccepted = true;
                            openTriggerDetails(position);
                        }
                    }
                });
            } else {
                openTriggerDetails(position);
            }
        }
    }

    public void lockCalibration(final View view) {
        // Locks the current sensor calibration.
        Globals.getFixes().getSensors().calibrateLock();
    }

    @SuppressWarnings("WeakerAccess")
    public void resetAccelerationCalibration(final View view) {
        // The dialog is shown first. Then calibration is reset and a standstill calibration is
        // started; unlockCalibration reuses this sequence.
        Dialog.show(9021);
        Globals.getFixes().getSensors().calibrateReset(false);
        Globals.getFixes().getSensors().calibrateStandstill(true);
    }

    public void resetTemperatureCalibration(final View view) {
        // Only raises a debug alert; no calibration changes.
        Dialog.showDebugAlert("SportChronoController::resetTemperatureCalibration:");
    }

    public void calibration(final View view) {
        Dialog.showDebugAlert("SportChronoController::calibration:");
    }

    @SuppressWarnings("WeakerAccess")
    public void unlockCalibration(final View view) {
        // Unlocking means a full acceleration-calibration reset.
        resetAccelerationCalibration(view);
    }

    @SuppressWarnings("WeakerAccess")
    public void advancedCalibration(final View view) {
        // A nonzero result from the assistant enables motion calibration and marks the buttons for
        // rebuilding, because the calibration state can change which buttons apply.
        CalibrationAssistant.showCalibrationDialog(this, new Dialog.DialogResultListener() {
            public void onSelection(int resultID) {
                if (resultID != 0) {
                    Dialog.show(9815, Defines.appName);
                    MotionCalibration.getInstance().setCalibrationEnabled(true);
                    requestButtonRefresh();
                }
            }
        });
    }

    @SuppressWarnings("WeakerAccess")
    public void presetCalibration(final View view) {
        // Turns motion calibration off after the dialog and requests a button rebuild.
        Dialog.show(9814, Defines.appName);
        MotionCalibration.getInstance().setCalibrationEnabled(false);
        requestButtonRefresh();
    }

    public void resetPositions(final View view) {
        // The base class only logs; subclasses that bind the reset-position button (4194304) are
        // expected to override it.
        Log.e("ERROR", "SportChronoController::resetPositions () must be overridden!");
    }

    public void resetSpeed(final View view) {
        // Same rule as resetPositions, for the reset-speed button (64).
        Log.e("ERROR", "SportChronoActivity::resetSpeed () must be overridden!");
    }

    public void setChronoController(final ChronoController controller) {
        // Must be called before the activity resumes; see the field comment.
        this.chronoController = controller;
    }

    public void requestButtonRefresh() {
        // Deferred: nothing changes on screen until the next updateStatusIcons call sees the flag.
        buttonsDirty = true;
    }

    public void updateButtons(final LapTimerEngine engine) {
        // The mask is computed once, so every button decision in this pass sees the same engine
        // state.
        final int flags = computeButtonFlags(engine);
        // The order of the bindings is the priority order: only the first active bindings, up to
        // the slot limit, become visible.
        final List<ButtonBinding> bindings = new LinkedList<ButtonBinding>();

        // Add all the available buttons by their flags:
        bindings.add(new ButtonBinding(1, R.id.stopGoButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) { chronoController.stopStartLapping(SportChronoActivity.this); }
        }));
        bindings.add(new ButtonBinding(2, R.id.goButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) { chronoController.startLapping(SportChronoActivity.this); }
        }));
        bindings.add(new ButtonBinding(4, R.id.intermediateButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) { chronoController.stopIntermediate(SportChronoActivity.this); }
        }));
        bindings.add(new ButtonBinding(8, R.id.stopButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) { chronoController.stopLapping(SportChronoActivity.this); }
        }));
        bindings.add(new ButtonBinding(16, R.id.interruptButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) { chronoController.resetLapping(SportChronoActivity.this); }
        }));
        bindings.add(new ButtonBinding(32, R.id.resetButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) { chronoController.resetLappingAndTrack(SportChronoActivity.this); }
        }));
        bindings.add(new ButtonBinding(64, R.id.resetSpeedButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) { resetSpeed(view); }
        }));
        bindings.add(new ButtonBinding(128, R.id.alertButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) {
                issueAlert(view);
            }
        }));
        bindings.add(new ButtonBinding(256, R.id.setTriggerButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) {
                addTrigger(view);
            }
        }));
        bindings.add(new ButtonBinding(512, R.id.videoButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) {
                showVideoControlCenter(view);
            }
        }));
        bindings.add(new ButtonBinding(1024, R.id.chargeButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) {
                chronoController.chargeLapping(SportChronoActivity.this);
            }
        }));
        bindings.add(new ButtonBinding(2048, R.id.setRefButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) {
                chronoController.setNextLapSetsReference(SportChronoActivity.this);
            }
        }));
        bindings.add(new ButtonBinding(4096, R.id.homeButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) {
                showHome(view);
            }
        }));
        bindings.add(new ButtonBinding(8192, R.id.resetAccelerationCalibrationButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) {
                resetAccelerationCalibration(view);
            }
        }));
        bindings.add(new ButtonBinding(16384, R.id.lockCalibrationButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) {
                lockCalibration(view);
            }
        }));
        bindings.add(new ButtonBinding(32768, R.id.unlockCalibrationButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) {
                unlockCalibration(view);
            }
        }));
        bindings.add(new ButtonBinding(65536, R.id.advancedCalibrationButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) {
                advancedCalibration(view);
            }
        }));
        bindings.add(new ButtonBinding(131072, R.id.presetCalibrationButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) {
                presetCalibration(view);
            }
        }));
        bindings.add(new ButtonBinding(262144, R.id.stopVideoButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) {
                chronoController.stopLapping(SportChronoActivity.this);
            }
        }));
        bindings.add(new ButtonBinding(524288, R.id.loopVideoButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) {
                chronoController.restartLapping(SportChronoActivity.this);
            }
        }));
        bindings.add(new ButtonBinding(1048576, R.id.saveVideoButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) {
                chronoController.saveLoop(SportChronoActivity.this);
            }
        }));
        bindings.add(new ButtonBinding(2097152, R.id.calibrationTemperatureButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) {
                calibration(view);
            }
        }));
        bindings.add(new ButtonBinding(4194304, R.id.resetPositionButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) {
                resetPositions(view);
            }
        }));
        bindings.add(new ButtonBinding(8388608, R.id.resetTemperatureCalibrationButton, new View.OnClickListener() {
            @SuppressWarnings("UnusedParameters")
            public void onClick(View view) {
                resetTemperatureCalibration(view);
            }
        }));

        // Let's calculate how many buttons will be used. Only views that are
        //	buttons or view groups count, up to the maximum number of buttons.
        int maxButtons = DeviceUtils.isLargeScreen(this) ? 4 : 3, usedButtons = 0;

        // Example: mask 2201 gives the active bindings stop/go, stop, interrupt, alert and
        // set-ref, in that order. If each of those views is a Button or ViewGroup, a four-slot
        // screen counts 4 and set-ref stays hidden, while a three-slot screen shows only stop/go,
        // stop and interrupt.
        for (final ButtonBinding binding : bindings) {
            // A missing id returns null, and null fails both instanceof tests, so absent views are
            // skipped and never count against the limit.
            final View view = findViewById(binding.viewId);

            // Check whether the resource ID represents a <Button> (and not a <ImageView>
            //	for example) and that there's still room for a button...
            if ((view instanceof Button || view instanceof ViewGroup) && usedButtons < maxButtons) {
                // Only count buttons whose flag is active:
                if ((binding.buttonFlag & flags) != 0) {
                    usedButtons++;
                }
            }
        }

        // Small screens with all button slots used share the width evenly;
        //	otherwise buttons get a fixed width:
        final boolean flat = !(DeviceUtils.isSmallScreen(this) && usedButtons == maxButtons);
        // The second pass applies the same rule as the counting pass, so it ends with the same
        // count as usedButtons.
        int buttonCount = 0;

        // Every Button or ViewGroup that is not chosen is set to GONE. Click listeners are set
        // only on chosen views, so hidden views keep whatever listener they already had.
        for (final ButtonBinding binding : bindings) {
            final View view = findViewById(binding.viewId);

            // Check whether the resource ID represents a <Button> (and not a <ImageView>
            //	for example) ...
            if (view instanceof Button || view instanceof ViewGroup) {
                // Make the view visible and assign key-action.
                //	Also make sure it's within the maximum number of buttons:
                if (buttonCount < maxButtons && (binding.buttonFlag & flags) != 0) {
                    buttonCount++;
                    view.setVisibility(View.VISIBLE);
                    view.setOnClickListener(binding.clickListener);
                } else {
                    view.setVisibility(View.GONE);
                }

                // Finally apply flat/neighbor layout option:
                final LinearLayout.LayoutParams viewParams = (LinearLayout.LayoutParams)view.getLayoutParams();

                // Flat buttons get a fixed width of 140 dp converted to pixels. Weighted buttons
                // use width 0 and weight 1, so the LinearLayout splits the row evenly.
                if (flat) {
                    viewParams.width = DrawingUtils.dpToPx(140.0F);
                } else {
                    viewParams.weight = 1;
                    viewParams.width = 0;
                }
                view.setLayoutParams(viewParams);
            }
        }

        // The layout parent ("buttonGroup") is a horizontal <LinearLayout>.
        //	When the layout is flat we center the buttons. Otherwise, we'll
        //	assign to the <LinearLayout> a scaled weightSum:
        final LinearLayout buttons = (LinearLayout)findViewById(R.id.buttonGroup);

        // The group is optional. Without it, the per-button params set above are all that change.
        if (buttons != null) {
            final LinearLayout.LayoutParams buttonsParams = (LinearLayout.LayoutParams)buttons.getLayoutParams();

            if (flat) {
                buttonsParams.gravity = Gravity.CENTER;
                buttonsParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                buttons.setWeightSum(0);
            } else {
                buttonsParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                // The weight sum equals the number of visible buttons, each with weight 1.
                // Example: three visible buttons give a sum of 3, so each takes a third of the
                // width.
                buttons.setWeightSum(buttonCount);
            }
        }
    }

    protected String buildUpdateRateText() {
        String msg;

        // L:xxx%@%d H:xxx+xxx Q:x/x/x
        //	L -> load and thread count
        //	H -> heap
        //	Q -> queues (sensors,records,messages)
        final int	updateRate10	= updateCounter.updatesPerSecond10();
        // Example: a value of 30 from updatesPerSecond10 gives (50 - 30) * 10 / 5 = 40, shown as
        // "40%". At 50 or above the load is 0, and at 0 it is 100.
        final int	load			= 50 < updateRate10 ? 0 : (50 - updateRate10) * 10 / 5;

        // Updates the static peak; the format call below reads activeCount again, so the two
        // readings may differ.
        if (Thread.activeCount() > peakThreadCount) peakThreadCount = Thread.activeCount();

        final int	queuedFixes		= Globals.getFixes().getSensors().numQueuedFixes();
        final int	queuedRecs		= Globals.getFixes().numQueuedRecords();
        final int	queuedMessages	= Globals.getClientServer().numQueuedMessages();
        // Used Java heap, taken as total memory minus free memory. The second figure is the native
        // heap size.
        final long	sameInProcess	= Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        final long	heapSize		= Debug.getNativeHeapSize();

        // Locale.ENGLISH keeps the digits ASCII in every locale, and %% prints a literal percent
        // sign. Example: "L:40%@25 H:…+… Q:0/2/1".
        msg = String.format(Locale.ENGLISH, "L:%d%%@%d H:%s+%s Q:%d/%d/%d", load, Thread.activeCount(), Units.BytesNumberToString(sameInProcess), Units.BytesNumberToString(heapSize), queuedFixes, queuedRecs, queuedMessages);

        return msg;
    }

    @Override
    public void onGadgetUpdated(final StatusGadget gadget) {
        final ChronoController controller = chronoController;

        if (controller != null) {
            final VideoControlCenter lapController = controller.getVideoController();
            final boolean recording = lapController != null && lapController.isRecording();
            // Autostart counts as ready only while no recording runs and a video controller
            // exists.
            final boolean readyToRecord = (recording || lapController == null) ? false : lapController.isAutostart();
            boolean showLocalState;

            // With snapshots supported and an unrestricted multi-cam master, a multi-cam recording
            // shows state 8 or 3 depending on the local recording, and a licensed idle multi-cam
            // shows state 2. An unlicensed or restricted master, a missing one, or no snapshot
            // support falls through to the local states.
            if (Defines.supportsSnapshots) {
                final MultiCamMaster multiCam = MultiCamMaster.getInstance(this);

                if (multiCam != null && !multiCam.isRestricted()) {
                    if (multiCam.isRecording()) {
                        gadget.setVideoState(recording ? 8 : 3);
                        showLocalState = false;
                    } else if (!multiCam.isLicensed()) {
                        showLocalState = true;
                    } else {
                        gadget.setVideoState(2);
                        showLocalState = false;
                    }
                } else {
                    showLocalState = true;
                }
            } else {
                showLocalState = true;
            }

            final boolean multiCamRemote = Defines.multiCamRemote;

            // Local precedence: a recording (7) beats ready (1), which beats idle (0).
            if (showLocalState) {
                if (recording) {
                    gadget.setVideoState(7);
                } else if (readyToRecord) {
                    gadget.setVideoState(1);
                } else {
                    gadget.setVideoState(0);
                }
            }
        }
    }

    public void updateStatusIcons(final LapTimerEngine lapTimerEngine, boolean rawUpdate, final boolean freshFix) {
        final TextView updateRateLabel = (TextView)findViewById(R.id.updateRateLabel);

        // Each call advances the update counter, so the rate measures how often this method runs.
        // The label is cleared when there is no counter or the gadget is disabled.
        if (updateCounter != null && shouldShowStatusGadget()) {
            updateCounter.progressUpdateRate();
            updateRateLabel.setText(buildUpdateRateText());
        } else {
            updateRateLabel.setText("");
        }

        final ImageView statusIconListGadgetLog = (ImageView) findViewById(R.id.statusIconListGadgetLogging);
        // Every status view below is used without a null check, so the layout has to contain all
        // of them.
        statusIconListGadgetLog.setVisibility(Tracing.isFilterSet() ? View.VISIBLE : View.GONE);

        final ImageView statusIconListGadgetLock = (ImageView) findViewById(R.id.statusIconListGadgetLock);
        // Standard detail level gates the lock, root, rotation, OBD and load icons together.
        boolean showLockIcon = ThemeHelper.isDetailLevelEnabled(ThemeHelper.detailLevelStandard);

        if (showLockIcon) {
            final View sportChronoContentView = findViewById(R.id.sportChronoView);
            // The lock icon follows keepScreenOn on the content view. If that view is missing, the
            // icon shows as unlocked.
            boolean isLocked = sportChronoContentView != null ? sportChronoContentView.getKeepScreenOn() : false;
            statusIconListGadgetLock.setImageDrawable(getResources().getDrawable(isLocked ? R.drawable.lockedstatusicon : R.drawable.unlockedstatusicon));
            statusIconListGadgetLock.setVisibility(View.VISIBLE);
        } else {
            statusIconListGadgetLock.setVisibility(View.GONE);
        }

        final ImageView statusIconListGadgetSkull = (ImageView) findViewById(R.id.statusIconListGadgetSkull);
        statusIconListGadgetSkull.setVisibility((GPSLibraryApp.checkRooted() && showLockIcon) ? View.VISIBLE : View.GONE);

        boolean isRotatable;
        // Mirrors applyOrientationLock. Unspecified means free rotation and the two sensor
        // orientations mean locked; any other value is logged and treated as locked.
        switch (getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED: {
                isRotatable = true;
                break;
            }
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE: {
                isRotatable = false;
                break;
            }
            default: {
                Log.w("ORIENTATION", "unexpected requested screen orientation: " + getRequestedOrientation());
                isRotatable = false;
                break;
            }
        }

        final ImageView statusIconListGadgetRotation = (ImageView) findViewById(R.id.statusIconListGadgetRotate);
        statusIconListGadgetRotation.setVisibility((isRotatable && showLockIcon) ? View.VISIBLE : View.GONE);

        final ImageView statusIconListGadgetOBD = (ImageView) findViewById(R.id.statusIconListGadgetOBD);
        statusIconListGadgetOBD.setVisibility((showLockIcon && Globals.getFixes().sensorsSupportOBD()) ? View.VISIBLE : View.GONE);

        final ImageView engineLoadIndicator = (ImageView) findViewById(R.id.statusIconListGadgetLoad);

        if (showLockIcon) {
            // Loads 1 to 3 pick an icon. Any other value keeps the previous drawable but still
            // shows the indicator.
            switch (lapTimerEngine.engineLoad()) {
                case 1:
                    engineLoadIndicator.setImageDrawable(getResources().getDrawable(R.drawable.normalloadstatusicon));
                    break;

                case 2:
                    engineLoadIndicator.setImageDrawable(getResources().getDrawable(R.drawable.highloadstatusicon));
                    break;

                case 3:
                    engineLoadIndicator.setImageDrawable(getResources().getDrawable(R.drawable.criticalloadstatusicon));
                    break;
            }
            engineLoadIndicator.setVisibility(View.VISIBLE);
        } else {
            engineLoadIndicator.setVisibility(View.GONE);
        }

        // The flag is cleared before the rebuild, so a refresh requested during updateButtons
        // survives and runs on the next call.
        if (buttonsDirty) {
            buttonsDirty = false;
            updateButtons(lapTimerEngine);
        }

        // On raw updates the whole content view is invalidated and redrawn.
        if (rawUpdate) {
            findViewById(android.R.id.content).invalidate();
        }
    }

    public void onStatusValue(final String key, final float value) {
        // The base implementation does nothing...
    }

    @SuppressWarnings("WeakerAccess")
    public void updateStatusButtons(View view) {
    }

    @Override
    public void onTrackChanged() {
    }

    @Override
    public void onTrackingReset() {
        // Only a standing-start alert hover resets lapping and the track, and only when a
        // controller is set.
        if (callback == PoiAlertDialog.AlertHoverType.AlertHoverStandingStart && chronoController != null) {
            chronoController.resetLappingAndTrack(this);
        }
    }

    @Override
    public void onReferenceChanged() {
    }

    protected int getDefaultOrientation() {
        // Subclasses override this to fix an orientation. When it stays unspecified,
        // applyOrientationLock may pick a sensor orientation by screen size.
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers this instance with the application; onPause clears it by passing null.
        LapTimerApplication.getInstance2().attachSportChronoActivity(this);
        settingsHelper.applyPendingRefresh();
        // Resets the counter so the rate shown after a pause does not include the paused time.
        if (updateCounter != null) updateCounter.reset();

        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }

        // Reinstalls the inline preview if the current selection uses the internal camera.
        updateVideoPreview(true);
    }

    @Override
    public void onPause() {
        if (chronoController != null) {
            final VideoControlCenter controller = chronoController.getVideoController();

            // Leaving the screen stops an internal-camera recording, and the forced stop is
            // written to the system log.
            if (controller != null && controller.isRecording() && VideoControlCenter.usesInternalCamera(controller.getVideoSelection())) {
                final VideoRecorder recorder = controller.videoRecorder;
                Tracing.SystemLog("Found active video recording when closing activity " + getLocalClassName() + "; forcing stop...");

                if (recorder != null) {
                    // Force the recording to stop:
                    recorder.stopRecording(this);
                }
            }
            // Passing false removes any installed preview and unregisters the activity from the
            // controller.
            updateVideoPreview(false);
        }

        LapTimerApplication.getInstance2().attachSportChronoActivity(null);
        // Both hovers are hidden before the base pause runs last.
        settingsHelper.setHoverVisible(false);
        controlPanel.setControlCenterVisible(false);

        if (orientationListener.canDetectOrientation()) {
            orientationListener.disable();
        }
        super.onPause();
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public boolean usesNavigationHover() {
        return false;
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public boolean showsManualTiming() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts with no cached items for each new activity instance.
        cachedItems = null;

        // Both hovers use this activity as host and listener, so they must exist before onResume,
        // onPause and onDestroy use them.
        this.settingsHelper = HoverController.create(this, this);
        this.controlPanel = VideoControlCenterHoverViewAdapter.create(this, this);

        this.orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Traces only when both trace classes are enabled.
                if(Tracing.isClassEnabled(44) && Tracing.isClassEnabled(9)) {
                    Tracing.TRACE(9, 4, "OrientationEventListener::onOrientationChanged (orientation: " + orientation + ") called...");
                }

                final VideoControlCenter controller = chronoController.getVideoController();

                // Each known orientation reading asks the controller to show its preview again, so
                // the preview tracks device rotation.
                if (controller != null && orientation != ORIENTATION_UNKNOWN) {
                    controller.showPreview(SportChronoActivity.this);
                }
            }
        };
    }

    public void applyOrientationLock(final boolean requestRotation) {
        final VideoControlCenter controller = chronoController.getVideoController();
        boolean shouldRotate = requestRotation;

        // A rotation request is refused while the internal camera records.
        if (shouldRotate && controller != null && controller.isRecording()) {
            // No rotation while recording video from the internal camera ...
            VideoControlCenter.VideoSelection videoSelection = controller.getVideoSelection();

            if (VideoControlCenter.usesInternalCamera(videoSelection)) {
                if(Tracing.isClassEnabled(44) && Tracing.isClassEnabled(13)) {
                    Tracing.TRACE(13, 4, "rotation limited for SportChrono due to ongoing video recordings...");
                }
                shouldRotate = false;
            }
        }

        final int currentOrientation = getRequestedOrientation();
        // Example: a small screen with rotation refused and an unspecified default ends at
        // SENSOR_PORTRAIT. If both screen checks pass, the small-screen check runs last and wins;
        // if neither passes, the orientation stays unspecified.
        int requestedOrientation = getDefaultOrientation();

        if(!shouldRotate) {
            if(DeviceUtils.isLargeScreen(this) && getDefaultOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            }
            if(DeviceUtils.isSmallScreen(this) && getDefaultOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            }
        }
        // The listener runs only while rotation is allowed, so previews are not refreshed on a
        // locked screen.
        if(orientationListener.canDetectOrientation()) {
            if(shouldRotate) {
                orientationListener.enable();
            } else {
                orientationListener.disable();
            }
        }
        // The orientation is requested only when it differs from the current request.
        if (currentOrientation != requestedOrientation) {
            setRequestedOrientation(requestedOrientation);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Created once per instance. A later onStart keeps the existing counter, and none is
        // created while the gadget is disabled.
        if (updateCounter == null && shouldShowStatusGadget()) {
            updateCounter = new UpdateCounter();
        }
    }

    private boolean shouldShowStatusGadget() {
        // Enabled at full detail level, or at any debug level other than 1.
        return ThemeHelper.isDetailLevelEnabled(ThemeHelper.detailLevelFull) || (Defines.DEBUG_LEVEL() != 1);
    }

    protected boolean shouldShowActionBarGadget() {
        return true;
    }

    @Override
    public int getMenuResourceId() {
        // With the isProductTwentyTwo flag set, menu id 0 is returned; otherwise the base menu is
        // used.
        return Defines.isProductTwentyTwo ? 0 : super.getMenuResourceId();
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            if (shouldShowActionBarGadget()) {
                int displayOptions = actionBar.getDisplayOptions();

                // The custom view from gadget_status is cast to StatusGadget below, so that
                // layout's root has to be a StatusGadget.
                actionBar.setCustomView(R.layout.gadget_status);
                displayOptions |= ActionBar.DISPLAY_SHOW_CUSTOM;

                StatusGadget gadget = (StatusGadget) actionBar.getCustomView();
                gadget.setBackgroundColor(Color.TRANSPARENT);

                // Small screens drop the title so the centred gadget has room.
                if (DeviceUtils.isSmallScreen(this)) {
                    displayOptions &= ~ActionBar.DISPLAY_SHOW_TITLE;
                }
                actionBar.setDisplayOptions(displayOptions);

                ActionBar.LayoutParams layoutParams = (ActionBar.LayoutParams) gadget.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER;
                gadget.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void onLowMemory() {
        // Only logs the low-memory event.
        Log.i("INFO", getClass().getName() + "::onLowMemory () called...");
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onDestroy() {
        // Both hovers are dismissed and the counter's peer is released before the base teardown.
        settingsHelper.dismiss2();
        controlPanel.dismiss();

        if (updateCounter != null) {
            updateCounter.releasePeer();
            updateCounter = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                return super.onOptionsItemSelected(item);
            }
            case R.id.addtrigger_button: {
                // The action view may be null; addTrigger ignores its argument.
                addTrigger(item.getActionView());
                return true;
            }
            case R.id.showConfiguration: {
                showConfiguration(item.getActionView());
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public boolean allowsNavigation() {
        // Navigation is blocked while the internal camera records, and a toast asks to stop first.
        // onBackPressed checks this.
        final VideoControlCenter controller = chronoController.getVideoController();

        if (controller != null && controller.isRecording() &&
                VideoControlCenter.usesInternalCamera(controller.getVideoSelection())) {
            Toast.makeText(
                    this,
                    StringUtils.LOCSTR(R.string.ls_Please_stop_video_recording_before_closing_this_view_),
                    Toast.LENGTH_LONG
            ).show();
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (allowsNavigation()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onVideoSelectionAllowed(VideoControlCenter.VideoSelection videoSelection) {
        if(Tracing.isClassEnabled(9)) {
            Tracing.TRACE(9, 0, "call to SportChronoActivity::onVideoSelectionChanged (videoSelection: " + videoSelection + ")");
        }
        // Stores the selection and then updates the preview; onVideoSelected only stores it.
        this.videoSelection = videoSelection;

        // Indicate that the (inline) video-preview ought to be updated ...
        updateVideoPreview(true);

        if(Tracing.isClassEnabled(9)) {
            Tracing.TRACE(9, 1, "SportChronoActivity::onVideoSelectionChanged ()");
        }
    }

    protected void updateVideoPreview(final boolean activityIsActive) {
        if(Tracing.isClassEnabled(9)) {
            Tracing.TRACE(9, 0, "call to SportChronoActivity::updateVideoPreview (activityIsActive: " + activityIsActive + ")");
        }

        final VideoControlCenter controller = chronoController.getVideoController();
        // A preview is needed only while the activity is active and the selection uses the
        // internal camera.
        final boolean needsPreviewLayer = (activityIsActive && controller != null && VideoControlCenter.usesInternalCamera(controller.getVideoSelection()));

        // The activity is registered with the controller before the layer is requested. On removal
        // it is unregistered only after the layer has been returned.
        if (needsPreviewLayer && videoPreview == null) {
            controller.setVideoController(this);
            spawnPreviewLayer();
        } else {
            if (!needsPreviewLayer && videoPreview != null) {
                removePreviewLayer();
                controller.setVideoController(null);
            }
        }

        if(Tracing.isClassEnabled(9)) {
            Tracing.TRACE(9, 1, "SportChronoActivity::updateVideoPreview () returns");
        }
    }

    protected void installPreviewFrame(final VideoPreview preview) {
        if (Tracing.isClassEnabled(9)) {
            Tracing.TRACE(9, 0, "call to SportChronoActivity::installPreviewFrameInView (.)");
        }

        LinearLayout containerView = (LinearLayout) findViewById(R.id.statusIconListGadget);
        int previewWidthInDp;

        // The status icon list is preferred. Otherwise the preview goes at the end of
        // sportChronoView.
        if (containerView != null) {
            if (Tracing.isClassEnabled(9)) {
                Tracing.TRACE(9, 4, "adding preview to status list");
            }
            previewWidthInDp = DrawingUtils.dpToPx(10.0F);
        } else {
            if (Tracing.isClassEnabled(9)) {
                Tracing.TRACE(9, 4, "adding preview to end of main view");
            }
            containerView = (LinearLayout) findViewById(R.id.sportChronoView);
            // The value becomes the preview's height and the width follows from it. Example: 72
            // gives a width of 72 * 1280 / 720 = 128.
            previewWidthInDp = 72;
        }

        containerView.addView(preview);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) preview.getLayoutParams();

        // Keep a 1280:720 aspect ratio for the given preview height:
        lp.width    = previewWidthInDp*1280/720;
        lp.height 	= previewWidthInDp;

        // Center vertically in the container
        lp.gravity = Gravity.CENTER_VERTICAL;

        preview.setLayoutParams(lp);

        if (Tracing.isClassEnabled(9)) {
            Tracing.TRACE(9, 1, "SportChronoActivity::installPreviewFrameInView () returns");
        }
    }

    /**
     * Subclass hook, called before the preview is added to the view hierarchy.
     */
    public void onPreviewAttached() {
    }

    private void onPreviewLayerReady(final VideoPreview preview) {
        if (Tracing.isClassEnabled(9)) {
            Tracing.TRACE(9, 0, "call to SportChronoActivity::previewLayerReady (.)");
        }

        // Stored even when null, which leaves no preview recorded.
        videoPreview = preview;

        if (preview != null) {
            onPreviewAttached();

            // A view can have only one parent; adding one that still has a parent throws. It is
            // therefore detached first.
            ViewGroup parentView = (ViewGroup) preview.getParent();

            if (parentView != null) {
                if (Tracing.isClassEnabled(9)) {
                    Tracing.TRACE(9, 4, "unexpected: preview seems to be part of a view hierarchy already");
                }
                parentView.removeView(preview);
            }

            if (Tracing.isClassEnabled(9)) {
                Tracing.TRACE(9, 4, "adding preview layer to view hierarchy...");
            }

            installPreviewFrame(preview);
        }

        if (Tracing.isClassEnabled(9)) {
            Tracing.TRACE(9, 1, "SportChronoActivity::previewLayerReady () returns");
        }
    }

    /**
     * Detaches the preview, hands the layer back to the recorder when one exists, then clears the
     * field so updateVideoPreview can spawn again.
     */
    protected void removePreviewLayer() {
        if (Tracing.isClassEnabled(9)) {
            Tracing.TRACE(9, 0, "call to SportChronoActivity::removePreviewLayer (.)");
        }

        if (videoPreview != null) {
            ViewGroup parentView = (ViewGroup) videoPreview.getParent();

            if (parentView != null) {
                parentView.removeView(videoPreview);
            }

            final VideoControlCenter controller = chronoController.getVideoController();

            if (controller.videoRecorder != null) {
                controller.videoRecorder.returnPreviewLayer(this);
            }
            videoPreview = null;
        }

        if (Tracing.isClassEnabled(9)) {
            Tracing.TRACE(9, 1, "SportChronoActivity::removePreviewLayer () returns");
        }
    }

    protected void spawnPreviewLayer() {
        if (Tracing.isClassEnabled(9)) {
            Tracing.TRACE(9, 0, "call to SportChronoActivity::spawnPreviewLayer (.)");
        }

        final VideoControlCenter controller = chronoController.getVideoController();

        if (controller != null && controller.videoRecorder != null) {
            // The recorder hands out the preview view.
            final VideoPreview preview = controller.videoRecorder.usePreviewLayer(this);

            // Deferred installation happens on a later main-looper pass, and videoPreview stays
            // null until the posted runnable has run.
            if (deferPreviewLayer) {
                if (Tracing.isClassEnabled(9)) {
                    Tracing.TRACE(9, 4, "dispatching preview to previewLayerReady ()...");
                }
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    public void run() {
                        onPreviewLayerReady(preview);
                    }
                });
            } else {
                onPreviewLayerReady(preview);
            }
        } else {
            // Without a controller or recorder, no preview is created and the error is traced.
            Tracing.TRACEE(9, 4, "error condition, videoControlCenter not initialized");
        }
        if (Tracing.isClassEnabled(9)) {
            Tracing.TRACE(9, 1, "SportChronoActivity::spawnPreviewLayer () returns");
        }
    }

    /**
     * Tracker clicks charge only while tracking and the callback is the charge standing
     * start. A null view is treated as a timeout.
     */
    final private PoiAlertDialog.AlertClickListener alertListener = new PoiAlertDialog.AlertClickListener() {
        @Override
        public void onAlertClick(final View trackingView) {
            // Any other non-null view is ignored.
            if (trackingView == tracker.contentView && isTracking()) {
                if (getCallback() == PoiAlertDialog.AlertHoverType.AlertHoverChargeStandingStart) {
                    chronoController.chargeLapping(SportChronoActivity.this);
                }
            } else if (trackingView == null) {
                onTrackingTimeout(trackingView);
            }
        }
    };
}
