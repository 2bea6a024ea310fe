/*
 * Shows a performance-test screen whose gadgets exist twice, once in a GPS group and once in an
 * OBD group, with only the group matching the current OBD state visible. The overridden
 * findViewById looks inside the active group first, so onCreate wires both copies by flipping
 * obdMode, and updateStatusIcons fills whichever copy is active. Each status update caches the
 * LapTimerEngine, enables performance mode once after onResume, and pushes the speed range,
 * speeds, times, distance and OBD power into the gadgets. Start and stop speeds are changed either
 * with the step buttons or through LongValueEditActivity, whose result comes back to
 * onActivityResult under request code 1 or 2.
 */
package com.obrivik.laptimer.activities.sportchrono;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.LapTimerEngine;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.model.PerformanceEngine;
import com.obrivik.gpslibrary.model.PerformanceEngine.SpeedRangeType;
import com.obrivik.gpslibrary.model.SportChronoEngine;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_short;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.laptimer.activities.picker.LongValueEditActivity;
import com.obrivik.laptimer.views.digitalgadgets.ButtonGadget;
import com.obrivik.laptimer.views.digitalgadgets.DistanceGadget;
import com.obrivik.laptimer.views.digitalgadgets.LargeTicksGadget;
import com.obrivik.laptimer.views.digitalgadgets.PowerGaugeGadget;
import com.obrivik.laptimer.views.digitalgadgets.SpeedGadget;
import com.obrivik.laptimer.views.digitalgadgets.TicksGadget;
import com.obrivik.tripmaster.R;

import unnamed.GpsTestConstants;

public class PerformanceActivity extends SportChronoActivity {

	/**
	 * Out-parameters reused on every update: getLastMaxSpeed fills maxSpeedOut and getTime fills
	 * timeOut, and the low bit of timeOut later drives the distance gadget.
	 */
	private out_int maxSpeedOut = new out_int();
	private out_short timeOut = new out_short();
	
	private LinearLayout gpsGroupLayout;
	private LinearLayout obdGroupLayout;
	/**
	 * Picks which group findViewById searches first and which group is visible; it changes only
	 * through setObdMode, except during the wiring loop in onCreate.
	 */
	private boolean obdMode;
	
	/**
	 * Set by onResume and cleared by the next updateStatusIcons, so performance mode is switched
	 * on only once an engine is at hand.
	 */
	private boolean performanceModePending;
	/**
	 * Null until the first updateStatusIcons and never set back to null in this class.
	 */
	private LapTimerEngine lapTimerEngine;
	
	@Override
	protected int computeButtonFlags(LapTimerEngine lapTimerEngine) {
		// Hide some of the inherited buttons
		return (int)(super.computeButtonFlags(lapTimerEngine) & ~0xa80L);
	}
	
	/**
	 * Does nothing before an engine is cached. While a test runs, all four step buttons are
	 * disabled; otherwise both increase buttons are enabled and each decrease button only while
	 * its speed is above 0.
	 */
	private void updateStepButtons() {
		if (lapTimerEngine != null) {
			
			PerformanceEngine pe = lapTimerEngine.getPerformanceEngine();
		
			ButtonGadget s1b = (ButtonGadget)findViewById(R.id.incStartGadget);
			ButtonGadget s2b = (ButtonGadget)findViewById(R.id.decStartGadget);
		
			ButtonGadget s3b = (ButtonGadget)findViewById(R.id.incStopGadget);
			ButtonGadget s4b = (ButtonGadget)findViewById(R.id.decStopGadget);
		
			if(pe.isRunning()) {
				s1b.setEnabled(false);
				s2b.setEnabled(false);
				s3b.setEnabled(false);
				s4b.setEnabled(false);
			}
			else {
				s1b.setEnabled(true);
				s3b.setEnabled(true);
					
				SpeedRangeType spd = pe.getSpeedRange();
				s2b.setEnabled(spd.startSpeed > 0);
				s4b.setEnabled(spd.stopSpeed  > 0);
			}
		}
	}
	
