/*
 * Sport-chrono screen for routing: a confirmed trigger position is stored as a manual waypoint on
 * the current track, no button flags are set, and navigation hover is turned on.
 */
package com.obrivik.laptimer.activities.sportchrono;

import android.os.Bundle;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.LapTimerEngine;
import com.obrivik.gpslibrary.primitives.out_int;

public class RoutingActivity extends SportChronoActivity  {

	int unsetSpeed;

	//OnCreate
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		unsetSpeed = 65535;
	}

	@Override
	protected void confirmTriggerAtPosition(GPSCoordinateType coord) {
		
		out_int estimate = new out_int();
		// Only the coordinate and the current track are used.
		Globals.getPOIs().setManualWaypointAtGPSCoord(Globals.getLaps().getCurrentTrack(), coord);
	}
	
	@Override
	protected int computeButtonFlags(LapTimerEngine lapTimerEngine) {
		return 0;
	}
	
	@Override
	public boolean usesNavigationHover() {
		return true;
	}

}
