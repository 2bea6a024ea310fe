package com.obrivik.gpslibrary.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Internal GPS: positions from Android's location service reach the live fix through the sensor framework; the rate of
 * its fixes against the 1 Hz it should give is the GPS update rate and its status.
 */
@RunWith(RobolectricTestRunner.class)
public class InternalGPSSensorTest {

    private static Location location(double latitude, double longitude, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAltitude(500);
        l.setAccuracy(4);
        l.setTime(time);
        return l;
    }

    private static LocationManager connectedInternalGPS() {
        Application app = RuntimeEnvironment.getApplication();
        PoorMansPalmOS.setApplicationContext(app);
        SensorsManager.setContext(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        SensorsManager manager = new SensorsManager(Globals.getFixes().getSensors());
        manager.registerSensorClass(InternalNMEAGPSSensor.class, null);
        Sensor sensor = (Sensor) manager.registeredSensors.get(0);
        sensor.connect();
        assertTrue(sensor.connected());
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void locationUpdatesBecomeTheLiveFix() {
        LocationManager locationManager = connectedInternalGPS();
        long now = System.currentTimeMillis();
        shadowOf(locationManager).simulateLocation(location(48.137, 11.575, now));
        shadowOf(locationManager).simulateLocation(location(48.137001, 11.575, now + 1000));
        shadowOf(Looper.getMainLooper()).idle();

        // a fix is queued once the next one has arrived
        GPSFixType fix = Globals.getFixes().getRealtimeGPSFix();
        assertNotNull(fix);
        assertEquals(48.137, fix.pos.latitude, 1e-6);
        assertEquals(11.575, fix.pos.longitude, 1e-6);
    }

    /** Fixes a second apart for the given seconds, the clock running between them. */
    private static void fixesEvery(LocationManager locationManager, long start, int seconds, int everySeconds) {
        for (int i = 0; i < seconds; i += everySeconds) {
            shadowOf(locationManager).simulateLocation(location(48.137 + i * 1e-5, 11.575, start + i * 1000L));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(everySeconds));
        }
    }

    @Test
    public void updateRateAndItsStatusFollowTheFixes() {
        LocationManager locationManager = connectedInternalGPS();
        Sensors sensors = Globals.getFixes().getSensors();
        long start = System.currentTimeMillis();

        fixesEvery(locationManager, start, 6, 1);
        assertEquals(10, sensors.getUpdateRate10ForSensorType(1));
        assertEquals(1, sensors.getUpdateRateStatusForSensorType(1));

        // every other second: half the rate the sensor should give is too low
        fixesEvery(locationManager, start + 6000, 12, 2);
        assertEquals(5, sensors.getUpdateRate10ForSensorType(1));
        assertEquals(3, sensors.getUpdateRateStatusForSensorType(1));

        // no fixes for longer than the counters wait: no rate
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, sensors.getUpdateRate10ForSensorType(1));
    }
}
