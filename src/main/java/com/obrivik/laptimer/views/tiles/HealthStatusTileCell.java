/*
 * Shows a live readiness summary on a tile and opens a detail dialog when tapped. When the window
 * becomes visible, a CountdownTimer and a HealthStatusMonitor are created, and each timer callback
 * runs refreshStatus, which feeds the realtime GPS fix into the monitor and rebuilds the
 * HealthStatusView rows. Hiding the window releases the timer, the monitor and the dialog
 * controller, so taps do nothing until the tile is visible again.
 */
package com.obrivik.laptimer.views.tiles;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.GPSLibraryApplication;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.LapTimerEngine;
import com.obrivik.gpslibrary.views.collections.HealthStatusView;
import com.obrivik.tripmaster.R;

import unnamed.CountdownTimer;
import unnamed.FixStatus;
import unnamed.HealthStatusController;
import unnamed.HealthStatusMonitor;
import unnamed.TileHost;

public class HealthStatusTileCell extends TileCell {

	private CountdownTimer refreshTask;
	private HealthStatusMonitor monitor;
	private HealthStatusController reporter;

	/**
	 * Does nothing when globals are not initialized or there is no realtime fix, which leaves the
	 * last rows on screen. Otherwise the rows are cleared and rebuilt on every call: one overall
	 * row from the monitor's status, plus a recording row while the lap timer engine is lapping.
	 */
	private void refreshStatus(CountdownTimer sender) {
		GPSFixType f = null;
		if (Globals.globalsInitialized()) {
			f = Globals.getFixes().getRealtimeGPSFix();
		}

		if (f != null) {
			monitor.updateStatus(true, FixStatus.fromFix(f), this.getContext());
			HealthStatusView v = findViewById(R.id.overallStatusView);
			v.setDetails(true);
			v.clearViews();

			switch (monitor.overallStatus) {
				case HealthStatusGreen:
					v.addStatus(StringUtils.LOCSTR(R.string.ls_All_Set), HealthStatusMonitor.HealthStatus.HealthStatusGreen, 0);
					break;
				case HealthStatusRed:
					v.addStatus(StringUtils.LOCSTR(R.string.ls_Not_Ready), HealthStatusMonitor.HealthStatus.HealthStatusRed, 0);
					break;
				case HealthStatusYellow:
					v.addStatus(StringUtils.LOCSTR(R.string.ls_Conditionally_Operational), HealthStatusMonitor.HealthStatus.HealthStatusYellow, 0);
					break;
				default:
					break;
            }

            final LapTimerEngine lapTimer = GPSLibraryApplication.currentLapTimerEngine();
            if (lapTimer != null && lapTimer.isLapping()) {
                v.addStatus(StringUtils.LOCSTR(R.string.ls_Recording), HealthStatusMonitor.HealthStatus.HealthStatusYellow, 23);
            }

			// Requested because the number of rows can change between calls.
			requestLayout();
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		if (visibility == View.VISIBLE) {
			// The monitor is created together with the timer, so this one null check keeps
			// repeated visible events from making a second pair.
			if (this.refreshTask == null) {
				this.refreshTask = new CountdownTimer(1000L, null, true) {
					@Override
					public void onTimer(Object sender) {
						HealthStatusTileCell.this.refreshStatus(refreshTask);
					}
				};
				this.monitor = new HealthStatusMonitor(this.getContext());
			}

			// Fills the view at once instead of waiting for the first timer callback.
			this.refreshStatus(null);

		} else if (this.refreshTask != null) {
			this.refreshTask.cancel();
			this.refreshTask = null;
			this.monitor.stop();
			this.monitor = null;
			// Dropping the reporter makes the next tap build a controller for the new monitor
			// instead of the stopped one.
			this.reporter = null;
		}
	}

	public HealthStatusTileCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// TileCell overrides -----------------------------------------------------------

	@Override
	public void onTileTapped(TileHost host) {
		if (this.monitor != null) {
			if (this.reporter == null) {
				// The cell's context must be an Activity, or this cast throws.
				this.reporter = HealthStatusController.create(this.monitor, (Activity)this.getContext());
			}

			this.monitor.updateStatus(false, FixStatus.fromFix(Globals.getFixes().getRealtimeGPSFix()), this.getContext());
			this.reporter.showDialog();
		}
	}
}
