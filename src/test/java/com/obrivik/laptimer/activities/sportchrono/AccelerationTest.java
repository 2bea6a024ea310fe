/*
 * Robolectric tests of the acceleration screen, the calibration assistant and the magnetic
 * direction, driven by accelerometer and magnetometer events from Robolectric's shadow
 * SensorManager. Setup registers both sensors before the home activity starts, so the app finds
 * them when it builds. Then hold feeds a second of readings while advancing the main looper, and
 * refresh and settle also sleep in real time so the chrono screens' own clock moves. The screens
 * are reached through home-screen tiles with OnlineTest.tap. Results are read from the text of
 * DigitalGadget's private value field and from the status numbers of the Sensors object in
 * Globals.
 */
package com.obrivik.laptimer.activities.sportchrono;

import com.obrivik.laptimer.activities.OnlineTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.laptimer.views.digitalgadgets.TrueOrMagneticGadget;
import com.obrivik.laptimer.views.tiles.TileCell;
import com.obrivik.laptimer.views.tiles.TiledLayout;
import com.obrivik.tripmaster.R;

import java.lang.reflect.Field;

import unnamed.CalibrationAssistantView;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** The acceleration screen and the calibration: the device's accelerometer gives the lateral and lineal g, and a calibration changes them. */
@RunWith(RobolectricTestRunner.class)
public class AccelerationTest {

    private Application app;
    private SensorManager sensorManager;
    private Sensor accelerometer, magnetometer;
    private LapTimerTiledActivity home;
    /**
     * Event time in nanoseconds, starting at 1 s. hold advances it by 100 ms per event, and the
     * magnetometer events reuse its latest value.
     */
    private long nanos = 1_000_000_000L;

    @Before
    public void startWithAnAccelerometer() {
        app = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensorManager).addSensor(magnetometer);
        home = Robolectric.buildActivity(LapTimerTiledActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        while (shadowOf(app).getNextStartedActivity() != null) ; // About, permission request
    }

