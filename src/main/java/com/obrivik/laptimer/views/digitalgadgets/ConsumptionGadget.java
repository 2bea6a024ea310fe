package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.utility.Units;

import java.util.Locale;

public class ConsumptionGadget extends DigitalGadget {

    public ConsumptionGadget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Format the volume at current consumption
     * as MPG or L/100km, possibly as INF.
     * @param volume10Per100km volume/100km in 0.1 units
     * @param unsupported      true to show a dash instead of a value
     */
    public void setVolume10Per100kmNotApplicable(int volume10Per100km, boolean unsupported) {
        String value = null;

        if (unsupported) {
            value = "-";
        }
        else {
            if (Units.UseMetricUnits()) {
                // 65535 or anything above 999 (99.9 per 100 km) is out of range. It shows as INF
                // in metric units and as 0 MPG otherwise.
                if (volume10Per100km == 65535 || volume10Per100km > 999) {
                    value = "INF";
                }
            } else {
                if (volume10Per100km == 65535 || volume10Per100km > 999) {
                    value = "0";
                } else {
                    //convert to MPG
                    volume10Per100km = Units.mpg10FromVolumePer100km(volume10Per100km);
                }
            }
        }

        // If the value is still null, format it as a floating point
        // number with one decimal digit.
        if (value == null) {
            // For example, 57 tenths is shown as "5.7".
            value = String.format(Locale.ENGLISH, "%.1f", (double) volume10Per100km / 10);
        }

        // Set the values
        setValues(value, Units.ConsumptionUnitStr());
    }
}
