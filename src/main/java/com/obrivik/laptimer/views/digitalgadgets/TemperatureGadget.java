/*
 * Temperature readout for TemperatureSettings. Readings and thresholds are tenths of a degree, and
 * 32767 marks an unset value. Each reading is classified as error, warning, low or normal, checked
 * in that order, which picks the background. It is then shown in local units rounded to a whole
 * degree, or as an absolute delta prefixed with Δ.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.utility.Units;

import java.util.Locale;

import com.obrivik.tripmaster.R;
import unnamed.TemperatureSettings;

public class TemperatureGadget extends DigitalGadget implements TemperatureSettings {
    /**
     * 32767 is Short.MAX_VALUE, used both as an unset threshold and as a missing reading.
     */
    private short lowThreshold=32767;
    private short warnThreshold=32767;
    private short errorThreshold=32767;
    public boolean showDelta;

    @Override
    public void setTemperatureThresholds(short lowThreshold, short warnThreshold,short errorThreshold)
    {
        this.lowThreshold=lowThreshold;
        this.warnThreshold=warnThreshold;
        this.errorThreshold=errorThreshold;
        invalidate();
    }

    @Override
    public void setTemperature10(short value,boolean noData,boolean forceFlash)
    {
        Background backgroundValue=Background.NormalBackground;
        String valueString="-";
        if (!noData && value!=32767)
        {
            // Delta mode compares the magnitude, so −60 against a warning threshold of 50 gives a
            // warning.
            int compareValue=showDelta ? Math.abs(value) : value;
            // Thresholds are compared to the raw value before unit conversion. With warning 900
            // and error 1000, a reading of 1050 gives an error.
            if (errorThreshold!=32767 && compareValue>errorThreshold)
                backgroundValue=Background.ErrorBackground;
            else if (warnThreshold!=32767 && compareValue>warnThreshold)
                backgroundValue=Background.WarningBackground;
            else if (lowThreshold!=32767 && compareValue<lowThreshold)
                backgroundValue=Background.LowWarningBackground;
            if (showDelta)
            {
                short   deltaTemperature=  Units.localDeltaTemperatureFromTemperature(value);
                 // %.0f rounds half up, so a delta of 245 tenths shows as "25".
                 valueString=String.format(Locale.getDefault(), "%.0f", Math.abs(deltaTemperature) /  10.0);
            }
            else
            {
                double temperatureC = Units.localTemperatureFromTemperature(value);

                valueString=String.format(Locale.getDefault(), "%.0f", temperatureC / 10.0);
            }
        }


        // A missing reading keeps the normal background and shows "-".
        setBackgroundValue(backgroundValue);
        String unit = Units.TemperatureUnitStr();
        unit = showDelta ? ("\u0394"+unit) : unit;
        setValues(valueString, unit);
    }
    public TemperatureGadget(Context context, AttributeSet set)
    {
        super(context,set);
        TypedArray a=getContext().obtainStyledAttributes(set, R.styleable.TemperatureGadget);
        showDelta=a.getBoolean(0,false);
        a.recycle();
    }

    /**
     * Range settings have no effect on this gadget.
     */
    @Override
    public void setTemperatureRange(int minValue,int maxValue,int dividor)
    {
    }

}
