/*
 * Displays a grid of GPS readings (position, speed, time, height, course, accuracy, slope, update
 * rate and sensor) that are refreshed each time updateStatusIcons runs. A toolbar spinner sets
 * topSpeedMode, which decides whether the readings come from the realtime fix, the session
 * top-speed fix or the all-time top-speed fix. Changing the mode rebuilds the options menu so that
 * the reset button shows only in the two top-speed modes. Between onResume and onPause the
 * activity listens for notification class 1 and refreshes the update-rate titles. Tapping the RPM
 * gadget opens the matched vehicle's details or a vehicle picker, whose result becomes the current
 * vehicle.
 */
package com.obrivik.laptimer.activities.sportchrono;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.LapTimerEngine;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.laptimer.activities.VehicleDetailsActivity;
import com.obrivik.laptimer.activities.selection.VehicleSelectionActivity;
import com.obrivik.laptimer.views.digitalgadgets.AccelerationGadget;
import com.obrivik.laptimer.views.digitalgadgets.ApproachGadget;
import com.obrivik.laptimer.views.digitalgadgets.CompassGadget;
import com.obrivik.laptimer.views.digitalgadgets.DateTimeGadget;
import com.obrivik.laptimer.views.digitalgadgets.DegreeGadget;
import com.obrivik.laptimer.views.digitalgadgets.DeviceGadget;
import com.obrivik.laptimer.views.digitalgadgets.DigitalGadget;
import com.obrivik.laptimer.views.digitalgadgets.DistanceGadget;
import com.obrivik.laptimer.views.digitalgadgets.FrequenceGadget;
import com.obrivik.laptimer.views.digitalgadgets.KpIndexGadget;
import com.obrivik.laptimer.views.digitalgadgets.LatitudeLongitudeGadget;
import com.obrivik.laptimer.views.digitalgadgets.OBDGadgetGroup;
import com.obrivik.laptimer.views.digitalgadgets.PercentageGadget;
import com.obrivik.laptimer.views.digitalgadgets.SatellitesGadget;
import com.obrivik.laptimer.views.digitalgadgets.SpeedGadget;
import com.obrivik.tripmaster.R;

import unnamed.AddOnsManager;
import unnamed.DeviceUtils;
import unnamed.FixStatus;
import unnamed.GpsTestConstants;
import unnamed.KpIndexService;

public class GPSActivity extends SportChronoOrNavigationActivity implements GPSNotificationCenter.GPSNotificationListener
{
	private int topSpeedMode = 0; // 0 - realtime (default.) 1 - session topSpeed. 2 - all time top-speed.

	/**
	 * Stays null until onCreateOptionsMenu finds a toolbar; after that the same spinner is reused
	 * on every menu rebuild.
	 */
	private Spinner topSpeedSpinner = null;
	/**
	 * Set only in onCreate when AddOnsManager reports Defines.headingThreshold as available; while
	 * true, the OBD engine gadgets are never shown.
	 */
	private boolean sensorsEnabled = false;
	
	@Override
	public void resetSpeed(View v)
    {
		// Clears the stored top speed for the current mode, then redraws. In realtime mode nothing
		// is stored, so only the redraw happens. The argument v is not read, so a null action view
		// from onOptionsItemSelected is accepted.
		CompassGadget compass = ((CompassGadget)findViewById(R.id.compassGadget));
		switch (topSpeedMode)
		{
			case 1:
				Globals.getPrefs().resetTopSpeedSession();
				// The compass is set instantly to 0 and then to -32768, the same not-available
				// bearing that updateStatusIcons uses.
				compass.setBearingSimple(0, true);
				compass.setBearingSimple(-32768, true);
				break;
			case 2:
				Globals.getPrefs().resetTopSpeed();
				compass.setBearingSimple(0, true);
				compass.setBearingSimple(-32768, true);
				break;
			case 0:
			default:
				break;
		}

		findViewById(R.id.sportChronoView).invalidate();
	}

