/*
 * Shows the state of the GPS receiver: accuracy, update rate, satellite counts, positioning
 * status, satellite bar and sky charts, and the processed NMEA commands. Each updateStatusIcons
 * call reads the Sensors object and the realtime fix from Globals and pushes them into the
 * gadgets. A shared hasFix flag decides which values are shown as not applicable. Clicking the bar
 * chart calls onSettled on it, as resuming does, and clicking the sky chart opens the GPS screen.
 */
package com.obrivik.laptimer.activities.sportchrono;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.LapTimerEngine;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.laptimer.views.digitalgadgets.DigitalGadget;
import com.obrivik.laptimer.views.digitalgadgets.DistanceGadget;
import com.obrivik.laptimer.views.digitalgadgets.FrequenceGadget;
import com.obrivik.laptimer.views.digitalgadgets.SatellitesBarGadget;
import com.obrivik.laptimer.views.digitalgadgets.SatellitesSkyGadget;
import com.obrivik.tripmaster.R;

import unnamed.GpsTestConstants;
import unnamed.FixStatus;

public class SatellitesActivity extends SportChronoOrNavigationActivity
{
	@Override
	protected int computeButtonFlags(LapTimerEngine lapTimerEngine) {
		// No button flags are set for this screen.
		return 0;
	}
	
    @Override
	public void onResume() {
		super.onResume();
		
		((SatellitesBarGadget) findViewById(R.id.satellitesBarGadget)).onSettled();
	}
    
    @Override
    public void updateStatusIcons(LapTimerEngine lapTimerEngine, boolean realtimeTimerWillUpdate, boolean forceOBDGaugeUpdate) {
    	super.updateStatusIcons(lapTimerEngine, realtimeTimerWillUpdate, forceOBDGaugeUpdate);
    	
    	Sensors sensors = Globals.getFixes().getSensors();

    	boolean gpsStatusSupport = sensors.hasSatellitesStatus();

    	GPSFixType realtimeFix = Globals.getFixes().getRealtimeGPSFix();

    	FixStatus status = FixStatus.fromFix(realtimeFix);
    	// All three conditions must hold. Because hasFix implies a non-null fix, branches taken
    	// only when hasFix is true can read realtimeFix fields directly.
    	boolean hasFix = realtimeFix != null && Globals.getFixes().isCommunicationStarted() && status.level != 0;

    	//Update rate
    	int updateRate10 = sensors.getUpdateRate10ForSensorType(1);
    	int rawUpdateRate10 = sensors.getRawUpdateRate10ForSensorType(1);

    	((DistanceGadget)findViewById(R.id.accuracyGadget)).
    	setDistanceNotApplicable(realtimeFix != null ? realtimeFix.accuracy10 : 0, !hasFix);

    	// Status 3 sets the flag after the two rates and status 2 sets the next one; the last flag
    	// is set only when the filtered rate is 0 while the status is 2.
    	int gpsUpdateState = sensors.getUpdateRateStatusForSensorType(1);

    	((FrequenceGadget)findViewById(R.id.updateRateGadget)).
    	setFrequenceAndErrorAndWarningNotApplicable(updateRate10,
    			rawUpdateRate10,
    			gpsUpdateState == 3,
    			gpsUpdateState == 2,
    			(updateRate10 == 0 && gpsUpdateState == 2));

    	//Satellites in use
    	DigitalGadget satellitesViewedGadget = (DigitalGadget)findViewById(R.id.satellitesViewedGadget);
    	DigitalGadget satellitesTrackedGadget = (DigitalGadget)findViewById(R.id.satellitesTrackedGadget);
    	// The viewed count depends only on satellite status support and the tracked count only on
    	// hasFix, so either one can show a dash on its own.
    	if (!gpsStatusSupport)
    	{
    		satellitesViewedGadget.setValues("-", "");
    	}
    	else
    	{
    		satellitesViewedGadget.setValues(String.valueOf(sensors.getNumSatellites()), "Sats");
    	}

    	if (!hasFix)
    	{
    		satellitesTrackedGadget.setValues("-", "");
    	}
    	else
    	{
    		if (Defines.cachedSnapshotModel()) { //Use testing data for snapshots
    			satellitesTrackedGadget.setValues(String.valueOf(GpsTestConstants.sampleCountZ), "Sats");
    		}
    		else {
    			satellitesTrackedGadget.setValues(String.valueOf(realtimeFix.satellites), "Sats");
    		}
    	}
    	
    	DigitalGadget positioningGadget = (DigitalGadget)findViewById(R.id.positioningGadget);
    	if (positioningGadget != null) {
    		positioningGadget.setValues(status.detail, "");
    	}

    	//Sort out satellites
    	SatellitesBarGadget barGadget = (SatellitesBarGadget)findViewById(R.id.satellitesBarGadget);
    	SatellitesSkyGadget skyGadget = (SatellitesSkyGadget)findViewById(R.id.satellitesSkyGadget);

    	barGadget.setSatellitesFromSensors(sensors);

    	int angle = realtimeFix != null ? realtimeFix.direction10 : 0; //Default to 0-heading since its better than nothing
    	//Take the heading from the nautic course where that product flag is set
    	if (Defines.isProductSevenOrEight) {
    		int nauticDir = Globals.getFixes().getNauticCourse10();
    		skyGadget.setSatellitesFromSensors(sensors, nauticDir, !hasFix || nauticDir == -32768, forceOBDGaugeUpdate);
    	}
    	else {
    		skyGadget.setSatellitesFromSensors(sensors, angle, !hasFix || realtimeFix.gpsSpeed10 < 30, forceOBDGaugeUpdate);
    	}

    	//Set NMEA Commands
    	String responseString;
    	if (sensors.sensorSupportsNMEA())
    	{
    		responseString = sensors.getAllProcessedNMEACommands();;
    	}
    	else
    	{
    		responseString = null;	
    	}

    	// Covers both a sensor without NMEA support and one that returns null, and shows the
    	// localized None text in either case.
    	if (responseString == null)
    	{
    		responseString = StringUtils.LOCSTR(R.string.ls_None);
    	}

    	DigitalGadget nmeaCommandsGadget = (DigitalGadget)findViewById(R.id.nmeaCommandsGadget);
    	nmeaCommandsGadget.setValues(responseString, null);    	

    	TextView updateText = (TextView)findViewById(R.id.updateRateLabel);
    	if (updateText != null) {
    		// The label is hidden again on every update.
    		updateText.setVisibility(View.INVISIBLE);
    	}
    	
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The layout must be set before configure and the gadget lookups below, which would
		// otherwise find nothing.
		setContentView(R.layout.activity_satellites);

		configure(true, R.menu.activity_satellites, R.id.satellites_view);
		
		SatellitesBarGadget barGadget = (SatellitesBarGadget)findViewById(R.id.satellitesBarGadget);
		
		barGadget.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {SatellitesActivity.this.onBarClicked(v);}});
		
		SatellitesSkyGadget skyGadget = (SatellitesSkyGadget)findViewById(R.id.satellitesSkyGadget);
		skyGadget.setDecorationIcon(R.drawable.detail);
		skyGadget.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {SatellitesActivity.this.onSkyClicked(v);}});
	}
	

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// No item is handled here; every selection goes to the superclass.
		switch (item.getItemId())
		{
		default: break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void onBarClicked(View view) {
		((SatellitesBarGadget)findViewById(R.id.satellitesBarGadget)).onSettled();
	}
	
	private void onSkyClicked(View view) {
		LapTimerTiledActivity.getInstance().openGps();
	}
	
	@Override
	protected int getDefaultOrientation()
	{
		return 7;
	}
}
