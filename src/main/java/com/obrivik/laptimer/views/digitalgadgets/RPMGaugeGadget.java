/*
 * An RPM gauge whose scale and legend switch between plain RPM and thousands. Green and red bands
 * mark the good and best ranges. The gear appears as the second value.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

public class RPMGaugeGadget extends GaugeGadget {

	public RPMGaugeGadget(Context context, AttributeSet attrs) {
		super(context, attrs);

		setLegend(StringUtils.LOCSTR(R.string.ls_1_min_x_1000));

		forceBright = true;

		setShowSecondValue(true);
	}

	public void setGoodRPMAndBestRPMAndMaxRPM(int goodRPM, int bestRPM, int maxRPM) {
		// For small RPMs, scale in 1's instead of 1000's.
		if (maxRPM <= 160) {
			int minimumValue = 0;
			int overAllDividor = 1;

			setMinValueAndMaxValueAndDividor(minimumValue, maxRPM, overAllDividor);
			setLegend(StringUtils.LOCSTR(R.string.ls_1_min));
		}
		else {
			int minimumValue = 0;
			int overAllDividor = 1000;

			setMinValueAndMaxValueAndDividor(minimumValue, maxRPM, overAllDividor);
			setLegend(StringUtils.LOCSTR(R.string.ls_1_min_x_1000));
		}

		clearSegments();
		addSegment(goodRPM, bestRPM, getContext().getResources().getColor(R.color.ColorGreen));
		// The red band runs from bestRPM to the top of the scale, and the green band covers
		// goodRPM to bestRPM.
		addSegment(bestRPM, getEffectiveMax(), getContext().getResources().getColor(R.color.ColorRed));
	}

	public void setRPM1AndGear(int rpm, short gear, final boolean noRPM, final boolean animate) {
		String gearStr = null;
		int targetValue;

		targetValue = noRPM ? 0 : rpm;

		moveHand(targetValue, animate);

		switch (gear) {
		// Gear 0 keeps whatever gear text is already shown and writes "-" only when that text is
		// empty.
		case 0: {
			CharSequence gearSeq = secondValueView.getText();
			if (gearSeq == null || gearSeq.length() == 0)
				gearStr = "-";
			break;
		}
		case -1: {
			// reverse gear
			gearStr = "R";
			break;
		}
		default: {
			// Any other gear shows its number plus an ordinal suffix.
			gearStr = String.valueOf(gear) + StringUtils.ordinalSuffix(gear);
			break;
		}
		}

		if (gearStr != null)
			setSecondValue(gearStr);

	}

}
