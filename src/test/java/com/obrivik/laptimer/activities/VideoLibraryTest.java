/*
 * Tests the video library screens against real MP4 files written into the app's first video
 * folder. makeVideo renders a clip with the external ffmpeg tool and registers its length with
 * Robolectric's media shadows. Each test imports laps numbered from first and links a clip to a
 * lap with a sync point in the lap store. It then opens a screen on the clip's URL and settles
 * background work. Finally, it reads items, names, sync points and lap links back from the stores.
 */
package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.laptimer.activities.selection.StringArraySelectionActivity;
import com.obrivik.laptimer.media.AssetBrowserItem;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.obrivik.gpslibrary.Defines;
import java.util.Collections;
import org.robolectric.util.ReflectionHelpers;
import unnamed.ActivityView;
import unnamed.AddOnsManager;
import unnamed.AssetBrowserSource;
import unnamed.FileSharingBrowserSource;
import unnamed.LapTimerMediaManager;
import unnamed.UrlUtils2;

/** The video library: the videos of the app's video folder with the laps they cover, their details, and the sync to a lap. */
@RunWith(RobolectricTestRunner.class)
public class VideoLibraryTest {

    private Application app;
    private Laps laps;
    /**
     * The lap count before a test's imports, so the imported laps sit at first, first + 1 and on.
     */
    private int first;
    private File dir;

    /** An MP4 of `seconds` made by Debian's ffmpeg; the host's media player and retriever learn its length. */
    public static File makeVideo(File dir, String name, int seconds) throws Exception {
        // Uses a 160x120 frame size.
        return makeVideo(dir, name, seconds, "160x120");
    }

    public static File makeVideo(File dir, String name, int seconds, String size) throws Exception {
        File file = new File(dir, name);
        // A test pattern at 10 frames per second for the given seconds; -y overwrites a file left
        // by an earlier test.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=" + size + ":rate=10", "-pix_fmt", "yuv420p", "-c:v", "mpeg4", file.getPath())
                .inheritIO().start();
        // Fails the test if ffmpeg is missing or exits with an error.
        assertEquals(0, p.waitFor());
        Uri uri = Uri.fromFile(file);
        Application app = RuntimeEnvironment.getApplication();
        // Both shadows key the length in milliseconds by the file's data source: a 3 s clip
        // registers 3000.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + seconds * 1000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return file;
    }

    /** Buys the video add-on, and the other products given: the store's purchase restored from the add-on list, as a user does. */
    public static void buyVideoAddOn(int... others) throws Exception {
        // The JSON id list starts with Defines.temperatureAlertThreshold quoted, then each of
        // others quoted; with others 5 and 9 it holds three ids.
        String ids = "\"" + Defines.temperatureAlertThreshold + "\"";
        for (int other : others)
            ids += ",\"" + other + "\"";
        // The store is given the purchase before the add-on list screen asks for it.
        BillingClient.setPurchasesForTest(Collections.singletonList(new Purchase(
                "{\"productIds\":[" + ids + "],\"purchaseState\":1,\"acknowledged\":true}", "")));
        AddOnListActivity store = Robolectric.buildActivity(AddOnListActivity.class).setup().get();
        // Set before the screen's restore would show its wait view.
        waitViewShown("Validating earlier App Store Payment...");
        store.restore(null);
        ShadowLooper.idleMainLooper();
        assertTrue(AddOnsManager.isProductAvailable(Defines.temperatureAlertThreshold));
        store.finish();
    }

    /** The store forgets the purchases and the app its cached products, so that the next test starts unpaid. */
    public static void forgetPurchases() {
        BillingClient.setPurchasesForTest(Collections.<Purchase>emptyList());
        // The static product id cache is set to null, so an earlier test's products aren't kept in
        // it.
        ReflectionHelpers.setStaticField(AddOnsManager.class, "productIds", null);
    }

    /** ActivityView draws its wait view in a nested Looper.loop() that a delayed exception ends; Robolectric's paused
     * main looper can't return from that, so the view with this message counts as already shown. */
    static void waitViewShown(String message) {
        ReflectionHelpers.setStaticField(ActivityView.class, "currentMessage", message);
    }

    /** Lets the app's background queue and the main looper finish their work. */
    static void settle() throws Exception {
        // Twenty rounds give background threads about 1 s of real time and the main looper 2 s of
        // its time.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        laps = Globals.getLaps();
        first = laps.getOverallNumLapTimes();
        dir = new File(PoorMansPalmOS.DmDesktopVideosDirs(true)[0]);
        // Rescans the video folders so the app's folder is among the sources.
        LapTimerMediaManager.getInstance(app).refreshVideoSources(app);
    }

