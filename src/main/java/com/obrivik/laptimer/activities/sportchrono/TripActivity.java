/*
 * Shows a trip computer screen whose toolbar spinner picks between two counter scopes: index 0, a
 * trip counted from a start time, and index 1, continuous counters. Each status update reads the
 * trip counters for the chosen scope from the shared fix store and pushes them into digital
 * gadgets. Where the snapshot model is cached, fixed sample values replace the live readings. The
 * spinner is built lazily in onCreateOptionsMenu, so it stays null until the toolbar is found;
 * updateStatusIcons checks for that and falls back to the continuous scope.
 */
package com.obrivik.laptimer.activities.sportchrono;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.LapTimerEngine;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.laptimer.views.digitalgadgets.DateTimeGadget;
import com.obrivik.laptimer.views.digitalgadgets.DegreeGadget;
import com.obrivik.laptimer.views.digitalgadgets.DigitalGadget;
import com.obrivik.laptimer.views.digitalgadgets.DistanceGadget;
import com.obrivik.laptimer.views.digitalgadgets.HeaderGadget;
import com.obrivik.laptimer.views.digitalgadgets.SatellitesGadget;
import com.obrivik.laptimer.views.digitalgadgets.SpeedGadget;
import com.obrivik.tripmaster.R;

import unnamed.DeviceUtils;
import unnamed.FixStatus;
import unnamed.GpsTestConstants;

public class TripActivity extends RoutingActivity
{
    /**
     * Null until onCreateOptionsMenu finds the toolbar; selected position 1 means continuous
     * counters (passed as true to the fix store), any other position means the trip scope.
     */
    private Spinner scopeSpinner;
    /**
     * Element 0 starts as a placeholder and is overwritten with the trip start time on every
     * status update while the trip scope is selected; element 1 stays fixed.
     */
    private CharSequence[] spinnerLabels;


	@Override
    protected int getDefaultOrientation()
    {
        return 7;
    }

	/**
	 * Dereferences scopeSpinner without a check, so it must only run after the spinner exists;
	 * both callers meet this. In the trip scope the title is the localized prefix plus the
	 * start-time label.
	 */
	private void updateHeaderTitle()
    {
        HeaderGadget hg = (HeaderGadget)findViewById(R.id.tripHeaderGadget);
        if (this.scopeSpinner.getSelectedItemPosition() == 1)
        {
        	hg.setTitle(this.spinnerLabels[1].toString());
        }
        else
        {
            String extra = StringUtils.LOCSTR(R.string.ls_____since_) + this.spinnerLabels[0].toString();
            long st = Globals.getFixes().getTCStartSeconds(false);
            String lt = StringUtils.dateStringLocalized(PoorMansPalmOS.TimGetSeconds(), false, false);
            String rt = StringUtils.dateStringLocalized(st, false, false);
            // The start date is appended only when it differs from today's date, so a trip begun
            // on an earlier day shows that day while one begun today shows only the time.
            if (!lt.equals(rt)) extra += " " + rt;
            hg.setTitle(extra);
        }
    }

