/*
 * Shows e-bike power on a gauge whose hand marks the total power in local units. Beneath the hand,
 * colored segments split that total into the human share, drawn as a tint, and the remaining
 * share, colored by the support level. setMaxPower1000 sets the scale. The power setter stores the
 * human fraction and support level before moving the hand. onValueChanged rebuilds the segments
 * from a hand angle, and onSettled derives that angle from the current value so the same code
 * runs. An optional second value shows the battery charge.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

import java.util.Locale;

public class EBikePowerGaugeGadget extends GaugeGadget
{
    private boolean showBatteryLevel;

    // fraction of human power (of the total power)
    private float powerRatio;
    /**
     * Chooses the color of the non-human segment: 0 and 1 give green, 2 gives yellow, and any
     * other level gives red.
     */
    private int supportLevel;

    public EBikePowerGaugeGadget(final Context ctx, final AttributeSet attrs)
    {
        super(ctx, attrs);

        forceBright = true;

        setShowSecondValue(false);

        setLegend("100 W");

        // Starts hidden to match setShowSecondValue(false) above, so the first
        // setShowBatteryLevel(true) counts as a change.
        showBatteryLevel = false;
    }


    // redraws the segments for the current value
    @Override
    public void onSettled()
    {
        // Maps the value range linearly onto the arc, the inverse of the mapping in
        // onValueChanged. For example, with a range of 0 to 1100, an arc start of 1350 and a sweep
        // of 2700, the value 550 gives the angle 1350 + 550 * 2700 / 1100 = 2700.
        final int angle = Math.round(this.getArcStart() + (currentValue - effectiveMin) * getArcSweep() / (effectiveMax - effectiveMin));
        onValueChanged(angle);
    }


    /**
     * @param angle hand angle in 0.1 degrees
     */
    @Override
    public void onValueChanged(int angle)
    {
        if (Tracing.isClassEnabled(41))
            Tracing.TRACE(41, 0, String.format(Locale.ENGLISH, "call to EBikePowerGaugeGadget::handAnimatedToAngle (%.1f\u00b0)", (float)angle/10));

        // Turns the angle back into a value; in the example above, 2700 gives 0 + 1100 * (2700 -
        // 1350) / 2700 = 550.
        int pos = Math.round((float)effectiveMin + (float)(effectiveMax - effectiveMin) * (float)(angle - getArcStart()) / getArcSweep());

        // rebuild the colored segments
        clearSegments();

        // The human share ends at the fraction of the hand position. With powerRatio 0.25 and pos
        // 400, xs is 100, giving a tint segment from 0 to 100 and a support-colored segment from
        // 100 to 400.
        int xs = Math.round(powerRatio * (float)pos);

        if (Tracing.isClassEnabled(41))
            Tracing.TRACE(41, 4, String.format(Locale.ENGLISH, "segments mapped to 0 .. %.1f kW .. %.1f kW", (float)xs/10, (float)pos/10));

        // the human share is drawn as a tint
        if (xs > 0)
            addSegment(0, xs, getContext().getResources().getColor(R.color.ColorTint));

        // When the human share reaches the hand position, for example with zero motor power and a
        // ratio of 1, no support segment is added.
        if (xs < pos)
        {
            // the remaining share is colored by the support level
            switch(supportLevel)
            {
                case 2:  addSegment(xs, pos, getContext().getResources().getColor(R.color.ColorYellow)); break;
                case 1:  
                case 0: addSegment(xs, pos, getContext().getResources().getColor(R.color.ColorGreen));  break;

                default: addSegment(xs, pos, getContext().getResources().getColor(R.color.ColorRed));    break;
            }
        }

        if (Tracing.isClassEnabled(41))
            Tracing.TRACE(41, 1, "EBikePowerGaugeGadget::handAnimatedToAngle () returns");
    }


    public void setShowBatteryLevel(final boolean value)
    {
        // Acts only on a real change, and resets the second value to "-" until the next power
        // update supplies a battery level.
        if (value != showBatteryLevel)
        {
            showBatteryLevel = value;
            setShowSecondValue(showBatteryLevel);
            setSecondValue("-");
        }
    }


    public void setMaxPower1000(long maxPower1000)
    {
        // Converts to local units first, then adds 10% headroom; a local maximum of 500 gives a
        // scale end of 550.
        maxPower1000 = Units.localPowerFromPower((int)maxPower1000);
        int maxValue = Math.round((float)maxPower1000 * 1.1f); // and a tad more: 110%
        setMinValueAndMaxValueAndDividor(0,maxValue,100);
    }


    /**
     * @param batteryChargeLevel in percent
     */
    public void setPower1000AndHumanPower1000AndBatteryLevelWithSupportLevel(long power1000, int humanPower1000, int batteryChargeLevel, int supportLevel, final boolean notApplicable, final boolean animate)
    {
        if (Tracing.isClassEnabled(41))
            Tracing.TRACE(41, 0, String.format(Locale.ENGLISH, "call to EBikePowerGaugeGadget::setPower10 (power10: %.2f kW, humanPower10: %.2f kW, ., ., ., .)", (float)power1000/1000, (float)humanPower1000/1000));

        // From here on power1000 is the sum of both inputs; the ratio and the hand position both
        // refer to this total.
        power1000 += humanPower1000;

        // A value that does not apply zeroes the total, so the ratio becomes 0, the hand goes to 0
        // and the battery shows "-".
        if (notApplicable)
        {
            power1000 = 0;
            batteryChargeLevel = 0;
        }

        // the fraction always refers to the total power
        powerRatio = power1000 != 0 ? (float)humanPower1000 / (float)power1000 : 0f;

        // The ratio and support level are stored before moveHand because onValueChanged reads both
        // when it rebuilds the segments.
        this.supportLevel = supportLevel;

        moveHand(Units.localPowerFromPower((int)power1000), animate);
        // A charge level of 0 is shown as "-" just like a value that does not apply.
        if (showBatteryLevel)
            setSecondValue(notApplicable || batteryChargeLevel == 0 ? "-" : String.valueOf(batteryChargeLevel) + "%");

        if (Tracing.isClassEnabled(41))
            Tracing.TRACE(41, 1, "EBikePowerGaugeGadget::setPower10 () returns");
    }
}
