/*
 * Tests the lap list from the lap model through to the screen. A shared helper writes a GPX file
 * and imports it, and another collects every TextView text under a view; other test classes use
 * both. The first test imports two laps and assigns them a track. It checks their times and how a
 * native-backed LapList groups and filters them. It then reads and deletes rows through the list
 * screen's TableView adapter. The second test drives the filter dialog through a tag selection
 * result and its clear button.
 */
package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.GPXImporter;
import com.obrivik.gpslibrary.model.LapList;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.obrivik.laptimer.activities.selection.TagsSelectionActivity;
import com.obrivik.tripmaster.R;

import unnamed.TableView;

/** The lap list: imported laps show under their track with their times, group into sessions, and go when deleted. */
@RunWith(RobolectricTestRunner.class)
public class LapListTest {

    /** Imports a GPX file of `laps` tracks of 5 points 20 s apart (one lap each), laps 3 minutes apart. */
    public static void importLaps(int laps) throws Exception {
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?>\n<gpx version=\"1.1\">\n");
        for (int lap = 0; lap < laps; lap++) {
            gpx.append("<trk><name>lap</name><trkseg>\n");
            // Lap k gets 5 − k points, so the laps differ in length. Lap 0 runs 10:00:00–10:01:20
            // (80 s, latitude 48.0000–48.0040). Lap 1 has 4 points from 10:03:00 to 10:04:00 (60
            // s). Point i of lap k falls at minute 3k + i/3 and second (i % 3) × 20, with latitude
            // rising 0.0010 per point.
            for (int i = 0; i < 5 - lap; i++)
                gpx.append(String.format(java.util.Locale.ROOT, "<trkpt lat=\"48.%04d\" lon=\"11.0000\"><time>2024-05-01T10:%02d:%02dZ</time></trkpt>\n",
                        10 * i, 3 * lap + i / 3, (i % 3) * 20));
            gpx.append("</trkseg></trk>\n");
        }
        gpx.append("</gpx>\n");
        // The same cache file name is used on every call, so each import overwrites the last file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "laps.gpx");
        try (FileWriter w = new FileWriter(file)) {
            w.write(gpx.toString());
        }
        // A one-element array lets the callback lambda set the result. It stays false unless the
        // callback reports success before the assertion runs, so an import that reports late or
        // fails makes the test fail.
        final boolean[] done = new boolean[1];
        GPXImporter importer = new GPXImporter();
        importer.importFile(file.getPath(), succeeded -> done[0] = succeeded);
        importer.releasePeer();
        assertTrue(done[0]);
    }

    /**
     * Walks the view tree depth-first, adding a view's own text before its children's. It appends
     * to `out` and returns it, so calls can chain.
     */
    public static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    @Test
    public void importedLapsShowUnderTheirTrackGroupAndDelete() throws Exception {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        Laps laps = Globals.getLaps();
        int first = laps.getOverallNumLapTimes();
        importLaps(2);
        assertEquals(first + 2, laps.getOverallNumLapTimes());
        int track = laps.addTrack("Test Ring");
        laps.changeTrackForSessionOrTrackday(first, track, null);
        laps.resetForSessionOrTrackday();
        assertEquals(2, laps.getNumLapTimesFromTrack(track));
        // 8000 ticks is lap 0's 80 s. Lap 1's 60 s is 6000, which makes lap 1 the fastest and the
        // track's reference.
        assertEquals(8000, laps.getLapTimeTime(first));
        assertEquals(6000, laps.getLapTimeTime(first + 1));
        assertTrue(laps.isFastestLap(first + 1));
        assertEquals(first + 1, laps.getReferenceLapIndexForTrack(track));

        // sessions: both laps are one session; grouping 2 shows one row of 2 laps in the track's section
        LapList sessions = new LapList(2, 65535);
        sessions.setFilter(2, 0, 0, 0);
        // The last section is taken as the section of the newly added track.
        int section = sessions.numSections() - 1;
        assertEquals(track, sessions.getSectionIndex(section));
        assertEquals(1, sessions.numRowsForSection(section));
        assertEquals(5, sessions.getRowIndexType(section, 0));
        assertEquals(2, sessions.getRowIndexNumLaps(section, 0));
        // a tag filter that no lap has shows the "no laps" row
        sessions.setFilter(2, 0, 1 << 30, 0);
        assertEquals(0, sessions.getNumLaps());
        assertEquals(7, sessions.getRowIndexType(0, 0));
        // The LapList is released once its checks are done.
        sessions.releasePeer();

        LapListActivity list = Robolectric.buildActivity(LapListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView view = (ListView) list.findViewById(android.R.id.list);
        // The list's adapter is the TableView itself. Rows are built and deleted through it.
        TableView table = (TableView) view.getAdapter();
        List<String> shown = new ArrayList<String>();
        int firstLapRow = -1;
        for (int i = 0; i < table.getCount(); i++) {
            // Each row is built through getView. The first row whose texts include the 80 s time
            // is lap 0's row, and it must come after at least one header row.
            View row = table.getView(i, null, view);
            int before = shown.size();
            texts(row, shown);
            if (firstLapRow < 0 && shown.subList(before, shown.size()).contains(StringUtils.ticksString(8000, true)))
                firstLapRow = i;
        }
        // The comparison is made in upper case, so the check holds however the section title is
        // cased.
        assertTrue(shown.toString(), shown.toString().toUpperCase().contains("TEST RING (2)"));
        assertTrue(shown.toString(), shown.contains(StringUtils.ticksString(6000, true)));
        assertTrue(shown.toString(), firstLapRow > 0);

        // The same row index is deleted twice. After the first delete, the remaining lap moves
        // into that row, as the checks on index `first` show.
        table.onRowDeleted(table.getIndexPath(firstLapRow));
        assertEquals(first + 1, laps.getOverallNumLapTimes());
        assertEquals(6000, laps.getLapTimeTime(first));
        assertEquals(track, laps.getTrackLapTime(first));
        assertEquals(1, laps.getNumLapTimesFromTrack(track));
        // the last lap of the track goes, and the track with it
        table.onRowDeleted(table.getIndexPath(firstLapRow));
        assertEquals(first, laps.getOverallNumLapTimes());
        // Once the track's last lap is gone the track goes too, and looking up its name returns
        // 255.
        assertEquals(255, laps.getTrackFromTrackname("Test Ring"));
    }

    @Test
    public void filterShowsAnyTagsAgainOnceItsTagFilterIsCleared() {
        // The controller is kept so the activity can be paused and resumed around the delivered
        // result.
        ActivityController<LapListActivity> controller = Robolectric.buildActivity(LapListActivity.class).setup();
        LapListActivity list = controller.get();
        shadowOf(list).clickMenuItem(R.id.filter_view);
        android.app.Dialog filter = ShadowDialog.getLatestDialog();
        // The buttonLayout inside the tags button is the "Any Tags" view whose visibility is
        // checked below.
        View anyTags = filter.findViewById(R.id.tagsButton).findViewById(R.id.buttonLayout);
        assertEquals(View.VISIBLE, anyTags.getVisibility());

        // the tags button's selection screen picks the first tag: the filter shows it in place of "Any Tags"
        filter.findViewById(R.id.tagsButton).performClick();
        ShadowActivity.IntentForResult tags = shadowOf(list).getNextStartedActivityForResult();
        // The activity is paused, receives the result, and resumes, in the order it would when
        // returning from the selection screen.
        controller.pause();
        shadowOf(list).receiveResult(tags.intent, Activity.RESULT_OK,
                new Intent().putExtra("selectedIndexes", (Parcelable) TagsSelectionActivity.maskToSelectedIndexes(1)));
        controller.resume();
        assertTrue(filter.isShowing());
        assertEquals(View.VISIBLE, filter.findViewById(R.id.tagsView).getVisibility());
        assertEquals(View.GONE, anyTags.getVisibility());

        // cleared, and opened again: "Any Tags" shows again
        filter.findViewById(R.id.clearButton).performClick();
        // After reopening, the checks keep using the views of the same `filter` dialog object.
        shadowOf(list).clickMenuItem(R.id.filter_view);
        assertEquals(View.GONE, filter.findViewById(R.id.tagsView).getVisibility());
        assertEquals(View.VISIBLE, anyTags.getVisibility());
    }
}
