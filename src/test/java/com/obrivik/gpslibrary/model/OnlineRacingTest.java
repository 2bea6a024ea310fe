/*
 * Runs online racing end to end under Robolectric against a local server. Each test registers
 * tracks on the server, sends laps from a second client (Friend) over its socket, and polls the
 * app's state with ClientServerTest.waitFor before asserting. The first test buys and restores the
 * Online add-on, opens the online activity from the home tiles, and switches tracks through the
 * chooser. The second loads add-ons from a sync server and checks which laps the hall of fame
 * lists. A server runs for each test and is stopped afterwards, with the online state reset.
 */
package com.obrivik.gpslibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.laptimer.activities.AddOnDetailsActivity;
import com.obrivik.laptimer.activities.AddOnListActivity;
import com.obrivik.laptimer.activities.LapListTest;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.laptimer.activities.OnlineTest;
import com.obrivik.laptimer.activities.selection.TrackIDSelectionActivity;
import com.obrivik.laptimer.activities.sportchrono.OnlineRacingActivity;
import com.obrivik.laptimer.views.MapGadget;
import com.obrivik.laptimer.views.digitalgadgets.LapListGadget;
import com.obrivik.server.AddOnSyncStandIn;
import com.obrivik.server.AppServerStandIn;
import com.obrivik.tripmaster.HostClock;
import com.obrivik.tripmaster.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AddOnsManager;

