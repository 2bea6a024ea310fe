/*
 * Checks the track list in the laps table: an unknown name or an empty name gives 255, a new track
 * takes the next real-track number, and registering sets the track's certificate and ID.
 */
package com.obrivik.gpslibrary.model;

import static org.junit.Assert.assertEquals;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tracks in the laps table: real tracks count from 1, 255 means none, registering certifies a track. */
@RunWith(RobolectricTestRunner.class)
public class LapsTracksTest {
    @Before
    public void giveTheLibraryItsFilesDir() {
        // The laps table needs the application context before it can reach its files.
        PoorMansPalmOS.setApplicationContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void addedTrackIsFoundByNameAndCanBeRegistered() {
        Laps laps = Globals.getLaps();
        int before = laps.getNumRealTracks();
        // The table can outlive a single test, so the name is made unique so that it cannot
        // already be present.
        String name = "Test Ring " + System.nanoTime();

        assertEquals(255, laps.getTrackFromTrackname(name));
        int track = laps.addTrack(name);
        // Tracks count from 1, so the new track's number equals the new number of real tracks.
        assertEquals(before + 1, track);
        assertEquals(track, laps.getNumRealTracks());
        assertEquals(track, laps.getTrackFromTrackname(name));
        assertEquals(0, laps.getCertificateForTrack(track));
        assertEquals(0, laps.getNumLapTimesFromTrack(track));

        // After registering, the certificate reads 2 and the track ID reads 1070, both 0 or unset
        // before.
        laps.registerTrack(1070, 2, null, null, 39570L, track, 2);
        assertEquals(2, laps.getCertificateForTrack(track));
        assertEquals(1070, laps.getTrackIDForTrack(track));
    }

    @Test
    public void noTrackAnswersEmpty() {
        Laps laps = Globals.getLaps();
        // An empty name adds no track, and numbers outside 1 to the count give an empty name.
        assertEquals(255, laps.addTrack(""));
        assertEquals("", laps.getTracknameFromTrack(laps.getNumRealTracks() + 1));
        assertEquals("", laps.getTracknameFromTrack(0));
    }
}
