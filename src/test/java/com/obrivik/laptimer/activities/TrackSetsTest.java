/*
 * Tests track sets, meaning a track's triggers stored as a POI set file. kartRing builds a track
 * with two triggers, and exportPOIsForTrack writes it as a .hpoil file in the desktop tmp dir.
 * That file is read back through ImportDataActivity and through Laps.importTrack, and
 * CertificationActivity mails it. Each test sets up the home activity first, then checks the
 * results through the POIs and Laps in Globals. press clicks a dialog button by its label.
 */
package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.model.POIs;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.tripmaster.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.TableView;

/** Track sets: a POI set file opened from another app is imported and listed; purging a set empties it. */
@RunWith(RobolectricTestRunner.class)
public class TrackSetsTest {

    /** A track with a start/finish line at 48.002 N 11 E and a split 1 km north of it. */
    static int kartRing(String name) {
        Laps laps = Globals.getLaps();
        POIs pois = Globals.getPOIs();
        int track = laps.addTrack(name);
        // Trigger type 1 goes on the first point and type 4 on the second; the tests count the
        // type-4 point as the one intermediate.
        pois.setTriggerType(pois.setManualTriggerOrPOIAtGPSCoord(track, new GPSCoordinateType(48.002, 11.0), (short) 0), 1, track);
        pois.setTriggerType(pois.setManualTriggerOrPOIAtGPSCoord(track, new GPSCoordinateType(48.011, 11.0), (short) 0), 4, track);
        // The index addTrack returned, which the tests pass as track to POIs and Laps.
        return track;
    }

