/*
 * Shows live acceleration readings and lets the user start a sensor calibration. On each status
 * refresh, updateStatusIcons reads lateral and linear acceleration and accelerometer update-rate
 * figures from the shared Globals fixes and pushes them into an analog dial, a frequency gadget
 * and two numeric gadgets. Tapping the dial or the calibration menu item asks the
 * CalibrationAssistant for confirmation before beginning. While resumed, the activity listens for
 * notification 8192 and rebuilds the options menu whenever that event arrives.
 */
package com.obrivik.laptimer.activities.sportchrono;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.LapTimerEngine;
import com.obrivik.gpslibrary.model.PerformanceEngine;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.laptimer.activities.assistants.CalibrationAssistant;
import com.obrivik.laptimer.views.digitalgadgets.AccelerationGadget;
import com.obrivik.laptimer.views.digitalgadgets.AnalogAccelerationGadget;
import com.obrivik.laptimer.views.digitalgadgets.FrequenceGadget;
import com.obrivik.tripmaster.R;

import unnamed.GpsTestConstants;
import unnamed.MotionCalibration;

public class AccelerationActivity extends SportChronoOrNavigationActivity implements GPSNotificationCenter.GPSNotificationListener {

    /**
     * Created in onCreate; toggleCalibration and onPause both dereference it, so they rely on
     * onCreate having run first.
     */
    private CalibrationAssistant calibrationAssistant;

    public AccelerationActivity() { }

    /**
     * Called from both the dial click and the menu item; the view argument is not used.
     * Calibration begins only if the user confirms, and declining does nothing.
     */
    public void toggleCalibration(View view) {
        calibrationAssistant.confirmCalibrate(new CalibrationAssistant.CalibrationCallback() {
            @Override
            public void onResult(boolean isConfirmed) {
                if (isConfirmed) {
                    calibrationAssistant.begin();
                }
            }
        });
    }

    @Override
    protected int computeButtonFlags(LapTimerEngine engine) {
        // Builds a bitmask from the calibration method. Methods 0 to 4 set only 65536, and method
        // 5 sets one status bit plus 0x20000. Any other method returns 0. Example: method 5 with
        // sensor status 6 gives 16384 | 131072 = 147456.
        int flags = 0;
        MotionCalibration motionCalibration = MotionCalibration.getInstance();
        switch (motionCalibration.getCalibrationMethod()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                flags |= 65536;
                break;
            case 5:
                // flags depend on the current calibration status of the sensors
                switch (Globals.getFixes().getSensors().getCalibrationStatus()) {
                    // Statuses 0 to 5 share one bit. A status outside 0 to 7 adds no status bit,
                    // but 0x20000 is still set below.
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        flags |= 8192;
                        break;
                    case 6:
                        flags |= 16384;
                        break;
                    case 7:
                        flags |= 32768;
                        break;
                }
                flags |= 0x20000;
                break;
        }
        return flags;
    }

    @Override
    public void updateStatusIcons(LapTimerEngine engine, boolean isEngineStarted, boolean isEnginePaused) {
        super.updateStatusIcons(engine, isEngineStarted, isEnginePaused);
        Sensors sensors = Globals.getFixes().getSensors();
        final short lateralAcceleration = Globals.getFixes().getLateralAcceleration();
        final short linealAcceleration = Globals.getFixes().getLinealAcceleration();
        // A sentinel equal to defaultSpeedRange on either axis marks every gadget as not
        // applicable, not just the affected axis.
        final boolean isNotApplicable = lateralAcceleration == PerformanceEngine.defaultSpeedRange
                || linealAcceleration == PerformanceEngine.defaultSpeedRange;
        final int accelerometerCalibrationStatus = sensors.getCalibrationStatus();
        AnalogAccelerationGadget analogAccelerationGadget = (AnalogAccelerationGadget)findViewById(R.id.analogAccelerationGadget);
        analogAccelerationGadget.setAcceleration(lateralAcceleration, linealAcceleration,
                accelerometerCalibrationStatus, isNotApplicable, true);

        // Status, filtered rate and raw rate are all read for sensor type 2.
        int accelerometerUpdateRateStatus = sensors.getUpdateRateStatusForSensorType(2);
        int accelerometerUpdateRate10 = sensors.getUpdateRate10ForSensorType(2);
        int accelerometerRawUpdateRate10 = sensors.getRawUpdateRate10ForSensorType(2);
        // When the cached snapshot model is active, the live figures are replaced with fixed
        // constants, and the raw rate is set equal to the filtered one.
        if (Defines.cachedSnapshotModel()) {
            accelerometerUpdateRateStatus = GpsTestConstants.sampleFlagA3;
            accelerometerUpdateRate10 = GpsTestConstants.sampleDelayB;
            accelerometerRawUpdateRate10 = accelerometerUpdateRate10;
        }
        FrequenceGadget frequenceGadget = (FrequenceGadget)findViewById(R.id.updateRateGadget);
        // Status 3 flags an error and status 2 a warning. Not-applicable is set only when the
        // status is 2 and the rate is exactly 0.
        frequenceGadget.setFrequenceAndErrorAndWarningNotApplicable(accelerometerUpdateRate10, accelerometerRawUpdateRate10,
                accelerometerUpdateRateStatus == 3, accelerometerUpdateRateStatus == 2,
                accelerometerUpdateRate10 == 0 && accelerometerUpdateRateStatus == 2);

        // The sentinel passes through unrounded so the gadget receives it unchanged; any other
        // value is rounded through Units.roundAcceleration.
        final short lateralAccelerationUnits = lateralAcceleration == PerformanceEngine.defaultSpeedRange ? lateralAcceleration : Units.roundAcceleration(lateralAcceleration);
        final short linealAccelerationUnits = linealAcceleration == PerformanceEngine.defaultSpeedRange ? linealAcceleration : Units.roundAcceleration(linealAcceleration);
        final AccelerationGadget lateralAccelerationGadget = (AccelerationGadget)findViewById(R.id.lateralAccelerationGadget);
        final AccelerationGadget linealAccelerationGadget = (AccelerationGadget)findViewById(R.id.linealAccelerationGadget);
        lateralAccelerationGadget.setAccelerationNotApplicable(lateralAccelerationUnits, isNotApplicable);
        linealAccelerationGadget.setAccelerationNotApplicable(linealAccelerationUnits, isNotApplicable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acceleration);
        configure(true, R.menu.activity_acceleration, R.id.acceleration_view);
        calibrationAssistant = new CalibrationAssistant(this, null);
        AnalogAccelerationGadget analogAccelerationGadget = (AnalogAccelerationGadget)findViewById(R.id.analogAccelerationGadget);

        // Tapping the dial follows the same confirmation path as the calibration menu item.
        analogAccelerationGadget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCalibration(v);
            }
        });
    }

    @Override
    public void onEvent(long event, Object object) {
        // 0x2000 equals 8192, the notification registered in onResume, so this branch fires for
        // that event.
        if ((event & 0x2000L) != 0L) {
            Globals.getFixes().getSensors().getCalibrationStatus();
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This registration is paired with the removal in onPause, so events arrive only while the
        // activity is in the foreground.
        GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(8192L, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any calibration in progress before the listener is removed when the screen leaves
        // the foreground.
        calibrationAssistant.stop();
        GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(8192L, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.togglecalibration_button) {
            // The action view may be null here, which is harmless because toggleCalibration
            // ignores its argument.
            toggleCalibration(item.getActionView());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getDefaultOrientation() {
        return 7;
    }
}
