/*
 * Draws an OBD overlay with an arc gauge for oil temperature (or for coolant temperature when
 * there is no oil reading), an arc gauge for fuel level, icons for each gauge's zone, and a
 * centered power readout. onTrackLapChanged loads the current vehicle's power spec, and onObdFix
 * feeds that spec into the power calculation. onObdFix stores the latest readings and either
 * requests a plain redraw or, when a zero state or an icon zone changes, swaps the background
 * drawable and invalidates the layers. drawContent, drawForeground and drawLayered then render
 * from the shared fields, where 0 means no reading.
 */
package com.obrivik.laptimer.views.dashboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

import unnamed.GeoFileUtils;
import unnamed.GpsTestConstants;

public class OBDExtendedDashboardItem extends DashboardItem
{
	/**
	 * Scratch path and rects that drawArcGauge resets and refills on each call.
	 */
	Path                 needlePath = new Path ();
	Path                 clipPath2 = new Path ();
	Paint                fillPaint, labelPaint, valuePaint;
	RectF                outerArcRect = new RectF ();
	RectF                innerArcRect = new RectF ();
	/**
	 * Readings as taken from the fix, with 0 meaning no reading; drawContent clamps them in place,
	 * so the clamped value is what the next onObdFix compares against.
	 */
	int				     oilTemperature = 0;
	int					 coolantTemperature = 0;
	int					 fuelLevel = 0;
	int					 power = 0;
	/**
	 * Vehicle maxPower10 and maxPowerRPM, passed to FixTypes.power10FromRPMAndSpec; both stay 0
	 * until a known vehicle id is set.
	 */
	int					 vehicleEngineSpec = 0;
	int					 vehicleDriveSpec = 0;
	int					 vehicleId = 0;

	
	/**
	 * Maps a reading linearly to degrees and rounds to whole degrees before converting, so
	 * readings that land on the same degree compare equal in onObdFix. Example: 500 gives 27.69 +
	 * 17.31 = 45°, and 1800 gives 99.69 + 17.31 = 117°, which are the clamp limits used by
	 * drawContent.
	 */
	private static float oilTemperatureAngle(int oilTemp)
	{
		double	gaugeAngleRad;
		
		gaugeAngleRad = ((((double) oilTemp) * 0.553846153846154) / 10.0) + 17.3076923076923;
		gaugeAngleRad = Units.degreesToRadians (Math.round (gaugeAngleRad));
		return (float) gaugeAngleRad;
	}
	
	/**
	 * Picks where the temperature icon sits: below 1015 it uses the angle of 1250 (86.54, rounded
	 * to 87°), otherwise the angle of 780 (60.51, rounded to 61°).
	 */
	private static float oilTemperatureZoneAngle(int oilTemp)
	{
		if (oilTemp < 1015)
			oilTemp = 1250;
		else
			oilTemp = 780;
		return oilTemperatureAngle (oilTemp);
	}
	
	/**
	 * Maps 500 to 45° and 1400 to 117°, the same span as the oil scale, with the same whole-degree
	 * rounding.
	 */
	private static float coolantTemperatureAngle(int coolantTemp)
	{
		double	gaugeAngleRad;
		
		gaugeAngleRad = ((((double) coolantTemp) * 0.8) / 10.0) + 5.0;
		gaugeAngleRad = Units.degreesToRadians (Math.round (gaugeAngleRad));
		return (float) gaugeAngleRad;
	}
	
	/**
	 * Fuel runs backwards: 0 maps to 135°, 100 to 45°, and the substitute 50 from onObdFix to 90°.
	 */
	private static float fuelLevelAngle(int fLevel)
	{
		double	gaugeAngleRad;
		
		gaugeAngleRad = (((double) fLevel) * -0.9) + 135.0;
		gaugeAngleRad = Units.degreesToRadians (Math.round (gaugeAngleRad));
		return (float) gaugeAngleRad;
	}