	private void updatePowerGauge() {
		int power10 = Globals.getVehicles().getCurrentVehicleMaxPower10();
		// A max power of 0 falls back to the fixed value 2390, so the gauge always gets a nonzero
		// scale.
		if (power10 == 0) {
			power10 = 2390;
		}
		
		PowerGaugeGadget powerGadget = (PowerGaugeGadget)findViewById(R.id.powerGadget);
		if (powerGadget != null) {
			powerGadget.setMaxPower10(power10);
		}
	}
	
	public void changePowerUnit(View view) {
		// The preference is toggled first, so updateLegend and setMaxPower10 both work in the new
		// unit.
		Globals.getPrefs().changePowerUnit();

		PowerGaugeGadget powerGadget = (PowerGaugeGadget)findViewById(R.id.powerGadget);

		powerGadget.updateLegend();
		updatePowerGauge();
	}
	
	public void setStartStopSpeed(View v) {
		
		// No editor opens until an update has supplied the engine.
		if (lapTimerEngine == null) return;
		SpeedRangeType range = lapTimerEngine.getPerformanceEngine().getSpeedRange();
		
		// Both speed gadgets share this handler; the clicked view's id picks the end of the range
		// and, below, the request code 1 or 2 that onActivityResult matches.
		boolean useStart = v.getId() == R.id.startSpeedGadget;
		int oldVal = useStart ? range.startSpeed : range.stopSpeed;
		
		final Intent speedIntent = new Intent(this, LongValueEditActivity.class);
		
		//Set up the minimums and the maximums
		speedIntent.putExtra("value", (long)Units.localSpeedFromSpeed(oldVal)/10L );
		speedIntent.putExtra("fraction", 1);
		speedIntent.putExtra("unit", Units.SpeedUnitStr());
		speedIntent.putExtra("title", (useStart ? "Start Speed" : "Stop Speed"));
		speedIntent.putExtra("valueTitle", "Speed");
		speedIntent.putExtra("minValue", (long)0);
		// Only the lower bound 0 is enforced; the upper bound is LongValueEditActivity.UNBOUNDED.
		speedIntent.putExtra("maxValue", LongValueEditActivity.UNBOUNDED);
		speedIntent.putExtra("help", "Set speed to any value the performance test should be started / stopped for. Both acceleration and deceleration ranges are allowed.");
		
		if (useStart) {
			startActivityForResult(speedIntent, 1);
		} else {
			startActivityForResult(speedIntent, 2);
		}
		
	}
	
	/**
	 * Reads the range, changes only its start end and writes it back through setSpeedRange;
	 * speed10 is in the local unit and is converted to the stored unit. lapTimerEngine is not
	 * checked here.
	 */
	private void setStartSpeed(int speed10) {
		//Set up the actual speed change
		PerformanceEngine pe = lapTimerEngine.getPerformanceEngine();
		
		SpeedRangeType range = pe.getSpeedRange();
		range.startSpeed = Units.speedFromLocalSpeed(speed10);
		
		pe.setSpeedRange(range);
	}
	
	/**
	 * Same read-modify-write as setStartSpeed, for the stop end only.
	 */
	private void setStopSpeed(int speed10) {
		//Set up the actual speed change
		PerformanceEngine pe = lapTimerEngine.getPerformanceEngine();
		
		SpeedRangeType range = pe.getSpeedRange();
		range.stopSpeed = Units.speedFromLocalSpeed(speed10);
		
		pe.setSpeedRange(range);
	}
	
	/**
	 * Exactly one group is shown at a time; a group missing from the layout is skipped.
	 */
	private void updateGroupVisibility() {
		boolean showGps = !obdMode;
		boolean showObd = obdMode;
		
		if (gpsGroupLayout != null)
			gpsGroupLayout.setVisibility(showGps ? View.VISIBLE : View.GONE);
		
		if (obdGroupLayout != null)
			obdGroupLayout.setVisibility(showObd ? View.VISIBLE : View.GONE);
		
	}
	
	/**
	 * Visibility is touched only when the mode changes, so repeated updates in the same mode do no
	 * layout work.
	 */
	private void setObdMode(boolean receivedOBDFix) {
		if (receivedOBDFix != obdMode) {
			obdMode = receivedOBDFix;
			updateGroupVisibility();
		}
	}
	