    /**
     * The adapter is not told when an element of spinnerLabels changes, so the shown text1 view of
     * the spinner is set by hand to the refreshed label.
     */
    private void updateSpinnerText()
    {
    	if (this.scopeSpinner != null)
    	{
    		View v = this.scopeSpinner.findViewById(android.R.id.text1);
    		if (v != null && v instanceof TextView)
    		{
    			TextView tv = (TextView) v;
    			tv.setText(this.spinnerLabels[this.scopeSpinner.getSelectedItemPosition()]);
    		}
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean rv = super.onCreateOptionsMenu(menu);
    	// invalidateOptionsMenu, called from the selection listener, runs this method again; the
    	// null check stops a second spinner being added to the toolbar.
    	if (this.scopeSpinner == null)
    	{
    		Toolbar toolbar = findViewById(R.id.toolbar);
    		if (toolbar != null)
    		{
    			this.scopeSpinner = new Spinner(this, Spinner.MODE_DROPDOWN);
    			toolbar.addView(this.scopeSpinner);

                // The params are read back after addView, which gives the child toolbar layout
                // params, and only their size is changed to wrap the content.
                ViewGroup.LayoutParams layoutParams = this.scopeSpinner.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                this.scopeSpinner.setLayoutParams(layoutParams);

    			this.spinnerLabels = new CharSequence[2];
    			this.spinnerLabels[0] = StringUtils.LOCSTR("hh:mm");
    			this.spinnerLabels[1] = StringUtils.LOCSTR(R.string.ls_Continuous);

                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, this.spinnerLabels);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                this.scopeSpinner.setAdapter(adapter);
                this.scopeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
                    {
                        // Switching scope only rebuilds the header title here; the counters follow
                        // on the next status update, which reads the spinner position again.
                        switchScopeMode(v);
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });
                // Starts in the trip scope; the false argument selects without animation.
                this.scopeSpinner.setSelection(0, false);

    			toolbar.setTitle(null);

    		}
    	}
    	return rv;
    }
    
    @Override
    protected boolean shouldShowActionBarGadget()
    {
        return DeviceUtils.shouldShowStatusGadget(this);
    }

    @Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip);
		configure(true, R.menu.activity_trip, R.id.trip_view);

        DateTimeGadget tg = (DateTimeGadget)findViewById(R.id.timeInMovementGadget);
        tg.prefixToHide = "00:0|00:|0";
        tg = (DateTimeGadget)findViewById(R.id.timeStandstillGadget);
        tg.prefixToHide = "00:0|00:|0";
        tg = (DateTimeGadget)findViewById(R.id.timeOverallGadget);
        tg.prefixToHide = "00:0|00:|0";
        tg = (DateTimeGadget)findViewById(R.id.estimatedTimeToWaypointGadget);
        tg.prefixToHide = "00:0|00:|0";
        
        DigitalGadget wpg = (DigitalGadget)findViewById(R.id.waypointGadget);
        wpg.setDecorationIcon(R.drawable.setting);

        // Tapping the waypoint gadget, marked with the settings icon just above, opens the
        // configuration.
        wpg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showConfiguration(view);
            }
        });
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.reset_button)
        {
            resetTrip(item.getActionView());
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

	public void switchScopeMode(View v)
    {
    	updateHeaderTitle();
    }

	public void resetTrip(View v)
    {
    	// Resets the counters of the selected scope only: position 1 resets the continuous ones,
    	// any other position the trip ones.
    	boolean rt = (this.scopeSpinner.getSelectedItemPosition() == 1);
    	Globals.getFixes().resetTC(rt);
    }

    @Override
    public void updateStatusIcons(LapTimerEngine celm, boolean moving, boolean onFire)
    {
        super.updateStatusIcons(celm, moving, onFire);
        
        // Stays true in snapshot mode; live, it turns false when communication has not started or
        // the fix status level is 0. It only decides whether the distance to the waypoint is shown
        // as not applicable.
        boolean goodToGo = true;

        GPSFixType rt = Globals.getFixes().getRealtimeGPSFix();
        if (!Defines.cachedSnapshotModel())
        {
        	FixStatus cfsrv = FixStatus.fromFix(rt);
        	if (!(Globals.getFixes().isCommunicationStarted() && cfsrv.level != 0))
        	{
        		goodToGo = false;
        	}
        }

        // Continuous scope is used until the spinner exists.
        boolean realtime = true;

        if (this.scopeSpinner != null)
        {
    		realtime = (this.scopeSpinner.getSelectedItemPosition() == 1);
    		if (!realtime)
    		{
    			// Re-reading the start time on each update keeps the spinner label and header
    			// current, for example right after a trip reset.
    			long st = Globals.getFixes().getTCStartSeconds(realtime);
    			this.spinnerLabels[0] = StringUtils.timeStringFromSeconds(st, false, false);
    	    	updateSpinnerText();
    	    	updateHeaderTitle();
    		}
        }
    	
    	SatellitesGadget cfsg = (SatellitesGadget)findViewById(R.id.satellitesGadget);

        // snapshot mode shows fixed sample values instead of live data
        long tm;
        if (Defines.cachedSnapshotModel())
        {
        	tm = 1399000L;
        }
        else
        {
        	// Times are in hundredths of a second: the sample 1399000 is shown as 13990 seconds
        	// and 0 hundredths by the divide and remainder below.
        	tm = Globals.getFixes().getTCTimeMoving(realtime);
        }
        // An invalid time is shown as zero, which also keeps the highlight below off.
        if (Timer.isInvalidTime(tm)) tm = 0;

        boolean moved = Globals.getFixes().getTCCurrentlyMoving(realtime);
        boolean stopped = !moved;
        
        // The moving time is highlighted only while currently moving and some moving time exists;
        // standstill gets the mirrored rule.
        boolean movingHilite = (moved && tm != 0);

        DateTimeGadget dtg = (DateTimeGadget)findViewById(R.id.timeInMovementGadget);
        dtg.setSecondsAndHundredsSecondsUtc(tm/100, (short)(tm%100), false);
        dtg.setBackgroundValue(movingHilite ? DigitalGadget.Background.HighlightBackground : DigitalGadget.Background.NormalBackground);

        // Sample 131500 hundredths gives 1315 seconds of standstill.
        long ts = Defines.cachedSnapshotModel() ? 131500L : Globals.getFixes().getTCTimeNotMoving(realtime);
        if (Timer.isInvalidTime(ts)) ts = 0;

        boolean standstillHilite = (stopped && ts != 0);

        dtg = (DateTimeGadget)findViewById(R.id.timeStandstillGadget);
        dtg.setSecondsAndHundredsSecondsUtc(ts/100, (short)(ts%100), false);
        dtg.setBackgroundValue(standstillHilite ? DigitalGadget.Background.HighlightBackground : DigitalGadget.Background.NormalBackground);

        long to;
        if (Defines.cachedSnapshotModel())
        {
        	to = 1530500L;
        }
        else
        {
        	to = Globals.getFixes().getTCTime(realtime);
        }

        dtg = (DateTimeGadget)findViewById(R.id.timeOverallGadget);
        // Unlike the two times above, the overall time is checked for validity directly and
        // replaced by zero when invalid.
        if (Timer.isValidTime(to))
        {
            dtg.setSecondsAndHundredsSecondsUtc(to/100, (short)(to%100), false);
        }
        else
        {
            dtg.setSecondsAndHundredsSecondsUtc(0, (short)0, false);
        }

        int speed;
        if (Defines.cachedSnapshotModel())
        {
            speed = GpsTestConstants.getSenaryMarkerSize();
        }
        else
        {
        	speed = Globals.getFixes().getTCAverageSpeedMoving(realtime);
        }
        // Speeds above 9999 or exactly zero become 65535, and the third argument of setSpeed is
        // true only for that value.
        if (speed > 9999 || speed == 0) speed = 65535; 
        SpeedGadget sg = (SpeedGadget)findViewById(R.id.avgSpeedMovingGadget);
        sg.setSpeed(speed, 0, (speed==65535), false);

        if (Defines.cachedSnapshotModel())
        {
            // The sample overall speed scales the sample moving speed by moving time over overall
            // time, 13990 / 15305 seconds, matching the sample times 1399000 and 1530500
            // hundredths; long math avoids overflow and the result is truncated.
            speed = (int) (GpsTestConstants.getSenaryMarkerSize() * 13990L / 15305L);
        }
        else
        {
        	speed = Globals.getFixes().getTCAverageSpeed(realtime);
        }
        if (speed > 9999 || speed == 0) speed = 65535;
        sg = (SpeedGadget)findViewById(R.id.avgSpeedOverallGadget);
        sg.setSpeed(speed, 0, (speed==65535), false);

        long dist;
        if (Defines.cachedSnapshotModel())
        {
            dist = 5557100L;
        }
        else
        {
        	dist = Globals.getFixes().getTCDistance(realtime);
        }
        DistanceGadget dg = (DistanceGadget)findViewById(R.id.distanceGadget);
        // A zero distance is flagged as not applicable rather than shown as 0.
        dg.setDistanceNotApplicable(dist, (dist==0));

	    dtg = (DateTimeGadget)findViewById(R.id.currentTimeGadget);

        if (Defines.cachedSnapshotModel())
        {
            dtg.setSecondsAndHundredsSecondsUtc(45795L, (short) 5, true);
        }
        else if (rt != null)
        {
	        dtg.setSecondsAndHundredsSecondsUtc(rt.recSeconds, rt.recHundredsSeconds, true);
        }

        long etoa;
        if (Defines.cachedSnapshotModel())
        {
            etoa = 46346L;
        }
        else
        {
        	etoa = Globals.getFixes().getEstimatedTimeOfArrival();
        }
	    dtg = (DateTimeGadget)findViewById(R.id.estimatedTimeOfArrivalGadget);
	    dtg.setSecondsAndHundredsSecondsUtc(etoa, (short)0, false);

        long etta;
        if (Defines.cachedSnapshotModel())
        {
            etta = 551L;
        }
        else
        {
        	etta = Globals.getFixes().getSecondsToArrival();
        }
        // An estimated time to the waypoint over one day (86400 seconds) is shown as zero.
        if (etta > 24 * 60 * 60)
        {
        	etta = 0;
        }
	    dtg = (DateTimeGadget)findViewById(R.id.estimatedTimeToWaypointGadget);
	    dtg.setSecondsAndHundredsSecondsUtc(etta, (short)0, false);

        long drem;
        if (Defines.cachedSnapshotModel())
        {
            drem = 200502L;
        }
        else
        {
        	drem = Globals.getFixes().getRemainingNavigationDistance();
        }
	    dg = (DistanceGadget)findViewById(R.id.distanceToWaypointGadget);
	    // Remaining distance is not applicable when there is no usable fix or nothing remains.
	    dg.setDistanceNotApplicable(drem, (!goodToGo || drem == 0));

        DigitalGadget gg = (DigitalGadget)findViewById(R.id.waypointGadget);
        
        if (Defines.cachedSnapshotModel())
        {
        	gg.setValues("Sample Home", null);
        }
        else
        {
        	// Status 0 shows the localized none label, 1 a point of interest or polar coordinate
        	// target, 2 the course label; any other value leaves the gadget text unchanged.
        	int ntyp = Globals.getFixes().getNavigationStatus();
        	switch (ntyp)
        	{
        		default:
        			break;
        		case 0:
        			gg.setValues(StringUtils.LOCSTR(R.string.ls_None), null);
        			break;
        		case 1:
        			int poi = Globals.getFixes().getNavigationPOI();
        			// 65535 marks no POI; the upper bound check against the POI count also sends
        			// out-of-range indexes to the polar coordinate label.
        			if (poi != 65535 && poi < Globals.getPOIs().getNumPOIs())
        			{
        				if (Globals.getPOIs().hasDescription(poi))
                        {
                            gg.setValues(Globals.getPOIs().getDescription(poi), null);
                        }
        				else
                        {
                            gg.setValues("Undefined", null);
                        }
            		}
        			else
        			{
        				gg.setValues(StringUtils.LOCSTR(R.string.ls_Polar_Coord_), null);
        			}
        			break;
        		case 2:
        			gg.setValues(StringUtils.LOCSTR(R.string.ls_Crs), null);
        			break;
        	}
        }

        short crs = Globals.getFixes().getRemainingCourse();
        // Snapshot mode replaces the live course with a fixed sample after reading it.
        if (Defines.cachedSnapshotModel()) crs = 400;
        DegreeGadget degg = (DegreeGadget)findViewById(R.id.courseToWaypointGadget);
        degg.setDegreesSimple(crs);
    }
}
