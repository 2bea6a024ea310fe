/*
 * Checks how the home screen routes: each tapped tile or chosen options item should start an
 * activity, show a dialog, or push a fragment. A @Before method launches the home activity from
 * the package's launch intent. It then drains the activities that start-up opens by itself, so
 * each test sees only the intents its own taps cause. The helpers reset the dialog record before
 * each tap, return the class name of the next started activity or null, and read the message label
 * of the latest dialog.
 */
package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.obrivik.laptimer.views.tiles.TileCell;
import com.obrivik.laptimer.views.tiles.TiledLayout;
import com.obrivik.tripmaster.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.DefineUserAssistantView;
import unnamed.EventStatusHover;
import unnamed.LoadTrackAssistantView;

/** The home screen: tapping tiles and choosing menu items opens the screens, assistants and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class HomeTilesTest {

    private Application app;
    private LapTimerTiledActivity home;

    @Before
    public void startHome() {
        app = RuntimeEnvironment.getApplication();
        // The launch intent is the one the launcher would send, so the home screen starts as it
        // does on a device.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        home = Robolectric.buildActivity(LapTimerTiledActivity.class, launch).setup().get();
        // Work posted during start-up runs here, so the activities it starts are queued before the
        // drain below clears them.
        ShadowLooper.idleMainLooper();
        while (shadowOf(app).getNextStartedActivity() != null) ; // About, permission request
    }

    private void tap(String title) {
        // The record is reset so that getLatestDialog afterwards can only return a dialog this tap
        // showed, never an earlier one.
        ShadowDialog.reset();
        OnlineTest.tap(home, title);
    }

    private String started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Returns null when nothing was started. The tests rely on this when a tap should only
        // show a dialog.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private String dialogMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return ((TextView) dialog.findViewById(R.id.messageLabel)).getText().toString();
    }

    @Test
    public void setupTilesOpenScreensAndAssistants() {
        tap("Setup");
        // Setup pushes a fragment instead of starting an activity, which leaves exactly one back
        // stack entry.
        assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());
        tap("Tracks");
        assertEquals(AddOnListActivity.class.getName(), started());
        tap("Settings");
        assertEquals(SettingsActivity.class.getName(), started());
        tap("Define User");
        assertTrue(ShadowDialog.getLatestDialog() instanceof DefineUserAssistantView);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tap("Load Track");
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadTrackAssistantView);
        tap("Calibration");
        assertEquals("Mount your device as in one of the presets, then start the calibration.", dialogMessage());
        assertNull(started());
    }

    /** A tall phone turned on its side shows four columns of tiles, as many as its long side shows upright. */
    @Test
    public void aTallPhoneTurnedShowsFourColumns() {
        // The qualifiers are set before the activity is built, so it gets a 780×360 dp landscape
        // configuration.
        RuntimeEnvironment.setQualifiers("w780dp-h360dp-land");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LapTimerTiledActivity turned = Robolectric.buildActivity(LapTimerTiledActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(4, ((TiledLayout) turned.findViewById(R.id.tiles)).getColumnCount());
    }

    @Test
    public void unavailableTileAnswersWithTheAddOnDialog() {
        // Race first opens its group of tiles, where Timer and Bike Timer are then tapped. Bike
        // Timer's activity is matched by its full class name as a string.
        tap("Race");
        tap("Timer");
        assertEquals("This feature needs an add-on that is not available.", dialogMessage());
        assertNull(started());
        tap("Bike Timer");
        assertEquals("com.obrivik.laptimer.activities.sportchrono.BikeTimerActivity", started());
    }

    @Test
    public void theHelpTileAndMenuItemsRouteToScreens() {
        tap("Help");
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // its bar shows the screen's name
        assertEquals("Help", Robolectric.buildActivity(HelpActivity.class, help).setup().get().getSupportActionBar().getTitle().toString());
        // Menu handling is called directly with fake items. Each call must return true to show the
        // item was handled.
        assertTrue(home.onOptionsItemSelected(new RoboMenuItem(R.id.help_view)));
        assertEquals(HelpActivity.class.getName(), started());
        assertTrue(home.onOptionsItemSelected(new RoboMenuItem(R.id.tracks_view)));
        assertEquals(AddOnListActivity.class.getName(), started());
        assertTrue(home.onOptionsItemSelected(new RoboMenuItem(R.id.databases_view)));
        assertEquals(DatabasesActivity.class.getName(), started());

        // The reset makes dialogMessage read the dialog that the OBD item opens, not one left over
        // from before.
        ShadowDialog.reset();
        assertTrue(home.onOptionsItemSelected(new RoboMenuItem(R.id.obd_view)));
        assertEquals("This feature needs an add-on that is not available.", dialogMessage());
        assertNull(started());

        ShadowDialog.reset();
        assertTrue(home.onOptionsItemSelected(new RoboMenuItem(R.id.showConfiguration)));
        // The looper runs before the check, so work posted while opening the configuration view
        // has run.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog() instanceof EventStatusHover);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
