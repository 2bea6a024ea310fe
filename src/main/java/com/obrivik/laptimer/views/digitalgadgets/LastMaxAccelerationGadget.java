/*
 * A display gadget for forward acceleration whose background color reflects how high the value is.
 * Tapping it starts a fresh standstill calibration, but only under one calibration method.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.tripmaster.R;

import unnamed.MotionCalibration;

public class LastMaxAccelerationGadget extends AccelerationGadget {

	public LastMaxAccelerationGadget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Nothing happens on tap unless the calibration method equals 5. The calibration
				// is reset before the standstill calibration starts.
				if (MotionCalibration.getInstance().getCalibrationMethod() == 5) {
					Dialog.show(9021);
					Globals.getFixes().getSensors().calibrateReset(false);
					Globals.getFixes().getSensors().calibrateStandstill(true);
				}
			}
		});
		setDecorationIcon(R.drawable.setting);
	}

	@Override
	public void setAccelerationNotApplicable(short accelerationFront,
			boolean notApplicable) {
		Background newBackground;

		// Thresholds are inclusive. A value at or below the first preference constant stays
		// normal, and one at or below the second turns yellow. Anything higher turns red. A
		// not-applicable reading always gets the normal background.
		if (notApplicable)
			newBackground = Background.NormalBackground;
		else
			if (accelerationFront <= Globals.getPrefs().CONSTVALUE(12))
				newBackground = Background.NormalBackground;
			else if (accelerationFront <= Globals.getPrefs().CONSTVALUE(13))
				newBackground = Background.YellowBackground;
			else
				newBackground = Background.RedBackground;

		// The background is set before the superclass handles the value.
		setBackgroundValue(newBackground);
		super.setAccelerationNotApplicable(accelerationFront, notApplicable);
	}

}