    private AssetBrowserSource source(VideoSelectionActivity screen) {
        // Every source is cast to FileSharingBrowserSource to compare its path with dir's.
        for (Object s : LapTimerMediaManager.getInstance(screen).videoSources)
            if (((FileSharingBrowserSource) s).getPath().equals(dir.getPath()))
                return (AssetBrowserSource) s;
        throw new AssertionError("no source for " + dir);
    }

    @Test
    public void listShowsTheFolderVideosWithTheLapsTheyCover() throws Exception {
        LapListTest.importLaps(2);
        File onboard = makeVideo(dir, "onboard.mp4", 3);
        makeVideo(dir, "spare.mp4", 2);
        // Links onboard to the second imported lap as its raw video, with sync point 150.
        laps.addRawVideo(first + 1, Uri.fromFile(onboard).toString(), 150);

        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        // Lets the list's scan of the folder finish before its items are read.
        settle();
        AssetBrowserSource source = source(list);
        assertEquals(2, source.items.size());
        List<String> shown = new ArrayList<String>();
        ListView view = (ListView) list.findViewById(android.R.id.list);
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            LapListTest.texts(view.getAdapter().getView(i, null, view), shown);
        // The clips' lengths, 3 s and 2 s, are shown as the tick strings of 300 and 200.
        assertTrue(shown.toString(), shown.contains(StringUtils.ticksString(300, true)));
        assertTrue(shown.toString(), shown.contains(StringUtils.ticksString(200, true)));
        for (Object o : source.items) {
            AssetBrowserItem item = (AssetBrowserItem) o;
            if (item.url.endsWith("onboard.mp4")) {
                // Only the second lap uses onboard, with its sync point 150.
                assertEquals("[" + (first + 1) + "]", String.valueOf(item.getLaps()));
                assertEquals(150, item.getSyncPoint(first + 1));
                assertTrue(item.isRawVideo(first + 1));
            } else {
                assertNull(item.getLaps());
                assertFalse(item.isUsedByAnyLap());
            }
        }
    }

