package com.obrivik.gpslibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.MD5Type;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.server.AppServerStandIn;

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
import org.robolectric.Shadows;

/** The online jobs through ClientServer and GPSClient, against the server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ClientServerTest {

    private AppServerStandIn server;

    @Before
    public void startServer() throws Exception {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        server = new AppServerStandIn();
        PoorMansPalmOS.PrefSetAppStringPreference("kHostname", "127.0.0.1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 10 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void groupsAreListedAndTheirDetailsKeptAfterTheDeviceIsCertified() throws Exception {
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1 };
        server.addGroup(4001, PositionSets.defaultGroupType, 0, 1, "Nordschleife Friends", "Sundays", "owner@example.org", png);
        ClientServer clientServer = Globals.getClientServer();
        List<String> events = new ArrayList<>();

        clientServer.requestGroupList((event, groupID, groupType, code, member) -> events.add(event + ":" + groupID + ":" + groupType + ":" + member));
        waitFor(() -> events.size() == 2);
        assertEquals("1:4001:" + PositionSets.defaultGroupType + ":false", events.get(0));
        assertEquals("2:0:0:false", events.get(1));
        assertNotNull(PoorMansPalmOS.PrefGetAppStringPreference("kCertifiedUDID127.0.0.1"));

        PositionSets sets = Globals.getLaps().getPositionSets();
        List<String> details = new ArrayList<>();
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
    }
}
