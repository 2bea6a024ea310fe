package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.ClientServerTest;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.laptimer.activities.selection.VehicleSelectionActivity;
import com.obrivik.server.AppServerStandIn;
import com.obrivik.tripmaster.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The online jobs from their screens, against the server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    private AppServerStandIn server;

    @Before
    public void startTheAppAndTheServer() throws Exception {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        server = ClientServerTest.startStandIn();
    }

    @After
    public void stopTheServer() {
        server.stop();
    }

    @Test
    public void aNewVehicleIsFilledInFromTheCertifiedOnes() throws Exception {
        Vehicles vehicles = Globals.getVehicles();
        Vehicles.VehicleType mine = new Vehicles.VehicleType();
        vehicles.initializeVehicle(null, Defines.licenseTier, mine);
        mine.make = "Porsche";
        mine.model = "911";
        mine.style = "GT3 RS";
        mine.year = 2019;
        mine.countryCode = "DE";
        int index = vehicles.appendVehicleInPlace(mine, true);
        List<String> answers = new ArrayList<>();
        Globals.getClientServer().certifyVehicle(index, "Max Mustermann", "max@example.org", (tag, vehicleID, original) -> answers.add(tag + ":" + vehicleID));
        ClientServerTest.waitFor(() -> answers.size() == 1);
        assertEquals("2:1", answers.get(0));

        VehicleSelectionActivity list = Robolectric.buildActivity(VehicleSelectionActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.addItemButton);
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        VehicleDescriptionDetailsActivity add = Robolectric.buildActivity(VehicleDescriptionDetailsActivity.class, intent).setup().get();
        // one certified vehicle of the type: each field is filled in from the top, down to the vehicle's ID
        ClientServerTest.waitFor(() -> listed(add).toString().contains("contributed by Max Mustermann"));
        List<String> rows = listed(add);
        assertTrue(rows.toString(), rows.containsAll(List.of("Porsche", "911", "GT3 RS", "2019", "Germany")));
    }

    /** The texts of all rows of a screen's list. */
    static List<String> listed(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            LapListTest.texts(list.getAdapter().getView(i, null, list), texts);
        return texts;
    }
}
