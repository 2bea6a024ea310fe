/*
 * Checks the video fields of laps on three laps imported fresh before each test, with `first` as
 * the index of the first of them. URLs pass through `normalizedUrl` so that different spellings of
 * one file match, and lookups by URL, by lap and by raw-video index all read the same per-lap
 * entries. The tests cover raw videos shared by several laps, overlays and reverting them, moves
 * and deletions applied to every lap that uses a URL, and sync points that spread to the session's
 * laps.
 */
package com.obrivik.gpslibrary.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.primitives.out_boolean;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.gpslibrary.primitives.out_string;
import com.obrivik.laptimer.activities.LapListTest;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The videos of laps: URL forms, the laps a raw video covers, overlay and revert, renames and deletions, sync points. */
@RunWith(RobolectricTestRunner.class)
public class LapVideosTest {

    private static final long INVALID = 2147483648L; // Timer.isInvalidTime
    private static final String RAW = "file:///sdcard/Movies/run%201.mp4";
    private Laps laps;
    private int first;

    @Before
    public void importThreeLaps() throws Exception {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        laps = Globals.getLaps();
        first = laps.getOverallNumLapTimes();
        LapListTest.importLaps(3);
    }

    @Test
    public void urlsAreNormalisedSoThatEachFormFindsTheLap() {
        assertEquals(RAW, laps.normalizedUrl("file:/sdcard/./Movies//run 1.mp4"));
        assertEquals(RAW, laps.normalizedUrl("file://localhost/sdcard/DCIM/../Movies/run%201.mp4"));
        assertEquals("multicam://GoPro", laps.normalizedUrl("multicam://GoPro"));
        // The URL is stored normalised, so the encoded form finds it on this lap only, and so does
        // the `file:/` spelling across all laps.
        laps.addRawVideo(first, "file:///sdcard/Movies/run 1.mp4", 0);
        assertTrue(laps.urlUsedForLap(RAW, first));
        assertFalse(laps.urlUsedForLap(RAW, first + 1));
        assertTrue(laps.urlUsedForAnyLap("file:/sdcard/Movies/run%201.mp4"));
        assertFalse(laps.urlUsedForAnyLap("file:///sdcard/Movies/run 2.mp4"));
    }

    @Test
    public void rawVideoCoversItsLapsAndAnOverlayRevertsToIt() {
        // The same file covers laps `first` and `first + 1`, with sync points 100 and 6100.
        for (int i = 0; i < 2; i++)
            laps.addRawVideo(first + i, RAW, 100 + 6000 * i);
        laps.addRawVideo(first + 1, "multicam://GoPro", 40);
        out_int from = new out_int(), to = new out_int();
        out_boolean triggered = new out_boolean(true);
        // The count is 2 for the run `first` to `first + 1`; the multicam entry on the second lap
        // does not widen it, and `triggered` is cleared.
        assertEquals(2, laps.lapsCoveredByLapRawVideo(first + 1, from, to, triggered));
        assertEquals(first, from.value);
        assertEquals(first + 1, to.value);
        assertFalse(triggered.value);
        assertEquals(0, laps.lapsCoveredByLapRawVideo(first + 2, from, to, null));
        assertArrayEquals(new int[] { first, first + 1 }, laps.getLapsForURL(RAW));
        out_string camera = new out_string();
        assertEquals(40, laps.getExternalSyncPoint(first + 1, camera));
        assertEquals("multicam://GoPro", camera.value);
        assertEquals(INVALID, laps.getExternalSyncPoint(first, null));

        // Moving entry 1 to position 0 makes the GoPro entry the lap's displayed video, and the
        // second, identical move swaps it back before the overlay part.
        laps.moveRawVideo(first + 1, 1, 0);
        assertEquals(0, laps.getRawVideoIndex(first + 1, "multicam://GoPro"));
        assertEquals("multicam://GoPro", laps.getVideoFields(first + 1, null, null));
        laps.moveRawVideo(first + 1, 1, 0);

        String overlay = "file:///sdcard/Movies/overlay.mp4";
        // An overlay takes over the lap's video fields with type 1 and its own sync point, while
        // raw entry 0 keeps `RAW` with sync point 100.
        laps.setOverlaidVideo(first, overlay, 250);
        out_long sync = new out_long();
        out_int type = new out_int();
        assertEquals(overlay, laps.getVideoFields(first, sync, type));
        assertEquals(1, type.value);
        assertEquals(250, sync.value);
        assertEquals(RAW, laps.getRawVideoFields(first, 0, sync));
        assertEquals(100, sync.value);

        final List<String> deleted = new ArrayList<String>();
        // Reverting passes the overlay URL to the callback to be deleted and restores the raw
        // video as type 2 with its own sync point.
        laps.revertToRawVideo(first, deleted::add);
        assertEquals("[" + overlay + "]", deleted.toString());
        assertEquals(RAW, laps.getVideoFields(first, sync, type));
        assertEquals(2, type.value);
        assertEquals(100, sync.value);
    }

    @Test
    public void movedAndDeletedVideosAreFollowedByTheirLaps() {
        String moved = "file:///storage/sd/Movies/run%201.mp4";
        laps.addRawVideo(first, RAW, 0);
        laps.addRawVideo(first + 1, RAW, 6000);
        // The overlay type is set on every lap that uses the URL, here both laps.
        laps.changeOverlayTypeForUrl(RAW, 0);
        out_int type = new out_int();
        laps.getVideoFields(first, null, type);
        assertEquals(0, type.value);
        // The move rewrites the URL on both laps that use it and keeps their sync points.
        assertEquals(2, laps.movedVideo(RAW, moved));
        assertFalse(laps.urlUsedForAnyLap(RAW));
        assertEquals(6000, laps.getSyncPoint(first + 1, moved));
        // Lap `first + 2` never had the video, so the move gives it no sync point.
        assertEquals(INVALID, laps.getSyncPoint(first + 2, moved));
        // Deleting removes the URL from every lap, leaving no displayed or raw video behind.
        laps.deletedVideo(moved);
        assertEquals(0, laps.getLapsForURL(moved).length);
        assertNull(laps.getVideoFields(first + 1, null, null));
        assertNull(laps.getRawVideoFields(first + 1, 0, null));
    }

    @Test
    public void syncPointForAllVideosOfTheSessionFollowsTheLapStarts() {
        laps.addVideo(first + 1, RAW, 2);
        // the laps run 80, 60 and 40 s, 3 minutes apart: lap 2 ends 160 s after lap 1 in its video
        laps.setSyncPoint(first + 1, RAW, 500, true, 25000, 2);
        assertEquals(500, laps.getSyncPoint(first + 1, RAW));
        assertEquals(INVALID, laps.getSyncPoint(first, RAW));
        // The third lap gets a sync point 16000 hundredths (160 s) after the second's 500, and the
        // earlier lap gets none.
        assertEquals(16500, laps.getSyncPoint(first + 2, RAW));
        // With `false` only this lap's sync point changes, so the third lap keeps 16500.
        laps.setSyncPoint(first + 1, RAW, 700, false, 0, 0);
        assertEquals(700, laps.getSyncPoint(first + 1, RAW));
        assertEquals(16500, laps.getSyncPoint(first + 2, RAW));
    }
}
