package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.GPSRecordType;
import com.obrivik.gpslibrary.model.LapAnalysisTest;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.tripmaster.HostClock;
import com.obrivik.tripmaster.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The fix list's tools on an imported lap: lap boundaries found again at the start/finish trigger, Kalman smoothing
 *  through the data filter screen, joining with the previous lap. */
@RunWith(RobolectricTestRunner.class)
public class FixListToolsTest {

    private static PositionListActivity openFixList(int lap) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PositionListActivity.class).putExtra("lapIndex", lap);
        PositionListActivity list = Robolectric.buildActivity(PositionListActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return list;
    }

    /** Presses the fix list's Recalculate button and picks entry `item` of its list. */
    private static void recalculate(PositionListActivity list, int item) {
        ViewGroup buttons = list.findViewById(R.id.buttonGroup);
        for (int i = 0; i < buttons.getChildCount(); i++)
            if ("Recalculate".contentEquals(((TextView) buttons.getChildAt(i)).getText()))
                buttons.getChildAt(i).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.listView);
        choices.performItemClick(null, item, item);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static double longitudeOfFix(int lap, int n) {
        GPSRecordType r = new GPSRecordType();
        out_long number = new out_long();
        Globals.getFixes().getFirstRecord(lap, number, r);
        for (int i = 0; i < n; i++)
            Globals.getFixes().getNextRecord(lap, number, r);
        return r.gpsFix.pos.longitude;
    }

    @Test
    public void fixListToolsRecalculateSmoothAndJoinTheLap() throws Exception {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        Laps laps = Globals.getLaps();
        laps.resetForSessionOrTrackday();
        int lap = LapAnalysisTest.importLap(0, LapAnalysisTest.line(5, 0.001, 0));
        int track = laps.addTrack("Boundary Ring");
        laps.changeTrackForSessionOrTrackday(lap, track, null);
        int trigger = Globals.getPOIs().setManualTriggerOrPOIAtGPSCoord(track, new GPSCoordinateType(48.002, 11.0), (short) 0);
        Globals.getPOIs().setTriggerType(trigger, 1, track);

        // lap boundaries, detected at the nearest fix: the lap splits at the start/finish line, the lap list opens
        recalculate(openFixList(lap), 2);
        TrackSetsTest.press("Nearest Fix");
        assertEquals(lap + 2, laps.getOverallNumLapTimes());
        assertEquals(200, laps.getLapTimeTime(lap));
        assertEquals(200, laps.getLapTimeTime(lap + 1));
        assertEquals(LapListActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // joined again with the previous lap from the second one's Join button
        PositionListActivity second = openFixList(lap + 1);
        second.findViewById(R.id.joinWithPreviousButton).performClick();
        TrackSetsTest.press("Join");
        assertEquals(lap + 1, laps.getOverallNumLapTimes());
        assertEquals(400, laps.getLapTimeTime(lap));

        // All Splits on the track: the split trigger at the second fix is confirmed on the lap
        int split = Globals.getPOIs().setManualTriggerOrPOIAtGPSCoord(track, new GPSCoordinateType(48.001, 11.0), (short) 0);
        Globals.getPOIs().setTriggerType(split, 4, track);
        recalculate(openFixList(lap), 1);
        HostClock.run(() -> TrackSetsTest.press("Nearest Fix"));
        assertEquals(100, laps.getLapTime(lap).intermediateTimes.intermediateTime100[0]);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageLabel)).getText().toString().startsWith("1 of 1"));

        // Kalman smoothing from the data filter screen pulls an outlier towards its neighbours
        double[] path = LapAnalysisTest.line(30, 0.0001, 0);
        path[31] += 0.0003;
        int noisy = LapAnalysisTest.importLap(10, path);
        PositionListActivity list = openFixList(noisy);
        recalculate(list, 5);
        Intent filter = shadowOf(list).getNextStartedActivity();
        assertEquals(DataFilterActivity.class.getName(), filter.getComponent().getClassName());
        DataFilterActivity screen = Robolectric.buildActivity(DataFilterActivity.class, filter).setup().get();
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.applyButton).performClick();
        TrackSetsTest.press("Apply");
        double off = longitudeOfFix(noisy, 15) - 11.0;
        assertTrue(off + "", off > 0 && off < 0.0002);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void referenceAndVirtualBestCountTheCompleteLapsOfTheBoundaries() throws Exception {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        Laps laps = Globals.getLaps();
        laps.resetForSessionOrTrackday();
        // a 12 s loop (north through the line at 48.0, 11.0, back south 112 m east), driven from 2 s before the line
        // twice, the first time with a second's stop, and on 1 s past the line
        double[] loop = {47.9990, 11.0, 47.9995, 11.0, 48.0, 11.0, 48.0005, 11.0, 48.0010, 11.0, 48.0010, 11.00075,
                48.0010, 11.0015, 48.0005, 11.0015, 48.0, 11.0015, 47.9995, 11.0015, 47.9990, 11.0015, 47.9990, 11.00075};
        double[] path = new double[58];
        for (int i = 0; i < 29; i++) // the stop: the 6th fix twice
            System.arraycopy(loop, 2 * ((i < 6 ? i : i - 1) % 12), path, 2 * i, 2);
        int lap = LapAnalysisTest.importLap(20, path);
        int track = laps.addTrack("Loop");
        laps.changeTrackForSessionOrTrackday(lap, track, null);
        Globals.getPOIs().setTriggerType(Globals.getPOIs().setManualTriggerOrPOIAtGPSCoord(track, new GPSCoordinateType(48.0, 11.0), (short) 0), 1, track);
        recalculate(openFixList(lap), 2);
        TrackSetsTest.press("Nearest Fix");
        assertEquals(lap + 4, laps.getOverallNumLapTimes());
        // the second lap's split, from its fix list's Splits
        Globals.getPOIs().setTriggerType(Globals.getPOIs().setManualTriggerOrPOIAtGPSCoord(track, new GPSCoordinateType(48.0010, 11.00075), (short) 0), 4, track);
        recalculate(openFixList(lap + 2), 0);
        TrackSetsTest.press("Nearest Fix");

        // the first lap's reference: the fastest complete lap (12 s), not the 1 s piece after the line
        List<String> shown = details(lap + 1);
        assertTrue(shown.toString(), shown.contains("Lap #" + (lap + 3) + " - " + StringUtils.ticksString(1200, true)));
        // the second lap's virtual best: the sectors of the laps with the split, not those of the first lap without splits
        shown = details(lap + 2);
        assertEquals(shown.toString(), StringUtils.ticksString(1200, true), shown.get(shown.indexOf("Virtual Best") + 1));
    }

    private static List<String> details(int lap) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LapDetailsActivity.class).putExtra("lapIndex", lap);
        return LapDetailsTest.shown(Robolectric.buildActivity(LapDetailsActivity.class, intent).setup().get());
    }

    @Test
    public void lapListDeletesTheListedLapsAndAllLaps() throws Exception {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        Laps laps = Globals.getLaps();
        laps.resetForSessionOrTrackday();
        int first = laps.getOverallNumLapTimes();
        LapListTest.importLaps(2);
        LapAnalysisTest.importLap(50, LapAnalysisTest.line(3, 0.001, 0));

        // the session of the first two laps, listed on its own: Delete List removes those two
        Intent session = new Intent(RuntimeEnvironment.getApplication(), LapListSubActivity.class).putExtra("currentGrouping", 2).putExtra("rootIndex", first);
        org.robolectric.android.controller.ActivityController<LapListSubActivity> subScreen = Robolectric.buildActivity(LapListSubActivity.class, session).setup();
        LapListSubActivity sub = subScreen.get();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(sub).clickMenuItem(R.id.deleteList_view));
        TrackSetsTest.press("Delete");
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(first + 1, laps.getOverallNumLapTimes());
        assertTrue(sub.isFinishing());
        subScreen.pause().stop().destroy();

        org.robolectric.android.controller.ActivityController<LapListActivity> allScreen = Robolectric.buildActivity(LapListActivity.class).setup();
        LapListActivity all = allScreen.get();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(all).clickMenuItem(R.id.deleteAll_view));
        TrackSetsTest.press("Delete All");
        assertEquals(0, laps.getOverallNumLapTimes());
        allScreen.pause().stop().destroy();
    }
}
