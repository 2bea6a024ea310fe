package com.obrivik.gpslibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.sensors.InternalNMEAGPSSensor;
import com.obrivik.gpslibrary.sensors.Sensor;
import com.obrivik.gpslibrary.sensors.SensorsManager;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Lap timing: the app's sensor manager, started by the library, lists the internal GPS, and its fixes time laps at a track's triggers. */
@RunWith(RobolectricTestRunner.class)
public class LapTimingTest {

    private static final double LINE_LAT = 48.0, LINE_LON = 11.0;

    /** One lap of a rectangle, a fix a second: north across the start/finish line (crossed 5 s in), east past the intermediate (15 s in), south, west. */
    private static List<double[]> lap() {
        List<double[]> path = new ArrayList<double[]>();
        for (int i = 0; i < 10; i++)
            path.add(new double[] {47.9990 + 0.0002 * i, LINE_LON});
        for (int i = 0; i < 10; i++)
            path.add(new double[] {48.0010, LINE_LON + 0.0003 * i});
        for (int i = 0; i < 10; i++)
            path.add(new double[] {48.0010 - 0.0002 * i, LINE_LON + 0.0030});
        for (int i = 0; i < 10; i++)
            path.add(new double[] {47.9990, LINE_LON + 0.0030 - 0.0003 * i});
        return path;
    }

    @Test
    public void fixesCrossingTheStartFinishTwiceMakeALapWithItsIntermediate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();

        // the library made the sensor manager at its start; its list holds the internal GPS
        SensorsManager manager = SensorsManager.getInstance();
        assertNotNull(manager);
        Sensors sensors = Globals.getFixes().getSensors();
        Sensor internal = null;
        for (Object s : manager.registeredSensors)
            if (s instanceof InternalNMEAGPSSensor)
                internal = (Sensor) s;
        int gps = -1;
        for (int i = 0; i < sensors.getNumSensors(); i++)
            if (sensors.getSensorType(i) == 1 && sensors.getSensorName(i).equals(internal.nameForSensorType(1)))
                gps = i;
        assertTrue("internal GPS listed", gps >= 0);
        assertEquals(internal.connected(), sensors.getSensorConnected(gps));

        // a track with its start/finish line and one intermediate
        File set = new File(PoorMansPalmOS.DmDesktopTmpDir(), "Ring.hpoil");
        FileWriter w = new FileWriter(set);
        w.write("<?xml version=\"1.0\"?>\n<poiset version=\"1\">\n <track name=\"Ring\" trackID=\"0\" certificate=\"0\"/>\n"
                + " <poi lat=\"48.0\" lon=\"11.0\" triggerType=\"1\" description=\"Start/Finish\"/>\n"
                + " <poi lat=\"48.0010\" lon=\"11.0015\" triggerType=\"4\" description=\"Split\"/>\n</poiset>\n");
        w.close();
        final int[] track = {0};
        POISetImporter importer = new POISetImporter();
        importer.importFile(set.getPath(), true, (ok, index) -> track[0] = index);
        importer.releasePeer();
        Laps laps = Globals.getLaps();
        int lapsBefore = laps.getOverallNumLapTimes();

        // two rounds and the line once more, through Android's location service
        List<double[]> path = new ArrayList<double[]>(lap());
        path.addAll(lap());
        path.addAll(lap().subList(0, 7));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long start = System.currentTimeMillis() / 1000 * 1000;
        for (int i = 0; i < path.size(); i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(path.get(i)[0]);
            l.setLongitude(path.get(i)[1]);
            l.setAccuracy(3);
            l.setSpeed(22);
            l.setTime(start + i * 1000L);
            shadowOf(locationManager).simulateLocation(l);
            // the app's 20 ms processing loop takes the fixes
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }

        assertEquals(lapsBefore + 2, laps.getOverallNumLapTimes());
        for (int lap = lapsBefore; lap < lapsBefore + 2; lap++) {
            Laps.LapTimeType time = laps.getLapTime(lap);
            assertEquals(4000, time.lapTime100);
            assertEquals(1, time.intermediateTimes.numIntermediates);
            assertEquals(1000, time.intermediateTimes.intermediateTime100[0]);
            assertEquals(track[0], laps.getTrackLapTime(lap));
            assertTrue(time.overallDistance10 > 8000 && time.overallDistance10 < 9500);
        }
    }
}
