/*
 * Drives the app's online client against a local AppServerStandIn on the loopback address, while a
 * second socket connection, Friend, acts as another device that sends the app's own messages and
 * records what comes back. For each test, startServer builds the activity, starts the server and
 * connects the friend. The test then calls ClientServer methods whose answers arrive
 * asynchronously on socket threads and the main looper, and waitFor polls both until the expected
 * callbacks or counts appear. The friend's reader thread and the test thread share the received
 * list under its own lock. stopServer closes the friend's socket, which ends its reader, and frees
 * the fixed port for the next test.
 */
package com.obrivik.gpslibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.gpslibrary.primitives.out_string;
import com.obrivik.gpslibrary.utility.MD5Type;
import com.obrivik.gpslibrary.utility.UUID128;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.server.AppServerStandIn;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The online jobs through ClientServer and GPSClient, against the server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ClientServerTest {

    /**
     * A new server for each test, started before the friend connects and stopped after its socket
     * closes.
     */
    private AppServerStandIn server;
    private Friend friend;

    /** Another device on the server: sends the app's own messages and keeps what it receives. */
    class Friend extends GPSMessenger {
        /**
         * Fixed sender id passed into each message the friend builds, so the tests can compare the
         * UDIDs the client reports against it.
         */
        final UUID128 id = UUID128.fromString("0badf00d-0000-4000-8000-000000000001");
        /**
         * Connects as soon as a Friend is constructed, so the server must already be listening;
         * both startServer and the alert test create the friend only after startStandIn.
         */
        final Socket socket = new Socket("127.0.0.1", AppServerStandIn.PORT);
        /**
         * Filled by the reader thread and scanned by the test thread, so every access locks on the
         * list itself.
         */
        final List<byte[]> received = new ArrayList<>();

        Friend() throws IOException {
            Thread reader = new Thread(() -> {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        // Each frame starts with a 4-byte length that counts itself: an array of
                        // that size is allocated and the rest of the frame is read into it from
                        // offset 4, so the first four bytes of each stored message stay zero. A
                        // length of 16, for example, reads 12 more bytes.
                        byte[] msg = new byte[in.readInt()];
                        in.readFully(msg, 4, msg.length - 4);
                        synchronized (received) {
                            received.add(msg);
                        }
                    }
                } catch (IOException e) {
                }
            });
            // A daemon thread, so a reader still blocked on the socket cannot keep the test JVM
            // alive; closing the socket makes readInt throw IOException, which ends the loop.
            reader.setDaemon(true);
            reader.start();
        }

        void send(GPSClientServerMessage m) throws IOException {
            // Writes the bytes from toBytes straight to the socket and waits for nothing, so
            // callers use waitFor to see any answer.
            socket.getOutputStream().write(m.toBytes());
        }

        /** The last message of that type received. */
        byte[] receivedOfType(int type) {
            // Scans the whole list and keeps overwriting the match, so the latest message of that
            // type wins; null means none has arrived yet, which the waitFor conditions test for.
            byte[] last = null;
            synchronized (received) {
                for (byte[] msg : received)
                    if (messageTypeFromBytes(msg) == type)
                        last = msg;
            }
            return last;
        }
    }

    @Before
    public void startServer() throws Exception {
        // The activity is built before the server and the friend, in the same order as
        // AlertOnTrackReceivedTest; the friend comes last because its socket connects on
        // construction.
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        server = startStandIn();
        friend = new Friend();
    }

    @After
    public void stopServer() throws IOException {
        // Closing the socket ends the friend's reader thread; stopping the server releases the
        // fixed port that the next startStandIn binds.
        friend.socket.close();
        server.stop();
    }

    /** The server stand-in on this machine, and the app's setting pointing at it. */
    public static AppServerStandIn startStandIn() throws Exception {
        // Points the client's kHostname setting at the loopback address so ClientServer connects
        // to this server.
        PoorMansPalmOS.PrefSetAppStringPreference("kHostname", "127.0.0.1");
        // the port is fixed (GPSClient's); another test run on this machine may hold it for a while
        for (int i = 0; ; i++) {
            try {
                return new AppServerStandIn();
            } catch (BindException e) {
                // Gives up after the 121st bind failure; with 500 ms between tries, that is about
                // a minute of waiting for the port to free up.
                if (i == 120)
                    throw e;
                Thread.sleep(500);
            }
        }
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 20 ms of real time so socket threads can deliver, then advances
        // Robolectric's paused main looper by 20 ms so posted callbacks and timers run; 500 rounds
        // make the 10 s limit.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        // Throws AssertionError when the condition still fails after the last round;
        // AlertOnTrackReceivedTest catches it to send again.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void groupsAreListedKeptAndJoinedOnceTheDeviceIsCertified() throws Exception {
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1 };
        server.addGroup(4001, PositionSets.defaultGroupType, 0, 1, "Nordschleife Friends", "Sundays", "owner@example.org", png);
        ClientServer clientServer = Globals.getClientServer();
        List<String> events = new ArrayList<>();

        // The listener gets an event 1 for each group, then an event 2 with zero id and type that
        // ends the list, hence the wait for two events.
        clientServer.requestGroupList((event, groupID, groupType, code, member) -> events.add(event + ":" + groupID + ":" + groupType + ":" + member));
        waitFor(() -> events.size() == 2);
        assertEquals("1:4001:" + PositionSets.defaultGroupType + ":false", events.get(0));
        assertEquals("2:0:0:false", events.get(1));
        // Listing groups also gets the device certified: its certified id is stored under
        // kCertifiedUDID followed by the host name set in startStandIn.
        assertNotNull(PoorMansPalmOS.PrefGetAppStringPreference("kCertifiedUDID127.0.0.1"));

        PositionSets sets = Globals.getLaps().getPositionSets();
        List<String> details = new ArrayList<>();
        // Tag 2 answers a known group and fills PositionSets with its name, owner and picture; the
        // unknown group 4002 below gets tag 3 instead.
        clientServer.requestGroupDetails(4001, new MD5Type(), (tag, groupID, groupType, code) -> details.add(tag + ":" + groupID));
        waitFor(() -> details.size() == 1);
        assertEquals("2:4001", details.get(0));
        assertTrue(sets.isGroupSet(4001));
        assertEquals("Nordschleife Friends", sets.getGroupName(4001));
        assertEquals("owner@example.org", sets.getGroupOwner(4001));
        assertTrue(sets.hasGroupPNGLoaded(4001, new MD5Type()));

        clientServer.requestGroupDetails(4002, new MD5Type(), (tag, groupID, groupType, code) -> details.add(tag + ":" + groupID));
        waitFor(() -> details.size() == 2);
        assertEquals("3:4002", details.get(1));

        // joining: the membership goes to the server with the credentials
        sets.setNickname(4001, "Me");
        // Setting the nickname and status 1 on the group's position set makes this device a
        // member; updateUserCredentials sends that membership, so the next listing reports member
        // true.
        sets.setPositionSetStatus(sets.getPositionSetIndexForGroupOrTrackID(4001), 1);
        clientServer.updateUserCredentials();
        clientServer.requestGroupList((event, groupID, groupType, code, member) -> events.add(event + ":" + groupID + ":" + groupType + ":" + member));
        // The second listing appends its own two events, making four in total, and index 2 is
        // group 4001 again.
        waitFor(() -> events.size() == 4);
        assertEquals("1:4001:" + PositionSets.defaultGroupType + ":true", events.get(2));
    }

    @Test
    public void friendsPositionsAndLapTimesComeForTheRegisteredGroupAndTrack() throws Exception {
        ClientServer clientServer = Globals.getClientServer();
        File icon = new File(RuntimeEnvironment.getApplication().getCacheDir(), "friend.png");
        // A four-byte file serves as the friend's picture, and its length comes back as the final
        // 4 in the user details answer.
        java.nio.file.Files.write(icon.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
        // The friend's credentials, membership, position and lap go out before this device
        // registers; the test expects the server to keep them and pass them on once it does.
        friend.send(friend.new GPSClientServerUserCredentialsMessage(icon.getPath(), "Max Mustermann", "max@example.org", "On track", "Roadster", 0, friend.id));
        friend.send(friend.new GPSClientServerUserGroupMembershipMessage(4001, 1, "Max", friend.id));
        friend.send(friend.new GPSClientServerCurrentPositionV2Message(new GPSCoordinateType(48.25, 11.5), new int[] { 4001 }, friend.id));
        friend.send(friend.new GPSClientServerTimeLappedCertifiedV3Message(9876, 0, 0, "MAX", null, 0, 1070, friend.id));

        // 4001 is the friend's group and 1070 the track of its lap; registering for both should
        // bring one online position and one lapped time.
        clientServer.registerForGroupsAndTracks(new int[] { 4001, 1070 });
        waitFor(() -> clientServer.getNumOnlinePositions() == 1 && clientServer.getNumOnlineTimesLapped() == 1);
        UUID128 udid = new UUID128();
        out_string name = new out_string();
        GPSCoordinateType pos = new GPSCoordinateType();
        out_int groupOrTrackID = new out_int();
        // Fills the out-parameters for entry 0; the name is the group nickname Max from the
        // membership message, not the full name from the credentials.
        clientServer.getOnlinePosition(0, udid, name, pos, groupOrTrackID);
        assertEquals(friend.id, udid);
        assertEquals("Max", name.value);
        assertEquals(48.25, pos.latitude, 0.0);
        assertEquals(4001, groupOrTrackID.value);
        assertFalse(clientServer.isMyPosition(0));
        out_long time = new out_long();
        // The lapped time's name is the driver id MAX, and its time is the 9876 given first to the
        // lap message.
        clientServer.getOnlineTimeLapped(0, name, time);
        assertEquals("MAX", name.value);
        assertEquals(9876, time.value);

        // the friend moves on
        friend.send(friend.new GPSClientServerCurrentPositionV2Message(new GPSCoordinateType(48.5, 11.5), new int[] { 4001 }, friend.id));
        // Polls entry 0, with null for the out-parameters it doesn't check, until the latitude
        // shows the friend's second position.
        waitFor(() -> {
            clientServer.getOnlinePosition(0, null, null, pos, null);
            return pos.latitude == 48.5;
        });

        // the friend's details and picture for the map
        List<String> details = new ArrayList<>();
        // Tag 2 carries the nickname from the membership, the status and vehicle from the
        // credentials, and the picture bytes; -1 in the string would mean no picture.
        clientServer.requestUserDetails(4001, friend.id, new MD5Type(),
            (tag, user, userName, status, vehicle, png) -> details.add(tag + ":" + userName + ":" + status + ":" + vehicle + ":" + (png != null ? png.length : -1)));
        waitFor(() -> details.size() == 1);
        assertEquals("2:Max:On track:Roadster:4", details.get(0));

        clientServer.unregisterGroupsAndTracks();
        // Unregistering drops the online positions at once, without waiting for the server.
        assertEquals(0, clientServer.getNumOnlinePositions());
    }

    @Test
    public void alertOnTrackAndLapsAfterTheFactReachTheOthersOnTheTrack() throws Exception {
        Laps laps = Globals.getLaps();
        int track = laps.addTrack("Test Ring");
        laps.registerTrack(1077, 0, null, null, 0L, track, 0);
        laps.setCurrentTrack(track);
        // The friend registers for track 1077, the id just given to this device's current track,
        // and the test waits until a type 46 message reaches the friend before sending the alert.
        friend.send(friend.new GPSClientServerRegisterGroupsAndTracksMessage(new int[] { 1077 }, friend.id));
        waitFor(() -> friend.receivedOfType(46) != null);

        // The alert goes to the others on the current track; the friend decodes it from the last
        // type 6 message, and its text is the track name, a colon and POIs.alertOnTrackName.
        Globals.getClientServer().sendAlertOnTrackForPosition(new GPSCoordinateType(48.125, 11.25));
        waitFor(() -> friend.receivedOfType(6) != null);
        GPSMessenger.GPSClientServerAlertOnTrackMessage alert = (GPSMessenger.GPSClientServerAlertOnTrackMessage) friend.messageFromBytes(friend.receivedOfType(6));
        assertEquals(1077, alert.alertTrackID);
        assertEquals(48.125, alert.latitude, 0.0);
        assertEquals("Test Ring: " + POIs.alertOnTrackName, alert.alertMessage);

        // the track is among the active ones for online racing, with its one driver
        List<String> tracks = new ArrayList<>();
        // With active tracks only, three events arrive, and the second names track 1077 with one
        // driver.
        Globals.getClientServer().requestTracks(true, (tag, trackID, hasShape, drivers, name) -> tracks.add(tag + ":" + trackID + ":" + drivers));
        waitFor(() -> tracks.size() == 3);
        assertEquals("1:1077:1", tracks.get(1));

        // a lap recorded earlier on the track, sent after the fact, shows among the track's lapped times
        Globals.getClientServer().sendTimeLappedAfterTheFact(track, 0, PoorMansPalmOS.TimGetSeconds(), 8123, 39570);
        // The lap is handed over with the track index, 0, the current time in seconds, the lap
        // time 8123 and 39570; the friend then waits for a type 4 message longer than 16 bytes,
        // which a message with no laps would not exceed.
        waitFor(() -> friend.receivedOfType(4) != null && friend.receivedOfType(4).length > 16); // header and count: none
        byte[] times = friend.receivedOfType(4);
        // ByteBuffer reads big-endian, and the one lap's 8-byte time sits at the very end of the
        // message.
        assertEquals(8123, ByteBuffer.wrap(times).getLong(times.length - 8)); // the one lap's time, last in the list
    }

    @Test
    public void aVehicleIsCertifiedAndLoadsByItsID() throws Exception {
        ClientServer clientServer = Globals.getClientServer();
        List<String> answers = new ArrayList<>();
        // Certifying the current vehicle answers once, with tag 2, vehicle id 1 and original true.
        clientServer.certifyVehicle(Globals.getVehicles().getCurrentVehicle(), "Max Mustermann", "max@example.org",
            (tag, vehicleID, original) -> answers.add(tag + ":" + vehicleID + ":" + original));
        waitFor(() -> answers.size() == 1);
        assertEquals("2:1:true", answers.get(0));

        // Loading vehicle 1 answers twice: stage 1 with a non-empty file, then stage 2 without
        // one.
        clientServer.requestVehicle(1, (stage, file) -> answers.add(stage + ":" + (file != null && new File(file).length() > 0)));
        waitFor(() -> answers.size() == 3);
        assertEquals("1:true", answers.get(1));
        assertEquals("2:false", answers.get(2));
        // The unknown vehicle 2 answers once, with stage 3 and a null file.
        clientServer.requestVehicle(2, (stage, file) -> answers.add(stage + ":" + file));
        waitFor(() -> answers.size() == 4);
        assertEquals("3:null", answers.get(3));
    }
}