	/**
	 * Below 857 uses 1020 (86.6, so 87°), otherwise 694 (60.52, so 61°), giving the same two icon
	 * positions as oil.
	 */
	private static float coolantTemperatureZoneAngle(int oilTemp)
	{
		if (oilTemp < 857)
			oilTemp = 1020;
		else
			oilTemp = 694;
		return coolantTemperatureAngle (oilTemp);
	}
	
	/**
	 * Below 52 uses 80 (63°), otherwise 25 (112.5, which Math.round takes to 113°).
	 */
	private static float fuelLevelZoneAngle(int fuelLevel)
	{
		if (fuelLevel < 52)
			fuelLevel = 80;
		else
			fuelLevel = 25;
		return fuelLevelAngle (fuelLevel);
	}
	
	public OBDExtendedDashboardItem(GPSLibraryMedia.ResolutionType targetResolution, OverlayDetailsType overlayDetailsType, DashboardGadget gadget)
	{
    // Starts with the plain background; updateBackground swaps it once a temperature reading
    // arrives.
    super (targetResolution, R.drawable.dashboardobdextendedbackgroundfullhdvideo, overlayDetailsType, 0, gadget);
    
    fillPaint = new Paint ();
    fillPaint.setStyle (Paint.Style.FILL);
    fillPaint.setAntiAlias (true);
    fillPaint.setColor (0xFFFFFFFF); // white
	  labelPaint = new Paint ();
	  labelPaint.setTypeface (android.graphics.Typeface.DEFAULT_BOLD);
	  labelPaint.setTextSize (19.800001F);
    labelPaint.setStyle (Paint.Style.FILL);
		labelPaint.setColor (0xFFFFFFFF); // white
		labelPaint.setAntiAlias (true);
	  valuePaint = new Paint ();
	  valuePaint.setTypeface (android.graphics.Typeface.DEFAULT_BOLD);
	  valuePaint.setTextSize (54.0F);
    valuePaint.setStyle (Paint.Style.FILL);
		valuePaint.setColor (0xFFFFFFFF); // white
		valuePaint.setAntiAlias (true);
	}
	
	@Override
	public boolean onTrackLapChanged (int flags, int id, int currentLapIndex)
	{
  Vehicles.VehicleType ventry;
  boolean retval = false;
  
  // Only a change of id reloads the spec; if the vehicle is not found the old spec stays, but the
  // layers are still invalidated and true is returned.
  if (id != vehicleId)
  {
  	vehicleId = id;
  	ventry = Globals.getVehicles ().getVehicle (vehicleId);
  	if (ventry != null)
   {
      if ((vehicleEngineSpec != ventry.maxPower10 ()) || (vehicleDriveSpec != ventry.maxPowerRPM ()))
      {
      	vehicleEngineSpec = ventry.maxPower10 ();
      	vehicleDriveSpec = ventry.maxPowerRPM ();
      }
   }
   invalidateLayers ();
   retval = true;
  }
  return retval;
 }

	private void updateBackground ()
	{
		if (oilTemperature != 0)
			setResourceId (R.drawable.dashboardobdextendedwithoilbackgroundfullhdvideo, gadget.getContext ());
		else
		{
			if (coolantTemperature != 0)
				setResourceId (R.drawable.dashboardobdextendedwithcoolantbackgroundfullhdvideo, gadget.getContext ());
			else
				setResourceId (R.drawable.dashboardobdextendedbackgroundfullhdvideo, gadget.getContext ());
		}
	}