    /** Clicks the button of the latest dialog that reads `label`. */
    static void press(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's three button slots are checked in turn, so the label may sit on any of
        // them.
        for (int which : new int[] { Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEUTRAL, Dialog.BUTTON_NEGATIVE }) {
            Button button = ((AlertDialog) dialog).getButton(which);
            if (button != null && label.contentEquals(button.getText())) {
                button.performClick();
                // Runs the work the click posted before the caller checks its effect.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // No button carried the label, so the test fails with the label in the message.
        throw new AssertionError("no button " + label);
    }

    @Test
    public void poiSetFileFromAnotherAppIsImportedAndListed() throws Exception {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        Laps laps = Globals.getLaps();
        POIs pois = Globals.getPOIs();
        int track = kartRing("Kart Ring");
        // Writes the set to DmDesktopTmpDir under the name exportFilename gives; the copy below
        // reads it from there.
        assertTrue(pois.exportPOIsForTrack(track));
        File exported = new File(PoorMansPalmOS.DmDesktopTmpDir(), pois.exportFilename(track));
        File sent = new File(RuntimeEnvironment.getApplication().getCacheDir(), "my set.hpoil");
        Files.copy(exported.toPath(), sent.toPath());
        // The triggers are removed and the track is re-registered with distance 11120, so only the
        // import can bring back the two POIs asserted below.
        pois.deletePOIsForTrack(track);
        laps.registerTrack(0, 0, new GPSCoordinateType(48.0, 11.0), new GPSCoordinateType(48.01, 11.0), 11120L, track, 2);
        // No track is a set yet, so the names are null rather than an empty string.
        assertEquals(null, laps.getTrackSetNames());

        // sent as a file URI, its name escaped (my%20set.hpoil)
        Robolectric.buildActivity(ImportDataActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(sent))).setup();
        // Advances the main looper 600 ms, so the import's posted and delayed tasks have run
        // before the counts are read.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(2, pois.getNumPOIsForTrack(track));
        assertEquals(1, pois.getNumIntermediatesForTrack(track));
        assertEquals("Kart Ring", laps.getTrackSetNames());
        assertEquals(500L, laps.standardTrackDistance10(track, 500L)); // its registered distance is measured again
        kartRing("Other Ring");
        // Set names are joined by a newline in the order the tracks were made: Kart Ring, then
        // Other Ring.
        assertEquals("Kart Ring\nOther Ring", laps.getTrackSetNames());

        // With 0xff as poiSetAndTrack, the list is expected to hold a User Track Set row.
        Intent overview = new Intent(RuntimeEnvironment.getApplication(), POIListActivity.class).putExtra("poiSetAndTrack", 0xff);
        POIListActivity list = Robolectric.buildActivity(POIListActivity.class, overview).setup().get();
        ShadowLooper.idleMainLooper();
        ListView view = (ListView) list.findViewById(android.R.id.list);
        List<String> texts = TriggersTest.shown((TableView) view.getAdapter(), view);
        assertTrue(texts.toString(), texts.contains("User Track Set"));
        // no community server is set: the challenges' request ends without an answer, shown when the row is bound again
        Thread.sleep(500);
        // The real 500 ms sleep lets the request's thread run; 21 s of looper time then lets its
        // ending reach the main thread. shown binds each row anew, so the stale loading text must
        // be gone.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        texts = TriggersTest.shown((TableView) view.getAdapter(), view);
        assertTrue(texts.toString(), !texts.contains("Loading Challenges..."));
    }

    @Test
    public void storeTrackSetReplacesTheTriggersOfItsTrack() throws Exception {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        Laps laps = Globals.getLaps();
        POIs pois = Globals.getPOIs();
        int track = kartRing("Store Ring");
        assertTrue(pois.exportPOIsForTrack(track));
        File download = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download.hpoil");
        // Copied before a third trigger is added, so the file holds two triggers while the track
        // has three.
        Files.copy(new File(PoorMansPalmOS.DmDesktopTmpDir(), pois.exportFilename(track)).toPath(), download.toPath());
        pois.setTriggerType(pois.setManualTriggerOrPOIAtGPSCoord(track, new GPSCoordinateType(48.02, 11.0), (short) 0), 4, track);
        laps.registerTrack(0, 0, null, null, 11120L, track, 2);

        int[] result = { -1 };
        // The callback stores the index on success and its negative on failure. result starts at
        // -1, so a callback that never runs fails the assert. With the true flag, the file's two
        // triggers replace the track's three.
        laps.importTrack(2144, 2, "clockwise", 0L, 2, download.getPath(), true, (ok, index) -> result[0] = ok ? index : -index);
        assertEquals(track, result[0]);
        assertEquals(2, pois.getNumPOIsForTrack(track));
        assertEquals(500L, laps.standardTrackDistance10(track, 500L));

        Files.write(download.toPath(), "not a POI set".getBytes("UTF-8"));
        // The same call with text that is no POI set fails with index 255, which the callback
        // turns into -255.
        laps.importTrack(2144, 2, "clockwise", 0L, 2, download.getPath(), false, (ok, index) -> result[0] = ok ? index : -index);
        assertEquals(-255, result[0]);
    }

    @Test
    public void purgedSetIsEmptyAndItsScreenCloses() {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        int track = kartRing("Purge Ring");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), POIListActivity.class).putExtra("poiSetAndTrack", track);
        POIListActivity list = Robolectric.buildActivity(POIListActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView view = (ListView) list.findViewById(android.R.id.list);
        // Rows are bound once before the purge, so the list has content to lose.
        TriggersTest.shown((TableView) view.getAdapter(), view);

        assertTrue(shadowOf(list).clickMenuItem(R.id.purgePOIs_view));
        // The menu item opens a confirm dialog, which the looper must show before press can find
        // its Purge button.
        ShadowLooper.idleMainLooper();
        press("Purge");
        assertEquals(0, Globals.getPOIs().getNumPOIsForTrack(track));
        assertTrue(list.isFinishing());
        // Binding the rows again after the purge, with the screen finishing, must not throw.
        TriggersTest.shown((TableView) view.getAdapter(), view);
    }

    @Test
    public void certifiedSetIsMailedAsItsPoiSetFile() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Write access is granted, since the set file the mail carries is written out first.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        int track = kartRing("Certify Ring");
        Intent intent = new Intent(app, CertificationActivity.class).putExtra("poiSetAndTrack", track);
        CertificationActivity certify = Robolectric.buildActivity(CertificationActivity.class, intent).setup().get();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        com.obrivik.tripmaster.HostClock.run(() -> certify.findViewById(R.id.certifyButton).performClick());

        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("tracks@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        java.util.ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        // The attachment is read through the content resolver. It must name the track and hold
        // both trigger types, 1 and 4.
        try (java.io.InputStream in = app.getContentResolver().openInputStream(files.get(0))) {
            String set = new String(in.readAllBytes(), "UTF-8");
            assertTrue(set, set.contains("name=\"Certify Ring\"") && set.contains("triggerType=\"1\"") && set.contains("triggerType=\"4\""));
        }
        assertTrue(certify.isFinishing());
    }
}
