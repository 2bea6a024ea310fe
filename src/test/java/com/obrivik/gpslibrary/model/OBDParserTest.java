/*
 * Checks the ELM327 OBD parser and the types around it. Replies are fed as bytes ending with the
 * adapter's `>` prompt, and Robolectric's main looper is advanced so that the parser's timers run.
 * One test decodes OBD-II mode 01 replies into the current fix, and another lets the parser drive
 * a stubbed adapter through its initialisation and polling and checks every command it sent. A
 * channel-fed status object and the bus-type helpers are checked separately.
 */
package com.obrivik.gpslibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrivik.gpslibrary.sensors.Sensor;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ELM327 parser: answers decoded into the OBD fix, the stimulator's request sequence, channel-fed status, bus names. */
@RunWith(RobolectricTestRunner.class)
public class OBDParserTest {

    private static void feed(OBDParser parser, String answer) {
        // ELM327 ends each reply with carriage returns and the `>` prompt, which the parser needs
        // to see before it treats the reply as complete.
        parser.bytesReceived((answer + "\r\r>").getBytes(StandardCharsets.US_ASCII));
    }

    private static void advance(long millis) {
        // Runs the main looper's queued work and timers as if the time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void elm327AnswersBecomeTheOBDFix() {
        OBDParser parser = new OBDParser(false, 0, null);
        try {
            // 2147483648 is the invalid time the parser reports before it has any fix.
            assertEquals(2147483648L, parser.getTimCurrentFix());
            // several PIDs in one answer, as parallel requests bring them
            feed(parser, "41 0C 1A F8\r41 0D 32 11 80");
            feed(parser, "410F41");
            feed(parser, "014\r0: 49 02 01 57 50 30\r1: 5A 5A 5A 39 39 5A 54\r2: 53 33 39 32 31 32 34");
            feed(parser, "41 00 98 18 80 01");
            OBDFixType fix = parser.getCurrentOBDFix();
            // Standard OBD-II decoding: 0x1AF8 = 6904 and 6904 / 4 = 1726 rpm; 0x32 = 50 km/h is
            // stored in tenths as 500; PID 11 byte 0x80 = 128 gives 128 × 100 / 255 ≈ 50 %; the
            // intake byte 0x41 = 65 is kept with its 40-degree offset.
            assertEquals(1726, fix.rpm1);
            assertEquals(500, fix.obdSpeed10);
            assertEquals(50, fix.throttlePos100);
            assertEquals(65, fix.iatCelsius40);
            assertTrue(fix.hasFix());
            assertTrue(parser.getTimCurrentFix() != 2147483648L);
            assertEquals("WP0ZZZ99ZTS392124", parser.getVinString());
            // The 0100 bitmask 98 18 80 01 sets the bits for PIDs 01, 04, 05, 0C, 0D, 11 and 20;
            // 20 only marks the next range of PIDs, so it is left out of the list.
            assertEquals("01,\n04,\n05,\n0C,\n0D,\n11", parser.getPidsAvailableString());
        } finally {
            parser.releasePeer();
        }
    }

