/*
 * A power gauge whose hand follows the power converted to local units. It can optionally show a
 * boost pressure as a second value, which is truncated to four characters and named in the legend.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

public class PowerGaugeGadget extends GaugeGadget {
	
	private boolean showBoost;

	public PowerGaugeGadget(Context context, AttributeSet attrs) {
		super(context, attrs);
		forceBright = true;
		showBoost = false;
		setShowSecondValue(showBoost);

		updateLegend();
	}
	
	public void updateLegend() {
		String legendString = Units.PowerUnitStr();
		if (showBoost) {
			legendString += " / " + Units.PressureUnitStr();
		}
		
		setLegend(legendString);
	}
	
	public void setShowBoost(boolean shouldShowBoost) {
		if (shouldShowBoost != showBoost) {
			showBoost = shouldShowBoost;
			updateLegend();
			setShowSecondValue(showBoost);
			// After boost is toggled, the second value starts as "-" until the next update.
			setSecondValue("-");
		}
	}
	
	public void setMaxPower10(int maxPower10) {
		int maxPower = Units.localPowerFromPower((short)maxPower10);
		
		updateLegend();
		// The scale runs to 10% above the maximum. For example, a maximum of 2000 gives 2200, and
		// values are divided by 10.
		setMinValueAndMaxValueAndDividor(0, (int)(maxPower * 1.1), 10);
	
		clearSegments();
		// A red band marks the range from the converted maximum to the top of the scale.
		addSegment(maxPower, getEffectiveMax(),
				getContext().getResources().getColor(R.color.ColorRed));
	}
	
	public void setPower10AndPressure100(int power10, int pressure100, boolean notApplicable, boolean animated) {
		int targetValue;
		
		//
		// First step: extract the cooked target value
		//
		if (notApplicable) {
			// Zeroing both inputs sends the hand back to 0 and blanks the boost.
			power10 = 0;
			pressure100 = 0;
		}
		targetValue = Units.localPowerFromPower((short)power10);
	
		//
		// Second step: move the hand
		//
		moveHand(targetValue, animated);

		//
		// Third step: if boost is enabled, combine it!
		//
		if (showBoost) {
			String boostString = "-";
			
			if (notApplicable || pressure100 == 0)
				boostString = "-";
			else {
				pressure100 -= 100;
				boostString = Units.PressureToStr((short)pressure100, (short)154, false);
			}
			// Long strings are cut to four characters, and a trailing decimal separator is
			// dropped. "1.234" becomes "1.23", and "123.4" becomes "123.", then "123".
			if (boostString.length() > 4) {
				boostString = boostString.substring(0, 4);
				if (boostString.charAt(3) == '.' || boostString.charAt(3) == ',')
					boostString = boostString.substring(0, 3);
			}

			setSecondValue(boostString);
		}
	}

}
