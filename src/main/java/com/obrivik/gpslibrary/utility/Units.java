/*
 * Heading helpers work in tenths of a degree, with 3600 as a full circle and Short.MIN_VALUE
 * marking an undefined angle. normalizeAngle feeds isAngleBetween, and updateHeadingWithDelta and
 * smoothHeading build on isAngleBetween. The last two take their heading state in out_int holders
 * that they change in place, so smoothHeading can be called once per animation step with the same
 * holders until it returns true. The rest are native unit conversions and formatters plus plain
 * radian and degree helpers.
 */
package com.obrivik.gpslibrary.utility;

import com.obrivik.gpslibrary.primitives.out_boolean;
import com.obrivik.gpslibrary.primitives.out_int;

public class Units {

    /**
     * Return the height as a String without reporting whether it is negative.
     */
    public static String heightToString(int height, boolean withUnit)
    {
        // Passing null as isNeg discards the sign flag that HeightToStr could report.
        return HeightToStr(height, withUnit, null);
    }

    /**
     * Return the height unit String with useLongUnits set to false.
     */
    public static String shortHeightUnitStr()
    {
        // false selects the short form of the unit.
        return HeightUnitStr(false);
    }
	
    /**
     * Return true if heading lies in the range from angle1 to angle2 (in tenths of a degree,
     * wrapping past 3600); false if any of the angles is undefined.
     */
	public static boolean isAngleBetween(int heading, int angle1, int angle2)
	{
        boolean result = false;
        // An undefined angle has to be rejected here, because normalizeAngle returns it unchanged.
        if ((heading != Units.UNDEFINED_HEADING) && (angle1 != Units.UNDEFINED_HEADING) && (angle2 != Units.UNDEFINED_HEADING))
        {
            // Callers pass sums such as newHeading + 1800, so wrapping is needed; for example 4000
            // becomes 400.
            heading = normalizeAngle(heading);
            angle1 = normalizeAngle(angle1);
            angle2 = normalizeAngle(angle2);

            // The range crosses north. For angle1 3500 and angle2 100, headings 50 and 3550 match
            // and 200 does not; both ends are inclusive.
            if (angle2 < angle1)
            {
                result = heading <= angle2 || heading >= angle1;
            }
            else
            {
                // When angle1 equals angle2, only that one heading matches.
                result = heading >= angle1 && heading <= angle2;
            }
        }
        
        return result;
    }
	
	/**
     * Bring the angle into the range 0..3599; an undefined angle is returned unchanged.
     */

    public static int normalizeAngle(int result)
    {
        // Java's % keeps the sign of the dividend, so negative values are first raised by whole
        // turns (-450 becomes 3150), and then % maps values of 3600 or more down (7250 becomes
        // 50).
        if (result != Units.UNDEFINED_HEADING)
        {
            while (result < 0)
                result += 3600;
        
            result %= 3600;
        }
        
        return result;
    }
    
    /**
     * Return true if the heading changed as a result of this call. If correctionHeading is not null
     * and small, it is set to a step of 1 degree in the direction relative to referenceHeading.
     */

    public static boolean updateHeadingWithDelta(out_int heading, int newHeading, int referenceHeading, out_int correctionHeading)
    {
        boolean result = false;

        /* regard the correction as small only if it is at most 1 degree. */
        final int DEGREE_10 = 10;

        // An undefined new heading is treated as 0.
        if (newHeading == Units.UNDEFINED_HEADING)
            newHeading = 0;

        // An unchanged heading returns false and leaves correctionHeading untouched.
        if (newHeading != heading.value)
        {
            result = true;

            heading.value = newHeading;
            // Only a correction of at most 1 degree is replaced. If referenceHeading lies within
            // the half-circle clockwise from the new heading, the step becomes -10, otherwise +10.
            // For example, heading 900 and reference 1200 give -10.
            if (correctionHeading != null && Math.abs(correctionHeading.value) <= DEGREE_10)
            {
                if (Units.isAngleBetween(referenceHeading, heading.value, heading.value + 1800))
                    correctionHeading.value = -DEGREE_10;
                else
                    correctionHeading.value = DEGREE_10;
            }
        }

        return result;
    }