	@Override
	public boolean onObdFix(OBDFixType fix, int obdFixAge, int gpsFixAge, boolean isBogus)
	{
		boolean					retval = false;
		int                oilTemp2;
		int						coolantTemp2;
		int						fuelLevel2;
		float                 a1, a2;
		boolean                recreateLayers = false;
		int					   power2;
		
	 // Power is computed on every fix from rpm, throttle position and the vehicle spec, then
	 // divided by 10 with integer truncation.
	 power2 = FixTypes.power10FromRPMAndSpec (fix.rpm1, fix.throttlePos100, vehicleDriveSpec, vehicleEngineSpec) / 10;
		if (Defines.cachedSnapshotModel ())
		{
			// In the cached snapshot model the three readings come from fixed constants, while
			// power still comes from the fix.
			oilTemp2 = GpsTestConstants.sampleDelayR;
			coolantTemp2 = GpsTestConstants.sampleDelayS;
			fuelLevel2 = GpsTestConstants.sampleSpeedY;
		}
		else
		{
		 oilTemp2 = fix.oilTemperature10;
		 coolantTemp2 = fix.coolantTemperature10;
		 fuelLevel2 = fix.fuelLevel100;
		}
		// A fuel reading of 0 is shown as 50, so a fix never stores 0 here; because the field
		// starts at 0, the first fix flips its zero test and forces a layer rebuild.
		if (fuelLevel2 == 0)
			fuelLevel2 = 50;
		a1 = oilTemperatureAngle (oilTemperature);
		a2 = oilTemperatureAngle (oilTemp2);
		// Nothing changes unless some needle moves by at least a whole degree, since the angle
		// helpers round.
		if ((a1 != a2) || (coolantTemperatureAngle (coolantTemperature) != coolantTemperatureAngle (coolantTemp2)) || (fuelLevelAngle (fuelLevel) != fuelLevelAngle (fuelLevel2)))
		{
  	// A plain redraw suffices only when every reading keeps its zero/non-zero state and its icon
  	// zone. Example: oil going from 1000 to 1020 crosses 1015, which moves the icon from 87° to
  	// 61° and sets recreateLayers.
  	if ((oilTemperatureZoneAngle (oilTemperature) == oilTemperatureZoneAngle (oilTemp2)) &&
  	 ((oilTemperature == 0) == (oilTemp2 == 0)) && ((coolantTemperature == 0) == (coolantTemp2 == 0)) && ((fuelLevel == 0) == (fuelLevel2 == 0)) &&
  	 (coolantTemperatureZoneAngle (coolantTemperature) == coolantTemperatureZoneAngle (coolantTemp2)) &&
  	 (fuelLevelZoneAngle (fuelLevel) == fuelLevelZoneAngle (fuelLevel2)))
  		// if no icons need change, we can draw the changes in place
  		requestRedraw ();
  	else
  		recreateLayers = true;
  	// The readings are stored before updateBackground runs, because it picks the drawable from
  	// these fields.
  	oilTemperature = oilTemp2;
  	coolantTemperature = coolantTemp2;
  	fuelLevel = fuelLevel2;
  	retval = true;
  	if (recreateLayers)
  	{
  		updateBackground ();
  		invalidateLayers ();
  	}
	 }
	 // A power change only makes the method return true; it requests no redraw here.
	 if (power != power2)
	 {
	 	power = power2;
  		retval = true;
	 }
	 return retval;
	}

