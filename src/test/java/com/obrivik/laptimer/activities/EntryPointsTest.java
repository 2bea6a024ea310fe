/*
 * Each test starts with the home screen launched and its queue of started activities emptied, so
 * started then reports only what the test's own action launches. The tests cover deep links
 * through DeepLinkActivity, a file opened through ImportDataActivity, the help screen's items and
 * links, and the settings screen with and without a rootXmlId extra. openLink moves the main
 * looper 1.2 s ahead so navigation that the link triggers after a delay has happened before
 * started reads the queue.
 */
package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceScreen;
import android.widget.GridLayout;
import android.widget.TextView;

import com.obrivik.laptimer.activities.sportchrono.GPSActivity;
import com.obrivik.tripmaster.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Links and files from other apps reach the home screen; help and settings screens show their content. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

    /**
     * Set in startHome before each test.
     */
    private Application app;

    @Before
    public void startHome() {
        app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(LapTimerTiledActivity.class, launch).setup();
        // After idling, the empty loop that follows throws away every activity the home screen
        // started on its own, such as About.
        ShadowLooper.idleMainLooper();
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    /**
     * Takes every activity started since the last call, in start order, and empties the queue, so
     * two calls never report the same start.
     */
    private java.util.List<String> started() {
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
            names.add(intent.getComponent().getClassName());
        return names;
    }

    private void openLink(String url) {
        Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
    }

    @Test
    public void deepLinkOpensTheNamedViewUnlessItNeedsAnAddOn() {
        // contains rather than equals, since the link may start more than the GPS screen.
        openLink("http://app.example/laptimer/view/GPS");
        assertTrue(started().contains(GPSActivity.class.getName()));
        // This link ends on the home screen alone; started must hold exactly that one class.
        openLink("laptimer://view/Timer");
        assertEquals(java.util.Arrays.asList(LapTimerTiledActivity.class.getName()), started());
        // the emergency start link brings up the home screen and closes itself
        DeepLinkActivity emergency = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/laptimer/emergencystartup"))).setup().get();
        // The emergency link finishes its own activity at once and starts only the home screen.
        assertTrue(emergency.isFinishing());
        assertEquals(java.util.Arrays.asList(LapTimerTiledActivity.class.getName()), started());
        // a challenge link whose track id is no number opens nothing
        openLink("laptimer://challenge?trackid=x&challengecode=1");
        // Only the home screen starts, as for any link the activity handles.
        assertEquals(java.util.Arrays.asList(LapTimerTiledActivity.class.getName()), started());
    }

    @Test
    public void openedFileIsOfferedForImport() throws Exception {
        // An empty GPX document is enough for the import offer.
        File gpx = new File(app.getCacheDir(), "run.gpx");
        try (FileOutputStream out = new FileOutputStream(gpx)) {
            out.write("<?xml version=\"1.0\"?><gpx version=\"1.1\"></gpx>".getBytes("UTF-8"));
        }
        ShadowDialog.reset();
        // Opening the file brings up the home screen, and after 600 ms the import question in a
        // dialog.
        Robolectric.buildActivity(ImportDataActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx))).setup();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(java.util.Arrays.asList(LapTimerTiledActivity.class.getName()), started());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("Do you want to import 'run.gpx'?", ((TextView) dialog.findViewById(R.id.messageLabel)).getText().toString());
    }

    @Test
    public void helpShowsTheQuickStartStepsAndItsLinksOpenTheBrowser() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        GridLayout items = help.findViewById(R.id.helpItems);
        // The help grid has nine children; the description of child 2 is the one whose click opens
        // the browser.
        assertEquals(9, items.getChildCount());
        items.getChildAt(2).findViewById(R.id.descriptionLabel).performClick();
        Intent browse = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://www.vendor.example/compatibility/android", browse.getDataString());
    }

    @Test
    public void settingsShowTheRootOrTheCredentialsScreen() {
        SettingsActivity root = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(root.getPreferenceScreen().getPreferenceCount() > 0);
        // The rootXmlId extra selects the credentials preference XML in place of the root one: it
        // must hold kUserRealName and not kHostname.
        Intent credentials = new Intent(app, SettingsActivity.class).putExtra("rootXmlId", R.xml.settings_credentials);
        PreferenceScreen screen = Robolectric.buildActivity(SettingsActivity.class, credentials).setup().get().getPreferenceScreen();
        assertNotNull(screen.findPreference("kUserRealName"));
        assertNull(screen.findPreference("kHostname"));
    }
}
