/*
 * Drives an OBD sensor screen: it reads the current OBD fix and the current vehicle's figures, and
 * pushes them into gauge views for RPM, power, throttle, speed, torque, voltage, fuel, update rate
 * and four temperatures. onResume unpacks a stored layout preference, binds the four temperature
 * roles to screen slots, sizes the vehicle gauges and registers for a notification.
 * updateStatusIcons then refreshes the values on each status update, and it does nothing until
 * onResume has bound the roles. Tapping a temperature slot swaps roles and persists the new
 * layout, and tapping the power gauge changes the power unit; both then rebind or resize the
 * gauges.
 */
package com.obrivik.laptimer.activities.sportchrono;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.LapTimerEngine;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.laptimer.views.digitalgadgets.ConsumptionGadget;
import com.obrivik.laptimer.views.digitalgadgets.DeviceGadget;
import com.obrivik.laptimer.views.digitalgadgets.DigitalGadget;
import com.obrivik.laptimer.views.digitalgadgets.EBikePowerGaugeGadget;
import com.obrivik.laptimer.views.digitalgadgets.FrequenceGadget;
import com.obrivik.laptimer.views.digitalgadgets.PercentageGadget;
import com.obrivik.laptimer.views.digitalgadgets.PowerGaugeGadget;
import com.obrivik.laptimer.views.digitalgadgets.RPMGaugeGadget;
import com.obrivik.laptimer.views.digitalgadgets.SpeedGadget;
import com.obrivik.laptimer.views.digitalgadgets.TemperatureGadget;
import com.obrivik.laptimer.views.digitalgadgets.TemperatureGaugeGadget;
import com.obrivik.laptimer.views.digitalgadgets.ThrottleBrakeGadget;
import com.obrivik.laptimer.views.digitalgadgets.TorqueGadget;
import com.obrivik.laptimer.views.digitalgadgets.VoltageGadget;
import com.obrivik.tripmaster.R;

import unnamed.GpsTestConstants;
import unnamed.TemperatureSettings;

/**
 * Listens to the shared notification center only between onResume and onPause, where it reacts to
 * the bit tested in onEvent.
 */
