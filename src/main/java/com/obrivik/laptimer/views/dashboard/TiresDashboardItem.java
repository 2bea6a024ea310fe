/*
 * Shows tyre state as up to four coloured bars placed by tyre position. onTpmsFix copies changed
 * tyre data and rebuilds tireColors through TiresGadget.populateTireMap. onTrackLapChanged
 * rebuilds the map and swaps the background when the vehicle switches between motorbike and car
 * layout. drawContent walks the map keys and passes each known position to segmentDrawer, which
 * stripes the bar with that entry's "colors" array.
 */
package com.obrivik.laptimer.views.dashboard;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.TPMSFixType;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.laptimer.views.digitalgadgets.TiresGadget;
import com.obrivik.tripmaster.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TiresDashboardItem extends DashboardItem {
	interface TireSegmentDrawer { void drawSegment(int pid, float dx, float dy, Canvas canvas); }

	private TPMSFixType tpmsData  = new TPMSFixType();
	/**
	 * The motorbike width equals barWidth, so the right column's x (width minus barWidth) becomes
	 * 0 and right-hand bars land in the left column.
	 */
	private float normalWidth = 234, motoWidth = 78;
	private float bottomOffset = 225, barHeight = 80, barWidth = 78;
	/**
	 * The drawer holds its bounds, paint and rectangle and reuses them on every call, so drawing
	 * allocates no new objects.
	 */
	private TireSegmentDrawer segmentDrawer = new TireSegmentDrawer() {
		RectF bounds = new RectF();
		Paint fillPaint = new Paint();
		RectF segmentRect = new RectF();

		@Override
		public void drawSegment(int pid, float dx, float dy,  Canvas canvas) {
			int colors[] = (tireColors != null && tireColors.containsKey(pid)) ? (int[]) ((Map) tireColors.get(pid)).get("colors") : null;
			// A position with no map entry or an empty colour array is skipped, which leaves only
			// the background showing.
			if (colors != null && colors.length > 0 && canvas  != null) {
				//Map currently matches... let's draw
				final Map tireData = (Map) tireColors.get(pid);
				canvas.save();
				//Set up for clipping
				bounds.set(dx, dy, dx + barWidth, dy + barHeight);
				clipRoundedRect(canvas, bounds);

				//And draw segments clipped to the box
				float segmentWidth = (float) Math.ceil(barWidth / colors.length);
				for (int i = 0; i < colors.length; i++) {
					fillPaint.setColor(colors[i]);
					fillPaint.setStyle(Paint.Style.FILL);
					segmentRect.set((float) Math.floor(i * segmentWidth) + dx, dy,
							(float) Math.floor(i * segmentWidth) + dx + segmentWidth, dy + barHeight);
					canvas.drawRect(segmentRect, fillPaint);
				}
				canvas.restore();
			}
		}
	};

	private boolean motorbikeMode = false;
	private Map tireColors;

	//-----------------------------------------------------------------------------------------

	public TiresDashboardItem(GPSLibraryMedia.ResolutionType resolution,
	                          OverlayDetailsType overlayDetails,
                              DashboardGadget gadget)
	{
		super(resolution, R.drawable.dashboardtiresbackgroundfullhdvideo, overlayDetails, R.drawable.dashboardtirestemplatefullhdvideo, gadget);

		tpmsData.clearTires();
		tireColors = new HashMap(4);
	}

	/**
	 * @return width of the tire layout for the current vehicle type
	 */
	private float activeWidth () {
		return (motorbikeMode ? motoWidth : normalWidth);
  	}

	//-----------------------------------------------------------------------------------------

	@Override
	public boolean onTpmsFix(TPMSFixType fix) {
		// The copy, rebuild and redraw happen only when matchesTires reports a difference.
		if (tpmsData.matchesTires(fix) == false) {
			//Data has changed that we care about
			tpmsData.copyTiresFrom(fix);
			tireColors.clear();
			//Regenerate all the arrays
			TiresGadget.populateTireMap(tireColors, !motorbikeMode, tpmsData, gadget.getContext());
			//And request a redraw...
			requestRedraw();
			return true;
		}
		return false;
	}

	@Override
	public boolean onTrackLapChanged(int track, int vehicle, int lap) {
		// The vehicle's type is tested against class mask 512 to choose the motorbike layout.
		boolean isMotorbike = Vehicles.vehicleTypeInClasses(Globals.getVehicles().getVehiclesType(vehicle), 512);

		if (isMotorbike != motorbikeMode) {
			motorbikeMode = isMotorbike;
			// The map is rebuilt because populateTireMap takes the car flag, and the background
			// resource follows the mode.
			tireColors.clear();
			TiresGadget.populateTireMap(tireColors, !motorbikeMode, tpmsData, gadget.getContext());
			requestRedraw();
			if (motorbikeMode) {
				setResourceId(R.drawable.dashboardtiresmotobikebackgroundfullhdvideo, gadget.getContext());
			}
			else {
				setResourceId(R.drawable.dashboardtiresbackgroundfullhdvideo, gadget.getContext());
			}
		}
		// Returns false even after a mode change that requested a redraw.
		return false;
	}

	//-----------------------------------------------------------------------------------------

	@Override
	public void drawContent(Canvas canvas) {
		final Set<Integer> pids = tireColors.keySet();

		// Pids 2 and 6 share the top-left slot, and 4 and 7 share the bottom-left slot; any other
		// key is not drawn. Bottom bars start at y 225 - 80 = 145, and right bars at x 234 - 78 =
		// 156 in car mode.
		for (int pid : pids) {
			switch (pid) {
				// top left
    			case 2:
				case 6:
					segmentDrawer.drawSegment(pid, 0, 0, canvas);
					break;
				// top right
    			case 3:
					segmentDrawer.drawSegment(pid, activeWidth() - barWidth, 0, canvas);
    				break;
				// bottom left
    			case 4:
    			case 7:
					segmentDrawer.drawSegment(pid, 0, bottomOffset - barHeight, canvas);
    				break;
				// bottom right
    			case 5:
					segmentDrawer.drawSegment(pid, activeWidth() - barWidth, bottomOffset - barHeight, canvas);
    				break;
			}
		}
	}

	@Override
	public boolean isSelectable() {
		return true;
	}
}
