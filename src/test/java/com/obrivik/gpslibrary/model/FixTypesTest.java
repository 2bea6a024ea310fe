/*
 * Checks the geometry helpers of FixTypes and the fix types against hand-computed values around an
 * origin at 48° N, 11° E. The tests cover distance, course, projected positions, longitude
 * correction, speed and time conversion, fix quality, acceleration and interpolation between
 * records, all in tenth-based integer units.
 */
package com.obrivik.gpslibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The geo rules of FixTypes: distances in 1/10 m, courses in 1/10 degree, speeds in 1/10 km/h. */
@RunWith(RobolectricTestRunner.class)
public class FixTypesTest {
    private final GPSCoordinateType origin = new GPSCoordinateType(48.0, 11.0);

    @Test
    public void distanceIsTheGreatCircleInDecimetres() {
        // 0.001 degree of latitude is 111.19 m on a sphere of 6371 km
        assertEquals(1111.9, FixTypes.calcDistance10(origin, new GPSCoordinateType(48.001, 11.0)), 0.1);
    }

    @Test
    public void courseRunsClockwiseFromNorth() {
        // Courses in tenths of a degree: due north is 0, due east 900 and due west 2700.
        assertEquals(0.0, FixTypes.calcCourse10(origin, new GPSCoordinateType(48.001, 11.0)), 0.1);
        assertEquals(900.0, FixTypes.calcCourse10(origin, new GPSCoordinateType(48.0, 11.001)), 0.1);
        assertEquals(2700.0, FixTypes.calcCourse10(origin, new GPSCoordinateType(48.0, 10.999)), 0.1);
    }

    @Test
    public void coordinateMovedOnACourseLiesThatFarOnThatCourse() {
        GPSCoordinateType moved = new GPSCoordinateType();
        // Moves 250 m (2500 dm) on course 135° (1350) and writes the result into moved; the
        // asserts measure it back from the origin.
        FixTypes.calcGPSCoord(origin, 2500.0, 1350.0, moved);
        assertEquals(2500.0, FixTypes.calcDistance10(origin, moved), 0.01);
        assertEquals(1350.0, FixTypes.calcCourse10(origin, moved), 0.1);
    }

    @Test
    public void gPositionLiesLeftOfTheCourse() {
        GPSCoordinateType gPos = new GPSCoordinateType();
        // Course 900 is due east, and the 10 comes out as 100 dm; the result lies due north, to
        // the left of an eastward course.
        FixTypes.calcGPos(origin, (short) 900, (short) 10, gPos);
        assertEquals(100.0, FixTypes.calcDistance10(origin, gPos), 0.01);
        assertEquals(0.0, FixTypes.calcCourse10(origin, gPos), 0.1);
    }

    @Test
    public void longitudeCorrectionGrowsWithLatitude() {
        assertEquals(1.0, FixTypes.calcLongitudeCorrection(new GPSCoordinateType(0.0, 5.0)), 1e-9);
        // The factor is 1/cos(latitude): 1 at the equator and 1/0.5 = 2 at 60°.
        assertEquals(2.0, FixTypes.calcLongitudeCorrection(new GPSCoordinateType(60.0, 5.0)), 1e-9);
    }

    @Test
    public void speedAndTimeConvertBothWays() {
        // 100 m in 10 s is 36.0 km/h
        assertEquals(360, FixTypes.calcSpeedForDistanceAndTime(1000, 1000));
        // The inverse: 100 m at 36.0 km/h takes 1000 ticks; a zero time, on the next line, yields
        // speed 0.
        assertEquals(1000, FixTypes.calcTimeForDistanceAndSpeed(1000, 360));
        assertEquals(0, FixTypes.calcSpeedForDistanceAndTime(1000, 0));
    }

    @Test
    public void aResetFixHasNoFixQuality() {
        GPSFixType fix = new GPSFixType();
        fix.positioning = 2;
        fix.satellites = 9;
        // Positioning 2 with 9 satellites rates 3; reset brings the fix back to the rating 1 of a
        // new one.
        assertEquals(3, fix.getQuality());
        fix.reset();
        assertEquals(1, fix.getQuality());
        assertEquals(1, new GPSFixType().getQuality());
    }

    @Test
    public void overallAccelerationIsTheVectorLength() {
        // A 3-4-5 triangle: sqrt(30² + 40²) = 50, and for the fix sqrt(60² + 80²) = 100, with
        // signs making no difference.
        assertEquals(50, FixTypes.overallAcceleration((short) 30, (short) -40));
        AccelerationFixType fix = new AccelerationFixType();
        fix.lateralAcceleration100 = -60;
        fix.linealAcceleration100 = 80;
        assertEquals(100, FixTypes.overallAccelerationFromFix(fix));
    }

    @Test
    public void interpolationTakesTheShortWayRoundTheCourse() {
        GPSRecordType left = new GPSRecordType(), right = new GPSRecordType(), mid = new GPSRecordType();
        left.ticksFromStart100 = 100;
        right.ticksFromStart100 = 300;
        left.gpsFix.direction10 = 3500;
        right.gpsFix.direction10 = 300;
        left.gpsFix.gpsSpeed10 = 1000;
        right.gpsFix.gpsSpeed10 = 2000;
        left.gpsFix.pos = new GPSCoordinateType(48.0, 11.0);
        right.gpsFix.pos = new GPSCoordinateType(48.002, 11.0);
        // 25 of the 200 ticks between the records is 1/8. Course 3500 to 300 crosses north, so the
        // short way is +400, giving 3500 + 50 = 3550 (the long way would give 3100). Speed is 1000
        // + 1000/8 = 1125, and latitude 48 + 0.002/8 = 48.00025.
        FixTypes.interpolateRecord(left, right, mid, 25); // 25 ticks after the left record, as the overlay counts
        assertEquals(3550, mid.gpsFix.direction10);
        assertEquals(1125, mid.gpsFix.gpsSpeed10);
        assertEquals(48.00025, mid.gpsFix.pos.latitude, 1e-9);
        // A record built by interpolation is flagged as such.
        assertTrue(mid.gpsFix.interpolated);
    }
}
