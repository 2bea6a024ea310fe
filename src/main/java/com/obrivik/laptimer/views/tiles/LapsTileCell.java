/*
 * Tile that shows a lap-time diagram for the track of the selected lap and leads into the lap
 * recording view. getSelectedLapIndex picks the lap, and refreshDisplay fills the DiagramGadget
 * from it when the tile is bound. A tap opens GPSRecordingActivity for that lap, or, when the
 * rpmAlertThreshold product is not available, an add-on dialog. The cell is also the diagram's
 * zoom listener, so a single tap on the diagram opens the tile through the host saved in bindTile.
 */
package com.obrivik.laptimer.views.tiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.AddOnDetailsActivity;
import com.obrivik.laptimer.activities.gpsrecording.GPSRecordingActivity;
import com.obrivik.laptimer.views.DiagramGadget;
import com.obrivik.laptimer.views.TouchZoomView;
import com.obrivik.tripmaster.R;

import org.json.JSONObject;

import unnamed.AddOnItem;
import unnamed.AddOnsManager;
import unnamed.LapSequenceBuilder;
import unnamed.MainThreadUtils;
import unnamed.TileHost;

public class LapsTileCell extends TileCell  implements TouchZoomView.ZoomListener {

	public LapsTileCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Overrides --------------------------------------------------------------------

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		DiagramGadget diagram = findViewById(R.id.diagramGadget);
		diagram.simplified = true;
		diagram.yLegendOnLeft = false;
		diagram.setBackgroundColor(0);
		// Registers this cell for the diagram's touch callbacks; of these, only onSingleTap acts.
		diagram.listener = this;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Runs on every layout pass, not only when the size changed.
		super.onLayout(changed, l, t, r, b);
		((DiagramGadget)this.findViewById(R.id.diagramGadget)).resetZoomAnimated();
	}

	@Override
	public void bindTile(TileType type, JSONObject definition, TileHost host) {
		super.bindTile(type, definition, host);
		// Kept for onSingleTap, which needs the host to open this tile.
		this.host2 = host;
		this.refreshDisplay();
	}

	/**
	 * Returns the last lap of the current track by mapping relative index count - 1 to an absolute
	 * lap index; for example, a track with 5 laps maps relative index 4. When the track is 0 or
	 * 255 or has no laps, the overall last lap index is used instead, and a 65535 from that call
	 * goes back to callers as no lap.
	 */
	private int getSelectedLapIndex() {
		final int idx = Globals.getLaps().getCurrentTrack();
		int c;
		int lap;
		// track 0 and 255 carry no laps of their own
		if (idx == 0 || idx == 255 || (c = Globals.getLaps().getNumLapTimesFromTrack(idx)) <= 0) {
			lap = 65535;
		} else {
			lap = Globals.getLaps().getLapTimeIndexFromRelativeIndex(idx, c - 1);
		}

		if (lap == 65535) {
			lap = Globals.getLaps().getLastLapIndex();
		}

		return lap;
	}

	private void refreshDisplay() {
		final int currentLap = getSelectedLapIndex();
		// The track is derived from the selected lap, so when the current track has no laps, the
		// fallback lap decides which track the diagram shows.
		final int track = Globals.getLaps().getTrackLapTime(currentLap);

		final LapSequenceBuilder b = new LapSequenceBuilder(track);
		final DiagramGadget view = findViewById(R.id.diagramGadget);
		// The laps of the current day are shown; with fewer than three, those of the season.
		if (b.fillDiagram(view, 65535, (short) 0, 0, 3, false, true, true).size() < 3) {
			b.fillDiagram(view, 65535, (short) 0, 0, 1, false, true, true);
		}

		final ImageView iv = findViewById(R.id.details);
		// The details icon appears only when there is a lap and the product is available, which
		// are the same conditions under which onTileTapped opens the recording view.
		if (currentLap == 65535 || !AddOnsManager.isProductAvailable(Defines.rpmAlertThreshold)) {
			iv.setVisibility(View.GONE);
		} else {
			iv.setVisibility(View.VISIBLE);
		}
	}

	private void showAddOnDialog(final Activity activity) {

		// If an add-on item exists for the product, choosing selection 1 in dialog 9652 opens
		// AddOnDetailsActivity with the item's id; otherwise dialog 9650 is shown without a result
		// listener.
		final AddOnItem item = AddOnsManager.getInstance(activity).findAddOnForProduct(Defines.rpmAlertThreshold);
		if (item != null) {
			Dialog.show(9652, new Dialog.DialogResultListener() {
				@Override
				public void onSelection(int which) {
					if (which == 1) {
						Intent intent = new Intent(activity, AddOnDetailsActivity.class);
						intent.putExtra("indexPath", AddOnsManager.getInstance(activity).getAddOnId(item));
						intent.putExtra("showHallOfFameOnly", false);
						activity.startActivity(intent);
					}
				}
			});
		} else {
			Dialog.show(9650);
		}
	}

	@Override
	public void onTileTapped(TileHost host) {
		if (AddOnsManager.isProductAvailable(Defines.rpmAlertThreshold)) {
			int lap = this.getSelectedLapIndex();
			// There is no lap to open, so the tap is ignored.
			if (lap == 65535) {
				return;
			}

			Intent intent = new Intent(host.getActivity(), GPSRecordingActivity.class);
			intent.putExtra("lapIndex", lap);
			intent.putExtra("track", Globals.getLaps().getTrackLapTime(lap));
			intent.putExtra("mode", 2);
			host.getActivity().startActivity(intent);
		} else {
			// The dialog is posted to the main thread with a 1 ms delay instead of being shown
			// inside the tap handling.
			MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
				@Override
				public void execute() {
					showAddOnDialog(host.getActivity());
				}
			}, 1L);

		}
	}

	@Override
	public int getMode() {
		// Reports the selected lap index, including 65535 when there is none.
		return this.getSelectedLapIndex();
	}

	private TileHost host2;

	@Override
	public void onPointSelected(float[] point, int pointIndex) {

	}

	@Override
	public void onSingleTap(TouchZoomView overlay, float[] point) {
		// Requires bindTile to have run, since host2 is set there; a cell the host does not list
		// only logs an error.
		int index = this.host2.indexOfCell(this);
		if (index >= 0) {
			this.host2.openTile(index, true);
		} else {
			Log.e("ERROR", "could not find TileCell in performOneTapAction ()");
		}
	}

	@Override
	public void onLongPress2(TouchZoomView overlay, float[] point) {

	}

	@Override
	public void onFling2(boolean leftToRight) {

	}

	@Override
	public void onZoomEnd(TouchZoomView overlay) {

	}

	@Override
	public void onDrag(TouchZoomView overlay, float[] point) {

	}

	@Override
	public boolean shouldDragAt(TouchZoomView overlay, float[] point) {
		return true;
	}

	/**
	 * Drags are always allowed and flings never, so only drag gestures reach the diagram.
	 */
	@Override
	public boolean canFling(TouchZoomView overlay) {
		return false;
	}
}
