/*
 * Shows the RPM as plain text, with "-" when the value is marked missing or equals 0.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;

public class RPMValueGadget extends DigitalGadget {

	public RPMValueGadget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setRPM1(int rpm, boolean noRPM) {
		String rpmStr;

		if (noRPM || rpm == 0)
			rpmStr = "-";
		else
			rpmStr = Integer.toString(rpm);
		setValues(rpmStr, "rpm");
	}	

}
