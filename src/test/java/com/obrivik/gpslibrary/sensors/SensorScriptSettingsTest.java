/*
 * Runs the app end to end: a sensor script is written to the cache, opened through the import
 * activity and confirmed, then the sensor list is opened, its first row tapped and the script's
 * integer setting edited in the configuration dialog. The helpers confirm and message act on
 * whichever dialog Robolectric last saw, so each step relies on the dialog just shown being the
 * latest one. The final checks read both the stored sensor configuration and the registered
 * sensor, so they only pass if the edited value has reached the script.
 */
package com.obrivik.gpslibrary.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.views.hovers.sensorconfiguration.GenericSensorConfigurationHoverView;
import com.obrivik.laptimer.activities.ImportDataActivity;
import com.obrivik.laptimer.activities.LapListTest;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.laptimer.activities.SensorListActivity;
import com.obrivik.tripmaster.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A sensor script opened from another app is imported, its sensor runs, and its settings are edited from the sensor list. */
@RunWith(RobolectricTestRunner.class)
public class SensorScriptSettingsTest {

    /**
     * One configuration entry, "rate" with default "5", which the settings dialog must prefill;
     * configurationChanged hands the new value to setbattery, and the test reads it back through
     * defaultUpdateCount, so renaming either side breaks the last assertion.
     */
    private static final String SCRIPT = "purpose = \"sensor.wifi\"\n"
            + "sensor.types = {1}\n"
            + "sensor.nameprefix = \"Lap Beacon\"\n"
            + "sensor.configuration = {{name = \"rate\", type = \"integer\", title = \"Rate\", default = \"5\"}}\n"
            + "sensor.wifi.connections = {{network = \"ip\", host = \"127.0.0.1\", port = \"35001\"}}\n"
            + "function configurationChanged(name, type, value) if name == \"rate\" then setbattery(tonumber(value)) end end\n";

    /**
     * Clicks the positive button of the latest dialog, which must be an androidx AlertDialog or
     * the cast fails, then moves the main looper 600 ms ahead so any dialog shown after a delay
     * appears.
     */
    private static void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    /**
     * Text of the latest dialog's messageLabel; fails with a NullPointerException if that dialog
     * has no such view.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageLabel)).getText().toString();
    }

    @Test
    public void importedScriptsSensorIsListedAndItsSettingsReachTheScript() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The home activity is started from the launcher intent first, as a normal launch would
        // be, and its queued main-thread work is run.
        Robolectric.buildActivity(LapTimerTiledActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        ShadowLooper.idleMainLooper();
        File script = new File(app.getCacheDir(), "beacon.hscrl");
        try (FileOutputStream out = new FileOutputStream(script)) {
            out.write(SCRIPT.getBytes("UTF-8"));
        }
        // Forgets earlier dialogs so getLatestDialog below can only return one that the import
        // shows.
        ShadowDialog.reset();
        Robolectric.buildActivity(ImportDataActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(script))).setup();
        // The import asks its question only after the looper has moved on; 600 ms is the same step
        // confirm uses.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("Do you want to import 'beacon.hscrl'?", message());
        // Confirming performs the import, which then shows a second dialog with the result.
        confirm();
        assertEquals("The script 'beacon.hscrl' has been imported.", message());

        // the script's sensor heads the list, named by the script, and a tap opens its settings
        SensorListActivity sensorList = Robolectric.buildActivity(SensorListActivity.class).setup().get();
        ListView list = sensorList.findViewById(android.R.id.list);
        // Texts of the first row's view in order; the first is the sensor name, the script's
        // prefix followed by GNSS.
        List<String> row = LapListTest.texts(list.getAdapter().getView(0, null, list), new ArrayList<String>());
        assertEquals("Lap Beacon GNSS", row.get(0));
        // Position 0 with id 0; the settings dialog appears only once the main looper runs.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper();
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings instanceof GenericSensorConfigurationHoverView);
        // The edit field of the single configuration entry, filled from the script's default.
        EditText rate = settings.findViewById(R.id.value);
        assertEquals("5", rate.getText().toString());

        rate.setText("7");
        // The Set button stores the value; the looper then runs so the change reaches the sensor.
        settings.findViewById(R.id.setButton).performClick();
        ShadowLooper.idleMainLooper();
        Sensors sensors = Globals.getFixes().getSensors();
        // Configuration slot 0 belongs to the script's sensor, the same index it has in the list
        // and in registeredSensors.
        assertEquals(7, sensors.getSensorConfiguration(0).getIntegerConfiguration("rate"));
        ScriptedWifiSensor sensor = (ScriptedWifiSensor) SensorsManager.getInstance().registeredSensors.get(0);
        assertEquals(7, sensor.defaultUpdateCount()); // the script's configurationChanged ran with the new value
    }
}
