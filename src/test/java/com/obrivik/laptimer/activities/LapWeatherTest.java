/*
 * Checks that a finished lap gets weather and Kp-index data from a local WeatherStandIn, which the
 * proxy properties set in the @Before method point at and the @After method puts back. The first
 * test seeds weather observations and a Kp table, then imports a track with one start/finish
 * trigger. It feeds simulated GPS fixes around that track until one lap completes, then waits for
 * the lap's weather fields and for the lap details screen to show them. The second test asks
 * KpIndexService directly about four times of one day and checks the value and level each one gets
 * from that month's table.
 */
package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.ClientServerTest;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.model.POISetImporter;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.server.WeatherStandIn;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.KpIndexService;

/** A lap's weather and Kp index, from the weather and Kp servers' stand-in that the JVM's proxy settings point at. */
@RunWith(RobolectricTestRunner.class)
public class LapWeatherTest {

    /**
     * These are the properties this test overrides, in the order that saved[] mirrors; only these
     * are put back after the test.
     */
    private static final String[] PROXY_PORTS = { "http.proxyPort", "ftp.proxyHost", "ftp.proxyPort" };
    /**
     * Holds the values from before the test, with null where a property was unset, so teardown
     * knows to clear it rather than set it.
     */
    private final String[] saved = new String[PROXY_PORTS.length];
    private WeatherStandIn weather;

    @Before
    public void startTheStandIn() throws Exception {
        // Clears the bought products and any pending weather request that an earlier test in this
        // process left in static fields.
        OnlineTest.forgetTheProcessState();
        weather = new WeatherStandIn();
        // Each value is saved before it is overwritten below.
        for (int i = 0; i < PROXY_PORTS.length; i++)
            saved[i] = System.getProperty(PROXY_PORTS[i]);
        System.setProperty("http.proxyPort", Integer.toString(weather.port()));
        System.setProperty("ftp.proxyHost", "127.0.0.1");
        System.setProperty("ftp.proxyPort", Integer.toString(weather.port()));
    }

    @After
    public void stopTheStandIn() throws Exception {
        for (int i = 0; i < PROXY_PORTS.length; i++)
            if (saved[i] != null)
                System.setProperty(PROXY_PORTS[i], saved[i]);
            else
                System.clearProperty(PROXY_PORTS[i]);
        weather.stop();
    }

    /** A month's table in which every 3 hours of every day have the same Kp value. */
    private static String kpTable(LocalDate month, String value) {
        // Builds one line per day: a YYMMDD date, then eight tab-and-space separated three-hour
        // values, all the same.
        StringBuilder table = new StringBuilder();
        for (int day = 1; day <= month.lengthOfMonth(); day++) {
            // The year is taken from 2000, so March 2019 gives rows "190301" through "190331".
            table.append(String.format(Locale.ENGLISH, "%02d%02d%02d", month.getYear() - 2000, month.getMonthValue(), day));
            for (int k = 0; k < 8; k++)
                table.append("\t ").append(value);
            table.append('\n');
        }
        return table.toString();
    }

