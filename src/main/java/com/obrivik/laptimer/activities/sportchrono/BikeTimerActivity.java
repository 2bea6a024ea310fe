/*
 * Runs a cycling dashboard screen. It picks a dashboard mode (lap time, gap or distance) from a
 * stored preference and a spinner, and shows one of three view groups (GPS, CSC, engine) at a
 * time. onResume registers for a GPS notification and sizes the RPM and power gauges, and onPause
 * removes the listener again. The updateStatusIcons override reads the engine's times, the current
 * fixes, the sensors and the vehicle data, and pushes them into the gadgets; the findViewById
 * override makes each lookup prefer the view inside the visible group. When
 * Defines.isProductFiveOrSix is set, the group rotates on a timer and many readings are replaced
 * by fixed GpsTestConstants values.
 */
package com.obrivik.laptimer.activities.sportchrono;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.LapTimerEngine;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.model.SportChronoEngine;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_short;
import com.obrivik.laptimer.views.digitalgadgets.CaloriesGadget;
import com.obrivik.laptimer.views.digitalgadgets.DistanceGadget;
import com.obrivik.laptimer.views.digitalgadgets.EBikePowerGaugeGadget;
import com.obrivik.laptimer.views.digitalgadgets.HeartRateGadget;
import com.obrivik.laptimer.views.digitalgadgets.LargeTicksGadget;
import com.obrivik.laptimer.views.digitalgadgets.RPMGaugeGadget;
import com.obrivik.laptimer.views.digitalgadgets.SpeedGadget;
import com.obrivik.laptimer.views.digitalgadgets.SpeedGaugeGadget;
import com.obrivik.laptimer.views.digitalgadgets.TicksGadget;
import com.obrivik.tripmaster.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import unnamed.CountdownTimer;
import unnamed.FixStatus;
import unnamed.GpsTestConstants;
import unnamed.HeartRateZones;
import unnamed.LapDisplayTypes;

public class BikeTimerActivity extends SportChronoActivity implements GPSNotificationCenter.GPSNotificationListener {
    
    /**
     * Chosen from bit 1 of the engine's time flags in updateStatusIcons; ShowRecentLap makes the
     * big time gadget flash and switches gap and distance modes back to showing time.
     */
    enum TimeShowMode {
        ShowCurrent,ShowRecentLap
    }
    
    /**
     * Parameter maps for the power override used under isProductFiveOrSix; static, so the set is
     * built once and shared by every instance of this activity.
     */
    static Vector powerModelParams;
    /**
     * Counts updates across the parameter sets in powerModelParams; static like the sets, it is
     * reset to 0 once all three sets are used up.
     */
    static long 	  powerUpdateCount;

    /**
     * Which channel the large time gadget shows; set from the "kLargeTicksMode" preference in
     * onCreate and from the spinner through setTimerMode.
     */
    private TimerActivity.DashboardMode dashboardMode;
    
    
    /**
     * The three group layouts hold the views of each display mode; only the group that matches
     * displayMode is visible, and findViewById searches it first.
     */
    private LinearLayout gpsGroupLayout;
    private LinearLayout cscGroupLayout;
    private LinearLayout engineGroupLayout;
    /**
     * Selects which group layout is visible; under isProductFiveOrSix it rotates through nextMode,
     * otherwise updateStatusIcons chooses it from the sensors.
     */
    enum DisplayMode {
        DisplayModeGPS, DisplayModeCSC, DisplayModeEngine;
        /**
         * Cycles GPS to CSC to Engine; Engine falls out of the switch and wraps back to GPS.
         */
        DisplayMode nextMode() {
            switch (this) {
                case DisplayModeGPS : return DisplayModeCSC;
                case DisplayModeCSC : return DisplayModeEngine;
            }
            return DisplayModeGPS;
        }
    }
    private DisplayMode displayMode = DisplayMode.DisplayModeGPS;

