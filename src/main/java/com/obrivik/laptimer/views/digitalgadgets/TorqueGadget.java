/*
 * Shows engine torque as a whole number in the local unit. The value is converted, divided by ten
 * and rounded, and "-" is shown when there is no engine or the input is zero.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.utility.Units;

public class TorqueGadget extends DigitalGadget {

	public TorqueGadget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTorque10(int localTorque, boolean noEngine) {
		setValues(noEngine || localTorque == 0? "-": Math.round(Units.localTorqueFromTorque(localTorque) / 10.0) + "", Units.TorqueUnitStr());
	}

}