    @Test
    public void detailsRenameAndDeleteAreReadBack() throws Exception {
        LapListTest.importLaps(1);
        File onboard = makeVideo(dir, "onboard.mp4", 3);
        // Normalized so the URL matches the form the lap store keys by.
        String url = laps.normalizedUrl(Uri.fromFile(onboard).toString());
        laps.addRawVideo(first, url, 0);

        Intent intent = new Intent(app, VideoDetailsActivity.class).putExtra("url", url);
        VideoDetailsActivity details = Robolectric.buildActivity(VideoDetailsActivity.class, intent).setup().get();
        settle();
        // The rename dialog's confirm is called directly; the name is stored under the URL, and
        // the lap link stays.
        new VideoDetailsActivity.ChangeVideoNameDialog().onInputConfirmed("Cockpit");
        assertEquals("Cockpit", LapTimerMediaManager.getStoredVideoName(url));
        assertEquals(first, laps.getLapsForURL(url)[0]);

        // with write access the video's gallery row goes with it
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With write permission and Gallery under the MediaStore authority, deleting the video
        // also deletes its gallery row.
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        details.deleteVideo(null);
        assertFalse(onboard.exists());
        assertFalse(laps.urlUsedForAnyLap(url));
        assertNull(laps.getVideoFields(first, null, null));
        // Gallery answers every query with id 42, so the deletion targets the external video URI
        // with 42 appended.
        assertEquals("[" + ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 42) + "]", gallery.deleted.toString());
    }

    /** The device's gallery as a deletion sees it: any query finds one row, id 42; the rows deleted are kept. */
    public static class Gallery extends ContentProvider {
        /**
         * Every URI passed to delete, in call order.
         */
        final List<Uri> deleted = new ArrayList<Uri>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID });
            rows.addRow(new Object[] { 42 });
            return rows;
        }
        @Override public int delete(Uri uri, String selection, String[] args) { deleted.add(uri); return 1; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void syncPointSetOnTheScreenIsStoredForTheLap() throws Exception {
        LapListTest.importLaps(1);
        File onboard = makeVideo(dir, "onboard.mp4", 3);
        String url = laps.normalizedUrl(Uri.fromFile(onboard).toString());
        laps.addRawVideo(first, url, 50);

        Intent intent = new Intent(app, VideoSyncActivity.class).putExtra("lapIndex", first)
                .putExtra("videoUrlLinked", url).putExtra("videoUrlDisplayed", url);
        VideoSyncActivity sync = Robolectric.buildActivity(VideoSyncActivity.class, intent).setup().get();
        settle();
        SeekBar slider = (SeekBar) sync.findViewById(com.obrivik.tripmaster.R.id.filmView);
        // The slider opens at the stored sync point.
        assertEquals(50, slider.getProgress());
        slider.setProgress(125);
        ((Button) sync.findViewById(com.obrivik.tripmaster.R.id.setButton)).performClick();
        // Set stores the slider's 125 as the lap's sync point and finishes with RESULT_OK.
        assertTrue(sync.isFinishing());
        assertEquals(125, laps.getSyncPoint(first, url));
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(sync).getResultCode());
        out_long master = new out_long();
        // The lap's raw video at index 0 is the clip, and its sync point comes out through master.
        assertEquals(url, laps.getRawVideoFields(first, 0, master));
        assertEquals(125, master.value);
    }

    /** Taps the last row of the screen's list that shows `text`. */
    public static void tapRow(android.app.Activity screen, String text) {
        ListView rows = (ListView) screen.findViewById(android.R.id.list);
        // Searches from the last row up, so when several rows show the text, the lowest is tapped;
        // the test fails if none does.
        for (int i = rows.getAdapter().getCount() - 1; i >= 0; i--)
            if (LapListTest.texts(rows.getAdapter().getView(i, null, rows), new ArrayList<String>()).contains(text)) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                return;
            }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void detailsShareRelinkAndMoveAreReadBack() throws Exception {
        LapListTest.importLaps(1);
        File onboard = makeVideo(dir, "onboard.mp4", 3);
        File spare = makeVideo(dir, "spare.mp4", 2);
        String url = laps.normalizedUrl(Uri.fromFile(onboard).toString());
        String spareUrl = laps.normalizedUrl(Uri.fromFile(spare).toString());
        laps.addRawVideo(first, url, 0);
        // Rescanned after both clips are written, so the library lists them.
        LapTimerMediaManager.getInstance(app).refreshVideoSources(app);
        VideoDetailsActivity details = Robolectric.buildActivity(VideoDetailsActivity.class, new Intent(app, VideoDetailsActivity.class).putExtra("url", url)).setup().get();
        settle();

        // share: the send intent's content URI opens the video's bytes through the app's resolver
        assertTrue(shadowOf(details).clickMenuItem(com.obrivik.tripmaster.R.id.export_button));
        // The started activity is a chooser, and its EXTRA_INTENT is the send intent.
        Intent send = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(shared)) {
            // The whole shared stream must match the file byte for byte.
            assertArrayEquals(Files.readAllBytes(onboard.toPath()), in.readAllBytes());
        }

        // relink: the lap's link goes to the video picked in the library
        assertTrue(shadowOf(details).clickMenuItem(com.obrivik.tripmaster.R.id.relink_video_button));
        Intent pick = shadowOf(details).getNextStartedActivityForResult().intent;
        VideoSelectionActivity selection = Robolectric.buildActivity(VideoSelectionActivity.class, pick).setup().get();
        settle();
        // The 2 s spare clip is the row showing the tick string of 200.
        tapRow(selection, StringUtils.ticksString(200, true));
        // Set before the result is delivered, because handling it shows a wait view.
        waitViewShown("Please wait");
        shadowOf(details).receiveResult(pick, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        settle();
        // The dialogs the result raised are answered Move, then OK; the screen then closes, and
        // the lap links spare instead.
        VideoOverlayTest.clickDialogButton("Move");
        VideoOverlayTest.clickDialogButton("OK");
        assertTrue(details.isFinishing());
        assertFalse(laps.urlUsedForAnyLap(url));
        assertEquals(first, laps.getLapsForURL(spareUrl)[0]);

        // move: the video goes to another folder that the app offers, and the lap follows it
        details = Robolectric.buildActivity(VideoDetailsActivity.class, new Intent(app, VideoDetailsActivity.class).putExtra("url", spareUrl)).setup().get();
        settle();
        assertTrue(shadowOf(details).clickMenuItem(com.obrivik.tripmaster.R.id.move_video_button));
        Intent targets = shadowOf(details).getNextStartedActivityForResult().intent;
        StringArraySelectionActivity picker = Robolectric.buildActivity(StringArraySelectionActivity.class, targets).setup().get();
        // Picks the first folder the picker offers.
        tapRow(picker, targets.getStringArrayExtra("stringArray")[0]);
        shadowOf(details).receiveResult(targets, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Set before the Move confirmation starts the move and its wait view.
        waitViewShown("Moving Video...");
        VideoOverlayTest.clickDialogButton("Move");
        settle();
        assertTrue(details.isFinishing());
        assertFalse(spare.exists());
        // The target folder is found by searching every video folder for the moved name.
        File moved = null;
        for (String folder : PoorMansPalmOS.DmDesktopVideosDirs())
            if (new File(folder, "spare.mp4").exists())
                moved = new File(folder, "spare.mp4");
        // The lap now links only the moved file's URL.
        assertArrayEquals(new int[] { first }, laps.getLapsForURL(UrlUtils2.fileToUrl(moved)));
    }
}
