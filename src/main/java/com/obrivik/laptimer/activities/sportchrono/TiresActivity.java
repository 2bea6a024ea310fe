/*
 * Shows live tire pressure monitoring data. It fills a tires diagram, the sensor's device state
 * and update rate, temperature, battery and per-axle pressure gadgets, all rebuilt on each
 * updateStatusIcons call from the primary or secondary fix. A tire hardness preference, kept in
 * the range 1..6 with 3 as the fallback, sets the temperature thresholds and feeds the tire
 * constraint checks. Tapping an axle gadget opens LongValueEditActivity with request code 1 or 2,
 * and onActivityResult stores the returned target pressure. The notification listener is added in
 * onResume and removed in onPause, and each matching event schedules a delayed button refresh. In
 * the snapshot model, sample fixes and fixed values replace live sensor data.
 */
package com.obrivik.laptimer.activities.sportchrono;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.LapTimerEngine;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.model.TPMSFixType;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.laptimer.activities.picker.LongValueEditActivity;
import com.obrivik.laptimer.views.digitalgadgets.ButtonGadget;
import com.obrivik.laptimer.views.digitalgadgets.DeviceGadget;
import com.obrivik.laptimer.views.digitalgadgets.DigitalGadget;
import com.obrivik.laptimer.views.digitalgadgets.FrequenceGadget;
import com.obrivik.laptimer.views.digitalgadgets.PercentageGadget;
import com.obrivik.laptimer.views.digitalgadgets.PressureGadget;
import com.obrivik.laptimer.views.digitalgadgets.RPMValueGadget;
import com.obrivik.laptimer.views.digitalgadgets.TemperatureGadget;
import com.obrivik.laptimer.views.digitalgadgets.TiresGadget;
import com.obrivik.laptimer.views.digitalgadgets.WeatherGadget;
import com.obrivik.tripmaster.R;

import unnamed.CountdownTimer;

public class TiresActivity extends SportChronoActivity implements GPSNotificationCenter.GPSNotificationListener {
	/**
	 * Starts false so the hardness controls show instead of the axle pressure gadgets. It becomes
	 * true on the first axle minimum pressure above zero, and nothing in this class sets it back,
	 * so the layout swap happens once per activity instance.
	 */
	private boolean axlePressureShown = false;

	// button flags depend on TPMS support, calibration state and tire editing
	@Override
	protected int computeButtonFlags(final LapTimerEngine activeTimer) {
		final Sensors sensors = Globals.getFixes().getSensors();
		int buttons;
		// Outside the snapshot model, a missing TPMS sensor gives only flag 4096. Otherwise
		// exactly one of the two calibration flags is picked from the calibration state.
		if (!Defines.cachedSnapshotModel() && !sensors.sensorsSupportTPMS()) {
			buttons = 4096;
		} else {
			int calibrationButton;
			if (sensors.isTPMSSensorCalibrated()) {
				calibrationButton = 8388608;
			} else {
				calibrationButton = 2097152;
			}
			// The 0x400000 flag is added only while the diagram is in edit mode and tire positions
			// are assigned, or in the snapshot model. For example, calibrated, editing and
			// assigned gives 8388608 | 0x400000.
			buttons = ((TiresGadget) findViewById(R.id.tiresGadget)).isEditing()
					&& (sensors.isTPMSTirePositionsAssigned() || Defines.cachedSnapshotModel()) ? 0x400000 | calibrationButton : calibrationButton;
		}
		return buttons;
	}
	
