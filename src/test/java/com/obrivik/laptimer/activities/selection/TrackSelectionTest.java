/*
 * Single Robolectric test of TrackSelectionActivity's create, rename and remove actions against
 * the Laps store in Globals. It creates two tracks, assigns the imported lap and a POI to the
 * second one, and renames the first through the prompt's callback. It then removes the first track
 * and checks that the second track, along with its lap and POI, has moved down into the first
 * one's index.
 */
package com.obrivik.laptimer.activities.selection;

import static org.junit.Assert.assertEquals;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.laptimer.activities.LapListTest;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Track selection: a track is added, renamed and removed; its laps lose it and the tracks behind move down. */
@RunWith(RobolectricTestRunner.class)
public class TrackSelectionTest {

    @Test
    public void tracksAreAddedRenamedAndRemoved() throws Exception {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        Laps laps = Globals.getLaps();
        // Lap count before the import, so this is the index the imported lap takes.
        int lap = laps.getOverallNumLapTimes();
        LapListTest.importLaps(1);
        int before = laps.getNumRealTracks();
        TrackSelectionActivity selection = Robolectric.buildActivity(TrackSelectionActivity.class).setup().get();

        assertEquals("Nordschleife", selection.createItem("Nordschleife"));
        assertEquals("Hill", selection.createItem("Hill"));
        // New tracks are appended, so the last index holds "Hill" and the one before it the track
        // created first.
        int hill = laps.getNumRealTracks(), ring = hill - 1;
        assertEquals(before + 2, laps.getNumRealTracks());
        laps.changeTrackForSessionOrTrackday(lap, hill, null);
        // The lap's move to "Hill" is followed by this reset, before the removal is checked.
        laps.resetForSessionOrTrackday();
        Globals.getPOIs().setManualTriggerOrPOIAtGPSCoord(hill, new GPSCoordinateType(48.0, 11.0), (short) 0);

        final String[] renamed = new String[1];
        // Only the name passed to the callback is checked.
        selection.promptForText("Nordring", ring, name -> renamed[0] = name);
        assertEquals("Nordring", renamed[0]);

        final boolean[] removed = new boolean[1];
        selection.confirmRemove(ring, ok -> removed[0] = ok);
        assertEquals(true, removed[0]);
        assertEquals(before + 1, laps.getNumRealTracks());
        assertEquals("Hill", laps.getTracknameFromTrack(ring));
        assertEquals(ring, laps.getTrackLapTime(lap));
        // After the removal, the index of the removed track holds "Hill", the lap and the single
        // POI.
        assertEquals(1, Globals.getPOIs().getNumPOIsForTrack(ring));
    }
}
