/*
 * Robolectric tests that open the sensor screens from the home screen's Race tiles and check what
 * their gadgets show for simulated input: location fixes, NMEA sentences, a local TCP server
 * answering ELM327 commands, and Bluetooth LE tire advertisements. The setup fakes a store
 * purchase of three add-ons, restores it through the add-on list, and relaunches the home screen
 * so it sees them. Each test feeds data, advances the paused main looper with run, then reads
 * private gadget fields or captured drawn texts through the helpers. The fields app and home are
 * shared by setup, helpers and tests, and the teardown shuts the library down and forgets the
 * purchases.
 */
package com.obrivik.laptimer.activities.sportchrono;

import com.obrivik.laptimer.activities.OnlineTest;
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
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.GPSLibraryApplication;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.laptimer.activities.AddOnListActivity;
import com.obrivik.laptimer.activities.VideoLibraryTest;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.laptimer.activities.VehicleDescriptionDetailsActivity;
import com.obrivik.laptimer.views.digitalgadgets.DigitalGadget;
import com.obrivik.laptimer.views.digitalgadgets.SatellitesBarGadget;
import com.obrivik.laptimer.views.digitalgadgets.TiresGadget;
import com.obrivik.laptimer.views.tiles.TileCell;
import com.obrivik.laptimer.views.tiles.TiledLayout;
import com.obrivik.tripmaster.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;

import com.obrivik.gpslibrary.sensors.WifiOBDSensorTest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;


