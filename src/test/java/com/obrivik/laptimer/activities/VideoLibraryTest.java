package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.laptimer.media.AssetBrowserItem;

import java.io.File;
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

/** The video library: the videos of the app's video folder with the laps they cover, their details, and the sync to a lap. */
@RunWith(RobolectricTestRunner.class)
public class VideoLibraryTest {

    private Application app;
    private Laps laps;
    private int first;
    private File dir;

    /** An MP4 of `seconds` made by Debian's ffmpeg; the host's media player and retriever learn its length. */
    public static File makeVideo(File dir, String name, int seconds) throws Exception {
        return makeVideo(dir, name, seconds, "160x120");
    }

    public static File makeVideo(File dir, String name, int seconds, String size) throws Exception {
        File file = new File(dir, name);
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=" + size + ":rate=10", "-pix_fmt", "yuv420p", "-c:v", "mpeg4", file.getPath())
                .inheritIO().start();
        assertEquals(0, p.waitFor());
        Uri uri = Uri.fromFile(file);
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + seconds * 1000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return file;
    }

    /** Buys the video add-on, and the other products given: the store's purchase restored from the add-on list, as a user does. */
    public static void buyVideoAddOn(int... others) throws Exception {
        String ids = "\"" + Defines.temperatureAlertThreshold + "\"";
        for (int other : others)
            ids += ",\"" + other + "\"";
        BillingClient.setPurchasesForTest(Collections.singletonList(new Purchase(
                "{\"productIds\":[" + ids + "],\"purchaseState\":1,\"acknowledged\":true}", "")));
        AddOnListActivity store = Robolectric.buildActivity(AddOnListActivity.class).setup().get();
        waitViewShown("Validating earlier App Store Payment...");
        store.restore(null);
        ShadowLooper.idleMainLooper();
        assertTrue(AddOnsManager.isProductAvailable(Defines.temperatureAlertThreshold));
        store.finish();
    }

    /** The store forgets the purchases and the app its cached products, so that the next test starts unpaid. */
    public static void forgetPurchases() {
        BillingClient.setPurchasesForTest(Collections.<Purchase>emptyList());
        ReflectionHelpers.setStaticField(AddOnsManager.class, "productIds", null);
    }

    /** ActivityView draws its wait view in a nested Looper.loop() that a delayed exception ends; Robolectric's paused
     * main looper can't return from that, so the view with this message counts as already shown. */
    static void waitViewShown(String message) {
        ReflectionHelpers.setStaticField(ActivityView.class, "currentMessage", message);
    }

    /** Lets the app's background queue and the main looper finish their work. */
    static void settle() throws Exception {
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
        LapTimerMediaManager.getInstance(app).refreshVideoSources(app);
    }

    private AssetBrowserSource source(VideoSelectionActivity screen) {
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
        laps.addRawVideo(first + 1, Uri.fromFile(onboard).toString(), 150);

        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        settle();
        AssetBrowserSource source = source(list);
        assertEquals(2, source.items.size());
        List<String> shown = new ArrayList<String>();
        ListView view = (ListView) list.findViewById(android.R.id.list);
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            LapListTest.texts(view.getAdapter().getView(i, null, view), shown);
        assertTrue(shown.toString(), shown.contains(StringUtils.ticksString(300, true)));
        assertTrue(shown.toString(), shown.contains(StringUtils.ticksString(200, true)));
        for (Object o : source.items) {
            AssetBrowserItem item = (AssetBrowserItem) o;
            if (item.url.endsWith("onboard.mp4")) {
                assertEquals("[" + (first + 1) + "]", String.valueOf(item.getLaps()));
                assertEquals(150, item.getSyncPoint2(first + 1));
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
        String url = laps.normalizedUrl(Uri.fromFile(onboard).toString());
        laps.addRawVideo(first, url, 0);

        Intent intent = new Intent(app, VideoDetailsActivity.class).putExtra("url", url);
        VideoDetailsActivity details = Robolectric.buildActivity(VideoDetailsActivity.class, intent).setup().get();
        settle();
        new VideoDetailsActivity.ChangeVideoNameDialog().onInputConfirmed("Cockpit");
        assertEquals("Cockpit", LapTimerMediaManager.getStoredVideoName(url));
        assertEquals(first, laps.getLapsForURL(url)[0]);

        details.deleteVideo(null);
        assertFalse(onboard.exists());
        assertFalse(laps.urlUsedForAnyLap(url));
        assertNull(laps.getVideoFields(first, null, null));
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
        assertEquals(50, slider.getProgress());
        slider.setProgress(125);
        ((Button) sync.findViewById(com.obrivik.tripmaster.R.id.setButton)).performClick();
        assertTrue(sync.isFinishing());
        assertEquals(125, laps.getSyncPoint(first, url));
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(sync).getResultCode());
        out_long master = new out_long();
        assertEquals(url, laps.getRawVideoFields(first, 0, master));
        assertEquals(125, master.value);
    }
}
