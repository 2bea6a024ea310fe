/*
 * Opens GPSRecordingActivity on an imported lap and checks that each of its three pager tabs draws
 * something: a track path on the map, diagram items on the charts page, and bars on the laps tab.
 * A second test sends a fast horizontal swipe to a MapGadget whose listener refuses flings and
 * drags. It checks that the map still pans and reports exactly one zoom end. Two helpers serve the
 * first test: one collects the views of a type from a view tree, and one counts a diagram gadget's
 * drawn items.
 */
package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.LapAnalysisTest;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.laptimer.activities.gpsrecording.DiagramPage;
import com.obrivik.laptimer.activities.gpsrecording.GPSRecordingActivity;
import com.obrivik.laptimer.views.DiagramGadget;
import com.obrivik.laptimer.views.MapGadget;
import com.obrivik.laptimer.views.TouchZoomView;
import com.obrivik.tripmaster.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The recording analysis of a lap: its track on the map tab, its channels on the charts tab, its laps on the laps tab. */
@RunWith(RobolectricTestRunner.class)
public class RecordingAnalysisTest {

    /**
     * Walks the tree depth first, taking the view itself before its children; it appends to out
     * and returns it, so a call can start from a fresh list.
     */
    static <T extends View> List<T> find(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view))
            out.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), type, out);
        return out;
    }

    /**
     * Reads the gadget's drawItems vector by reflection; a null vector counts as 0.
     */
    static int drawn(DiagramGadget gadget) throws Exception {
        Field items = DiagramGadget.class.getDeclaredField("drawItems");
        items.setAccessible(true);
        Vector<?> v = (Vector<?>) items.get(gadget);
        return v == null ? 0 : v.size();
    }

    @Test
    public void recordingShowsTheLapsTrackChannelsAndLaps() throws Exception {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        Laps laps = Globals.getLaps();
        laps.resetForSessionOrTrackday();
        // Both laps follow the same generated line; the recording opens on the first one.
        int lap = LapAnalysisTest.importLap(0, LapAnalysisTest.line(20, 0.0005, 0, 0.0002, 0.0004, 0.0002));
        LapAnalysisTest.importLap(1, LapAnalysisTest.line(20, 0.0005, 0, 0.0002, 0.0004, 0.0002));
        int track = laps.addTrack("Chart Ring");
        // The lap gets its own track, which is also passed to the recording.
        laps.changeTrackForSessionOrTrackday(lap, track, null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GPSRecordingActivity.class).putExtra("lapIndex", lap).putExtra("track", track);
        GPSRecordingActivity recording = Robolectric.buildActivity(GPSRecordingActivity.class, intent).setup().get();
        // Idling lets the pages finish loading the lap before their views are searched.
        ShadowLooper.idleMainLooper();
        ViewPager pager = recording.findViewById(R.id.view_pager);
        // Searching from the decor view covers the views of every fragment in the window.
        View root = recording.getWindow().getDecorView();
        List<MapGadget> maps = find(root, MapGadget.class, new ArrayList<>());
        assertTrue(maps.size() > 0 && maps.get(0).hasTrackPath());

        // Tab 1 holds the diagram pages, and the first page's primary gadget must have items to
        // draw.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        List<DiagramPage> pages = find(root, DiagramPage.class, new ArrayList<>());
        assertTrue(pages.size() > 0);
        assertTrue(drawn(pages.get(0).primaryGadget) > 0);

        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        int lapBars = 0;
        // Sums the drawn items over every LapsFragment the fragment manager holds.
        for (androidx.fragment.app.Fragment f : recording.getSupportFragmentManager().getFragments())
            if (f instanceof unnamed.LapsFragment)
                lapBars += drawn((DiagramGadget) f.getView().findViewById(R.id.diagramGadget));
        assertTrue(lapBars > 0);
    }

    @Test
    public void fastPanOnAMapThatRefusesFlingsReportsItsZoomEnd() {
        final int[] zoomEnds = new int[1];
        // Built with no attributes and laid out at 400 × 400, so the touches have an area to act
        // on.
        MapGadget map = new MapGadget(RuntimeEnvironment.getApplication(), (android.util.AttributeSet) null);
        map.layout(0, 0, 400, 400);
        // Refuses flings and drags as the recording's map page does.
        map.listener = new TouchZoomView.ZoomListener() {
            public void onZoomEnd(TouchZoomView sender) { zoomEnds[0]++; }
            public void onLongPress2(TouchZoomView sender, float[] pt) { }
            public void onSingleTap(TouchZoomView sender, float[] pt) { }
            public void onFling2(boolean bRight) { }
            public void onDrag(TouchZoomView sender, float[] startpt) { }
            public void onPointSelected(float[] pt, int pointIdx) { }
            public boolean canFling(TouchZoomView sender) { return false; }
            public boolean shouldDragAt(TouchZoomView sender, float[] pt) { return false; }
            public int getMode() { return 0; }
        };

        // 150 px in 30 ms: 5000 px/s, past the fling speed
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        // The events are 10 ms apart, with x moving from 50 to 200 at y 200: down, two moves, then
        // up.
        for (int i = 0; i < actions.length; i++) {
            MotionEvent e = MotionEvent.obtain(0, i * 10, actions[i], 50 + i * 50, 200, 0);
            map.onTouchEvent(e);
            e.recycle();
        }
        float[] values = new float[9];
        map.matrix.getValues(values);
        // A positive x translation means the swipe still panned the map to the right although the
        // fling was refused; the gesture reports exactly one zoom end.
        assertTrue(values[android.graphics.Matrix.MTRANS_X] > 0);
        assertEquals(1, zoomEnds[0]);
    }
}
