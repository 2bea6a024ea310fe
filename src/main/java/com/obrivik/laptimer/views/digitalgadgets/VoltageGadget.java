/*
 * Shows a voltage given in hundredths as volts with one decimal place, so 1234 becomes "12.3", or
 * "-" when there is no engine.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Locale;

public class VoltageGadget extends DigitalGadget {

	public VoltageGadget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVoltage100(int voltage, boolean noEngine) {
		setValues(noEngine? "-": String.format(Locale.ENGLISH, "%.1f", (double)voltage/100), "V");
	}

}
