/*
 * Tests a track's triggers from creation to deletion. shown renders every row of a TableView
 * adapter into its texts, and choose drives a chooser activity and hands its result back. One test
 * turns a new point into a split at a display position. The other builds a start and a split and
 * checks validation, duplicate finding, the nearby track, the lap list and the POI list. It then
 * opens the trigger's details and deletes the start/finish row.
 */
package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.LapList;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.model.POIs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import com.obrivik.laptimer.activities.selection.POIPositionSelectionActivity;
import com.obrivik.laptimer.activities.selection.TriggerTypeSelectionActivity;

import unnamed.TableView;

/** Triggers of a track: listed in the POI list and the lap list, shown in trigger details, checked, found near their position, deleted. */
@RunWith(RobolectricTestRunner.class)
public class TriggersTest {

    /**
     * Each row is made with a null convertView, so it is freshly bound; texts are appended in row
     * order.
     */
    static List<String> shown(TableView table, ListView view) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < table.getCount(); i++)
            LapListTest.texts(table.getView(i, null, view), out);
        return out;
    }

    /** Taps the details' row, then the chooser's row that it opens, and hands the choice back. */
    static void choose(TriggerDetailsActivity details, String row, Class<? extends android.app.Activity> chooserClass, String choice) {
        VideoLibraryTest.tapRow(details, row); // the last row: the trigger's Type, after the POI's
        // Tapping the row started a chooser for a result; its intent is taken and the chooser is
        // built from it.
        ShadowActivity.IntentForResult chooser = shadowOf(details).getNextStartedActivityForResult();
        android.app.Activity list = Robolectric.buildActivity(chooserClass, chooser.intent).setup().get();
        VideoLibraryTest.tapRow(list, choice);
        // Delivers the chooser's result intent with RESULT_OK, as Android would on return; the
        // idle lets the details apply it.
        shadowOf(details).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, shadowOf(list).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aNewTriggerBecomesASplitThroughItsChoosers() {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        POIs pois = Globals.getPOIs();
        int track = Globals.getLaps().addTrack("Test Ring");
        int poi = pois.setManualTriggerOrPOIAtGPSCoord(track, new GPSCoordinateType(47.5, 10.5), (short) 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TriggerDetailsActivity.class).putExtra("poiIndex", poi);
        TriggerDetailsActivity details = Robolectric.buildActivity(TriggerDetailsActivity.class, intent).setup().get();
        choose(details, "Type", TriggerTypeSelectionActivity.class, "Split");
        choose(details, "Position", POIPositionSelectionActivity.class, "Top Left");
        com.obrivik.gpslibrary.primitives.out_int type = new com.obrivik.gpslibrary.primitives.out_int();
        pois.getTriggerType(poi, type, null);
        // Choosing Split stored trigger type 4, and choosing Top Left stored display position 2.
        assertEquals(4, type.value);
        assertEquals(2, pois.getDisplayPosition(poi));
    }

    @Test
    public void triggersOfATrackAreListedCheckedFoundAndDeleted() {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        Laps laps = Globals.getLaps();
        POIs pois = Globals.getPOIs();
        int track = laps.addTrack("Test Ring");
        int finish = pois.setManualTriggerOrPOIAtGPSCoord(track, new GPSCoordinateType(47.5, 10.5), (short) 0);
        pois.setTriggerType(finish, 2, track);
        // A lone type-2 trigger fails validation with 3.
        assertEquals(3, pois.validationForTrack(track)); // a finish without a start
        int split = pois.setManualTriggerOrPOIAtGPSCoord(track, new GPSCoordinateType(47.51, 10.5), (short) 0);
        pois.setTriggerType(split, 4, track);
        // With a type-4 split added and the first point changed to type 1, validation gives 0, and
        // the track counts two POIs, one intermediate and as a set.
        pois.setTriggerType(finish, 1, track);
        assertEquals(0, pois.validationForTrack(track));
        assertEquals(2, pois.getNumPOIsForTrack(track));
        assertEquals(1, pois.getNumIntermediatesForTrack(track));
        assertTrue(laps.isTrackSet(track));

        // a point 5 m from the start/finish line is a duplicate of it
        final int[] duplicate = { -1 };
        // The point lies 0.00004 degrees of latitude, about 4.4 m, from the start/finish. The call
        // returns false and hands that trigger's index to the callback. A point 0.005 degrees
        // away, about 550 m, gets true.
        assertFalse(pois.checkPOIDuplicateForGPSCoord(new GPSCoordinateType(47.50004, 10.5), result -> duplicate[0] = result));
        assertEquals(finish, duplicate[0]);
        assertTrue(pois.checkPOIDuplicateForGPSCoord(new GPSCoordinateType(47.505, 10.5), result -> duplicate[0] = result));

        // standing 2 km from the track (the live fix comes as the GPS sensors hand theirs on), it is the nearby one
        GPSFixType here = new GPSFixType();
        // A fix stamped with the current time, queued through the sensors with the current ticks,
        // becomes the position getNearbyTrack measures from.
        here.recSeconds = System.currentTimeMillis() / 1000;
        here.pos = new GPSCoordinateType(47.52, 10.5);
        here.positioning = 2;
        Globals.getFixes().getSensors().queueFix(1, Timer.CurrentTicks(), here);
        assertEquals(track, pois.getNearbyTrack());

        // the lap list shows the track's POI set
        LapList list = new LapList(0, 65535);
        // The newest track is expected in the last section; its row 0 has type 2 and the track's
        // index.
        int section = list.numSections() - 1;
        assertEquals(track, list.getSectionIndex(section));
        assertEquals(2, list.getRowIndexType(section, 0));
        assertEquals(track, list.getRowIndex(section, 0));
        // The list's peer is released once its sections have been read.
        list.releasePeer();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), POIListActivity.class).putExtra("poiSetAndTrack", track);
        POIListActivity poiList = Robolectric.buildActivity(POIListActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView view = (ListView) poiList.findViewById(android.R.id.list);
        TableView table = (TableView) view.getAdapter();
        List<String> texts = shown(table, view);
        assertTrue(texts.toString(), texts.contains("Start / Finish") && texts.contains("Split"));

        Intent details = new Intent(RuntimeEnvironment.getApplication(), TriggerDetailsActivity.class).putExtra("poiIndex", finish);
        TriggerDetailsActivity trigger = Robolectric.buildActivity(TriggerDetailsActivity.class, details).setup().get();
        ShadowLooper.idleMainLooper();
        ListView detailsView = (ListView) trigger.findViewById(android.R.id.list);
        texts = shown((TableView) detailsView.getAdapter(), detailsView);
        assertTrue(texts.toString(), texts.contains("Test Ring") && texts.contains("Start / Finish"));

        // deleting the first row of the set deletes the start/finish trigger
        for (int i = 0; i < table.getCount(); i++)
            if (table.getIndexPath(i).getLength() == 2) {
                table.onRowDeleted(table.getIndexPath(i));
                break;
            }
        ShadowLooper.idleMainLooper();
        assertEquals(1, pois.getNumPOIsForTrack(track));
        com.obrivik.gpslibrary.primitives.out_int t = new com.obrivik.gpslibrary.primitives.out_int();
        // The remaining POI sits at track index 0 and is the split, of type 4.
        pois.getTriggerType(pois.poiIndexFromTrackIndex(0, track), t, null);
        assertEquals(4, t.value);
    }
}
