/*
 * Runs a lap-timer dashboard screen. Each updateStatusIcons call reads lap and sector times and
 * gaps from the SportChronoEngine and lap counts from Globals. It chooses which values the large
 * time gadget and the gap gadget show from the dashboard mode and the engine's flags. It then
 * fills either the OBD group (gear, temperatures, laps to pit) or the GPS group (speed extremes,
 * accelerations). obdShown, zoomed and dashboardMode are shared by all the methods, and the
 * overridden findViewById resolves IDs inside whichever group is active. onCreate reads the stored
 * mode and zoom preferences, and the spinner and zoom taps write them back.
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
import com.obrivik.gpslibrary.model.LapTimerEngine;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.model.PerformanceEngine;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.model.SportChronoEngine;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_short;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.laptimer.views.digitalgadgets.AccelerationGadget;
import com.obrivik.laptimer.views.digitalgadgets.DigitalGadget;
import com.obrivik.laptimer.views.digitalgadgets.GapGadget;
import com.obrivik.laptimer.views.digitalgadgets.GearGadget;
import com.obrivik.laptimer.views.digitalgadgets.LapGadget;
import com.obrivik.laptimer.views.digitalgadgets.LargeTicksGadget;
import com.obrivik.laptimer.views.digitalgadgets.SpeedGadget;
import com.obrivik.laptimer.views.digitalgadgets.TemperatureGadget;
import com.obrivik.laptimer.views.digitalgadgets.TicksGadget;
import com.obrivik.tripmaster.R;

import unnamed.GpsTestConstants;
import unnamed.DeviceUtils;
import unnamed.MainThreadUtils;
import unnamed.LapDisplayTypes;

public class TimerActivity extends SportChronoActivity {

    /**
     * Chosen again on every update from the engine's time and sector flags; it decides whether the
     * large gadget shows the running value, the intermediate value or the recent lap.
     */
    enum LapDisplayMode {
        ShowCurrent,
        ShowRecentSector,
        ShowRecentLap,
    }
    /**
     * The declaration order matches spinner positions 0, 1 and 2 and the integer stored under
     * "kLargeTicksMode", so reordering these constants would change what stored preferences mean.
     */
    public enum DashboardMode {
        DashboardModeLap,
        DashboardModeGap,
        DashboardModeSectorOrDistance
    }


    /**
     * Changes the layout only on large screens; switchZoomAnimated toggles it and persists it
     * under "kLargeTicksZoomedInLandscape".
     */
    boolean	                        zoomed;
    TimerActivity.DashboardMode     dashboardMode;
    private LinearLayout                gpsGroup;
    private LinearLayout                obdGroup;
    /**
     * Gap from the previous update, compared with the new gap to pick the winning state; onCreate
     * sets it to 2147483648L, the same value passed for unused gadget channels.
     */
    long                                previousTimeGap;
    /**
     * Counts consecutive updates whose gap did not change, so the "equal" state is shown only
     * after the gap stays flat for several updates.
     */
    int                                 winningCounter;
    /**
     * Selects both the visible group and the group that findViewById searches first; change it
     * only through setObdShown so that visibility stays in step.
     */
    boolean                             obdShown;


    /**
     * Off large screens, or when not zoomed, exactly one group is visible. With a large screen and
     * zoom, both groups are hidden.
     */
    private void updateGroupVisibility() {
        boolean showOBD = obdShown;
        boolean showGPS = ! obdShown;

        boolean isLargeScreen = DeviceUtils.isLargeScreen(this);
        if (isLargeScreen && zoomed) {
            showOBD = false;
            showGPS = false;
        }
        // Either group may still be null if this runs before onCreate assigns them.
        if (gpsGroup != null)
            gpsGroup.setVisibility(showGPS ? View.VISIBLE : View.GONE);
        if (obdGroup != null)
            obdGroup.setVisibility(showOBD ? View.VISIBLE : View.GONE);
    }

    /**
     * Skips the visibility update when the value is unchanged, because updateStatusIcons calls
     * this on every refresh.
     */
    private void setObdShown(boolean obdShown) {
        if (obdShown != this.obdShown) {
            this.obdShown = obdShown;
            updateGroupVisibility();
        }
    }

    /**
     * The layout holds views with the same ID in both groups (onCreate looks up
     * referenceTimeGadget in each), so the copy inside the active group wins. Before the groups
     * are assigned, and for IDs found in neither group, the lookup falls back to the whole
     * activity.
     */
    @Override
    public View findViewById(int id) {
        LinearLayout group = obdShown ? obdGroup : gpsGroup;
        if (group != null) {
            View candidate = group.findViewById(id);
            if (candidate != null)
                return candidate;
        }
        return super.findViewById(id);
    }




    /**
     * Refreshes every gadget once per status update, in this order: the time and gap display, the
     * winning state, sector ahead marks, lap counts, last and reference times, and then either the
     * OBD or the GPS group. The OBD or GPS branch switches obdShown first, so later lookups
     * resolve to the group that was just made visible.
     */
    @Override
    public void updateStatusIcons(LapTimerEngine graphics, boolean isRecording, boolean isInPits) {
        super.updateStatusIcons(graphics, isRecording, isInPits);

        Sensors sensors = Globals.getFixes().getSensors();
        SportChronoEngine sportChronoEngine = graphics.getSportChronoEngine();
        // Each engine getter returns a time and writes its flag bits into the matching holder;
        // only bit 1 of the time and sector flags is read here.
        out_short timeFlags = new out_short();
        out_short timeGapFlags = new out_short();
        out_short sectorFlags = new out_short();
        out_short sectorGapFlags = new out_short();
        long timeMS = sportChronoEngine.getTime(timeFlags);
        long timeGapMS = sportChronoEngine.getTimeGap(timeGapFlags);
        long sectorMS = sportChronoEngine.getSector(sectorFlags);
        long sectorGapMS = sportChronoEngine.getSectorGap(sectorGapFlags);
        // Passing null asks for the intermediate time without its flags.
        long lastMS = sportChronoEngine.getIntermediate(null);
        // Bit 1 of the time flags takes precedence. If both the time and sector flags have it set,
        // the recent lap is shown rather than the recent sector.
        LapDisplayMode displayMode = (timeFlags.value & 1) != 0 ? LapDisplayMode.ShowRecentLap : ((sectorFlags.value & 1) != 0 ? LapDisplayMode.ShowRecentSector : LapDisplayMode.ShowCurrent);
        // In the cached snapshot model, live readings are replaced by fixed GpsTestConstants
        // samples. The same check repeats below for each value, so the screen shows a fixed
        // picture.
        if (Defines.cachedSnapshotModel()) {
            timeMS = GpsTestConstants.sampleTickJ;
            timeGapMS = GpsTestConstants.sampleBiasK;
            sectorMS = GpsTestConstants.sampleTickN;
            sectorGapMS = GpsTestConstants.sampleTickO;
        }

        LargeTicksGadget largeTimeGadget = (LargeTicksGadget) findViewById(R.id.timeGadget);
        GapGadget gapGadget = (GapGadget) findViewById(R.id.gapGadget);
        // Each mode sets the channels again on every update, because gap mode swaps which gadget
        // shows time and which shows gap.
        switch (dashboardMode) {
            case DashboardModeLap:
                largeTimeGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelTime);
                gapGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelGap);
                switch (displayMode) {
                    case ShowCurrent:
                        // Each gadget gets one real value and 2147483648L for the channel it does
                        // not show.
                        largeTimeGadget.setTimeAndGap(timeMS, 2147483648L);
                        gapGadget.setTimeAndGap(2147483648L, timeGapMS);
                        gapGadget.setTitle("Gap");
                        break;
                    case ShowRecentSector:
                        // In lap mode a just-finished sector keeps the large gadget on the
                        // intermediate time, while the gap gadget still shows the lap gap.
                        largeTimeGadget.setTimeAndGap(lastMS, 2147483648L);
                        gapGadget.setTimeAndGap(2147483648L, timeGapMS);
                        gapGadget.setTitle("Gap");
                        break;
                    case ShowRecentLap:
                        largeTimeGadget.setTimeAndGap(timeMS, 2147483648L);
                        gapGadget.setTimeAndGap(2147483648L, timeGapMS);
                        gapGadget.setTitle("Recent Gap");
                        break;
                }
                break;
            case DashboardModeGap:
                // The current and recent-sector cases share one branch: the large gadget shows the
                // lap gap and the small gadget shows the lap time. A recent lap reverts to the
                // normal layout.
                switch (displayMode) {
                    case ShowCurrent:
                    case ShowRecentSector:
                        largeTimeGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelGap);
                        gapGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelTime);
                        largeTimeGadget.setTimeAndGap(2147483648L, timeGapMS);
                        gapGadget.setTimeAndGap(timeMS, timeGapMS);
                        gapGadget.setTitle("Lap");
                        break;
                    case ShowRecentLap:
                        largeTimeGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelTime);
                        gapGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelGap);
                        largeTimeGadget.setTimeAndGap(timeMS, 2147483648L);
                        gapGadget.setTimeAndGap(2147483648L, timeGapMS);
                        gapGadget.setTitle("Last Gap");
                        break;
                }
                break;
            // Uses sector time and sector gap, except after a completed lap, which shows the lap
            // values.
            case DashboardModeSectorOrDistance:
                largeTimeGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelTime);
                gapGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelGap);
                switch (displayMode) {
                    case ShowCurrent:
                        largeTimeGadget.setTimeAndGap(sectorMS, 2147483648L);
                        gapGadget.setTimeAndGap(2147483648L, sectorGapMS);
                        gapGadget.setTitle("Sector Gap");
                        break;
                    case ShowRecentSector:
                        largeTimeGadget.setTimeAndGap(sectorMS, 2147483648L);
                        gapGadget.setTimeAndGap(2147483648L, sectorGapMS);
                        gapGadget.setTitle("Last Gap");
                        break;
                    case ShowRecentLap:
                        largeTimeGadget.setTimeAndGap(timeMS, 2147483648L);
                        gapGadget.setTimeAndGap(2147483648L, timeGapMS);
                        gapGadget.setTitle("Last Gap");
                        break;
                }
                break;
        }

        if (Defines.cachedSnapshotModel()) {
            largeTimeGadget.setFlashing(true);
            gapGadget.setWinning(LapDisplayTypes.WinningState.IsWinningYes);
        } else {
            // The large gadget flashes whenever a recent sector or lap is being shown instead of
            // the running time.
            largeTimeGadget.setFlashing(displayMode != LapDisplayMode.ShowCurrent);
            if (Timer.isInvalidTime(timeGapMS))
                gapGadget.setWinning(LapDisplayTypes.WinningState.IsWinningUnknown);
            else
                if (Timer.isInvalidTime(previousTimeGap)) {
                    if (timeGapMS > 0)
                        gapGadget.setWinning(LapDisplayTypes.WinningState.IsWinningNo);
                    else
                        if (timeGapMS < 0)
                            gapGadget.setWinning(LapDisplayTypes.WinningState.IsWinningYes);
                        else
                            gapGadget.setWinning(LapDisplayTypes.WinningState.IsWinningEqual);
                    winningCounter = 0;
                } else
                    if (previousTimeGap > timeGapMS) {
                        gapGadget.setWinning(LapDisplayTypes.WinningState.IsWinningYes);
                        winningCounter = 0;
                    } else
                        if (previousTimeGap < timeGapMS) {
                            gapGadget.setWinning(LapDisplayTypes.WinningState.IsWinningNo);
                            winningCounter = 0;
                        } else {
                            // Post-increment means the check sees 0 through 5 without firing. The
                            // seventh consecutive unchanged update sees 6, sets "equal" and resets
                            // the counter, and until then the earlier state stays on the gadget.
                            if (winningCounter++ > 5) {
                                gapGadget.setWinning(LapDisplayTypes.WinningState.IsWinningEqual);
                                winningCounter = 0;
                            }
                        }
        }
        // Stored even when invalid, so the next call takes the sign-based branch if this gap was
        // invalid.
        previousTimeGap = timeGapMS;






        if (Defines.cachedSnapshotModel()) {
            largeTimeGadget.setSectorIsAhead(0, 2);
            largeTimeGadget.setSectorIsAhead(1, 3);
            largeTimeGadget.setSectorIsAhead(2, 2);
            largeTimeGadget.setSectorIsAhead(3, 1);
        } else {
            // Indices 0 through 8 are sent, nine sectors in all, each with the engine's ahead
            // value.
            for (int i = 0; i <= 8; i++)
                largeTimeGadget.setSectorIsAhead(i, sportChronoEngine.getIsAheadForSector(i));
        }


        boolean isLapping = graphics.isLapping();
        int lapSession = Globals.getLaps().getOverallNumLapTimesToday();
        int lapTimes;
        // While lapping, the day's count gets one added for the lap in progress: 7 completed laps
        // today shows 8. The session lap number comes from the engine's lapped time.
        if (isLapping) {
            lapTimes = lapSession + 1;
            lapSession = Globals.getLaps().getNumLapInCurrentSession(sportChronoEngine.getTimeLapped());
        } else {
            lapTimes = lapSession;
            // When not lapping, 2147483648L is passed in place of a lapped time.
            lapSession = Globals.getLaps().getNumLapInCurrentSession(2147483648L);
        }
        if (Defines.cachedSnapshotModel()) {
            lapTimes = GpsTestConstants.sampleCountP;
            lapSession = GpsTestConstants.sampleCountQ;
            isLapping = true;
        }
        ((LapGadget) findViewById(R.id.lapGadget)).setLapTodayAndLapSession(lapTimes, lapSession, isLapping == false);
        largeTimeGadget.setLap(lapSession, isLapping == false);

        // Shows the last lap time and the reference time with the same call shape; the reference
        // gadget's title is set on every update before its value.
        long lastLapMS = Globals.getLaps().getLastLapTimeTime();
        if (Defines.cachedSnapshotModel())
            lastLapMS = GpsTestConstants.sampleTickM;
        ((TicksGadget) findViewById(R.id.lastTimeGadget)).setTimeRelative(lastLapMS, false);

        TicksGadget referenceTimeGadget = (TicksGadget) findViewById(R.id.referenceTimeGadget);
        referenceTimeGadget.setCurrentReferenceTitle();
        long referenceTimeMS = graphics.getReference(null);
        if (Defines.cachedSnapshotModel())
            referenceTimeMS = GpsTestConstants.sampleTickL;
        referenceTimeGadget.setTimeRelative(referenceTimeMS, false);


        OBDFixType obdFix = null;
        if (sensors.sensorsSupportOBD())
            obdFix = sensors.getCurrentOBDFix();
        // In the snapshot model the OBD fix is dropped whenever the tick count modulo 800 is above
        // 400. The screen therefore alternates between the OBD and GPS groups every 400 ticks.
        if (Defines.cachedSnapshotModel() && obdFix != null && (Timer.CurrentTicks() % 800 > 400))
            obdFix = null;
        if (obdFix != null) {

            // The second argument is true only when the count equals 0xFFFF.
            int laps10ToPit = graphics.getCurrentLaps10ToPit();
            if (Defines.cachedSnapshotModel())
                laps10ToPit = GpsTestConstants.sampleCountU;
            ((LapGadget) findViewById(R.id.lapsToPitGadget)).setLap10(laps10ToPit, laps10ToPit == 0xFFFF);


            setObdShown(true);
            // A fix object can exist without a valid fix. In that case the gear and temperature
            // gadgets receive a flag, derived from hasFix, alongside their values.
            boolean fromOBD = obdFix.hasFix();

            int vehicle = Globals.getVehicles().getCurrentVehicle();
            // 32767 is the default handed to getGearFromOBD, which returns the gear to display.
            int fix = 32767;
            fix = Globals.getVehicles().getGearFromOBD(vehicle, obdFix, fix);
            ((GearGadget) findViewById(R.id.gearGadget)).setGear((short) fix, ! fromOBD);

            TemperatureGadget coolantGadget = (TemperatureGadget) findViewById(R.id.coolantTemperatureGadget);
            TemperatureGadget oilGadget = (TemperatureGadget) findViewById(R.id.oilTemperatureGadget);
            // The temperature flag is also raised when a reading is exactly 0, and the pit state
            // is passed through as well.
            coolantGadget.setTemperature10(obdFix.coolantTemperature10, (! fromOBD || obdFix.coolantTemperature10 == 0), isInPits);
            oilGadget.setTemperature10(obdFix.oilTemperature10, (! fromOBD || obdFix.oilTemperature10 == 0), isInPits);

        } else {

            // Without an OBD fix the GPS group is shown, holding the speed extremes and
            // acceleration gadgets.
            setObdShown(false);

            out_int timestamp = new out_int();
            // One timestamp holder serves both speed calls; the min-speed call overwrites it, so
            // each setSpeed call must read it before the next query.
            int maxSpeedMPH100 = Globals.getFixes().getLastMaxSpeed(timestamp);
            // A timestamp of 65535 marks that no speed is available. The last argument passed
            // below is true when the timestamp is below 3.
            boolean noMaxSpeed = timestamp.value == 65535;
            if (Defines.cachedSnapshotModel()) {
                maxSpeedMPH100 = GpsTestConstants.getPrimaryMarkerSize();
                noMaxSpeed = false;
            }
            ((SpeedGadget) findViewById(R.id.straightGadget)).setSpeed(maxSpeedMPH100, 0, noMaxSpeed, timestamp.value < 3);

            int minSpeedMPH100 = Globals.getFixes().getLastMinSpeed(timestamp);
            boolean noMinSpeed = timestamp.value == 65535;
            if (Defines.cachedSnapshotModel()) {
                minSpeedMPH100 = GpsTestConstants.getSecondaryMarkerSize();
                noMinSpeed = false;
            }
            ((SpeedGadget) findViewById(R.id.curveGadget)).setSpeed(minSpeedMPH100, 0, noMinSpeed, timestamp.value < 3);

            short lateralG10 = Globals.getFixes().getLateralAcceleration();
            short linealG10 = Globals.getFixes().getLinealAcceleration();
            // If either axis equals PerformanceEngine.defaultSpeedRange, both gadgets are marked
            // not applicable. Rounding is skipped for that value so it passes through unchanged.
            boolean notApplicable =	(lateralG10 == PerformanceEngine.defaultSpeedRange) || (linealG10 == PerformanceEngine.defaultSpeedRange);
            short absoluteLateralG10 = lateralG10;
            if (lateralG10 != PerformanceEngine.defaultSpeedRange)
                absoluteLateralG10 = Units.roundAcceleration(absoluteLateralG10);
            short absoluteLinealG10 = linealG10;
            if (linealG10 != PerformanceEngine.defaultSpeedRange)
                absoluteLinealG10 = Units.roundAcceleration(absoluteLinealG10);

            AccelerationGadget lateralGadget = (AccelerationGadget)findViewById(R.id.lateralAccelerationGadget);
            AccelerationGadget linealGadget = (AccelerationGadget)findViewById(R.id.linealAccelerationGadget);
            // These gadgets are null-checked because a layout may lack them.
            if (lateralGadget != null)
                lateralGadget.setAccelerationNotApplicable(absoluteLateralG10, notApplicable);
            if (linealGadget != null)
                linealGadget.setAccelerationNotApplicable(absoluteLinealG10, notApplicable);
        }

        // Updated in both the OBD and GPS branches, so the max acceleration is resolved through
        // whichever group is now active.
        AccelerationGadget maxGadget = (AccelerationGadget) findViewById(R.id.maxAccelerationGadget);
        if (maxGadget != null)
            maxGadget.setAccelerationNotApplicable((short) Globals.getFixes().getMaxAcceleration(), false);
    }


    /**
     * Order matters here. The content view must exist before any lookup, and the groups must be
     * assigned before the reference gadgets and zoom state are set up, because both depend on
     * findViewById routing and on updateGroupVisibility.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);

        configure(true, R.menu.activity_timer, R.id.timer_view);

        // Seeds the gap history so that the first update takes the sign-based winning branch.
        previousTimeGap = 2147483648L;
        winningCounter = 0;

        final DashboardMode[]   dashboardModes = new DashboardMode[] {DashboardMode.DashboardModeLap, DashboardMode.DashboardModeGap, DashboardMode.DashboardModeSectorOrDistance};
        int index = PoorMansPalmOS.PrefGetAppIntPreference("kLargeTicksMode");
        // Stored indices of 3 or more fall back to lap mode, because setDashboardMode persists
        // whatever position it receives.
        if (index >= 3)
            index = 0;
        dashboardMode = dashboardModes[index];

        zoomed = PoorMansPalmOS.PrefGetAppBooleanPreference("kLargeTicksZoomedInLandscape");


        TemperatureGadget coolantTemperatureGadget = (TemperatureGadget) findViewById(R.id.coolantTemperatureGadget);
        // The three thresholds are given per gauge, and the oil gauge's upper values are higher
        // than the coolant gauge's.
        coolantTemperatureGadget.setTemperatureThresholds((short) 700, (short) 1050, (short) 1150);

        TemperatureGadget oilTemperatureGadget = (TemperatureGadget) findViewById(R.id.oilTemperatureGadget);
        oilTemperatureGadget.setTemperatureThresholds((short) 700, (short) 1200, (short) 1500);



        gpsGroup = (LinearLayout) findViewById(R.id.gpsGroupLayout);
        obdGroup = (LinearLayout) findViewById(R.id.obdGroupLayout);



        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfiguration(v);
            }
        };

        // The reference gadget may exist in each group and outside them, so all three lookups
        // attach the settings icon and the listener. The third lookup now routes through the
        // active group, so it can hit a copy that is already set up.
        TicksGadget refGadget = (TicksGadget) gpsGroup.findViewById(R.id.referenceTimeGadget);
        if (refGadget != null) {
            refGadget.setDecorationIcon(R.drawable.setting);
            refGadget.setOnClickListener(clickListener);
        }
        refGadget = (TicksGadget) obdGroup.findViewById(R.id.referenceTimeGadget);
        if (refGadget != null) {
            refGadget.setDecorationIcon(R.drawable.setting);
            refGadget.setOnClickListener(clickListener);
        }
        refGadget = (TicksGadget) findViewById(R.id.referenceTimeGadget);
        if (refGadget != null) {
            refGadget.setDecorationIcon(R.drawable.setting);
            refGadget.setOnClickListener(clickListener);
        }


        // The spinner is optional in the layout. Its positions follow the DashboardMode order.
        final Spinner modeSpinner = (Spinner) findViewById(R.id.modeControl);
        if (modeSpinner != null) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.spinner_timersectormodes_list, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            modeSpinner.setAdapter(adapter);
            modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // The new mode is stored and persisted first, and then the gadgets' channels
                    // and the spinner selection are synced to it.
                    TimerActivity.this.setDashboardMode(pos);
                    TimerActivity.this.selectModeSpinner(modeSpinner);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing.
                }
            });
            // Shows the mode restored from preferences without waiting for a user selection.
            selectModeSpinner(modeSpinner);
        }

        // Runs after both groups are assigned, because it calls updateGroupVisibility.
        updateZoomState();
    }

    /**
     * Applies the zoom state: on large screens the time gadget toggles zoom on tap, and the left
     * column and group visibility follow zoomed. On other screens the tap listener is removed.
     */
    private void updateZoomState() {
        final LargeTicksGadget largeTimeGadget = (LargeTicksGadget) findViewById(R.id.timeGadget);
        if (DeviceUtils.isLargeScreen(this)) {
            largeTimeGadget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchZoomAnimated(v);
                }
            });

            updateGroupVisibility();
            LinearLayout ll = (LinearLayout) findViewById(R.id.leftColumnGroup);
            ll.setVisibility(zoomed ? View.GONE : View.VISIBLE);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) largeTimeGadget.getLayoutParams();
            // Zoom widens the time gadget's weight from 3 to 4 and the second column's from 4 to
            // 5. These parameters are changed in place on the existing LayoutParams objects.
            lp.weight = zoomed ? 4f : 3f;
            largeTimeGadget.setZoomed(zoomed);

            ll = (LinearLayout) findViewById(R.id.secondGroupedColumnGroup);
            lp = (LinearLayout.LayoutParams) ll.getLayoutParams();
            lp.weight = zoomed ? 5f : 4;

            // The background change runs 100 ms later on the main thread, and reads zoomed at that
            // moment rather than when it was scheduled.
            MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
                @Override
                public void execute() {
                    if (zoomed)
                        largeTimeGadget.setBackgroundValue(DigitalGadget.Background.NoBackground);
                    else
                        largeTimeGadget.setBackgroundValue(DigitalGadget.Background.NormalBackground);
                }
            }, 100L);
        } else {
            largeTimeGadget.setOnClickListener(null);
        }
    }

    /**
     * Flips zoom, persists it, then re-applies the layout; this is reached from the time gadget's
     * click listener on large screens.
     */
    public void switchZoomAnimated(View v) {
        zoomed = ! zoomed;
        PoorMansPalmOS.PrefSetAppBooleanPreference("kLargeTicksZoomedInLandscape", zoomed);
        updateZoomState();
    }

    /**
     * Sets the two gadgets' channels for the current mode and moves the spinner to the matching
     * position without animation; updateStatusIcons sets the channels again on its next call.
     */
    public void selectModeSpinner(Spinner modeSpinner) {
        final LargeTicksGadget largeTimeGadget = (LargeTicksGadget) findViewById(R.id.timeGadget);
        GapGadget gapGadget = (GapGadget) findViewById(R.id.gapGadget);

        switch (this.dashboardMode) {
            case DashboardModeLap:
                largeTimeGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelTime);
                gapGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelGap);
                modeSpinner.setSelection(0, false);
                break;
            case DashboardModeGap:
                largeTimeGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelGap);
                gapGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelTime);
                modeSpinner.setSelection(1, false);
                break;
            case DashboardModeSectorOrDistance:
                // In sector mode the large gadget is given the distance channel here.
                largeTimeGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelDistance);
                gapGadget.setShowChannel(LapDisplayTypes.ChannelDisplayMode.ShowChannelGap);
                modeSpinner.setSelection(2, false);
                break;
        }
    }

    /**
     * Maps a spinner position to a mode. Positions outside 0 to 2 leave the mode unchanged but are
     * still persisted, and onCreate later treats a stored 3 or more as lap mode.
     */
    public void setDashboardMode(int mode) {
        switch (mode) {
            case 0:
                this.dashboardMode = DashboardMode.DashboardModeLap;
                break;
            case 1:
                this.dashboardMode = DashboardMode.DashboardModeGap;
                break;
            case 2:
                this.dashboardMode = DashboardMode.DashboardModeSectorOrDistance;
                break;
        }
        PoorMansPalmOS.PrefSetAppIntPreference("kLargeTicksMode", mode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every menu item goes to the superclass.
        switch (item.getItemId()) {
        }
        return super.onOptionsItemSelected(item);
    }

}
