/*
 * Drives the app's live screens under Robolectric with simulated GPS fixes and checks what their
 * gadgets show. Each test starts the home screen with startHome and opens a screen with tap and
 * started, or with tile for the Race group. It then feeds fixes through drive, lap or driveNorth,
 * lets the screens refresh with settle, and reads gadgets by reflection through shown and field.
 * fixTime is static and only grows, by 1000 ms a fix; latitude belongs to the test instance and is
 * where driveNorth leaves the car. Alerts are read and answered newest first through message and
 * press.
 */
package com.obrivik.laptimer.activities.sportchrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.POIs;
import com.obrivik.gpslibrary.model.Pozyx;
import com.obrivik.gpslibrary.model.UserManager;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.laptimer.activities.POIListActivity;
import com.obrivik.laptimer.views.digitalgadgets.SpeedGaugeGadget;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.model.POISetImporter;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_short;
import com.obrivik.gpslibrary.model.ClientServerTest;
import com.obrivik.laptimer.activities.AddOnListActivity;
import com.obrivik.laptimer.activities.ImportDataActivity;
import com.obrivik.laptimer.activities.VideoLibraryTest;
import com.obrivik.laptimer.activities.LapListTest;
import com.obrivik.laptimer.activities.OnlineTest;
import com.obrivik.server.AddOnSyncStandIn;
import com.obrivik.laptimer.activities.LapTimerApplication;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.laptimer.activities.SettingsActivity;
import com.obrivik.laptimer.activities.VehicleDescriptionDetailsActivity;
import com.obrivik.laptimer.views.digitalgadgets.DigitalGadget;
import com.obrivik.laptimer.views.mapannotations.MapAnnotation;
import com.obrivik.laptimer.views.tiles.TileCell;
import com.obrivik.laptimer.views.tiles.TiledLayout;
import com.obrivik.tripmaster.HostClock;
import com.obrivik.tripmaster.R;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import unnamed.ChronoController;

/** The live screens, each opened from its home tile, show what the fixes coming through Android's location service add up to. */
@RunWith(RobolectricTestRunner.class)
public class LiveScreensTest {

    private Application app;
    private LapTimerTiledActivity home;
    /**
     * The current time cut to a whole second, e.g. 12345 ms becomes 12000. drive adds 1000 before
     * each use, so the first fix is one second after this, and later fixes keep counting on from
     * the last one.
     */
    private static long fixTime = System.currentTimeMillis() / 1000 * 1000;

