package com.obrivik.gpslibrary.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Qstarz receiver: its 58-byte fix messages become the sensor's current fix. */
@RunWith(RobolectricTestRunner.class)
public class QstarzGPSSensorTest {

    /** A fix message with the given fix state: 3 is a 3D fix, 0 none. */
    private static byte[] fixMessage(int state) {
        ByteBuffer b = ByteBuffer.allocate(58).order(ByteOrder.LITTLE_ENDIAN);
        b.put(0, (byte) state);
        b.putDouble(4, 4807.038);   // 48 degrees 7.038 minutes north
        b.putDouble(12, 1134.5);    // 11 degrees 34.5 minutes east
        b.putInt(20, 1700000000);
        b.putFloat(44, 0.9f);       // HDOP
        b.put(53, (byte) 9);        // satellites
        return b.array();
    }

    @Test
    public void aLostFixIsNoLongerTheCurrentFix() {
        Application app = RuntimeEnvironment.getApplication();
        PoorMansPalmOS.setApplicationContext(app);
        SensorsManager.setContext(app);
        SensorsManager manager = new SensorsManager(Globals.getFixes().getSensors());
        manager.registerSensorClass(QstarzGPSSensor.class, null);
        QstarzGPSSensor sensor = (QstarzGPSSensor) manager.registeredSensors.get(0);

        sensor.bytesReceived(fixMessage(3));
        assertTrue(sensor.getCurrentGPSFix().hasFix());
        assertEquals(48.1173, sensor.getCurrentGPSFix().pos.latitude, 1e-4);

        // the receiver loses its fix
        sensor.bytesReceived(fixMessage(0));
        assertFalse(sensor.getCurrentGPSFix().hasFix());
        assertEquals(2147483648L, sensor.timCurrentFix());
    }
}
