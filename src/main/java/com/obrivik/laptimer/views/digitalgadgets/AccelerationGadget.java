/*
 * Shows an acceleration magnitude as text, with the unit "g" passed to setValues separately. It
 * shows "-" when the caller passes na, or when the global sensor calibration status is 3 or lower.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.utility.Units;

public class AccelerationGadget extends DigitalGadget
{
	public AccelerationGadget(Context context, AttributeSet atts)
	{
		super(context, atts);
	}

	public void setAccelerationNotApplicable(short magnitude, boolean na)
	{
		boolean localNA = na;
		if ( Globals.getFixes().getSensors().getCalibrationStatus() <= 3 )
		{
			// Cant' say anything until we are calibrated!
			localNA = true;
			setBackgroundValue(Background.NormalBackground);
		}
		String value;
		if ( localNA )
		{
			value = "-";
		}
		else
		{
			value = Units.AccelerationToStr(magnitude);
			// Drops a trailing " g" from the formatted string because setValues already supplies
			// the unit.
			int len = value.length()-2;
			if ( value.substring(len).equals(" g") )
				value = value.substring(0,len);
		}
		setValues(value, "g");
	}
}
