/*
 * Shows the current gear as text: "-" when there is no value or the gear is 0, "R" for -1, and
 * otherwise the number with StringUtils.ordinalSuffix of it as the unit.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.StringUtils;

public class GearGadget extends DigitalGadget {

    // --- construction

    public GearGadget(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    // --- getters/setters

    public void setGear(short gear, boolean noValue)
    {
        if (noValue || gear == 0) {
            this.setValues("-", "");
        } else {
            String value = null;
            String unit = "";

            switch (gear) {
                case -1:
                    value = "R";
                    break;

                case 0:
                    if (this.value == null || this.value.length() == 0) {
                        this.setValues("-", "");
                    }

                    value = null;
                    break;

                // For gear 3 the value is "3" and the unit is ordinalSuffix(3). Other negative
                // gears also take this path.
                default:
                    value = String.valueOf(gear);
                    unit = StringUtils.ordinalSuffix(gear);
                    break;
            } // end of switch (gear)

            if (value != null) {
                this.setValues(value, unit);
            }
        } // end of else
    } // end of setGear ()
} // end of GearGadget class
