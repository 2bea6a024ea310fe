package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.obrivik.gpslibrary.model.ClientServerTest;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.server.AddOnSyncStandIn;
import com.obrivik.tripmaster.R;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The add-on store: the catalogue comes from the sync server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AddOnStoreTest {

    private AddOnSyncStandIn store;

    @Before
    public void startTheAppAndTheStore() throws Exception {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        store = new AddOnSyncStandIn(new File(AddOnStoreTest.class.getResource("/addons/AddOns.json").toURI()).getParentFile());
        PoorMansPalmOS.PrefSetAppStringPreference("kAddOnSyncServer", store.address());
    }

    @After
    public void stopTheStore() {
        store.stop();
    }

    @Test
    public void theCatalogueIsListedAfterTheAutomaticReloadAndSearched() throws Exception {
        AddOnListActivity list = Robolectric.buildActivity(AddOnListActivity.class).setup().get();
        assertFalse(OnlineTest.listed(list).toString().contains("Test Ring"));
        // the list reloads from the sync server 5 s after it opens, at most once a week
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        ClientServerTest.waitFor(() -> OnlineTest.listed(list).toString().contains("Test Ring \u21bb CW"));
        List<String> rows = OnlineTest.listed(list);
        assertTrue(rows.toString(), rows.containsAll(List.of("Video", "Kart Arena", "by Test Club")));

        ((EditText) list.findViewById(R.id.search_box)).setText("kart");
        rows = OnlineTest.listed(list);
        assertTrue(rows.toString(), rows.contains("Kart Arena"));
        assertFalse(rows.toString(), rows.toString().contains("Test Ring"));
    }
}
