package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.laptimer.media.coding.FFmpegVideoSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import com.obrivik.tripmaster.R;
import unnamed.LapDashboardOverlay;


/** Overlay: the lap's telemetry drawn on its video's frames into a new video file that the lap then shows. */
@RunWith(RobolectricTestRunner.class)
public class VideoOverlayTest {

    private Laps laps;
    private int first;
    private File dir;

    @Before
    public void setUp() {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        laps = Globals.getLaps();
        first = laps.getOverallNumLapTimes();
        dir = new File(PoorMansPalmOS.DmDesktopVideosDirs(true)[0]);
    }

    @After
    public void forgetPurchases() {
        VideoLibraryTest.forgetPurchases();
    }

    static void clickDialogButton(String label) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        for (View v : dialog.getWindow().getDecorView().getTouchables())
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
                v.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError("no button " + label + " in " + LapListTest.texts(dialog.getWindow().getDecorView(), new java.util.ArrayList<String>()));
    }

    @Test
    public void overlayIsRenderedOnTheFramesAndLinkedToTheLap() throws Exception {
        VideoLibraryTest.buyVideoAddOn();
        LapListTest.importLaps(1);
        File onboard = VideoLibraryTest.makeVideo(dir, "onboard.mp4", 4, "640x360");
        laps.addRawVideo(first, Uri.fromFile(onboard).toString(), 400);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LapDetailsActivity.class).putExtra("lapIndex", first);
        LapDetailsActivity details = Robolectric.buildActivity(LapDetailsActivity.class, intent).setup().get();
        details.exportVideo(null);
        Intent export = shadowOf(details).getNextStartedActivityForResult().intent;
        VideoLibraryTest.waitViewShown("Please wait...");
        VideoOverlayActivity overlay = Robolectric.buildActivity(VideoOverlayActivity.class, export).setup().get();
        VideoLibraryTest.settle();
        // The overlay runs where its button's tap runs it; its wait views then show through the main looper, which
        // the test runs meanwhile (Robolectric's paused main looper can't run ActivityView's nested loop).
        final Throwable[] failed = new Throwable[1];
        final boolean[] done = new boolean[1];
        final android.os.Looper[] tapLooper = new android.os.Looper[1];
        Thread tap = new Thread(() -> {
            android.os.Looper.prepare();
            tapLooper[0] = android.os.Looper.myLooper();
            try {
                overlay.overlay(null);
            } catch (Throwable t) {
                failed[0] = t;
            }
            done[0] = true;
            android.os.Looper.loop();
        });
        tap.start();
        for (int i = 0; i < 1200 && !done[0]; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        if (failed[0] != null)
            throw new AssertionError(failed[0]);
        VideoLibraryTest.settle();
        clickDialogButton("OK");
        VideoLibraryTest.settle();
        tapLooper[0].quitSafely();
        assertTrue(overlay.isFinishing());

        out_int type = new out_int();
        out_long sync = new out_long();
        String url = laps.getVideoFields(first, sync, type);
        assertEquals(1, type.value);
        assertEquals(400, sync.value);
        assertEquals(laps.normalizedUrl(Uri.fromFile(onboard).toString()), laps.getRawVideoFields(first, 0, null));
        assertTrue(url, url.endsWith(".mp4") && !url.endsWith("onboard.mp4"));
        FFmpegVideoSource written = new FFmpegVideoSource(url, false, "check");
        written.start2();
        int frames = 0;
        for (boolean more = written.sampleBuffer(); more; more = written.nextSampleBuffer())
            frames++;
        assertEquals(640, written.getVideoWidth());
        assertEquals(360, written.getVideoHeight());
        assertEquals(40, frames);
        assertEquals(4.0, written.getDurationSeconds(), 0.2);
    }
}