    /**
     * Move heading one animation step towards newHeading.
     * Return true if heading has reached newHeading (or there is no step left to do).
     */
    public static boolean smoothHeading(out_int heading, int newHeading, out_int deltaHeading)
    {
        /** step size in tenths of a degree used when no deltaHeading is given. */
        final int ANIMATED_HEADING_DELTA_RATE = 20;
        /* if the change moves heading not more than 1 degree, then just snap to newHeading value. */
        final int DEGREE_10 = 10;

        boolean result = false;

        // As in updateHeadingWithDelta, an undefined target is treated as 0.
        if (newHeading == Units.UNDEFINED_HEADING)
            newHeading = 0;

        // There are three modes: with no delta holder the heading moves by fixed 20-tenth steps, a
        // zero delta means the animation has finished, and a nonzero delta is applied and then
        // resized.
        if (deltaHeading == null)
        {
            var rateChange = 0;

            // avoid heading animation if the newHeading is unchanged.
            if (heading.value != newHeading)
            {
                // A heading within the half-circle clockwise from the target moves down, otherwise
                // it moves up. For example, heading 1000 and target 900 step to 980. heading.value
                // is not normalized and can leave 0..3599 (10 becomes -10), which isAngleBetween
                // tolerates.
                rateChange = Units.isAngleBetween(heading.value, newHeading, newHeading + 1800) ? -ANIMATED_HEADING_DELTA_RATE : ANIMATED_HEADING_DELTA_RATE;
                heading.value += rateChange;
            }
            // A heading within ±20 of the target snaps to it and finishes. This also finishes at
            // once when heading already equals the target; for example 920 against 900 snaps.
            if (Units.isAngleBetween(heading.value, newHeading - ANIMATED_HEADING_DELTA_RATE, newHeading + ANIMATED_HEADING_DELTA_RATE))
            {
                heading.value = newHeading;
                result = true;
            }
        }
        else if (deltaHeading.value == 0)
        {
            // A zero delta reports completion and leaves the heading unchanged.
            result = true;
        }
        else
        {
            // The step is applied before any check, so the snap below compares the moved heading.
            heading.value += deltaHeading.value;
            // A snap happens only for a step of at most 1 degree that ends within ±1 degree of the
            // target. It zeroes the delta, so neither resize branch below runs.
            if (Math.abs(deltaHeading.value) <= DEGREE_10 && Units.isAngleBetween(heading.value, newHeading - DEGREE_10, newHeading + DEGREE_10))
            {
                heading.value = newHeading;
                deltaHeading.value = 0;
                result = true;
            }

            // A positive step is resized by the heading's position relative to the target, with
            // the first matching range winning: +2 when it is 135 to 180 degrees behind, +4 at 45
            // to 135, +1 within 45, and -6 once it is past the target.
            if (deltaHeading.value > 0)
            {
                if (Units.isAngleBetween(heading.value, newHeading - 1800, newHeading - 1350))
                    deltaHeading.value += 2;
                else if (Units.isAngleBetween(heading.value, newHeading - 1350, newHeading - 450))
                    deltaHeading.value += 4;
                else if (Units.isAngleBetween(heading.value, newHeading - 450, newHeading))
                    deltaHeading.value += 1;
                else if (Units.isAngleBetween(heading.value, newHeading, newHeading + 1800))
                {
                    deltaHeading.value -= 6;
                    // Zero would read as finished on the next call, so the step skips over it to
                    // -6 and reverses direction.
                    if (deltaHeading.value == 0)
                        deltaHeading.value -= 6;
                }
            }
            else if (deltaHeading.value < 0)
            {
                // This mirrors the positive case for a negative step, with the ranges measured on
                // the other side of the target.
                if (Units.isAngleBetween(heading.value, newHeading + 1350, newHeading + 1800))
                    deltaHeading.value -= 2;
                else if (Units.isAngleBetween(heading.value, newHeading + 450, newHeading + 1350))
                    deltaHeading.value -= 4;
                else if (Units.isAngleBetween(heading.value, newHeading, newHeading + 450))
                    deltaHeading.value -=1;
                else if (Units.isAngleBetween(heading.value, newHeading - 1800, newHeading))
                {
                    // As in the positive case, zero is skipped so the reversed step does not stop
                    // the animation early.
                    deltaHeading.value += 6;
                    if (deltaHeading.value == 0)
                        deltaHeading.value += 6;
                }
            }
        }

        return result;
    }

    /**
	* Angle value that indicates the value is undefined. */
    private static final int UNDEFINED_HEADING = Short.MIN_VALUE;
	
	/**
	 * These conversions and formatters are implemented natively; heightToString and
	 * shortHeightUnitStr above delegate to HeightToStr and HeightUnitStr from this group.
	 */
	public static native String TemperatureUnitStr();
	public static native short temperatureFromF(short fahrenheit);
	public static native short localDeltaTemperatureFromTemperature(short fahrenheit);
	public static native short localTemperatureFromTemperature(short temp);
	
	public static native String SpeedUnitStr();
	public static native int localSpeedFromSpeed(int velocity);
	public static native double DistanceToKmMi(long distance);
	public static native double DistanceToMi(long distance);
	public static native long KmMiToDistance(double kmmi);
	public static native int speedFromLocalSpeed(int localSpeed);
    public static native double SpeedToKmhMph(int velo);

