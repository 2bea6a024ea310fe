/*
 * Draws an acceleration dial from shared fields: a grid image, up to eight coloured pie sectors, a
 * fading peak outline, a needle, reference rings, a vehicle picture, a mode label and calibration
 * status views. Each sector shows how far the current vector projects onto one of eight directions
 * spaced π/4 apart. setAcceleration is the input: it converts x/y to polar form, updates sector
 * steps, peaks, track mode and calibration status, and invalidates only when something changed.
 * onDraw then renders every layer from those fields. onFinishInflate must run before the first
 * draw, because it creates the spinner, status text and checkmark that onDraw updates.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.Fixes;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.primitives.out_double;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

import unnamed.DrawingUtils;
import unnamed.MotionCalibration;
import unnamed.ThemeHelper;

public class AnalogAccelerationGadget extends RelativeLayout
{
	//-----------------------------------------------------------------------------
	// Colors
	//-----------------------------------------------------------------------------
	private static int sectorColor(Context context, short magnitude)
	{
		// Convert a sector step back to hundredths of g (middle of the step)
		int accel = magnitude * 12 + 6;
		// Example: step 3 gives 3*12+6 = 42 hundredths of g, the middle of the 36 to 47 range that
		// scaleValue maps to step 3.
		return getAccelerationColor(context, (short)accel);

	}
	/**
	 * Maps Fixes.accelerationColor's result to a colour: 1 gives yellow, 2 gives red, and 0 or any
	 * other value gives green.
	 */
	public static int getAccelerationColor(Context context, short accel)
	{
		switch ( Fixes.accelerationColor(accel) )
		{
		default:
		case 0:
			return context.getResources().getColor(R.color.ColorGreen);
		case 1:
			return context.getResources().getColor(R.color.ColorYellow);
		case 2:
			return context.getResources().getColor(R.color.ColorRed);
		}
	}

	//-----------------------------------------------------------------------------
	// Private vars
	//-----------------------------------------------------------------------------
	private short sectorValues[] = new short[8];
	/**
	 * Track mode uses a compressed radial scale; setAcceleration enters it as soon as any sector
	 * or scaled peak exceeds 5 steps, and leaves it after more than 1 s without that.
	 */
	private boolean trackMode;
	/**
	 * Needle angle in radians as produced by toPolar; magnitude holds the needle length in
	 * hundredths of g, and zero hides the needle.
	 */
	private double direction;
	private double magnitude;
	/**
	 * Per-sector peak projections in raw hundredths of g; each is held for 1.5 s after peakTimes
	 * records it, then lowered by 5 on every later setAcceleration call.
	 */
	private double peakValues[] = new double[8];
	private long peakTimes[] = new long[8];
	/**
	 * Ticks of the last update whose max exceeded 5 steps, used to time leaving track mode.
	 */
	private long lastHighTime;
	private int calibrationStatus;

	/**
	 * Scratch x,y points for the needle outline, overwritten on every drawNeedle call so the
	 * needle needs no new arrays per frame.
	 */
	private float needlePoint[] = new float[2];
	private float needleBase[] = new float[2];
	private float leftWingOuter[] = new float[2];
	private float rightWingOuter[] = new float[2];
	private float leftWingInner[] = new float[2];
	private float rightWingInner[] = new float[2];
	private float tailLeft[] = new float[2];
	private float tailRight[] = new float[2];

	/**
	 * Paints, paths and rects are reused across draws; each draw method resets the ones it uses
	 * before use.
	 */
	private Paint shadowPaint = new Paint();
	private Path needlePath = new Path();

	private Paint tickPaint = new Paint();
	private float tickVector[] = new float[2];

	private Paint arcPaint = new Paint();
	private RectF arcBounds = new RectF();
	private Path arcPath = new Path();

	private Paint fillPaint = new Paint();
	private Path polygonPath = new Path();

	private Rect drawableBounds = new Rect();
	private Rect vehicleBounds = new Rect();

	private Paint ringPaint = new Paint();
	private RectF ringBounds = new RectF();

	private Paint labelPaint = new Paint();

	//-----------------------------------------------------------------------------
	// Status views and sector targets
	//-----------------------------------------------------------------------------
	ProgressBar spinner;
	/**
	 * Created in onFinishInflate and updated in onDraw, which has no null check, so inflation must
	 * finish before the first draw.
	 */
	TextView statusText;
	ImageView checkmark;


	/**
	 * Per-sector step count and raw projection produced by setAcceleration's first loop and
	 * consumed by its second loop.
	 */
	private short targetValues[] = new short[8];
	private double targetRaw[] = new double[8];

	//-----------------------------------------------------------------------------
	// Private vars for images
	//-----------------------------------------------------------------------------
	private Drawable motorbikeDrawable;
	private Drawable bicycleDrawable;
	private Drawable kartDrawable;
	private Drawable carDrawable;


	//-----------------------------------------------------------------------------
	// Construction
	//-----------------------------------------------------------------------------
	public AnalogAccelerationGadget(Context context, AttributeSet atts)
	{
		super(context, atts);

		// Keep these around
		motorbikeDrawable = context.getResources().getDrawable(R.drawable.motorbikeonstreet);
		kartDrawable = context.getResources().getDrawable(R.drawable.kartonstreet);
		carDrawable = context.getResources().getDrawable(R.drawable.caronstreet);
		bicycleDrawable = context.getResources().getDrawable(R.drawable.bicycleonstreet);
	}

	//-----------------------------------------------------------------------------
	// Private functions
	//-----------------------------------------------------------------------------
	private static void toPolar(short x, short y, out_double angle, out_double distance)
	{
		// When y is 0, atan(-x/y) would divide by zero, so positive x is set to π/2 and negative x
		// to -π/2.
		distance.value = Math.hypot((double)x,(double)y);
		if ( y==0 )
		{
			if ( x >= 0 )
				angle.value = Math.PI/2;
			else
				angle.value = -Math.PI/2;
		}
		else
		{
			// atan alone covers only -π/2 to π/2, so π is added for positive y. Example: x=0,
			// y=100 gives π; x=0, y=-100 gives 0.
			angle.value = Math.atan(-x/(double)y);
			if ( y > 0 )
				angle.value += Math.PI;
		}
	}

	//-----------------------------------------------------------------------------
	private static double projectedMagnitude(short x, short y, double angle)
	{
		// Project x,y into 'angle' direction before scaling for magnitude
		out_double pDirection = new out_double();
		out_double pMagnitude = new out_double();
		toPolar(x, y, pDirection, pMagnitude);

		// Negative projections count as zero
		pMagnitude.value *= Math.cos( pDirection.value - angle );
		// Example: a vector of length 100 at angle 0, projected onto π/4, gives 100*cos(-π/4) ≈
		// 70.7. Projected onto π/2 or beyond, it gives 0.
		if ( pMagnitude.value <= 0 )
			return 0;
		else
			return pMagnitude.value;
	}

	//-----------------------------------------------------------------------------
	private float magnitudeToRadius(short magnitude, float zoom)
	{
		// Dividing by 12.5 converts hundredths of g into 0.125 g units. One unit is subtracted,
		// then the result is scaled by 11.5 dp in track mode or 21.6 dp in street mode and added
		// to 32 dp. Example, street mode at 50 hundredths: (4-1)*21.6+32 = 96.8 dp, times zoom.
		float len;
		if ( trackMode )
			len = (magnitude / 100.f / 0.125f - 1) * 11.5f + 32.f;
		else
			len = (magnitude / 100.f / 0.125f - 1) * 21.6f + 32.f;

		return DrawingUtils.dpToPx(len*zoom);
	}
	
	//----------------------------------------------------------------------
	private int tipOffset() 
	{ 
		// Length of the needle tip
		return DrawingUtils.dpToPx(20); 
	} 

  

	/**
	 * Needle half-widths in pixels: 12 dp at the outer wing, 3 dp at the inner wing and the tail.
	 */
	private int wingRadius() { return DrawingUtils.dpToPx(12); }
	private int tailRadius() { return DrawingUtils.dpToPx(3); }


	//-----------------------------------------------------------------------------
	private void drawNeedle(Canvas canvas, float zoom)
	{
		// A zero magnitude, including after a stop, draws no needle.
		if ( magnitude == 0 )
			return;

		// Establish needle location
		float midX = getWidth()/2;
		float midY = getHeight()/2;
		// The tip lies at the magnitude radius along direction, and the base is 20 dp closer to
		// the centre. The wing points sit perpendicular (±π/2) to direction around the base, and
		// the tail points sit 3 dp on either side of the centre.
		DrawingUtils.computeCirclePoint(direction, magnitudeToRadius((short)magnitude, zoom), true, needlePoint);
		needlePoint[0] += midX;
		needlePoint[1] += midY;
		
		DrawingUtils.computeCirclePoint(direction, magnitudeToRadius((short)magnitude, zoom) - tipOffset(), true, needleBase);
		needleBase[0] += midX;
		needleBase[1] += midY;

		DrawingUtils.computeCirclePoint(direction - Math.PI/2, wingRadius(), true, leftWingOuter);
		leftWingOuter[0] += needleBase[0];
		leftWingOuter[1] += needleBase[1];

		DrawingUtils.computeCirclePoint(direction + Math.PI/2, wingRadius(), true, rightWingOuter);
		rightWingOuter[0] += needleBase[0];
		rightWingOuter[1] += needleBase[1];

		DrawingUtils.computeCirclePoint(direction - Math.PI/2, tailRadius(), true, leftWingInner);
		leftWingInner[0] += needleBase[0];
		leftWingInner[1] += needleBase[1];

		DrawingUtils.computeCirclePoint(direction + Math.PI/2, tailRadius(), true, rightWingInner);
		rightWingInner[0] += needleBase[0];
		rightWingInner[1] += needleBase[1];

		DrawingUtils.computeCirclePoint(direction - Math.PI/2, tailRadius(), true, tailLeft);
		tailLeft[0] += midX;
		tailLeft[1] += midY;

		DrawingUtils.computeCirclePoint(direction + Math.PI/2, tailRadius(), true, tailRight);
		tailRight[0] += midX;
		tailRight[1] += midY;

		//----- Drawn shadow image -----------
		shadowPaint.reset();
		shadowPaint.setColor(this.getContext().getResources().getColor(R.color.ShadowColor));
		shadowPaint.setAntiAlias(true);
		shadowPaint.setStyle(Style.FILL);

		// Compute how much to offset the shadow image.
		float dx = this.getContext().getResources().getDimension(R.dimen.ShadowOffset);
		float dy = dx;

		// The shadow is the full outline shifted by ShadowOffset on both axes; it is drawn first
		// so the needle covers it.
		needlePath.reset();
		needlePath.moveTo(tailLeft[0]+dx, tailLeft[1]+dy);
		needlePath.lineTo(leftWingInner[0]+dx, leftWingInner[1]+dy);
		needlePath.lineTo(leftWingOuter[0]+dx, leftWingOuter[1]+dy);
		needlePath.lineTo(needlePoint[0]+dx, needlePoint[1]+dy);
		needlePath.lineTo(rightWingOuter[0]+dx, rightWingOuter[1]+dy);
		needlePath.lineTo(rightWingInner[0]+dx, rightWingInner[1]+dy);
		needlePath.lineTo(tailRight[0]+dx, tailRight[1]+dy);
		needlePath.close();
		canvas.drawPath(needlePath, shadowPaint);

		// The two halves are filled separately, light red on the right and ColorRed on the left.
		// Each half closes through the centre, giving a two-tone needle.
		shadowPaint.setColor( Color.argb(0xff, 0xff, 0x7f, 0x7f) );
		needlePath.reset();
		needlePath.moveTo(tailRight[0], tailRight[1]);
		needlePath.lineTo(rightWingInner[0], rightWingInner[1]);
		needlePath.lineTo(rightWingOuter[0], rightWingOuter[1]);
		needlePath.lineTo(needlePoint[0], needlePoint[1]);
		needlePath.lineTo(midX, midY);
		needlePath.close();
		canvas.drawPath(needlePath, shadowPaint);
		shadowPaint.setColor(this.getContext().getResources().getColor(R.color.ColorRed));
		needlePath.reset();
		needlePath.moveTo(tailLeft[0], tailLeft[1]);
		needlePath.lineTo(leftWingInner[0], leftWingInner[1]);
		needlePath.lineTo(leftWingOuter[0], leftWingOuter[1]);
		needlePath.lineTo(needlePoint[0], needlePoint[1]);
		needlePath.lineTo(midX, midY);
		needlePath.close();
		canvas.drawPath(needlePath, shadowPaint);
	}

	//-----------------------------------------------------------------------------
	private void drawTicks(Canvas canvas)
	{
		// Prepare drawing tools
		tickPaint.reset();
		// Track mode uses thinner 2 dp strokes, against 4 dp in street mode.
		if ( trackMode )
			tickPaint.setStrokeWidth(DrawingUtils.dpToPx(2));
		else
			tickPaint.setStrokeWidth(DrawingUtils.dpToPx(4));
		tickPaint.setColor(Color.BLACK);
		tickPaint.setStyle(Style.STROKE);
		tickPaint.setAntiAlias(true);

		float cx = getWidth()/2;
		float cy = getHeight()/2;
		// Each line runs from the centre to half the view width in both directions. Four
		// iterations at π/8, 3π/8, 5π/8 and 7π/8 therefore produce eight spokes.
		float len = getWidth()/2;

		// Draw 8 ticks
		double angle = Math.PI/8;
		for ( int a = 0; a < 8; a+= 2 )
		{
			DrawingUtils.computeCirclePoint(angle, len, true, tickVector);
			canvas.drawLine(cx+tickVector[0], cy+tickVector[1], cx-tickVector[0], cy-tickVector[1], tickPaint);
			angle += Math.PI/4;
		}
	}
  
	//-------------------------------------------------------------------------
	private void drawSector(int sector, short magnitude, Canvas canvas, float alpha_, float zoom)
	{
		short adjMagnitude;
		// The step is clamped to 10 in track mode and 5 in street mode before the colour and
		// radius are chosen.
		if ( trackMode )
			adjMagnitude = (short)Math.min( (int)magnitude, 10 );
		else
			adjMagnitude = (short)Math.min( (int)magnitude, 5 );

		int color = sectorColor(this.getContext(), adjMagnitude);
		// The slice spans 3π/8 to 5π/8, turned back by sector·π/4, and is converted to degrees for
		// Path.arcTo. Example: sector 2 spans -22.5° to 22.5°.
		double angle = sector * Math.PI/4;

		// Do a nested arc path to make this pie slice (3/8 pi to 5/8 pi, turned by the sector)
		float sweepStart = (float)Units.radiansToDegrees( 1.1780972450961724 - angle );
		float sweepEnd =(float) Units.radiansToDegrees( 1.9634954084936207 - angle );
		if ( alpha_ != 1 )
			color = Color.argb( (int)(255*alpha_), Color.red(color), Color.green(color), Color.blue(color));

		arcPaint.reset();
		arcPaint.setColor(color);
		arcPaint.setAntiAlias(true);
		arcPaint.setStyle(Style.FILL);

		int thick;
		int radius;

		if ( trackMode )
		{
			// The outer radius grows 11.5 or 21.6 dp per step from 32 dp. The band thickness of
			// 13.5 or 25.6 dp is slightly more than one step. Example, street mode at step 3:
			// outer 96.8 dp, inner 71.2 dp.
			radius = DrawingUtils.dpToPx(adjMagnitude*11.5f + 32);
			thick = DrawingUtils.dpToPx(13.5f);
		}
		else
		{
			radius = DrawingUtils.dpToPx(adjMagnitude*21.6f + 32);
			thick = DrawingUtils.dpToPx(25.6f);
		}
		
		// inner is derived from the unzoomed pixel values, then radius is scaled by zoom.
		int inner = (int)((radius - thick) * zoom);
		radius *= zoom;

		arcBounds.left = getWidth()/2 - radius;
		arcBounds.right = getWidth()/2 + radius;
		arcBounds.top = getHeight()/2 - radius;
		arcBounds.bottom = getHeight()/2 + radius;
		arcPath.reset();
		// The outer arc sweeps forward and the inner arc sweeps back. arcTo joins them with
		// straight lines, and close() completes the annular wedge.
		arcPath.arcTo(arcBounds, sweepStart, sweepEnd - sweepStart);

		arcBounds.left = getWidth()/2 - inner;
		arcBounds.right = getWidth()/2 + inner;
		arcBounds.top = getHeight()/2 - inner;
		arcBounds.bottom = getHeight()/2 + inner;
		arcPath.arcTo(arcBounds, sweepEnd, sweepStart - sweepEnd);

		arcPath.close();

		canvas.drawPath(arcPath, arcPaint);
	}

	//-------------------------------------------------------------------------------
	private void drawPeakShape(Canvas canvas, float zoom)
	{
		float cx = getWidth()/2;
		float cy = getHeight()/2;

		// Compute vertices first
		double maxMag = 0.0;
		float pts[][] = new float[8][2];
		for ( int i = 0; i < 8; i++ )
		{
			if ( peakValues[i] > maxMag )
				maxMag = peakValues[i];
			DrawingUtils.computeCirclePoint(i*Math.PI/4, magnitudeToRadius((short)(peakValues[i]), zoom), true, pts[i]);
			pts[i][0] += cx;
			pts[i][1] += cy;
		}

		fillPaint.reset();
		fillPaint.setStyle(Style.FILL);
		fillPaint.setAntiAlias(true);
		int color = getAccelerationColor(this.getContext(), (short)maxMag);
		// The fill is drawn at half opacity so the sectors below stay visible.
		int alpha = (int)(0.5f*255);
		color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
		fillPaint.setColor(color);

		// Plot first
		polygonPath.reset();
		polygonPath.moveTo(pts[0][0], pts[0][1]);
		// Each of the eight edges is a cubic curve. Its control points step 0.3 times the
		// neighbour-to-neighbour vector away from each end vertex. The last edge returns to
		// pts[0], giving a smooth closed outline.
		for ( int i = 0; i < 8; i++ )
		{
			int iMinus = (i+8-1)%8;
			int iPlus = (i+1)%8;
			int iPlus2 = (i+2)%8;
			float coef = 0.3f;
			float x1 = pts[i][0] + coef * (pts[iPlus][0] - pts[iMinus][0]);
			float y1 = pts[i][1] + coef * (pts[iPlus][1] - pts[iMinus][1]);
			float x2 = pts[iPlus][0] - coef * (pts[iPlus2][0] - pts[i][0]);
			float y2 = pts[iPlus][1] - coef * (pts[iPlus2][1] - pts[i][1]);
			polygonPath.cubicTo(x1,y1, x2,y2, pts[iPlus][0], pts[iPlus][1]);
		}
		polygonPath.close();

		canvas.drawPath(polygonPath, fillPaint);
	}

	//------------------------------------------------------
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Establish size
		Drawable grid = DrawingUtils.getDrawableCompat(this,
				trackMode ? R.drawable.gridtrack7 : R.drawable.gridstreet7);

		int height = grid.getIntrinsicHeight();
		int width = grid.getIntrinsicWidth();
		// zoom makes 32/49 of the grid's intrinsic width equal the view width, so the grid is
		// drawn wider than the view. Example: a 490 px image in a 320 px view gives
		// 320/(490*32/49) = 1.0.
		float zoom = getWidth()/(width * (32/49.f));

		// Match size to widget size
		drawableBounds.left = drawableBounds.right = getWidth()/2;
		drawableBounds.top = drawableBounds.bottom = getHeight()/2;
		drawableBounds.inset( (int)(-width*zoom/2), (int)(-height*zoom/2) );
		grid.setBounds(drawableBounds);

		// Draw grid
		grid.draw(canvas);

		// Sectors with zero steps are skipped. The layer order is grid, sectors, ticks, rings,
		// peak, needle, vehicle, label, so each later layer covers the earlier ones.
		for ( int i = 0; i < sectorValues.length; i++ )
			if ( sectorValues[i] > 0 )
				drawSector(i, (short)sectorValues[i], canvas, 1.f, zoom);

		// Draw tick
		drawTicks(canvas);

		// Draw reference circle and labels
		float textSize = this.getContext().getResources().getDimension(R.dimen.DigitalGadgetTitleSize);
		ringPaint.reset();
		ringPaint.setStrokeWidth(DrawingUtils.dpToPx(trackMode ? 1 : 2));
		ringPaint.setColor(this.getContext().getResources().getColor(R.color.ColorAccelerationSecondaryText));
		ringPaint.setStyle(Style.STROKE);
		ringPaint.setAntiAlias(true);
		ringPaint.setTextSize(textSize);
		ringPaint.setTypeface(Typeface.DEFAULT);
		// A reference ring is drawn at 0.5 g, plus a 1.0 g ring in track mode. Each label sits
		// just inside the ring's left edge, on the horizontal centre line.
		float radius = magnitudeToRadius((short)50, zoom);
		ringBounds.left = getWidth()/2 - radius;
		ringBounds.right = getWidth()/2 + radius;
		ringBounds.top = getHeight()/2 - radius;
		ringBounds.bottom = getHeight()/2 + radius;
		canvas.drawArc(ringBounds, 0, 360, false, ringPaint);
		ringPaint.setStyle(Style.FILL);
		canvas.drawText("0.5g", getWidth()/2 - radius + DrawingUtils.dpToPx(trackMode ? 2 : 3),
				getHeight()/2 + textSize/2, ringPaint);
		if ( trackMode )
		{
			radius = magnitudeToRadius((short)100, zoom);
			ringPaint.setStyle(Style.STROKE);
			ringBounds.left = getWidth()/2 - radius;
			ringBounds.right = getWidth()/2 + radius;
			ringBounds.top = getHeight()/2 - radius;
			ringBounds.bottom = getHeight()/2 + radius;
			canvas.drawArc(ringBounds, 0, 360, false, ringPaint);
			ringPaint.setStyle(Style.FILL);
			canvas.drawText("1.0g", getWidth()/2 - radius + DrawingUtils.dpToPx(2),
					getHeight()/2 + textSize/2, ringPaint);
		}

		// Draw peak shape
		drawPeakShape(canvas, zoom);

		// Draw needle
		drawNeedle(canvas, zoom);

		// Draw vehicle image
		Drawable vehicle;
		// Vehicle types 2, 3 and 4 select motorbike, kart and bicycle; any other value shows the
		// car.
		int vehicleType = Globals.getVehicles().getCurrentVehiclesType();
		switch ( vehicleType )
		{
		case 2:
			vehicle = motorbikeDrawable;
			break;
		case 3:
			vehicle = kartDrawable;
			break;
		case 4:
			vehicle = bicycleDrawable;
			break;
		default:
			vehicle = carDrawable;
			break;
		}

		height = vehicle.getIntrinsicHeight();
		width = vehicle.getIntrinsicWidth();

		// Match size to widget size
		vehicleBounds.left = vehicleBounds.right = getWidth()/2;
		vehicleBounds.top = vehicleBounds.bottom = getHeight()/2;
		// The vehicle image is centred and scaled with the same zoom as the grid.
		vehicleBounds.inset( (int)(-width*zoom/2), (int)(-height*zoom/2) );
		vehicle.setBounds(vehicleBounds);

		vehicle.draw(canvas);

		// Street or track text
		String label = StringUtils.LOCSTR(trackMode ? R.string.ls_Track_Mode  : R.string.ls_Street_Mode);

		labelPaint.reset();
		labelPaint.setColor(ThemeHelper.getThemeColor(6, this.getContext()));
		labelPaint.setStyle(Style.FILL);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(textSize);
		labelPaint.setTypeface(DigitalGadget.regularTypeface);
		// Setting the baseline at 2 dp minus the ascent puts the top of the text 2 dp below the
		// view's top.
		canvas.drawText(label, DrawingUtils.dpToPx(2), DrawingUtils.dpToPx(2) - labelPaint.ascent(), labelPaint);

		// Finally, reflect current status
		boolean calibrated = Sensors.isCalibratedStatus(calibrationStatus);
		if ( calibrated )
			checkmark.setVisibility(View.VISIBLE);
		else
			spinner.setVisibility(View.VISIBLE);
		String txt = StringUtils.LOCSTR(MotionCalibration.getInstance().getStatusText(calibrationStatus));
		// The spinner shows while uncalibrated and the checkmark once calibrated. Both share the
		// bottom-right slot.
		spinner.setVisibility(calibrated ? View.INVISIBLE : View.VISIBLE);
		checkmark.setVisibility(calibrated ? View.VISIBLE : View.INVISIBLE);
		statusText.setText(txt);
	}

	//-----------------------------------------------------------------------------
	public void setAcceleration(short x, short y, int status, boolean stop, boolean animate)
	{
		boolean change = false;

		// A stop zeroes the vector, which hides the needle and sends the sectors toward zero.
		if ( stop )
		{
			x = 0;
			y = 0;
		}
		
		// Both axes are negated before conversion, so the needle and sectors point opposite to the
		// raw x/y vector.
		short adjX = (short)-x;
		short adjY = (short)-y;

		out_double d = new out_double();
		out_double mag = new out_double();
		toPolar(adjX, adjY, d, mag);

		// Exact comparisons mean any change in angle or length triggers a redraw.
		if ( d.value != direction )
		{
			direction = d.value;
			change = true;
		}
		if ( mag.value != magnitude )
		{
			magnitude = mag.value;
			change = true;
		}

		// Calculate target projected/scaled sector magnitudes
		for ( int i = 0; i < 8; i++ )
		{
			// Example: adjX=0, adjY=100 gives angle π and length 100. Sector 4 (π) gets 100 and
			// step 8; sectors 3 and 5 get about 70.7 and step 5; all other sectors get 0.
			double targetRaw_ = projectedMagnitude(adjX, adjY, i * Math.PI/4);
			short targetValue = scaleValue((short)targetRaw_);
			targetValues[i] = targetValue;
			targetRaw[i] = targetRaw_;
		}
		
		long now = Timer.CurrentTicks();

		short max = 0;
		boolean change_ = false;
		boolean peak = false;
		for ( int i = 0; i < 8; i++ )
		{
			short targetValue = targetValues[i];

			if ( targetValue != sectorValues[i] )
			{
				// With animate, each call moves a sector by only one step toward its target, so
				// going from 0 to 8 takes eight calls; without animate, it jumps straight there.
				if ( animate )
				{
					// Make a small adjustment
					if ( targetValue > sectorValues[i] )
						sectorValues[i]++;
					else
						sectorValues[i]--;
				}
				else
					sectorValues[i] = targetValue;

				change_ = true;
			}
			if ( sectorValues[i] > max )
				max = sectorValues[i];

			// Possible new peak value?
			if ( targetRaw[i] >= peakValues[i] )
			{
				peakValues[i] = targetRaw[i];
				peakTimes[i] = now;
				peak = true;
			}
			// After 1.5 s without renewal, the peak drops by 5 per call, never below zero. Its
			// timestamp is not refreshed, so it keeps dropping until a reading catches up.
			if ( peakValues[i] > 0 && Timer.TimePassedSinceTo(peakTimes[i], now) > (long)(1.5*1000) )
			{
				peakValues[i] -= Math.min(peakValues[i], 5);
				peak = true;
			}
			// max also counts scaled peaks, so a recent high peak keeps track mode on.
			if ( scaleValue((short)peakValues[i]) > max )
				max = scaleValue((short)peakValues[i]);

		}

		// Any value above 5 steps enters track mode and restarts the 1 s hold. Track mode ends
		// only after more than 1 s without such a value.
		if (  max > 5 )
		{
			if ( !trackMode )
			{
				trackMode = true;
				change_ = true;
			}
			lastHighTime = now;
		}
		else if ( trackMode && Timer.TimePassedSince(lastHighTime) > (long)(1.0*1000) )
		{
			trackMode = false;
			change_ = true;
		}
	
		if ( calibrationStatus != status )
		{
			calibrationStatus = status;
			change_ = true;
		}

		// Redraws only when the vector, a sector, a peak, the mode or the calibration status
		// changed.
		if ( change || change_ || peak )
			invalidate();
	
	}

	//-----------------------------------------------------------------------------
	private short scaleValue(short raw)
	{
		// Negative input is mirrored first. The division truncates toward zero, so 47 gives 3.9,
		// which becomes 3.
		if ( raw < 0 )
			raw = (short)-raw;

		// Hundredths of g to 0.12g steps
		return (short) (raw / 100.0 / 0.12);
	}

	//----------------------------------------------------------------------
	@Override 
	protected void onFinishInflate() 
	{ 
		super.onFinishInflate(); 
     
		// add spinner 
		spinner = new ProgressBar(this.getContext()); 
		// The status views are built in code and added as children of this layout.
		this.addView(spinner); 
     
		// set defaults 
		int size = DrawingUtils.dpToPx(2); 
		int dim = DrawingUtils.dpToPx(24); 
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dim, dim); 
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE); 
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE); 
		params.rightMargin = size; 
		this.spinner.setLayoutParams(params); 
		// Id 1000 lets statusText be placed LEFT_OF the spinner.
		this.spinner.setId(1000); // unique id 
     
		// add text 
		this.statusText = new TextView(this.getContext()); 
		this.addView(statusText); 
         
		// set defaults 
		this.statusText.setText("Test"); 
		this.statusText.setTextColor(getContext().getResources().getColor(R.color.ColorAccelerationSecondaryText)); 
		this.statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX,  
				getContext().getResources().getDimension(R.dimen.DigitalGadgetTitleSize)); 
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);  
		params.addRule(RelativeLayout.LEFT_OF, 1000); 
		params.rightMargin = size; 
		this.statusText.setLayoutParams(params);        
     
		// add imageview 
		this.checkmark = new ImageView(getContext()); 
		this.addView(checkmark); 
         
		// set defaults 
		checkmark.setImageResource(R.drawable.greencheckmarksmall); 
         
		// The checkmark uses the same bottom-right position as the spinner, and onDraw makes only
		// one of them visible.
		params = new RelativeLayout.LayoutParams(dim, dim); 
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE); 
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);  
		params.rightMargin = size; 
		this.checkmark.setLayoutParams(params); 
	} 

}
