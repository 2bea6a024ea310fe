/*
 * Drives the export screen under Robolectric and checks that one imported lap's fixes come out in
 * the formats that are switched on. A helper opens the screen for a lap with every format allowed
 * and sets exactly the requested switches. Another helper reads back what a shared content URI
 * points at. The test imports one lap and empties the queue of started activities. It then checks
 * each outgoing intent in turn: the scope spinner's labels, a mail with two attachments, a share
 * of a single format, and a share of every format packed as a zip.
 */
package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ToggleButton;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.ImportExport;
import com.obrivik.tripmaster.HostClock;
import com.obrivik.tripmaster.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Export of a lap from its screen: the chosen formats go by mail as attachments with the lap's fixes, and shared as one file or one zip. */
@RunWith(RobolectricTestRunner.class)
public class ExportLapsTest {

    /**
     * All seven switches are cleared before the listed ones are checked, so only the listed
     * formats are on whatever the screen starts with. The attachment and entry counts below depend
     * on that.
     */
    private static ExportActivity open(int lap, int... switches) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class).putExtra("lapIndex", lap)
                .putExtra("formatsAllowed", ImportExport.allFlags);
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        for (int id : new int[] { R.id.csvSwitch, R.id.hlptrlSwitch, R.id.kmlSwitch, R.id.pdfSwitch, R.id.vboSwitch, R.id.nmeaSwitch, R.id.gpxSwitch })
            ((ToggleButton) export.findViewById(id)).setChecked(false);
        for (int id : switches)
            ((ToggleButton) export.findViewById(id)).setChecked(true);
        return export;
    }

    /**
     * The whole stream is copied before decoding, so UTF-8 characters that span buffer reads still
     * decode. Try-with-resources closes the stream even when reading throws.
     */
    private static String read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }

    @Test
    public void chosenFormatsAreMailedWithTheLapsFixesAndSharedAsAZip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        // The lap count taken before the import is used as the index of the single lap that
        // importLaps(1) adds at the end.
        int lap = Globals.getLaps().getOverallNumLapTimes();
        // The home screen built above may have queued activities of its own. The drain after the
        // import leaves only the export's intents for the getNextStartedActivity calls below.
        LapListTest.importLaps(1);
        while (shadowOf(app).getNextStartedActivity() != null) ;

        // opened without a lap (from the lap list): the scopes name the latest track day by its date
        android.widget.Spinner scopes = Robolectric.buildActivity(ExportActivity.class).setup().get().findViewById(R.id.selectionSpinner);
        // All adapter items are collected so that a failed assertion prints every scope label.
        java.util.List<Object> shown = new ArrayList<>();
        for (int i = 0; i < scopes.getAdapter().getCount(); i++)
            shown.add(scopes.getAdapter().getItem(i));
        // The expected label is the imported lap's timestamp formatted by dateString with all
        // three flags false.
        long day = Globals.getLaps().getLapTime(lap).dateAndTimeInSeconds;
        assertTrue(shown.toString(), shown.contains(com.obrivik.gpslibrary.StringUtils.dateString(day, false, false, false)));

        // GPX and NMEA are switched on. The attachments are expected NMEA first and GPX second,
        // whatever order the switches are passed in.
        ExportActivity mail = open(lap, R.id.gpxSwitch, R.id.nmeaSwitch);
        HostClock.run(() -> mail.findViewById(R.id.mailButton).performClick());
        Intent sent = shadowOf(app).getNextStartedActivity();
        // More than one file goes as ACTION_SEND_MULTIPLE, with the URIs in an EXTRA_STREAM list.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        ArrayList<Uri> files = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        String nmea = read(files.get(0)), gpx = read(files.get(1));
        assertTrue(files.toString(), files.get(0).getPath().endsWith(".nmea") && files.get(1).getPath().endsWith(".gpx"));
        // The last imported fix lies at latitude 48.0040. In NMEA's degrees-and-minutes form,
        // 0.0040° × 60 = 0.24 minutes, which gives 4800.24.
        assertTrue(nmea, nmea.contains("$GPRMC") && nmea.contains("4800.24"));
        assertTrue(gpx, gpx.contains("<trkpt") && gpx.contains("48.0040"));
        // The screen closes itself once the mail intent has started.
        assertTrue(mail.isFinishing());

        // one chosen format is shared as it is
        ExportActivity single = open(lap, R.id.gpxSwitch);
        HostClock.run(() -> single.findViewById(R.id.shareButton).performClick());
        // Sharing starts a chooser, and the actual send intent is carried in its EXTRA_INTENT.
        Intent gpxShare = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/gpx+xml", gpxShare.getType());
        assertTrue(read(gpxShare.getParcelableExtra(Intent.EXTRA_STREAM)).contains("<trkpt"));
        assertTrue(single.isFinishing());

        // Every format switch is on, so the share is packed as one zip rather than a single file.
        ExportActivity share = open(lap, R.id.csvSwitch, R.id.hlptrlSwitch, R.id.kmlSwitch, R.id.pdfSwitch, R.id.vboSwitch, R.id.nmeaSwitch, R.id.gpxSwitch);
        HostClock.run(() -> share.findViewById(R.id.shareButton).performClick());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent zip = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", zip.getType());
        java.util.List<String> entries = new ArrayList<>();
        // Each entry is recorded as name:byteCount, so an empty file shows up with a ":0" suffix.
        try (ZipInputStream in = new ZipInputStream(app.getContentResolver().openInputStream(zip.getParcelableExtra(Intent.EXTRA_STREAM)))) {
            for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; )
                entries.add(e.getName() + ":" + in.readAllBytes().length);
        }
        // all formats but PDF (ExportActivity has no map gadget to print) and the laps' CSV (for more than one lap)
        assertEquals(entries.toString(), 7, entries.size());
        // No zip entry may be empty. The ":0" suffix from the name:length form marks an empty one.
        for (String entry : entries)
            assertTrue(entry, !entry.endsWith(":0"));
    }
}