/** Online racing from its tile: a track's shape and another device's laps on it, from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineRacingTest {

    /**
     * One server per test, started before it and stopped after it, so tracks added by one test
     * never reach the next.
     */
    private AppServerStandIn server;

    @Before
    public void startTheServer() throws Exception {
        // Sets up the home activity first, because the tests below read Globals only after this
        // setup has run.
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        server = ClientServerTest.startStandIn();
    }

    @After
    public void stopTheServer() throws Exception {
        server.stop();
        // Resets the online state this test built up, so the next test does not inherit it.
        OnlineTest.forgetTheOnlineState();
    }

    @Test
    public void onlineRacingShowsTheTrackAndAnotherDevicesLaps() throws Exception {
        Laps laps = Globals.getLaps();
        int track = laps.addTrack("Test Ring");
        // Ties the local track to server ID 1077, the same ID the server's Test Ring gets below,
        // so the online view can fetch the current track's shape.
        laps.registerTrack(1077, 0, null, null, 0L, track, 0);
        laps.setCurrentTrack(track);
        server.addTrack(1077, "Test Ring", 3957, 0, 0, 48.0, 11.0, 48.001, 11.0, 48.001, 11.003, 48.0, 11.003);
        // A second track, 1078, which the chooser offers later and the test switches to.
        server.addTrack(1078, "Kart Arena", 800, 0, 0, 47.5, 13.0, 47.501, 13.0);

        // the Online add-on, bought in the store (the billing stand-in's purchase) and restored in the add-on list
        BillingClient.setPurchasesForTest(List.of(new Purchase("{\"productIds\": [\"" + Defines.productOnline + "\"], \"purchaseState\": 1}", "")));
        AddOnListActivity store = Robolectric.buildActivity(AddOnListActivity.class).setup().get();
        HostClock.run(() -> store.restore(null));
        // Restoring runs asynchronously, so the test polls until the Online product is available.
        // The purchase list is then emptied so no later purchase query sees it.
        ClientServerTest.waitFor(() -> AddOnsManager.isProductAvailable(Defines.productOnline));
        BillingClient.setPurchasesForTest(List.of());
        store.finish();

        // from its tile under Race, shown while a server is set
        LapTimerTiledActivity home = OnlineTest.home();
        OnlineTest.tap(home, "Race");
        OnlineTest.tap(home, "Online");
        // Robolectric records started activities but does not launch them, so the test takes the
        // tile's intent, checks that it targets the online activity, and builds that activity from
        // it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OnlineRacingActivity.class.getName(), started.getComponent().getClassName());
        OnlineRacingActivity online = Robolectric.buildActivity(OnlineRacingActivity.class, started).setup().get();

        // the current track's shape, from the server
        MapGadget map = (MapGadget) online.findViewById(R.id.mapGadget);
        // The map gets its track path only after the server answers, hence the wait.
        ClientServerTest.waitFor(map::hasTrackPath);

        // another device laps on the track
        ClientServerTest.Friend friend = new ClientServerTest().new Friend();
        // The second client registers for both tracks, so both have a driver when the chooser asks
        // the server for tracks with drivers.
        friend.send(friend.new GPSClientServerRegisterGroupsAndTracksMessage(new int[] { 1077, 1078 }, friend.id));
        // One certified lap of 9876 by MAX on track 1077, the current track.
        friend.send(friend.new GPSClientServerTimeLappedCertifiedV3Message(9876, 0, 0, "MAX", null, 0, 1077, friend.id));
        LapListGadget lapList = (LapListGadget) online.findViewById(R.id.lapListGadget);
        ClientServer clientServer = Globals.getClientServer();
        // The lap reaches the app's ClientServer asynchronously. Once it counts one online lap,
        // idling the main looper runs the UI work posted for it, so the gadget's visibility is up
        // to date.
        ClientServerTest.waitFor(() -> clientServer.getNumOnlineTimesLapped() == 1);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, lapList.getVisibility());
        // Lap 0 belongs to the second client, not to this device.
        assertFalse(clientServer.isMyTimeLapped(0));


        // the tracks with drivers, from the server, to choose from; the one chosen shows its shape
        Button select = null;
        // Finds the button by its text among the sport chrono view's touchable views; if several
        // match, the last one wins.
        for (View v : online.findViewById(R.id.sportChronoView).getTouchables())
            if (v instanceof Button && "Select Track".contentEquals(((Button) v).getText()))
                select = (Button) v;
        Button button = select;
        HostClock.run(button::performClick);
        // A one-element array, because the lambda below cannot assign a local variable.
        Intent[] chooserIntent = new Intent[1];
        ClientServerTest.waitFor(() -> {
            // Drains the activities started for result, skipping any without a component or of
            // another class, until the track chooser's intent turns up. The click may start the
            // chooser only later, hence the wait.
            for (ShadowActivity.IntentForResult next; chooserIntent[0] == null && (next = shadowOf(online).getNextStartedActivityForResult()) != null; )
                if (next.intent.getComponent() != null && TrackIDSelectionActivity.class.getName().equals(next.intent.getComponent().getClassName()))
                    chooserIntent[0] = next.intent;
            return chooserIntent[0] != null;
        });
        Intent list = chooserIntent[0];
        TrackIDSelectionActivity chooser = Robolectric.buildActivity(TrackIDSelectionActivity.class, list).setup().get();
        ListView rows = (ListView) chooser.findViewById(android.R.id.list);
        // Clicks the row whose views' texts include Kart Arena, passing the row index as both
        // position and id.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (LapListTest.texts(rows.getAdapter().getView(i, null, rows), new ArrayList<>()).contains("Kart Arena"))
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
        // The result carries the track ID 1078 under selectedIndex, not the row's position.
        assertEquals(1078, shadowOf(chooser).getResultIntent().getIntExtra("selectedIndex", 0));
        // Hands the chooser's result back to the online activity, as Android would when the
        // chooser returns.
        shadowOf(online).receiveResult(list, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        // Choosing a track drops the old path at once; the new track's shape then comes from the
        // server.
        assertFalse(map.hasTrackPath());
        ClientServerTest.waitFor(map::hasTrackPath);
        // Closes the second client's connection so it does not outlive the test.
        friend.socket.close();
    }

    @Test
    public void theHallOfFameShowsTheTracksLapsAsFiltered() throws Exception {
        // Serves add-ons from the directory that holds the test resource AddOns.json. The app is
        // pointed at this server through the kAddOnSyncServer preference and reloads from it
        // before the server is stopped.
        AddOnSyncStandIn store = new AddOnSyncStandIn(new File(OnlineRacingTest.class.getResource("/addons/AddOns.json").toURI()).getParentFile());
        PoorMansPalmOS.PrefSetAppStringPreference("kAddOnSyncServer", store.address());
        Context app = RuntimeEnvironment.getApplication();
        AddOnsManager.getInstance(app).reloadUsingParseMode(AddOnsManager.ParseMode.AddOnsParseSyncServer, app);
        store.stop();
        server.addTrack(1077, "Test Ring", 3957, 6000, 60000);

        // a named driver's lap, one of the same driver that is too short, one of an unnamed driver
        ClientServerTest.Friend friend = new ClientServerTest().new Friend();
        friend.send(friend.new GPSClientServerRegisterGroupsAndTracksMessage(new int[] { 1077 }, friend.id));
        // All three laps carry the current seconds from PoorMansPalmOS.
        long now = PoorMansPalmOS.TimGetSeconds();
        friend.send(friend.new GPSClientServerTimeLappedCertifiedV3Message(9876, now, 39570, "MAX", "Roadster", 1, 1077, friend.id));
        friend.send(friend.new GPSClientServerTimeLappedCertifiedV3Message(8000, now, 20000, "MAX", "Roadster", 1, 1077, friend.id));
        friend.send(friend.new GPSClientServerTimeLappedCertifiedV3Message(9000, now, 39500, null, "Roadster", 1, 1077, friend.id));
        // Polls the second client's received messages until one of type 4 has arrived with 3 in
        // its short at byte offset 14, and only then opens the list.
        ClientServerTest.waitFor(() -> friend.receivedOfType(4) != null && ByteBuffer.wrap(friend.receivedOfType(4)).getShort(14) == 3);

        // as the online lap list opens it
        Intent intent = new Intent(app, AddOnDetailsActivity.class).putExtra("productId", 1077).putExtra("showHallOfFameOnly", true);
        AddOnDetailsActivity details = Robolectric.buildActivity(AddOnDetailsActivity.class, intent).setup().get();
        // The list fills asynchronously. The wait ends once the 9876 lap's time, formatted by
        // StringUtils.ticksString, is listed, and the asserts then read one snapshot of the list.
        ClientServerTest.waitFor(() -> OnlineTest.listed(details).toString().contains(StringUtils.ticksString(9876, true)));
        String shown = OnlineTest.listed(details).toString();
        assertTrue(shown, shown.contains("MAX"));
        assertFalse(shown, shown.contains(StringUtils.ticksString(8000, true)));
        assertFalse(shown, shown.contains(StringUtils.ticksString(9000, true)));
        friend.socket.close();
    }
}
