/*
 * Buys the performance add-on, opens its screen from the Race group, and checks the speed range
 * buttons and one timed run. Purchases are restored in the add-on list, then the home screen is
 * built a second time, and the Performance tile is tapped on that one. Fixes then go through the
 * location service, and the run ends as a lap time of a track named after the range. The @After
 * method clears both the store's purchases and the app's remembered product ids.
 */
package com.obrivik.laptimer.activities.sportchrono;

import com.obrivik.laptimer.activities.OnlineTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.model.PerformanceEngine;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.laptimer.activities.AddOnListActivity;
import com.obrivik.laptimer.activities.LapTimerApplication;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.laptimer.views.tiles.TileCell;
import com.obrivik.laptimer.views.tiles.TiledLayout;
import com.obrivik.tripmaster.HostClock;
import com.obrivik.tripmaster.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AddOnsManager;

/** The performance screen: the speed range set from its buttons, and a run from the start to the stop speed measured on the GPS fixes. */
@RunWith(RobolectricTestRunner.class)
public class PerformanceTest {

    /**
     * The value is read by class name from the private field, with no unit added, so a speed reads
     * 0 rather than 0 km/h.
     */
    private static String shown(Object gadget) throws Exception {
        Field value = Class.forName("com.obrivik.laptimer.views.digitalgadgets.DigitalGadget").getDeclaredField("value");
        value.setAccessible(true);
        return (String) value.get(gadget);
    }

    private static void tap(LapTimerTiledActivity home, String title) {
        OnlineTest.tap(home, title);
    }

    /** The chrono screens refresh every 1/5 s of the library's clock. */
    static void refresh() throws InterruptedException {
        // Two rounds of 250 ms of real sleep and 100 ms of main looper time. The sleeps let more
        // than two 1/5 s periods pass, and the idles run what the looper has due.
        for (int i = 0; i < 2; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The purchase ends with the test: the owned products are the app's memory of the store. */
    @After
    public void forgetThePurchase() {
        BillingClient.setPurchasesForTest(Collections.emptyList());
        // productIds is set back to null by reflection, so no product stays remembered for the
        // next test.
        ReflectionHelpers.setStaticField(AddOnsManager.class, "productIds", null);
    }

    @Test
    public void theBoughtScreenSetsItsSpeedRangeAndTimesARunOnTheFixes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PoorMansPalmOS.setApplicationContext(app);
        PoorMansPalmOS.PrefSetAppIntPreference("kUnits", 1); // km/h
        PoorMansPalmOS.PrefSetAppBooleanPreference("kGPSSpeedSourceCalculated", true); // the speeds the receiver gives
        // A first home screen, built before any purchase; the screens it starts on its own are
        // drained.
        LapTimerTiledActivity home = Robolectric.buildActivity(LapTimerTiledActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        while (shadowOf(app).getNextStartedActivity() != null) ; // About, permission request

        // the add-on, bought in the store and restored in the add-on list
        BillingClient.setPurchasesForTest(Collections.singletonList(
                new Purchase("{\"productIds\":[\"" + Defines.productPerformance + "\"],\"purchaseState\":1}", "")));
        AddOnListActivity addOns = Robolectric.buildActivity(AddOnListActivity.class).setup().get();
        HostClock.run(() -> addOns.restore(null));
        ShadowLooper.idleMainLooper();
        // The home screen is built again after the restore, and the Race and Performance taps go
        // to this one.
        home = Robolectric.buildActivity(LapTimerTiledActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        while (shadowOf(app).getNextStartedActivity() != null) ;

        Globals.getPrefs().load(); // the settings, as the app reads them when it comes to the foreground
        tap(home, "Race");
        tap(home, "Performance");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PerformanceActivity.class.getName(), intent.getComponent().getClassName());
        PerformanceActivity screen = Robolectric.buildActivity(PerformanceActivity.class, intent).setup().get();
        refresh();
        // The screen puts the engine in performance mode. The range starts at 0 to 100, and
        // decrementing the start is disabled at 0.
        assertTrue(LapTimerApplication.getSportChronoState().lapTimerEngine.isInPerformanceMode());
        assertEquals("0", shown(screen.findViewById(R.id.startSpeedGadget)));
        assertEquals("100", shown(screen.findViewById(R.id.stopSpeedGadget)));
        assertFalse(screen.findViewById(R.id.decStartGadget).isEnabled());

        // 0-90 km/h from the buttons
        screen.findViewById(R.id.incStartGadget).performClick();
        // The increment and this decrement bring the start back to 0; one decrement of the stop
        // takes it from 100 to 90, a step of 10.
        screen.findViewById(R.id.decStartGadget).performClick();
        screen.findViewById(R.id.decStopGadget).performClick();
        refresh();
        assertEquals("0", shown(screen.findViewById(R.id.startSpeedGadget)));
        assertEquals("90", shown(screen.findViewById(R.id.stopSpeedGadget)));
        // The range is also the name of the track that the run's time is stored under.
        assertEquals("0-90 km/h", PerformanceEngine.CurrentSpeedRangeTrackName());

        // standing, then 10 m/s² for 3 s: from 0 at 2 s to 25 m/s (90 km/h) at 4.5 s
        Laps laps = Globals.getLaps();
        int lapsBefore = laps.getOverallNumLapTimes();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long start = System.currentTimeMillis() / 1000 * 1000;
        // Speeds in m/s, rising by 10 a fix from the fourth fix.
        float[] speeds = {0, 0, 0, 10, 20, 30, 30};
        for (int i = 0; i < speeds.length; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            // Latitude 48.0 + 0.0001 i², so the step between fixes grows with i, as an
            // accelerating car's would.
            l.setLatitude(48.0 + 0.0001 * i * i);
            l.setLongitude(11.0);
            l.setAccuracy(3);
            l.setSpeed(speeds[i]);
            l.setTime(start + i * 1000L);
            shadowOf(locationManager).simulateLocation(l);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // At the fifth fix, 20 m/s or 72 km/h, between 0 and 90, the run must be on; the
            // message shows speed and mode if it is not.
            if (i == 4)
                assertTrue("speed " + Globals.getFixes().getRealtimeGPSFix().gpsSpeed10 + ", mode " + LapTimerApplication.getSportChronoState().lapTimerEngine.isInPerformanceMode(),
                        LapTimerApplication.getSportChronoState().lapTimerEngine.getPerformanceEngine().isRunning());
        }
        refresh();
        assertEquals(lapsBefore + 1, laps.getOverallNumLapTimes());
        // lapTime100 is in hundredths: 90 km/h is 25 m/s, reached 2.5 s after leaving 0 at 10
        // m/s², so 250, shown as 0:02.50.
        assertEquals(250, laps.getLapTime(lapsBefore).lapTime100);
        assertEquals("0-90 km/h", laps.getTracknameFromTrack(laps.getTrackLapTime(lapsBefore)));
        assertEquals("0:02.50", shown(screen.findViewById(R.id.lastTimeGadget)));
    }
}