public class OBDActivity
extends SportChronoActivity
implements GPSNotificationCenter.GPSNotificationListener
{
    // Our gadgets
    private short temperatureMappings[] = new short[4];
    /**
     * Role fields, filled by assignTemperatureGadgets from temperatureMappings, which is indexed
     * by role (0 oil, 1 coolant, 2 air, 3 catalyst) and holds the slot number (0 to 3) of the view
     * that shows that role.
     */
    private TemperatureSettings coolantGadget;
    private TemperatureSettings oilGadget;
    private TemperatureSettings airGadget;
    private TemperatureSettings catalystGadget;
    // set after the temperature gadgets were rearranged, suppresses animation on the next update
    private boolean temperaturesShifted;

    /**
     * Resolves the four slot views and points each role field at the slot its mapping names, then
     * sets that role's title, range and thresholds. Titles and limits move with the role, not the
     * slot, so a swap is redone by calling this again.
     */
    private void assignTemperatureGadgets(){
        TemperatureSettings[] gauges = {
            (TemperatureSettings)this.findViewById(R.id.temperature1Gadget),
            (TemperatureSettings)this.findViewById(R.id.temperature2Gadget),
            (TemperatureSettings)this.findViewById(R.id.temperature3Gadget),
            (TemperatureSettings)this.findViewById(R.id.temperature4Gadget)
        };
        // A mapping value outside 0..3 would throw ArrayIndexOutOfBoundsException here, and
        // onResume's sum check does not rule that out.
        this.oilGadget      = gauges[this.temperatureMappings[0]];
        this.coolantGadget  = gauges[this.temperatureMappings[1]];
        this.airGadget      = gauges[this.temperatureMappings[2]];
        this.catalystGadget = gauges[this.temperatureMappings[3]];

        ((DigitalGadget)this.coolantGadget).setTitle("Coolant");
        this.coolantGadget.setTemperatureRange(600, 1200, 10);
        this.coolantGadget.setTemperatureThresholds((short)700, (short)1050, (short)1150);

        ((DigitalGadget)this.oilGadget).setTitle("Oil");
        this.oilGadget.setTemperatureRange(600, 1600, 10);
        this.oilGadget.setTemperatureThresholds((short)700, (short)1200, (short)1500);

        // The gauge-style view gets the longer "Intake Air" title; any other slot type gets "Air".
        if(this.airGadget instanceof TemperatureGaugeGadget)
            ((DigitalGadget)this.airGadget).setTitle("Intake Air");
        else
            ((DigitalGadget)this.airGadget).setTitle("Air");
        this.airGadget.setTemperatureRange(0, 700, 10);
        // Short.MIN_VALUE and Short.MAX_VALUE fill the outer two threshold positions, leaving only
        // the middle value within reach of real readings.
        this.airGadget.setTemperatureThresholds((short)-32768, (short)500, (short)32767);

        ((DigitalGadget)this.catalystGadget).setTitle("Catalyst");
        this.catalystGadget.setTemperatureRange(1000, 11000, 10);
        this.catalystGadget.setTemperatureThresholds((short)2500, (short)8000, (short)10000);
    }

    /**
     * Sets titles, visibility, the power click handler and the scale limits from the current
     * vehicle. It must run after assignTemperatureGadgets, because it retitles coolantGadget for
     * vehicles in class 32768 and assignTemperatureGadgets always resets that title to "Coolant".
     */
    private void refreshVehicleGauges(){
        final int maxRPM = Globals.getVehicles().getCurrentVehicleMaxRPM();

        RPMGaugeGadget rpmGadget = (RPMGaugeGadget)this.findViewById(R.id.rpmGadget);
        PowerGaugeGadget powerGadget = (PowerGaugeGadget)this.findViewById(R.id.powerGadget);
        EBikePowerGaugeGadget ebikePowerGadget = (EBikePowerGaugeGadget)this.findViewById(R.id.ebikePowerGadget);

        // In class 32768 the ebike power gauge replaces the regular one. The click listener and
        // the settings icon are removed so the hidden gauge offers no unit change.
        if (Vehicles.vehicleTypeInClasses(Globals.getVehicles().getCurrentVehiclesType(), 32768)){
            ((DigitalGadget)this.coolantGadget).setTitle("Motor");
            rpmGadget.setTitle("Cadence");
            powerGadget.setOnClickListener(null);
            powerGadget.setDecorationIcon(null);
            powerGadget.setVisibility(View.GONE);
            ebikePowerGadget.setVisibility(View.VISIBLE);
        }
        else {
            ((DigitalGadget)this.coolantGadget).setTitle("Coolant");
            rpmGadget.setTitle("Engine RPM");

            powerGadget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changePowerUnit(v);
                }
            });
            powerGadget.setDecorationIcon(this.getResources().getDrawable(R.drawable.setting));

            powerGadget.setVisibility(View.VISIBLE);
            ebikePowerGadget.setVisibility(View.GONE);
        }

        // The RPM scale top is the largest of the vehicle maximum (8000 when zero), the max-torque
        // RPM and the max-power RPM. Example: max 0, torque RPM 4500, power RPM 9000 gives a top
        // of 9000 and marks of 4500 and 9000. A zero mark falls back to the top.
        int maxRpmOrDefault = maxRPM != 0 ? maxRPM : 8000;
        int bestRPM    = Globals.getVehicles().getCurrentVehicleMaxTorqueRPM();
        int goodRPM    = Globals.getVehicles().getCurrentVehicleMaxPowerRPM();
        int maxRPMTemp = maxRpmOrDefault;
        if (bestRPM > maxRPMTemp)
            maxRPMTemp = bestRPM;
        if (goodRPM > maxRPMTemp)
            maxRPMTemp = goodRPM;
        rpmGadget.setGoodRPMAndBestRPMAndMaxRPM(bestRPM != 0 ? bestRPM : maxRPMTemp, goodRPM != 0 ? goodRPM : maxRPMTemp, maxRPMTemp);

        // A vehicle with no max power gets 2390. The ebike gauge takes the same figure scaled by
        // 100, so 2390 becomes 239000.
        int maxPower10 = Globals.getVehicles().getCurrentVehicleMaxPower10();
        if (maxPower10 == 0)
            maxPower10 = 2390;
        powerGadget.setMaxPower10(maxPower10);
        ebikePowerGadget.setMaxPower1000(maxPower10 * 100);
    }

    /**
     * Rebuilds every gauge from the latest fix. When there is a fix object, values come from it
     * and from the vehicle, and each gauge is flagged not-applicable when nothing was received or
     * its reading is zero. When there is no fix object, every gauge is zeroed and flagged.
     */
    @Override
    public void updateStatusIcons(LapTimerEngine engine, boolean changeImage, boolean showAnimations){
        super.updateStatusIcons(engine, changeImage, showAnimations);
        // The four role fields stay null until assignTemperatureGadgets runs in onResume, and updates
        // may arrive before that.
        if (this.catalystGadget == null || this.coolantGadget == null || this.oilGadget == null || this.airGadget == null)
            return;
        final int vehicle = Globals.getVehicles().getCurrentVehicle();
        Sensors fixes = Globals.getFixes().getSensors();
        OBDFixType currentFix = fixes.getCurrentOBDFix();
        // A fix object can exist without a valid fix. Such gauges still show the last values but
        // marked as not applicable, through the !receivedFix arguments.
        final boolean receivedFix = currentFix != null ? currentFix.hasFix() : false;
        PowerGaugeGadget powerGadget = (PowerGaugeGadget)this.findViewById(R.id.powerGadget);
        EBikePowerGaugeGadget ebikePowerGadget = (EBikePowerGaugeGadget)this.findViewById(R.id.ebikePowerGadget);
        RPMGaugeGadget rpmGadget = (RPMGaugeGadget)this.findViewById(R.id.rpmGadget);
        ThrottleBrakeGadget throttleGadget = (ThrottleBrakeGadget)this.findViewById(R.id.throttleGadget);
        SpeedGadget speedGadget = (SpeedGadget)this.findViewById(R.id.wheelSpeedGadget);
        TorqueGadget torqueGadget = (TorqueGadget)this.findViewById(R.id.torqueGadget);
        VoltageGadget voltageGadget = (VoltageGadget)this.findViewById(R.id.voltageGadget);
        PercentageGadget fuellevelGadget = (PercentageGadget)this.findViewById(R.id.fuellevelGadget);
        ConsumptionGadget fuelGadget = (ConsumptionGadget)this.findViewById(R.id.fuelGadget);
        FrequenceGadget frequenceGadget = (FrequenceGadget)this.findViewById(R.id.obdUpdateRateGadget);
        DeviceGadget deviceGadget = (DeviceGadget)this.findViewById(R.id.deviceGadget);
        DigitalGadget obdInfoGadget = (DigitalGadget)this.findViewById(R.id.obdInfoGadget);

        powerGadget.setShowBoost(Globals.getVehicles().wantsBoostGauge(vehicle));

        if (receivedFix)
            throttleGadget.setThrottle100AndBrakeRatio(currentFix.throttlePos100, Globals.getVehicles().getCurrentVehicleBrakingRatio100());
        else
            throttleGadget.setThrottle100AndBrakeRatio(0, 0);

        if (currentFix != null){
            int speedType = Globals.getFixes().getSpeedType();
            // Speed type 1 is passed to the gadget as 0; other types pass through unchanged.
            speedGadget.setSpeed(Globals.getFixes().getSpeed(), speedType == 1 ? 0 : speedType, !receivedFix, false);
        }

        if (currentFix != null){
            int gear = Globals.getVehicles().getGearFromOBD(vehicle, currentFix, 32767);
            long maxPower1000      = Globals.getVehicles().getCurrentVehiclePower1000();
            int power1000          = currentFix.driverPower1000;
            short fuellevel100     = currentFix.fuelLevel100;
            int maxTorque10        = Globals.getVehicles().getCurrentVehicleTorque10();
            int voltage100         = fixes.getVoltage100();
            int fuel10km100        = Globals.getVehicles().getCurrentVehicleLiter100km10();
            int sensorUpdateRate10 = fixes.getUpdateRate10ForSensorType(3);
            int rawUpdateRate10    = fixes.getRawUpdateRate10ForSensorType(3);
            int catalystTemp40     = fixes.getCatalystTemperature40();
            // The catalyst reading is offset by 40 and then scaled by 10. Example: 65 becomes (65
            // - 40) * 10 = 250.
            int catalystTemp10     = (catalystTemp40 - 40) * 10;
            short map100           = currentFix.map1;
            // In the cached snapshot model the manifold pressure value is replaced by a fixed
            // constant.
            if (Defines.cachedSnapshotModel())
                map100 = GpsTestConstants.sampleOffsetC;
            // The power gauge receives the vehicle power figure divided by 100 and rounded.
            // Example: 123456 gives 1234.56, which rounds to 1235.
            powerGadget.setPower10AndPressure100((int)Math.round((double)maxPower1000 / 100.0D), map100, !receivedFix, showAnimations);
            ebikePowerGadget.setPower1000AndHumanPower1000AndBatteryLevelWithSupportLevel(maxPower1000, power1000, fuellevel100, currentFix.supportLevel, !receivedFix, showAnimations);
            torqueGadget.setTorque10(maxTorque10, !receivedFix);
            voltageGadget.setVoltage100(voltage100, voltage100 == 0);
            // The fuel level is multiplied by 10 for the percentage gadget, so 45 becomes 450, and
            // a zero level counts as not applicable.
            fuellevelGadget.setPercentage10NotApplicable((short)(currentFix.fuelLevel100 * 10),currentFix.fuelLevel100 == 0);
            fuelGadget.setVolume10Per100kmNotApplicable(fuel10km100, fuel10km100 == 0);
            // Animation is suppressed for the one update that follows a slot swap, so values do
            // not sweep across views that just changed roles.
            coolantGadget.setTemperature10(currentFix.coolantTemperature10, !receivedFix || currentFix.coolantTemperature10 == 0, showAnimations && !this.temperaturesShifted);
            oilGadget.setTemperature10(currentFix.oilTemperature10, !receivedFix || currentFix.oilTemperature10 == 0, showAnimations && !this.temperaturesShifted);
            // Intake air uses the same offset-40 conversion as the catalyst, so 60 becomes 200. A
            // raw 0 (which would be -400) is flagged not applicable.
            airGadget.setTemperature10((short)((currentFix.iatCelsius40 - 40) * 10), !receivedFix|| currentFix.iatCelsius40 == 0, showAnimations && !this.temperaturesShifted);
            // In the snapshot model the catalyst shows a synthetic value that steps through
            // 2200..2790 by 10 as ticks advance. Example: 1300 ticks gives 1300 / 20 = 65, then 65
            // % 60 = 5, so 5 * 10 + 2200 = 2250.
            int shownCatalystTemp10 = Defines.cachedSnapshotModel() ? (int)(Timer.CurrentTicks() / 20L %  60L * 10L + 2200L) : catalystTemp10;
            catalystGadget.setTemperature10((short)shownCatalystTemp10, !receivedFix || catalystTemp40 == 0, showAnimations && !this.temperaturesShifted);
            int updateRateStatus = fixes.getUpdateRateStatusForSensorType(3);
            // Status 3 marks an error and status 2 a warning. A warning with a zero rate is also
            // shown as not applicable.
            frequenceGadget.setFrequenceAndErrorAndWarningNotApplicable(sensorUpdateRate10, rawUpdateRate10, updateRateStatus == 3, updateRateStatus == 2, sensorUpdateRate10 == 0 && updateRateStatus == 2);
            int rpm = currentFix.rpm1;
            rpmGadget.setRPM1AndGear(rpm, (short)gear, !receivedFix || (currentFix.rpm1 == 0), showAnimations);
            deviceGadget.setSensorIndex(fixes.getConnectedSensorIndex(3));
            // The info view is null-checked because the layout may not contain it. A bus type
            // description takes precedence over the OBD support description.
            if(obdInfoGadget != null){
                String busType = fixes.getBusTypeDescription();
                if(busType != null){
                    obdInfoGadget.setTitle("Bus Type");
                    obdInfoGadget.setValues(busType, null);
                }
                else {
                    String obdSupported = fixes.getOBDSupportedDescription();
                    if (obdSupported == null)
                        obdSupported = "-";
                    obdInfoGadget.setTitle("OBD");
                    obdInfoGadget.setValues(obdSupported, null);
                }
            }
        }
        else {
            rpmGadget.setRPM1AndGear(0, (short)0, true, showAnimations);
            speedGadget.setSpeed(0, 0, true, false);
            powerGadget.setPower10AndPressure100(0, 0, true, showAnimations);
            ebikePowerGadget.setPower1000AndHumanPower1000AndBatteryLevelWithSupportLevel(0, 0, 0, 0, true, showAnimations);
            torqueGadget.setTorque10(0, true);
            voltageGadget.setVoltage100(0, true);
            fuellevelGadget.setPercentage10NotApplicable((short)0, true);
            fuelGadget.setVolume10Per100kmNotApplicable(0, true);
            coolantGadget.setTemperature10((short)0, true, showAnimations && !this.temperaturesShifted);
            oilGadget.setTemperature10((short)0, true, showAnimations && !this.temperaturesShifted);
            airGadget.setTemperature10((short)0, true, showAnimations && !this.temperaturesShifted);
            catalystGadget.setTemperature10((short)0, true, showAnimations && !this.temperaturesShifted);
            frequenceGadget.setFrequenceAndErrorAndWarningNotApplicable(0, 0, true, false, false);
            deviceGadget.setSensorIndex('\uffff');
            if(obdInfoGadget != null)
                obdInfoGadget.setValues("-", null);
        }

        // Cleared at the end so the animation suppression covers exactly one update after a swap.
        this.temperaturesShifted = false;
    }

    /**
     * Inflates the layout and wires the click handlers. No handler goes on temperature1Gadget, the
     * slot-0 view, because shiftTemperatures moves the tapped role into slot 0, so tapping that
     * slot has nothing to swap.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_obd);
        this.configure(true, R.menu.activity_obd, R.id.obd_view);

        View.OnClickListener temperatureClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                shiftTemperatures(v);
            }
        };

        TemperatureGadget temperature2 = (TemperatureGadget)this.findViewById(R.id.temperature2Gadget);
        TemperatureGadget temperature3 = (TemperatureGadget)this.findViewById(R.id.temperature3Gadget);
        TemperatureGadget temperature4 = (TemperatureGadget)this.findViewById(R.id.temperature4Gadget);

        temperature2.setOnClickListener(temperatureClickListener);
        temperature3.setOnClickListener(temperatureClickListener);
        temperature4.setOnClickListener(temperatureClickListener);

        temperature2.setDecorationIcon(R.drawable.setting);
        temperature3.setDecorationIcon(R.drawable.setting);
        temperature4.setDecorationIcon(R.drawable.setting);

        PercentageGadget fuellevelGadget = (PercentageGadget)this.findViewById(R.id.fuellevelGadget);
        short minFuelLevel = 0;
        // The stored warning level is multiplied by 10 to match the units used by the percentage
        // gadget.
        short maxFuelLevel = (short)(PoorMansPalmOS.PrefGetAppIntPreference("kFuelTankWarningLevel") * 10);
        fuellevelGadget.setPercentage10Thresholds(minFuelLevel, maxFuelLevel);
    }

    /**
     * Restores the role-to-slot layout before binding the views. The notification listener is
     * registered last so that onEvent can only run once gauges exist.
     */
    @Override
    public void onResume(){
        super.onResume();
        // one byte per temperature gadget; a valid mapping is a permutation of 0..3
        long pref = PoorMansPalmOS.PrefGetAppLongPreference("kOBDTemperatureMappings");
        this.temperatureMappings[0] = (short)((pref & 0xFF) >> 0);
        this.temperatureMappings[1] = (short)((pref & 0xFF00) >> 8);
        this.temperatureMappings[2] = (short)((pref & 0xFF0000) >> 16);
        // The long mask keeps bit 31 from sign-extending; as an int literal, 0xFF000000 would
        // widen to a negative long.
        this.temperatureMappings[3] = (short)((pref & 0xFF000000L) >> 24);
        int sum = this.temperatureMappings[0] + this.temperatureMappings[1] + this.temperatureMappings[2] + this.temperatureMappings[3];
        // Any set of bytes whose sum is not 6, for example an unset or zero preference, resets to
        // the identity layout.
        if(sum != (0 + 1 + 2 + 3)){
            this.temperatureMappings[0] = 0;
            this.temperatureMappings[1] = 1;
            this.temperatureMappings[2] = 2;
            this.temperatureMappings[3] = 3;
        }

        this.assignTemperatureGadgets();
        this.refreshVehicleGauges();
        // 4294967296L equals 1L << 32, the same bit that onEvent tests. onPause removes the
        // identical registration.
        GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(4294967296L, this);
    }

    @Override
    public void onPause(){
        super.onPause();
        GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(4294967296L, this);
    }

    /**
     * Re-sizes the vehicle gauges when the notification carries bit 32, so a vehicle change
     * updates titles and scales without a resume.
     */
    @Override
    public void onEvent(long notification, Object object){
        if(((1L << 32) & notification) != 0L)
            this.refreshVehicleGauges();
    }

    /**
     * Switches the global power unit, redraws the power legend, and re-sizes the gauges in the new
     * unit.
     */
    public void changePowerUnit(View V){
        Globals.getPrefs().changePowerUnit();
        PowerGaugeGadget power = (PowerGaugeGadget)this.findViewById(R.id.powerGadget);
        power.updateLegend();
        this.refreshVehicleGauges();
    }

    /**
     * Swaps the tapped view's role into slot 0 and moves the role that was in slot 0 into the
     * tapped slot. Example: layout [0,1,2,3], tap the air view (slot 2). originalIndex is 2 and
     * newIndex is 0 (oil holds slot 0), so the layout becomes [2,1,0,3] and oil now sits in slot
     * 2. A view matching no role is treated as role 0.
     */
    public void shiftTemperatures(View V){
        int originalIndex = V == this.oilGadget ? 0 : V == this.coolantGadget ? 1 : V == this.airGadget ? 2 : V == this.catalystGadget ? 3 : 0;
        int newIndex = -1;
        for(int i = 0; i < 4; ++i)
            if(this.temperatureMappings[i] == 0){
                newIndex = i;
                break;
            }
        // newIndex stays -1 only when no role holds slot 0, in which case nothing is changed or
        // saved.
        if(newIndex < 0)
            Log.e("ERROR", "mismatch in temperature gadget mappings");
        else {
            this.temperatureMappings[newIndex] = this.temperatureMappings[originalIndex];
            this.temperatureMappings[originalIndex] = 0;
            // Packs one byte per role in the same order onResume unpacks: role 0 in the low byte,
            // role 3 in bits 24 to 31.
            long pref = ((long)this.temperatureMappings[0] << 0) + ((long)this.temperatureMappings[1] << 8) + ((long)this.temperatureMappings[2] << 16) + ((long)this.temperatureMappings[3] << 24);
            PoorMansPalmOS.PrefSetAppLongPreference("kOBDTemperatureMappings", pref);
            // Rebinding resets the coolant title, so refreshVehicleGauges must follow. The flag
            // set afterwards stops the next update from animating.
            this.assignTemperatureGadgets();
            this.refreshVehicleGauges();
            this.temperaturesShifted = true;
        }
    }

    /**
     * Returns zero for every engine state.
     */
    @Override
    protected int computeButtonFlags(LapTimerEngine engine){
        return 0;
    }
}