	/**
	 * Swaps between two groups that are never visible together: the two axle pressure gadgets and
	 * the hardness dec/value/inc controls. Visibility is read from axlePressureShown.
	 */
	private void updateAxleGadgetVisibility() {
		final PressureGadget frontAxlePressureGadget = (PressureGadget)this.findViewById(R.id.frontAxlePressureGadget);
		final PressureGadget rearAxlePressureGadget = (PressureGadget)this.findViewById(R.id.rearAxlePressureGadget);
		final WeatherGadget weatherGadget = (WeatherGadget) findViewById(R.id.weatherGadget);
		frontAxlePressureGadget.setVisibility(axlePressureShown ? View.VISIBLE : View.GONE);
		rearAxlePressureGadget.setVisibility(axlePressureShown ? View.VISIBLE : View.GONE);
		final ButtonGadget decHardnessGadget = (ButtonGadget) findViewById(R.id.decHardnessGadget);
		final DigitalGadget hardnessGadget = (DigitalGadget) findViewById(R.id.hardnessGadget);
		final ButtonGadget incHardnessGadget = (ButtonGadget) findViewById(R.id.incHardnessGadget);
		decHardnessGadget.setVisibility(axlePressureShown ? View.GONE : View.VISIBLE);
		hardnessGadget.setVisibility(axlePressureShown ? View.GONE : View.VISIBLE);
		incHardnessGadget.setVisibility(axlePressureShown ? View.GONE : View.VISIBLE);
		final RPMValueGadget tireRotationsGadget = (RPMValueGadget) findViewById(R.id.tireRotationsGadget);
		// findViewById returns null when the current layout has no tire rotations gadget. In that
		// case the weather gadget takes its visibility instead.
		if (tireRotationsGadget != null) {
			tireRotationsGadget.setVisibility(axlePressureShown ? View.VISIBLE : View.GONE);
		}
		else {
			weatherGadget.setVisibility(axlePressureShown ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Runs the superclass update first, then rewrites every gadget on this screen. Gadgets missing
	 * data are set to "not applicable" rather than left stale.
	 */
	@Override 
	public void updateStatusIcons(final LapTimerEngine activeTimer, final boolean pointerValid, final boolean forceUpdateEverything) {
		super.updateStatusIcons(activeTimer, pointerValid, forceUpdateEverything);
		final Sensors sensors = Globals.getFixes().getSensors();
		TPMSFixType primaryTPMSFix = sensors.getCurrentTPMSFix();
		TPMSFixType secondaryTPMSFix = sensors.getCurrentSecondaryTPMSFix();
		// The snapshot model ignores the real sensor fixes and shows sample fixes, so the screen
		// is filled without any sensor connected.
		if (Defines.cachedSnapshotModel()) {
			primaryTPMSFix = new TPMSFixType();
			TPMSFixType.sampleTPMSFix(primaryTPMSFix);
			secondaryTPMSFix = new TPMSFixType();
			TPMSFixType.sampleTPMSFix(secondaryTPMSFix);
		}
		//draw the tires diagram
		final TiresGadget tiresGadget = ((TiresGadget)this.findViewById(R.id.tiresGadget));
		// Both fixes go to the diagram so it can show either one. Warnings are cleared here so
		// that only constraints failing later in this same call mark tires again.
		tiresGadget.setPrimaryAndSecondaryTPMSFix(primaryTPMSFix, secondaryTPMSFix);
		tiresGadget.clearWarnings();
		
		//this shows the state of the sensor
		final int tpmsSensorIndex = sensors.getConnectedSensorIndex(6);
		final DeviceGadget deviceGadget = (DeviceGadget)findViewById(R.id.deviceGadget);
		deviceGadget.setSensorIndex(tpmsSensorIndex);
		if (deviceGadget.getNotificationView() != null)
			deviceGadget.getNotificationView().setVisibility(View.GONE);
		
		if (Defines.cachedSnapshotModel()) {
			deviceGadget.setValues("4× Silverline TPMS",null);
		}

		//draw the update rate of TPMS sensor
		int updateRate10 = sensors.getUpdateRate10ForSensorType(6);
		int rawUpdateRate10 = sensors.getRawUpdateRate10ForSensorType(6);
		int rawStatus = sensors.getUpdateRateStatusForSensorType(6);
		// A status of 3 means waiting and 2 means warning. Error needs status 2 plus a zero rate:
		// for example, updateRate10 0 with status 2 sets both warning and error.
		boolean waiting = rawStatus==3;
		boolean warning = rawStatus==2;
		boolean error = (updateRate10==0) && (rawStatus==2);
		if (Defines.cachedSnapshotModel()) {
			waiting = false;
			warning = false;
			error = false;
			// The snapshot model clears all three flags and forces the displayed rate to 100,
			// while the raw rate is still passed through.
			updateRate10 = 100;
		}
		final FrequenceGadget fGadget = ((FrequenceGadget)findViewById(R.id.updateRateGadget));
		fGadget.setFrequenceAndErrorAndWarningNotApplicable(updateRate10, rawUpdateRate10, waiting, warning, error);

		// From here on, every numeric gadget reads one fix. When the diagram shows the secondary
		// side, the local variable is overwritten with the secondary fix.
		if (!tiresGadget.isPrimary())
			primaryTPMSFix = secondaryTPMSFix;

		final TemperatureGadget frontRearTemperatureGadget = ((TemperatureGadget)this.findViewById(R.id.frontRearTemperatureGadget));
		final TemperatureGadget avgTemperatureGadget = ((TemperatureGadget)this.findViewById(R.id.avgTemperatureGadget));
		final TemperatureGadget maxTemperatureGadget = ((TemperatureGadget)this.findViewById(R.id.maxTemperatureGadget));
		final TemperatureGadget treadDeltaTemperatureGadget = ((TemperatureGadget)this.findViewById(R.id.treadDeltaTemperatureGadget));
		final PercentageGadget batteryLevelGadget = ((PercentageGadget)this.findViewById(R.id.batteryLevelGadget));
		
		final PressureGadget frontAxlePressureGadget = ((PressureGadget)this.findViewById(R.id.frontAxlePressureGadget));
		final PressureGadget rearAxlePressureGadget = ((PressureGadget)this.findViewById(R.id.rearAxlePressureGadget));
		
		//draw the temperatures
		if ((primaryTPMSFix != null) && primaryTPMSFix.hasAnyTireData()) {
			{
				final short temperature10 = primaryTPMSFix.averageTemperatureDifference10();
				// 32767, the largest short, is the no-value sentinel. Passing the equality test as
				// the second argument makes the gadget show "not applicable".
				frontRearTemperatureGadget.setTemperature10(temperature10,temperature10==32767,forceUpdateEverything);
			}

			{
				final short temperature10 = primaryTPMSFix.averageTemperature10();
				avgTemperatureGadget.setTemperature10(temperature10,temperature10==32767,forceUpdateEverything);
			}

			{
				final short temperature10 = primaryTPMSFix.maxTemperature10();
				maxTemperatureGadget.setTemperature10(temperature10,temperature10==32767,forceUpdateEverything);
			}

			// A tread spread needs more than one temperature per tire. With one or none, the
			// gadget gets 0 flagged as not applicable.
			if (primaryTPMSFix.maxNumTemperatures()>1) { 
				final short temperature10 = primaryTPMSFix.maxTemperatureSpread10();
				treadDeltaTemperatureGadget.setTemperature10(temperature10,temperature10==32767,forceUpdateEverything);
			} else
				treadDeltaTemperatureGadget.setTemperature10((short)0, true, forceUpdateEverything);

			{
				// charge in percentage [0..100]
				final int charge100 = primaryTPMSFix.minBattery100();
				// the gadget expects tenths of a percent, so multiply by 10
				batteryLevelGadget.setPercentage10NotApplicable((short)(charge100*10), charge100==0);
			}

			{
				// minPressure100(true) reads the front axle and false reads the rear. A result of
				// 0 is shown as not applicable, and the first reading above zero swaps the visible
				// gadget group.
				final int pressure100 = primaryTPMSFix.minPressure100(true);
				frontAxlePressureGadget.setPressure100((short)pressure100, (short)32767, (pressure100==0));
				if (!axlePressureShown && pressure100>0) {
					axlePressureShown = true;
					updateAxleGadgetVisibility();
				}
			}

			{
				final int pressure100 = primaryTPMSFix.minPressure100(false);
				rearAxlePressureGadget.setPressure100((short)pressure100, (short)32767, (pressure100==0));
				if (!axlePressureShown && pressure100>0) {
					axlePressureShown = true;
					updateAxleGadgetVisibility();
				}
			}

			// The stored hardness is passed to the constraint check. The callback runs once for
			// each failed constraint and marks that tire on the diagram.
			final int hardness = PoorMansPalmOS.PrefGetAppIntPreference("kTireHardness");
			// This is an array rather than two locals so the anonymous listener can write to it.
			// Index 0 is the front axle and 1 the rear. When several failures hit one axle, the
			// last callback decides the background.
			final DigitalGadget.Background[] tireBackgrounds = {DigitalGadget.Background.NormalBackground,DigitalGadget.Background.NormalBackground};
			primaryTPMSFix.checkTiresConstraints(hardness, new TPMSFixType.CheckTireContraintsListener() {
				@Override 
				public void constraintFailed(final int value, final int constraint, final boolean forFrontTire) {
					tiresGadget.setWarning(constraint, value);
					// Constraint 5 paints the axle gadget with the error background and constraint
					// 3 with the warning background. Any other constraint only sets a warning on
					// the diagram.
					if (constraint==5) {
						if (forFrontTire)
							tireBackgrounds[0] = DigitalGadget.Background.ErrorBackground;
						else
							tireBackgrounds[1] = DigitalGadget.Background.ErrorBackground;
					} else if (constraint==3) {
						if (forFrontTire)
							tireBackgrounds[0] = DigitalGadget.Background.WarningBackground;
						else
							tireBackgrounds[1] = DigitalGadget.Background.WarningBackground;
					}
				}
			});
			// Backgrounds are applied after the check finishes. An axle with no failing 5 or 3
			// keeps NormalBackground.
			frontAxlePressureGadget.setBackgroundValue(tireBackgrounds[0]);
			rearAxlePressureGadget.setBackgroundValue(tireBackgrounds[1]);
		} else {	
			frontRearTemperatureGadget.setTemperature10((short)0, true, forceUpdateEverything);
			avgTemperatureGadget.setTemperature10((short)0, true, forceUpdateEverything);
			maxTemperatureGadget.setTemperature10((short)0, true, forceUpdateEverything);
			treadDeltaTemperatureGadget.setTemperature10((short)0, true, forceUpdateEverything);
			batteryLevelGadget.setPercentage10NotApplicable((short)0, true);
			frontAxlePressureGadget.setPressure100((short)0, (short)32767, true);
			frontAxlePressureGadget.setBackgroundValue(DigitalGadget.Background.NormalBackground);
			rearAxlePressureGadget.setPressure100((short)0, (short)32767, true);
			rearAxlePressureGadget.setBackgroundValue(DigitalGadget.Background.NormalBackground);
		}
				
		final RPMValueGadget rpmGadget = (RPMValueGadget) findViewById(R.id.tireRotationsGadget);
		if (rpmGadget!=null) {
			// Only runs when the layout has the tire rotations gadget. The flag argument is true
			// when the current vehicle index is 0.
			rpmGadget.setRPM1(Globals.getVehicles().getCurrentVehicleDriveTireRPM(Globals.getFixes().getSpeed()), Globals.getVehicles().getCurrentVehicle()==0);
		}
		return;
	}
	
	/**
	 * The timer object is not kept. Its onTimeout calls requestButtonRefresh after the 200 delay,
	 * so sensor state has time to settle before the flags are recomputed.
	 */
	private void scheduleDelayedRefresh() {
		// refresh the buttons after a short delay
		new CountdownTimer(200L, null, false) {
			@Override 
			public void onTimeout(Object param) {
				requestButtonRefresh();
				return;
			} 
		};
		return;
	}

	@Override 
	public void onEvent(final long notificationNumber, final Object object) {
		// The tested bit equals the notification number registered in onResume (0x2000000000000 ==
		// 562949953421312L). Only that notification schedules a refresh.
		if ((notificationNumber & 0x2000000000000L)!=0L) {
			scheduleDelayedRefresh();
		}
		return;
	}

	/* Called when the activity becomes visible.
	 *
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Hardness is checked and redrawn on every resume, which also repairs an out-of-range
		// stored value before any gadget uses it.
		refreshHardnessDisplay();
		// Added here and removed in onPause with the same number, so the listener is only
		// registered while the activity is visible.
		GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(562949953421312L, this);
	}

	/* Called when the activity has become invisible. */
	@Override
	public void onPause() {
		super.onPause();
		// Important: Deregister notification listener
		GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(562949953421312L, this);
	}

	///------------- actions
	@Override
	public void resetTemperatureCalibration(final View view) {
		final Sensors sensors = Globals.getFixes().getSensors();
		// Each sensor action below is followed by requestButtonRefresh, because computeButtonFlags
		// depends on the calibration and position state it changes.
		sensors.resetTPMSSensorCalibration();
		requestButtonRefresh();
	}
	
	@Override
	public void resetPositions(final View view) {
		final Sensors sensors = Globals.getFixes().getSensors();
		sensors.resetTPMSTirePositions();
		requestButtonRefresh();
	}

	@Override
	public void calibration(final View view) {
		final Sensors sensors = Globals.getFixes().getSensors();
		sensors.calibrateTPMSSensors();
		requestButtonRefresh();
	}

	public void toggleEditing(final View view) {
		final TiresGadget tiresGadget = (TiresGadget) findViewById(R.id.tiresGadget);
		// Edit mode decides both which menu item is shown and whether flag 0x400000 is set, so the
		// menu and the buttons are both refreshed.
		tiresGadget.setEditing(!tiresGadget.isEditing());
		refreshOptionsMenu();
		requestButtonRefresh();
	}
	
	public void setFrontAxlePressure(final int newPressure) {
		// true selects the front axle and false the rear. The value is in local units scaled by
		// the variable fraction, as handed back by the editor.
		TPMSFixType.setLocalTargetPressureWithVariableFraction(true, newPressure);
	}

	public void setRearAxlePressure(final int newPressure) {
		TPMSFixType.setLocalTargetPressureWithVariableFraction(false, newPressure);
	}

	public void changeAxlePressure(final View source) {
		final PressureGadget frontAxle = ((PressureGadget) findViewById(R.id.frontAxlePressureGadget));
		final boolean isFrontAxle = source==frontAxle;
		// The current target comes from the same front/rear store the results are written back to.
		// The fraction tells the editor how many decimal places the long value carries.
		final int value = TPMSFixType.localTargetPressureWithVariableFraction(isFrontAxle);
		final int fraction = Units.localPressureFraction();
		
		//use a 64bit integer controller to allow for kPas etc..
		final Intent intent = new Intent(this,LongValueEditActivity.class);
		intent.putExtra("value",(long)value);
		intent.putExtra("fraction",fraction);
		intent.putExtra("unit",Units.PressureUnitStr());
		intent.putExtra("title",isFrontAxle?"Front Axle Pressure":"Rear Axle Pressure");
		intent.putExtra("valueTitle","Pressure");
		// The range depends on the unit system. With fraction 10, metric allows 10..100 (1.0 to
		// 10.0), otherwise 100..1500 (10.0 to 150.0).
		intent.putExtra("minValue", (long)(Units.UseMetricUnits()?1*fraction:10*fraction));
		intent.putExtra("maxValue", (long)(Units.UseMetricUnits()?10*fraction:150*fraction));
		intent.putExtra("help","Set <hl>pressure expected</hl> for tires of this axle. PRODUCTNAME will use this value to monitor actual values and issue a warning in case it is off.");
		// Request code 1 means front and 2 means rear. onActivityResult uses these codes to choose
		// which axle to store.
		this.startActivityForResult(intent, isFrontAxle?1:2);
		return;
	}

    @Override
    public void onActivityResult( final int requestCode, 
                                  final int resultCode, 
                                  final Intent data)    {
        
        super.onActivityResult(requestCode, resultCode, data);
        
        switch(requestCode) {
            case 1: // Front Axle        
                if (resultCode == RESULT_OK) {
    				// The long from the editor is cast back to int. A missing extra gives 0.
    				// Cancelled or other result codes leave the target unchanged.
    				final long newPressure = data.getLongExtra("value", 0);
                    setFrontAxlePressure((int)newPressure);
                }
                break;
            case 2: // Rear Axle
                if (resultCode == RESULT_OK) {
    				final long newPressure = data.getLongExtra("value", 0);
                    setRearAxlePressure((int)newPressure);
                }
                break;
        }
        return;
    }
	
	@Override 
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		// Both the done item and the edit item only toggle edit mode. onPrepareOptionsMenu then
		// decides which of the two is visible.
		if ((id==R.id.done_button) || (id==R.id.edittires_button)) {
			toggleEditing(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final boolean handled = super.onPrepareOptionsMenu(menu);
		
		final TiresGadget tiresGadget = (TiresGadget) findViewById(R.id.tiresGadget);
		//toggle visibility for done and edit buttons here
		for(int k=0;k<menu.size();k++) {
			final MenuItem item = menu.getItem(k);
			// The XOR hides every item except done while editing, and shows every item except done
			// otherwise. For example, edit item while editing: true ^ true = false, so it is
			// hidden.
			item.setVisible((item.getItemId() != R.id.done_button) ^ tiresGadget.isEditing()); 
		}
		return handled;
	}
	
	//------------- boring stuff from here
	@Override
	public boolean usesNavigationHover() {
		return false;
	}

	@Override
	protected boolean isManualTimingShown() {
		return false;
	}

	/**
	 * Invalidation makes the framework call onPrepareOptionsMenu again, which reapplies the
	 * edit-mode visibility.
	 */
	public void refreshOptionsMenu() {
		invalidateOptionsMenu();
	}
	
	public void decHardness(final View view) {
		final int hardness = PoorMansPalmOS.PrefGetAppIntPreference("kTireHardness");
		// Hardness stays within 1..6. The decrement stops at 1 and the increment at 6, matching
		// the button enabling in refreshHardnessDisplay.
		if (hardness>1) {
			PoorMansPalmOS.PrefSetAppIntPreference("kTireHardness", hardness-1);
			refreshHardnessDisplay();
		}
	}
	
	public void incHardness(final View view) {
		final int hardness = PoorMansPalmOS.PrefGetAppIntPreference("kTireHardness");
		if (hardness<6) {
			PoorMansPalmOS.PrefSetAppIntPreference("kTireHardness", hardness+1);
			refreshHardnessDisplay();
		}
	}
	
	private void refreshHardnessDisplay() {
		int hardness = PoorMansPalmOS.PrefGetAppIntPreference("kTireHardness");
		// An unset (zero or less) or too large stored value is replaced by 3, and that value is
		// written back so later reads agree.
		if (hardness<=0 || hardness>6) {
			hardness = 3;
			PoorMansPalmOS.PrefSetAppIntPreference("kTireHardness", 3);
		}
		final DigitalGadget digitalGadget = (DigitalGadget) findViewById(R.id.hardnessGadget);
		digitalGadget.setValues(TPMSFixType.tireHardnessShortName(hardness),null);
		final ButtonGadget decGadget = (ButtonGadget) findViewById(R.id.decHardnessGadget);
		// Buttons are disabled at the bounds, so a click can never push the value outside 1..6.
		decGadget.setEnabled(hardness>1);
		final ButtonGadget incGadget = (ButtonGadget) findViewById(R.id.incHardnessGadget);
		incGadget.setEnabled(hardness<6);
		
		//fix temperature warning levels
		final TemperatureGadget temperatureGadgetA = ((TemperatureGadget)this.findViewById(R.id.avgTemperatureGadget));
		final TemperatureGadget temperatureGadgetM = ((TemperatureGadget)this.findViewById(R.id.maxTemperatureGadget));
		// The average and max temperature gadgets share the hardness-dependent thresholds. The
		// front/rear difference and tread spread gadgets keep the fixed thresholds set in
		// onCreate.
		temperatureGadgetA.setTemperatureThresholds(TPMSFixType.MINTIREWARNLOWTEMPERATURE10(hardness), TPMSFixType.MAXTIREWARNTEMPERATURE10(hardness), TPMSFixType.MAXTIREERRORTEMPERATURE10(hardness));
		temperatureGadgetM.setTemperatureThresholds(TPMSFixType.MINTIREWARNLOWTEMPERATURE10(hardness), TPMSFixType.MAXTIREWARNTEMPERATURE10(hardness), TPMSFixType.MAXTIREERRORTEMPERATURE10(hardness));
		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tires);
		this.configure(true,R.menu.activity_tires,R.id.tires_view);
		final ButtonGadget decButton = (ButtonGadget) findViewById(R.id.decHardnessGadget);
		// Each view is null-checked before wiring, since a layout may leave out these gadgets.
		if (decButton!=null) {
			decButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View source) {
					decHardness(source);
				}
			});
		}
		final ButtonGadget incButton = (ButtonGadget) findViewById(R.id.incHardnessGadget);
		if (incButton!=null) {
			incButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View source) {
					incHardness(source);
				}
			});
		}
		((TemperatureGadget)this.findViewById(R.id.frontRearTemperatureGadget)).setTemperatureThresholds((short)32767, (short)200, (short)250);
		((TemperatureGadget)this.findViewById(R.id.treadDeltaTemperatureGadget)).setTemperatureThresholds((short)32767, (short)150, (short)200);
		((PercentageGadget)this.findViewById(R.id.batteryLevelGadget)).setPercentage10Thresholds((short)100, (short)0);
		//note: we handle pressure thresholds together with events 
		{
			// Both axle gadgets share one handler. changeAxlePressure tells them apart by
			// comparing the clicked view with the front axle gadget.
			final PressureGadget frontAxleGadget = ((PressureGadget)this.findViewById(R.id.frontAxlePressureGadget));
			if (frontAxleGadget!=null) {
				frontAxleGadget.setDecorationIcon(R.drawable.setting);
				frontAxleGadget.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View source) {
						changeAxlePressure(source);
					}
				});
			}
		}
		{
			final PressureGadget rearAxleGadget = ((PressureGadget)this.findViewById(R.id.rearAxlePressureGadget));
			if (rearAxleGadget!=null) {
				rearAxleGadget.setDecorationIcon(R.drawable.setting);
				rearAxleGadget.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View source) {
						changeAxlePressure(source);
					}
				});
			}
		}
		return;
	}
}
