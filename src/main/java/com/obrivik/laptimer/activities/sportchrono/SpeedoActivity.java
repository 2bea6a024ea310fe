/*
 * Shows a speedometer screen built on the sport chrono activity. onCreate inflates the layout and
 * gives the average-speed, max-speed and power gadgets click handlers. updateStatusIcons first
 * runs the parent's update, then reads fixes, OBD data, vehicle settings and the chrono engine
 * from Globals and feeds them into the gauge, gear, power, speed, timer and acceleration gadgets.
 * When Defines.cachedSnapshotModel() is true, the displayed figures come from GpsTestConstants
 * instead. Whether the speedo gauge reports RPM as displayed decides which pair is visible: gear
 * and power, or average and max speed.
 */
package com.obrivik.laptimer.activities.sportchrono;

import android.os.Bundle;
import android.view.View;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.LapTimerEngine;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.model.SportChronoEngine;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_short;
import com.obrivik.laptimer.views.digitalgadgets.GearGadget;
import com.obrivik.laptimer.views.digitalgadgets.HorizontalOverallAccelerationGadget;
import com.obrivik.laptimer.views.digitalgadgets.PowerGadget;
import com.obrivik.laptimer.views.digitalgadgets.SpeedGadget;
import com.obrivik.laptimer.views.digitalgadgets.SpeedoGadget;
import com.obrivik.laptimer.views.digitalgadgets.TicksGadget;
import com.obrivik.tripmaster.R;

import unnamed.GpsTestConstants;
import unnamed.MotionCalibration;
import unnamed.ThemeHelper;