    @Test
    public void aLapGetsTheWeatherAndKpIndexOfItsPlaceAndTime() throws Exception {
        // Observation times are Unix seconds counted back from now, so the lap driven in the last
        // minute lies nearest the 600 s old observations.
        long now = System.currentTimeMillis() / 1000;
        // There are two Ring observations at the track's own coordinates; the lap should get the
        // 600 s old one over the 7200 s old one, and the Ring over the farther Harbour station.
        weather.addObservation("Ring", 48.0, 11.0, now - 600, "04d", 21.4, 1013, 55, 5, 270);
        weather.addObservation("Ring", 48.0, 11.0, now - 7200, "01d", 15.0, 1020, 40, 1, 90);
        weather.addObservation("Harbour", 53.5, 10.0, now - 600, "10n", 9.0, 1000, 90, 8, 180);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // Every slot of the current UTC month reads 7-, so the lap gets the same Kp whichever slot
        // its time falls in.
        weather.addKpTable(today.getYear(), today.getMonthValue(), kpTable(today, "7-"));

        Application app = RuntimeEnvironment.getApplication();
        // Without this permission the activity gets no GPS fixes from the shadow location manager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        // The track has a single start/finish POI at 48.0, 11.0, written as a POI set file and
        // imported into the app's track data.
        File set = new File(PoorMansPalmOS.DmDesktopTmpDir(), "Ring.hpoil");
        try (FileWriter w = new FileWriter(set)) {
            w.write("<?xml version=\"1.0\"?>\n<poiset version=\"1\">\n <track name=\"Ring\" trackID=\"0\" certificate=\"0\"/>\n"
                + " <poi lat=\"48.0\" lon=\"11.0\" triggerType=\"1\" description=\"Start/Finish\"/>\n</poiset>\n");
        }
        POISetImporter importer = new POISetImporter();
        importer.importFile(set.getPath(), true, (ok, index) -> { });
        importer.releasePeer();
        Laps laps = Globals.getLaps();
        // The count before driving is the index the new lap gets.
        int lap = laps.getOverallNumLapTimes();

        // one round of a rectangle across the start/finish line and on across it, a fix a second
        List<double[]> path = new ArrayList<>();
        // Each round has 40 points: north along lon 11.0 from 47.9990 to 48.0008, crossing 48.0 at
        // i = 5, then east along 48.0010, south along 11.003, and west back along 47.9990.
        for (int round = 0; round < 2; round++)
            for (int i = 0; i < 40; i++)
                path.add(i < 10 ? new double[] { 47.9990 + 0.0002 * i, 11.0 } : i < 20 ? new double[] { 48.0010, 11.0 + 0.0003 * (i - 10) }
                    : i < 30 ? new double[] { 48.0010 - 0.0002 * (i - 20), 11.003 } : new double[] { 47.9990, 11.003 - 0.0003 * (i - 30) });
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Only 50 of the 80 points are fed, so the line is crossed at fix 5 and again at fix 45,
        // which closes exactly one lap.
        for (int i = 0; i < 50; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(path.get(i)[0]);
            l.setLongitude(path.get(i)[1]);
            l.setAccuracy(3);
            l.setSpeed(22);
            // One fix a second, ending just before now, so the lap's time is close to the recent
            // observations.
            l.setTime((now - 60 + i) * 1000L);
            shadowOf(locations).simulateLocation(l);
            // Idling the main looper lets the app process each fix before the next one arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
        assertEquals(lap + 1, laps.getOverallNumLapTimes());

        // the weather of the station nearest to the lap, observed nearest to its time
        ClientServerTest.waitFor(() -> laps.getLapTime(lap).weatherCondition != 0);
        // The weather arrives asynchronously, so the wait above must come first; the expected
        // values are those of the 600 s old Ring observation.
        Laps.LapTimeType time = laps.getLapTime(lap);
        assertEquals(4, time.weatherCondition);
        // Temperature is stored in tenths of a degree: 21.4 becomes 214.
        assertEquals(214, time.ambientTemperature10);
        assertEquals(1013, time.ambientPressure1000);
        assertEquals(55, time.relativeHumidity100);

        Intent intent = new Intent(app, LapDetailsActivity.class).putExtra("lapIndex", lap);
        LapDetailsActivity details = Robolectric.buildActivity(LapDetailsActivity.class, intent).setup().get();
        // Waits until the details screen shows the Critical Kp level before its rows are read.
        ClientServerTest.waitFor(() -> LapDetailsTest.shown(details).contains("Critical"));
        List<String> shown = LapDetailsTest.shown(details);
        // The weather values sit in the row right after the Weather heading.
        String row = shown.get(shown.indexOf("Weather") + 1);
        // The row starts with the stored 214 tenths, converted to the user's temperature unit and
        // printed with one decimal.
        assertTrue(row, row.startsWith(String.format(Locale.ENGLISH, "%.1f", Units.localTemperatureFromTemperature((short) 214) / 10.0)));
        assertTrue(row, row.contains("55%rH"));
    }

    @Test
    public void theKpIndexOfATimeComesFromItsMonthsTable() throws Exception {
        // 5 March 2019, from the archive of older months: quiet until noon, then a storm
        weather.addKpTable(2019, 3, "190304\t 1o\t 1o\t 1o\t 1o\t 1o\t 1o\t 1o\t 1o\n190305\t 1-\t 2o\t 2+\t 3o\t 4o\t 6+\t 7o\t 8-\n");
        List<String> results = new ArrayList<>();
        for (int hour : new int[] { 2, 13, 16, 23 }) {
            // The UTC time's Unix seconds are shifted by a fixed offset into the palm seconds that
            // fetchKpForTime takes.
            long palmSeconds = ZonedDateTime.of(2019, 3, 5, hour, 30, 0, 0, ZoneOffset.UTC).toEpochSecond() + 2082844800L;
            // Math.round(value * 3) turns Kp into thirds: 13:30 falls in the fifth slot (12–15 h),
            // 4o, giving 12; 16:30 gives 6+ = 19; 23:30 gives 8- = 23; 2:30 gives 1- = 2.
            KpIndexService.getInstance().fetchKpForTime(palmSeconds, (success, value) -> {
                synchronized (results) {
                    results.add(hour + ":" + success + ":" + KpIndexService.levelForKp(value) + ":" + Math.round(value * 3));
                }
            });
            // Each request is awaited before the next is sent, so the results stay in hour order;
            // the callback may run on another thread, which is why the list is locked.
            ClientServerTest.waitFor(() -> {
                synchronized (results) {
                    return results.size() > 0 && results.get(results.size() - 1).startsWith(hour + ":");
                }
            });
        }
        // The levels follow the thirds: 2 is Good, 12 is Warning, and both 19 and 23 are Critical.
        assertEquals(List.of("2:true:KpIndexGood:2", "13:true:KpIndexWarning:12", "16:true:KpIndexCritical:19", "23:true:KpIndexCritical:23"), results);
    }
}
