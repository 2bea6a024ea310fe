package com.obrivik.gpslibrary.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.primitives.out_boolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native Units: conversions from the base units and the texts the gadgets show, in the user's system. */
@RunWith(RobolectricTestRunner.class)
public class UnitsTest {

    @Test
    public void convertsAndFormatsInTheUsersUnitSystem() {
        GPSLibrary.loadLibrary();
        boolean metric = Units.UseMetricUnits();

        // speed in 1/10 km/h
        assertEquals(metric ? "km/h" : "mph", Units.SpeedUnitStr());
        assertEquals(metric ? "100 km/h" : "62 mph", Units.SpeedToStr(1000, false, true));
        assertEquals(metric ? "123.4" : "76.7", Units.SpeedToStr(1234, true, false));
        assertEquals("-", Units.SpeedToStr(65535, false, false));
        assertEquals(966, Units.speedFromMPHSpeed(600));
        assertEquals(1234, Units.speedFromLocalSpeed(Units.localSpeedFromSpeed(1234)), 1);

        // distance in 1/10 m: short distances in m/ft unless long units are asked for
        assertEquals(metric ? "500 m" : "0.31 mi", Units.DistanceToStrKmMi(5000, true, false));
        assertEquals(metric ? "50 m" : "164 ft", Units.DistanceToStrKmMi(500, true, false));
        assertEquals(metric ? "0.50" : "0.31", Units.DistanceToStrKmMi(5000, false, true));
        assertEquals(25000, Units.KmMiToDistance(Units.DistanceToKmMi(25000)));
        assertEquals("12.3", Units.LimitDistanceStr("12.34", 4));
        assertEquals("123", Units.LimitDistanceStr("123.45", 4));

        // height in 1/10 m: from 10 km (1 mi) on the long unit, reported through the flag
        out_boolean longUnits = new out_boolean(false);
        assertEquals(metric ? "12.3" : "7.7", Units.HeightToStr(123456, false, longUnits));
        assertTrue(longUnits.value);
        assertEquals(metric ? "km" : "mi", Units.HeightUnitStr(longUnits.value));

        // temperature in 1/10 °C, tyre pressure in 1/100 bar
        assertEquals(378, Units.temperatureFromF((short) 1000));
        assertEquals(metric ? 250 : 770, Units.localTemperatureFromTemperature((short) 250));
        assertEquals(metric ? "2.20 bar" : "31.9 psi", Units.PressureToStr((short) 220, (short) 32767, true));

        assertEquals(100, Units.Battery100FromLithiumVoltage100(420));
        assertEquals(0, Units.Battery100FromLithiumVoltage100(290));
        assertEquals("512 KB", Units.BytesNumberToString(512 * 1024));
    }
}
