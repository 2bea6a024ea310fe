/*
 * Robolectric tests that attach a generated 4 s onboard video to a freshly imported lap through
 * the lap details screen, then export it as an overlaid video and play it in the session player.
 * setUp builds the home activity before reading Globals, and records the lap count as the index
 * the imported lap gets and the first desktop videos folder. lapDetailsWithVideo chains the
 * details, video selection and video sync activities: it reads each intent the details screen
 * starts and hands that activity's result back through receiveResult. The export test then checks
 * the lap's stored video fields and decodes the written file. The player test compares the
 * dashboard's time and speed with values computed from the lap's fixes.
 */
package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSRecordType;
import com.obrivik.gpslibrary.model.LapAnalysisTest;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.laptimer.media.coding.FFmpegVideoSource;
import com.obrivik.laptimer.views.dashboard.TicksSpeedDashboardItem;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import com.obrivik.tripmaster.R;
import unnamed.LapDashboardOverlay;
import unnamed.LapTimerMediaManager;


/** Overlay: the lap's telemetry drawn on its video's frames into a new video file that the lap then shows. */
@RunWith(RobolectricTestRunner.class)
public class VideoOverlayTest {

    private Laps laps;
    /**
     * Index that the lap imported by lapDetailsWithVideo is expected to take; the details intent,
     * getVideoFields and the fix lookups all use it.
     */
    private int first;
    private File dir;
    /**
     * Set by lapDetailsWithVideo; the export test compares its normalized URL with the raw video
     * the lap keeps after overlaying.
     */
    private File onboard;

    @Before
    public void setUp() {
        // The home screen is set up before Globals is read, so the laps store and the video
        // directories are there for the lines below.
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        laps = Globals.getLaps();
        first = laps.getOverallNumLapTimes();
        // makeVideo writes the onboard clip into this folder, and refreshVideoSources is then
        // called so that the selection screen lists it.
        dir = new File(PoorMansPalmOS.DmDesktopVideosDirs(true)[0]);
    }

    @After
    public void forgetPurchases() {
        // Runs after each test, pairing with the buyVideoAddOn call in lapDetailsWithVideo.
        VideoLibraryTest.forgetPurchases();
    }

