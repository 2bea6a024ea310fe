/*
 * Drives the lap and fix tables through GPX imports and checks the results of lap analysis. Each
 * test starts from a launched main activity, whose globals supply the shared `Laps` and `Fixes`,
 * with the session and track day reset. `importLap` writes a GPX file of fixes one second apart
 * and imports it, and `line` builds its coordinate lists. The tests then split a lap at a
 * start/finish trigger, smooth or snap its fixes, find speed extremes, derive accuracy from HDOP
 * and back, and group laps into sessions and track days.
 */
package com.obrivik.gpslibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the fix-list tools: lap boundaries at the start/finish trigger, Kalman smoothing, snapping to the
 *  reference lap, and the latest session and track day. */
@RunWith(RobolectricTestRunner.class)
public class LapAnalysisTest {

    private Laps laps;
    private Fixes fixes;

    @Before
    public void start() {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        // Both tables come from the globals only after the activity is set up, and the reset keeps
        // laps imported by earlier tests out of the latest session and track day.
        laps = Globals.getLaps();
        fixes = Globals.getFixes();
        laps.resetForSessionOrTrackday();
    }

    /** Imports one lap of fixes 1 s apart from minute `minute` on, at (lat, lon) pairs; returns its index. */
    public static int importLap(int minute, double... latLon) throws Exception {
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?>\n<gpx version=\"1.1\"><trk><trkseg>\n");
        // The fix index becomes the seconds field, so a lap can hold at most 60 fixes; whole hours
        // of `minute` go into the hour after 10, so minute 43 stamps 10:43:ss.
        for (int i = 0; i < latLon.length / 2; i++)
            gpx.append(String.format(Locale.ROOT, "<trkpt lat=\"%.7f\" lon=\"%.7f\"><time>2024-05-01T%02d:%02d:%02dZ</time></trkpt>\n",
                    latLon[2 * i], latLon[2 * i + 1], 10 + minute / 60, minute % 60, i));
        gpx.append("</trkseg></trk></gpx>\n");
        // Every import writes the same cache file and overwrites the previous lap.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lap.gpx");
        try (FileWriter w = new FileWriter(file)) {
            w.write(gpx.toString());
        }
        // A one-element array lets the lambda record whether the import succeeded.
        boolean[] done = new boolean[1];
        GPXImporter importer = new GPXImporter();
        importer.importFile(file.getPath(), succeeded -> done[0] = succeeded);
        importer.releasePeer();
        assertTrue(done[0]);
        // The index assumes the import appended exactly one lap at the end of the table.
        return Globals.getLaps().getOverallNumLapTimes() - 1;
    }

    /** n fixes northwards from 48.0, `step` degrees apart, each off the meridian 11.0 by offsets[i % offsets.length]. */
    public static double[] line(int n, double step, double... offsets) {
        // With n = 3, step 0.001 and offsets {0} this gives (48.000, 11.0), (48.001, 11.0),
        // (48.002, 11.0); several offsets repeat in turn along the line.
        double[] latLon = new double[2 * n];
        for (int i = 0; i < n; i++) {
            latLon[2 * i] = 48.0 + i * step;
            latLon[2 * i + 1] = 11.0 + offsets[i % offsets.length];
        }
        return latLon;
    }

    /**
     * Scans every record in the table and keeps those of the given lap, so the sum is zero for a
     * lap lying exactly on the meridian.
     */
    private double offMeridian(int lap) {
        GPSRecordType r = new GPSRecordType();
        double sum = 0;
        for (long n = 0; n < fixes.getOverallRecords(); n++)
            if (fixes.getRecord(n, r) && r.lapIndex == lap)
                sum += Math.abs(r.gpsFix.pos.longitude - 11.0);
        return sum;
    }

    @Test
    public void recalculatedLapIsSplitAtTheStartFinishTrigger() throws Exception {
        // Five fixes at 48.000 to 48.004, one second apart, give a 4 s lap; `next` is the index
        // the split-off lap should receive.
        int lap = importLap(0, line(5, 0.001, 0));
        int next = laps.getOverallNumLapTimes();
        int track = laps.addTrack("Boundary Ring");
        laps.changeTrackForSessionOrTrackday(lap, track, null);
        boolean[] added = new boolean[] { true };

        // a start/finish trigger far off the path finds no pass: the lap stays as it is
        int trigger = Globals.getPOIs().setManualTriggerOrPOIAtGPSCoord(track, new GPSCoordinateType(47.0, 11.0), (short) 0);
        Globals.getPOIs().setTriggerType(trigger, 1, track);
        laps.recalculateLap(lap, 0, newLap -> added[0] = newLap);
        assertFalse(added[0]);
        assertEquals(next, laps.getOverallNumLapTimes());

        // at the third fix: two laps of 2 s, that fix ends the first and starts the second
        Globals.getPOIs().setPOIPosition(trigger, new GPSCoordinateType(48.002, 11.0));
        laps.recalculateLap(lap, 0, newLap -> added[0] = newLap);
        assertTrue(added[0]);
        assertEquals(next + 1, laps.getOverallNumLapTimes());
        // Times are in hundredths: fixes 0 to 2 and fixes 2 to 4 each span 2 s, and the middle fix
        // belongs to both laps, which is why each holds 3 records.
        assertEquals(200, laps.getLapTimeTime(lap));
        assertEquals(200, laps.getLapTimeTime(lap + 1));
        assertEquals(3, fixes.getNumRecords(lap));
        assertEquals(3, fixes.getNumRecords(lap + 1));
        assertEquals(track, laps.getTrackLapTime(lap + 1));
    }

    @Test
    public void kalmanFilterPullsAnOutlierInTheMoreTheStrongerItIs() throws Exception {
        double[] path = line(30, 0.0001, 0);
        // Index 31 is the longitude of fix 15, so only that fix lies 0.0003 degrees east and `raw`
        // equals 0.0003.
        path[31] += 0.0003;
        int lap = importLap(0, path);
        double raw = offMeridian(lap);
        // The second argument sets the strength of smoothing: 0 pulls the outlier less than 100
        // does, and the last assert shows the returned arrays leave the stored fixes unchanged.
        GPSCoordinateType[] light = fixes.allocKalmanForLap(lap, 0), heavy = fixes.allocKalmanForLap(lap, 100);
        assertEquals(30, heavy.length);
        double weak = light[15].longitude - 11.0, strong = heavy[15].longitude - 11.0;
        assertTrue(weak + " < " + raw, weak < raw);
        assertTrue(strong + " < " + weak / 2, strong < weak / 2);
        assertEquals(raw, offMeridian(lap), 1e-9);

        long distance = fixes.getOverallDistance(lap);
        // Applying the filter writes the smoothed positions into the records; walking 15 steps
        // from the first record reaches fix 15.
        fixes.applyKalmanForLap(lap, 100);
        GPSRecordType r = new GPSRecordType();
        out_long n = new out_long();
        fixes.getFirstRecord(lap, n, r);
        for (int i = 0; i < 15; i++)
            fixes.getNextRecord(lap, n, r);
        assertEquals(heavy[15].longitude, r.gpsFix.pos.longitude, 1e-9);
        // Pulling the outlier back toward the line shortens the zigzag, so the lap distance drops.
        assertTrue(fixes.getOverallDistance(lap) < distance);
    }

    @Test
    public void snappedFixesLieOnTheReferenceLap() throws Exception {
        int reference = importLap(0, line(5, 0.001, 0));
        // Fixes 0.0008 degrees apart alternate their offsets 0.0002, 0.0001 and 0.01 east of the
        // reference line at 11.0.
        int lap = importLap(2, line(6, 0.0008, 0.0002, 0.0001, 0.01));
        int track = laps.addTrack("Snap Ring");
        laps.changeTrackForSessionOrTrackday(reference, track, null);
        // Putting the reference lap on the track also put the second lap on it, which
        // `snapToTrack` relies on.
        assertEquals(track, laps.getTrackLapTime(lap));

        // The first two fixes lie within a few tens of metres of the reference and are moved onto
        // it; 0.01 degrees of longitude at latitude 48 is about 750 m, so the third stays put.
        fixes.snapToTrack(lap);
        GPSRecordType r = new GPSRecordType();
        out_long n = new out_long();
        assertTrue(fixes.getFirstRecord(lap, n, r));
        assertEquals(11.0, r.gpsFix.pos.longitude, 1e-7);
        assertTrue(fixes.getNextRecord(lap, n, r));
        assertEquals(11.0, r.gpsFix.pos.longitude, 1e-7);
        // 750 m off the reference: stays
        assertTrue(fixes.getNextRecord(lap, n, r));
        assertEquals(11.01, r.gpsFix.pos.longitude, 1e-7);
        // Snapping changed only the snapped lap, not the reference.
        assertEquals(11.0, fixes.allocKalmanForLap(reference, 0)[0].longitude, 1e-7);
    }

    @Test
    public void speedExtremesAreTheTopsOfStraightsAndTheBottomsOfCorners() throws Exception {
        int[] steps = { 1, 1, 3, 3, 3, 1, 1, 1, 3, 3 }; // 1/10000 degree a second: 40 and 120 km/h
        double[] latLon = new double[2 * steps.length];
        double lat = 48.0;
        for (int i = 0; i < steps.length; i++) {
            latLon[2 * i] = lat += steps[i] * 0.0001;
            latLon[2 * i + 1] = 11.0;
        }
        int lap = importLap(0, latLon);
        Laps.MinMaxSpeedOccuranceType[] extremes = laps.minMaxSpeeds(false, lap, lap);
        // Speed rises to 120 km/h at fix 2 (2 s, 200 ticks) and drops back to 40 km/h at fix 5
        // (500 ticks); type 1 marks that top and type 2 the bottom after it, with `speed10` in
        // tenths of km/h.
        assertEquals(2, extremes.length);
        assertEquals(1, extremes[0].minMaxType);
        assertEquals(200, extremes[0].ticks);
        assertEquals(1200, extremes[0].speed10, 20);
        assertEquals(2, extremes[1].minMaxType);
        assertEquals(500, extremes[1].ticks);
        assertEquals(lap, extremes[1].lapIndex);
        assertEquals(0, laps.minMaxSpeeds(true, lap, lap).length); // no OBD speed
        assertEquals(0, laps.getMaxBrakePressureI50(lap));
    }

    @Test
    public void accuracyFollowsTheDilutionOfPrecision() throws Exception {
        // 30 × 150 / 100 gives 45; with the flag set the result is halved in integer steps to 22.
        assertEquals(45, Fixes.calcHorizontalAccuracy10FromHDOP100(30, 150, false));
        assertEquals(22, Fixes.calcHorizontalAccuracy10FromHDOP100(30, 150, true));
        int lap = importLap(0, line(3, 0.001, 0));
        GPSRecordType r = new GPSRecordType();
        out_long n = new out_long();
        fixes.getFirstRecord(lap, n, r);
        // The first fix gets an HDOP but keeps its accuracy, while the second gets an accuracy
        // with HDOP 0, so the adjustment has to fill in each missing value from the other.
        r.gpsFix.HDOP100 = 200;
        fixes.changeRecord(n.value, r);
        fixes.getNextRecord(lap, n, r);
        r.gpsFix.HDOP100 = 0;
        r.gpsFix.accuracy10 = 90;
        fixes.changeRecord(n.value, r);

        fixes.adjustAccuracyAndHDOPForLap(lap);
        fixes.getFirstRecord(lap, n, r);
        // The same factor of 30 as above: 30 × 200 / 100 = 60.
        assertEquals(60, r.gpsFix.accuracy10);
        fixes.getNextRecord(lap, n, r);
        // The inverse: 90 × 100 / 30 = 300.
        assertEquals(300, r.gpsFix.HDOP100);
    }

    @Test
    public void latestSessionAndTrackdayStartAtTheirFirstLap() throws Exception {
        int first = importLap(0, line(3, 0.001, 0));
        int second = importLap(3, line(3, 0.001, 0));
        long day = laps.getLapTime(first).dateAndTimeInSeconds;
        // The laps at 10:00 and 10:03 share one session and one track day, both starting at the
        // first lap.
        assertEquals(day, laps.latestSessionSeconds());
        assertEquals(day, laps.latestTrackdaySeconds());

        // 40 minutes later: a new session on the same day
        int third = importLap(43, line(3, 0.001, 0));
        assertEquals(laps.getLapTime(third).dateAndTimeInSeconds, laps.latestSessionSeconds());
        assertEquals(day, laps.latestTrackdaySeconds());
        // The gap of 180 s between the first two imports is what keeps them in the same session.
        assertEquals(day + 180, laps.getLapTime(second).dateAndTimeInSeconds);
    }
}
