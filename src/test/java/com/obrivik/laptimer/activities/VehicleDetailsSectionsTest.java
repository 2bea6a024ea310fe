/*
 * Drives the primary vehicle's details list with the app hosted by Robolectric. Each test starts
 * the tiled main screen, saves a blank vehicle through the description screen so it becomes
 * current, then opens the details screen and expands a section by its header's button. The helpers
 * find a row by its first text and tap it, and each test hands the started editor's own result
 * back. Every edit therefore runs through the same editor activity a user sees before the
 * vehicle's stored fields are checked. The list field must be set by the test before any helper
 * runs.
 */
package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.ClientServerTest;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.sensors.WifiOBDSensorTest;
import com.obrivik.laptimer.activities.picker.LongValueEditActivity;
import com.obrivik.laptimer.activities.picker.WheelEditActivity;
import com.obrivik.tripmaster.R;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The current vehicle's details: a collapsed section opens, its rows are edited and read back from the vehicle. */
@RunWith(RobolectricTestRunner.class)
public class VehicleDetailsSectionsTest {

    /**
     * Set by each test once its details screen exists; row, position and tap all read it, so they
     * can't be used before that.
     */
    private ListView list;

    /** The texts of the row at a position. */
    private List<String> row(int position) {
        // Builds a fresh row view with no recycled view, so the texts show the vehicle's current
        // values and not a view kept from before an edit.
        return LapListTest.texts(list.getAdapter().getView(position, null, list), new ArrayList<String>());
    }

