package com.obrivik.gpslibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.sensors.InternalNMEAGPSSensor;
import com.obrivik.gpslibrary.sensors.Sensor;
import com.obrivik.gpslibrary.sensors.SensorsManager;
import com.obrivik.laptimer.activities.LapTimerApplication;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.laptimer.activities.SensorListActivity;
import com.obrivik.laptimer.activities.sportchrono.LiveScreensTest;
import com.obrivik.laptimer.views.cells.SensorCell;
import com.obrivik.tripmaster.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ChronoController;

/** Lap timing: the app's sensor manager, started by the library, lists the internal GPS, and its fixes time laps at a track's triggers. */
@RunWith(RobolectricTestRunner.class)
public class LapTimingTest {

    private static final double LINE_LON = 11.0;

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
    public void theInternalGPSIsListedAndItsFixesTimeLapsAtTheTrackTriggers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();

        // the library made the sensor manager at its start; its list holds the internal GPS
        SensorsManager manager = SensorsManager.getInstance();
        assertNotNull(manager);
        Sensor internal = null;
        for (Object s : manager.registeredSensors)
            if (s instanceof InternalNMEAGPSSensor)
                internal = (Sensor) s;
        assertTrue(internal.connected());
        SensorListActivity list = Robolectric.buildActivity(SensorListActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        boolean listed = false;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (row instanceof SensorCell) {
                String title = ((TextView) row.findViewById(R.id.titleLabel)).getText().toString();
                String status = ((TextView) row.findViewById(R.id.subtitleLabel)).getText().toString();
                listed |= title.equals(internal.nameForSensorType(1)) && status.equals(internal.sensorStatusWithModeAndSensorType(0, 1));
            }
        }
        assertTrue("internal GPS listed", listed);

        // a track with its start/finish line and one intermediate
        int track = LiveScreensTest.importTrack();
        Laps laps = Globals.getLaps();
        int lapsBefore = laps.getOverallNumLapTimes();

        // two rounds and a third past its intermediate, through Android's location service
        List<double[]> path = new ArrayList<double[]>(lap());
        path.addAll(lap());
        path.addAll(lap().subList(0, 18));
        drive(path);

        // the newest fixes the engine took, newest first (the map's trail)
        GPSRecordType newest = Globals.getFixes().getHistoricRecord(0, new GPSRecordType());
        assertEquals(Globals.getFixes().getRealtimeGPSFix().pos.longitude, newest.gpsFix.pos.longitude, 1e-7);
        assertEquals(newest.gpsFix.pos.longitude - 0.0003, Globals.getFixes().getHistoricRecord(1, new GPSRecordType()).gpsFix.pos.longitude, 1e-7);

        assertEquals(lapsBefore + 2, laps.getOverallNumLapTimes());
        for (int lap = lapsBefore; lap < lapsBefore + 2; lap++) {
            Laps.LapTimeType time = laps.getLapTime(lap);
            assertEquals(4000, time.lapTime100);
            assertEquals(1, time.intermediateTimes.numIntermediates);
            assertEquals(1000, time.intermediateTimes.intermediateTime100[0]);
            assertEquals(track, laps.getTrackLapTime(lap));
            assertTrue(time.overallDistance10 > 8000 && time.overallDistance10 < 9500);
        }

        // the chrono of the third lap against the reference, the fastest lap: the same split, no gap
        ChronoController chrono = LapTimerApplication.getSportChronoState();
        SportChronoEngine sportChrono = chrono.lapTimerEngine.getSportChronoEngine();
        assertEquals(4000, chrono.lapTimerEngine.getReference(null));
        assertEquals(1000, sportChrono.getIntermediate(null));
        assertEquals(1, sportChrono.getIsAheadForSector(0));
        assertEquals(0, sportChrono.getIsAheadForSector(1));
        assertEquals(0, sportChrono.getTimeGap(null), 2);

        // the buttons: a reset drops the running lap, stop ends a started lap now and stores it
        assertTrue(chrono.lapTimerEngine.isLapping());
        chrono.resetLapping(app);
        assertFalse(chrono.lapTimerEngine.isLapping());
        chrono.startLapping(app);
        assertTrue(chrono.lapTimerEngine.isLapping());
        chrono.stopLapping(app);
        assertFalse(chrono.lapTimerEngine.isLapping());
        assertEquals(lapsBefore + 3, laps.getOverallNumLapTimes());
        long stopped = laps.getLapTime(lapsBefore + 2).lapTime100;
        assertTrue(String.valueOf(stopped), stopped >= 0 && stopped < 500);
        assertEquals(1, laps.getLapTime(lapsBefore + 2).lapRecordingType);

        // a lap started by the button on the current track and ended at its line (27 s) is incomplete: the reference
        // stays the fastest whole lap
        laps.setCurrentTrack(track);
        chrono.startLapping(app);
        path = new ArrayList<double[]>(lap().subList(18, 40));
        path.addAll(lap().subList(0, 8));
        drive(path);
        assertEquals(lapsBefore + 4, laps.getOverallNumLapTimes());
        assertEquals(3, laps.getLapTime(lapsBefore + 3).lapRecordingType);
        assertEquals(4000, chrono.lapTimerEngine.getReference(null));
    }

    /** The path's fixes a second apart, on from the last, through Android's location service (LiveScreensTest.drive). */
    private static void drive(List<double[]> path) {
        for (double[] p : path)
            LiveScreensTest.drive(p[0], p[1], 22);
    }
}