	/**
	 * Draws one needle around the center (width − 112.5, 112.5), clipped to a ring sector between
	 * radius 30 and 90 spanning zoneBegin to zoneEnd; save and restore keep the clip from leaking
	 * into later drawing.
	 */
	private void drawArcGauge (float angleRad, float zoneBegin, float zoneEnd, boolean reverseZone, Canvas c)
	{
		float	needleBy2;
		float   sweep;
		float[] polarCoord = new float[2];  // X/Y offsets from the gauge center
		float[] cartesianCoord = new float[2]; // X&Y
		float   centerX;
		  
	 c.save  ();
	 centerX = scaledBounds.width() - (225.0f / 2.0f);
		// With reverseZone (the temperature gauges) the needle angle a becomes π/2 − a; for the
		// fuel gauge the zone bounds get that mapping instead and the needle stays as given.
		if (reverseZone)
			angleRad = (float) -(angleRad - (Math.PI / 2.0));
		else
		{
			zoneBegin = (float) -(zoneBegin - (Math.PI / 2.0));
			zoneEnd = (float) -(zoneEnd - (Math.PI / 2.0));
		}
		outerArcRect.left = centerX - 90;
		outerArcRect.right = centerX + 90;
		outerArcRect.top = 22.5f;
		outerArcRect.bottom = 22.5f + 180f;
		innerArcRect.left = centerX - 30;
		innerArcRect.right = centerX + 30;
		innerArcRect.top = 82.5f;
		innerArcRect.bottom = 82.5f + 60f;
		// Path.arcTo takes degrees clockwise on the canvas, hence the negations. The oil zone
		// 45°..117° gives an outer arc from −45° sweeping −72° and an inner arc back from −117°
		// sweeping +72°; the fuel bounds 135°/45° become −45°/45°, so its outer arc starts at 45°
		// and sweeps −90°.
		sweep = -(zoneEnd - zoneBegin);
		zoneBegin = -zoneBegin;
		zoneEnd = -zoneEnd;
		// If clipping throws UnsupportedOperationException, the stack trace is printed and the
		// needle is drawn unclipped.
		try
		{
			clipPath2.reset ();
	 	clipPath2.arcTo (outerArcRect, (float) Units.radiansToDegrees (zoneBegin), (float) Units.radiansToDegrees (sweep));
			clipPath2.arcTo (innerArcRect, (float) Units.radiansToDegrees (zoneEnd), (float) Units.radiansToDegrees (-sweep));
			clipPath2.close ();
			c.clipPath (clipPath2);
	  	}
		catch (UnsupportedOperationException ex)
		{
			ex.printStackTrace ();
		}
	 // The base points sit 85.9° to each side of the needle angle at radius 9, making a thin
	 // triangle to the tip at radius 80; the clip removes the part inside radius 30.
	 needleBy2 = (float) Units.degreesToRadians (85.903956);
		// the needle is a triangle from its tip to two points close to the center
		needlePath.reset ();
		GeoFileUtils.polarToXY (angleRad, 80.0, polarCoord);
		cartesianCoord[0] = centerX + polarCoord[0];
		// Offsets are subtracted from 112.5 because canvas y grows downwards.
		cartesianCoord[1] = 112.5f - polarCoord[1];
		needlePath.moveTo (cartesianCoord[0], cartesianCoord[1]);
		GeoFileUtils.polarToXY (angleRad - needleBy2, 9.0, polarCoord);
		cartesianCoord[0] = centerX + polarCoord[0];
		cartesianCoord[1] = 112.5f - polarCoord[1];
		needlePath.lineTo (cartesianCoord[0], cartesianCoord[1]);
		GeoFileUtils.polarToXY (angleRad + needleBy2, 9.0, polarCoord);
		cartesianCoord[0] = centerX + polarCoord[0];
		cartesianCoord[1] = 112.5f - polarCoord[1];
		needlePath.lineTo (cartesianCoord[0], cartesianCoord[1]);
		needlePath.close ();
		c.drawPath (needlePath, fillPaint);
		c.restore ();
	}
	
	/**
	 * Centers an icon bitmap on radius 70.4 around the same gauge center, using the same π/2 − a
	 * mapping as the needle when reverseZone is set.
	 */
	private void drawIcon (float angleRad, int iconId, boolean reverseZone, Canvas c)
	{
	 Bitmap		iconBitmap;
	 RectF              iconRect = new RectF ();
	 float		angle;
	 float[]            polarCoord = new float[2];  // X/Y offsets from the gauge center
	 float              centerX;
	 float[]			bitmapSize;
	  
		centerX = scaledBounds.width() - (225.0f / 2.0f);
  angle = angleRad;
  if (reverseZone)
  	angle = (float) -(angle - (Math.PI / 2.0));
		GeoFileUtils.polarToXY (angle, 70.4f, polarCoord);
		iconBitmap = loadBitmap (iconId, gadget.getContext ());
		bitmapSize = getBitmapSize (iconBitmap);
		iconRect.right = bitmapSize[0];
		iconRect.bottom = bitmapSize[1];
		iconRect.offsetTo (centerX + polarCoord[0] - (iconRect.width () / 2.0f), 112.5f - polarCoord[1] - (iconRect.height () / 2.0f));
		c.drawBitmap (iconBitmap, null, iconRect, bitmapPaint);
	}
	
