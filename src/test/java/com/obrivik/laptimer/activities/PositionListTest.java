package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.obrivik.gpslibrary.Globals;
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
        LapListTest.importLaps(2);
        Laps laps = Globals.getLaps();
        assertEquals(4, Globals.getFixes().getNumRecords(1));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PositionListActivity.class).putExtra("lapIndex", 1);
        PositionListActivity list = Robolectric.buildActivity(PositionListActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView view = (ListView) list.findViewById(android.R.id.list);
        TableView table = (TableView) view.getAdapter();
        assertEquals(4, table.getRowCount(0));
        for (int i = 0; i < table.getCount(); i++)
            table.getView(i, null, view);

        // deleting the last fix shortens the lap to the fix before it (40 s)
        table.onRowDeleted(unnamed.IndexPath.ofRowAndSection(3, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(3, Globals.getFixes().getNumRecords(1));
        assertEquals(4000, laps.getLapTimeTime(1));
        assertEquals(5, Globals.getFixes().getNumRecords(0));

        Intent recording = new Intent(RuntimeEnvironment.getApplication(), GPSRecordingActivity.class).putExtra("lapIndex", 0);
        Robolectric.buildActivity(GPSRecordingActivity.class, recording).setup();
        ShadowLooper.idleMainLooper();
    }
}