    @Test
    public void stimulatorAsksTheAdapterAndMovesOnWithoutAnAnswer() {
        final StringBuilder sent = new StringBuilder();
        // The adapter stub records every command the parser sends instead of writing it to a
        // device.
        Sensor adapter = new Sensor(null, null, RuntimeEnvironment.getApplication()) {
            public boolean sendBytes(byte[] bytes) {
                sent.append(new String(bytes, StandardCharsets.US_ASCII));
                return true;
            }
        };
        OBDParser parser = new OBDParser(true, 0, adapter);
        try {
            parser.startProcessing();
            // The answers line up one to one with the commands checked below; `null` stands for
            // the 0133 request, which gets no reply.
            String[] answers = { "ELM327 v1.5", "OK", "OK", "OK", "OK", "OK", "SEARCHING...\r41 00 98 18 80 01", "A6",
                                 "41 20 00 00 00 01", "41 40 40 00 00 00", null, "41 1C 06", "NO DATA", "NO DATA",
                                 "41 0C 0F A0", "41 0D 64", "41 11 33", "41 05 7B", "41 42 36 B0" };
            for (String answer : answers) {
                // Until initialisation ends, the VIN request 0902 has not been sent yet.
                assertTrue(parser.isInitializing() || sent.toString().contains("0902"));
                advance(2);
                if (answer != null)
                    feed(parser, answer);
                else
                    advance(1000); // no answer: the reply timer gives up on it
            }
            // ATDPN's reply A6 gives bus type 6, and the 011C reply 06 gives OBD standard 6; 0151
            // and 0902 answer NO DATA, and the parser moves on after each of them.
            assertEquals("ATZ\rATE0\rATL0\rATS1\rATH0\rATSP0\r0100\rATDPN\r0120\r0140\r0133\r011C\r0151\r0902\r"
                         + "010C\r010D\r0111\r0105\r0142\r", sent.toString());
            assertFalse(parser.isInitializing());
            assertEquals("ELM327 v1.5", parser.getDeviceIdentifier());
            assertEquals(6, parser.getBusType());
            assertEquals(6, parser.getOBDSupported());
            // 0142 reply 0x36B0 = 14000 mV, stored in hundredths of a volt as 1400; likewise
            // 0x0FA0 / 4 = 1000 rpm, 0x64 = 100 km/h and 0x7B − 40 = 83 °C.
            assertEquals(1400, parser.getVoltage100());
            OBDFixType fix = parser.getCurrentOBDFix();
            assertEquals(1000, fix.rpm1);
            assertEquals(1000, fix.obdSpeed10);
            assertEquals(830, fix.coolantTemperature10);
            advance(2);
            // After the last PID the polling starts its cycle again with 010C.
            assertTrue(sent.toString().endsWith("0142\r010C\r"));
        } finally {
            parser.stopProcessing();
            parser.releasePeer();
            adapter.releaseResources();
        }
    }

    @Test
    public void channelsFeedTheStatusAndItsBrakingRatio() {
        OBDParserStatusType status = new OBDParserStatusType();
        try {
            // Channel 24 is taken (return 1) and sets rpm; the unknown channel 99 returns 0.
            assertEquals(1, status.updateChannel(24, 3000));
            status.updateChannel(18, 25);
            status.updateChannel(14, 13.8);
            status.updateChannel(34, 2000);
            // The second brake pressure is half the first, and the braking ratio reads 50.
            status.updateChannel(34, 1000);
            assertEquals(0, status.updateChannel(99, 1));
            OBDFixType fix = status.obdFix();
            assertEquals(3000, fix.rpm1);
            assertEquals(65, fix.iatCelsius40);
            assertEquals(1380, status.voltage100());
            assertTrue(status.hasBrakingPressure());
            assertEquals(50, status.getBrakingRatio100());
            assertTrue(status.updateVINChannel("WVWZZZ1JZXW000001"));
            // A VIN that equals the stored one reports no change.
            assertFalse(status.updateVINChannel("WVWZZZ1JZXW000001"));
            assertEquals("WVWZZZ1JZXW000001", status.vinString());
        } finally {
            status.releasePeer();
        }
    }

    @Test
    public void busTypesNameTheirBusAndECUAddress() {
        assertTrue(OBDTypes.isCANBusType(6));
        assertFalse(OBDTypes.isCANBusType(3));
        // Bus 6 uses the 11-bit functional address 7DF, and bus 7 uses the 29-bit address
        // 18DB33F1; bus 3 is not CAN, and bus 0 has no description.
        assertEquals("7DF", OBDTypes.ecuAddressStr(OBDTypes.defaultECUAddress(6), 6));
        assertEquals("18DB33F1", OBDTypes.ecuAddressStr(OBDTypes.defaultECUAddress(7), 7));
        assertEquals("ISO 9141-2 (5 baud init)", OBDTypes.LongBusTypeDescription(3));
        assertNull(OBDTypes.LongBusTypeDescription(0));
        assertEquals("EOBD", OBDTypes.ShortOBDSupportedDescription(6));
    }
}