	@Override
	public View findViewById(int id) {
		// Looks in the active group first and falls back to the whole activity for ids outside
		// both groups or before the group layouts are known; this is what lets one id name two
		// gadgets.
		LinearLayout group = obdMode ? obdGroupLayout : gpsGroupLayout;
		
		View v = null;
		if (group != null) {
			v = group.findViewById(id);
		}
		
		return v != null ? v : super.findViewById(id);
	}
	
	@Override
	public void updateStatusIcons(final LapTimerEngine lapTimerEngine, boolean realtimeTimerWillUpdate, boolean forceOBDGaugeUpdate) {
		super.updateStatusIcons(lapTimerEngine, realtimeTimerWillUpdate, forceOBDGaugeUpdate);
		
		// Cached for the click handlers, updateStepButtons and onPause, which all wait for the
		// first update to supply it.
		this.lapTimerEngine = lapTimerEngine;
		
		
		//Enable performance mode on the first update after resuming
		if (performanceModePending) {
			// Done here rather than in onResume because the engine first becomes known in this
			// call.
			lapTimerEngine.setPerformanceMode(true);
			performanceModePending = false;
		}
		
		updateStepButtons();
			
		PerformanceEngine peng = lapTimerEngine.getPerformanceEngine();
		SpeedRangeType range = peng.getSpeedRange();
		
		//Start speed
		int startSpeed = range.startSpeed;
		// In snapshot model mode, each displayed value from here on is replaced by a fixed
		// constant.
		if(Defines.cachedSnapshotModel()) startSpeed = 0;
		((SpeedGadget) findViewById(R.id.startSpeedGadget)).setSpeed(startSpeed, 0, false, false);
		
		//Stop speed
		int stopSpeed = range.stopSpeed;
		if(Defines.cachedSnapshotModel()) stopSpeed = 1000;
		((SpeedGadget) findViewById(R.id.stopSpeedGadget)).setSpeed(stopSpeed, 0, false, false);
		
		//Speed
		int speed = Globals.getFixes().getSpeed();
		if(Defines.cachedSnapshotModel()) speed = GpsTestConstants.getTertiaryMarkerSize();
		// Speeds under 15 show as 0; 65535 passes this test, so the flag passed below can still be
		// set.
		if (speed < 15)
			speed = 0; //treat very low speeds as standstill
		int spt = Globals.getFixes().getSpeedType();
		
		// Speed type 2 is shown as type 0, and the same adjusted type is reused for the max speed
		// gadget.
		if(spt == 2) spt = 0;
		
		SpeedGadget speedGadget = (SpeedGadget)findViewById(R.id.speedGadget);
		if (speedGadget != null) {
			speedGadget.setSpeed((short)speed, spt, (speed == 65535), false);
		}
		
		//Max Speed
		int maxSpeed = Globals.getFixes().getLastMaxSpeed(maxSpeedOut);
		if(Defines.cachedSnapshotModel()) maxSpeed = GpsTestConstants.getPrimaryMarkerSize();
		SpeedGadget lastMaxSpeedGadget = (SpeedGadget)findViewById(R.id.lastMaxSpeedGadget);
		if (lastMaxSpeedGadget != null) {
			// Flagged when under 15 or equal to 65535; the last argument is true when the
			// out-value from getLastMaxSpeed is below 3.
			lastMaxSpeedGadget.setSpeed(maxSpeed, spt, (maxSpeed < 15 || maxSpeed == 65535), maxSpeedOut.value < 3);
		}
		
		//Time
		
		SportChronoEngine seng = lapTimerEngine.getSportChronoEngine();
		// Must run before the distance gadget, which reads timeOut.
		long trackTime = seng.getTime(timeOut);
		if(Defines.cachedSnapshotModel()) trackTime = GpsTestConstants.sampleTickR;
		((LargeTicksGadget)findViewById(R.id.timeGadget)).setTimeAndGap(trackTime, 2147483648L);

		//Last Time
		long lastTime = Globals.getLaps().getLastLapTimeTime();
		if(Defines.cachedSnapshotModel()) lastTime = GpsTestConstants.sampleTickT;
		TicksGadget lastTimeGadget = (TicksGadget)findViewById(R.id.lastTimeGadget);
		if (lastTimeGadget != null) {
			lastTimeGadget.setTimeRelative(lastTime, false);
		}
		
		
		//Ref Time
		
		TicksGadget referenceTimeGadget = (TicksGadget)findViewById(R.id.referenceTimeGadget);
		if (referenceTimeGadget != null) {
			referenceTimeGadget.setCurrentReferenceTitle();
		}
		
		long referenceTime = lapTimerEngine.getReference(null);
		if(Defines.cachedSnapshotModel()) referenceTime = GpsTestConstants.sampleTickS;
		if (referenceTimeGadget != null) {
			referenceTimeGadget.setTimeRelative(referenceTime, false);
		}
		
		//Distance
		
		long distance = seng.getDistanceFromStart();
		if(Defines.cachedSnapshotModel()) distance = 6093L;
		DistanceGadget distanceGadget = (DistanceGadget)findViewById(R.id.distanceGadget);
		if (distanceGadget != null) {
			// An odd timeOut.value such as 5 marks the distance as not applicable; an even one
			// such as 4 does not.
			distanceGadget.setDistanceNotApplicable(distance, (timeOut.value & 1) != 0);
		}
		
		OBDFixType obdFix = Globals.getFixes().getSensors().getCurrentOBDFix();
		// In snapshot mode an existing OBD fix is dropped whenever CurrentTicks() modulo 800
		// exceeds 400, so the screen alternates between groups: 1250 ticks give 450 and show GPS,
		// 1600 ticks give 0 and show OBD.
		if(Defines.cachedSnapshotModel() && obdFix != null && (Timer.CurrentTicks() % 800) > 400) obdFix = null;
		
		if (obdFix != null) {
			// The switch comes after the gadgets above were filled, so those values went to the
			// group that was active before this call; the next update fills the newly shown group.
			setObdMode(true);
			
			PowerGaugeGadget powerGadget = (PowerGaugeGadget)findViewById(R.id.powerGadget);
			if (powerGadget != null) {
				
				// A fix object without an actual fix is still drawn, but marked as timed out.
				boolean timeoutOBDFix = !obdFix.hasFix();
				
				int currentVehicle = Globals.getVehicles().getCurrentVehicle();
			
				boolean displayBoostHint = Globals.getVehicles().wantsBoostGauge(currentVehicle);
				powerGadget.setShowBoost(displayBoostHint);

				long power1000 = Globals.getVehicles().getCurrentVehiclePower1000(); //In 1000ths
				// Example: a power1000 of 123456 becomes 1234.56 and rounds to 1235 tenths.
				double power100 = power1000/100.0; //Ok, 10ths
				int power10 = (int)Math.round(power100);

				short map100k = obdFix.map1;
				if(Defines.cachedSnapshotModel()) map100k = GpsTestConstants.sampleOffsetC;
				
				powerGadget.setPower10AndPressure100(power10, map100k, timeoutOBDFix, forceOBDGaugeUpdate);		
			}
		} else {
			setObdMode(false);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Performance mode itself is enabled on the next update, not here.
		performanceModePending = true;
		
		updatePowerGauge();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Skipped when isProductEleven is set, or when no update has supplied an engine yet.
		if (!Defines.isProductEleven && lapTimerEngine != null) {
			lapTimerEngine.setPerformanceMode(false);
		}
	}
	
	
	
	//init
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_performance);
		