	@Override
	public void drawForeground(Canvas c)
	{
		// Oil takes precedence over coolant here, as in updateBackground and drawContent, so icon,
		// background and gauge refer to the same reading.
		if (oilTemperature != 0)
			drawIcon (oilTemperatureZoneAngle (oilTemperature), R.drawable.dashboardtemperature, true, c);
		else
		{
			if (coolantTemperature != 0)
				drawIcon (coolantTemperatureZoneAngle (coolantTemperature), R.drawable.dashboardtemperature, true, c);
		}
		if (fuelLevel != 0)
 		drawIcon (fuelLevelZoneAngle (fuelLevel), R.drawable.dashboardfuel, false, c);
	}
	
	@Override
	public void drawContent(Canvas c)
	{
		float angleLow, angleHigh;
		
		if (c != null)
		{
			// Clamps write back into the fields, pinning out-of-range readings to the arc ends;
			// for example, oil 300 becomes 500 and draws at 45°.
			if (oilTemperature != 0)
		{
		// drawing oil temperature
			if (oilTemperature < 500)
				oilTemperature = 500;
			if (oilTemperature > 1800)
				oilTemperature = 1800;
			angleLow = oilTemperatureAngle (500);
			angleHigh = oilTemperatureAngle (1800);
			drawArcGauge (oilTemperatureAngle (oilTemperature), angleLow, angleHigh, true, c);
		}
			else
			{
				if (coolantTemperature != 0)
				{
					// drawing coolant temperature
					if (coolantTemperature < 500)
						coolantTemperature = 500;
					if (coolantTemperature > 1400)
						coolantTemperature = 1400;
					angleLow = coolantTemperatureAngle (500);
					angleHigh = coolantTemperatureAngle (1400);
					drawArcGauge (coolantTemperatureAngle (coolantTemperature), angleLow, angleHigh, true, c);
				}
			}
			// The zero check comes before clamping, so a negative reading is drawn at 0 (135°) and
			// stores 0, and later draws skip this gauge until onObdFix sets a new value.
			if (fuelLevel != 0)
			{
		// in any case, we're also drawing the fuel
				if (fuelLevel < 0)
					fuelLevel = 0;
				if (fuelLevel > 100)
					fuelLevel = 100;
				angleLow = fuelLevelAngle (0);
				angleHigh = fuelLevelAngle (100);
		    drawArcGauge (fuelLevelAngle (fuelLevel), angleLow, angleHigh, false, c);
			}
		}
	}

	@Override
	public void drawLayered(Canvas c, float scale, float origin)
	{
	 	RectF              cBounds;
	 	float              x, y;
	 	String             text;
	 	 
	 	// After the base layer, the power value and its unit label are drawn centered on x = width
	 	// − 112.5, the column of the gauges.
	 	super.drawLayered (c, scale, origin);
	 	// and, we're also drawing the horizontal power readout and the bottom
	 	text = String.valueOf (Units.localPowerFromPower ((short) power));
	 	
		cBounds = new RectF (scaledBounds);
		c.save ();
		// The canvas is translated by the scale and origin arguments, then scaled by the item's
		// own scale field.
		c.translate (scale, origin);
	 c.scale (this.scale, this.scale);
	 x = cBounds.width () - (225.0f / 2.0f);
		x -= StringUtils.measureTextWidth (text, valuePaint.getTypeface (), valuePaint.getTextSize ()) / 2.0f;
  // The value baseline sits one descent above the bottom edge; the label baseline is then raised
  // by the value ascent (negative) and the label descent, so the label sits directly above the
  // number.
  y = cBounds.bottom;
		y -= valuePaint.getFontMetrics ().descent;
		c.drawText (text, x, y, valuePaint);
		text = StringUtils.LOCSTR (Units.PowerUnitStr ());
		x = cBounds.width () - (225.0f / 2.0f);
		x -= StringUtils.measureTextWidth (text, labelPaint.getTypeface (), labelPaint.getTextSize ()) / 2.0f;
		y += valuePaint.getFontMetrics ().ascent;
		y -= labelPaint.getFontMetrics ().descent;
		c.drawText (text, x, y, labelPaint);
	 c.restore ();
	}
}