    /** The device at rest (m/s² on its axes), read a second long at 10 Hz, while the app's loops run. */
    private void hold(float x, float y, float z) {
        for (int i = 0; i < 10; i++) {
            // The += runs before build, so each event is stamped 100 ms after the one before it.
            SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).setTimestamp(nanos += 100_000_000L).build();
            shadowOf(sensorManager).sendSensorEventToListeners(event);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The chrono screens refresh every 1/5 s of the library's clock. */
    static void refresh() throws InterruptedException {
        // Two rounds of 250 ms sleep and 100 ms of looper time cover at least two 1/5 s refresh
        // periods on the wall clock.
        for (int i = 0; i < 2; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static String shown(Object gadget) throws Exception {
        // value is declared in DigitalGadget and is not accessible here, so it is reached by
        // reflection; the gadgets' text is read from it.
        Field value = Class.forName("com.obrivik.laptimer.views.digitalgadgets.DigitalGadget").getDeclaredField("value");
        value.setAccessible(true);
        return (String) value.get(gadget);
    }

    private void tap(String title) {
        OnlineTest.tap(home, title);
    }

    /** Chooses the button of the dialog on screen. */
    private static void choose(String button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Positive, neutral and negative buttons are tried in turn, and a missing button is
        // skipped.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
            Button b = dialog.getButton(which);
            if (b != null && button.contentEquals(b.getText())) {
                b.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no button " + button);
    }

    private String g(AccelerationActivity screen) throws Exception {
        // Reads as "lateral / lineal", which is the form the assertions compare.
        return shown(screen.findViewById(R.id.lateralAccelerationGadget)) + " / " + shown(screen.findViewById(R.id.linealAccelerationGadget));
    }

    /** The app takes the device's orientation for the calibration once it held 3 s with a chrono screen open. */
    private static void settle() throws InterruptedException {
        // 35 rounds of 100 ms of both sleep and looper time, 3.5 s in all, which is longer than
        // the 3 s hold the comment above names.
        for (int i = 0; i < 35; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void theScreenShowsTheGOfTheAccelerometerAndACalibrationChangesThem() throws Exception {
        tap("Race");
        // The Race tile's Acceleration entry starts AccelerationActivity, whose intent the test
        // picks up from the application.
        tap("Acceleration");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AccelerationActivity.class.getName(), intent.getComponent().getClassName());
        AccelerationActivity screen = Robolectric.buildActivity(AccelerationActivity.class, intent).setup().get();
        settle();

        // upright in portrait, leaning back: the preset for right-hand traffic reads g from gravity
        hold(0f, 9.0f, 3.9f);
        refresh();
        assertEquals("-0.15 / -0.30", g(screen));

        // the screen's calibration, confirmed, at a standstill: gravity is down now, no g remain
        screen.findViewById(R.id.analogAccelerationGadget).performClick();
        choose("Calibrate");
        CalibrationAssistantView panel = (CalibrationAssistantView) ShadowDialog.getLatestDialog();
        hold(0f, 9.0f, 3.9f);
        // The first calibrate press takes the standstill, and the readings held afterwards are
        // shown with that calibration applied.
        panel.findViewById(R.id.calibrateButton).performClick();
        hold(0f, 9.0f, 3.9f);
        refresh();
        assertEquals("0.00 / 0.00", g(screen));

        // speeding up at 0.3 g (the device's back faces forward), then the acceleration step takes that direction
        hold(0f, 9.0f, 3.9f - 0.3f * 9.80665f);
        refresh();
        assertEquals("0.00 / 0.15", g(screen));
        // The second press is the acceleration step; with the same input, the lineal g moves from
        // 0.15 to 0.25.
        panel.findViewById(R.id.calibrateButton).performClick();
        hold(0f, 9.0f, 3.9f - 0.3f * 9.80665f);
        refresh();
        assertEquals("0.00 / 0.25", g(screen));
        assertTrue(Sensors.isCalibratedStatus(Globals.getFixes().getSensors().getCalibrationStatus()));
    }

    @Test
    public void theCalibrationAssistantOfTheSetupTileStepsThroughTheCalibrationAndALockOutlastsAReset() throws Exception {
        tap("Setup");
        tap("Calibration");
        choose("Calibrate");
        CalibrationAssistantView panel = (CalibrationAssistantView) ShadowDialog.getLatestDialog();
        Sensors sensors = Globals.getFixes().getSensors();
        TextView help = (TextView) panel.findViewById(R.id.helpLabel);
        hold(0f, 9.81f, 0f);
        // The statuses asserted in this test are 3 while the assistant waits for the standstill, 6
        // after the acceleration step, 7 once locked and 0 after the reset button.
        assertEquals(3, sensors.getCalibrationStatus());
        assertTrue(help.getText().toString().startsWith("Stand still on even surface"));

        panel.findViewById(R.id.calibrateButton).performClick(); // standstill
        assertTrue(help.getText().toString().startsWith("Drive a straight line"));
        hold(0f, 9.81f, -3f);
        panel.findViewById(R.id.calibrateButton).performClick(); // acceleration
        assertEquals(6, sensors.getCalibrationStatus());
        assertTrue(help.getText().toString().startsWith("Device calibrated successfully"));

        panel.findViewById(R.id.calibrateButton).performClick(); // lock
        assertTrue(help.getText().toString().startsWith("Device calibrated successfully"));
        assertEquals(7, sensors.getCalibrationStatus());
        sensors.calibrateReset(true); // the app's re-calibration on a turn of the device keeps a lock
        assertEquals(7, sensors.getCalibrationStatus());
        // Unlike calibrateReset(true), the assistant's reset button clears the lock as well.
        panel.findViewById(R.id.resetButton).performClick();
        assertEquals(0, sensors.getCalibrationStatus());
        assertTrue(help.getText().toString().startsWith("Stand still on even surface"));
    }

    @Test
    public void theMagneticDirectionComesFromTheMagnetometerWhileTheMagneticDisplayIsOn() {
        Sensors sensors = Globals.getFixes().getSensors();
        // Both sensors were registered in setup, so magnetic direction is supported.
        assertTrue(sensors.sensorsSupportMagneticDirection());
        TrueOrMagneticGadget.setUseTrueDirection(false);
        // flat, its top to the east: the field's north part along the device's left
        for (int i = 0; i < 5; i++) {
            hold(0f, 0f, 9.81f);
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(magnetometer, new float[] {-22f, 0f, -40f}).setTimestamp(nanos).build());
        }
        // 900 within 10, in the units getMagneticDirection10 reports.
        assertEquals(900, sensors.getMagneticDirection10(), 10);

        TrueOrMagneticGadget.setUseTrueDirection(true); // the true course of the GPS: the magnetometer is off
        // With the magnetic display off, the value falls to -32768, the smallest short.
        assertEquals(-32768, sensors.getMagneticDirection10());
    }
}