/** The sensor screens, opened from their tiles as a user does, show what the sensors deliver. */
@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {

    /**
     * Source of shadows, system services and the queue of started activity intents that open
     * reads.
     */
    private Application app;
    /**
     * Replaced once the purchases are restored, so that tiles are tapped on the instance that
     * knows the add-ons.
     */
    private LapTimerTiledActivity home;

    @Before
    public void startHome() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Location permission is granted before launch, so the home screen's permission request is
        // the one recorded in the started-activity queue that the drain loops below empty.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the add-ons of these screens, bought by the test and restored from the store
        String products = "[" + Defines.productEngine + "," + Defines.productTires + "," + Defines.productSatellites + "]";
        // A purchaseState of 1 is the billing library's purchased state; all three product ids
        // share the single fake purchase.
        BillingClient.setPurchasesForTest(Collections.singletonList(
                new Purchase("{\"productIds\":" + products + ",\"purchaseToken\":\"t\",\"purchaseState\":1}", "")));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume.
        home = Robolectric.buildActivity(LapTimerTiledActivity.class, launch).setup().get();
        // The clock is paused, so posted work runs only when the looper is idled like this.
        ShadowLooper.idleMainLooper();
        while (shadowOf(app).getNextStartedActivity() != null) ; // About, permission request
        // The tracks menu item starts the add-on list, which becomes the next started intent.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.tracks_view));
        AddOnListActivity addOns = Robolectric.buildActivity(AddOnListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // the list's restore, without its progress view (a message loop of its own that a paused clock never ends)
        Method restore = AddOnListActivity.class.getDeclaredMethod("restorePurchases");
        // restorePurchases is private, so it is reached by reflection.
        restore.setAccessible(true);
        restore.invoke(addOns);
        ShadowLooper.idleMainLooper();
        addOns.finish();
        // A second launch, so that the home screen reads the products restored above.
        home = Robolectric.buildActivity(LapTimerTiledActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    /**
     * The app ends, so that the next test starts without this one's fixes; its user has bought nothing: the store forgets
     * the purchases, the app its cached products.
     */
    @After
    public void endAndForgetPurchases() throws Exception {
        ((GPSLibraryApplication) app).shutdownLibrary();
        // Clears the store's fake purchases and the app's cached products, as the comment above
        // says.
        VideoLibraryTest.forgetPurchases();
    }

    private void tap(String title) {
        OnlineTest.tap(home, title);
    }

    /** Race, then the screen's tile: the screen that opens. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(String title) throws Exception {
        // The tile named title is tapped only after Race.
        tap("Race");
        tap(title);
        // Null when the tap started nothing, which the assertion reports with the title.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(title + " opens", intent);
        // The activity class is taken from the intent's component, so the unchecked cast holds
        // only if the caller's T matches that class.
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    private static void run(long millis) {
        // Moves the paused main looper's clock forward by millis and runs every task that falls
        // due meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The value a gadget shows. */
    private static String shown(View gadget) throws Exception {
        // value is private in DigitalGadget, so it is read by reflection; this works for any
        // subclass.
        Field value = DigitalGadget.class.getDeclaredField("value");
        value.setAccessible(true);
        return (String) value.get(gadget);
    }

    private static DigitalGadget.Background background(View gadget) throws Exception {
        Field background = DigitalGadget.class.getDeclaredField("background");
        background.setAccessible(true);
        return (DigitalGadget.Background) background.get(gadget);
    }

    /** The texts a view draws. */
    private static List<String> drawnTexts(View view) {
        final List<String> texts = new ArrayList<>();
        // Only calls to this drawText overload are recorded; texts drawn through other overloads
        // or as paths do not appear in the list.
        view.draw(new Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    private static String local(String metric, String imperial) {
        // Assertions call this with both expected strings, so each test holds under either unit
        // setting.
        return Units.UseMetricUnits() ? metric : imperial;
    }

    /** A fix of Android's location service, at second `second`, `metres` north of 48°, climbing 5 % of that. */
    private void fix(long start, int second, double metres) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // One degree of latitude is taken as 111195 m, so 275 m gives 48 + 275 / 111195 =
        // 48.002473°, which is 00.148′.
        l.setLatitude(48.0 + metres / 111195.0);
        l.setLongitude(11.0);
        // Altitude rises 0.05 m per metre north: 25 m north, 1.25 m up, a 5 % slope.
        l.setAltitude(500 + metres * 0.05);
        l.setAccuracy(4);
        l.setBearing(0);
        // Fix times are whole seconds after start.
        l.setTime(start + second * 1000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // A second of looper time per fix gives the screen one fix a second.
        run(1000);
    }

    @Test
    public void gpsScreenShowsPositionSpeedSlopeAndRateAndResetsTheTopSpeed() throws Exception {
        Activity gps = open("GPS");
        // north at 25 m/s (90 km/h), climbing 5 %, a fix a second
        long start = System.currentTimeMillis() / 1000 * 1000;
        // Twelve fixes from 0 m to 275 m, 25 m apart.
        for (int i = 0; i < 12; i++)
            fix(start, i, i * 25);
        // The message is the shown text, so a failure prints the actual latitude.
        assertTrue(shown(gps.findViewById(R.id.latitudeGadget)), shown(gps.findViewById(R.id.latitudeGadget)).startsWith("48° 00.1"));
        assertEquals("11° 00.000′", shown(gps.findViewById(R.id.longitudeGadget)));
        // 25 m/s is 90 km/h, or 55.9 mph, shown as 56.
        assertEquals(local("90", "56"), shown(gps.findViewById(R.id.speedGadget)));
        // An accuracy of 4 m is 13.1 ft, shown as 13.
        assertEquals(local("4", "13"), shown(gps.findViewById(R.id.accuracyGadget)));
        assertEquals("5", shown(gps.findViewById(R.id.slopeGadget)));
        // One fix per second of looper time.
        assertEquals("1", shown(gps.findViewById(R.id.updateRateGadget)));
        // the time of day of the last fix, and the speed's title
        String time = StringUtils.timeStringFromSeconds(Globals.getFixes().getRealtimeGPSFix().recSeconds, true, true).split(" ")[0];
        // start is rounded down to a whole second, so every fix falls on one and the hundredths
        // are .00; the split keeps the text before the first space.
        assertEquals(time + ".00", shown(gps.findViewById(R.id.timeGadget)));
        // The speed gadget's title is drawn, not stored in value, so it is looked for among the
        // drawn texts.
        assertTrue(drawnTexts(gps.findViewById(R.id.speedGadget)).contains("Current Speed"));

        // the session's top speed and slope stay while it slows to 10 m/s (36 km/h); after their reset the slower speed is the top
        ViewGroup toolbar = (ViewGroup) gps.findViewById(R.id.toolbar);
        // Every Spinner in the toolbar gets position 1 selected through its listener; the
        // assertions below then expect the session's highest speed and slope.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof Spinner) {
                Spinner mode = (Spinner) toolbar.getChildAt(i);
                mode.getOnItemSelectedListener().onItemSelected(mode, null, 1, 1);
            }
        // Ten more fixes 10 m apart: 10 m/s, 36 km/h.
        for (int i = 1; i <= 10; i++)
            fix(start, 11 + i, 11 * 25 + i * 10);
        // Still 90 after slowing, the speed kept from the first twelve fixes.
        assertEquals(local("90", "56"), shown(gps.findViewById(R.id.speedGadget)));
        assertEquals("5", shown(gps.findViewById(R.id.slopeGadget)));
        gps.onOptionsItemSelected(new RoboMenuItem(R.id.reset_button));
        // One fix 10 m beyond the last, 10 m/s since the reset.
        fix(start, 22, 11 * 25 + 110);
        // 10 m/s is 36 km/h, or 22.4 mph, shown as 22.
        assertEquals(local("36", "22"), shown(gps.findViewById(R.id.speedGadget)));
        // One fix after the reset, the slope is expected as "-".
        assertEquals("-", shown(gps.findViewById(R.id.slopeGadget)));
    }

    /** An NMEA sentence with its checksum. */
    public static String nmea(String body) {
        // The checksum XORs every character between $ and *, as NMEA 0183 does; for body "A" it is
        // 0x41, giving "$A*41\r\n".
        int sum = 0;
        for (char c : body.toCharArray())
            sum ^= c;
        // %02X pads to two uppercase hex digits, and CRLF ends the sentence.
        return String.format("$%s*%02X\r\n", body, sum);
    }

    @Test
    public void satellitesScreenShowsTheSatellitesInViewInTheSkyAndBars() throws Exception {
        Activity satellites = open("Satellites");
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The %s in GGA and RMC takes the UTC time; GSV reports 8 satellites in view over two
        // sentences, and number 15 has signal 00.
        String[] sentences = {
            "GPGGA,%s,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,",
            "GPRMC,%s,A,4807.038,N,01131.000,E,022.4,084.4,160326,,",
            "GPGSA,A,3,04,05,09,12,,,,,,,,,2.5,1.3,2.1",
            "GPGSV,2,1,08,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45",
            "GPGSV,2,2,08,04,60,120,30,05,55,045,35,09,30,200,28,15,10,010,00" };
        for (int i = 0; i < 5; i++) {
            // For i = 0 the time is "123510.00", then 123511 and onward, one second a round.
            String time = String.format("1235%02d.00", 10 + i);
            for (String sentence : sentences)
                shadowOf(locationManager).simulateNmeaMessage(nmea(String.format(sentence, time)), System.currentTimeMillis());
            run(1000);
        }
        // Eight satellites in view, from GSV's total field.
        assertEquals("8", shown(satellites.findViewById(R.id.satellitesViewedGadget)));
        // GGA's satellites-used field, 08.
        assertEquals("8", shown(satellites.findViewById(R.id.satellitesTrackedGadget)));
        // The sentence types seen under the GP talker, in arrival order.
        assertEquals("GP: GGA, RMC, GSA, GSV", shown(satellites.findViewById(R.id.nmeaCommandsGadget)));
        // the bars: every satellite with its signal; the sky: those that have a signal
        Field bars = SatellitesBarGadget.class.getDeclaredField("barView");
        // barView is private in SatellitesBarGadget, read by reflection so its drawing can be
        // captured.
        bars.setAccessible(true);
        List<String> barTexts = drawnTexts((View) bars.get(satellites.findViewById(R.id.satellitesBarGadget)));
        // Every satellite number has a bar, 15 included, and the signals are drawn as "46 dB" and
        // "28 dB".
        assertTrue(barTexts.toString(), barTexts.containsAll(Arrays.asList("1", "2", "12", "14", "4", "5", "9", "15", "46 dB", "28 dB")));
        List<String> skyTexts = drawnTexts(satellites.findViewById(R.id.satellitesSkyGadget));
        // Seven satellites; 15, with signal 00, is absent from the sky.
        assertTrue(skyTexts.toString(), skyTexts.containsAll(Arrays.asList("1", "2", "12", "14", "4", "5", "9")));
        assertFalse(skyTexts.contains("15"));

        // a second system's satellites beside the first's
        for (String sentence : new String[] {sentences[3], sentences[4], "GLGSV,1,1,03,65,40,083,40,66,30,120,35,67,20,200,30"})
            shadowOf(locationManager).simulateNmeaMessage(nmea(sentence), System.currentTimeMillis());
        run(1000);
        // Eight GPS satellites plus three GLONASS ones: 11.
        assertEquals("11", shown(satellites.findViewById(R.id.satellitesViewedGadget)));

        // NMEA 4.10: the signal ID after a list's last satellite is no satellite of its own
        shadowOf(locationManager).simulateNmeaMessage(nmea("GAGSV,1,1,02,21,40,083,40,22,30,120,35,7"), System.currentTimeMillis());
        run(1000);
        // The trailing 7 is taken as a signal ID, so only 21 and 22 are added: 11 + 2 = 13.
        assertEquals("13", shown(satellites.findViewById(R.id.satellitesViewedGadget)));

        // a dual-band round, twice: GPS on signal 1 (6 satellites), then on signal 8 (3 of those 6); each counts once
        for (int round = 0; round < 2; round++)
            for (String sentence : new String[] {"GPGSV,2,1,06,02,17,308,41,05,55,045,35,12,07,344,39,14,22,228,45,1",
                    "GPGSV,2,2,06,20,40,083,46,24,30,200,28,1", "GPGSV,1,1,03,02,17,308,30,05,55,045,28,20,40,083,33,8"})
                shadowOf(locationManager).simulateNmeaMessage(nmea(sentence), System.currentTimeMillis());
        // The second round repeats the first, so a count that grew per round would show it.
        run(1000);
        // GPS now has 6 satellites (2, 5, 12, 14, 20, 24), signal 8's 2, 5 and 20 not counted
        // again; with GLONASS's 3 and Galileo's 2 this is 11, the earlier GPS 8 replaced.
        assertEquals("11", shown(satellites.findViewById(R.id.satellitesViewedGadget)));
    }

    @Test
    public void engineScreenShowsVoltageTemperatureBusAndDeviceOfTheAdapter() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the preferences.
        final ServerSocket server = new ServerSocket(0);
        // The thread serves the socket through WifiOBDSensorTest.serveAdapter, with answer as the
        // reply for each command.
        Thread adapter = new Thread(() -> WifiOBDSensorTest.serveAdapter(server, SensorScreensTest::answer));
        // A daemon thread does not keep the JVM alive should the test end before it does.
        adapter.setDaemon(true);
        adapter.start();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // These preferences point the WLAN OBD sensor at the local server's host and port.
        PoorMansPalmOS.PrefSetAppBooleanPreference("kWifiSensorsEnabled", true);
        PoorMansPalmOS.PrefSetAppStringPreference("kCustomOBDWLANHost", "127.0.0.1");
        PoorMansPalmOS.PrefSetAppStringPreference("kCustomOBDWLANPort", String.valueOf(server.getLocalPort()));
        // the sensor list's refresh connects the adapter; then until it answered every PID once
        Sensors sensors = Globals.getFixes().getSensors();
        sensors.restartCommunication();
        // At most 400 rounds: up to 20 s of looper time and about 4 s of real time, ending once a
        // coolant temperature and a voltage have arrived.
        for (int i = 0; i < 400 && (sensors.getCurrentOBDFix() == null || sensors.getCurrentOBDFix().coolantTemperature10 == 0
                || sensors.getVoltage100() == 0); i++) {
            run(50);
            // The real sleep gives the server thread and socket I/O time to progress, since run
            // advances only the looper's clock.
            Thread.sleep(10);
        }
        Robolectric.buildActivity(VehicleDescriptionDetailsActivity.class).create().get().saveVehicle(null); // the car, current
        Activity engine = open("Engine");
        run(500);
        // 0x3138 is 12600 in the PID's millivolts: 12.6 V.
        assertEquals("12.6", shown(engine.findViewById(R.id.voltageGadget)));
        // 0x7D is 125, less the standard OBD offset of 40: 85 °C, which is 185 °F.
        assertEquals(local("85", "185"), shown(engine.findViewById(R.id.temperature2Gadget)));
        assertEquals("ISO 15765-4 CAN (11 bit ID, 500 kbaud)", shown(engine.findViewById(R.id.obdInfoGadget)));
        assertEquals("Custom WLAN", shown(engine.findViewById(R.id.deviceGadget)));
        // 19.6 l/100 km is 12.0 US mpg.
        assertEquals(local("19.6", "12.0"), shown(engine.findViewById(R.id.fuelGadget)));
        // Closing the server socket ends the adapter's listening socket for the next test.
        server.close();
    }

    private static String answer(String command) {
        // ATZ and ATDPN are checked before the AT prefix, which would otherwise answer them with
        // "OK".
        if (command.equals("ATZ")) return "ELM327 v1.5";
        if (command.equals("ATDPN")) return "A6";
        if (command.startsWith("AT")) return "OK";
        if (command.equals("0100")) return "41 00 18 19 00 11";   // PIDs 04, 05, 0C, 0D, 10, 1C, 20 supported
        if (command.equals("0120")) return "41 20 00 00 00 01";   // PID 40
        if (command.equals("0140")) return "41 40 40 00 00 00";   // PID 42
        if (command.equals("0142")) return "41 42 31 38";         // 12.6 V
        if (command.equals("010C")) return "41 0C 1A F8";         // 1726 rpm
        if (command.equals("010D")) return "41 0D 32";            // 50 km/h
        if (command.equals("0105")) return "41 05 7D";            // coolant 85 C
        if (command.equals("0110")) return "41 10 0B A5";         // air 29.81 g/s: 19.6 l/100 km at 50 km/h
        if (command.equals("011C")) return "41 1C 06";            // EOBD
        // Any PID not listed gets "NO DATA".
        return "NO DATA";
    }

    /** A VC601 tire sensor's advertisement: its name gives the wheel, its manufacturer data the readings. */
    private static void advertise(BluetoothAdapter bluetooth, String name, int pressure100, int temperature10, int battery) throws Exception {
        // The address's last byte is the name's fifth character as a digit: "TPMS1_000001" gives
        // AA:BB:CC:DD:EE:01, one device per wheel.
        BluetoothDevice device = bluetooth.getRemoteDevice(String.format("AA:BB:CC:DD:EE:%02X", name.charAt(4) - '0'));
        shadowOf(device).setName(name);
        // One advertising structure: a length byte, a type byte, then 18 data bytes.
        byte[] record = new byte[20];
        // The length counts the type byte and the 18 data bytes.
        record[0] = 19;
        // 0xFF is Bluetooth LE's manufacturer-specific data type.
        record[1] = (byte) 0xff;
        // For 220 and 850 this gives 220000 and 8500.
        int pressure = pressure100 * 1000, temperature = temperature10 * 10;
        for (int i = 0; i < 4; i++) {
            // Both values go in as 32-bit little-endian, pressure at data offset 8 and temperature
            // at data offset 12.
            record[2 + 8 + i] = (byte) (pressure >> (8 * i));
            record[2 + 12 + i] = (byte) (temperature >> (8 * i));
        }
        // Battery is one byte at data offset 16, the record's last.
        record[2 + 16] = (byte) battery;
        // ScanRecord.parseFromBytes is reached by reflection.
        ScanRecord scanRecord = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) record);
        ScanResult result = new ScanResult(device, scanRecord, -60, System.nanoTime());
        // Every callback registered with the shadow scanner gets the result, at an RSSI of -60.
        for (ScanCallback callback : shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    @Test
    public void tiresScreenShowsEachWheelItsWarningsAndEditMode() throws Exception {
        // Scanning and connecting permissions and the BLE feature are granted before the sensors
        // restart, so the restart can scan.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        BluetoothAdapter bluetooth = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bluetooth).setEnabled(true);
        PoorMansPalmOS.PrefSetAppBooleanPreference("kBTLESensorsEnabled", true);
        // The restart starts the LE scan whose callbacks advertise feeds.
        Globals.getFixes().getSensors().restartCommunication();
        run(100);
        // Front left and right at 2.20 and 2.21 bar, rear left at 1.40, rear right at 2.30 with
        // battery 10.
        advertise(bluetooth, "TPMS1_000001", 220, 850, 80);
        advertise(bluetooth, "TPMS2_000002", 221, 860, 80);
        advertise(bluetooth, "TPMS3_000003", 140, 900, 80);
        advertise(bluetooth, "TPMS4_000004", 230, 870, 10);
        run(500);
        Activity tires = open("Tires");
        run(500);
        View front = tires.findViewById(R.id.frontAxlePressureGadget), rear = tires.findViewById(R.id.rearAxlePressureGadget);
        // 2.20 bar is 31.9 psi.
        assertEquals(local("2.20", "31.9"), shown(front));
        assertEquals(local("1.40", "20.3"), shown(rear));
        // Temperatures 85, 86, 90 and 87 °C average 87 °C, which is 188.6 °F, shown as 189; the
        // maximum 90 °C is 194 °F.
        assertEquals(local("87", "189"), shown(tires.findViewById(R.id.avgTemperatureGadget)));
        assertEquals(local("90", "194"), shown(tires.findViewById(R.id.maxTemperatureGadget)));
        // The lowest battery, the rear right's 10.
        assertEquals("10", shown(tires.findViewById(R.id.batteryLevelGadget)));
        assertEquals("M", shown(tires.findViewById(R.id.hardnessGadget)));
        assertEquals(local("3", "5"), shown(tires.findViewById(R.id.frontRearTemperatureGadget))); // a difference: 85.5 °C to 88.5 °C
        assertEquals(DigitalGadget.Background.NormalBackground, background(rear));

        // the rear axle's target pressure, edited from its gadget: 2.0 bar, the rear left's 1.4 bar is an error
        rear.performClick();
        // The click starts an editor for a result; its title names the gadget.
        Intent edit = shadowOf(tires).getNextStartedActivityForResult().intent;
        assertEquals("Rear Axle Pressure", edit.getStringExtra("title"));
        // 200 is 2.00 bar, 290 is 29.0 psi, sent as a long.
        shadowOf(tires).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("value", (long) Integer.parseInt(local("200", "290"))));
        run(500);
        // Error once the rear left's 1.40 bar is below the 2.0 bar target.
        assertEquals(DigitalGadget.Background.ErrorBackground, background(rear));
        assertEquals(DigitalGadget.Background.NormalBackground, background(front));

        // edit mode
        TiresGadget diagram = (TiresGadget) tires.findViewById(R.id.tiresGadget);
        // The edit button puts the diagram in edit mode, where it draws "Drag Sensor".
        tires.onOptionsItemSelected(new RoboMenuItem(R.id.edittires_button));
        assertTrue(diagram.isEditing());
        assertTrue(drawnTexts(diagram).contains("Drag Sensor"));
        // the front left sensor dragged onto the front right wheel: the two swap
        Method positions = TiresGadget.class.getDeclaredMethod("computeTirePositions");
        positions.setAccessible(true);
        Map<?, ?> wheels = (Map<?, ?>) positions.invoke(diagram);
        // Wheel 2 is the front left, wheel 3 the front right, as the comment above says.
        float[] from = centre((Map<?, ?>) wheels.get(2)), to = centre((Map<?, ?>) wheels.get(3));
        long now = SystemClock.uptimeMillis();
        // Down, move and up, 100 ms apart, drag from one wheel to the other.
        diagram.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        diagram.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        diagram.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, to[0], to[1], 0));
        Field tireData = TiresGadget.class.getDeclaredField("tireData");
        tireData.setAccessible(true);
        Map<?, ?> shownTires = (Map<?, ?>) tireData.get(diagram);
        // The front left now holds sensor 1 and the front right sensor 0: their sensor indices
        // swapped.
        assertEquals(1, ((Map<?, ?>) shownTires.get(2)).get("tireIndex"));
        assertEquals(0, ((Map<?, ?>) shownTires.get(3)).get("tireIndex"));
    }

    private static float[] centre(Map<?, ?> wheel) {
        // Adds 5 to the wheel's x and y, so the touch falls inside the wheel rather than on its
        // corner.
        return new float[] {(Float) wheel.get("x") + 5, (Float) wheel.get("y") + 5};
    }
}
