/*
 * Shows a volume in tenths, converted to the local unit, with one decimal place, so a local value
 * of 125 becomes "12.5". Local values of 0xffff or above 999 show "INF", and "-" is shown when
 * there is no engine.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.utility.Units;

import java.util.Locale;

public class VolumeGadget extends DigitalGadget {

	public VolumeGadget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVolume10(int volume, boolean noEngine) {
		int localVolume = Units.localVolumeFromVolume(volume);
		setValues(noEngine? "-": localVolume != 0xffff && localVolume <= 999? String.format(Locale.ENGLISH, "%.1f", (double)localVolume/10): "INF", Units.VolumeUnitStr());
	}

}
