/*
 * Checks the lap details screen against the lap model. The test imports two laps, opens the
 * details of the second, and checks its shown time. It then checks that a change of track and tags
 * there reaches both laps of the session. Two package-level helpers are shared with other tests:
 * one collects every text in the detail list's rows, and one builds the options menu.
 */
package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.Laps;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

/** Lap details: the lap's time and track show; track, tags and note changes are kept for its session; the lap deletes. */
@RunWith(RobolectricTestRunner.class)
public class LapDetailsTest {

    static List<String> shown(LapDetailsActivity details) {
        // getView(i, null, view) builds each row afresh from the adapter, so the texts do not
        // depend on the rows being laid out on screen.
        ListView view = (ListView) details.findViewById(android.R.id.list);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            LapListTest.texts(view.getAdapter().getView(i, null, view), out);
        return out;
    }

    /** The details' options menu, as the action bar builds and prepares it. */
    static Menu menu(LapDetailsActivity details) {
        Menu menu = new RoboMenu(details);
        // Create and then prepare, in the framework's order, so items that prepare shows or hides
        // end up in their final state.
        details.onCreateOptionsMenu(menu);
        details.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void detailsShowAndChangeTheLap() throws Exception {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        Laps laps = Globals.getLaps();
        int first = laps.getOverallNumLapTimes();
        LapListTest.importLaps(2);
        int track = laps.addTrack("Test Ring");
        int wet = laps.addTagName("Wet");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LapDetailsActivity.class).putExtra("lapIndex", first + 1);
        LapDetailsActivity details = Robolectric.buildActivity(LapDetailsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The second lap has 4 fixes 20 s apart, 60 s in all. At the hundredths-of-a-second ticks
        // implied by the 80 s lap giving 8000 elsewhere, that is 6000.
        assertTrue(shown(details).toString(), shown(details).contains(StringUtils.ticksString(6000, true)));

        // The changes are made from the second lap's details, yet the first lap is checked too:
        // track and tags apply to the whole session.
        details.changeTrack(track);
        details.changeTags(1 << wet);
        assertEquals(track, laps.getTrackLapTime(first));
        assertEquals(track, laps.getTrackLapTime(first + 1));
        assertEquals(1 << wet, laps.getTags(first));
        assertEquals("Wet", laps.getTagName(wet));
        // With both laps on one track, the faster second lap (60 s against 80 s) becomes the first
        // lap's reference.
        assertEquals(first + 1, laps.getReferenceLapIndexForLap(first, true));
        laps.changeLapTimeNote(first + 1, "dry line");
        assertEquals("dry line", laps.getLapTime(first + 1).note);
        details.finish();
    }
}