		configure(true, R.menu.activity_performance, R.id.performance_view);
		
		gpsGroupLayout = (LinearLayout)findViewById(R.id.gpsGroupLayout);
		obdGroupLayout = (LinearLayout)findViewById(R.id.obdGroupLayout);
		
		//Wire up the gadgets of both the GPS and the OBD group
		boolean[] groups = new boolean[]{true, false};
		for (boolean obd : groups) {
			obdMode = obd;
			
			ButtonGadget s1b = (ButtonGadget)findViewById(R.id.incStartGadget);
			// Each step handler refreshes the step buttons at once instead of waiting for the next
			// update.
			if (s1b != null) s1b.setOnClickListener(new View.OnClickListener(){public void onClick(View v)
			{
				if (lapTimerEngine != null) {
					lapTimerEngine.getPerformanceEngine().incStartSpeed();
					updateStepButtons();
				}
			}});
			
			s1b = (ButtonGadget)findViewById(R.id.decStartGadget);
			if (s1b != null) s1b.setOnClickListener(new View.OnClickListener(){public void onClick(View v)
			{
				if (lapTimerEngine != null) {
					lapTimerEngine.getPerformanceEngine().decStartSpeed();
					updateStepButtons();
				}
			}});
			
			s1b = (ButtonGadget)findViewById(R.id.incStopGadget);
			if (s1b != null) s1b.setOnClickListener(new View.OnClickListener(){public void onClick(View v)
			{
				if (lapTimerEngine != null) {
					lapTimerEngine.getPerformanceEngine().incStopSpeed();
					updateStepButtons();
				}
			}});
			
			s1b = (ButtonGadget)findViewById(R.id.decStopGadget);
			if (s1b != null) s1b.setOnClickListener(new View.OnClickListener(){public void onClick(View v)
			{
				if (lapTimerEngine != null) {
					lapTimerEngine.getPerformanceEngine().decStopSpeed();
					updateStepButtons();
				}
			}});
			
			PowerGaugeGadget powerGadget = (PowerGaugeGadget)findViewById(R.id.powerGadget);
			if (powerGadget != null) {
				powerGadget.setDecorationIcon(R.drawable.setting);
				powerGadget.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {PerformanceActivity.this.changePowerUnit(v);}});
			}
			
			TicksGadget referenceTimeGadget = (TicksGadget)findViewById(R.id.referenceTimeGadget);
			if (referenceTimeGadget != null) {
				referenceTimeGadget.setCompactFormat(true);
				referenceTimeGadget.setDecorationIcon(R.drawable.setting);
				referenceTimeGadget.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {PerformanceActivity.this.showConfiguration(v);}});
			}
			
			SpeedGadget startSpeedGadget = (SpeedGadget)findViewById(R.id.startSpeedGadget);
			if (startSpeedGadget != null) {
				startSpeedGadget.setDecorationIcon(R.drawable.setting);
				startSpeedGadget.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {PerformanceActivity.this.setStartStopSpeed(v);}});
			}
			
			SpeedGadget stopSpeedGadget = (SpeedGadget)findViewById(R.id.stopSpeedGadget);
			if (stopSpeedGadget != null) {
				stopSpeedGadget.setDecorationIcon(R.drawable.setting);
				stopSpeedGadget.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {PerformanceActivity.this.setStartStopSpeed(v);}});
			}
			
			TicksGadget lastTimeGadget = (TicksGadget)findViewById(R.id.lastTimeGadget);
			if (lastTimeGadget != null) {
				lastTimeGadget.setCompactFormat(true);
			}
		}
		
		LargeTicksGadget timeGadet = (LargeTicksGadget)findViewById(R.id.timeGadget);
		if (timeGadet != null) {
			timeGadet.setCompactFormat(true);
			timeGadet.prefixToHide = "0";
		}
	}
	
	@Override
	protected boolean isManualTimingShown() {
		return false;
	}
	
	/**
	 * Both parameters are ignored; every tile gets the current speed range's track name.
	 */
	public static String tileDescriptionForView(String viewTag, Context context)
	{
		return PerformanceEngine.CurrentSpeedRangeTrackName();
	}

	@Override
	public boolean showsManualTiming() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case (1) :
			if (resultCode == Activity.RESULT_OK) {
				// A missing extra gives 0; any result other than RESULT_OK leaves the range
				// unchanged.
				long speed = data.getLongExtra("value", 0);
				setStartSpeed((int)speed * 10); //Convert to 10ths
			}
			break;
		case (2) :
			if (resultCode == Activity.RESULT_OK) {
				long speed = data.getLongExtra("value", 0);
				setStopSpeed((int)speed * 10); //Convert to 10ths
			}
			break;
		}
	}
	
}
