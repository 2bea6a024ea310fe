/*
 * Shows elapsed or delta times formatted from tick counts, and for deltas paints a colored box in
 * the top right corner. setTimeRelative formats the text through StringUtils.timeSpanString using
 * the prefixToHide pattern and records deltaState, which onDraw later reads to pick the box color.
 * setCompactFormat swaps that pattern. setCurrentReferenceTitle builds the title from the
 * reference lap, using the static onSettled for its short label.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

import unnamed.DrawingUtils;

public class TicksGadget extends DigitalGadget {
	protected boolean compactFormat;
	protected int deltaState;
	private boolean hideHours, aheadTurnedOff;
	/**
	 * Reused by each onDraw call so that drawing allocates no new Rect.
	 */
	private Rect indicatorBounds = new Rect(); // temporary

	public TicksGadget(Context context, AttributeSet attrs) {
		super(context, attrs);
/* prefix pattern handed to the time formatter */
		prefixToHide = "00:0|00:|0";
		aheadTurnedOff = false;
		deltaState = 0;
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TicksGadget);
		hideHours = a.getBoolean(0, false);
		a.recycle();

	}

	public void setAheadTurnedOff(boolean t) {
		aheadTurnedOff = t;
		invalidate();
	}

	public void setCompactFormat(boolean t) {
		// Only an actual change swaps the pattern and triggers a redraw.
		if (t != this.compactFormat) {
			this.compactFormat = t;
			if (this.compactFormat) {
				prefixToHide = "0";
			} else {
				prefixToHide = "00:0|00:|0";
			}
			invalidate();
		}
	}

	public void setTimeRelative(long ticks, boolean isDelta) {
		String s = StringUtils.timeSpanString(ticks, !hideHours, isDelta, this.compactFormat, prefixToHide);
		if (isDelta) {
			// The value 2147483648 gives state 0, which draws a transparent box, as non-delta
			// times do. Otherwise a negative delta gives 2 (ahead color), zero gives 1 (equal
			// color) and a positive delta gives 3 (slower color).
			if (ticks == 2147483648L) {
				deltaState = 0;
			} else if (ticks < 0) {
				deltaState = 2;
			} else if (ticks == 0) {
				deltaState = 1;
			} else {
				deltaState = 3;
			}
		} else {
			deltaState = 0;
		}
		setValues(s, null);
	}

	/**
	 * Returns the short reference label: 65532 maps to "Last", 65534 maps to "Best", and any other
	 * setting gives "#" plus the current reference index plus one, or "#n/a" when that sum is
	 * 65535.
	 */
	public static String onSettled() {
		String refstr;
		int ref = Globals.getPrefs().gpsGapReferenceLap;
		switch (ref) {
		case 65532: refstr = "Last"; break;
		case 65534: refstr = "Best"; break;
		default:
			ref = Globals.getLaps().getReferenceLapIndexForCurrent() + 1;
			if (ref != 65535) {
				refstr = "#" + ref;
			} else {
				refstr = "#n/a";
			}
			break;
		}
		return refstr;
	}

	public void setCurrentReferenceTitle() {
		String refstr;
		int ref = Globals.getLaps().getReferenceLapIndexForCurrent();
		refstr = StringUtils.LOCSTR(R.string.ls_Reference);
		// A lap from another driver switches the title word from the reference string to
		// "Challenge".
		if (ref != 65535 && Globals.getLaps().isOtherDriversLap(ref)) {
			refstr = StringUtils.LOCSTR("Challenge");
		}
		String extrastr = refstr;
		if (ref != 65535) {
			extrastr += " (" + StringUtils.LOCSTR(onSettled()) + ")";
		}

		// The long form, such as "Reference (Best)", is used only if it fits left of the limit
		// with a 2 dp margin; otherwise the bare word is used.
		float availableLength = getLeftLimit();
		float extrastrLength = StringUtils.measureTextWidth(extrastr, regularTypeface, this.titleSize) + DrawingUtils.dpToPx(2);
		if (extrastrLength < availableLength) {
			setTitle(extrastr);
		} else {
			setTitle(refstr);
		}
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		if (!aheadTurnedOff) {
/* colored box in the top right corner telling whether the delta is ahead, equal or behind */
			int col = paint.getColor();
			switch (deltaState) {
			case 0: paint.setColor(Color.TRANSPARENT); break;
			case 1: paint.setColor(getContext().getResources().getColor(R.color.ColorEqualTime)); break;
			case 2: paint.setColor(getContext().getResources().getColor(R.color.ColorFastestOrWinning)); break;
			case 3: paint.setColor(getContext().getResources().getColor(R.color.ColorSlower)); break;
			}
			int h = getIconSize();
			// The box is 2.25 icon sizes wide, so an icon size of 20 px gives a 45 by 20 px box.
			int w = h * 45 / 20;
			indicatorBounds.set(getWidth() - w, 0, getWidth(), h);
			c.drawRect(indicatorBounds,  paint);
			paint.setColor(col);
		}
	}

}
