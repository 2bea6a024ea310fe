/*
 * Shows a power value converted to the user's unit and rounded to whole units. A zero or
 * not-applicable value shows "-".
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.utility.Units;

public class PowerGadget extends DigitalGadget {

	public PowerGadget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPower10(final int powerInDezihp, boolean notApplicable ) {
		String powerString = "-";
		if (!notApplicable && powerInDezihp != 0) {
			long power;

			power = Units.localPowerFromPower((short)powerInDezihp);
			// The converted value is in tenths, so dividing by 10 and rounding turns 1235 into
			// 124.
			power = Math.round(power/10.0);
			powerString = ((Long)power).toString();
		}

		setValues(powerString, Units.PowerUnitStr());
	}

}
