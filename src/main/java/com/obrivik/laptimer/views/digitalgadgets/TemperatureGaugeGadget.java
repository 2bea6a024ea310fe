/*
 * Drives a gauge for temperatures given in tenths of a degree. Each incoming value first goes
 * through Units.localTemperatureFromTemperature, so the scale from setTemperatureRange, the
 * colored bands from setTemperatureThresholds, and the hand and number from setTemperature10 all
 * use the unit shown in the legend.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

import unnamed.TemperatureSettings;

public class TemperatureGaugeGadget extends GaugeGadget implements TemperatureSettings {
	public TemperatureGaugeGadget(Context context, AttributeSet attrs) {
		super(context, attrs);

		setLegend(Units.TemperatureUnitStr());
		forceBright = false;
		setShowSecondValue(true);
	}

	@Override
	public void setTemperatureThresholds(short absMinVal10, short absOptVal10, short absMaxVal10) {
		// Old bands are dropped first, so repeated calls replace the bands instead of stacking
		// them. A minimum equal to Short.MIN_VALUE, or an optimum or maximum equal to
		// Short.MAX_VALUE, is treated as unset and its band is skipped.
		clearSegments();
/* thresholds are converted to local units before the colored segments are added */
		if (absMinVal10 != Short.MIN_VALUE) {
			addSegment(getEffectiveMin(), Units.localTemperatureFromTemperature(absMinVal10), getContext().getResources().getColor(R.color.ColorBlue));
		}
		// With all three thresholds set, the bands run blue from the effective minimum, orange
		// from the optimum to the maximum, and red from the maximum to the effective maximum.
		// Without a maximum, orange runs to the end.
		if (absOptVal10 != Short.MAX_VALUE) {
			if (absMaxVal10 != Short.MAX_VALUE) {
				addSegment(Units.localTemperatureFromTemperature(absOptVal10), Units.localTemperatureFromTemperature(absMaxVal10), getContext().getResources().getColor(R.color.ColorOrange));
				addSegment(Units.localTemperatureFromTemperature(absMaxVal10), getEffectiveMax(), getContext().getResources().getColor(R.color.ColorRed));
			} else {
				addSegment(Units.localTemperatureFromTemperature(absOptVal10), getEffectiveMax(), getContext().getResources().getColor(R.color.ColorOrange));
			}
		} else {
			if (absMaxVal10 != Short.MAX_VALUE) {
				addSegment(Units.localTemperatureFromTemperature(absMaxVal10), getEffectiveMax(), getContext().getResources().getColor(R.color.ColorRed));
			}
		}

	}

	@Override
	public void setTemperature10(short temperature10, boolean notApplicable, boolean animated) {
		if (notApplicable) {
			moveHand(this.effectiveMin, animated);
			setSecondValue("-");
		} else {
			short deg10 = Units.localTemperatureFromTemperature(temperature10);
			moveHand(deg10, animated);
			// The hand gets tenths while the text shows whole degrees, so 857 becomes "86".
			setSecondValue(String.valueOf(Math.round(deg10 / 10f)));
		}
	}

	@Override
	public void setTemperatureRange(int minVal10, int maxVal10, int dividor) {
		super.setMinValueAndMaxValueAndDividor(Units.localTemperatureFromTemperature((short) minVal10), Units.localTemperatureFromTemperature((short) maxVal10),
			dividor);
	}

}
