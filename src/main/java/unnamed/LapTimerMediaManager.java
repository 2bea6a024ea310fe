/*
 * Shared media services for the app. It keeps the video library's sources and forwards their
 * updates to registered listeners, and it reads video frames as thumbnails on a background queue
 * with an in-memory cache. It also scales vehicle images, starts the player activities, checks
 * whether a video url can be read, and downloads cam videos into the first video directory. The
 * thumbnail cache, the pending thumbnail requests and the download table are each locked on their
 * own map, because both background threads and the main thread use them. Results of background
 * work come back through MainThreadUtils.runOnMainThread.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.activities.VideoPlayerActivity;
import com.obrivik.laptimer.activities.VideoSessionPlayerActivity;
import com.obrivik.laptimer.media.AssetBrowserItem;
import com.obrivik.laptimer.media.VideoThumbnailImageView;
import com.obrivik.laptimer.media.externalcam.VideoListCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The app's media manager: the video sources of the video library, thumbnails of videos, images
 * of vehicles and groups, downloads from external cams and the start of playback.
 */
public class LapTimerMediaManager implements AssetBrowserSource.SourceListener {

    /**
     * Only passed on to VideoThumbnailImageView.setStandardDrawable; loadThumbnail skips that step
     * when the style is null.
     */
    public enum ThumbnailStyle { }

    public interface VideoSourceListener extends AssetBrowserSource.SourceListener { }

    /**
     * discoverCamAndDownload calls this either at once on the calling thread or later from the
     * cam's video list callback.
     */
    public interface CompletionHandler {
        void onCompleted(boolean success);
    }

    /**
     * Both methods are called on the main thread; onDownloaded gets a null outputPath when the
     * download failed.
     */
    public interface DownloadListener {
        void onDownloaded(String url, String outputPath, boolean success);
        void onProgress(String url, double progress);
    }

    /**
     * Receives the first url given to checkVideoAvailable, even when only the linked url turned
     * out to be readable.
     */
    public interface UrlCheckCallback {
        void onUrlChecked(String url, boolean available);
    }

    /** PiP name that places a video top centered in overlays. */
    public static final String rearViewMirrorName = "Rear View";

    /**
     * Built from the application context, so holding it does not keep an activity alive.
     */
    private static LapTimerMediaManager sharedInstance;

    private final Context context;
    /** The AssetBrowserSources of the video library, one section each. */
    public Vector videoSources = new Vector(3);
    /**
     * Holds VideoSourceListeners, which are added and removed through the typed methods below.
     */
    private final Set listeners = new HashSet();
    /**
     * Bitmaps keyed by url, offset and size; entries leave only through clearThumbnailCache.
     */
    private final Map thumbnailCache = new HashMap();
    /** Thumbnail url per image view still waiting for it. */
    private final Map pendingThumbnails = new HashMap();
    /**
     * Runs frame reads off the main thread.
     */
    private final AsyncBackgroundQueue thumbnailQueue = new AsyncBackgroundQueue("Thumbnails", 9);
    /** Progress 0..1 per url being downloaded. */
    private final Map downloads = new HashMap();

