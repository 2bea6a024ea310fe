/*
 * Checks, under Robolectric, how LapTimerMediaManager starts its two players and how it keeps a
 * display name for each video URL. Each test runs after the GPS library is loaded and
 * PoorMansPalmOS has been given the application context. The playback test reads back the intents
 * that the screen started, in the order they were started. The naming test uses only static calls,
 * so it needs no screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.laptimer.activities.VideoPlayerActivity;
import com.obrivik.laptimer.activities.VideoSessionPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The media manager: starts playback of a video or a lap's session, and keeps the PiP names of videos. */
@RunWith(RobolectricTestRunner.class)
public class LapTimerMediaManagerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GPSLibrary.loadLibrary();
        PoorMansPalmOS.setApplicationContext(app);
    }

    @Test
    public void playingOpensThePlayerForTheVideoOrTheSessionPlayerForTheLap() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The manager is fetched with the screen that later starts the players, and the same
        // screen is passed again to each play call.
        LapTimerMediaManager manager = LapTimerMediaManager.getInstance(screen);
        manager.playVideo("http://localhost/videos/lap1.mp4", screen);
        // Started intents are handed back one at a time, oldest first, so the later call sees the
        // session player's intent and not this one again.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://localhost/videos/lap1.mp4", started.getStringExtra("url"));

        manager.playVideoSession(7, screen);
        started = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoSessionPlayerActivity.class.getName(), started.getComponent().getClassName());
        // 65535 is only the fallback for a missing extra; it differs from 7, so an intent without
        // lapIndex fails here.
        assertEquals(7, started.getIntExtra("lapIndex", 65535));
    }

    @Test
    public void pipNamesAreKeptPerVideoAndTheRearViewNameIsRecognised() {
        String url = "file:///sdcard/Movies/rear.mp4";
        // Null means no name has been stored yet for this URL.
        assertNull(LapTimerMediaManager.getStoredVideoName(url));
        LapTimerMediaManager.setStoredVideoName("Rear View", url);
        assertEquals("Rear View", LapTimerMediaManager.getStoredVideoName(url));
        // Names are kept per exact URL: another file in the same folder has no name.
        assertNull(LapTimerMediaManager.getStoredVideoName("file:///sdcard/Movies/other.mp4"));
        // "Rear View" is recognised as the rear-view name, read back through the store; "Cockpit"
        // is not.
        assertTrue(LapTimerMediaManager.isRearViewMirrorName(LapTimerMediaManager.getStoredVideoName(url)));
        assertFalse(LapTimerMediaManager.isRearViewMirrorName("Cockpit"));
        // an empty name clears it
        LapTimerMediaManager.setStoredVideoName("", url);
        assertNull(LapTimerMediaManager.getStoredVideoName(url));
    }
}
