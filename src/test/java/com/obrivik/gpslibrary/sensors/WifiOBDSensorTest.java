package com.obrivik.gpslibrary.sensors;

import static com.obrivik.laptimer.activities.sportchrono.SensorScreensTest.nmea;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.laptimer.activities.VideoLibraryTest;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.UnaryOperator;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Wi-Fi OBD: the custom adapter address setting points the sensor at an ELM327-style adapter on this
 * machine; the sensor initialises it, polls the engine data and the answers become the live OBD fix. A Wi-Fi GPS's
 * NMEA datagrams become the live GPS fix.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiOBDSensorTest {

    private static String answer(String command) {
        if (command.equals("ATZ")) return "ELM327 v1.5";
        if (command.startsWith("AT")) return command.equals("ATDPN") ? "A6" : "OK";
        if (command.equals("0100")) return "41 00 18 18 00 00";   // PIDs 0C, 0D supported
        if (command.equals("010C")) return "41 0C 1A F8";         // 1726 rpm
        if (command.equals("010D")) return "41 0D 32";            // 50 km/h
        return "NO DATA";
    }

    /** Answers each command line with its answer and the '>' prompt, until the sensor hangs up. */
    public static void serveAdapter(ServerSocket server) {
        serveAdapter(server, WifiOBDSensorTest::answer);
    }

    /** An ELM327-like adapter that answers each command line as answers says. */
    public static void serveAdapter(ServerSocket server, UnaryOperator<String> answers) {
        try (Socket socket = server.accept()) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0) {
                if (c != '\r') {
                    line.append((char) c);
                    continue;
                }
                out.write((answers.apply(line.toString().trim()) + "\r\r>").getBytes("US-ASCII"));
                out.flush();
                line.setLength(0);
            }
        } catch (Exception e) {
            // the sensor closed the connection
        }
    }

    @Test
    public void engineDataFromTheAdapterBecomesTheLiveOBDFix() throws Exception {
        final ServerSocket server = new ServerSocket(0);
        Thread adapter = new Thread(() -> serveAdapter(server));
        adapter.setDaemon(true);
        adapter.start();

        Application app = RuntimeEnvironment.getApplication();
        PoorMansPalmOS.setApplicationContext(app);
        SensorsManager.setContext(app);
        // without Wi-Fi only the adapter on this machine is reachable, never the fixed addresses
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        PoorMansPalmOS.PrefSetAppBooleanPreference("kWifiSensorsEnabled", true);
        PoorMansPalmOS.PrefSetAppStringPreference("kCustomOBDWLANHost", "127.0.0.1");
        PoorMansPalmOS.PrefSetAppStringPreference("kCustomOBDWLANPort", String.valueOf(server.getLocalPort()));

        SensorsManager manager = new SensorsManager(Globals.getFixes().getSensors());
        manager.registerSensorClass(WifiOBDSensor.class, null);
        Sensor sensor = (Sensor) manager.registeredSensors.get(0);
        sensor.connect();

        OBDFixType fix = null;
        for (int i = 0; i < 400 && (fix == null || fix.rpm1 == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            fix = Globals.getFixes().getSensors().getCurrentOBDFix();
        }
        sensor.closeAndReconnect(false);
        server.close();

        assertNotNull(fix);
        assertEquals(1726, fix.rpm1);
        assertEquals(500, fix.obdSpeed10);
    }

    /** A Wi-Fi GPS receiver that sends its NMEA sentences as UDP datagrams to the sensor's port: they become the live fix. */
    @Test
    public void nmeaDatagramsOfAWifiGPSBecomeTheLiveFix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PoorMansPalmOS.setApplicationContext(app);
        SensorsManager.setContext(app);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        PoorMansPalmOS.PrefSetAppBooleanPreference("kWifiSensorsEnabled", true);
        VideoLibraryTest.buyVideoAddOn(Defines.signalAlertThreshold); // the add-on that its modes need

        SensorsManager manager = new SensorsManager(Globals.getFixes().getSensors());
        manager.registerSensorClass(WifiGPSSensor.class, null);
        Sensor sensor = (Sensor) manager.registeredSensors.get(0);
        sensor.connect();

        // a sentence pair a second to its UDP port (9999), until a fix has come through
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC).withNano(0);
        GPSFixType fix = null;
        try (DatagramSocket gps = new DatagramSocket()) {
            for (int s = 0; s < 30 && (fix == null || fix.pos.latitude == 0); s++) {
                ZonedDateTime t = now.plusSeconds(s);
                String time = String.format("%02d%02d%02d.00", t.getHour(), t.getMinute(), t.getSecond());
                String date = String.format("%02d%02d%02d", t.getDayOfMonth(), t.getMonthValue(), t.getYear() % 100);
                byte[] data = (nmea("GPGGA," + time + ",4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,")
                    + nmea("GPRMC," + time + ",A,4807.038,N,01131.000,E,022.4,084.4," + date + ",,")).getBytes("US-ASCII");
                gps.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 9999));
                for (int i = 0; i < 10; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(10);
                }
                fix = Globals.getFixes().getRealtimeGPSFix();
            }
        }
        sensor.closeAndReconnect(false);
        VideoLibraryTest.forgetPurchases();

        assertNotNull(fix);
        assertEquals(48.1173, fix.pos.latitude, 1e-4);
        assertEquals(11.5167, fix.pos.longitude, 1e-4);
    }
}
