/*
 * Draws a sky dome of satellites on a day or night background, and the sun by day, rotated so the
 * current heading points up, with N, E, S and W labels around the rim. setSatellitesFromSensors
 * stores the Sensors object, updates the heading state and invalidates only when the stopped
 * state, sensors, satellite data or heading changed. onDraw steps the displayed heading toward the
 * smoothed one and schedules further redraws every 100 ms until Units.smoothHeading returns true.
 * It then places each satellite and the sun from elevation and azimuth with placeOnSky.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSSatellites;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.gpslibrary.views.EventNotificationView;
import com.obrivik.tripmaster.R;

import unnamed.CountdownTimer;
import unnamed.DrawingUtils;
import unnamed.GeoFileUtils;

public class SatellitesSkyGadget extends DigitalGadget {

	private Paint labelPaint = new Paint();
	private Sensors sensors;
	private Rect satelliteRect = new Rect();
	private GPSSatellites.GPSSatelliteType satelliteInfo = new GPSSatellites.GPSSatelliteType();
	/**
	 * Headings are in tenths of a degree: smoothedHeading is the target, heading is the value
	 * drawn, and headingDelta is passed to both Units heading calls.
	 */
	private out_int smoothedHeading, heading;
	private out_int headingDelta;
	private int lastSatelliteCount;
	private long lastUpdateTicks;
	/**
	 * Stopped flag from the previous call; because it starts true, a first call while moving
	 * counts as a change.
	 */
	private boolean previousFlag;
	private CountdownTimer refreshTimer;
	private out_int satelliteX = new out_int();
	private out_int satelliteY = new out_int();
			
	public SatellitesSkyGadget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundValue(Background.NoBackground);
		lastUpdateTicks = 0;
		previousFlag = true;
		smoothedHeading = new out_int();
		heading = new out_int();
		headingDelta = new out_int();
		labelPaint.setTextSize(this.titleSize);
		labelPaint.setTypeface(DigitalGadget.regularTypeface);
		labelPaint.setColor(getBackgroundColor());
		labelPaint.setAntiAlias(true);
		EventNotificationView.createForGadget(1, this);
	}

	/**
	 * satellites must be non-null, since its count is read without a check. While stopped, the
	 * heading is left as it is.
	 */
	public void setSatellitesFromSensors(Sensors satellites, int rawHeading, boolean stopped, boolean rolling) {
		
		boolean changed = false;
		// Equivalent to previousFlag != stopped.
		if ((previousFlag && !stopped) || (!previousFlag && stopped)) {
			changed = true;
		}
		previousFlag = stopped;
		if (sensors != satellites) {
			sensors = satellites;
			changed = true;
		}
		int satelliteCount = sensors.getNumSatellites();
		if (sensors.satellitesChangedSince(lastUpdateTicks) || lastSatelliteCount != satelliteCount) {
			changed = true;
			lastSatelliteCount = satelliteCount;
			lastUpdateTicks = Timer.CurrentTicks();
		}
		if (!previousFlag) {
			if (rolling) {
				// Because of short-circuit evaluation, the smoothed heading is updated only when
				// nothing else has already marked a change.
				if (!changed && Units.updateHeadingWithDelta(smoothedHeading, rawHeading, heading.value, headingDelta)) {
					changed = true;
				}
			} else {// no smoothing
				// Without rolling, the heading jumps straight to the raw value and the delta is
				// cleared.
				if (rawHeading != heading.value) {
					smoothedHeading.value = rawHeading;
					heading.value = rawHeading;
					headingDelta.value = 0;
					changed = true;
				}
			}
		}
		if (changed) {
			invalidate();
		}
	}

	/**
	 * Moves x and y, which callers preset to the sky center, by skyRadius * cos(elevation) toward
	 * the azimuth, with 0 up and 90 right; e.g. radius 100, elevation 60 and azimuth 90 add 50 to
	 * x and about 0 to y. Elevation 90 lands in the center and 0 on the rim. bounds gets a
	 * rectangle of the given size centered there.
	 */
	private void placeOnSky(int elevation, int azimut, int width, int height, int skyRadius, out_int x, out_int y, Rect bounds) {

		double h1 = skyRadius * Math.cos(Units.degreesToRadians(elevation));
		x.value += h1 * Math.sin(Units.degreesToRadians(azimut));
		y.value += h1 * -Math.cos(Units.degreesToRadians(azimut));
		int left = x.value - width / 2;
		int top = y.value - height / 2;
		int right = x.value + width / 2;
		int bottom = y.value + height / 2;
		bounds.set(left, top, right, bottom);
	}

	private void drawSatellite(Canvas canvas, int elevation, int azimut, Drawable satelliteDrawable, int skyRadius, out_int x, out_int y) {
		
		placeOnSky(elevation, azimut, satelliteDrawable.getIntrinsicWidth(), satelliteDrawable.getIntrinsicHeight(), skyRadius, x, y, satelliteRect);
		satelliteDrawable.setBounds(satelliteRect.left, satelliteRect.top, satelliteRect.right, satelliteRect.bottom);
		satelliteDrawable.draw(canvas);
	}
	
	@Override
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		// A false result schedules one redraw 100 ms later, so redraws continue until
		// smoothHeading returns true.
		if (Units.smoothHeading(this.heading, smoothedHeading.value, headingDelta)) {
			// refreshTimer is non-null only after a false result from smoothHeading and until the
			// next true one or its tick.
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer = null;
			}
		} else if (refreshTimer == null) {
			refreshTimer = new CountdownTimer(100, null, true) {
				@Override
				public void onTick(Object userData) {
					cancel();	
					SatellitesSkyGadget.this.refreshTimer = null;
					SatellitesSkyGadget.this.postInvalidate();
				}
			};
		}
		
		if (sensors != null) {
			out_int sunAzimuth = new out_int(), sunElevation = new out_int();
			// The return value of getSun picks the day or night background and later decides
			// whether the sun is drawn.
			boolean day = Globals.getFixes().getSun(sunAzimuth, sunElevation);
			Drawable skyBackground = getResources().getDrawable(day ? R.drawable.satellitessky_flipped : R.drawable.satellitesnightsky_flipped);

			int gapMargin = DrawingUtils.dpToPx(16);
			// The sky is a square sized by the smaller of the width and the height minus the icon
			// area, less 16 dp margins; it is centered horizontally and ends 16 dp above the
			// bottom.
			int skyEdge = Math.min(getWidth() - gapMargin * 2,  getHeight() - getIconSize() - gapMargin * 2);
			int skyLeft = (getWidth() - skyEdge) / 2;
			int skyTop = getHeight() - skyEdge - gapMargin;
			Rect skyRect = new Rect(skyLeft, skyTop, skyLeft + skyEdge, skyTop + skyEdge);
			int skyRadius = skyEdge/2;
			int centerX = skyLeft + skyRadius;
			int centerY = skyTop + skyRadius;
			if (skyBackground != null) {
				skyBackground.setBounds(skyRect);
				skyBackground.draw(canvas);
			}
			final double halfPI = Math.PI / 2.0;
			
			// -32768 marks an unknown heading
			if (heading.value != -32768) {
				
				float textSize = DrawingUtils.dpToPx(17);
				labelPaint.setTextSize(textSize);
				float[] point = new float[2];
				
				// heading.value is in tenths of a degree; subtracting it turns each cardinal
				// direction so the heading points up, with E, S and W each a quarter turn further.
				final double northRadian = 0.0 - Units.degreesToRadians((heading.value / 10f));
				float sizeConstant = textSize / 2.0f;
				// Letters sit half a text size plus 2 dp inside the rim.
				double distanceNorth = skyEdge / 2.0 - sizeConstant - DrawingUtils.dpToPx(2);
				GeoFileUtils.polarToXY(northRadian, distanceNorth, point);
				String text = StringUtils.LOCSTR("N");
				float width = StringUtils.measureTextWidth(text, labelPaint.getTypeface(), labelPaint.getTextSize());
				point[0] += centerX - width / 2.0f;
				// point[1] is subtracted from centerY, so a positive polar y moves the letter up
				// on screen; the baseline then moves down by half the text size minus 2.
				point[1] = centerY - point[1] + sizeConstant - 2;
				canvas.drawText(text, point[0], point[1], labelPaint);
				
				final double eastRadian = halfPI * 1.0 - Units.degreesToRadians((heading.value / 10f));
				distanceNorth = skyEdge / 2.0f - sizeConstant - DrawingUtils.dpToPx(2);
				GeoFileUtils.polarToXY(eastRadian, distanceNorth, point);
				text = StringUtils.LOCSTR("E");
				width = StringUtils.measureTextWidth(text, labelPaint.getTypeface(), labelPaint.getTextSize());
				point[0] += centerX - width / 2.0f;
				point[1] = centerY - point[1] + sizeConstant - 2;
				canvas.drawText(text, point[0], point[1], labelPaint);
				
				final double southRadian = halfPI * 2.0 - Units.degreesToRadians((heading.value / 10f));
				GeoFileUtils.polarToXY(southRadian, distanceNorth, point);
				text = StringUtils.LOCSTR("S");
				width = StringUtils.measureTextWidth(text, labelPaint.getTypeface(), labelPaint.getTextSize());
				point[0] += centerX - width / 2.0f;
				point[1] = centerY - point[1] + sizeConstant - 2;
				canvas.drawText(text, point[0], point[1], labelPaint);
				
				final double westRadian = halfPI * 3.0 - Units.degreesToRadians((heading.value / 10f));
				GeoFileUtils.polarToXY(westRadian, distanceNorth, point);
				text = StringUtils.LOCSTR("W");
				width = StringUtils.measureTextWidth(text, labelPaint.getTypeface(), labelPaint.getTextSize());
				point[0] += centerX - width / 2.0f;
				point[1] = centerY - point[1] + sizeConstant - 2;
				canvas.drawText(text, point[0], point[1], labelPaint);
			}
			
			int n = sensors.getNumSatellites();
			labelPaint.setTextSize(this.titleSize);
			// Satellites are visited from the last index down to 0; those without signal, or with
			// both elevation and azimuth 0, are skipped.
			while (n-- > 0) {
				if (sensors.getSatellite(n, this.satelliteInfo)) {
					if (satelliteInfo.signalStrength > 0) {
						if (satelliteInfo.height != 0 || satelliteInfo.azimut != 0) {
							satelliteX.value = centerX;
							satelliteY.value = centerY;
							Drawable satelliteDrawable;
							// Differential satellites get their own icon; tracked ones use a day
							// icon or a lighter night icon.
							if (GPSSatellites.isDifferential(satelliteInfo.nmeaID)) {
								satelliteDrawable = getResources().getDrawable(R.drawable.satellitedifferencial_flipped);
							} else {
								if (satelliteInfo.tracked) {
									if (day) {
										satelliteDrawable = getResources().getDrawable(R.drawable.satellitetracked_flipped);
									} else {
										satelliteDrawable = getResources().getDrawable(R.drawable.satellitetrackedlight_flipped);
									}
								} else {
									satelliteDrawable = getResources().getDrawable(R.drawable.satellitenottracked_flipped);
								}
							}
							// Subtracting the heading rotates each satellite together with the
							// compass labels; placeOnSky leaves satelliteX and satelliteY at the
							// icon center for the label.
							drawSatellite(canvas, satelliteInfo.height, satelliteInfo.azimut - heading.value / 10, satelliteDrawable, skyRadius, satelliteX, satelliteY);
							String pn = String.valueOf(satelliteInfo.nmeaID);
							float width = StringUtils.measureTextWidth(pn, labelPaint.getTypeface(), labelPaint.getTextSize());
							satelliteX.value -= width / 2.0f;
							// Ascent is negative, so subtracting half of it moves the number's
							// baseline down to roughly center it on the icon, and the next line
							// lifts it 1 dp.
							satelliteY.value -= labelPaint.getFontMetrics().ascent / 2.0f;
							satelliteY.value -= DrawingUtils.dpToPx(1);
							canvas.drawText(pn, satelliteX.value, satelliteY.value, labelPaint);
						}
					}
				}
			}
			// The sun is placed the same way as the satellites and drawn after them, so it lies on
			// top.
			if (day) {
				out_int sunOnSkyX = new out_int(centerX), sunOnSkyY = new out_int(centerY);
				Drawable sunDrawable = getResources().getDrawable(R.drawable.sun);
				placeOnSky(sunElevation.value, sunAzimuth.value - this.heading.value / 10, sunDrawable.getIntrinsicWidth(), sunDrawable.getIntrinsicHeight(),
						skyRadius, sunOnSkyX, sunOnSkyY, satelliteRect);
				sunDrawable.setBounds(satelliteRect.left, satelliteRect.top, satelliteRect.right, satelliteRect.bottom);
				sunDrawable.draw(canvas);
			}
		}
	}
}
