/*
 * Shows either the latitude or the longitude of a GPS coordinate, split into a leading letter and
 * the remaining value. A tap toggles the app-wide coordinate display format and redraws the
 * gadget.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.primitives.out_string;
import com.obrivik.tripmaster.R;


public class LatitudeLongitudeGadget extends DigitalGadget {

	private boolean showLatitude;	

	public LatitudeLongitudeGadget(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.LatitudeLongitudeGadget);
		// Attribute index 0 of the styleable chooses latitude. When it is absent, the default
		// false means longitude.
		showLatitude = a.getBoolean(0, false);
		a.recycle();	

		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSettled();
			}
		});
		setDecorationIcon(R.drawable.setting);
	}

	private void onSettled() {
		// Only the shared preference changes here. The shown string is rebuilt in the new format
		// on the next setGPSCoordinate call.
		Globals.getPrefs().changePolarCoordinateDisplayType();
		invalidate();
	}

	public void setGPSCoordinate(GPSCoordinateType gpsCoordinate) {
		if (gpsCoordinate != null && gpsCoordinate.isSet()) {
			String coordinateString;

			if (showLatitude)
				coordinateString = gpsCoordinate.convGPSCoordLatitudeToStr(true);
			else
				coordinateString = gpsCoordinate.convGPSCoordLongitudeToStr(true);

			out_string coordinatePrefix = new out_string();
			out_string coordinateValue = new out_string();
			// The leading letter of the formatted string becomes the first displayed value, and
			// the rest becomes the second.
			StringUtils.splitLeadingLetter(coordinateString, coordinatePrefix, coordinateValue);
			// A null or unset coordinate shows "-" and no second value.
			setValues(coordinatePrefix.value,  coordinateValue.value);
		}
		else
			setValues("-", null);	
	}

}