    /**
     * Returns the first adapter position whose first text matches, checking every position
     * including rows scrolled out of sight; the test fails if none matches.
     */
    private int position(String firstText) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (firstText.equals(row(i).get(0)))
                return i;
        throw new AssertionError("no row " + firstText);
    }

    private void tap(String firstText) {
        int i = position(firstText);
        // Cleared first, so the latest dialog read after the tap can only be one this tap opened.
        ShadowDialog.reset();
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Runs what the click posted to the main looper, such as a dialog shown or an activity
        // started.
        ShadowLooper.idleMainLooper();
    }

    /** Picks the digits in a value editor's visible pickers, as a user turns them. */
    private static void pickDigits(LongValueEditActivity editor, String value) {
        ViewGroup digits = editor.findViewById(R.id.picker);
        NumberPicker last = null;
        // Each visible picker, in child order, takes the next character of value as its digit; d
        // counts only visible pickers, so hidden ones take none. The value needs at least one
        // digit per visible picker: "0815" for four, "689" for three.
        for (int i = 0, d = 0; i < digits.getChildCount(); i++)
            if (digits.getChildAt(i) instanceof NumberPicker && digits.getChildAt(i).getVisibility() == View.VISIBLE)
                (last = (NumberPicker) digits.getChildAt(i)).setValue(value.charAt(d++) - '0');
        // NumberPicker.setValue doesn't call the change listener, so the last picker's listener is
        // called by hand for the editor to read the digits; this needs at least one visible
        // picker.
        shadowOf(last).getOnValueChangeListener().onValueChange(last, 0, last.getValue());
    }

    @Test
    public void bodyAndPowerTransmissionRowsAreEditedAndReadBack() {
        // Starting the tiled main screen sets up the app globals that the vehicle list is read
        // from.
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        Vehicles vehicles = Globals.getVehicles();
        ActivityController<VehicleDescriptionDetailsActivity> add = Robolectric.buildActivity(VehicleDescriptionDetailsActivity.class).create();
        // Saving the description screen unchanged appends a vehicle and makes it current, which is
        // why its index is read right after.
        add.get().saveVehicle(null);
        add.destroy();
        int car = vehicles.getCurrentVehicle();

        // the Primary Vehicle tile's screen; the section opens from its header's button
        Activity details = Robolectric.buildActivity(PrimaryVehicleDetailsActivity.class).setup().get();
        list = details.findViewById(android.R.id.list);
        list.getAdapter().getView(position("POWER TRANSMISSION"), null, list).findViewById(R.id.expandButton).performClick();
        // A newly saved vehicle has no front wheel yet.
        assertEquals("please set", row(position("Front Wheel")).get(1));

        // a car without wheels gets a car tire proposed, and the picked one is the vehicle's
        tap("Front Wheel");
        // The tap started the wheel editor for a result, and its intent carries the proposed tire
        // string.
        ShadowActivity.IntentForResult pick = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(WheelEditActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals("225/45 R17 Y", pick.intent.getStringExtra("wheel"));
        WheelEditActivity wheels = Robolectric.buildActivity(WheelEditActivity.class, pick.intent).setup().get();
        // The editor is saved unchanged and its result delivered back, as when the user returns,
        // so the details screen stores the proposed wheel.
        wheels.save(null);
        shadowOf(details).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(wheels).getResultIntent());
        // The stored width is the first number of "225/45 R17 Y".
        assertEquals(225, vehicles.getVehicle(car)._frontWheels.width1000);
        assertEquals("225/45 R17 Y", row(position("Front Wheel")).get(1));

        // the rear circumference's editor names the rear wheel; 81.5 in picked there is the rear wheel's
        int rear = position("Rear Wheel") + 1;
        list.performItemClick(list.getAdapter().getView(rear, null, list), rear, rear);
        pick = shadowOf(details).getNextStartedActivityForResult();
        assertEquals("Rear Wheel", pick.intent.getStringExtra("title"));
        LongValueEditActivity rearEditor = Robolectric.buildActivity(LongValueEditActivity.class, pick.intent).setup().get();
        // "0815" fills four pickers as 081.5 in, and 81.5 × 25.4 mm = 2070.1 mm, stored as 2070.
        pickDigits(rearEditor, "0815");
        rearEditor.save(null);
        shadowOf(details).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(rearEditor).getResultIntent());
        assertEquals(2070, vehicles.getVehicle(car)._rearWheels._circumference1000);

        // the front's editor reads the front wheel: saved unchanged (in 1/10 in, 1.27 mm either side) it stays
        int circumference = vehicles.getVehicle(car)._frontWheels.tireCircumference1000(null);
        tap("C");
        pick = shadowOf(details).getNextStartedActivityForResult();
        LongValueEditActivity editor = Robolectric.buildActivity(LongValueEditActivity.class, pick.intent).setup().get();
        editor.save(null);
        shadowOf(details).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals(circumference, vehicles.getVehicle(car)._frontWheels._circumference1000, 1.27);

        // a width in the default units here: 68.9 in picked in the Width editor's digits is 1.75 m
        list.getAdapter().getView(position("BODY"), null, list).findViewById(R.id.expandButton).performClick();
        tap("Width");
        pick = shadowOf(details).getNextStartedActivityForResult();
        LongValueEditActivity width = Robolectric.buildActivity(LongValueEditActivity.class, pick.intent).setup().get();
        // "689" reads 68.9 in; 68.9 × 25.4 = 1750.06 mm is stored as 1750 and shown as 5 ft 8.9
        // in, rounded to 5' 9".
        pickDigits(width, "689");
        width.save(null);
        shadowOf(details).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(width).getResultIntent());
        assertEquals(1750, vehicles.getVehicle(car).bodyWidth1000);
        assertEquals("68.90 in (5' 9\")", row(position("Width")).get(1));

        // top speed can't be had yet: the dialog names what is missing
        tap("Top Speed");
        // This tap opens a dialog instead of an editor; its message lists the fields the vehicle
        // still lacks.
        String missing = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageLabel)).getText().toString();
        assertTrue(missing, missing.contains("Max Power"));
    }

    @Test
    public void theOBDSectionShowsWhatTheAdapterReports() throws Exception {
        // Port 0 lets the system choose a free port, whose number is then stored as the adapter's
        // port.
        ServerSocket adapter = new ServerSocket(0);
        Thread serving = new Thread(() -> WifiOBDSensorTest.serveAdapter(adapter));
        // A daemon thread, so the serving loop doesn't keep the test JVM alive.
        serving.setDaemon(true);
        serving.start();
        // the custom Wi-Fi OBD adapter is the one on this machine
        Application app = RuntimeEnvironment.getApplication();
        PoorMansPalmOS.setApplicationContext(app);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Enables Wi-Fi sensors and points the custom adapter at the loopback address and the
        // socket's port before the main screen starts.
        PoorMansPalmOS.PrefSetAppBooleanPreference("kWifiSensorsEnabled", true);
        PoorMansPalmOS.PrefSetAppStringPreference("kCustomOBDWLANHost", "127.0.0.1");
        PoorMansPalmOS.PrefSetAppStringPreference("kCustomOBDWLANPort", String.valueOf(adapter.getLocalPort()));
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        ActivityController<VehicleDescriptionDetailsActivity> add = Robolectric.buildActivity(VehicleDescriptionDetailsActivity.class).create();
        add.get().saveVehicle(null);
        add.destroy();
        // Blocks until the sensors have read an OBD fix with 1726 rpm from the served adapter, so
        // the details screen has adapter data to show.
        ClientServerTest.waitFor(() -> Globals.getFixes().getSensors().getCurrentOBDFix() != null
                && Globals.getFixes().getSensors().getCurrentOBDFix().rpm1 == 1726);

        Activity details = Robolectric.buildActivity(PrimaryVehicleDetailsActivity.class).setup().get();
        list = details.findViewById(android.R.id.list);
        list.getAdapter().getView(position("OBD"), null, list).findViewById(R.id.expandButton).performClick();
        // Read while the adapter is still open; the socket is closed only afterwards.
        String pids = row(position("PIDs")).get(1);
        adapter.close();
        assertTrue(pids, pids.contains("0C") && pids.contains("0D"));
        // The Bus Type row must show the same text as the sensors' own bus description.
        assertEquals(Globals.getFixes().getSensors().getBusTypeDescription(), row(position("Bus Type")).get(1));
    }
}
