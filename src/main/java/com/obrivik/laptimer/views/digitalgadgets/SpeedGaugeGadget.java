/*
 * Analog speed gauge. Its range is reset to 0 up to the vehicle type's maximum local speed on the
 * first call, on force, or when the engine type changes. A tinted segment from 0 to lastSpeed is
 * rebuilt only when lastSpeed changes in its tens, and the hand then moves to the current speed.
 * Local speeds are divided by 10 before reaching the gauge.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

public class SpeedGaugeGadget extends GaugeGadget {
    private boolean initialized;
    private int lastSpeed;
    private boolean humanEngine;

    public void setFromHumanEngineAndSpeedAndMaxSpeed(boolean humanEngine,int speed,int lastSpeed, boolean force,boolean animated)
    {
        if (force || !initialized || humanEngine!=this.humanEngine)
        {
            this.humanEngine=humanEngine;
            initialized=true;
            setMinValueAndMaxValueAndDividor(0, Vehicles.maxLocalSpeed1(this.humanEngine), 1);
        }
        // Compares in steps of 10 raw units: 1234 and 1239 both give 123, so there is no rebuild,
        // while 1240 triggers one. The stored value is the raw lastSpeed.
        if (force || (lastSpeed/10)!=this.lastSpeed/10)
        {
            this.lastSpeed=lastSpeed;
            clearSegments();
            // The segment end uses the same local-unit, divided-by-10 scale as the hand.
            addSegment(0,Units.localSpeedFromSpeed(this.lastSpeed)/10, getContext().getResources().getColor(R.color.ColorTint));
        }
        moveHand(Units.localSpeedFromSpeed(speed)/10,animated);
    }
    public SpeedGaugeGadget(Context context, AttributeSet set)
    {
        super(context,set);
        setHistoryType(FixTypes.GPSRecordDataType.GPSRecordDataGPSSpeed);
        setLegend(StringUtils.LOCSTR(Units.SpeedUnitStr()));
        forceBright=true;
        setShowSecondValue(false);
        initialized=false;

    }

}
