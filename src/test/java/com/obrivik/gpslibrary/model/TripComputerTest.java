package com.obrivik.gpslibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the live fixes add up to: the trip computer's moving and standing split, the speed extremes, the top speed of the last seconds, navigation's remaining way. */
@RunWith(RobolectricTestRunner.class)
public class TripComputerTest {

    private long second = Timer.palmSecondsFromMillis(System.currentTimeMillis());
    private double latitude = 48.0;

    /** The next fix a second later, the way driven at kmh in that second north of the last. */
    private void drive(int kmh) {
        latitude += kmh / 3.6 / 111195.0;
        GPSFixType fix = new GPSFixType();
        fix.recSeconds = ++second;
        fix.pos = new GPSCoordinateType(latitude, 11.0);
        fix.positioning = 2;
        fix.gpsSpeed10 = kmh * 10;
        Globals.getFixes().getSensors().queueFix(1, Timer.CurrentTicks(), fix);
    }

    @Test
    public void fixesAddUpToTripSpeedsAndNavigation() {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        Fixes fixes = Globals.getFixes();
        drive(50);
        fixes.resetTC(false);
        for (int kmh : new int[] {50, 100, 60, 40, 80})
            drive(kmh);

        // the straight's 100 km/h 3 s ago, the curve's 40 km/h 1 s ago; the top of the last 2 s and 3 s
        out_int age = new out_int();
        assertEquals(1000, fixes.getLastMaxSpeed(age));
        assertEquals(3, age.value);
        assertEquals(400, fixes.getLastMinSpeed(age));
        assertEquals(1, age.value);
        assertEquals(800, fixes.getMaxSpeedInLastSeconds(2));
        assertEquals(1000, fixes.getMaxSpeedInLastSeconds(3));
        assertEquals(2, fixes.getSpeedType());

        // four seconds moving (the first fix only starts the trip), three standing
        for (int i = 0; i < 3; i++)
            drive(0);
        assertEquals(400, fixes.getTCTimeMoving(false));
        assertEquals(300, fixes.getTCTimeNotMoving(false));
        assertEquals(700, fixes.getTCTime(false));
        assertFalse(fixes.getTCCurrentlyMoving(false));
        assertEquals(2800 / 3.6, fixes.getTCDistance(false), 2);
        assertEquals(700, fixes.getTCAverageSpeedMoving(false));
        assertEquals(400, fixes.getTCAverageSpeed(false));
        long continuous = fixes.getTCDistance(true);
        assertTrue(continuous > fixes.getTCDistance(false));

        // a reset starts the trip anew; the continuous one goes on
        fixes.resetTC(false);
        drive(36);
        drive(36);
        assertEquals(100, fixes.getTCTime(false));
        assertEquals(100, fixes.getTCDistance(false), 1);
        assertTrue(fixes.getTCCurrentlyMoving(false));
        assertEquals(continuous + 200, fixes.getTCDistance(true), 1);

        // navigation to a point 1 km north: its distance and course, then stopped
        fixes.setNavigationPos(new GPSCoordinateType(latitude + 1000 / 111195.0, 11.0));
        assertTrue(fixes.startNavigation(null));
        assertEquals(1, fixes.getNavigationStatus());
        assertEquals(10000, fixes.getRemainingNavigationDistance(), 20);
        assertEquals(0, fixes.getRemainingCourse());
        long seconds = fixes.getSecondsToArrival();
        assertTrue(String.valueOf(seconds), seconds > 0);
        assertEquals(com.obrivik.gpslibrary.palmos.PoorMansPalmOS.TimGetSeconds() + seconds, fixes.getEstimatedTimeOfArrival(), 2);
        fixes.stopNavigation();
        assertEquals(0, fixes.getNavigationStatus());
        assertEquals(0, fixes.getRemainingNavigationDistance());
        assertTrue(fixes.getNavigationPos(null));
    }
}
