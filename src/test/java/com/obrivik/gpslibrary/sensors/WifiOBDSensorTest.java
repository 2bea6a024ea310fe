package com.obrivik.gpslibrary.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.UnaryOperator;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Wi-Fi OBD: the custom adapter address setting points the sensor at an ELM327-style adapter on this
 * machine; the sensor initialises it, polls the engine data and the answers become the live OBD fix.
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
}
