package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.laptimer.views.tiles.TileCell;
import com.obrivik.laptimer.views.tiles.TiledLayout;
import com.obrivik.tripmaster.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.FixStatus;
import unnamed.ElementView;
import unnamed.HealthStatusDialog;

/**
 * The app stays up: the home screen after About's agree, with GPS fixes arriving through Android's location service
 * (and Android's own graphics, whose fonts have the metrics that the status dialog's rows draw their names with).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStaysUpTest {
    private Application app;
    private LapTimerTiledActivity home;
    private long fixTime;
    private int fixes;

    @Before
    public void startTheApp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        home = Robolectric.buildActivity(LapTimerTiledActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        Robolectric.buildActivity(AboutActivity.class, about).setup().get().agree(null);
        fixTime = System.currentTimeMillis() / 1000 * 1000;
    }

    /** One second of the app's time: a fix heading north at 20 m/s, then the app's timers run. */
    private void secondWithFix() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(48.0 + 0.00018 * fixes++);
        l.setLongitude(11.0);
        l.setAltitude(500);
        l.setAccuracy(4);
        l.setSpeed(20);
        l.setTime(fixTime += 1000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void homeScreenStaysUpForAMinuteWithFixesAndOpensTheSystemStatus() {
        for (int s = 0; s < 60; s++)
            secondWithFix();
        assertFalse(home.isFinishing());
        assertTrue(Globals.getFixes().isRealtimeGPSFixUsable());

        // the home screen's window shown, as Android's window manager shows it (Robolectric's shows none):
        // the tap on its System Status tile opens the status screen
        home.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        secondWithFix();

        TiledLayout tiles = (TiledLayout) home.getSupportFragmentManager().findFragmentById(R.id.contentFragment)
                .getView().findViewById(R.id.tiles);
        TileCell status = null;
        for (int i = 0; i < tiles.getChildCount(); i++) {
            TextView label = (TextView) tiles.getTileCell(i).findViewById(R.id.titleLabel);
            if (label != null && "System Status".contentEquals(label.getText()))
                status = tiles.getTileCell(i);
        }
        assertNotNull(status);
        status.performClick();
        ShadowLooper.idleMainLooper();
        android.app.Dialog screen = ShadowDialog.getLatestDialog();
        assertTrue(screen instanceof HealthStatusDialog);
        assertTrue(screen.isShowing());
        // the status of each part (the GPS sensor, the position, ...) and the overall status
        assertTrue(((ViewGroup) screen.findViewById(R.id.healthStatusView)).getChildCount() > 1);
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.overallStatusView)).getChildCount());
        // each row shows its name (a line of text), and the overall status its label, inside its pill (ascent to descent)
        // and the help mark beside a name (GPS Position, ...) is a small one in the line: it widens its pill by no more than the pill is high
        Paint text = new Paint();
        text.setTextSize(home.getResources().getDimension(R.dimen.CellValueFontSize));
        float inset = home.getResources().getDimension(R.dimen.ElementViewHorizontalInset);
        int marked = 0;
        for (int view : new int[] { R.id.healthStatusView, R.id.overallStatusView })
            for (int i = 0; i < ((ViewGroup) screen.findViewById(view)).getChildCount(); i++) {
                ElementView row = (ElementView) ((ViewGroup) screen.findViewById(view)).getChildAt(i);
                assertTrue(row.text, row.text.length() > 0 && row.getBaseline() > 0);
                assertTrue(row.text, row.getBaseline() + text.ascent() >= 0 && row.getBaseline() + text.descent() <= row.getHeight());
                float mark = row.getWidth() - Math.max(text.measureText(row.text), text.measureText("0")) - 2 * inset;
                assertTrue(row.text + ": " + mark, mark <= row.getHeight());
                marked += mark > 1 ? 1 : 0;
            }
        assertTrue(marked > 0);
    }

    @Test
    public void fixStatusReadsTheInternalGPS() {
        assertFalse(Globals.getFixes().isRealtimeGPSFixUsable());
        secondWithFix();
        secondWithFix();
        FixStatus status = FixStatus.fromFix(Globals.getFixes().getRealtimeGPSFix());
        // a location, no NMEA and no satellites: a GPS fix whose satellites are guessed from its accuracy
        assertEquals(2, status.type);
        assertEquals(10, status.satelliteCount);
        assertEquals(3, status.level);
        assertTrue(status.receiverBusy);
        // no fix for longer than its live time: not usable any more
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(Globals.getFixes().isRealtimeGPSFixUsable());
    }

    /** The video library open for 10 s while the host's Wi-Fi is on with no gateway (as a phone's that joined no network):
     *  the external camera has no address, and the app stays up. */
    @Test
    public void videoLibraryStaysUpOnWifiWithoutGateway() throws Exception {
        VideoLibraryTest.buyVideoAddOn(Defines.SatellitesEnabled);
        try {
            assertTrue(home.onOptionsItemSelected(new RoboMenuItem(R.id.videolist_view)));
            VideoListActivity videos = Robolectric.buildActivity(VideoListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            for (int s = 0; s < 10; s++)
                secondWithFix();
            assertFalse(videos.isFinishing());
        } finally {
            VideoLibraryTest.forgetPurchases();
        }
    }
}
