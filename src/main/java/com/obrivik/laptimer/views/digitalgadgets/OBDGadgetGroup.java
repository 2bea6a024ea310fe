/*
 * Hosts a row of engine-data gadgets and shows one of them at a time as the details field. A tap
 * on any of them advances the choice, and the choice persists in the kOBDDetailsField app
 * preference. setEngineFromSensors pushes each new OBD fix and the vehicle data into every child
 * gadget, then re-applies the details choice, skipping forward past gadgets that have no value.
 * The visibility methods show or hide the whole group and swap it against a separate total
 * fuel-consumption gadget that lives outside the group.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.tripmaster.R;

import unnamed.DrawingUtils;

public class OBDGadgetGroup extends LinearLayout {

	/**
	 * The order of these ids defines the details-field index, which is what the stored preference
	 * records. Reordering them changes which gadget a saved index selects.
	 */
	private final static int gadgetIds[] = {
		R.id.gearGadget,
		R.id.powerGadget,
		R.id.torqueGadget,
		R.id.boostGadget,
		R.id.throttleGadget,
		R.id.voltageGadget,
		R.id.fuellevelGadget,
		R.id.fuelGadget,
		R.id.wheelSpeedGadget,
		R.id.obdUpdateRateGadget,
		R.id.coolantTemperatureGadget,
		R.id.oilTemperatureGadget,
		R.id.intakeAirTemperaturGadget,
	};

	private final static int gadgetCount = gadgetIds.length;

	private String baseTitle;

	private int detailsIndex = 0;

	public OBDGadgetGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.TRANSPARENT);
		setOrientation(HORIZONTAL);
	}

	private DigitalGadget getGadgetAt(int where) {
		return (DigitalGadget)findViewById(gadgetIds[where]);
	}

	/**
	 * A non-null clickedView comes from a tap and advances the index by one, wrapping, then saves
	 * it. A null clickedView reloads the saved index and resets out-of-range values to 0.
	 */
	private void cycleDetailsField(View clickedView) {
		DigitalGadget newDetailsGadget;

		if (clickedView != null) {
			detailsIndex = (detailsIndex + 1) % gadgetCount;
			PoorMansPalmOS.PrefSetAppIntPreference("kOBDDetailsField", detailsIndex);
		}	
		else {
			detailsIndex = PoorMansPalmOS.PrefGetAppIntPreference("kOBDDetailsField");
			if (detailsIndex >= gadgetCount)
				detailsIndex = 0;
		}

		int oldIndex = detailsIndex;
		int newDetailsIndex = oldIndex;
		newDetailsGadget = getGadgetAt(newDetailsIndex);
		// Starting from the chosen index, the loop moves forward past gadgets without a value.
		// Index 0 is never skipped, so the search stops there. If the search wraps back to the
		// start, every gadget is empty and the loop gives up. Example: with 13 gadgets, a saved
		// index of 3, and gadgets 3 and 4 empty, the loop settles on 5.
		while (newDetailsIndex != 0 && newDetailsGadget.hasNoValue()) {
			newDetailsIndex = (newDetailsIndex + 1) % gadgetCount;
			newDetailsGadget = getGadgetAt(newDetailsIndex);
			if (newDetailsIndex == oldIndex) {
				// if this happens, everything was empty.
				break;
			}
		}

		// Remember the new details index by writing it to the preferences,
		// but only if it really changed.
		if (detailsIndex != newDetailsIndex) {
			detailsIndex = newDetailsIndex;
			PoorMansPalmOS.PrefSetAppIntPreference("kOBDDetailsField", detailsIndex);
		}

		// Show the selected gadget, hide all others.
		for (int idx = 0; idx < gadgetCount; idx++) {
			DigitalGadget rawGadget = getGadgetAt(idx);
			// Visibility is only changed when it differs, which avoids needless layout passes.
			int visibility = (rawGadget == newDetailsGadget ? VISIBLE : GONE);
			if (visibility != rawGadget.getVisibility())
				rawGadget.setVisibility(visibility);
		}

	}
	
	/**
	 * The fuel gadget is toggled only when the group's own visibility actually changes. An
	 * unchanged group leaves the fuel gadget alone. In snapshot mode, a non-null sensors object is
	 * enough to show the group. Otherwise the sensors must report OBD support.
	 */
	public void updateGadgetsVisibility(DigitalGadget fuelGadget,
			Sensors sensors, boolean appIsDormant) {
		int visibility;

		if (Defines.cachedSnapshotModel() && sensors != null)
			// In cached snapshot view mode, always show OBD gadgets
			visibility = VISIBLE;
		else
			// In real-time mode, hide gadgets if sensors don't support OBD.
			visibility = GONE;

		if (sensors != null && sensors.sensorsSupportOBD())
			visibility = VISIBLE;

		if (getVisibility() != visibility) {
			setVisibility(visibility);

			// In favor of the group, hide the normal total fuel consumption gadget
			if (visibility == VISIBLE)
				fuelGadget.setVisibility(GONE);
			else // Make sure it's enabled if the group is hidden.
				fuelGadget.setVisibility(VISIBLE);
		}
	}
	
	/**
	 * Overloads View.setVisibility. The call to setVisibility(groupVisibility) inside goes to the
	 * int version. Without OBD both gadgets are hidden. With OBD, exactly one of the group and the
	 * fuel gadget is shown, depending on whether the sensors support OBD.
	 */
	public void setVisibility(boolean haveOBD, DigitalGadget fuelGadget) {
		final int groupVisibility, fuelVisibility;

		if (!haveOBD)
			groupVisibility = fuelVisibility = GONE;
		else {
			// In favor of the group, hide the normal total fuel consumption gadget
			if (Globals.getFixes().sensorsSupportOBD()) {
				groupVisibility = VISIBLE;
				fuelVisibility = GONE;
			}
			else {
				groupVisibility = GONE;
				fuelVisibility = VISIBLE;
			}
		}

		setVisibility(groupVisibility);
		fuelGadget.setVisibility(fuelVisibility);
	}


	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// This has to run after inflation because it looks up the child gadgets. Passing null
		// restores the saved choice instead of advancing it.
		cycleDetailsField(null);
		for (int a = 0; a < gadgetCount; a++) {
			DigitalGadget gadget = getGadgetAt(a);
			gadget.setDecorationIcon(R.drawable.setting);
			gadget.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					// Passing the clicked view, which is non-null, makes the cycle advance.
					OBDGadgetGroup.this.cycleDetailsField(clickedView);
				}
			});
		}

		PercentageGadget fuelLevelGadget = (PercentageGadget)findViewById(R.id.fuellevelGadget);
		// The preference value is scaled by 10 to match the tenths-of-percent input. With a
		// warning threshold of 0, only the error background can appear.
		fuelLevelGadget.setPercentage10Thresholds((short)0, (short)(PoorMansPalmOS.PrefGetAppIntPreference("kFuelTankWarningLevel")*10));

		DigitalGadget rpmGadget = (DigitalGadget)findViewById(R.id.rpmGadget);
		rpmGadget.setDecorationIcon(DrawingUtils.getDrawableCompat(this, R.drawable.detail));
		// The RPM gadget's title as inflated is kept so that updateTitle can append a vehicle name
		// without stacking repeats.
		baseTitle = rpmGadget.getTitle();
		
		TemperatureGadget temprtureGadget = (TemperatureGadget)findViewById(R.id.coolantTemperatureGadget);
		temprtureGadget.setTemperatureThresholds((short)700, (short)1050, (short)1150);
		
		temprtureGadget = (TemperatureGadget)findViewById(R.id.oilTemperatureGadget);
		temprtureGadget.setTemperatureThresholds((short)700, (short)1200, (short)1500);
		
		temprtureGadget = (TemperatureGadget)findViewById(R.id.intakeAirTemperaturGadget);
		// The extreme limits keep intake air temperature from ever crossing a threshold.
		temprtureGadget.setTemperatureThresholds(Short.MIN_VALUE, Short.MAX_VALUE, Short.MAX_VALUE);
		
	}



	public void updateTitle(Sensors sensors) {
		String title = baseTitle;

		if (sensors.sensorsSupportOBD()) {
			String vin = sensors.getVIN();
			String svin = sensors.getSVIN();
			if (vin != null) {
				int vehicleIndex = Globals.getVehicles().getVehicleForVIN(vin, svin);
				// A vehicle index of 65535 leaves the base title unchanged.
				if (vehicleIndex != 65535) {
					String vehicleName = Globals.getVehicles().getVehicleName((short)vehicleIndex);
					title = baseTitle + " - " + vehicleName;
				}
			}
		}
		((DigitalGadget)this.findViewById(R.id.rpmGadget)).setTitle(title);
	}

	public void setEngineFromSensors(Sensors sensors) { 
		// Without a current fix, only the title is refreshed.
		OBDFixType obdFix = sensors.getCurrentOBDFix();
		
		if (obdFix != null) {
			boolean obdOutdated = !obdFix.hasFix();

			((RPMGadget)findViewById(R.id.rpmGadget)).setRPM1(obdFix.rpm1, obdOutdated);
			((PercentageGadget)findViewById(R.id.throttleGadget)).setPercentage10NotApplicable((short)(obdFix.throttlePos100 * 10), obdOutdated);
			((SpeedGadget)findViewById(R.id.wheelSpeedGadget)).setSpeed(obdFix.obdSpeed10, 1, obdOutdated, false);

			int vehicleIndex = Globals.getVehicles().getCurrentVehicle();

			final int currentGear;
			currentGear = Globals.getVehicles().getGearFromOBD(vehicleIndex, obdFix, 32767);
			((GearGadget)findViewById(R.id.gearGadget)).setGear((short)currentGear, currentGear == 0);


			//
			// Read all data out of the vehicle database and the sensors
			//
			long powerInWatt1000;
			// The power value is divided by 100 and rounded before it goes to setPower10. For
			// example, 123456 becomes 1234.56, which rounds to 1235.
			powerInWatt1000 = Globals.getVehicles().getCurrentVehiclePower1000();
			int torqueInNewtonMeter10;
			torqueInNewtonMeter10 = Globals.getVehicles().getCurrentVehicleTorque10();
			int voltage100 = sensors.getVoltage100();
			int consumptionInDeciliterPerKilometer10 = Globals.getVehicles().getCurrentVehicleLiter100km10();

			int obdUpdateRate10;
			int obdUpdateRate10Raw;
			obdUpdateRate10 = sensors.getUpdateRate10ForSensorType(3);
			obdUpdateRate10Raw = sensors.getRawUpdateRate10ForSensorType(3);


			((PowerGadget)findViewById(R.id.powerGadget)).setPower10((int)Math.round(powerInWatt1000 / 100.0), obdOutdated);
			((TorqueGadget)findViewById(R.id.torqueGadget)).setTorque10(torqueInNewtonMeter10, obdOutdated);
			((PressureGadget)findViewById(R.id.boostGadget)).setPressure100((short)(obdFix.map1 - 100), (short)154, obdFix.map1 == 0);
			((VoltageGadget)findViewById(R.id.voltageGadget)).setVoltage100(voltage100, voltage100 == 0);
			((PercentageGadget)findViewById(R.id.fuellevelGadget)).setPercentage10NotApplicable((short)(obdFix.fuelLevel100 * 10), obdFix.fuelLevel100 == 0);
			((ConsumptionGadget)findViewById(R.id.fuelGadget)).setVolume10Per100kmNotApplicable(consumptionInDeciliterPerKilometer10, consumptionInDeciliterPerKilometer10 == 0);
			
			((TemperatureGadget)findViewById(R.id.coolantTemperatureGadget)).setTemperature10(
					obdFix.coolantTemperature10, obdOutdated || obdFix.coolantTemperature10 == 0,  false);
			((TemperatureGadget)findViewById(R.id.oilTemperatureGadget)).setTemperature10(
					obdFix.oilTemperature10, obdOutdated || obdFix.oilTemperature10 == 0,  false);
			((TemperatureGadget)findViewById(R.id.intakeAirTemperaturGadget)).setTemperature10(
					(short)((obdFix.iatCelsius40-40) * 10), obdOutdated || obdFix.iatCelsius40 == 0,  false);

			int updateRateStatus = sensors.getUpdateRateStatusForSensorType(3);
			((FrequenceGadget)findViewById(R.id.obdUpdateRateGadget)).setFrequenceAndErrorAndWarningNotApplicable(obdUpdateRate10, obdUpdateRate10Raw,
					updateRateStatus == 3, updateRateStatus == 2,
					obdUpdateRate10 == 0 && updateRateStatus == 2);
			
			// The details choice is re-evaluated on every fix, so a gadget that has lost its value
			// is skipped right away.
			cycleDetailsField(null);
		}
		
		updateTitle(sensors);
	}
}
