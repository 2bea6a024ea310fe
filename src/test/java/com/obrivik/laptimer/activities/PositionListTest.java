/*
 * Imports two laps and checks split recalculation against a split trigger on their track. It then
 * opens the position list of the second lap, deletes its last fix, and opens the recording view on
 * the first lap. After each step, fix counts and lap times are read back from the app's globals.
 */
package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.laptimer.activities.gpsrecording.GPSRecordingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unnamed.TableView;

/** The position list shows a lap's recorded fixes; a deleted fix shortens the lap. The recording view opens on them. */
@RunWith(RobolectricTestRunner.class)
public class PositionListTest {

    @Test
    public void positionListShowsAndDeletesTheLapsFixes() throws Exception {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        Laps laps = Globals.getLaps();
        // Laps are appended, so the count before the import is the first imported lap's index.
        int first = laps.getOverallNumLapTimes();
        LapListTest.importLaps(2);
        // The second imported lap has four fixes.
        assertEquals(4, Globals.getFixes().getNumRecords(first + 1));

        // a split trigger on the laps' track: recalculating finds it at the fix nearest to it (40 s, 2nd of 5)
        int track = laps.addTrack("Split Ring");
        // The first lap is moved onto the new track, so its splits are measured against that
        // track's triggers.
        laps.changeTrackForSessionOrTrackday(first, track, null);
        laps.resetForSessionOrTrackday();
        int split = Globals.getPOIs().setManualTriggerOrPOIAtGPSCoord(track, new GPSCoordinateType(48.0021, 11.0), (short) 0);
        // After type 4 is set, the POI counts as the track's one intermediate, as the next
        // assertion checks.
        Globals.getPOIs().setTriggerType(split, 4, track);
        assertEquals(1, laps.getNumIntermediates(track));
        assertEquals(1, laps.recalculateSplits(first, 1));
        // Times are in hundredths: 4000 is 40 s, both as the first intermediate and as sector 2's
        // time.
        assertEquals(4000, laps.getLapTime(first).intermediateTimes.intermediateTime100[0]);
        assertEquals(4000, laps.getLapSectorTime(first, (short) 2));
        Globals.getPOIs().setPOIPosition(split, new GPSCoordinateType(47.0, 11.0));
        // With the split moved a degree of latitude away, recalculation finds none.
        assertEquals(0, laps.recalculateSplits(first, 1));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PositionListActivity.class).putExtra("lapIndex", first + 1);
        PositionListActivity list = Robolectric.buildActivity(PositionListActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView view = (ListView) list.findViewById(android.R.id.list);
        TableView table = (TableView) view.getAdapter();
        // Section 0 holds one row per fix of the shown lap, four here.
        assertEquals(4, table.getRowCount(0));
        // Every row's view is built once, as the list would build it on screen.
        for (int i = 0; i < table.getCount(); i++)
            table.getView(i, null, view);

        // deleting the last fix shortens the lap to the fix before it (40 s)
        table.onRowDeleted(unnamed.IndexPath.ofRowAndSection(3, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(3, Globals.getFixes().getNumRecords(first + 1));
        // The lap now ends at its third fix, 4000 hundredths in.
        assertEquals(4000, laps.getLapTimeTime(first + 1));
        // Only the shown lap loses a fix; the first lap keeps all five of its fixes.
        assertEquals(5, Globals.getFixes().getNumRecords(first));

        Intent recording = new Intent(RuntimeEnvironment.getApplication(), GPSRecordingActivity.class).putExtra("lapIndex", first);
        Robolectric.buildActivity(GPSRecordingActivity.class, recording).setup();
        ShadowLooper.idleMainLooper();
    }
}