	@Override
	public void updateStatusIcons(LapTimerEngine timer, boolean slowUpdate, boolean instant)
	{
		// Runs on each status update: picks one fix for the current mode and pushes its values
		// into every gadget. In snapshot mode, fixed GpsTestConstants values replace several
		// readings.
		super.updateStatusIcons(timer, slowUpdate, instant);

		GPSFixType fix = null;
		boolean realtime = false;
		
		// A mode outside 0 to 2 leaves fix null and realtime false, so every gadget falls back to
		// its empty or not-applicable state.
		switch(topSpeedMode)
		{
			case 1:
				fix = Globals.getPrefs().getTopSpeedSession();
				break;
			case 2:
				fix = Globals.getPrefs().getTopSpeed();
				break;
			case 0:
				realtime = true;
				fix = Globals.getFixes().getRealtimeGPSFix();
				break;
			default:
				break;
		}

		long timRealtimeFix = Globals.getFixes().getTimRealtimeGPSFix();
		FixStatus status = FixStatus.fromFix(fix);
		// The GPS counts as usable only when communication has started, the fix status level is
		// non-zero and a fix exists. Because of this, later expressions can reach fix fields
		// safely behind a !gpsok short-circuit.
		boolean gpsok = Globals.getFixes().isCommunicationStarted() && status.level != 0 && fix != null;

		Sensors sensors = Globals.getFixes().getSensors();

		boolean showOBD = false;
		
		// Engine
		OBDGadgetGroup obdGroup = (OBDGadgetGroup)findViewById(R.id.engineGadget);
		ApproachGadget approachGadget=(ApproachGadget)findViewById(R.id.approachGadget);

		// OBD engine values are shown only for the realtime fix, outside snapshot mode and without
		// the sensorsEnabled add-on. In every other case the approach gadget is updated instead,
		// and null sensors are passed to the visibility update.
		if(!sensorsEnabled && realtime && !Defines.cachedSnapshotModel())
			showOBD=true;		
		if(showOBD)
			obdGroup.setEngineFromSensors(sensors);			
		else
			approachGadget.updateApproach(!realtime);
		obdGroup.updateGadgetsVisibility(approachGadget, showOBD ? sensors : null, instant);

		short magneticDir10 = (short)sensors.getMagneticDirection10();

		// Update rates stay 0 outside realtime mode, because a stored top-speed fix has no live
		// sensor rate.
		int updateRate10 = 0;
		int rawUpdateRate10 = 0;
		if (realtime)
		{
			updateRate10 = sensors.getUpdateRate10ForSensorType(1);
			rawUpdateRate10 = sensors.getRawUpdateRate10ForSensorType(1);
		}
		
		LatitudeLongitudeGadget lat = (LatitudeLongitudeGadget) findViewById(R.id.latitudeGadget);
		LatitudeLongitudeGadget lon = (LatitudeLongitudeGadget) findViewById(R.id.longitudeGadget);
		if (fix != null)
		{
			if (Defines.cachedSnapshotModel())
			{
				// The shared fix object's position is overwritten only while the two gadgets read
				// it. It is then put back, so other users of the same fix still see its real
				// coordinates.
				double oldFixLongitude = fix.pos.longitude;
				double oldFixLatitude = fix.pos.latitude;
				fix.pos.longitude = GpsTestConstants.testLongitude;
				fix.pos.latitude = GpsTestConstants.testLatitude;
				lat.setGPSCoordinate(fix.pos);
				lon.setGPSCoordinate(fix.pos);
				fix.pos.longitude = oldFixLongitude;
				fix.pos.latitude = oldFixLatitude;
			}
			else
			{
				lat.setGPSCoordinate(fix.pos);
				lon.setGPSCoordinate(fix.pos);
			}
		}
		else
		{
			lat.setGPSCoordinate(null);
			lon.setGPSCoordinate(null);
		}

		// Satellites
		SatellitesGadget satellitesGadget = (SatellitesGadget) findViewById(R.id.satellitesGadget);
		satellitesGadget.setGPSFix(fix);
		// The send and receive indicators belong to the live link, so they are hidden when a
		// stored top-speed fix is shown.
		satellitesGadget.setSendReceiveHidden(!realtime);
		
		// Speed
		int speed10 = fix != null ? fix.gpsSpeed10 : 0;
		if (Defines.cachedSnapshotModel())
			speed10 = GpsTestConstants.getTertiaryMarkerSize();

		SpeedGadget speedGadget = (SpeedGadget) findViewById(R.id.speedGadget);
		switch(topSpeedMode)
		{
			// In any mode other than 0 to 2, the title from the previous update is kept.
			case 0: speedGadget.setTitle("kCurrentSpeedLabel"); break;
			case 1: speedGadget.setTitle("kLastTopSpeedLabel"); break;
			case 2: speedGadget.setTitle("kTopSpeedLabel"); break;
		}
		
		// A stale warning applies only to realtime data; stored top-speed fixes are never marked
		// stale.
		boolean stale = !gpsok && realtime;
		
		if(Defines.nauticMode)
		{
			if(realtime)
				speed10 = Globals.getFixes().getNauticSpeed10();
			// In nautic mode, realtime speed comes from getNauticSpeed10 rather than the fix.
			// Values below 5 are shown as 0.
			if(speed10 < 5) speed10=0;
			speedGadget.setSpeed(speed10, 0, stale, false);
		}
		else
		{
			// Speeds below 15 are shown as 0; for example, speed10 = 12 displays 0. The zeroed
			// value is also what blanks the bearing further down.
			if(speed10 < 15) speed10=0;
			speedGadget.setSpeed(speed10, !Globals.getFixes().sensorsSupportOBD() ? 0 : 2, stale, false);
		}

		DateTimeGadget dateGadget = (DateTimeGadget) findViewById(R.id.dateGadget);
		DateTimeGadget timeGadget = (DateTimeGadget) findViewById(R.id.timeGadget);

		boolean gpsTimeWarning = false;
		// A time warning is always raised for stored top-speed fixes, for an unusable GPS or when
		// the fix timestamp is invalid.
		if (!realtime || !gpsok || !Timer.isValidTime(timRealtimeFix))
		{
			gpsTimeWarning = true;
		}
		else
		{
			/* warn when the last GPS fix is more than 500 ms old */
			long diff = Timer.TimePassedSince(timRealtimeFix);
			if (diff > 500)
			{
				// The class check comes first so that the trace string is only built when tracing
				// class 29 is enabled.
				if (Tracing.isClassEnabled(29))
					Tracing.TRACE( 29, 4, "currentGPSFixTime: " + timRealtimeFix + " vs. CurrentTicks (): " + Timer.CurrentTicks() + " -> warning, gap is " + Timer.TimePassedSince(timRealtimeFix));

				gpsTimeWarning = true;
			}
		}
		
		dateGadget.setBackgroundValue(gpsTimeWarning ? DigitalGadget.Background.WarningBackground : DigitalGadget.Background.NormalBackground);
		timeGadget.setBackgroundValue(gpsTimeWarning ? DigitalGadget.Background.WarningBackground : DigitalGadget.Background.NormalBackground);
		if (fix != null)
		{
			if(Defines.cachedSnapshotModel())
			{
				// Snapshot mode shows the current clock with zero hundredths and passes false as
				// the last flag, where real fixes pass true.
				long seconds = PoorMansPalmOS.TimGetSeconds();
				short hseconds = 0;
				dateGadget.setSecondsAndHundredsSecondsUtc(seconds, hseconds, false);
				timeGadget.setSecondsAndHundredsSecondsUtc(seconds, hseconds, false);
			}
			else
			{
				dateGadget.setSecondsAndHundredsSecondsUtc(fix.recSeconds, fix.recHundredsSeconds, true);
				timeGadget.setSecondsAndHundredsSecondsUtc(fix.recSeconds, fix.recHundredsSeconds, true);
			}
		}
		else
		{
			// With no fix, time 0 is passed so that the gadgets have a defined value rather than
			// the previous fix's time.
			dateGadget.setSecondsAndHundredsSecondsUtc(0, (short) 0, true);
			timeGadget.setSecondsAndHundredsSecondsUtc(0, (short) 0, true);
		}

		// Height
		DistanceGadget heightGadget = (DistanceGadget) findViewById(R.id.heightGadget);
		if(Defines.cachedSnapshotModel())
			heightGadget.setDistanceNotApplicable(GpsTestConstants.sampleAltitudeF, false);
		else
			heightGadget.setDistanceNotApplicable(fix != null ? fix.height10 : 0, !gpsok || fix.positioning == 1 || fix.positioning == 0);

		/* -32768 marks a bearing that is not available */
		short bearing = 0;
		if (fix != null)
		{
			bearing = (short)fix.direction10;
		}
		if (Defines.cachedSnapshotModel())
			bearing = GpsTestConstants.sampleDelayT;

		// Direction + Course + Compass
		CompassGadget compass = ((CompassGadget) findViewById(R.id.compassGadget));
		DegreeGadget degreeGadget = (DegreeGadget) findViewById(R.id.courseGadget);
		if(Defines.nauticMode)
		{
			// In nautic mode the realtime course replaces the fix direction. An unusable GPS
			// forces the not-available bearing on both the course gadget and the compass.
			if(realtime)
				bearing = (short)Globals.getFixes().getNauticCourse10();
			if(!gpsok)
				bearing = -32768;
			degreeGadget.setBearingOrAlt(bearing,magneticDir10);
			compass.setBearingOrAlt(!gpsok ? -32768 : (int)bearing,magneticDir10, instant);
		}
		else
		{
			// The course is hidden whenever the displayed speed is below 15. Since speed10 is
			// already zeroed below 15 (or replaced in snapshot mode), this tracks what the speed
			// gadget shows.
			if(speed10<15) bearing = -32768;
			degreeGadget.setBearingOrAlt(bearing, magneticDir10);
			compass.setBearingOrAlt(bearing, magneticDir10, instant);
		}

		// Accuracy
		DistanceGadget accuracyGadget = (DistanceGadget) findViewById(R.id.accuracyGadget);
		// Accuracy is passed as 0 when there is no fix, but it is then marked not applicable
		// anyway because gpsok is false.
		accuracyGadget.setDistanceNotApplicable(fix != null ? fix.accuracy10 : 0, !gpsok);

		// Accuracy method
		DigitalGadget accuracyMethodGadget = (DigitalGadget) findViewById(R.id.accuracyMethodGadget);
		if (realtime)
		{
			// Methods 1 and 2 are shown centred by name. Method 0 shows a dash, and any other
			// value keeps the gadget's previous text.
			switch (sensors.getAccuracyMethod())
			{
				case 0:
					accuracyMethodGadget.centered = false;
					accuracyMethodGadget.setValues("-", "");
					break;
				case 1:
					accuracyMethodGadget.centered = true;
					accuracyMethodGadget.setValues("HDOP", null);
					break;
				case 2:
					accuracyMethodGadget.centered = true;
					accuracyMethodGadget.setValues("GBS", null);
					break;
			}
		}
		else
		{
			accuracyMethodGadget.centered = false;
			accuracyMethodGadget.setValues("-", "");
		}
		
		boolean noSlopeBecauseOfStandingStill = false;
		if (realtime)
		{
			int qual = Globals.getFixes().getCurrentQuality();
		
			// Slope is suppressed when the current quality is not 2, 3 or 4, or when the speed is
			// 0.
			if ((qual != 2 && qual != 3 && qual != 4) || Globals.getFixes().getSpeed() == 0)
			{
				noSlopeBecauseOfStandingStill = true;
			}
		}
		// Slope
		PercentageGadget slopeGadget = (PercentageGadget) findViewById(R.id.slopeGadget);

		if (Defines.cachedSnapshotModel())
		{
			slopeGadget.setPercentage10NotApplicable(GpsTestConstants.sampleCountK, false);
		}
		else
		{
			// Slope also needs a fix speed of at least 400 in gpsSpeed10 units. The !gpsok test
			// first makes sure that fix is non-null before gpsSpeed10 is read.
			boolean notApplicable = !gpsok || noSlopeBecauseOfStandingStill || fix.gpsSpeed10 < 40 * 10;
			switch (topSpeedMode)
			{
				case 1:
					{
						slopeGadget.setPercentage10NotApplicable(Globals.getPrefs().getTopSlopeSession10(), notApplicable);
					}
					break;
				case 2:
					{
						slopeGadget.setPercentage10NotApplicable(Globals.getPrefs().getTopSlope10(), notApplicable);
					}
					break;
				case 0:
					{
						slopeGadget.setPercentage10NotApplicable(Globals.getFixes().getSlopeFlattened10(), notApplicable);
					}
					break;
				default:
					break;
			}

		}

		// Max. Acceleration
		AccelerationGadget maxAccGadget  = (AccelerationGadget) findViewById(R.id.maxAccelerationGadget);
		// The maximum acceleration always comes from the live fixes and is marked not applicable
		// outside realtime mode.
		maxAccGadget.setAccelerationNotApplicable((short)Globals.getFixes().getMaxAcceleration(), !realtime);
		
		// Update rate
		FrequenceGadget updateRateGadget = (FrequenceGadget) findViewById(R.id.updateRateGadget);
		int updateRateStatus = sensors.getUpdateRateStatusForSensorType(1);
		// Status 3 sets the error flag and status 2 sets the warning flag. The reading is not
		// applicable outside realtime mode, or when the rate is 0 while status is 2.
		updateRateGadget.setFrequenceAndErrorAndWarningNotApplicable(
				updateRate10, rawUpdateRate10,
				updateRateStatus == 3, updateRateStatus == 2, !realtime || (updateRate10 == 0 && updateRateStatus == 2));
		
		// KP Index
		KpIndexGadget kpIndexGadget = (KpIndexGadget) findViewById(R.id.kpIndexGadget);
		if (realtime)
		{
			// The latest Kp index and level are shown only for realtime data; stored modes show
			// 0.0 with an unknown level.
			kpIndexGadget.setKpIndexAndLevel(KpIndexService.getInstance().getLatestKp(), KpIndexService.getInstance().getKpLevel());
		}
		else
		{
			kpIndexGadget.setKpIndexAndLevel(0.0, KpIndexService.KpLevel.KpIndexUnknown);
		}
		
		DeviceGadget deviceGadget = (DeviceGadget) findViewById(R.id.deviceGadget);
		if (realtime)
		{
			deviceGadget.setSensorIndex(sensors.getConnectedSensorIndex(1));
			if(deviceGadget.getNotificationView()!=null)
				deviceGadget.getNotificationView().setVisibility(View.VISIBLE);
		}
		else
		{
			// 0xFFFF is passed as the sensor index for stored fixes, and the notification view is
			// hidden in that case.
			deviceGadget.setSensorIndex(0xFFFF);
			if(deviceGadget.getNotificationView()!=null)
				deviceGadget.getNotificationView().setVisibility(View.GONE);
		}
		
		DigitalGadget positioningGadget = (DigitalGadget)findViewById(R.id.positioningGadget);
		// The positioning and source gadgets may be absent from the layout, so both are
		// null-checked before use.
		if(positioningGadget!=null)
			positioningGadget.setValues(status.detail,null);
		
		DigitalGadget sourceGadget = (DigitalGadget)findViewById(R.id.sourceGadget);
		if(sourceGadget!=null)
			sourceGadget.setValues(status.getTypeName(),null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = super.onCreateOptionsMenu(menu);

		// onCreateOptionsMenu runs again after every invalidateOptionsMenu call, so the spinner is
		// created once here. Without this check, each menu rebuild would add another spinner to
		// the toolbar.
		if (this.topSpeedSpinner == null)
		{
			/* hooking up the spinner */
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				this.topSpeedSpinner = new Spinner(this, Spinner.MODE_DROPDOWN);
				toolbar.addView(this.topSpeedSpinner);
				ViewGroup.LayoutParams lp = this.topSpeedSpinner.getLayoutParams();
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				this.topSpeedSpinner.setLayoutParams(lp);

				// The spinner position is used directly as topSpeedMode. Entries in
				// R.array.menu_topspeedspinner_list must therefore follow the order 0 realtime, 1
				// session, 2 all-time.
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,  R.array.menu_topspeedspinner_list, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				this.topSpeedSpinner.setAdapter(adapter);
				this.topSpeedSpinner.setOnItemSelectedListener(
					new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
						{
							/* changing this only the reset button must be updated... */
							if (topSpeedMode != position)
							{
								topSpeedMode = position;
								invalidateOptionsMenu(); /* needed to update the reset button */
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0)
						{
						}
					});
				// Restores the current mode in the new spinner; it starts at 0 unless the mode was
				// already changed.
				this.topSpeedSpinner.setSelection(this.topSpeedMode);
			}
		}
		
		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean val = super.onPrepareOptionsMenu(menu);
		
		MenuItem addTrigger = menu.findItem(R.id.addtrigger_button);
		MenuItem reset = menu.findItem(R.id.reset_button);
		if(this.topSpeedSpinner!=null)
			this.topSpeedSpinner.setSelection(topSpeedMode);
		// Realtime mode offers the add-trigger action and nothing to reset. Both top-speed modes
		// swap these, showing reset and hiding add-trigger.
		if(this.topSpeedMode == 0)
		{
			addTrigger.setVisible(true);
			reset.setVisible(false);
		}
		else
		{
			addTrigger.setVisible(false);
			reset.setVisible(true);
		}
		return val;
	}