	public static native boolean UseMetricUnits();
	
	public static native long DmBaseToUnitBase(long distance);
	public static native int FtToHeight(double in);
	public static native double HeightToMFt(int height);
	public static native String DistanceToStrKmMi(long distance, boolean withUnit, boolean useLongUnits);
	public static native String DistanceToNMi(long distance, boolean withUnit, int precision);
	public static native String SpeedToStr(int localSpeed, boolean withUnit, boolean useLongUnits);
	public static native String HeightToStr(int height, boolean withUnit, out_boolean isNeg);
	public static native String HeightUnitStr(boolean useLongUnits);
	public static native String DistanceUnitStr();
	public static native String NauticDistanceUnitStr();
	public static native String SpeedToNauticStr(int decimeterPerSecond, boolean withUnit);
	public static native String NauticSpeedUnitStr();
	public static native String AccelerationToStr(short cms2);
	public static native short roundAcceleration(short accel);
	public static native String WeightUnitStr();
	public static native int localWeightFromWeight(int kg);
	public static native int weightFromLocalWeight(int localWeight);
	public static native String VolumeUnitStr();
	public static native String ConsumptionUnitStr();
	public static native int localVolumeFromVolume(int litres);
	public static native int mpg10FromVolumePer100km(int volumePer100km);
	public static native int speedFromMPHSpeed(int mphSpeed);
	public static native int volumeFromLocalVolume(int localVolume);
	public static native int localTorqueFromTorque(int newtonMeters);
	public static native String TorqueUnitStr();
	public static native int torqueFromLocalTorque(int localTorque);
	public static native String PowerUnitStr();
	public static native int localPowerFromPower(int kW);
	public static native int powerFromLocalPower(int localPower);
	public static native double PowerToPSHPKW(short kW);
	public static native String SmallSizeUnitStr();
	public static native int localSmallSizeFromSmallSize(int mm);
	public static native int smallSizeFromLocalSmallSize(int mm);
	public static native int localSmallSizeFraction();
	public static native String SmallAreaUnitStr();
	public static native int localSmallAreaFromSmallArea(int smallAreaFractionInt);
	public static native int smallAreaFromLocalSmallArea(int localSmallAreaFractionInt);
	public static native int localSmallAreaFraction();
	public static native String PressureUnitStr();
	public static native int localPressureFraction();
	public static native int Battery100FromLithiumVoltage100(int voltage100);
	public static native int Voltage100FromLithiumBattery100(int Battery100);
	public static native String SmallAreaToSqMFtStr	(int smallArea);
	public static native String SmallSizeToStr(int smallSizeValue, int precision);
	public static native String PressureToStr(short valueAsDelta, short BaseUnitsPerStep, boolean withUnit);
	public static native String AtmosphericPressureUnitStr();
	public static native String AtmosphericPressureToStr(int pressureBaseUnits, boolean withUnit);
	public static native String LimitDistanceStr(String distanceStr, int limitInFeet);
	
	public static native String BytesNumberToString(long toBoxedString);
	
	
	
	/**
	 * Negative input is raised by whole turns into [0, 2π), so -π/2 becomes 3π/2. Larger input is
	 * lowered until it is at most 2π, so 7.0 becomes about 0.717. Values from 0 to 2π inclusive
	 * are returned unchanged.
	 */
	public static double wrapRadians(double radians)
    {
        var result = radians;

        if (result < 0.0)
            while (result < 0.0)
                result += 2.0 * Math.PI;
        else
            while (result > 2.0 * Math.PI)
                result -= 2.0 * Math.PI;

        return result;
    }


    /// <summary>
    /// Convenience method to convert radians to degrees.
    /// </summary>
    /// <param name="radians">Radians.</param>
    /// <return>Degrees.</return>
    public static double radiansToDegrees(double radians)
    {
        // For example, π gives 180.0.
        return radians * 180.0 / Math.PI;
    }

    /**
     * Convenience method to convert degrees to radians.
     * @param  degrees Degrees.
     * @return   Radians.
     */
    public static double degreesToRadians(double degrees)
    {
        // For example, 90 gives π/2.
        return degrees * Math.PI / 180.0;
    }

    /**
     * Multiply d by the constant 1111896.
     */
    public static double scaleByConstant(double d)
    {
        return d * 1111896;
    }

    public static double inverseScale(double ms2)
    {
        // This equals ms2 / 1111896, the inverse of scaleByConstant; for example 1111896 gives
        // 1.0. For ms2 = 0, 1/0 gives Infinity, and 1/Infinity gives 0.0.
        return 1 / (scaleByConstant(1 / ms2));
    }
}