public class SpeedoActivity extends SportChronoActivity
{
    @Override
    public void updateStatusIcons(LapTimerEngine engine, boolean force, boolean animated)
    {
        super.updateStatusIcons(engine, force, animated);
    
        int speed = Globals.getFixes().getSpeed();
        int speedType = Globals.getFixes().getSpeedType();
        OBDFixType obdFix = Globals.getFixes().getSensors().getCurrentOBDFix();
        
        out_int maxSpeed = new out_int();
        out_int minSpeed = new out_int();
        // Each call fills an out parameter as well as returning a speed, and the two out values
        // are compared below to pick min or max.
        int minMax = Globals.getFixes().getLastMinSpeed(minSpeed);
        int lastMax = Globals.getFixes().getLastMaxSpeed(maxSpeed);
        
        boolean obdActive = obdFix != null && obdFix.hasFix();
        // A return of 65535 from either call is shown as 0.
        if (minMax == 65535) minMax = 0;
        if (lastMax == 65535) lastMax = 0;
    
        if ( Defines.cachedSnapshotModel() ) {
            maxSpeed.value  = GpsTestConstants.sampleDelayV;
            minSpeed.value  = GpsTestConstants.sampleDelayW;
            lastMax         = GpsTestConstants.getPrimaryMarkerSize();
            minMax          = GpsTestConstants.getSecondaryMarkerSize();
            speed           = GpsTestConstants.getQuaternaryMarkerSize();
            
            speedType = 2;
        }
    
    
    
        final GearGadget gear  = (GearGadget)  findViewById(R.id.gearGadget);
        final PowerGadget power  = (PowerGadget)  findViewById(R.id.powerGadget);
    
        // Without an active OBD fix, gear and power are set to 0; otherwise the gear is derived
        // from the current vehicle, the OBD fix and the speed.
        if( !obdActive ) { gear.setGear((short)0, true); power.setPower10(0, true); }
        else {
            int vehicle = Globals.getVehicles().getCurrentVehicle();
            gear.setGear((short)Globals.getVehicles().getGearFromOBD(vehicle, obdFix, speed),
                    false);
            // Divides by 100 and rounds to nearest, e.g. 74560 gives 745.6 and then 746.
            power.setPower10((int)Math.round(Globals.getVehicles().getCurrentVehiclePower1000()/100.0),
                    false);
        }
    
        // When the max's out value is not greater than the min's, minMax takes the last max speed
        // and isMaxSpeed false is passed to the gauge.
        boolean isMaxSpeed = maxSpeed.value > minSpeed.value;
        if (!isMaxSpeed) { minMax = lastMax; }
    
        int goodRPM = Globals.getVehicles().getCurrentVehicleMaxTorqueRPM();
        int bestRPM = Globals.getVehicles().getCurrentVehicleMaxPowerRPM();
        int maxRPM = Globals.getVehicles().getCurrentVehicleMaxRPM();
    
        // Vehicle RPM values of 0 fall back to defaults, with goodRPM and bestRPM capped at
        // maxRPM; e.g. maxRPM 3500 with the other two at 0 gives goodRPM and bestRPM of 3500.
        if (maxRPM == 0) maxRPM = 7000;
        if (goodRPM == 0) goodRPM = Math.min(4000, maxRPM);
        if (bestRPM == 0) bestRPM = Math.min(6000, maxRPM);
    
    
        final SpeedoGadget view = (SpeedoGadget)  findViewById(R.id.speedoView);
    
            // The RPM argument is 0 whenever there is no OBD fix object, even when speed data is
            // present.
            view.setRPMAndGoodRPMAndBestRPMAndMaxRPMAndSpeedAndMinMaxSpeedIsMinSpeedForceDisplayAnimated(
                obdFix != null ? obdFix.rpm1 : 0, goodRPM, bestRPM, maxRPM,
                Vehicles.vehicleTypeInClasses(Globals.getVehicles().getCurrentVehiclesType(), 32768),
                speed, speedType, minMax, isMaxSpeed, force, animated);
    
    
        SpeedGadget avgGadget = (SpeedGadget)  findViewById(R.id.avgSpeedMovingGadget);
        SpeedGadget maxGadget = (SpeedGadget)  findViewById(R.id.maxSpeedGadget);

    
        boolean rpmDisplayed = view.isRpmDisplayed();
        // A GONE max gadget means the RPM layout is showing, so visibilities are rewritten only
        // when that differs from rpmDisplayed, not on every update.
        boolean update = rpmDisplayed != (maxGadget.getVisibility() == View.GONE);
        if (update) {
            if (rpmDisplayed) {
                power.setVisibility(View.VISIBLE);
                gear.setVisibility(View.VISIBLE);
                avgGadget.setVisibility(View.GONE);
                maxGadget.setVisibility(View.GONE);
            } else {
                power.setVisibility(View.GONE);
                gear.setVisibility(View.GONE);
                avgGadget.setVisibility(View.VISIBLE);
                maxGadget.setVisibility(View.VISIBLE);
            }
        }
    
    
        SportChronoEngine sportChrono = engine.getSportChronoEngine();
    
        out_short statusArray = new out_short();
        // getTime fills statusArray with bit flags: 8 selects relative time display and 1 makes
        // the timer flash, while 2 (best) and 4 (best so far) count only when 1 is also set.
        long time = sportChrono.getTime(statusArray);
        if (Defines.cachedSnapshotModel()) {
            time = GpsTestConstants.sampleIntervalA;
        }

        TicksGadget timeg = (TicksGadget) findViewById(R.id.timeGadget);
        timeg.setTimeRelative(time, (statusArray.value & 8) != 0);
        timeg.setFlashing((statusArray.value & 1) != 0);
        timeg.setBest((statusArray.value & 2) != 0 && (statusArray.value & 1) != 0);
        timeg.setBestSoFar((statusArray.value & 4) != 0 && (statusArray.value & 1) != 0);
    
    
        int maxSpd = Defines.cachedSnapshotModel() ?
            GpsTestConstants.getQuinaryMarkerSize() :
            Globals.getPrefs().getTopSpeedSession().gpsSpeed10;
    
        // Top speeds below 15 are cleared, e.g. 12 becomes 0, and a 0 is passed with the third
        // argument true.
        if( maxSpd < 15 ) maxSpd = 0;
        maxGadget.setSpeed(maxSpd, 0, maxSpd == 0, false);

        int avgSpd = Defines.cachedSnapshotModel() ?
            GpsTestConstants.getSenaryMarkerSize() :
            Globals.getFixes().getTCAverageSpeedMoving(false);
    
        // Zero or anything above 9999 becomes 0xffff, e.g. 10000, and is flagged the same way when
        // passed to the gadget.
        if (avgSpd > 9999 || avgSpd == 0) avgSpd = 0xffff;
        avgGadget.setSpeed(avgSpd, 0, avgSpd == 0xffff, false);
    
    
        out_int time2 = new out_int();
        Globals.getFixes().getLastMaxSpeed(time2);
        Sensors sensors = Globals.getFixes().getSensors();

        final HorizontalOverallAccelerationGadget accelerationGadget = (HorizontalOverallAccelerationGadget )  findViewById(R.id.accelerationGadget);
        final int calibrated = sensors.getCalibrationStatus();
    
        accelerationGadget.setAccelerationFromSensorsAnimated(sensors, animated);
        // At the standard detail level the title also carries the calibration status text for the
        // sensors' current calibration status.
        if (ThemeHelper.isDetailLevelEnabled(ThemeHelper.detailLevelStandard)) {
            accelerationGadget.setTitle(StringUtils.LOCSTR(R.string.ls_Overall_Acceleration) +
                    " (" + MotionCalibration.getInstance().getStatusText(calibrated) + ")");
        } else {
            accelerationGadget.setTitle( StringUtils.LOCSTR(R.string.ls_Overall_Acceleration));
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speedo);
        configure(true, R.menu.activity_speedo, R.id.speedo_view);
        
        //SportChronoActivity done, add speedo
        SpeedGadget avgGadget = (SpeedGadget)  findViewById(R.id.avgSpeedMovingGadget);
        // Tapping the average gadget resets the TC average through Globals.getFixes(); tapping the
        // max gadget below resets the session top speed in the preferences.
        avgGadget.setDecorationIcon(R.drawable.reset);
        avgGadget.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)    { Globals.getFixes().resetTC(false); }
        });
    
        SpeedGadget maxGadget = (SpeedGadget)  findViewById(R.id.maxSpeedGadget);
        maxGadget.setDecorationIcon(R.drawable.reset);
        maxGadget.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)    { Globals.getPrefs().resetTopSpeedSession(); }
        });
    
        PowerGadget power  = (PowerGadget)  findViewById(R.id.powerGadget);
        power.setDecorationIcon(R.drawable.setting);
        power.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                PowerGadget g = (PowerGadget) findViewById(R.id.powerGadget);
                // After the power unit preference changes, invalidate makes the gadget redraw so
                // the new unit shows.
                Globals.getPrefs().changePowerUnit();
                g.invalidate();
            }
        });
    }
    
    
    @Override
    protected int getDefaultOrientation() { return 7; }
}