	@Override
	protected int computeButtonFlags(LapTimerEngine timer)
	{
		return 0;
	}

	@Override
	protected boolean shouldShowActionBarGadget()
	{
		return DeviceUtils.isStatusGadgetShown(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gps);
		// configure is called after setContentView, with this activity's menu and root view.
		configure(true, R.menu.activity_gps, R.id.gps_view);

		DigitalGadget rpmGadget = (DigitalGadget)findViewById(R.id.rpmGadget);
		rpmGadget.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Sensors sensors = Globals.getFixes().getSensors();
				// Without a VIN, or when no stored vehicle matches it (0xFFFF from
				// getVehicleForVIN), the selection list is opened instead of the details screen.
				String vin = sensors.getVIN();
				String svin = sensors.getSVIN();
				if(vin != null && vin.length()>0)
				{
					int	idx = Globals.getVehicles().getVehicleForVIN(vin, svin);
					if(idx != 0xFFFF)
					{
		    			Intent intent = new Intent(GPSActivity.this, VehicleDetailsActivity.class);
						intent.putExtra("vehicleIndex",idx);				
						intent.putExtra("vehicleClasses",4);				
						startActivity(intent);
					}
					else
						openVehicleSelection();
				}
				else
					openVehicleSelection();				
			}
		});

				
		// The satellites gadget's click action and the sensorsEnabled flag are decided once here
		// and are not re-checked on resume.
		updateSatellitesGadget();
		if(AddOnsManager.isProductAvailable(Defines.headingThreshold))
			sensorsEnabled=true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registering here and removing in onPause limits the listener to the time the activity is
		// in the foreground. This registration is what drives onEvent.
		GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(1L, this);
		// Refreshing here as well covers any notification that arrived while the activity was
		// paused.
		refreshUpdateRateTitles();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(1L, this);
	}

	private void refreshUpdateRateTitles()
	{
		FrequenceGadget updateRateGadget = (FrequenceGadget)findViewById(R.id.updateRateGadget);
		if(Globals.getFixes().getSensors().sensorSupportsNMEA())
		{
			// NMEA-capable sensors label the raw rate "NMEA Rate"; all other sensors get "Raw
			// Rate".
			updateRateGadget.setTitleAndRawTitle("GPS Rate","NMEA Rate");					
		}
		else
		{
			updateRateGadget.setTitleAndRawTitle("GPS Rate","Raw Rate");					
		}		
	}
	
	
	@Override
	public void onEvent(long eventClass, Object eventParam)
	{
		// eventClass is treated as a bit mask, so any event with bit 1 set refreshes the titles.
		if ((eventClass & 1L) != 0)
		{
			refreshUpdateRateTitles();
		}
	}

	private void openVehicleSelection()
	{
		Intent intent = new Intent(this, VehicleSelectionActivity.class);
		intent.putExtra("selectedIndex",Globals.getVehicles().getCurrentVehicle());
		intent.putExtra("vehicleClasses",4);				
		// Request code 1 is the one that onActivityResult checks before applying the chosen
		// vehicle.
		startActivityForResult(intent,1);
	}
	
	private void selectVehicle(int index)
	{
		Globals.getVehicles().setCurrentVehicle(index);
		DigitalGadget rpmGadget = (DigitalGadget)findViewById(R.id.rpmGadget);
		// The RPM gadget is invalidated so that it redraws for the newly current vehicle.
		rpmGadget.invalidate();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode==1)
		{
			if(resultCode == RESULT_OK)
			{
				// If the result carries no selectedIndex, vehicle 0 becomes current.
				int selectedVehicle = data.getIntExtra("selectedIndex", 0);
				selectVehicle(selectedVehicle);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
		switch (item.getItemId())
        {
		    case R.id.reset_button:
				{
					// The item's action view may be null; resetSpeed does not read it.
					resetSpeed(item.getActionView());
				}
				return true;
		}

        return super.onOptionsItemSelected(item);
    }

	/*<-- FEATURE_MANAGE_SATTELITES -->*/
	private void updateSatellitesGadget()
	{
		SatellitesGadget satellitesGadget = (SatellitesGadget)findViewById(R.id.satellitesGadget);
		// The satellites gadget becomes tappable and shows a detail icon only when the add-on is
		// available and a "Satellites" tile title exists. Otherwise both the listener and the icon
		// are cleared.
		if (AddOnsManager.isProductAvailable(Defines.sensorIntervalSeconds) && LapTimerTiledActivity.getTileTitle("Satellites", this) != null)
			{
				satellitesGadget.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						LapTimerTiledActivity.getInstance().openSatellites();
					}
				});
				satellitesGadget.setDecorationIcon(R.drawable.detail);
			}
		else
			{
				satellitesGadget.setOnClickListener(null);
				satellitesGadget.setDecorationIcon(0);
			}
	}
	/*< -- FEATURE_MANAGE_SATTELITES -->*/
}