    /**
     * Matches the text of a touchable TextView in the latest dialog exactly, clicks it, and idles
     * the main looper so the click's handlers run before the caller goes on.
     */
    static void clickDialogButton(String label) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        for (View v : dialog.getWindow().getDecorView().getTouchables())
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
                v.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        // If no label matches, the error message lists every text the dialog holds, as collected
        // by LapListTest.texts.
        throw new AssertionError("no button " + label + " in " + LapListTest.texts(dialog.getWindow().getDecorView(), new java.util.ArrayList<String>()));
    }

    /** An imported 30 s lap (its fixes a second apart, at 18 to 22 m/s) with its 4 s onboard video added by hand (Add Video,
     *  picked in the library, its sync point set at the video's end, 400), its details screen open. */
    private LapDetailsActivity lapDetailsWithVideo() throws Exception {
        VideoLibraryTest.buyVideoAddOn();
        LapAnalysisTest.importLap(0, LapAnalysisTest.line(31, 0.00015, 0, 0.0001, 0.0002));
        onboard = VideoLibraryTest.makeVideo(dir, "onboard.mp4", 4, "640x360");
        // Without this refresh, the file written just above would not show among the selection
        // screen's rows.
        LapTimerMediaManager.getInstance(RuntimeEnvironment.getApplication()).refreshVideoSources(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LapDetailsActivity.class).putExtra("lapIndex", first);
        ActivityController<LapDetailsActivity> shown = Robolectric.buildActivity(LapDetailsActivity.class, intent).setup();
        LapDetailsActivity details = shown.get();
        assertTrue(shadowOf(details).clickMenuItem(R.id.addvideo_button));
        // The details screen is paused while the selection and sync activities run on top of it,
        // and resumed only after both results have been delivered.
        shown.pause();
        Intent pick = shadowOf(details).getNextStartedActivityForResult().intent;
        VideoSelectionActivity selection = Robolectric.buildActivity(VideoSelectionActivity.class, pick).setup().get();
        VideoLibraryTest.settle();
        // The clip's row is found by its length, formatted from 400 hundredths, which is the 4 s
        // of the generated video.
        VideoLibraryTest.tapRow(selection, StringUtils.ticksString(400, true));
        // Handing the selection's result back makes the details screen start the sync activity,
        // whose intent is read on the next line.
        shadowOf(details).receiveResult(pick, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        Intent syncing = shadowOf(details).getNextStartedActivityForResult().intent;
        VideoSyncActivity sync = Robolectric.buildActivity(VideoSyncActivity.class, syncing).setup().get();
        VideoLibraryTest.settle();
        ((SeekBar) sync.findViewById(R.id.filmView)).setProgress(400);
        sync.findViewById(R.id.setButton).performClick();
        shadowOf(details).receiveResult(syncing, shadowOf(sync).getResultCode(), shadowOf(sync).getResultIntent());
        shown.resume();
        return details;
    }

    /** The value of the details' video Type row. */
    private static String typeRow(LapDetailsActivity details) {
        List<String> shown = LapDetailsTest.shown(details);
        // A value row follows its label in the order LapDetailsTest.shown returns the texts.
        return shown.get(shown.indexOf("Type") + 1);
    }

    /** The button of the details' video footer, as the list shows it. */
    private static View footerButton(LapDetailsActivity details, int id) {
        ListView rows = (ListView) details.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is bound fresh with a null convertView, so the footer is found even if the
            // ListView has not laid it out.
            View button = rows.getAdapter().getView(i, null, rows).findViewById(id);
            if (button != null)
                return button;
        }
        throw new AssertionError("no video footer");
    }

    @Test
    public void overlayIsRenderedOnTheFramesAndLinkedToTheLap() throws Exception {
        LapDetailsActivity details = lapDetailsWithVideo();
        assertEquals("Raw Video", typeRow(details));
        // A raw video has nothing to revert to, so the revert button stays hidden until the export
        // succeeds.
        assertEquals(View.GONE, footerButton(details, R.id.revertButton).getVisibility());
        assertTrue(footerButton(details, R.id.exportButton).performClick());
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
            // The tap thread gets a looper of its own, so that code run by overlay(null) can post
            // to it and run loops on it as it would on a UI thread.
            android.os.Looper.prepare();
            tapLooper[0] = android.os.Looper.myLooper();
            try {
                overlay.overlay(null);
            } catch (Throwable t) {
                failed[0] = t;
            }
            // done is set before Looper.loop(), because loop() blocks until quitSafely is called
            // further down.
            done[0] = true;
            android.os.Looper.loop();
        });
        tap.start();
        // At most 1200 rounds of 25 ms, about 30 s of wall time. Each round also advances the main
        // looper by 25 ms, so the wait views and any work posted there run while the tap thread
        // works.
        for (int i = 0; i < 1200 && !done[0]; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        // A failure on the tap thread is rethrown here, since an exception there would not fail
        // the test on its own.
        if (failed[0] != null)
            throw new AssertionError(failed[0]);
        VideoLibraryTest.settle();
        // The OK dialog is confirmed before the tap looper quits, and only then is the overlay
        // activity expected to be finishing.
        clickDialogButton("OK");
        VideoLibraryTest.settle();
        tapLooper[0].quitSafely();
        assertTrue(overlay.isFinishing());

        out_int type = new out_int();
        out_long sync = new out_long();
        String url = laps.getVideoFields(first, sync, type);
        // Type 1 goes with the "Overlaid Video" row checked below. The sync stays at 400, and the
        // raw video field still names the onboard clip.
        assertEquals(1, type.value);
        assertEquals(400, sync.value);
        assertEquals(laps.normalizedUrl(Uri.fromFile(onboard).toString()), laps.getRawVideoFields(first, 0, null));
        // The overlaid video is a new .mp4 file; the onboard clip is not overwritten.
        assertTrue(url, url.endsWith(".mp4") && !url.endsWith("onboard.mp4"));
        // the details name the overlaid video's type and offer no other video
        details = Robolectric.buildActivity(LapDetailsActivity.class, details.getIntent()).setup().get();
        assertEquals("Overlaid Video", typeRow(details));
        assertFalse(LapDetailsTest.menu(details).findItem(R.id.addvideo_button).isVisible());
        assertEquals(View.GONE, footerButton(details, R.id.exportButton).getVisibility());
        assertEquals(View.VISIBLE, footerButton(details, R.id.revertButton).getVisibility());
        assertEquals(View.VISIBLE, footerButton(details, R.id.playButton).getVisibility());
        FFmpegVideoSource written = new FFmpegVideoSource(url, false, "check");
        // start2 is called before sampling begins; the loop counts the first buffer, then each
        // further buffer until nextSampleBuffer returns false.
        written.start2();
        int frames = 0;
        for (boolean more = written.sampleBuffer(); more; more = written.nextSampleBuffer())
            frames++;
        assertEquals(640, written.getVideoWidth());
        assertEquals(360, written.getVideoHeight());
        // 40 frames over 4 s is 10 frames a second, at the source's 640x360 size.
        assertEquals(40, frames);
        assertEquals(4.0, written.getDurationSeconds(), 0.2);
    }

    @Test
    public void sessionPlayerDrawsTheDashboardForThePlaybackPosition() throws Exception {
        LapDetailsActivity details = lapDetailsWithVideo();
        assertTrue(footerButton(details, R.id.playButton).performClick());
        Intent play = shadowOf(details).getNextStartedActivity();
        // The player is started without a request for a result, unlike the export activity.
        assertEquals(VideoSessionPlayerActivity.class.getName(), play.getComponent().getClassName());
        VideoSessionPlayerActivity player = Robolectric.buildActivity(VideoSessionPlayerActivity.class, play).setup().get();
        // the host's video surface comes up, as a device's does once the screen shows
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) player.findViewById(R.id.videoSurface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : surface.getCallbacks())
            callback.surfaceCreated(surface);
        VideoLibraryTest.settle();
        LapDashboardOverlay overlayer = ReflectionHelpers.getField(player, "overlayer");
        // overlayer is private to the player, so it is read by reflection; its dashboard must hang
        // in the player's content view.
        assertEquals(player.findViewById(R.id.contentView), overlayer.getDashboard().getParent());

        // the play button starts the video; the position poll draws the lap's time and speed where it plays
        player.play((View) null);
        VideoLibraryTest.settle();
        float playing = ReflectionHelpers.getField(player, "lastPositionSeconds");
        // The position must lie past 1 s and before the 4 s end, so that the later 1 s seek back
        // stays inside the video.
        assertTrue("" + playing, playing > 1 && playing < 4);
        assertDashboardShows(overlayer, playing);

        // paused, a tap shows the controls, and a drag of the filmstrip by a quarter of its 4 s (80 px) to the right
        // seeks a second back
        player.pause((View) null);
        long now = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        View strip = player.findViewById(R.id.scrollView);
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 180, 10, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 180, 10, 0));
        VideoLibraryTest.settle();
        float sought = ReflectionHelpers.getField(player, "lastPositionSeconds");
        // Dragging 80 px to the right, from 100 to 180, moves the position back one second within
        // 0.02 s.
        assertEquals(playing - 1, sought, 0.02f);
        assertDashboardShows(overlayer, sought);
    }

    /** The dashboard's lap time and speed: the lap ends at the video's sync point (4 s); the speed is the lap's between its
     *  fixes before and after that time. */
    private void assertDashboardShows(LapDashboardOverlay overlayer, float seconds) {
        for (Object item : overlayer.getDashboard().items)
            if (item instanceof TicksSpeedDashboardItem) {
                long ticks = ReflectionHelpers.getField(item, "timeValue");
                // The lap's end is aligned with the video's 400 at 4 s, so a position of s seconds
                // shows the lap time minus 400 plus 100·s, in ticks. For a 3000-tick lap at 2.5 s,
                // that is 3000 − 400 + 250 = 2850.
                assertEquals(laps.getLapTimeTime(first) - 400 + seconds * 100, ticks, 1);
                GPSRecordType before = new GPSRecordType(), after = new GPSRecordType();
                out_long cursor = new out_long();
                assertTrue(Globals.getFixes().getFirstRecord(first, cursor, after));
                // Steps through the fixes until after is the first fix at or past ticks, with
                // before holding the fix just ahead of it.
                while (after.ticksFromStart100 < ticks) {
                    before.copyFrom(after);
                    assertTrue(Globals.getFixes().getNextRecord(first, cursor, after));
                }
                // Linear interpolation between the two fixes: before at 2800 with speed 200 and
                // after at 2900 with speed 220 give f = 0.5 at 2850, so the expected speed is 210.
                double f = (double) (ticks - before.ticksFromStart100) / (after.ticksFromStart100 - before.ticksFromStart100);
                assertEquals(before.gpsFix.gpsSpeed10 + f * (after.gpsFix.gpsSpeed10 - before.gpsFix.gpsSpeed10),
                        (int) ReflectionHelpers.getField(item, "speed10"), 1);
                return;
            }
        // Reached only when no TicksSpeedDashboardItem is among the dashboard's items.
        throw new AssertionError("no speed on the dashboard");
    }
}
