/*
 * Large lap-timer readout showing the lap time or the gap, or a distance set separately. It also
 * carries a lap label, nine sector-ahead indicators and a coloured corner triangle for the gap
 * sign. setTimeAndGap formats by showChannel and splits the text into value and unit parts for the
 * base class. It also sets deltaState (0 none, 1 equal, 2 negative gap, 3 positive gap), which
 * onDraw and colorForState use. onLayout sizes the digits from the view height. setSectorIsAhead
 * works only after onFinishInflate has collected the indicators.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

import java.util.Vector;

import unnamed.DrawingUtils;
import unnamed.LapDisplayTypes;

public class LargeTicksGadget extends TicksGadget implements LapDisplayTypes {

  private Paint textPaint = new Paint();
	private Rect textBounds = new Rect();
	private boolean zoomed;
	private String lapLabel;
	private Rect iconBounds;
	private Path arrowPath;
  private ChannelDisplayMode showChannel;
  private Vector sectorIndicators; // of SectorIndicator

	@Override
	protected Typeface getBoldTypeface() {
		return Typeface.DEFAULT;
	}

	public void setWinning(WinningState winning) {
  }
	
	public LargeTicksGadget(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		
    TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.DigitalGadget);
    // Unit text size comes from the DigitalGadget styled attributes, falling back to 26.
    unitSize = array.getDimension(9, 26);
    array.recycle();
    
    
    showChannel = ChannelDisplayMode.ShowChannelTime;
    
    prefixToHide = null;


    // Writes the stored preference back unchanged and sets centerValue to match it.
    setLargeHundreds(PoorMansPalmOS.PrefGetAppBooleanPreference("kLargeHundreds"));
    wideValueMode = WideValueMode.WideValueShrink;
    centered = true;
    background = Background.NormalBackground;
    
    setAheadTurnedOff(true);
    
    arrowPath = null;
    iconBounds = null;
	}
	

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
    // Vector order is the sector index used by setSectorIsAhead, so indicator i must sit at
    // position i.
    sectorIndicators = new Vector(9);
    sectorIndicators.add((SectorIndicator) findViewById(R.id.sectorAheadIndicator0));
    sectorIndicators.add((SectorIndicator) findViewById(R.id.sectorAheadIndicator1));
    sectorIndicators.add((SectorIndicator) findViewById(R.id.sectorAheadIndicator2));
    sectorIndicators.add((SectorIndicator) findViewById(R.id.sectorAheadIndicator3));
    sectorIndicators.add((SectorIndicator) findViewById(R.id.sectorAheadIndicator4));
    sectorIndicators.add((SectorIndicator) findViewById(R.id.sectorAheadIndicator5));
    sectorIndicators.add((SectorIndicator) findViewById(R.id.sectorAheadIndicator6));
    sectorIndicators.add((SectorIndicator) findViewById(R.id.sectorAheadIndicator7));
    sectorIndicators.add((SectorIndicator) findViewById(R.id.sectorAheadIndicator8));
		if (sectorIndicators.size() != 9) {
			Log.e("ERROR", "inconsistency in sectorAheadIndicators setup...");
		}
	}

  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    
    if (changed) {
      // Example: 200 px tall with a 20 px title gives 180*7/9 = 140 and a baseline offset of about
      // -15.6. If "0" then rises 100 px at size 140, valueSize becomes 140*140/100 = 196, so the
      // digit is about 140 px tall.
      float fullDigitsHeight = b - t - getTitleHeight();
      fullDigitsHeight = fullDigitsHeight * 7.0f / 9.0f;
      baselineOffset = - fullDigitsHeight / 9.0f;
      valueSize = fullDigitsHeight;
      
      textPaint.reset();
      textPaint.setTypeface(getBoldTypeface());
      textPaint.setTextSize(valueSize);
      textPaint.getTextBounds("0", 0, 1, textBounds);

      valueSize = valueSize * fullDigitsHeight / -textBounds.top;
  
      invalidate();
    }
  }
	
	public void setZoomed(boolean newValue) {
		if (zoomed != newValue) {
			zoomed = newValue;
		}
	}
	

	/**
	 * waitingSector indexes the nine collected indicators, 0 to 8.
	 */
	public void setSectorIsAhead(int waitingSector, int sectorState) {
	  SectorIndicator sector = (SectorIndicator) sectorIndicators.get(waitingSector);
		sector.updateSector(sectorState, waitingSector);
	}
	
	public void setTimeAndGap(long newTime, long newGap) {
		String gapTimeString;
		switch (showChannel) {
		case ShowChannelGap:
		  // An invalid gap is shown as zero.
		  if (Timer.isInvalidTime(newGap)) newGap = 0;
		  gapTimeString = compactFormat
        ? StringUtils.timeSpanString(newGap, true, true, true, "0")
        : StringUtils.signedDurationString(newGap, true, true, "00:0|00:|0");
      break;
		case ShowChannelTime:
		  gapTimeString = compactFormat
        ? StringUtils.timeSpanString(newTime, true, false, true, "0")
        : StringUtils.signedDurationString(newTime, true, false, "00:0|00:|0");
      break;
		case ShowChannelDistance:
      Log.e("ERROR", "time or gap set when distance is selected for LargeTicksGadget");
      // Distance mode leaves the shown values and deltaState unchanged.
      return;
		default:
		  gapTimeString = null;
		  break;
		}
		
		// Placeholder strings are shown whole, without splitting.
		if (!gapTimeString.equals("-") && !gapTimeString.equals("nan")) {
		  
			switch (showChannel) {
			case ShowChannelGap:
			case ShowChannelTime:
				
				// Only the time channel in the non-compact format is split into two parts.
				if (showChannel != ChannelDisplayMode.ShowChannelGap && !compactFormat) {
					
					if (PoorMansPalmOS.PrefGetAppBooleanPreference("kLargeHundreds")) {
						// The last five characters become the value and the rest the unit part;
						// "1:23.45" gives value "23.45" and unit "1:".
						if (gapTimeString.length() >= 5) {
							int dotIndex = gapTimeString.length() - 5;
							String left = gapTimeString.substring(dotIndex);
							String right = gapTimeString.substring(0, dotIndex);
							
							setValues(left, right);
						} else {
	            if (gapTimeString.length() < 3) {
	              Log.w("WARNING", "unexpected value for newValue in LargeTicksGadget (1)");
	            }
							setValues(gapTimeString, "");
						}
					} else {
						if (gapTimeString.length() >= 3) {
							int dotIndex = gapTimeString.length() - 3;
							// Splits at the hundredths point: "1:23.45" gives value "1:23" and
							// unit ".45".
							if (gapTimeString.charAt(dotIndex) == '.') {
								// normal format seconds, hundredths
								String left = gapTimeString.substring(0, dotIndex);
								String right = gapTimeString.substring(dotIndex);
								
								setValues(left, right);
							} else {
								Log.w("WARNING", "unexpected value for newValue in LargeTicksGadget (2)");
								setValues(gapTimeString, "");
							}
						} else {
							Log.w("WARNING", "unexpected value for newValue in LargeTicksGadget (3)");
							setValues(gapTimeString, "");
						}
					}
				} else {
					setValues(gapTimeString, "");
				}
				break;
			default:
			  break;
			}
		} else {
			setValues(gapTimeString, "");
		}
		
		// Only the gap channel colours the display: an invalid gap gives 0, negative 2, zero 1,
		// positive 3. Example: a gap of -120 gives 2, drawn in the fastest colour.
		if (showChannel != ChannelDisplayMode.ShowChannelTime) {
			if (Timer.isInvalidTime(newGap)) {
				deltaState = 0;
			} else {
				if (newGap < 0) {
					deltaState = 2;
				} else if (newGap == 0) {
					deltaState = 1;
				} else {
					deltaState = 3;
			  }
			}
		} else {
			deltaState = 0;
		}
	}

	public void setDistance(long lapDistanceMM) {
		String disString = Units.DistanceToStrKmMi(lapDistanceMM, false, true);
		// Limits the distance text to 5 characters, with the distance unit as the unit part.
		disString = Units.LimitDistanceStr(disString, 5);

		setValues(disString, Units.DistanceUnitStr());
	}

	/**
	 * State 2 maps to the fastest colour and 3 to the slower colour; 1 and anything else map to
	 * the equal-time colour.
	 */
	static int colorForState(int newValue, Context context) {
    switch (newValue) {
    case 1:
      return context.getResources().getColor(R.color.ColorEqualTime);
    case 2:
      return context.getResources().getColor(R.color.ColorFastestOrWinning);
    case 3:
      return context.getResources().getColor(R.color.ColorSlower);
    default:
      return context.getResources().getColor(R.color.ColorEqualTime);
    }
  }
	@Override public int getUnitWidth() {
		// Wide enough for ".00" in the unit font, plus a 2 dp margin.
		return (int) (StringUtils.measureTextWidth(".00", unitTypeface, unitSize) + DrawingUtils.dpToPx(2.0f));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Turns off flashing just for the base draw when the blinking-digits preference is off,
		// then restores it for the icon logic below.
		boolean f = flashing;
		if (!PoorMansPalmOS.PrefGetAppBooleanPreference("kLargeTicksBlinkingDigits")) {
  		flashing = false;
		}
		super.onDraw(canvas);
		flashing = f;
		
		float y = getTitleHeight() - baselineOffset;
		float y2 = getHeight() + baselineOffset - DrawingUtils.dpToPx(2.0f);
		
		boolean drawingGap = showChannel != ChannelDisplayMode.ShowChannelTime;
		// Draws a right triangle in the lower-left corner, with sides 1.2 times the unit width,
		// only for a nonzero valid gap.
		if (deltaState == 2 || deltaState == 3) {
			paint.setColor(colorForState(deltaState, getContext()));
		  paint.setStyle(Paint.Style.FILL);
		  if (arrowPath == null) {
		    arrowPath = new Path();
		  } else {
		    arrowPath.reset();
		  }
		  float w = getUnitWidth() * 1.2f;
		  arrowPath.moveTo(0, getHeight());
		  arrowPath.lineTo(0, getHeight() - w);
		  arrowPath.lineTo(w, getHeight());
		  arrowPath.close();
		  canvas.drawPath(arrowPath, paint);
		}
		
		float x = 2;
		boolean inLap = false;
		// With digit blinking off, a flashing timer shows a tinted waiting icon instead. The icon
		// appears only in the snapshot model or while Timer.OnIfFlashing is on, so it blinks.
		// inLap is set even when no icon is drawn.
		if (flashing && !PoorMansPalmOS.PrefGetAppBooleanPreference("kLargeTicksBlinkingDigits")) {

			Drawable icon = null;
			if (Defines.cachedSnapshotModel() || Timer.OnIfFlashing()) {
				icon = DrawingUtils.getDrawableCompat(this,  R.drawable.timerwaits);
			}
			if (icon != null) {
				DrawingUtils.applyTint(icon, this.getBackgroundColor());
				
				x += DrawingUtils.dpToPx(2.0f);
				
        if (iconBounds == null) {
          iconBounds = new Rect();
        }
        iconBounds.set((int) x, (int) y, (int) x + icon.getIntrinsicWidth(), (int) y + icon.getIntrinsicHeight());

				icon.setBounds(iconBounds);
				icon.draw(canvas);
			}
			
			inLap = true;
		}
		
		// The lap label appears only when zoomed. In gap mode it sits one ascent above the title
		// line and is skipped while the waiting state applies. In time mode it goes at the bottom
		// left.
		if (zoomed && lapLabel != null) {
			paint.setTypeface(unitTypeface);
			paint.setTextSize(unitSize);
			paint.setColor(getBackgroundColor());
			paint.setStyle(Paint.Style.FILL);
			if (drawingGap) {
				if (!inLap) {
					y += paint.ascent();
					canvas.drawText(lapLabel, x, y, paint);
				}
			} else {
				canvas.drawText(lapLabel, 2, y2, paint);
      }
		}
	}

  public void setShowChannel(ChannelDisplayMode newChannel) {
    this.showChannel = newChannel;
  }

  private void setLargeHundreds(boolean newValue) {
    PoorMansPalmOS.PrefSetAppBooleanPreference("kLargeHundreds", newValue);
    if (newValue) {
      centerValue = true;
    } else {
      centerValue = false;
    }
  }

  public void setLap(int newLap, boolean clear) {
    String newLapLabel;
    if (!clear) {
      newLapLabel = StringUtils.LOCSTR(R.string.ls_kLapAbbreviation) + newLap;
    } else {
      newLapLabel = null;
    }
    // Redraws only when the label changes, null included; the label is the localized lap
    // abbreviation followed by the number.
    if ((newLapLabel != null && lapLabel == null) || (newLapLabel == null && lapLabel != null) || (newLapLabel != null && !newLapLabel.equals(lapLabel))) {
      lapLabel = newLapLabel;
      invalidate();
    }
  }
}
