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
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Internal GPS: positions from Android's location service reach the live fix through the sensor framework. */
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

    @Test
    public void locationUpdatesBecomeTheLiveFix() {
        Application app = RuntimeEnvironment.getApplication();
        PoorMansPalmOS.setApplicationContext(app);
        SensorsManager.setContext(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        SensorsManager manager = new SensorsManager(Globals.getFixes().getSensors());
        manager.registerSensorClass(InternalNMEAGPSSensor.class, null);
        Sensor sensor = (Sensor) manager.registeredSensors.get(0);
        sensor.connect();
        assertTrue(sensor.connected());

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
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
}
