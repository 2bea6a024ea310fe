package com.obrivik.gpslibrary.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The realtime fix's speed from Android's locations: calculated from the positions, or the reported one when the setting says so. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeSpeedTest {

    /** Runs north at 20 m/s for `fixes` seconds, each location reporting 10 m/s; returns the realtime speed (1/10 km/h). */
    private static int speedAfter(int fixes) {
        Application app = RuntimeEnvironment.getApplication();
        PoorMansPalmOS.setApplicationContext(app);
        SensorsManager.setContext(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorsManager manager = new SensorsManager(Globals.getFixes().getSensors());
        manager.registerSensorClass(InternalNMEAGPSSensor.class, null);
        ((Sensor) manager.registeredSensors.get(0)).connect();
        Globals.getPrefs().load();

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        for (int i = 0; i < fixes; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(48.137 + i * 20 / 111195.0);
            l.setLongitude(11.575);
            l.setAltitude(500);
            l.setAccuracy(4);
            l.setSpeed(10);
            l.setTime(now + 1000L * i);
            shadowOf(locationManager).simulateLocation(l);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return Globals.getFixes().getRealtimeGPSFix().gpsSpeed10;
    }

    @Test
    public void byDefaultTheSpeedIsCalculatedFromThePositionsAndSmoothed() {
        // the realtime fix is the one before the last; from standstill the smoothing halves the gap to 72 km/h each second
        int speed = speedAfter(8);
        assertTrue(speed + "", speed > 690 && speed <= 725);
    }

    @Test
    public void withTheSettingOnTheReportedSpeedIsTaken() {
        PoorMansPalmOS.setApplicationContext(RuntimeEnvironment.getApplication());
        PoorMansPalmOS.PrefSetAppBooleanPreference("kGPSSpeedSourceCalculated", true);
        try {
            assertEquals(360, speedAfter(3));
        } finally {
            PoorMansPalmOS.PrefSetAppBooleanPreference("kGPSSpeedSourceCalculated", false);
            Globals.getPrefs().load(); // the preferences object outlives the test
        }
    }
}