    /**
     * Only created under isProductFiveOrSix, in onResume, and stopped and cleared in onPause.
     */
    private CountdownTimer refreshTimer;
    /**
     * Assigned only under isProductFiveOrSix in this class; otherwise it stays 0 and the heart
     * rate gadget is hidden.
     */
    private int heartRateBpm;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biketimer);
        configure(true, R.menu.activity_timer, R.id.biketimer_view);


        // Order matches the spinner positions used by setTimerMode and updateModeSpinner: 0 lap, 1
        // gap, 2 sector or distance.
        final TimerActivity.DashboardMode[] dashboardModes = new TimerActivity.DashboardMode[] { TimerActivity.DashboardMode.DashboardModeLap, TimerActivity.DashboardMode.DashboardModeGap, TimerActivity.DashboardMode.DashboardModeSectorOrDistance };
        int defaultDisplayMode;
        defaultDisplayMode = PoorMansPalmOS.PrefGetAppIntPreference("kLargeTicksMode");
        // Guards the array index against a stored value past the three modes, e.g. a stored 5
        // becomes 0 (lap) while a stored 1 gives gap.
        if (defaultDisplayMode >= 3) defaultDisplayMode = 0;
        dashboardMode = dashboardModes[defaultDisplayMode];

        // This first assignment decides which group findViewById searches until updateStatusIcons
        // or the timer changes it.
        if (Defines.isProductFiveOrSix) {
            displayMode = DisplayMode.DisplayModeEngine;
        } else {
            displayMode = DisplayMode.DisplayModeGPS;
        }
        // The layout fields are still null here, so the findViewById override falls through to the
        // activity-wide lookup.
        gpsGroupLayout = (LinearLayout)findViewById(R.id.gpsGroupLayout);
        cscGroupLayout = (LinearLayout)findViewById(R.id.cscGroupLayout);
        engineGroupLayout = (LinearLayout)findViewById(R.id.engineGroupLayout);

        // The spinner is optional in the layout; without it the dashboard mode stays at the stored
        // preference.
        final Spinner modeControl = (Spinner)findViewById(R.id.modeControl);
        if (modeControl != null) {
            ArrayAdapter adapter = ArrayAdapter.createFromResource(this, R.array.spinner_timerdistancemodes_list,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            modeControl.setAdapter(adapter);
            modeControl.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                public void onItemSelected(AdapterView adapter, View v, int i, long lng) {
                    // Stores the new mode first, so updateModeSpinner then sets the channel and
                    // the group visibility from it.
                    setTimerMode(i);
                    updateModeSpinner(modeControl);
                }
                public void onNothingSelected(AdapterView arg0) {}
            });
            // Syncs the spinner position, the time channel and the group visibility with the mode
            // loaded from the preference.
            updateModeSpinner(modeControl);
        }
    }

    @Override
    public void onEvent(long notificationNumber, Object obj) {
        // Tests the same bit as the 4294967296L value registered in onResume (0x100000000L), so
        // only that notification resizes the gauges.
        if ((notificationNumber & 0x100000000L) != 0) {
            configureRpmAndPowerGauges();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Defines.isProductFiveOrSix) {
            // Each tick advances displayMode one step, so the screen rotates through the GPS, CSC
            // and engine groups.
            refreshTimer = new CountdownTimer(10000L, null, true) {
                @Override
                public void onTick(Object obj) {
                    setDisplayMode(displayMode.nextMode());
                }
            };
        }


        // Sizes the gauges before registering, so they match the current vehicle before any
        // notification arrives.
        configureRpmAndPowerGauges();
        GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(
                4294967296L, this
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the registration made in onResume with the same notification value, so no events
        // reach a paused activity.
        GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(
                4294967296L, this
        );
        if (Defines.isProductFiveOrSix) {
            refreshTimer.stop();
            refreshTimer = null;
        }
    }
    
    /**
     * Maps dashboardMode to a time gadget channel and the matching spinner position; setSelection
     * passes false for its animate argument.
     */
    public void updateModeSpinner(Spinner modeControl) {
        LargeTicksGadget timeGadget = (LargeTicksGadget)findViewById(R.id.timeGadget);
        switch (dashboardMode) {
            case DashboardModeLap : {
                timeGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelTime);
                modeControl.setSelection(0, false);
            } break;
            case DashboardModeGap : {
                timeGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelGap);
                modeControl.setSelection(1, false);
            } break;
            case DashboardModeSectorOrDistance : {
                timeGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelDistance);
                modeControl.setSelection(2, false);
            } break;
        }
        // Also switches between the distance and ticks gadgets, which depends on dashboardMode.
        updateGroupVisibility();
        
    }
    
    
    /**
     * Positions outside 0..2 leave dashboardMode unchanged but are still stored; onCreate later
     * resets stored values of 3 or more to 0.
     */
    public void setTimerMode(int widmode) {
        switch(widmode) {
            case 0: {dashboardMode = TimerActivity.DashboardMode.DashboardModeLap;} break;
            case 1: {dashboardMode = TimerActivity.DashboardMode.DashboardModeGap;} break;
            case 2: {dashboardMode = TimerActivity.DashboardMode.DashboardModeSectorOrDistance;} break;
        }
        PoorMansPalmOS.PrefSetAppIntPreference("kLargeTicksMode", widmode);
    }

    /**
     * Sets the RPM gauge title from the vehicle class and its limits from the vehicle's RPM
     * figures, and the power gauge's maximum from the vehicle's max power.
     */
    private void configureRpmAndPowerGauges() {
        RPMGaugeGadget rpmGadget = (RPMGaugeGadget)findViewById(R.id.rpmGadget);
        // Vehicles in class 32768 get the gauge titled "Cadence"; the same class test also feeds
        // the speed gauge in updateStatusIcons.
        if (Vehicles.vehicleTypeInClasses(Globals.getVehicles().getCurrentVehiclesType(), 32768)) {
            rpmGadget.setTitle("Cadence");
        } else {
            rpmGadget.setTitle("Engine RPM");
        }
        int max;
        // Falls back to 8000 when no max RPM is set, then raises max to cover the torque and power
        // RPMs, so the good and best marks always fit on the scale.
        max = Globals.getVehicles().getCurrentVehicleMaxRPM();
        if (max == 0) max = 8000;
        int good = Globals.getVehicles().getCurrentVehicleMaxTorqueRPM();
        int best = Globals.getVehicles().getCurrentVehicleMaxPowerRPM();
        if (good > max) max = good;
        if (best > max) max = best;
        // Missing torque or power RPM is put at the top of the scale; e.g. max 0, torque 9000,
        // power 0 gives max 9000, good 9000, best 9000.
        if (good == 0) good = max;
        if (best == 0) best = max;
        rpmGadget.setGoodRPMAndBestRPMAndMaxRPM(good,best,max);

        // The vehicle value times 100 gives the gauge's power1000 scale, e.g. 25 becomes 2500;
        // when it is zero, 250 is used.
        long maxPower = Globals.getVehicles().getCurrentVehicleMaxPower10();
        maxPower *= 100;
        if (maxPower == 0) maxPower = 250;

        EBikePowerGaugeGadget powerGadget = (EBikePowerGaugeGadget) findViewById(R.id.powerGadget);
        powerGadget.setMaxPower1000(maxPower);
    }
    
    /**
     * Acts only on a real change, so repeated calls from updateStatusIcons with the same mode cost
     * nothing.
     */
    private void setDisplayMode(DisplayMode dm) {

        if (displayMode != dm) {
            displayMode = dm;
            updateGroupVisibility();
            // Rerun because findViewById now resolves the gauges inside the newly visible group.
            configureRpmAndPowerGauges(); // also update power gauge
        }
    }
    
    private void updateGroupVisibility() {
        switch (displayMode) {
            case DisplayModeGPS:
                gpsGroupLayout.setVisibility(View.VISIBLE);
                cscGroupLayout.setVisibility(View.GONE);
                engineGroupLayout.setVisibility(View.GONE);
                break;
            case DisplayModeCSC:
                gpsGroupLayout.setVisibility(View.GONE);
                cscGroupLayout.setVisibility(View.VISIBLE);
                engineGroupLayout.setVisibility(View.GONE);
                break;
            case DisplayModeEngine:
                gpsGroupLayout.setVisibility(View.GONE);
                cscGroupLayout.setVisibility(View.GONE);
                engineGroupLayout.setVisibility(View.VISIBLE);
                break;
        }
        
        // Sector or distance mode already shows distance in the time gadget, so the distance
        // gadget is swapped for the ticks gadget.
        if (dashboardMode == TimerActivity.DashboardMode.DashboardModeSectorOrDistance) {
            findViewById(R.id.distanceGadget).setVisibility(View.GONE);
            findViewById(R.id.ticksGadget).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.distanceGadget).setVisibility(View.VISIBLE);
            findViewById(R.id.ticksGadget).setVisibility(View.GONE);
        }
    }
    
    /**
     * Searches the group layout of the current displayMode first; when several groups hold a view
     * with the same id, the visible group's copy is returned.
     */
    @Override
    public View findViewById(int id) {
        View result = null;
        LinearLayout layout;
        switch (displayMode) {
            case DisplayModeGPS:
                layout = gpsGroupLayout;
                break;
            case DisplayModeCSC:
                layout = cscGroupLayout;
                break;
            case DisplayModeEngine:
                layout = engineGroupLayout;
                break;
            default:
                layout = null;
        }
        // The layout is null while onCreate is still fetching the groups; then only the
        // activity-wide lookup runs.
        if (layout != null)
            result = layout.findViewById(id);
        if (result != null) return result;

        return super.findViewById(id);
    }
    
    /**
     * Refreshes every gadget from the engine, the fixes, the sensors and the vehicle data, after
     * the base class has updated its own icons.
     */
    @Override
    public void updateStatusIcons(
        LapTimerEngine engine,
        boolean reallyUpdate,
        boolean animationJustStopped)
    {
        super.updateStatusIcons(engine, reallyUpdate, animationJustStopped);
        SportChronoEngine _engine = engine.getSportChronoEngine();
        GPSFixType fix = Globals.getFixes().getRealtimeGPSFix();
        FixStatus fixStatus = FixStatus.fromFix(fix);
        // GPS readings count as showable only with a fix, communication started and a non-zero fix
        // status level; the speed, height and accuracy gadgets use this.
        boolean gpsOkToShow =
                (fix != null) &&
                        (Globals.getFixes().isCommunicationStarted()) &&
                        (fixStatus.level != 0);

        boolean canObtainOBDFix;
        boolean fixOk;
        int vehicleId = Globals.getVehicles().getCurrentVehicle();
        Sensors s = Globals.getFixes().getSensors();
        OBDFixType ofix;
        // ofix is null when the sensors don't support OBD or give no current OBD fix; this later
        // chooses between real gauge values and zeroed gauges.
        ofix = (s.sensorsSupportOBD()) ? s.getCurrentOBDFix() : null;
        canObtainOBDFix = ofix != null;
        fixOk = canObtainOBDFix && ofix.hasFix();


        // Without isProductFiveOrSix the group follows the sensors: OBD with CD support shows
        // engine, OBD alone shows CSC, and no OBD shows GPS.
        if (!Defines.isProductFiveOrSix) {
            if (s.hasOBDSupport()) {
                if (s.sensorsSupportCD()) {
                    setDisplayMode(DisplayMode.DisplayModeEngine);
                } else {
                    setDisplayMode(DisplayMode.DisplayModeCSC);
                }
            } else  {
                setDisplayMode(DisplayMode.DisplayModeGPS);
            }
        }
        

        // The engine writes its flags into these holders; bit 1 of timeFlags selects the show mode
        // and also marks distance as not applicable.
        out_short timeFlags = new out_short();
        out_short timeGapFlags = new out_short();
        long time = _engine.getTime(timeFlags);
        long gap = _engine.getTimeGap(timeGapFlags);
        long distance = _engine.getDistanceFromStart();

        // Under isProductFiveOrSix the distance and, just below, the time and gap are replaced by
        // fixed values.
        if (Defines.isProductFiveOrSix) {
            distance = 26093;
        }
        
        
        BikeTimerActivity.TimeShowMode showmode;
        if ((timeFlags.value & 1) == 0) {
            showmode = BikeTimerActivity.TimeShowMode.ShowCurrent;
        } else {
            showmode = BikeTimerActivity.TimeShowMode.ShowRecentLap;
        }

        if (Defines.isProductFiveOrSix) {
            time = GpsTestConstants.sampleTickJ;
            gap = GpsTestConstants.sampleBiasK;
        }

        LargeTicksGadget timeGadget = (LargeTicksGadget)findViewById(R.id.timeGadget);
        // In gap and distance modes a recent lap overrides the channel and shows time instead; the
        // channel is set on every update because the show mode can change between calls.
        switch (dashboardMode) {
            case DashboardModeLap: {
                timeGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelTime);
                switch (showmode) {
                    case ShowCurrent: 
                        timeGadget.setTimeAndGap(time, 2147483648L);
                        break;
                        
                    case ShowRecentLap: 
                        timeGadget.setTimeAndGap(time, 2147483648L);
                        break;
                        
                }
                
            } break;
            case DashboardModeGap: {
                switch (showmode) {
                    case ShowCurrent:
                        timeGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelGap);
                        timeGadget.setTimeAndGap(2147483648L,gap);
                        break;

                    case ShowRecentLap: 
                        timeGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelTime);
                        timeGadget.setTimeAndGap(time,2147483648L);                        
                        break;
                }
            } break;
            case DashboardModeSectorOrDistance: {
                switch (showmode) {
                    case ShowCurrent:
                        timeGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelDistance);
                        timeGadget.setDistance(distance); 
                        break;
                        
                    case ShowRecentLap: 
                        timeGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelTime);
                        timeGadget.setTimeAndGap(time,2147483648L);
                        break;
                        
                }
            } break;
            
        }

        // The ticks gadget always gets the time, but it is only visible in sector or distance
        // mode, as set by updateGroupVisibility.
        TicksGadget ticks = (TicksGadget) findViewById(R.id.ticksGadget);
        ticks.setTimeRelative(time, false);
        if (Defines.isProductFiveOrSix) {
            timeGadget.setFlashing(true);
        } else {
            timeGadget.setFlashing(showmode != BikeTimerActivity.TimeShowMode.ShowCurrent);
        }
        
        int sectorIndex;
        
        // Otherwise the engine's ahead state is copied for sectors 0 through 8, nine calls in
        // total.
        if (Defines.isProductFiveOrSix) {
            timeGadget.setSectorIsAhead(0, 2);
            timeGadget.setSectorIsAhead(1, 3);
            timeGadget.setSectorIsAhead(2, 2);
            timeGadget.setSectorIsAhead(3, 1);
        } else {
            for(sectorIndex=0; sectorIndex <= 8; sectorIndex++) {
                timeGadget.setSectorIsAhead(sectorIndex,_engine.getIsAheadForSector(sectorIndex));
            }
        }
        int speed = Globals.getFixes().getSpeed();
        {
            int secondsToAnalyze = 10;
            // The highest speed of the last 10 seconds becomes the speed gauge's max mark; 65535
            // and anything below 45 are both shown as 0.
            int ms = Globals.getFixes().getMaxSpeedInLastSeconds(secondsToAnalyze);
            if (ms == 65535)
                ms = 0;
            if (ms < 45)
                ms = 0;
            if (Defines.isProductFiveOrSix) {
                ms = GpsTestConstants.getPrimaryMarkerSize();
                speed = GpsTestConstants.getQuaternaryMarkerSize();
            }
            
            SpeedGaugeGadget speedGauge = (SpeedGaugeGadget)findViewById(R.id.speedGaugeGadget);
            // The class 32768 test is passed as the first argument, the same test that titles the
            // RPM gauge "Cadence".
            speedGauge.setFromHumanEngineAndSpeedAndMaxSpeed(
                    Vehicles.vehicleTypeInClasses(Globals.getVehicles().getCurrentVehiclesType(),32768),
                    speed,
                    ms,
                    false,
                    animationJustStopped
            ); 
            SpeedGadget speedGadget = (SpeedGadget)findViewById(R.id.speedGadget);
            // The not-applicable flag is set when the GPS readings aren't showable.
            speedGadget.setSpeed(
                    speed,
                    Globals.getFixes().getSpeedType(),
                    !gpsOkToShow,
                    false
            );
            
            DistanceGadget distanceGadget = (DistanceGadget)findViewById(R.id.distanceGadget);
            // Distance is flagged not applicable while a recent lap is being shown.
            distanceGadget.setDistanceNotApplicable(distance,(timeFlags.value & 1) != 0);   
            
            DistanceGadget heightGadget = (DistanceGadget)findViewById(R.id.heightGadget);
            {
                if (Defines.isProductFiveOrSix) {
                    heightGadget.setDistanceNotApplicable(GpsTestConstants.sampleDelayI, false);
                } else {
                    // Height is flagged not applicable when GPS isn't showable or positioning is 0
                    // or 1; since gpsOkToShow is false for a null fix, fix is only read when it
                    // exists.
                    heightGadget.setDistanceNotApplicable(
                            fix != null ? fix.height10 : 0,
                            !gpsOkToShow ||
                                    (fix.positioning == 1) ||
                                    (fix.positioning == 0));
                }
            }            
            
            DistanceGadget accuracyGadget = (DistanceGadget)findViewById(R.id.accuracyGadget);
            // Accuracy uses the same null fallback and flag as height, without the positioning
            // test.
            accuracyGadget.setDistanceNotApplicable(fix != null ? fix.accuracy10 : 0, !gpsOkToShow);
            
            {
                int topSpeed;
                if (Defines.isProductFiveOrSix) {
                    topSpeed = GpsTestConstants.getQuinaryMarkerSize();
                } else {
                    topSpeed = Globals.getPrefs().getTopSpeedSession().gpsSpeed10;
                }
                // Session top speeds under 15 are zeroed and then flagged not applicable through
                // topSpeed == 0.
                if (topSpeed < 15)
                    topSpeed = 0;
                SpeedGadget maxSpeedGadget = (SpeedGadget)findViewById(R.id.maxSpeedGadget);
                maxSpeedGadget.setSpeed(
                        topSpeed,
                        (byte)0,
                        topSpeed == 0,
                        false
                );
                
                int avgSpeed;
                if (Defines.isProductFiveOrSix) {
                    avgSpeed = GpsTestConstants.getSenaryMarkerSize();
                } else {
                    // Average speed comes from the distance and time of this update; zero or more
                    // than 9999 becomes 65535, which also sets the not-applicable flag.
                    avgSpeed = FixTypes.calcSpeedForDistanceAndTime(distance,time);
                }
                if ((avgSpeed > 9999) || (avgSpeed == 0))
                    avgSpeed = 65535;
                SpeedGadget avgSpeedMovingGadget = (SpeedGadget)findViewById(R.id.avgSpeedMovingGadget);
                avgSpeedMovingGadget.setSpeed(
                        avgSpeed,
                        (byte)0,
                        avgSpeed == 65535,
                        false
                );            
            }

            if (Defines.isProductFiveOrSix) {
                // Only set in this branch; see the heartRateBpm field.
                heartRateBpm = GpsTestConstants.sampleDelayAd;
            }
            HeartRateGadget heartRateGadget = (HeartRateGadget) findViewById(R.id.heartRateGadget);
            if (heartRateBpm > 0) {
                heartRateGadget.setVisibility(View.VISIBLE);
                heartRateGadget.setHeartRateWithLevel(heartRateBpm, HeartRateZones.zoneForHeartRate(heartRateBpm), false);
            } else {
                heartRateGadget.setVisibility(View.GONE);
            }

            // Calories and height made good stay 0 outside isProductFiveOrSix.
            int kcals = 0;
            if (Defines.isProductFiveOrSix) {
                kcals = GpsTestConstants.sampleDelayAe;
            }
            CaloriesGadget caloriesGadget = (CaloriesGadget) findViewById(R.id.caloriesGadget);
            caloriesGadget.setCalories(kcals, false);

            int heightMadeGood = 0;
            if (Defines.isProductFiveOrSix) {
                heightMadeGood = GpsTestConstants.sampleTimeoutAf;
            }
            DistanceGadget heightMadeGoodGadget = (DistanceGadget) findViewById(R.id.heightMadeGoodGadget);
            heightMadeGoodGadget.setDistanceNotApplicable(heightMadeGood, false);

            RPMGaugeGadget rpmGadget = (RPMGaugeGadget)findViewById(R.id.rpmGadget);
            EBikePowerGaugeGadget powerGadget = (EBikePowerGaugeGadget)findViewById(R.id.powerGadget);
            // With an OBD fix the RPM gauge shows rpm and gear, flagged not applicable when the
            // fix is missing or rpm is 0; without one both gauges are zeroed and flagged.
            if (ofix != null) {
                short shiftSuggestion = Short.MAX_VALUE;
                // Gear is computed from the OBD fix for the current vehicle id read above.
                short gear = (short) Globals.getVehicles().getGearFromOBD(vehicleId, ofix, shiftSuggestion);
                rpmGadget.setRPM1AndGear(ofix.rpm1,gear, ((!fixOk) || (ofix.rpm1 == 0)) , animationJustStopped);

                long currentVehiclePower1000;
                currentVehiclePower1000 = Globals.getVehicles().getCurrentVehiclePower1000();
                int currentDriverPower1000 = ofix.driverPower1000;
                short remainingBatteryPercentage = ofix.fuelLevel100;
                short assistantSupportLevel = ofix.supportLevel;

                // Under isProductFiveOrSix the battery, support level and power values are
                // overridden, and the power cycles through the three parameter sets.
                if (Defines.isProductFiveOrSix) {
                    remainingBatteryPercentage = GpsTestConstants.sampleSpeedY;
                    assistantSupportLevel = 2;
                    // Built once per process; each set holds the same update count, a multiplier
                    // for the vehicle power and a fixed human power value.
                    if (powerModelParams == null) {
                        powerModelParams = new Vector(3);
                        {
                            Map paramMap = new HashMap();
                            paramMap.put("numUpdatesToUse", Globals.getPrefs().CONSTVALUE(14) * 10.0);
                            paramMap.put("power1000Factor", 1.0);
                            paramMap.put("humanPower1000", (double)GpsTestConstants.sampleTimeoutH);
                            powerModelParams.add(paramMap);
                        }
                        {
                            Map paramMap = new HashMap();
                            paramMap.put("numUpdatesToUse", Globals.getPrefs().CONSTVALUE(14) * 10.0);
                            paramMap.put("power1000Factor", 2.0);
                            paramMap.put("humanPower1000", (double)GpsTestConstants.sampleTimeoutH);
                            powerModelParams.add(paramMap);
                        }
                        {
                            Map paramMap = new HashMap();
                            paramMap.put("numUpdatesToUse", Globals.getPrefs().CONSTVALUE(14) * 10.0);
                            paramMap.put("power1000Factor", 3.0);
                            paramMap.put("humanPower1000", (double)GpsTestConstants.sampleTimeoutH);
                            powerModelParams.add(paramMap);
                        }
                    }
                    // cycle through the parameter sets, each one used for its number of updates
                    long paramIndexToUse = 0;
                    int i;
                    // Finds the set that holds powerUpdateCount by subtracting each set's update
                    // count in turn; with N updates per set, count 7 and N = 5 gives 7 - 5 = 2 < 5
                    // at set 1, so the factor is 2.
                    for (i = 0, paramIndexToUse = powerUpdateCount; i < 3; i++) {
                        if (paramIndexToUse < (long)((Double)((Map) powerModelParams.elementAt(i)).get("numUpdatesToUse")).doubleValue()) {
                            break;
                        } else {
                            paramIndexToUse -= (long)((Double)((Map) powerModelParams.elementAt(i)).get("numUpdatesToUse")).doubleValue();
                        }
                    }
                    // Past all three sets the count restarts at 0; that one update keeps the
                    // unscaled power values.
                    if (i == 3) {
                        powerUpdateCount = 0;
                    } else {
                        // The factor is cast to long before multiplying, so only its whole part is
                        // applied.
                        currentVehiclePower1000 =
                                currentVehiclePower1000 *
                                        (long)((Double)((Map) powerModelParams.elementAt(i)).get("power1000Factor")).doubleValue();
                        currentDriverPower1000 = (int)((Double)((Map) powerModelParams.elementAt(i)).get("humanPower1000")).doubleValue();
                        powerUpdateCount++;
                    }
                }

                
                // The battery level is shown only when its percentage is positive.
                powerGadget.setShowBatteryLevel(remainingBatteryPercentage > 0);
                powerGadget.setPower1000AndHumanPower1000AndBatteryLevelWithSupportLevel(
                        currentVehiclePower1000,
                        currentDriverPower1000,
                        remainingBatteryPercentage,
                        assistantSupportLevel,
                        !fixOk,
                        animationJustStopped
                );
            } else {
                // Zeroed values with the not-applicable flag set keep the gauges from showing
                // stale readings when no OBD fix exists.
                rpmGadget.setRPM1AndGear(0,(short)0, true, animationJustStopped);
                powerGadget.setPower1000AndHumanPower1000AndBatteryLevelWithSupportLevel(
                        0L,
                        0,
                        0,
                        0,
                        true,
                        animationJustStopped
                );
            }
            
            
        }
        
    }

    @Override
    protected int getDefaultOrientation() {
        return 7;
    }

}
