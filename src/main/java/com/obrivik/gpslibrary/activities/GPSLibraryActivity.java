/*
 * Drives a proximity alert for a selected point of interest and keeps the status gadget in step
 * with the lap timer engine. The alert dialog is created lazily, and its state fields are reset
 * only at that moment. When the alert times out, a selected POI flagged as alert-on-track is
 * deleted; otherwise re-showing is blocked for 90 seconds. updateStatusGadget derives the gadget's
 * fix, engine mode and network state from global models.
 */
package com.obrivik.gpslibrary.activities;

import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.LapTimerEngine;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.views.StatusGadget;
import com.obrivik.tripmaster.R;

import unnamed.FixStatus;
import unnamed.GpsTestConstants;
import unnamed.PoiAlertDialog;

public class GPSLibraryActivity extends TopLevelActivity
{
	public PoiAlertDialog tracker;
	protected PoiAlertDialog.AlertHoverType callback;

	private boolean tracking;
	private int selectedPoi;
	private long suppressUntil;


	private PoiAlertDialog getTracker()
	{
		if (tracker == null)
		{
			tracker = new PoiAlertDialog(this, new PoiAlertDialog.AlertClickListener()
			{
				@Override
				public void onAlertClick(View v)
				{
					onTrackingTimeout(v);
				}
			});
			tracker.setTimeout(30000L);
			// 0x0000ffff marks that no POI is selected, and onTrackingTimeout skips deletion for
			// it.
			selectedPoi = 0x0000ffff;
			tracking = false;
			suppressUntil = 0L;
		}

		return tracker;
	}

	protected void applyTracking(boolean isTracking)
	{
		// Hide requests always pass. For example, a timeout at second 1000 without a deletion sets
		// suppressUntil to 1090, so a show request at 1050 is dropped and one at 1090 goes
		// through.
		if (isTrackingAllowed())
		{
			// showing is suppressed for a while after the alert was dismissed
			if (isTracking && PoorMansPalmOS.TimGetSeconds() < suppressUntil)
				return;

			tracking = isTracking;
			if (getTracker() != null)
			{
				getTracker().setShown(tracking);
			}
		}
	}

	public boolean isTracking()
	{
		return tracking ? true : false;
	}

	public PoiAlertDialog.AlertHoverType getCallback()
	{
		return callback;
	}

	protected void startTracking(String distString, String bearingString, PoiAlertDialog.AlertHoverType callback, int selectedPoi)
	{
		// The tracker is created first so its lazy reset of selectedPoi cannot overwrite the value
		// assigned on the next line.
		getTracker();
		this.selectedPoi = selectedPoi;
		this.callback = callback;
		if (getTracker() != null)
		{
			getTracker().showAlert(distString, bearingString, callback);
		}
	}

	protected void onTrackingReset()
	{
	}

	protected boolean isTrackingAllowed()
	{
		return true;
	}

	public void onTrackingTimeout(View v)
	{
		applyTracking(false);
		if (selectedPoi != 0x0000ffff && Globals.getPOIs().isAlertOnTrack(selectedPoi))
			Globals.getPOIs().deletePOI(selectedPoi);
		else
			suppressUntil = PoorMansPalmOS.TimGetSeconds() + 90;

		onTrackingReset();
	}
	
	public void updateStatusGadget(LapTimerEngine engine)
	{
		View gadgetRaw;
		ActionBar bar = getSupportActionBar();
		// When an action bar exists, only its custom view is checked, not the layout's
		// statusGadget.
		if (bar != null)
			gadgetRaw = bar.getCustomView();
		else
			gadgetRaw = findViewById(R.id.statusGadget);

		if (gadgetRaw != null && gadgetRaw instanceof StatusGadget)
			updateGadget((StatusGadget)gadgetRaw, engine);
	}

	protected void updateGadget(StatusGadget gadget, LapTimerEngine engine)
	{
		FixStatus status = FixStatus.fromFix(Globals.getFixes().getRealtimeGPSFix());
		gadget.setFix(Defines.cachedSnapshotModel() ? new FixStatus(GpsTestConstants.sampleSatelliteSummary, GpsTestConstants.sampleCountV, GpsTestConstants.sampleCountAc, GpsTestConstants.sampleCountY) : status);

		// While lapping, the mode is 0 when waiting at the last intermediate with the flash off,
		// else 1. Otherwise an unusable fix or a pause gives 2, performance mode gives 3, and
		// anything else gives 4. The cached snapshot model replaces the fix with sample values and
		// the mode with 1.
		int engineMode = 2;
		if (engine.isLapping())
		{
			if (engine.getSportChronoEngine().isWaitingAtLastIntermediate() && !Timer.OnIfFlashing())
				engineMode = 0;
			else
				engineMode = 1;
		}
		else if (!Globals.getFixes().isRealtimeGPSFixUsable() || engine.isPaused())
			engineMode = 2;
		else if (engine.isInPerformanceMode())
			engineMode = 3;
		else
			engineMode = 4;

		gadget.setEngineStatus(Defines.cachedSnapshotModel() ? 1 : engineMode);
		gadget.setNetworkState(Globals.getClientServer().getNetworkStatus());

		onGadgetUpdated(gadget);
	}

	// hook for subclasses to customize the gadget after an update
	protected void onGadgetUpdated(StatusGadget gadget)
	{
	}

	@Override
	public void onPause()
	{
		// The dialog is hidden directly, so the tracking flag keeps its previous value.
		if (tracker != null)
			tracker.setShown(false);

		super.onPause();
	}

}
