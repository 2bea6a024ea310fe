/*
 * Drives motion-sensor calibration from a hover panel. A confirmation dialog, chosen by the
 * calibration method, gates the start. The panel's Calibrate button runs the action for the
 * sensors' current calibration status, and Reset starts over. After each action the panel shows
 * the step for the new status, and a static helper supplies the status text for a tile.
 */
package com.obrivik.laptimer.activities.assistants;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.tripmaster.R;

import unnamed.CalibrationAssistantView;
import unnamed.HoverDialog;
import unnamed.MotionCalibration;

public class CalibrationAssistant extends Assistant {

    public CalibrationAssistant(Activity activity, OnFinishListener listener)
    {
        super(activity, listener);
    }

    public static void showCalibrationDialog(Context context, Dialog.DialogResultListener listener)
    {
        // Methods 1 to 4 each map to their own dialog; any other method keeps the default 9810.
        int calibrationDialog = 9810;

        switch (MotionCalibration.getInstance().getCalibrationMethod()) {
            case 1:
                calibrationDialog = 9810;
                break;
            case 2:
                calibrationDialog = 9811;
                break;
            case 3:
                calibrationDialog = 9816;
                break;
            case 4:
                calibrationDialog = 9813;
                break;
            default:
                break;
        }

        Dialog.show(calibrationDialog, listener);
    }

    public interface CalibrationCallback {

        void onResult(boolean proceed);
    };

    public void confirmCalibrate(final CalibrationCallback callback)
    {
        // Method 5 proceeds without asking. Otherwise choice 0 declines and reports false, while
        // any other choice enables calibration before reporting true; a null callback only skips
        // the report.
        if (MotionCalibration.getInstance().getCalibrationMethod() == 5) {

            if (callback != null) callback.onResult(true);
        }
        else {
            showCalibrationDialog(activity, new Dialog.DialogResultListener() {
                @Override
                public void onSelection(int index) {

                    if (index == 0) {
                        if (callback != null) callback.onResult(false);
                    }
                    else {

                        MotionCalibration.getInstance().setCalibrationEnabled(true);
                        if (callback != null) callback.onResult(true);
                    }
                }
            });
        }
    }

    private CalibrationAssistantView getPanel()
    {
        return (CalibrationAssistantView)getOrCreateTimer();
    }

    /**
     * Resets calibration, then shows the step for whatever status results.
     */
    public void onResetClicked(View v)
    {
        Sensors sensors = Globals.getFixes().getSensors();
        sensors.calibrateReset(false);
        getPanel().showStep(sensors.getCalibrationStatus());
    }

    public void onCalibrateClicked(View v)
    {
        Sensors sensors = Globals.getFixes().getSensors();

        // The action depends on the current status: 1–3 run calibrateStandstill, 4–5
        // calibrateAcceleration, 6 calibrateLock and 7 calibrateReset; other values do nothing.
        // The panel then shows the status the sensors report afterwards.
        switch (sensors.getCalibrationStatus()) {
            case 1:
            case 2:
            case 3:
                sensors.calibrateStandstill(true);
                break;
            case 4:
            case 5:
                sensors.calibrateAcceleration(true);
                break;
            case 6:
                sensors.calibrateLock();
                break;
            case 7:
                sensors.calibrateReset(false);
                break;
            default:
                break;
        }

        getPanel().showStep(sensors.getCalibrationStatus());
    }

    @Override
    protected HoverDialog createTimer() {

        CalibrationAssistantView inflated = new CalibrationAssistantView(activity);
        inflated.setTimeout(10 * 60 * 1000 /* 10min timeout */);

        inflated.findViewById(R.id.resetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetClicked(v);
            }
        });
        inflated.findViewById(R.id.calibrateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCalibrateClicked(v);
            }
        });

        return inflated;
    }

    /**
     * Extends the base begin so the current calibration step is shown at once.
     */
    @Override
    public void begin() {
        super.begin();

        Sensors sensors = Globals.getFixes().getSensors();
        getPanel().showStep(sensors.getCalibrationStatus());
    }

    @Override
    public void refreshView() {

        Sensors sensors = Globals.getFixes().getSensors();
        getPanel().showStep(sensors.getCalibrationStatus());
    }

    /**
     * Returns null until the globals are initialized, so callers must handle a missing
     * description; after that it returns the localized status text for the current step.
     */
    public static String tileDescriptionForView(String tileId, Context context)
    {
        if (Globals.globalsInitialized()) {
            Sensors sensors = Globals.getFixes().getSensors();

            int calStep = sensors.getCalibrationStatus();

            return StringUtils.LOCSTR(MotionCalibration.getInstance().getStatusText(calStep));
        }
        else {
            return null;
        }
    }
}