    /** The add-ons bought (the store's restore of the purchases), then the home screen. */
    private void startHome(boolean buy) throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the settings' speed source: the speed that the location service gives
        PoorMansPalmOS.setApplicationContext(app);
        PoorMansPalmOS.PrefSetAppBooleanPreference("kGPSSpeedSourceCalculated", true);
        // With buy, the store reports one bought product, which is restored through the add-on
        // list before the home screen is built; without it, no purchase is set here.
        if (buy) {
            BillingClient.setPurchasesForTest(Collections.singletonList(new Purchase("{\"productIds\":[\"-1\"],\"purchaseState\":1}", "")));
            AddOnListActivity store = Robolectric.buildActivity(AddOnListActivity.class).setup().get();
            HostClock.run(() -> store.restore(null)); // its progress view waits in a nested loop
            ShadowLooper.idleMainLooper();
            store.finish();
        }
        // The home screen is started with the package's launch intent, as the launcher would, and
        // setup takes it through create, start and resume.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        home = Robolectric.buildActivity(LapTimerTiledActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        while (shadowOf(app).getNextStartedActivity() != null) ; // About, permission request
        // Reads the preferences into Globals, so the speed source written above takes effect.
        Globals.getPrefs().load();
    }

    /** The purchases end with the test: the store's list, and the products that the app remembers (in memory beside its preferences). */
    @After
    public void endPurchases() {
        VideoLibraryTest.forgetPurchases();
    }

    private void tap(String title) {
        OnlineTest.tap(home, title);
    }

    /** The screen that the home screen started, set up as Android would. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T started(String by) throws Exception {
        // A null intent fails with the name of the tap that should have started something. The
        // class is loaded by the component's name and built with that intent, so the screen gets
        // its extras.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(by + " started nothing", intent);
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** The screen of a tile of the Race group. */
    private <T extends Activity> T tile(String title) throws Exception {
        // The live screens' tiles sit in the Race group, so it is opened first; the second tap
        // starts the screen.
        tap("Race");
        tap(title);
        return started(title);
    }

    /**
     * declaring must be the class that declares the field, as getDeclaredField sees no inherited
     * fields; for a gadget of a subclass that is DigitalGadget.
     */
    static Object field(Object object, Class<?> declaring, String name) throws Exception {
        Field f = declaring.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    /** What a gadget shows: its value and unit. */
    static String shown(Activity screen, int id) throws Exception {
        DigitalGadget gadget = (DigitalGadget) screen.findViewById(id);
        Object unit = field(gadget, DigitalGadget.class, "unit");
        // The unit is added after a space only when it is neither null nor empty, e.g. value 40.00
        // with an empty unit reads 40.00, value 295 with ft reads 295 ft.
        return field(gadget, DigitalGadget.class, "value") + (unit != null && !"".equals(unit) ? " " + unit : "");
    }

    /** The next fix, a second after the last, through the location service; the app's 20 ms loop takes it, and the clock runs on to the next. */
    public static void drive(double latitude, double longitude, float metersPerSecond) {
        Application app = RuntimeEnvironment.getApplication();
        // A GPS provider fix with 3 m accuracy, carrying the given speed whatever distance lies
        // between it and the last fix.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAccuracy(3);
        l.setSpeed(metersPerSecond);
        // fixTime is raised before it is used, so each fix is exactly 1000 ms after the one
        // before, e.g. 12000 then 13000.
        l.setTime(fixTime += 1000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // 40 ms of the main looper give the 20 ms loop two passes with the fix; these 40 ms and
        // the 960 below make the second between fixes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        ShadowSystemClock.advanceBy(Duration.ofMillis(960)); // the rest of the second to the next fix
    }

    /** The screens' next refresh (every 200 ms). */
    private static void settle() {
        // 300 ms is longer than one 200 ms period, so at least one refresh runs after the last
        // fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** One lap of a 40 s rectangle, a fix a second: north across the start/finish line at 48.0, 11.0 (5 s in), east past the split (15 s in), south, west. */
    public static void lap(int fixes) {
        for (int i = 0; i < fixes; i++) {
            // Ten fixes a side: side runs 0 to 3 for i below 40, and k is the step along it, e.g.
            // i = 15 gives side 1, k 5, the point 48.0010, 11.0015, the split.
            int side = i / 10, k = i % 10;
            // On side 0, k = 5 gives 47.9990 + 0.0010 = 48.0000, the start/finish line. Each call
            // starts over at side 0, so fewer than 40 fixes stop partway round, e.g. 18 ends on
            // the east side two fixes past the split.
            double[] p = side == 0 ? new double[] {47.9990 + 0.0002 * k, 11.0}
                    : side == 1 ? new double[] {48.0010, 11.0 + 0.0003 * k}
                    : side == 2 ? new double[] {48.0010 - 0.0002 * k, 11.0030}
                    : new double[] {47.9990, 11.0030 - 0.0003 * k};
            // Every fix reports 22 m/s.
            drive(p[0], p[1], 22);
        }
    }

    /** The track Ring from its track set: its start/finish line at 48.0, 11.0 and a split; its index. */
    public static int importTrack() throws Exception {
        // The set is written to the library's desktop temp directory and imported from that path.
        File set = new File(PoorMansPalmOS.DmDesktopTmpDir(), "Ring.hpoil");
        FileWriter w = new FileWriter(set);
        // Trigger type 1 is the start/finish at 48.0, 11.0 and type 4 the split at 48.0010,
        // 11.0015, the point that lap() reaches 15 s in.
        w.write("<?xml version=\"1.0\"?>\n<poiset version=\"1\">\n <track name=\"Ring\" trackID=\"0\" certificate=\"0\"/>\n"
                + " <poi lat=\"48.0\" lon=\"11.0\" triggerType=\"1\" description=\"Start/Finish\"/>\n"
                + " <poi lat=\"48.0010\" lon=\"11.0015\" triggerType=\"4\" description=\"Split\"/>\n</poiset>\n");
        w.close();
        // The index goes into a one-element array because a lambda cannot assign a local. It is
        // read as soon as importFile returns, so it stays 0 unless the callback has been called by
        // then.
        final int[] track = {0};
        POISetImporter importer = new POISetImporter();
        importer.importFile(set.getPath(), true, (ok, index) -> track[0] = index);
        importer.releasePeer();
        return track[0];
    }

    private static String speed(int kmh10) {
        // kmh10 is in tenths of km/h. It is formatted by Units and followed by a space and the
        // unit string, so it matches a speed gadget's value and unit.
        return Units.SpeedToStr(kmh10, false, false) + " " + Units.SpeedUnitStr();
    }

    @Test
    public void timerCountsTheLapsOfTheSessionWithTheirTimes() throws Exception {
        startHome(true);
        // The Timer is opened before the track is imported and set, so it is already up when the
        // laps start.
        TimerActivity timer = tile("Timer");
        int track = importTrack();
        Globals.getLaps().setCurrentTrack(track);
        Laps laps = Globals.getLaps();
        // Counted from the number stored before, so only the lap times of this test are checked.
        int before = laps.getOverallNumLapTimes();
        // The line is crossed at fixes 5, 45 and 85. The first crossing starts lap 1, the second
        // ends it after 40 s and the third ends lap 2 after 40 s, so two lap times are added and
        // lap 3 runs. lap(18) stops 12 fixes into lap 3, past the split at its 10th.
        lap(40);
        lap(40);
        lap(18);
        assertEquals(before + 2, laps.getOverallNumLapTimes());
        // Lap 3 is the running one, shown with its ordinal suffix after the number.
        assertEquals("3 " + StringUtils.ordinalSuffix(3), shown(timer, R.id.lapGadget));
        // Last and reference are both 40.00, as both finished laps took 40 fixes a second apart.
        assertEquals("40.00", shown(timer, R.id.lastTimeGadget));
        assertEquals("40.00", shown(timer, R.id.referenceTimeGadget));
        // the button bar follows the engine: while lapping, Stop, Interrupt and Alert
        for (int id : new int[] {R.id.stopButton, R.id.interruptButton, R.id.alertButton})
            assertEquals(View.VISIBLE, timer.findViewById(id).getVisibility());

        // the intermediate button's split: the running lap's second, after the track's split 10 s in
        ChronoController chrono = LapTimerApplication.getSportChronoState();
        out_short splits = new out_short();
        // Beside the returned value, the out_short receives the number of splits; after the
        // intermediate button it must read 2, and the value must lie between 1000 and 1500.
        assertEquals(1000, chrono.lapTimerEngine.getSportChronoEngine().getIntermediate(splits));
        chrono.stopIntermediate(timer);
        long split = chrono.lapTimerEngine.getSportChronoEngine().getIntermediate(splits);
        assertEquals(2, splits.value);
        assertTrue(String.valueOf(split), split > 1000 && split < 1500);

        // stopped, then Show Manual Timing ticked in the Settings (the home screen's menu) and left: the Timer offers Go
        timer.findViewById(R.id.stopButton).performClick();
        // The settings screen is built from the intent that the menu item started. The row is
        // ticked there, and the screen goes through pause, stop and destroy, as leaving it would,
        // before the Timer is opened again.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.settings_view));
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        VideoLibraryTest.tapRow(settings.get(), "Show Manual Timing");
        settings.pause().stop().destroy();
        // Only the Timer tile is tapped, as the Race group is still open from before; the new
        // Timer screen is set up after the setting changed.
        tap("Timer");
        TimerActivity again = started("Timer");
        assertEquals(View.VISIBLE, again.findViewById(R.id.goButton).getVisibility());
    }

    /** Fixes a second apart northwards at the given speeds (m/s); the fixes' way gives the speed (the default speed source). */
    private void driveNorth(double... metersPerSecond) {
        // latitude grows by v / 111195 degrees a fix, as one degree of latitude is about 111195 m,
        // so each fix lies v metres north of the last, e.g. v = 12 adds 0.000108°.
        for (double v : metersPerSecond)
            drive(latitude += v / 111195.0, 11.0, (float) v);
    }

    /**
     * Starts at 48.0 in each test, as JUnit makes a new instance for each test method.
     */
    private double latitude = 48.0;

    @Test
    public void bikeTimerShowsTheSpeedAndTheTopOfTheLastSeconds() throws Exception {
        startHome(false);
        BikeTimerActivity bike = tile("Bike Timer");
        // Seven fixes at 12 m/s, then four at 6 m/s.
        driveNorth(12, 12, 12, 12, 12, 12, 12, 6, 6, 6, 6);
        settle();
        // In tenths of km/h, 6 m/s is 21.6 km/h, so 216 is the current speed; the gauge keeps 432,
        // the 43.2 km/h of the earlier 12 m/s. The 90 m of distance is 295.3 ft, shown whole.
        assertEquals(speed(216), shown(bike, R.id.speedGadget));
        assertEquals(432, field(bike.findViewById(R.id.speedGaugeGadget), SpeedGaugeGadget.class, "lastSpeed"));
        // the distance from the first fix: 6 × 12 m and 3 × 6 m, 90 m
        assertEquals("295 ft", shown(bike, R.id.distanceGadget));
    }

    @Test
    public void speedoShowsTheTopSpeedAndTheTripAverageAndResetsThem() throws Exception {
        startHome(true);
        SpeedoActivity speedo = tile("Speedo");
        // Up to 26 m/s, which is 93.6 km/h or 936 tenths, then down to 15. The test takes any
        // session top above 800 and up to 936.
        driveNorth(10, 14, 18, 22, 26, 26, 15, 15, 15);
        settle();
        int top = Globals.getPrefs().getTopSpeedSession().gpsSpeed10;
        assertTrue(String.valueOf(top), top > 800 && top <= 936);
        assertEquals(speed(top), shown(speedo, R.id.maxSpeedGadget));
        // The expected average comes from the fixes' own figure, formatted the same way, so the
        // screen must show exactly it.
        assertEquals(speed(Globals.getFixes().getTCAverageSpeedMoving(false)), shown(speedo, R.id.avgSpeedMovingGadget));
        // A click on each gadget resets its value; after the refresh both show - before any unit.
        speedo.findViewById(R.id.maxSpeedGadget).performClick();
        speedo.findViewById(R.id.avgSpeedMovingGadget).performClick();
        settle();
        assertEquals("-", shown(speedo, R.id.maxSpeedGadget).split(" ")[0]);
        assertEquals("-", shown(speedo, R.id.avgSpeedMovingGadget).split(" ")[0]);
    }

    @Test
    public void tripShowsTheTripAndTheWayToTheChosenPOI() throws Exception {
        startHome(true);
        TripActivity trip = tile("Trip");
        // The trip is reset first, so its times count only the fixes below.
        trip.resetTrip(null);
        // Eight fixes at 20 m/s, then ten standing.
        driveNorth(20, 20, 20, 20, 20, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        settle();
        assertEquals("00:00:07.00", shown(trip, R.id.timeInMovementGadget));
        assertEquals("00:00:09.00", shown(trip, R.id.timeStandstillGadget));
        // The overall time is the sum of the two, 7 + 9 = 16 s, as
        // hours:minutes:seconds.hundredths.
        assertEquals("00:00:16.00", shown(trip, R.id.timeOverallGadget));
        assertFalse(shown(trip, R.id.distanceGadget).startsWith("-"));
        assertTrue(trip.onOptionsItemSelected(new RoboMenuItem(R.id.reset_button)));
        settle();
        assertEquals("-", shown(trip, R.id.timeInMovementGadget));

        // a POI 2 km north, chosen in the waypoint's hover from the POI list
        POIs pois = Globals.getPOIs();
        // 0.018° north of the car is about 0.018 × 111195 = 2001 m.
        int poi = pois.setManualTriggerOrPOIAtGPSCoord(0, new GPSCoordinateType(latitude + 0.018, 11.0), (short) 0);
        pois.setDescription(poi, "Hut");
        // The waypoint gadget opens a dialog whose POI button starts the POI list for a result.
        // The list itself is not run: its answer is handed back with the POI's index under
        // selectedIndex.
        trip.findViewById(R.id.waypointGadget).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.poiButton).performClick();
        Intent list = shadowOf(trip).getNextStartedActivityForResult().intent;
        assertEquals(POIListActivity.class.getName(), list.getComponent().getClassName());
        shadowOf(trip).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("selectedIndex", poi));
        // After three more fixes 10 m apart, about 1971 m are left, 1.22 mi, shown as 1.2 mi. The
        // POI lies on the same longitude, due north, so the course is 0°.
        driveNorth(10, 10, 10);
        settle();
        assertEquals("Hut", shown(trip, R.id.waypointGadget));
        assertEquals("1.2 mi", shown(trip, R.id.distanceToWaypointGadget));
        assertEquals("0 \u00B0", shown(trip, R.id.courseToWaypointGadget));
        long seconds = Globals.getFixes().getSecondsToArrival();
        assertTrue(String.valueOf(seconds), seconds > 0);
        // Hours, minutes and seconds are taken from getSecondsToArrival, e.g. 197 s gives
        // 00:03:17.00.
        assertEquals(String.format("%02d:%02d:%02d.00", seconds / 3600, seconds / 60 % 60, seconds % 60), shown(trip, R.id.estimatedTimeToWaypointGadget));
    }

    @Test
    public void mapShowsTheRecentFixesTheTriggersAndTheReferenceLap() throws Exception {
        startHome(false);
        // the track that New Track makes at the start/finish line 48.0, 11.0, lapped on
        tap("Setup");
        tap("New Track");
        // Three standing fixes at 48.0, 11.0 give the New Track assistant its current position.
        for (int i = 0; i < 3; i++)
            drive(48.0, 11.0, 0);
        View define = ShadowDialog.getLatestDialog().findViewById(R.id.defineButton);
        define.performClick();
        ShadowLooper.idleMainLooper();
        define.performClick(); // done: the Timer opens
        ShadowLooper.idleMainLooper();
        // Back on the home screen, the screens started so far are dropped, so the Map tile's
        // screen is the next one read.
        home.onBackPressed();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Ninety fixes are lapped before the Map opens, then five more with it open, on the first
        // side of the next lap at longitude 11.0.
        lap(40);
        lap(40);
        lap(10);
        MapActivity map = tile("Map");
        lap(5);
        settle();
        GoogleMap googleMap = map.map;
        // The map's markers and polylines are read by reflection from GoogleMap's private lists.
        List<?> markers = (List<?>) field(googleMap, GoogleMap.class, "markers");
        List<?> polylines = (List<?>) field(googleMap, GoogleMap.class, "polylines");
        List<String> triggers = new ArrayList<String>();
        int fixes = 0;
        // A marker whose annotation style name ends in Fix counts as a recent fix; any other is a
        // trigger, kept by title.
        for (Object marker : markers) {
            MapAnnotation annotation = (MapAnnotation) ((Marker) marker).getTag();
            if (annotation.style.name().endsWith("Fix"))
                fixes++;
            else
                triggers.add(annotation.title);
        }
        assertTrue(String.valueOf(fixes), fixes >= 5);
        assertEquals(1, triggers.size()); // the new track's start/finish
        // The single polyline is the reference lap.
        assertEquals(1, polylines.size());
        // the camera follows the car, at its current fix
        CameraPosition camera = googleMap.getCameraPosition();
        assertEquals(Globals.getFixes().getRealtimeGPSFix().pos.latitude, camera.target.latitude, 1e-6);
        // Longitude 11.0, as the last five fixes run north along it.
        assertEquals(11.0, camera.target.longitude, 1e-6);
    }

    /** Clicks the button that reads label of the latest alert that has one. */
    private static void press(String label) {
        // Dialogs are searched newest first, and in each the positive, neutral and then negative
        // button. Only androidx AlertDialogs are searched; any other dialog gives no button.
        // contentEquals compares the label with the button's CharSequence text.
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = shown.get(i) instanceof AlertDialog ? ((AlertDialog) shown.get(i)).getButton(which) : null;
                if (button != null && label.contentEquals(button.getText())) {
                    button.performClick();
                    // Idling after the click lets the dialog or screen that follows come up before
                    // the caller goes on.
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        throw new AssertionError("no button " + label);
    }

    /** The message of the latest alert that begins so. */
    private static String message(String begin) {
        // Dialogs without a messageLabel are passed over; the texts of the labels that do not
        // match are collected, so a failure lists what was shown.
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        List<String> messages = new ArrayList<String>();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView label = (TextView) shown.get(i).findViewById(R.id.messageLabel);
            if (label != null && label.getText().toString().startsWith(begin))
                return label.getText().toString();
            if (label != null)
                messages.add(label.getText().toString());
        }
        throw new AssertionError("no alert " + begin + " in " + messages);
    }

    @Test
    public void assistantsMakeTracksAtTheCurrentFixAndDefineTheDriver() throws Exception {
        startHome(false);
        Laps laps = Globals.getLaps();
        POIs pois = Globals.getPOIs();
        // The expected name fills the track name format with the count of real tracks plus one,
        // taken before the track is made.
        String name = String.format(StringUtils.getFormattedResource(R.string.ls_Track__hu), laps.getNumRealTracks() + 1);
        tap("Setup");

        // New Track: its start/finish at the current fix (fixes come while the assistant is open: the host's frames move its clock on)
        tap("New Track");
        // Three standing fixes leave latitude at 48.0, the expected start/finish.
        driveNorth(0, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.defineButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("The track '" + name + "' is ready.", message("The track"));
        int track = laps.getTrackFromTrackname(name);
        assertEquals(1, pois.getNumPOIsForTrack(track));
        // poiIndexFromTrackIndex(0, track) turns the track's first POI into its index among all
        // POIs.
        GPSCoordinateType startFinish = pois.getPOIPosition(pois.poiIndexFromTrackIndex(0, track));
        assertEquals(latitude, startFinish.latitude, 1e-6);

        // Autocross: a regular start here, the finish 100 m on
        tap("Autocross");
        // The Autocross dialog is kept, as press() and the alerts that follow make newer dialogs;
        // both Define clicks go to it.
        android.app.Dialog autocross = ShadowDialog.getLatestDialog();
        driveNorth(0, 0);
        autocross.findViewById(R.id.defineButton).performClick();
        ShadowLooper.idleMainLooper();
        press("Regular Start");
        double start = latitude;
        // Five fixes at 20 m/s take the car 100 m north, then two standing fixes; the finish is
        // set there.
        driveNorth(20, 20, 20, 20, 20, 0, 0);
        autocross.findViewById(R.id.defineButton).performClick();
        ShadowLooper.idleMainLooper();
        press("Keep"); // the course lies on the new track: both stay
        com.obrivik.gpslibrary.palmos.DateTimeType today = new com.obrivik.gpslibrary.palmos.DateTimeType(PoorMansPalmOS.TimGetSeconds());
        // The name is AX followed by today's year, month and day from the library's seconds, with
        // month and day in two digits, e.g. month 3 gives 03.
        track = laps.getTrackFromTrackname(String.format("AX %d-%02d-%02d", today.year, today.month, today.day));
        assertEquals(2, pois.getNumPOIsForTrack(track));
        out_int type = new out_int();
        pois.getTriggerType(pois.poiIndexFromTrackIndex(0, track), type, null);
        // The first POI has type 3, the regular start; the second has type 2, the finish.
        assertEquals(3, type.value);
        assertEquals(start, pois.getPOIPosition(pois.poiIndexFromTrackIndex(0, track)).latitude, 1e-6);
        pois.getTriggerType(pois.poiIndexFromTrackIndex(1, track), type, null);
        assertEquals(2, type.value);
        assertEquals(latitude, pois.getPOIPosition(pois.poiIndexFromTrackIndex(1, track)).latitude, 1e-6);

        // Define User: the driver ID asked for, then a new vehicle described
        tap("Define User");
        // The next-step button opens the driver ID dialog fragment tagged TextEditChange; its edit
        // text is filled and confirmed with the positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.nextStepButton).performClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog driver = (android.app.AlertDialog) ((android.app.DialogFragment) home.getFragmentManager().findFragmentByTag("TextEditChange")).getDialog();
        ((TextView) driver.findViewById(R.id.valueEditText)).setText("ABC");
        driver.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("ABC", UserManager.getDriverID());
        android.app.Dialog user = ShadowDialog.getLatestDialog();
        user.findViewById(R.id.defineVehicleButton).performClick();
        // The vehicle screen is only created, not resumed. saveVehicle sets its result, which is
        // handed back to the home screen as Android would when it finishes.
        Intent describe = shadowOf(home).getNextStartedActivityForResult().intent;
        VehicleDescriptionDetailsActivity vehicle = Robolectric.buildActivity(VehicleDescriptionDetailsActivity.class, describe).create().get();
        vehicle.saveVehicle(null);
        shadowOf(home).receiveResult(describe, shadowOf(vehicle).getResultCode(), shadowOf(vehicle).getResultIntent());
        int index = shadowOf(vehicle).getResultIntent().getIntExtra("vehicleIndex", 0);
        assertTrue(index > 0);
        assertEquals(index, Globals.getVehicles().getCurrentVehicle());
        tap("Define User");
        // With a driver and a vehicle defined, the assistant's next-step button reads Continue.
        TextView next = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.nextStepButton).findViewById(R.id.buttonText);
        assertEquals("Continue", next.getText().toString());

        // Define Indoor: the driver is set, the kart number is asked for in the tag range of the indoor site's set, sent by another app
        File indoor = new File(app.getCacheDir(), "Hall.hpoil");
        FileWriter w = new FileWriter(indoor);
        w.write("<?xml version=\"1.0\"?>\n<poiset version=\"1\">\n <track name=\"Hall\" trackID=\"0\" certificate=\"0\"/>\n"
                + " <pozyx minTagID=\"1\" maxTagID=\"12\"/>\n"
                + " <poi lat=\"48.1\" lon=\"11.1\" triggerType=\"1\" description=\"Start/Finish\"/>\n</poiset>\n");
        w.close();
        // The file reaches ImportDataActivity as a view intent, as when another app sends it; 600
        // ms of idling let the import run.
        Robolectric.buildActivity(ImportDataActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(indoor))).setup();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // the kart number that the import asks for, then the Map of the set's track
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        // The import asks the home screen for the kart number, and 3 is answered as a long under
        // value.
        shadowOf(home).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("value", 3L));
        ShadowLooper.idleMainLooper();
        // The Map is started next, with Hall's track index under track.
        Intent map = shadowOf(home).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(laps.getTrackFromTrackname("Hall"), map.getIntExtra("track", -1));
        tap("Indoor"); // its kart number changed
        // Ticking the tag ID checkbox asks again; the range 1 to 12 comes from the set's minTagID
        // and maxTagID, and the help text names the site.
        ShadowDialog.getLatestDialog().findViewById(R.id.tagIDCheckbox).performClick();
        Intent kart = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(1L, kart.getLongExtra("minValue", 0));
        assertEquals(12L, kart.getLongExtra("maxValue", 0));
        assertTrue(kart.getStringExtra("help"), kart.getStringExtra("help").startsWith("Welcome to 'Hall'"));
        shadowOf(home).receiveResult(kart, Activity.RESULT_OK, new Intent().putExtra("value", 7L));
        ShadowLooper.idleMainLooper();
        // The answered 7 becomes the tag ID.
        assertEquals(7, Pozyx.PozyxGetTagID());
    }

    @Test
    public void loadTrackLoadsTheTrackSetChosenInTheStore() throws Exception {
        startHome(false);
        // A local sync server serving the test resource directory that holds AddOns.json; its
        // address replaces the sync server preference below.
        AddOnSyncStandIn sync = new AddOnSyncStandIn(new File(LiveScreensTest.class.getResource("/addons/AddOns.json").toURI()).getParentFile());
        try {
            PoorMansPalmOS.PrefSetAppStringPreference("kAddOnSyncServer", sync.address());
            tap("Setup");
            tap("Load Track");
            // Select Drive starts the add-on list for a result, and the list is built here with
            // that intent, so it returns its choice.
            ShadowDialog.getLatestDialog().findViewById(R.id.selectDriveButton).performClick();
            Intent select = shadowOf(home).getNextStartedActivityForResult().intent;
            AddOnListActivity store = Robolectric.buildActivity(AddOnListActivity.class, select).setup().get();
            // Five seconds of looper time for the reload; waitFor then polls until Test Ring is
            // listed.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // the list reloads from the sync server
            ClientServerTest.waitFor(() -> OnlineTest.listed(store).toString().contains("Test Ring"));
            ListView rows = (ListView) store.findViewById(android.R.id.list);
            HostClock.run(() -> { // the import's progress view waits in a nested loop
                // Each row's view is made from the adapter and its texts searched for Test Ring;
                // the first match is clicked, which starts the import, and the loop ends.
                for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                    View row = rows.getAdapter().getView(i, null, rows);
                    if (LapListTest.texts(row, new ArrayList<String>()).toString().contains("Test Ring")) {
                        rows.performItemClick(row, i, rows.getAdapter().getItemId(i));
                        ShadowLooper.idleMainLooper();
                        break;
                    }
                }
            });
            // The store finishes once the import is done; its result code and intent are then
            // handed back to the home screen.
            ClientServerTest.waitFor(() -> store.isFinishing());
            shadowOf(home).receiveResult(select, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
            Laps laps = Globals.getLaps();
            assertEquals(laps.getTrackFromTrackname("Test Ring"), laps.getCurrentTrack());
            assertEquals(2, Globals.getPOIs().getNumPOIsForTrack(laps.getCurrentTrack()));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            sync.stop();
        }
    }
}
