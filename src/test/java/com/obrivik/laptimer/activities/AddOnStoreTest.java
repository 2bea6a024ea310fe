package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrivik.gpslibrary.Globals;

import com.obrivik.gpslibrary.model.ClientServerTest;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.server.AddOnSyncStandIn;
import com.obrivik.tripmaster.HostClock;
import com.obrivik.tripmaster.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AddOnsManager;

/** The add-on store: the catalogue comes from the sync server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AddOnStoreTest {

    private AddOnSyncStandIn store;

    @Before
    public void startTheAppAndTheStore() throws Exception {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        // The folder that holds AddOns.json on the test classpath; the File conversion only works
        // when the resource is a plain file on disk.
        store = new AddOnSyncStandIn(new File(AddOnStoreTest.class.getResource("/addons/AddOns.json").toURI()).getParentFile());
        // Must be set before any list screen opens, since the list reloads from this server.
        PoorMansPalmOS.PrefSetAppStringPreference("kAddOnSyncServer", store.address());
    }

    @After
    public void stopTheStore() throws Exception {
        // Stopping the server and forgetting the online state keeps later tests from inheriting
        // this one's.
        store.stop();
        OnlineTest.forgetTheOnlineState();
    }

    @Test
    public void theCatalogueIsListedSearchedAndATrackSetLoadsWhileAStoreProductStaysUnpaid() throws Exception {
        // what this device has stored: no catalogue yet
        AddOnsManager.getInstance(RuntimeEnvironment.getApplication()).reloadUsingParseMode(AddOnsManager.ParseMode.AddOnsParseLocally, RuntimeEnvironment.getApplication());
        // After the local-only parse above there is no catalogue, so the first listing lacks the
        // ring.
        AddOnListActivity list = Robolectric.buildActivity(AddOnListActivity.class).setup().get();
        assertFalse(OnlineTest.listed(list).toString().contains("Test Ring"));
        // the list reloads from the sync server 5 s after it opens, at most once a week
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The reload is asynchronous; waitFor polls until the ring's row appears.
        ClientServerTest.waitFor(() -> OnlineTest.listed(list).toString().contains("Test Ring \u21bb CW"));
        List<String> rows = OnlineTest.listed(list);
        assertTrue(rows.toString(), rows.containsAll(List.of("Video", "Kart Arena", "by Test Club")));

        ((EditText) list.findViewById(R.id.search_box)).setText("kart");
        rows = OnlineTest.listed(list);
        assertTrue(rows.toString(), rows.contains("Kart Arena"));
        assertFalse(rows.toString(), rows.toString().contains("Test Ring"));
        ((EditText) list.findViewById(R.id.search_box)).setText("");

        // a free track set: its details load it from the sync server, and its track shows in the POI list
        AddOnDetailsActivity details = details(list, "Test Ring");
        HostClock.run(() -> tapRow(details, "Available for Free"));
        Laps laps = Globals.getLaps();
        // Done only when the name maps to a track (0 means none), that track has id 1077 and its
        // two POIs are stored.
        ClientServerTest.waitFor(() -> {
            int imported = laps.getTrackFromTrackname("Test Ring");
            return imported != 0 && laps.getTrackIDForTrack(imported) == 1077 && Globals.getPOIs().getNumPOIsForTrack(imported) == 2;
        });
        // loaded, the free add-on is owned
        assertTrue(AddOnsManager.isProductAvailable(1077));
        assertTrue(OnlineTest.listed(details).toString(), OnlineTest.listed(details).contains("Active / Loaded"));
        int track = laps.getTrackFromTrackname("Test Ring");
        // The POI list shows the set of the track given by the poiSetAndTrack extra.
        Intent set = new Intent(list, POIListActivity.class).putExtra("poiSetAndTrack", track);
        POIListActivity pois = Robolectric.buildActivity(POIListActivity.class, set).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(OnlineTest.listed(pois).toString(), OnlineTest.listed(pois).containsAll(List.of("Start/Finish", "Split 1")));

        // a store product: the store answers unpaid, and restoring finds no purchase
        AddOnDetailsActivity[] video = new AddOnDetailsActivity[1];
        HostClock.run(() -> video[0] = details(list, "Video"));
        // Forgets earlier dialogs so the message below is the purchase attempt's.
        ShadowDialog.reset();
        HostClock.run(() -> tapRow(video[0], "In-App Purchase"));
        assertEquals("The purchase could not be started.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageLabel)).getText().toString());
        HostClock.run(() -> list.restore(null));
        ShadowLooper.idleMainLooper();
        assertFalse(AddOnsManager.isProductAvailable(5));
    }

    /** The details screen of the listed add-on, as a tap on its row opens it. */
    private static AddOnDetailsActivity details(AddOnListActivity list, String name) {
        tapRow(list, name);
        // The tap only queues the details intent; it is taken from the shadow and the activity
        // built by hand.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(AddOnDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AddOnDetailsActivity.class, intent).setup().get();
    }

    /** Taps the first row of the screen's list that shows the text. */
    private static void tapRow(Activity activity, String text) {
        ListView rows = (ListView) activity.findViewById(android.R.id.list);
        // The adapter builds a new view for each row; the loop stops at the first row whose joined
        // texts contain the text as a substring, so a shorter text can match an earlier row.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (LapListTest.texts(row, new ArrayList<>()).toString().contains(text)) {
                // Clicks with the adapter's own item id, then runs the looper so the click's
                // effects happen before returning.
                rows.performItemClick(row, i, rows.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // The failure lists every visible row to show what was there instead.
        throw new AssertionError("no row " + text + " in " + OnlineTest.listed(activity));
    }
}
