/*
 * Draws a horizontal acceleration gauge on a themed dial, with bars growing out from the center.
 * setAccelerationFromSensorsAnimated picks a signed value from the current acceleration fix and
 * may ease toward it. It also chooses between the analog colour scale and the red/green two-sided
 * style, and redraws only when the visible bar count or the style changes. onDraw sizes the dial,
 * clips to a tapered outline and calls drawBars. Both computeBarCount and drawBars read the shared
 * analogStyle field, so that field must match the value before bars are counted or drawn.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.AccelerationFixType;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.tripmaster.R;

import unnamed.GpsTestConstants;
import unnamed.GeoFileUtils;
import unnamed.ThemeHelper;

public class HorizontalOverallAccelerationGadget extends DigitalGadget {
	private Rect valueBounds = new Rect();
	private Rect barRect = new Rect();
	private Path clipPath = new Path();
	private short acceleration;
	private boolean analogStyle;

	public HorizontalOverallAccelerationGadget(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		
		setBackgroundValue(Background.NoBackground);
		setHistoryType(FixTypes.GPSRecordDataType.GPSRecordDataOverallAcceleration);
	}
	
	/**
	 * Maps an acceleration in hundredths to between 0 and 12 bars, keeping its sign. Full scale is
	 * the preference value times 1.2 in analog style and a fixed 80 otherwise. Example,
	 * non-analog: -35 gives min(12, 35*12/80 = 5), returned as -5. Integer division truncates, so
	 * small magnitudes give zero bars.
	 */
	private int computeBarCount(short acceleration) {
	  int maxAmount = (Globals.getPrefs().CONSTVALUE(13) * 120) / 100;
    int range = (analogStyle) ? maxAmount  :  80;
    int count = Math.min(12, (Math.abs(acceleration) * 12) / range);
    return (acceleration > 0) ? count : -count;
	}

  /**
   * Draws a center block when there is at least one bar, then one bar per count stepping away from
   * the center. Positive values step left and negative values step right. topLeft is moved in
   * place, so each call needs its own array.
   */
  private void drawBars(short accel, Canvas canvas, float[] topLeft,
      float h, float slant1, float bevel) {
    int count = computeBarCount(accel);
    float d =   (accel < 0) ? slant1 + bevel  : -slant1 - bevel;
    
    int width = Math.abs(count);
    
    barRect.set(Math.round(topLeft[0] - slant1), Math.round(topLeft[1]),
        Math.round(topLeft[0] + slant1), Math.round(topLeft[1] + h));
    paint.setStyle(Paint.Style.FILL);
    if (width > 0) {
      canvas.drawRect(barRect, paint);
    }
    if (accel > 0) {
      topLeft[0] = topLeft[0] - slant1 - bevel - slant1;
    } else {
      topLeft[0] = topLeft[0] + slant1 + bevel;
    }
    
    // Each following bar loses h/60 at top and bottom, so with 12 bars the last one is h*(1 -
    // 22/60) tall.
    float y1 = h / 5.0f / 12.0f;
    float y1a = topLeft[1];
    float y1b = topLeft[1] + h;

    while (width > 0) {
      barRect.set(Math.round(topLeft[0]), (int)y1a, Math.round(topLeft[0] + slant1), (int)y1b);
      canvas.drawRect(barRect, paint);
      
      topLeft[0] += d;
      y1a += y1;
      y1b -= y1;
      width--;
    }
  }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Drawable dial = ThemeHelper.getThemeDrawable(24, this.getContext());
		if (dial != null) {
			int w = (int) (this.getWidth() * .8);
			// Keeps the dial's aspect ratio while its width is 80% of the view width.
			int h = dial.getIntrinsicHeight() * w / dial.getIntrinsicWidth();
			int x = (this.getWidth() - w) / 2;
			int y = this.getHeight() - h + (int)baselineOffset;
			
			valueBounds.set(x, y, x + w, y + h);
			
			float xCenter = this.getWidth() / 2;
			
			dial.setBounds(valueBounds);
			dial.draw(canvas);
			

      // Bar width and gap scale with the dial width against a 306-unit design width.
      float slant1 = w * 10.0f / 306.0f;
			float bevel = w * 3.0f / 306.0f;
      
			if (analogStyle) {
	      paint.setColor(AnalogAccelerationGadget.getAccelerationColor(getContext(), (short) Math.abs(acceleration)));
			} else {
	      if (acceleration < 0) {
	        paint.setColor(getContext().getResources().getColor(R.color.ColorRed));
	      } else {
	        paint.setColor(getContext().getResources().getColor(R.color.ColorGreen));
	      }
			}
			
			try {
			  clipPath.reset();
			  // Outline has flat top and bottom edges around the center block, tapering out to the
			  // dial's sides between h/3 and 2h/3. Outer bars are trimmed to that shape.
			  clipPath.moveTo(xCenter - slant1 - bevel, y);
			  clipPath.lineTo(xCenter - w / 2, y + h / 3);
	      clipPath.lineTo(xCenter - w / 2, y + h * 2 / 3);
			  clipPath.lineTo(xCenter - slant1 - bevel, y + h);
			  clipPath.lineTo(xCenter + slant1 + bevel, y + h);
			  clipPath.lineTo(xCenter + w / 2, y + h * 2 / 3);
			  clipPath.lineTo(xCenter + w / 2, y + h / 3);
		    clipPath.lineTo(xCenter + slant1 + bevel, y);
		    clipPath.close();
		    canvas.clipPath(clipPath);
			} catch (UnsupportedOperationException e) {
			  // this exception is thrown by clipPath if the typical hardware acceleration is enabled
			  e.printStackTrace();
			}
			
			// Analog style shows only the signed side. Otherwise drawing the negated value too
			// mirrors the same count on both sides.
			if (analogStyle) {
			  drawBars(acceleration, canvas, new float[] { xCenter, y }, h, slant1, bevel);
			} else {
			  drawBars(acceleration, canvas, new float[] { xCenter, y }, h, slant1, bevel);
			  drawBars((short) -acceleration, canvas, new float[] { xCenter, y }, h, slant1, bevel);
			}
		}
	}

	
	public void setAccelerationFromSensorsAnimated(Sensors sensors, boolean animated) {
	  AccelerationFixType currentFix = sensors.getCurrentAccelerationFix();
	  boolean newAnalogStyle = false;
		short lateralAcceleration100 = currentFix != null ? currentFix.lateralAcceleration100 : 0;
		short linealAcceleration100 = currentFix != null ? currentFix.linealAcceleration100 : 0;
		short newValue = lateralAcceleration100;
		// A small lateral value with a larger lineal one uses the overall magnitude signed by the
		// lineal part, in red/green style. Example: lateral 10, lineal -50 gives a negative value
		// and red bars. With no fix, both are 0 and the else branch gives analog style with value
		// 0.
		if (Math.abs(lateralAcceleration100) < 20 && Math.abs(linealAcceleration100) > Math.abs(lateralAcceleration100)) {
		  newValue = (short) (FixTypes.overallAcceleration(lateralAcceleration100, linealAcceleration100)
	        * Math.signum(linealAcceleration100));
		} else {
		  if (Math.abs(lateralAcceleration100) > Math.abs(linealAcceleration100)) {
        newValue =  (short) (FixTypes.overallAcceleration(lateralAcceleration100, linealAcceleration100)
            * Math.signum(lateralAcceleration100));
		  }
		  newAnalogStyle = true;
		}
		// The snapshot model forces a fixed sample value in analog style.
		if (Defines.cachedSnapshotModel()) {
			newValue = GpsTestConstants.sampleSpeedE;
			newAnalogStyle = true;
		}
		
		// Count and style are captured before any change so the redraw test below can compare
		// against them.
		int priorCount = computeBarCount(acceleration);
		boolean priorAnalog = analogStyle;
		
	  if (animated) {
	    double alpha = 0.2;
	    // Blends the new value with the stored one through lerp with factor 0.2, so repeated calls
	    // move the shown value in steps.
	    acceleration = (short) Math.round(GeoFileUtils.lerp(alpha, newValue, acceleration));
	    
	    // only actually change analogStyle on new value if the current acceleration was within
	    // range of the switching style.  allows comparable animating but also counting exact bars
	    
	    if (newAnalogStyle != priorAnalog) {
	      // computeBarCount reads the field, so the new style is set briefly to count bars under
	      // it, then restored.
	      analogStyle = newAnalogStyle;
	      int newCount = computeBarCount(acceleration);
	      analogStyle = priorAnalog;
	      
	      // if the new acceleration would jump up or down in bars
        if (Math.abs(newCount) != Math.abs(priorCount)) {
          // the lerped acceleration is close to the new value
	        if (Math.abs(newValue - acceleration) < 10) {
	          analogStyle = newAnalogStyle;
	        }  // otherwise can't change analog style yet for the lerped value
	      } else {
	        analogStyle = newAnalogStyle;  // same number of bars
	      }  
	    }
	  } else {
	    acceleration = newValue;
	    analogStyle = newAnalogStyle;
	  }
	  // Changes smaller than one bar in the same style cause no redraw.
	  int newCount = computeBarCount(acceleration);
	  
	  if (newCount != priorCount || analogStyle != priorAnalog) {
	    invalidate();
	  }
	}
	
	
}
