/*
 * Adds vehicles from VehicleListActivity through VehicleDescriptionDetailsActivity and checks the
 * names they get. Field values are typed into each row's text dialog while the server that
 * ClientServerTest starts answers the description screen. The make and model are joined by a
 * space, and an empty make leaves the model alone as the name. A typed Name overrides them, and
 * emptying it brings back the make and model.
 */
package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.ClientServerTest;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.server.AppServerStandIn;
import com.obrivik.tripmaster.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Vehicles added from the vehicle list: named by what is typed on the description screen. */
@RunWith(RobolectricTestRunner.class)
public class VehicleAddTest {

    private static List<String> titles(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(LapListTest.texts(list.getAdapter().getView(i, null, list), new ArrayList<String>()).get(0));
        return titles;
    }

    /** Types the value into the row's text dialog and saves it. */
    private static void type(Activity screen, String row, String value) throws Exception {
        ListView list = screen.findViewById(android.R.id.list);
        // The row must be listed; indexOf gives -1 otherwise.
        int position = titles(screen).indexOf(row);
        // Cleared so that the latest dialog below is the one this click opens.
        ShadowDialog.reset();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.valueEditText)).setText(value);
        // The positive button saves the value; settle then lets the server's answers arrive.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Taps the footer under the fields as a finger does: it is no field, so no editor opens. */
    private static void tapFooter(Activity screen) {
        ListView list = screen.findViewById(android.R.id.list);
        // getChildAt counts only visible children, so the last adapter position is offset by the
        // first visible one. With 6 rows and position 0 on top, child 5 is taken.
        View footer = list.getChildAt(list.getAdapter().getCount() - 1 - list.getFirstVisiblePosition());
        float x = footer.getWidth() / 2f, y = footer.getTop() + footer.getHeight() / 2f;
        ShadowDialog.reset();
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 50 ms apart at the row's centre make one tap. The second of idling runs
        // any click handler, and no dialog may appear.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Lets the main looper run while the server's completions come in. */
    private static void settle() throws InterruptedException {
        // Fifteen rounds of a 20 ms real sleep and 20 ms of looper time let other threads post
        // their results and the main looper run them.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Add on the list, the fields typed in, New: the list gets the new vehicle. */
    private static void add(ActivityController<VehicleListActivity> list, String make, String model) throws Exception {
        list.get().onOptionsItemSelected(new RoboMenuItem(R.id.addItemButton));
        // Selecting Add started the description screen for a result, which is taken here.
        ShadowActivity.IntentForResult opened = shadowOf(list.get()).getNextStartedActivityForResult();
        // The list is paused as when another screen covers it, then resumed after the result is
        // delivered.
        list.pause();
        ActivityController<VehicleDescriptionDetailsActivity> description = Robolectric.buildActivity(VehicleDescriptionDetailsActivity.class, opened.intent).setup();
        settle(); // the server's completions for the first field
        tapFooter(description.get());
        type(description.get(), "Make", make);
        if (model != null)
            type(description.get(), "Model", model);
        description.get().onOptionsItemSelected(new RoboMenuItem(R.id.new_button));
        assertTrue(description.get().isFinishing());
        // Hands the description's result code and intent to the list, as its return would.
        shadowOf(list.get()).receiveResult(opened.intent, shadowOf(description.get()).getResultCode(), shadowOf(description.get()).getResultIntent());
        description.pause().stop().destroy();
        list.resume();
    }

    @Test
    public void typedNamesAreStoredAndListedAndAnEmptyNameIsRefused() throws Exception {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        AppServerStandIn server = ClientServerTest.startStandIn();
        try {
            Vehicles vehicles = Globals.getVehicles();
            ActivityController<VehicleListActivity> list = Robolectric.buildActivity(VehicleListActivity.class).setup();
            // Vehicles added by this test get indices van and van + 1.
            int van = vehicles.getNumVehicles();
            add(list, "Blue", "Van");
            add(list, "", "Racer"); // an empty make is no change: the name comes from the model
            assertEquals(van + 2, vehicles.getNumVehicles());
            assertEquals("Blue Van", vehicles.getVehicleName(van));
            assertEquals("Racer", vehicles.getVehicleName(van + 1));

            // the stored vehicle's own name: an empty one leaves the name of make and model
            Intent describe = new Intent(RuntimeEnvironment.getApplication(), VehicleDescriptionDetailsActivity.class).putExtra("vehicleIndex", van);
            ActivityController<VehicleDescriptionDetailsActivity> description = Robolectric.buildActivity(VehicleDescriptionDetailsActivity.class, describe).setup();
            type(description.get(), "Name", "My Van");
            assertEquals("My Van", vehicles.getVehicleName(van));
            type(description.get(), "Name", "");
            assertEquals("Blue Van", vehicles.getVehicleName(van));
            // Typed again before the screen is destroyed, so a freshly built list must show My
            // Van.
            type(description.get(), "Name", "My Van");
            description.pause().stop().destroy();
            List<String> listed = titles(Robolectric.buildActivity(VehicleListActivity.class).setup().get());
            assertTrue(listed.toString(), listed.contains("My Van") && listed.contains("Racer"));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }
}
