/*
 * Shows a kilocalorie count with a kCal unit, or a dash with no unit.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;

public class CaloriesGadget extends DigitalGadget {
    public CaloriesGadget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCalories(int kcal, boolean unsupported) {
        String value;
        String unit;

        // A count of zero is treated as no data, so 0 kcal shows a dash rather than 0.
        if (unsupported || kcal == 0) {
            value = "-";
            unit = "";
        }
        else {
            value = String.valueOf(kcal);
            unit = "kCal";
        }

        // Set the values
        setValues(value, unit);
    }
}
