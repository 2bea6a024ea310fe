/*
 * Formats a pressure given in hundredths into the user's pressure unit, or shows "-" when the
 * value is not applicable.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.utility.Units;

public class PressureGadget extends DigitalGadget {

	public PressureGadget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setPressure100(short pressure100, short freePressure100, boolean notApplicable) {
		String pressureStr;
		
		if (notApplicable)
			pressureStr = "-";
		else {
			String pStr;
			
			// The freePressure100 argument is passed through unchanged to the unit conversion.
			pStr = Units.PressureToStr(pressure100, freePressure100, false);
			pressureStr = pStr;
		}
		setValues(pressureStr, Units.PressureUnitStr());
	}

}
