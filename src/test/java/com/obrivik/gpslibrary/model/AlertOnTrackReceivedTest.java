package com.obrivik.gpslibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.server.AppServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An alert on track that another driver sends reaches this device as an alert POI of its track. */
@RunWith(RobolectricTestRunner.class)
public class AlertOnTrackReceivedTest {

    @Test
    public void anotherDriversAlertBecomesAnAlertOnTheCurrentTrack() throws Exception {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        AppServerStandIn server = ClientServerTest.startStandIn();
        ClientServerTest.Friend other = new ClientServerTest().new Friend();
        try {
            Laps laps = Globals.getLaps();
            int track = laps.addTrack("Alert Ring");
            laps.registerTrack(1078, 0, null, null, 0L, track, 0);
            laps.setCurrentTrack(track);
            Globals.getClientServer().registerForTrack(1078); // as the online racing screen does
            other.send(other.new GPSClientServerRegisterGroupsAndTracksMessage(new int[] { 1078 }, other.id));
            ClientServerTest.waitFor(() -> other.receivedOfType(46) != null);
            // once this device's own alert reaches the other driver, the server has both on the track
            Globals.getClientServer().sendAlertOnTrackForPosition(new GPSCoordinateType(48.125, 11.25));
            ClientServerTest.waitFor(() -> other.receivedOfType(6) != null);

            POIs pois = Globals.getPOIs();
            int alert = pois.getNumPOIs();
            // this device's registration goes out once its certified id is known, maybe after its own alert:
            // the other driver sends again until the server has it on the track (an alert at the same place is one)
            for (int i = 0; i < 3 && pois.getNumPOIs() == alert; i++) {
                other.send(other.new GPSClientServerAlertOnTrackMessage(1078, new GPSCoordinateType(48.126, 11.251), "Oil in turn 3"));
                try {
                    ClientServerTest.waitFor(() -> pois.getNumPOIs() == alert + 1);
                } catch (AssertionError notYet) {
                }
            }
            assertEquals(alert + 1, pois.getNumPOIs());
            assertTrue(pois.isAlertOnTrack(alert));
            assertEquals(track, pois.getTrack(alert));
            assertEquals("Oil in turn 3", pois.getDescription(alert));
            assertEquals(48.126, pois.getPOIPosition(alert).latitude, 1e-9);
        } finally {
            other.socket.close();
            server.stop();
        }
    }
}
