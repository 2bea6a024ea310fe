/*
 * Displays a percentage given in tenths, rounded to a whole number. The background warns when the
 * value falls below configured thresholds.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;

public class PercentageGadget extends DigitalGadget {

	private short warningThreshold = 0;
	private short errorThreshold = 0;

	public PercentageGadget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPercentage10NotApplicable(short percentage10, boolean notApplicable) {
		Background newBackground = Background.NormalBackground;
		String valueStr;

		if (notApplicable)
			valueStr = "-";
		else {
			// Tenths are rounded, so 456 shows as "46".
			valueStr = Integer.toString((int)Math.round(percentage10 / 10.0));

			// The error check comes first, so a value below both thresholds gets the error
			// background. With warning at 200 and error at 100, a value of 150 shows a warning and
			// 50 shows an error.
			if (percentage10 < errorThreshold)
				newBackground = Background.ErrorBackground;
			else if (percentage10 < warningThreshold)
				newBackground = Background.WarningBackground;
		}

		setBackgroundValue(newBackground);
		setValues(valueStr, "%");
	}

	public void setPercentage10Thresholds(short warnAt, short errorAt) {
		warningThreshold = warnAt;
		errorThreshold = errorAt;
		setBackgroundValue(Background.NormalBackground);
	}

}