    /**
     * Only the first caller's context is used, and only its application context.
     */
    public static LapTimerMediaManager getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new LapTimerMediaManager(context.getApplicationContext());
        }
        return sharedInstance;
    }

    private LapTimerMediaManager(Context context) {
        this.context = context;
    }

    // ---- video sources

    public void addListener(VideoSourceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(VideoSourceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onSourceUpdated(AssetBrowserSource source) {
        // Iterating a copy lets a listener add or remove listeners while it is being notified,
        // without disturbing this loop.
        for (Object listener : new Vector(listeners)) {
            ((VideoSourceListener) listener).onSourceUpdated(source);
        }
    }

    /**
     * Builds one source per video directory again, e.g. after storage access was granted.
     */
    public void refreshVideoSources(Context context) {
        // Assigns a new vector rather than clearing the old one, so code still holding the
        // previous vector keeps seeing its contents.
        videoSources = new Vector(3);
        // A null array leaves the list empty, so the next updateVideoList tries to build the
        // sources again.
        final String[] dirs = PoorMansPalmOS.DmDesktopVideosDirs(true);
        if (dirs != null) {
            for (String dir : dirs) {
                final AssetBrowserSource source = FileSharingBrowserSource.create(context, new File(dir));
                // Each source reports its changes back here, and onSourceUpdated forwards them to
                // the listeners.
                source.setListener(this);
                videoSources.add(source);
                // Listeners learn of each new source right away.
                onSourceUpdated(source);
            }
        }
    }

    /**
     * Reloads the items of every source; the sources are built on first use.
     */
    public void updateVideoList(Context context) {
        if (videoSources.size() == 0) {
            refreshVideoSources(context);
        } else {
            // Iterating a copy keeps the loop unaffected if the vector changes while the sources
            // rebuild.
            for (Object source : new Vector(videoSources)) {
                ((AssetBrowserSource) source).rebuildSourceLibrary(context);
            }
        }
    }

    // ---- names of videos

    public static String getStoredVideoName(String url) {
        // Names are app preferences keyed by kVideoName plus the normalized url; a null url gives
        // null without any lookup.
        return url != null ? PoorMansPalmOS.PrefGetAppStringPreference("kVideoName" + UrlUtils2.normalizeUrl(url)) : null;
    }

    public static void setStoredVideoName(String name, String url) {
        // A null or empty name removes the preference instead of storing it.
        if (name == null || name.length() == 0)
            PoorMansPalmOS.PrefRemoveAppPreference("kVideoName" + UrlUtils2.normalizeUrl(url));
        else
            PoorMansPalmOS.PrefSetAppStringPreference("kVideoName" + UrlUtils2.normalizeUrl(url), name);
    }

    public static boolean isRearViewMirrorName(String name) {
        // Matches the English name or its localized form, ignoring case.
        return name != null && (name.equalsIgnoreCase(rearViewMirrorName) || name.equalsIgnoreCase(StringUtils.LOCSTR(rearViewMirrorName)));
    }

    // ---- thumbnails

    /** Thumbnail position into a video when none is stored, in hundredths of a second. */
    public static long getDefaultOffset() {
        // 500 hundredths of a second is 5 seconds into the video.
        return 500;
    }

    /** Width to height of the videos recorded with the current preset. */
    public static float getAspectRatio() {
        final out_int width = new out_int();
        final out_int height = new out_int();
        // The width and height come from the resolution that belongs to the stored kVideoPreset
        // quality.
        GPSLibraryMedia.getResolutionDimensions(GPSLibraryMedia.resolutionForQuality(PoorMansPalmOS.PrefGetAppIntPreference("kVideoPreset")), null, width, height);
        // Float division, so 1920 by 1080 gives about 1.78.
        return (float) width.value / height.value;
    }

    public void clearThumbnailCache() {
        synchronized (thumbnailCache) {
            thumbnailCache.clear();
        }
    }

    /**
     * Removing the view's entry makes a queued or running request for it skip the frame read or
     * drop its result.
     */
    public void cancelThumbnailRequests(ImageView view) {
        synchronized (pendingThumbnails) {
            pendingThumbnails.remove(view);
        }
    }

    public void generateThumbnail(ImageView view, int sizePx, String url, Context context) {
        loadThumbnail(view, sizePx, getDefaultOffset(), 0, url, null, context);
    }

    public void loadThumbnail(ImageView view, int sizePx, String url, Context context) {
        loadThumbnail(view, sizePx, getDefaultOffset(), 0, url, null, context);
    }

    /**
     * Shows the frame at offset100 (hundredths of a second) of the video at url in view, scaled to
     * sizePx high. Frames are read in the background and cached until the cache is cleared; a
     * later request for the same view replaces an earlier one.
     */
    public void loadThumbnail(final ImageView view, final int sizePx, final long offset100, int flags, final String url, ThumbnailStyle style, Context context) {
        if (view == null || url == null)
            return;
        final String key = url + "#" + offset100 + "#" + sizePx;
        Bitmap cached;
        synchronized (thumbnailCache) {
            cached = (Bitmap) thumbnailCache.get(key);
        }
        if (cached != null) {
            // A cache hit still cancels any pending request, so an older load cannot later
            // overwrite this bitmap.
            cancelThumbnailRequests(view);
            view.setImageBitmap(cached);
            return;
        }
        if (style != null && view instanceof VideoThumbnailImageView)
            ((VideoThumbnailImageView) view).setStandardDrawable(style, url);
        synchronized (pendingThumbnails) {
            // A later call for the same view overwrites this entry, and from then on only the
            // newer key is honoured.
            pendingThumbnails.put(view, key);
        }
        thumbnailQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                synchronized (pendingThumbnails) {
                    // Skips the read if, while this task waited in the queue, the view was
                    // cancelled or asked for another thumbnail.
                    if (!key.equals(pendingThumbnails.get(view)))
                        return;
                }
                final Bitmap bitmap = readFrame(url, offset100, sizePx);
                if (bitmap != null) {
                    synchronized (thumbnailCache) {
                        // The bitmap is cached even if the view has moved on, so a later request
                        // for the same key hits the cache.
                        thumbnailCache.put(key, bitmap);
                    }
                }
                MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
                    @Override
                    public void execute() {
                        synchronized (pendingThumbnails) {
                            // Checked again on the main thread because the view may have been
                            // reused during the read; only the latest request may set its image.
                            if (!key.equals(pendingThumbnails.get(view)))
                                return;
                            pendingThumbnails.remove(view);
                        }
                        // A failed read leaves whatever image the view already had, such as the
                        // standard drawable.
                        if (bitmap != null)
                            view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private static Bitmap readFrame(String url, long offset100, int sizePx) {
        Bitmap frame = null;
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // File urls are read by path; any other url goes to the retriever as a url with an
            // empty header map.
            if (UrlUtils2.hasFileScheme(url))
                retriever.setDataSource(UrlUtils2.getPath(url));
            else
                retriever.setDataSource(url, new HashMap<String, String>());
            // getFrameAtTime takes microseconds, so hundredths are multiplied by 10000 and 500
            // becomes 5,000,000. The nearest sync frame is returned, not the exact one.
            frame = retriever.getFrameAtTime(offset100 * 10000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            // Failures to open or decode give a null frame instead of an exception; they are
            // traced only when that trace class is enabled.
            if (Tracing.isClassEnabled(9))
                Tracing.TRACE(9, 4, "no thumbnail for " + url + ": " + e);
        } finally {
            try {
                // Release runs in finally so the retriever is freed after a failure too; a failure
                // of release itself is only logged.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (frame != null && sizePx > 0 && frame.getHeight() > 0) {
            // Scales to sizePx high and keeps the aspect: a 1280x720 frame at 96 becomes 170x96,
            // since 1280*96/720 truncates to 170.
            frame = Bitmap.createScaledBitmap(frame, Math.max(1, frame.getWidth() * sizePx / frame.getHeight()), sizePx, true);
        }
        return frame;
    }

    // ---- vehicle and group images

    public static String getVehicleImagePath(int vehicleIndex) {
        return Globals.getVehicles().pngPathForVehicle(vehicleIndex);
    }

    public static boolean hasVehicleImage(int vehicleIndex) {
        // 65535 counts as no vehicle and never has an image.
        return vehicleIndex != 65535 && Globals.getVehicles().hasVehiclePNG(vehicleIndex);
    }

    public static void deleteVehicleImage(int vehicleIndex) {
        // The boolean result of delete is ignored, so a missing file is not an error.
        new File(getVehicleImagePath(vehicleIndex)).delete();
    }

    /**
     * The vehicle's image scaled to sizePx on its longer side, or null if it has none.
     */
    public static Drawable loadVehicleDrawable(int vehicleIndex, int sizePx, Context context) {
        if (!hasVehicleImage(vehicleIndex))
            return null;
        Bitmap bitmap = BitmapFactory.decodeFile(getVehicleImagePath(vehicleIndex));
        if (bitmap == null)
            return null;
        final int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (sizePx > 0 && longer > 0 && longer != sizePx) {
            // Scales so that the longer side becomes sizePx: an 800x600 image at 200 gives
            // 200x150. Math.max keeps a very thin side at least one pixel.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * sizePx / longer), Math.max(1, bitmap.getHeight() * sizePx / longer), true);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static String getMemberGroupIconPath() {
        // The icon lives in the app's private files directory.
        return new File(PoorMansPalmOS.applicationContext.getFilesDir(), "membericon.png").getAbsolutePath();
    }

    // ---- playback

    public void playVideo(String url, Context context) {
        final Intent intent = new Intent(context, VideoPlayerActivity.class);
        // The player receives the url after resolveLocalUrl, under the extra named url.
        intent.putExtra("url", UrlUtils2.resolveLocalUrl(url));
        context.startActivity(intent);
    }

    public void playVideoSession(int lapIndex, Context context) {
        final Intent intent = new Intent(context, VideoSessionPlayerActivity.class);
        // Only the lap index is passed, under the extra lapIndex.
        intent.putExtra("lapIndex", lapIndex);
        context.startActivity(intent);
    }

    /**
     * Tells whether the video at url (else at linkedUrl) can be read: a file that exists, or a
     * remote url that answers. The answer comes on the main thread.
     */
    public void checkVideoAvailable(final String url, final String linkedUrl, final UrlCheckCallback callback) {
        // Runs on its own thread because isReadable may make a network request.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The linked url is tried only when the main url is not readable.
                final boolean available = isReadable(url) || (linkedUrl != null && isReadable(linkedUrl));
                MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
                    @Override
                    public void execute() {
                        callback.onUrlChecked(url, available);
                    }
                });
            }
        }).start();
    }

    private static boolean isReadable(String url) {
        if (url == null)
            return false;
        if (UrlUtils2.hasFileScheme(url))
            return new File(UrlUtils2.getPath(url)).canRead();
        if (UrlUtils2.isHttpUrl(url)) {
            try {
                final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // HEAD asks for the status line and headers without a body.
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(5000);
                final int code = connection.getResponseCode();
                connection.disconnect();
                // Only 2xx answers count as available; any other code gives false.
                return code >= 200 && code < 300;
            } catch (IOException e) {
                return false;
            }
        }
        // Urls that are neither file nor http urls count as unreadable.
        return false;
    }

    // ---- downloads from cams

    private static File downloadTarget(String url) {
        // The target is the url's file name inside the first video directory.
        return new File(PoorMansPalmOS.getFirstVideoDir(), UrlUtils2.getFileName(url));
    }

    public boolean isDownloadInProgress(String url) {
        synchronized (downloads) {
            return downloads.containsKey(url);
        }
    }

    public boolean isAnyDownloadInProgress() {
        synchronized (downloads) {
            return !downloads.isEmpty();
        }
    }

    public float getDownloadProgress(String url) {
        synchronized (downloads) {
            final Float progress = (Float) downloads.get(url);
            // Urls that are unknown or already finished report 0.
            return progress != null ? progress : 0;
        }
    }

    public boolean isDownloadComplete(String url) {
        // Complete means no download for url is running and the target file exists.
        return !isDownloadInProgress(url) && downloadTarget(url).exists();
    }

    /**
     * Copies the video at url into the first video directory. Laps that use url then use the local
     * file. Progress and the result come on the main thread.
     */
    public void startDownload(final String url, final String linkedUrl, final DownloadListener listener, Context context) {
        synchronized (downloads) {
            // Checking and putting under one lock makes a second call for the same url return at
            // once, so each url has at most one running download.
            if (downloads.containsKey(url))
                return;
            downloads.put(url, 0f);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File target = downloadTarget(url);
                // Data goes to a .part file and is renamed only after the whole stream was read,
                // so the target never holds a partial video.
                final File partial = new File(target.getPath() + ".part");
                boolean success = false;
                try {
                    final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // This is -1 when the server sends no length, and then no progress is
                    // reported.
                    final long length = connection.getContentLengthLong();
                    final InputStream in = connection.getInputStream();
                    final OutputStream out;
                    try {
                        out = new FileOutputStream(partial);
                    } catch (IOException e) {
                        in.close();
                        connection.disconnect();
                        throw e;
                    }
                    try {
                        final byte[] buffer = new byte[65536];
                        long done = 0;
                        int n;
                        // read returns -1 at end of stream; the loop also stops on a read of 0.
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (length > 0)
                                reportProgress(url, (float) done / length, listener);
                        }
                    } finally {
                        out.close();
                        in.close();
                        connection.disconnect();
                    }
                    // renameTo returns false instead of throwing, and then success stays false.
                    success = partial.renameTo(target);
                } catch (IOException e) {
                    e.printStackTrace();
                    partial.delete();
                }
                final boolean finalSuccess = success;
                MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
                    @Override
                    public void execute() {
                        // The url leaves the table only on the main thread, just before the
                        // listener hears the result, so isDownloadInProgress stays true until
                        // then.
                        synchronized (downloads) {
                            downloads.remove(url);
                        }
                        final String localUrl = UrlUtils2.fileToUrl(target);
                        if (finalSuccess)
                            Globals.getLaps().movedVideo(url, localUrl);
                        if (listener != null)
                            listener.onDownloaded(url, finalSuccess ? target.getAbsolutePath() : null, finalSuccess);
                    }
                });
            }
        }).start();
    }

    private void reportProgress(final String url, final float progress, final DownloadListener listener) {
        synchronized (downloads) {
            // Called from the download thread; getDownloadProgress reads this value.
            downloads.put(url, progress);
        }
        if (listener != null) {
            // The table is updated before the task is posted, so a poll made inside onProgress
            // sees at least this value.
            MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
                @Override
                public void execute() {
                    listener.onProgress(url, progress);
                }
            });
        }
    }

    /**
     * Asks the connected external cam for its videos and downloads the one whose url holds
     * camIdentifier. The handler learns whether a download was started.
     */
    public void discoverCamAndDownload(final String camIdentifier, final CompletionHandler handler, final Context context) {
        final MultiCamExternalSatellite satellite = MultiCamExternalSatellite.getInstance(context);
        // Without an identifier or asset support, the handler hears false at once on the calling
        // thread.
        if (camIdentifier == null || !satellite.supportsAssetRequests()) {
            handler.onCompleted(false);
            return;
        }
        satellite.requestAvailableAssets(new VideoListCallback() {
            // done makes the callback act only on the first list it receives, if the satellite
            // delivers more than one.
            private boolean done;

            @Override
            public void onVideoList(Vector items) {
                if (done)
                    return;
                for (Iterator it = items.iterator(); it.hasNext(); ) {
                    final AssetBrowserItem item = (AssetBrowserItem) it.next();
                    // The first item whose url contains the identifier as a substring is
                    // downloaded, with no listener.
                    if (item.url != null && item.url.contains(camIdentifier)) {
                        done = true;
                        startDownload(item.url, item.linkedUrl, null, context);
                        // True means startDownload was called for the item, not that the download
                        // finished.
                        handler.onCompleted(true);
                        return;
                    }
                }
                done = true;
                handler.onCompleted(false);
            }
        });
    }
}
