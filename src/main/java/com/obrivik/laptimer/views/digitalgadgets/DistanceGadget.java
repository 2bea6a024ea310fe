/*
 * Shows a distance or height as a text value plus a unit in a digital gadget. The constructor
 * reads a styled integer that picks one of five display modes, plus a flag that limits digits.
 * setDistanceNotApplicable formats the raw distance with the Units helpers for that mode and
 * passes the value and unit to setValues.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.primitives.out_boolean;
import com.obrivik.gpslibrary.utility.Units;

import com.obrivik.tripmaster.R;

public class DistanceGadget extends DigitalGadget
{
    /**
     * Set once in the constructor from the styled attribute; it selects the formatting branch and
     * the "h" unit prefix in setDistanceNotApplicable.
     */
    private DistanceType distanceType;
    private boolean limitDigits;

    enum DistanceType {
        SmallDistanceType,
        LongDistanceType,
        NauticDistanceType,
        LongNauticDistanceType,
        HeightMadeGoodType,
    }

    /**
     * Passed to Units.HeightToStr as an in/out flag; its value after the call picks the unit
     * string through Units.HeightUnitStr.
     */
    private out_boolean unitFlag = new out_boolean(true);

    public DistanceGadget(final Context ctx, final AttributeSet attrs)
    {
        super(ctx, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DistanceGadget);
        // Attribute index 0 maps 1 to 4 to the matching types; 0, a missing attribute or any other
        // number falls back to SmallDistanceType.
        int typ = a.getInteger(0, 0);
        switch (typ) {
            case 1:  distanceType = DistanceType.LongDistanceType;        break;
            case 2:  distanceType = DistanceType.NauticDistanceType;      break;
            case 3:  distanceType = DistanceType.LongNauticDistanceType;  break;
            case 4:  distanceType = DistanceType.HeightMadeGoodType;      break;
            default: distanceType = DistanceType.SmallDistanceType;       break;
        }

        // Only LongDistanceType reads this flag, passing the km/mi string through
        // Units.LimitDistanceStr with a limit of 4.
        limitDigits = a.getBoolean(1, false);

        a.recycle();
    }

    public void setDistanceNotApplicable(long distance, boolean notApplicable)
    {
        String v=null;
        String unit;

        // A value that does not apply shows "-" with an empty unit, whatever the type.
        if (notApplicable)
        {
            v = "-";
            unit = null;
        }
        else switch(distanceType)
        {
            case SmallDistanceType:
            case HeightMadeGoodType:
                // The flag is a shared field, so it is set back to true before each call rather
                // than keeping the previous call's result.
                unitFlag.value = true;
                v = Units.HeightToStr((int)distance, false, unitFlag);
                unit = Units.HeightUnitStr(unitFlag.value);
                break;

            case LongDistanceType:
                v = Units.DistanceToStrKmMi(distance,false,true);
                if (limitDigits)
                    v = Units.LimitDistanceStr(v,4);
                unit = Units.DistanceUnitStr();
                break;

            case NauticDistanceType:
            case LongNauticDistanceType:
                v = Units.DistanceToNMi(distance, false, 4);

                // Only NauticDistanceType shrinks the text; LongNauticDistanceType keeps 4
                // decimals. The loop reformats with 3, 2, 1 and then 0 decimals while the string
                // is longer than 4 characters, and stops at 0 decimals even if it is still too
                // long.
                if (distanceType == DistanceType.NauticDistanceType)
                {
                    // reduce the decimals until the value fits into 4 characters
                    for (int i=4; i>0 && v.length() > 4; )
                        v = Units.DistanceToNMi(distance, false, --i);
                }

                unit = Units.NauticDistanceUnitStr();
                break;

            default:
                unit = null;
                break;
        }

        // Height made good gets an "h" before its unit, and a null unit becomes "", so setValues
        // always receives a non-null unit.
        if (unit != null)
        {
            if (distanceType == DistanceType.HeightMadeGoodType)
                unit = "h"+unit;
        }
        else
        {
            unit = "";
        }

        setValues(v, unit);
    }
}
