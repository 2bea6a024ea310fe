/*
 * Encodes client/server messages with GPSMessenger and decodes them back. The first test checks
 * type numbers, framing out of a longer or a shorter byte stream, and each field, including
 * non-ASCII text and a nested lap time. The second queues two request messages on one messenger
 * and checks that both stay queued.
 */
package com.obrivik.gpslibrary.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.utility.MD5Type;
import com.obrivik.gpslibrary.utility.UUID128;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The client/server wire format: a message framed out of a byte stream and read back into its class. */
@RunWith(RobolectricTestRunner.class)
public class GPSMessengerTest {

    @Test
    public void messagesRoundTripThroughTheirWireFormat() {
        // The messenger's static context is set before one is built, in both tests.
        GPSMessenger.setContext(RuntimeEnvironment.getApplication());
        GPSMessenger messenger = new GPSMessenger();
        GPSMessenger.GPSClientServerAlertOnTrackMessage alert =
            messenger.new GPSClientServerAlertOnTrackMessage(77, new GPSCoordinateType(48.5, 9.25), "Öl auf der Strecke");
        byte[] bytes = alert.toBytes();
        // The type number is read straight from the bytes: 6 for an alert on track.
        assertEquals(6, GPSMessenger.messageTypeFromBytes(bytes));

        // a stream holding the message and the start of the next one
        byte[] stream = Arrays.copyOf(bytes, bytes.length + 3);
        out_int used = new out_int();
        // With three extra bytes after the message, exactly the message's bytes come out and used
        // counts only them; one byte short, the frame is incomplete and null comes back.
        assertArrayEquals(bytes, GPSMessenger.messageBytesFromBytes(stream, used));
        assertEquals(bytes.length, used.value);
        assertNull(GPSMessenger.messageBytesFromBytes(Arrays.copyOf(bytes, bytes.length - 1), used));

        // Decoding restores every field, including the umlaut in the text and the sender's sUDID.
        GPSMessenger.GPSClientServerAlertOnTrackMessage back = (GPSMessenger.GPSClientServerAlertOnTrackMessage) messenger.messageFromBytes(bytes);
        assertEquals(77, back.alertTrackID);
        assertEquals(48.5, back.latitude, 0.0);
        assertEquals(9.25, back.longitude, 0.0);
        assertEquals("Öl auf der Strecke", back.alertMessage);
        assertEquals(alert.sUDID, back.sUDID);

        // a V2 message: the UDID after the header, a nested lap time
        UUID128 udid = UUID128.fromString("01234567-89ab-cdef-0123-456789abcdef");
        // The arguments checked below: lap time 6543, overall distance 12345, driver ABC, no
        // vehicle, track 12 and the UDID.
        GPSMessenger.GPSClientServerTimeLappedCertifiedV3Message lap =
            messenger.new GPSClientServerTimeLappedCertifiedV3Message(6543, 0, 12345, "ABC", null, 0, 12, udid);
        GPSMessenger.GPSClientServerTimeLappedCertifiedV3Message lapBack =
            (GPSMessenger.GPSClientServerTimeLappedCertifiedV3Message) messenger.messageFromBytes(lap.toBytes());
        assertEquals(udid.toString(), lapBack.UDID.toString());
        assertEquals(12, lapBack.trackID);
        assertEquals(12345, lapBack.overallDistance10);
        // A null vehicle comes back as the empty string.
        assertEquals("", lapBack.marshaledVehicle);
        assertEquals(6543, lapBack.timeLapped.lapTime100);
        assertEquals("ABC", lapBack.timeLapped.driverID);
        // The UDID appears both in the message itself and in the nested lap time.
        assertEquals(udid.toString(), lapBack.timeLapped.UDID.toString());
        // Type names can also be looked up by number.
        assertEquals("TimeLappedCertifiedV3", GPSMessageStructures.GPSMessageTypeName(35));
    }

    @Test
    public void aUserDetailsRequestIsQueuedBesideAGroupDetailsRequest() {
        GPSMessenger.setContext(RuntimeEnvironment.getApplication());
        GPSMessenger messenger = new GPSMessenger();
        UUID128 udid = UUID128.fromString("01234567-89ab-cdef-0123-456789abcdef");
        GPSMessenger.GPSClientServerRequestUserDetailsMessage user =
            messenger.new GPSClientServerRequestUserDetailsMessage(4001, udid, new MD5Type(), udid);
        messenger.sendMessage(messenger.new GPSClientServerRequestGroupDetailsMessage(4001, new MD5Type(), udid));
        messenger.sendMessage(user);
        // A user details request and a group details request for the same group both stay in the
        // queue; neither replaces the other.
        assertEquals(2, messenger.numQueuedMessages());
        // The name lookup also works straight from a message's bytes.
        assertEquals("RequestUserDetails", GPSMessageStructures.GPSMessageTypeName(user.toBytes()));
    }
}
