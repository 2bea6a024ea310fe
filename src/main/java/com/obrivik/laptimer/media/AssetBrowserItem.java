/*
 * Describes one video file for a media browser and ties it to the laps model held by
 * Globals.getLaps(). loadFromUrl fills an item synchronously from media metadata and the file
 * system, then hands it to an AssetLoadListener through a main-thread task; a missing duration is
 * first measured by a MediaPlayer on a shared background queue. The lap queries look up the item's
 * normalized URL and, for some URLs, a second target taken from linkedUrl or from the URL's
 * authority. deleteFile and moveTo change the file on disk and report the change to the laps
 * model. PendingVideoDeletions collects URLs through the Laps queue interface;
 * processVideoFileDeletions later loads each one, keeps those that no lap references and that
 * still exist as files, and deletes them only when a dialog returns selection 1.
 */
package com.obrivik.laptimer.media;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_string;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.gpslibrary.views.Dialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import unnamed.ActivityView;
import unnamed.AsyncBackgroundQueue;
import unnamed.MainThreadUtils;
import unnamed.MovieFile;
import unnamed.UrlUtils2;

/**
 * Equality uses only the file name. Apart from linkedUrl, which getLaps may overwrite, the fields
 * are snapshots taken when the item is loaded or unparcelled.
 */
public class AssetBrowserItem implements Parcelable {

    /**
     * Static, so every item's duration probe from loadDuration goes through this one queue rather
     * than the main thread.
     */
    private static AsyncBackgroundQueue backgroundRunner = new AsyncBackgroundQueue("AssetBrowserItem", 9);

    /**
     * Resolved URL from UrlUtils2.resolveLocalUrl; it may be null, and most lookups normalize it
     * before asking the laps model.
     */
    public String	url;
	/**
	 * File length in bytes, set only for file-scheme URLs; 0 for other URLs and for missing or
	 * empty files.
	 */
	public long	sizeBytes;
    /**
     * Seconds, converted from the milliseconds reported by the metadata retriever or MediaPlayer;
     * 0 means unknown.
     */
    public double durationSeconds;
    /**
     * Seconds from Timer.palmSecondsFromMillis, shifted to local time; 0 when neither the metadata
     * date nor a file time stamp gave a value.
     */
    public long startSeconds;
    /**
     * 0 means not set, in which case getOverlayStatus derives a value from the laps.
     */
    public int		overlayStatus;
    /**
     * Taken from the metadata genre key on load, and replaced by getLaps when the laps model
     * reports a link.
     */
    public String   linkedUrl;

    /**
     * Package-private, so items come from loadFromUrl or a Parcel; every field keeps its Java
     * default until one of those fills it.
     */
    AssetBrowserItem() { }

    public interface AssetLoadListener {
        void onLoaded(AssetBrowserItem loadedItem);
    }

    public interface DeleteResultListener {
        void onDeleted(AssetBrowserItem assetItem, boolean success);
    }

    public interface MoveResultListener {
        void onMoved(AssetBrowserItem assetItem, boolean success);
    }

    /**
     * Items in different folders with the same file name count as equal.
     */
    @Override
	public boolean equals(Object o) {
		boolean same;

		// instanceof is false for null, so equals(null) takes the else branch and returns false.
		if(o instanceof AssetBrowserItem) {
			// compare filenames only
			String urlOther = UrlUtils2.getFileName(((AssetBrowserItem) o).url);
			String urlMe    = UrlUtils2.getFileName(this.url);

			same = urlMe.equals(urlOther);

			if(Tracing.isClassEnabled(33))
				Tracing.TRACE(33, 4, "equals(" + urlMe + ", " + urlOther + ") is " + same);
		}
		else {
			same = false;

			if(Tracing.isClassEnabled(33))
				Tracing.TRACE(33, 4, "equals(" + toString() + ", " + o + ") is false");
		}

		return same;
	}

    // parcelable implementation
    public AssetBrowserItem( Parcel in ) { readFromParcel(in); }
    @Override public int describeContents() { return 0; }
    /**
     * The write order must match readFromParcel exactly; a new field has to be added at the same
     * position in both methods.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(startSeconds);
        out.writeDouble(durationSeconds);
        out.writeString(url);
        out.writeLong(sizeBytes);
        out.writeInt( overlayStatus );
        out.writeString(linkedUrl);
    }
    private void readFromParcel(Parcel in) {
        startSeconds = in.readLong();
        durationSeconds = in.readDouble();
        url	 = in.readString();
        sizeBytes = in.readLong();
        overlayStatus = in.readInt();
        linkedUrl = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild items, and arrays of items, from a
     * Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public AssetBrowserItem createFromParcel(Parcel in) { return new AssetBrowserItem(in); }
        public AssetBrowserItem[] newArray(int size) { return new AssetBrowserItem[size]; }
    };

    /**
     * Formats sizeBytes, so the text reflects 0 bytes for any item whose size was never read.
     */
    public String getSizeText(Context app) {
        String sizeString = Units.BytesNumberToString(sizeBytes);

        return sizeString;
    }

    // resolved from the video fields of the laps using this url

    public int getOverlayStatus()
    {
        // A stored nonzero status wins; otherwise the result is the first nonzero video status
        // among the laps that use this URL, and it is not written back to overlayStatus.
        int ret = overlayStatus;
        if( ret == 0 ) {
            // The lap array ends at its length or at the first 65535 entry, whichever comes first.
            int [] laps = Globals.getLaps().getLapsForURL( UrlUtils2.normalizeUrl(url) );
            for (int i = 0; laps != null && i < laps.length; i += 1) {
                if( laps[i] == 65535 ) break;

                out_int status = new out_int();
                Globals.getLaps().getVideoFields(laps[i], null, status);
                // A later lap whose status differs from the one already chosen only logs a warning
                // and does not change the result.
                if( ret == 0 ) ret = status.value;
                else if( ret != status.value ) Log.w("WARNING", "Inconsistency in Overlay status ignored");
            }
        }

        return ret;
    }

    /**
     * Returns seconds in local time, or -1 when the format throws ParseException or gives no date,
     * which lets parseMetadataDate try its next format.
     */
    private static long parseDateString(String dateString, DateFormat df, boolean dateParseInterpretsAsLocalTime) {

        if (Tracing.isClassEnabled(9)) {
            String dateFormat = (df instanceof SimpleDateFormat) ? ((SimpleDateFormat) df)
                    .toPattern() : df.toString();
            Tracing.TRACE(9, 0, "call to AssetBrowserItem::secondsFromDateString (dateString: " + dateString + ", df: " + dateFormat + ", dateParseInterpretsAsLocalTime: " + dateParseInterpretsAsLocalTime + ")");
        }

        // -1 marks failure because 0 is also used for "no date" further on.
        long seconds = -1; // result in case of failure

        try {
            Date date = df.parse(dateString);
            if( date != null ) {
                long millis = date.getTime();
                if (Tracing.isClassEnabled(9))
                    Tracing.TRACE(9, 4, "millisSince1970: " + millis);

                // The Date's milliseconds since 1970 are turned into seconds by
                // Timer.palmSecondsFromMillis.
                seconds = Timer.palmSecondsFromMillis(millis);
                if (Tracing.isClassEnabled(9))
                    Tracing.TRACE(9, 4, "utcSeconds: " + seconds);

                // Date.getTimezoneOffset returns local-minus-UTC inverted, in minutes; at UTC+2 it
                // is -120, so 7200 seconds are added to undo the local reading of a UTC string. A
                // result of 0 is left unshifted.
                if (dateParseInterpretsAsLocalTime && seconds != 0)
                    seconds -= (date.getTimezoneOffset() * 60);

                // Both paths end in the local-time conversion; for a 0 result this step is skipped
                // as well.
                if (seconds != 0) seconds = PoorMansPalmOS.TimDesktopUTCToLocalTime(seconds);

                if (Tracing.isClassEnabled(9))
                    Tracing.TRACE(9, 4, "local time: " +
                            StringUtils.timeStringFromSeconds(seconds, false, false));
            }
        } catch (ParseException e) {
            // irrelevant garbage
        }

        if (Tracing.isClassEnabled(9))
            Tracing.TRACE(9, 1, "AssetBrowserItem::secondsFromDateString () returns " + seconds);

        return seconds;
    }

    /**
     * Tries the formats in a fixed order and keeps the first result that is not -1. A null string
     * returns 0 without any parsing, and a string that no format accepts also ends as 0, with a
     * warning.
     */
    public static long parseMetadataDate(String dateString) {

        long seconds = 0; // result in case of failure

        if(dateString != null) {

            // An English medium date format is tried first; the later patterns are compact numeric
            // stamps, some read as local time and one with an explicit zone.
            DateFormat df0 = DateFormat .getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH );
            seconds = parseDateString(dateString, df0, false);
            if (seconds == -1) {
                DateFormat df1 = new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS'Z'", Locale.getDefault());
                seconds = parseDateString(dateString, df1, true);
            }
            if (seconds == -1) {
                DateFormat df2 = new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSSZ", Locale.getDefault());
                seconds = parseDateString(dateString, df2, false);
            }
            if (seconds == -1) {
                DateFormat df4 = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault());
                seconds = parseDateString(dateString, df4, true);
            }
            if (seconds == -1) {
                DateFormat df5 = new SimpleDateFormat("yyyy MM dd", Locale.getDefault());
                seconds = parseDateString(dateString, df5, true);
            }

            // Callers only ever see 0 for an unparsed date, never -1.
            if (seconds == -1) {
                seconds = 0;
                Log.w("WARNING", "date in metadata could not be parsed: " + dateString);
            }
        }

        return seconds;
    }

	/**
	 * Returns the item at once with its metadata fields already set; the listener runs later
	 * through a main-thread task, either after 50 ms or after the background duration probe. A
	 * null listener is allowed.
	 */
	public static AssetBrowserItem loadFromUrl( final String initialUrl, final AssetLoadListener listener, final Context context ) {
		final AssetBrowserItem browserItem = new AssetBrowserItem();

        browserItem.url = UrlUtils2.resolveLocalUrl(initialUrl);
        browserItem.overlayStatus = 0;
        // Exceptions from setDataSource are only traced, and the extraction calls below still run
        // against the same retriever.
        MediaMetadataRetriever metaDataSource = new MediaMetadataRetriever();
		try {
		    metaDataSource.setDataSource(context, Uri.parse(browserItem.url));
		} catch ( IllegalArgumentException e ) {
            if (Tracing.isClassEnabled(9))
                Tracing.TRACE(9, 4, "cannot retrieve metadata (1) from " + browserItem.url);
        }
        catch ( RuntimeException e ) {
            if (Tracing.isClassEnabled(9))
                Tracing.TRACE(9, 4, "cannot retrieve metadata (2) from " + browserItem.url);
        }

        // The duration key holds milliseconds as text; "90500" becomes 90.5 seconds, and a missing
        // key leaves 0.0 so that loadDuration will measure it.
        String durationString = metaDataSource.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if( durationString != null )
            browserItem.durationSeconds = ( ((double) Long.parseLong(durationString)) ) / 1000.0;
        else
            browserItem.durationSeconds = 0.0;

        // external urls get the external overlay status
        if(browserItem.overlayStatus == 0 && UrlUtils2.hasLocalSuffix(browserItem.url) )
            browserItem.overlayStatus = 2;

        // parseMetadataDate turns a missing or unreadable date into 0, which the file-time
        // fallback below checks for.
        browserItem.startSeconds =
                parseMetadataDate(
                        metaDataSource.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)
                );

        // may contain a linked overlay url
        browserItem.linkedUrl =
                metaDataSource.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);

        // The retriever is released on every path, and a failure to release is only traced.
        try {
            metaDataSource.release();
        } catch (Exception e) {
            if (Tracing.isClassEnabled(9))
                Tracing.TRACE(9, 4, "cannot release metadata retriever for " + browserItem.url);
        }

        // An item counts as empty when it has no URL or, for file-scheme URLs, when its file
        // length is 0.
        boolean noContent = ( browserItem.url == null );

        // File.length returns 0 for a missing file, so a missing file is also treated as having no
        // content.
        if( UrlUtils2.hasFileScheme(browserItem.url) ) {
			final File movieheaderFile = new File( UrlUtils2.getPath(browserItem.url) );
			browserItem.sizeBytes = movieheaderFile.length();
            if (browserItem.sizeBytes == 0) noContent = true;

            // fallback to the time stamp in the file system
            if(browserItem.startSeconds == 0) {
                 // The file's last-modified milliseconds go through the same conversion as parsed
                 // dates, so both sources give local-time seconds.
                 browserItem.startSeconds = PoorMansPalmOS.TimDesktopUTCToLocalTime(
                         Timer.palmSecondsFromMillis(movieheaderFile.lastModified()));

                if (Tracing.isClassEnabled(9))
                    Tracing.TRACE(9, 4, "set browserItem.seconds from file time stamp: " +
                            StringUtils.timeStringFromSeconds(browserItem.startSeconds, false, false));
            }
        }

        // ok, now retrieve the duration from the Media Player
        //
        if (noContent) {

            // Empty items skip the duration probe; the delay keeps the callback asynchronous, so
            // the caller receives the returned item before onLoaded runs.
            MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
                @Override
                public void execute() {
                    if (listener != null)
                        listener.onLoaded(browserItem);
                }
            }, 50l);

        }
		else {
            // Only the application context is passed on, and it is held by the queued background
            // task.
            browserItem.loadDuration(listener,context.getApplicationContext());
        }

        return browserItem;
	}

    /**
     * Calls the listener once per call, always from a main-thread task: after the MediaPlayer
     * probe when the duration is 0, otherwise after 50 ms.
     */
    private void loadDuration(final AssetLoadListener listener, final Context context) {
        // Only a zero duration triggers the probe, so items whose metadata already gave a duration
        // never open a MediaPlayer.
        if ( durationSeconds == 0) {
            backgroundRunner.enqueue(new Runnable() {
                @Override
                public void run() {

                    boolean bIsComplete = false;
                    boolean bMediaParsed = true;

                    MediaPlayer mediaPlayer = null;
                    try {
                        Uri uri = Uri.parse(url.toString());
                        // MediaPlayer.create returns null when it cannot prepare the URI; that
                        // path leaves bIsComplete false and is reported by the fallback below.
                        mediaPlayer = MediaPlayer.create(context, uri);

                        if (mediaPlayer != null) {
                            int duration = mediaPlayer.getDuration();

                            // The player is released before the listener is posted, so onLoaded
                            // never runs while the probe still holds it.
                            mediaPlayer.reset(); // mandatory before release
                            mediaPlayer.release();
                            mediaPlayer = null;

                            // getDuration gives -1 when the duration is unknown; in that case
                            // durationSeconds stays 0 and the item is still reported.
                            if (duration != -1) {
                                durationSeconds = ((double) duration) / 1000.0;
                            }
                            if (listener != null) {
                                MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
                                    @Override
                                    public void execute() {
                                        listener.onLoaded(AssetBrowserItem.this);
                                    }
                                });
                            }
                            // Set only after the callback was posted, so the fallback below cannot
                            // report the item a second time.
                            bIsComplete = true;
                        }
                    } catch (IllegalArgumentException e) {
                        bMediaParsed = false;
                    }
                    catch (SecurityException e) {
                        bMediaParsed = false;
                    }
                    catch (IllegalStateException e) {
                        bMediaParsed = false;
                    }

                    // if inline video cannot be parsed, we continue
                    if (bMediaParsed == false && mediaPlayer != null) {
                        // Reached when one of the caught exceptions was thrown while the player
                        // still existed; it is released the same way as on success.
                        mediaPlayer.reset(); // mandatory before release
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }


                    // Covers a null player and every caught exception, so the listener hears back
                    // on each of these paths, with durationSeconds still 0.
                    if (!bIsComplete && listener != null) {
                        // report the item without a duration
                        MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
                            @Override
                            public void execute() {
                                listener.onLoaded(AssetBrowserItem.this);
                            }
                        });
                    }
                }
            });
        } else if (listener != null) {
            // Same 50 ms delay as in loadFromUrl, so a known duration is still reported
            // asynchronously.
            MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
                @Override
                public void execute() {
                    listener.onLoaded(AssetBrowserItem.this);
                }
            }, 50l);
        }
    }

    /**
     * Runs synchronously and calls the listener on the caller's thread; success is true only when
     * a file-scheme file was actually deleted.
     */
    public void deleteFile(DeleteResultListener listener, Context context) {
        boolean success = false;

        // Both checks test the file scheme; any other URL is never touched and is reported as a
        // failure.
        if (isLocalFile() && UrlUtils2.hasFileScheme(url)) {
            File file = new File(UrlUtils2.getPath(url));
            if (file.delete()) {
                success = true;
                String normalizedUrl = UrlUtils2.normalizeUrl(url);
                // The laps model and the gallery are told only after File.delete succeeded, so a
                // failed delete leaves their references unchanged.
                Globals.getLaps().deletedVideo(normalizedUrl);
                MovieFile.notifyGalleryOnFileDeletion(context, UrlUtils2.getPath(url));
            }
        }

        // The listener is optional; finalizeDeletion passes null and does not look at the result.
        if (listener != null) {
            listener.onDeleted(this, success);
        }
    }

    public boolean isLocalFile() {
        if (UrlUtils2.hasFileScheme(url)) {
            return true;
        }

        return false;
    }

    /**
     * Copies in 1 KB chunks until read returns 0 or -1; FileOutputStream creates or truncates
     * dest. Returns false on any IOException, and in that case dest may hold a partial copy.
     */
    private static boolean copyFile(File src, File dest) {
        boolean success = false;

        try (InputStream inputStream = new FileInputStream(src);
             OutputStream outputStream = new FileOutputStream(dest)) {
            byte [] buffer = new byte[1024];
            int nLength = 0;
            while ((nLength = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, nLength);
            }
            inputStream.close();

            outputStream.close();

            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Copies the file on a new thread and deletes the source afterwards; the progress view, the
     * laps update and the listener all run in one main-thread task at the end.
     */
    public void moveTo(final String destinationPath, final MoveResultListener listener, final Context context) {
        ActivityView.show("Moving Video...");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = true;

                File fileSrc = new File(UrlUtils2.getPath(url));
                File fileDest = new File(destinationPath, UrlUtils2.getFileName(url));

                if (Tracing.isClassEnabled(33))
                    Tracing.TRACE(33, 4, "copying file " + fileSrc + " to " + fileDest + "...");

                // An existing file with the same name at the destination is removed before
                // copying, so the new copy replaces it.
                if (fileDest.canRead()) {

                    if (Tracing.isClassEnabled(33))
                        Tracing.TRACE(33, 4, "target file exists, deleting it...");

                    fileDest.delete();
                }

                // do the local copy
                success = AssetBrowserItem.copyFile(fileSrc, fileDest);

                if (Tracing.isClassEnabled(33)) {
                    if (success) {
                        Tracing.TRACE(33, 4, "copying finished successfully");
                    } else
                        Tracing.TRACEW(33, 4, "failed moving video!");
                }

                // The source is deleted only after a successful copy that can be read back; if
                // that delete fails the result is false, the copy stays at the destination and the
                // laps keep the old URL.
                if (success && fileDest.canRead()) {
                    success = fileSrc.delete();
                    if (Tracing.isClassEnabled(33)) {
                        if (success) Tracing.TRACE(33, 4, "deleted original file");
                        else Tracing.TRACEW(33, 4, "deleting file " + fileSrc + " failed");
                    }
                }

                // The thread hands over a final copy of the result, since the main-thread task can
                // only capture final locals.
                final boolean finished = success;
                MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
                    @Override
                    public void execute() {
                        ActivityView.hide();
                        if (finished)
                            Globals.getLaps().movedVideo(UrlUtils2.normalizeUrl(url), UrlUtils2.fileToUrl(fileDest));
                        if (listener != null) {
                            listener.onMoved(AssetBrowserItem.this, finished);
                        }
                    }
                });
            }
        }, "MoveVideoThread");

        thread.start();
    }

    /**
     * True for remote-style URLs (iCloud, local-suffix or HTTP) that are neither downloaded nor
     * currently downloading.
     */
    public boolean isRemoteOnly(Context context) {
        boolean isRemotefile = (UrlUtils2.isICloudUrl(url) || UrlUtils2.hasLocalSuffix(url) || UrlUtils2.isHttpUrl(url));

        return isRemotefile && !UrlUtils2.isDownloaded(this.url, context) && !UrlUtils2.isDownloading(this.url, context);
    }

    /**
     * Requires the file size plus a 50 MB reserve to be strictly below the usable space; a 100 MB
     * file therefore needs more than 150 MB free.
     */
    public boolean hasRoomToMove() {
        boolean ret = true;

        long availableInternalBytes = PoorMansPalmOS.getDataUsableSpace();

        final long moveBlockSize = 50 * 1024 * 1024; // 50MB needed for move operation;

        // When the usable space is unknown, reported as a negative value, the move is allowed.
        if(availableInternalBytes >= 0) ret = // negative means the available space is unknown
            ( this.sizeBytes + moveBlockSize < availableInternalBytes);

        return ret;
    }

    /**
     * Goes through getLaps, so it has the same side effect of possibly updating linkedUrl; a null
     * lap list counts as 0.
     */
    public int getLapCount() {
        int ret = 0;

        Vector<Integer> laps = this.getLaps();
        if( laps != null) ret = laps.size();

        return ret;
    }

    /**
     * First asks about the item's own URL; if no lap uses it, a second target is checked: the
     * authority of the URL itself for local URLs, otherwise the authority of linkedUrl when one is
     * set.
     */
    public boolean isUsedByAnyLap() {
        boolean isUsed;

        isUsed = Globals.getLaps().urlUsedForAnyLap( UrlUtils2.normalizeUrl(url) );

        // otherwise check the link target or the linked overlay url
        if( ! isUsed ) {
            if (UrlUtils2.isLocalUrl(url)) {
                String rawTarget = UrlUtils2.getAuthority(url);
                if (rawTarget != null)
                    isUsed = Globals.getLaps().urlUsedForAnyLap(UrlUtils2.normalizeUrl(rawTarget));
            } else if (this.linkedUrl != null) {
                String rawTarget = UrlUtils2.getAuthority(this.linkedUrl);
                isUsed = Globals.getLaps().urlUsedForAnyLap(UrlUtils2.normalizeUrl(rawTarget));
            }
        }

        return isUsed;
    }

    /**
     * Returns the URL under which the given lap refers to this video: the item's own url, the
     * authority of linkedUrl when the lap uses that instead (non-local URLs only), or null.
     */
    public String getUrlForLap(int lapNumber) {
        String ret;

        if ( Globals.getLaps().urlUsedForLap( UrlUtils2.normalizeUrl(url), lapNumber)) {
            ret = url;
        }
        else if( ! UrlUtils2.isLocalUrl(url) && this.linkedUrl != null )
        {
            String rawTarget = UrlUtils2.getAuthority(this.linkedUrl);
            if ( Globals.getLaps().urlUsedForLap(UrlUtils2.normalizeUrl(rawTarget), lapNumber) )
                ret = rawTarget;
            else
                ret = null;
        } else
        ret = null;

        return ret;
    }

    /**
     * Keeps laps in ascending order without duplicates: inserting 5 into [3, 7] places it at index
     * 1, inserting 7 again leaves the list unchanged, and inserting 9 appends it.
     */
    private void insertLapSorted(int lapNumber, Vector<Integer> laps)
    {
        boolean inserted = false;
        for( int i = 0; i < laps.size() && !inserted; i += 1 ) {
            int l = laps.get(i);
            // An equal entry also sets inserted, which stops the loop and keeps the final add from
            // creating a duplicate.
            if( l != lapNumber ) {
                if( l < lapNumber ) continue;
                laps.insertElementAt( lapNumber, i );
            }
            inserted = true;
        }

        if( ! inserted ) laps.add(lapNumber );
    }

    /**
     * Returns the sorted lap numbers tied to this video, or null when none match. Local-suffix
     * URLs are matched by time window; all others are matched by URL and then by the linked URL.
     */
    public Vector<Integer> getLaps() {
        Vector<Integer> ret = null;

        if( UrlUtils2.hasLocalSuffix(url) ) {
            out_string urlLink = new out_string();

            // The window starts durationSeconds before startSeconds and spans the duration, both
            // truncated to whole seconds; start 1000 with duration 60.5 asks for 939 and a length
            // of 60.
            int [] laps = Globals.getLaps().getLapsForSeconds((long) (startSeconds - durationSeconds),
                    (long) (durationSeconds), urlLink);
            // Window matches count only when the laps model also returns a link URL, and that link
            // is stored in linkedUrl for the other lookups.
            if( urlLink.value != null )
            {
                linkedUrl = urlLink.value;

                for (int i = 0; laps != null && i < laps.length; i += 1) {
                    if (ret == null) ret = new Vector<Integer>(10);
                    insertLapSorted( laps[i], ret );
                }
            }
        }
        else {

            // laps referencing this url, then laps referencing the linked overlay url
            int[] laps = Globals.getLaps().getLapsForURL( UrlUtils2.normalizeUrl(url) );
            for (int i = 0; laps != null && i < laps.length; i += 1) {
                if (laps[i] == 65535) break;
                if (ret == null) ret = new Vector<Integer>(10);
                insertLapSorted(laps[i], ret);
            }

            // Laps found under the linked target are merged into the same sorted list, so a lap
            // found under both URLs appears once.
            if( ! UrlUtils2.isLocalUrl(url) && this.linkedUrl != null ) {
                String rawTarget = UrlUtils2.getAuthority(this.linkedUrl);
                laps = Globals.getLaps().getLapsForURL(UrlUtils2.normalizeUrl(rawTarget));
                for (int i = 0; laps != null && i < laps.length; i += 1) {
                    if ( laps[i] == 65535) break;
                    if (ret == null) ret = new Vector<Integer>(10);
                    insertLapSorted(laps[i], ret);
                }
            }
        }

        return ret;
    }

    /**
     * Tries the item's own URL, then the authority of linkedUrl for non-local URLs, and finally
     * the lap's external sync point; the result may still be invalid if all three fail.
     */
    public long getSyncPoint(int lapNumber) {

        long ret = Globals.getLaps().getSyncPoint(lapNumber, UrlUtils2.normalizeUrl(url));
        if (Timer.isInvalidTime(ret)) {

            // try the linked overlay url
            if( ! UrlUtils2.isLocalUrl(url) && this.linkedUrl != null ) {
                String rawTarget = UrlUtils2.getAuthority(this.linkedUrl);
                ret = Globals.getLaps().getSyncPoint(lapNumber, UrlUtils2.normalizeUrl(rawTarget));
            }
        }

        // no sync point found, fall back to the external one
        if(Timer.isInvalidTime(ret)) {
            // The external lookup is made with a null URL argument.
            ret = Globals.getLaps().getExternalSyncPoint(lapNumber, null);
        }

        return ret;
    }

    /**
     * True only when the laps model reports index 0 for this lap and the item's normalized URL.
     */
    public boolean isRawVideo(int lapNumber) {
        int index = Globals.getLaps().getRawVideoIndex(lapNumber, UrlUtils2.normalizeUrl(url) );
        boolean ret = ( index == 0 );

        return ret;
    }

    /**
     * Receives the overall result of processVideoFileDeletions; it may be called synchronously or
     * from a later main-thread task.
     */
    public interface ProcessCompletionHandler {
        void onComplete(boolean success);
    }

    /**
     * Collects URLs queued through the Laps interface until processDeletions takes them; the
     * instance is created and dropped by the static methods further down.
     */
    static class PendingVideoDeletions implements Laps.QueueUrlForDeleteVideoFileFctn  {

        /**
         * A set, so the same resolved URL queued twice is processed once; it is null until the
         * first add and is reset to null by processDeletions.
         */
        Set   pendingUrls;
        interface DeletionResultHandler {
            void onResult(boolean success);
        }

        public PendingVideoDeletions() { }

        /**
         * Each URL is resolved first, and URLs that resolve to null are not queued, although the
         * set is still created.
         */
        @Override
        public void add(String url) {
            if (pendingUrls == null)
                pendingUrls = new HashSet(10);

            String resolvedUrl = UrlUtils2.resolveLocalUrl(url);
            if (resolvedUrl != null) {
                pendingUrls.add(resolvedUrl);
            }
        }

        /**
         * Counts the loads started by processDeletions whose callbacks have not yet run; the
         * callback that brings it to 0 starts the final step.
         */
        private int pendingCount;

        /**
         * With no orphans, the completion gets false at once and no dialog appears; otherwise the
         * dialog's selection decides whether the files are deleted.
         */
        private void finalizeDeletion(final Set orphantedUrls, final Context context, final PendingVideoDeletions.DeletionResultHandler completion) {
            if (Tracing.isClassEnabled(9)) {
                Tracing.TRACE(9, 4, "finalizing video deletion block...");
            }

            if( orphantedUrls.size() > 0) {

                Dialog.DialogResultListener resultListener = new Dialog.DialogResultListener() {
                    @Override
                    public void onSelection(int selectedItem) {
                        boolean isAnyDeleted = false;

                        // Only selection 1 deletes; any other selection reports false.
                        if (selectedItem == 1) {
                            Iterator iter = orphantedUrls.iterator();
                            while(iter.hasNext()) {
                                String orphant = (String) iter.next();

                                if (Tracing.isClassEnabled(9))
                                    Tracing.TRACE(9, 4, "deleting " +
                                            UrlUtils2.getFileName(orphant) + "...");

                                     // Each orphan is reloaded without a listener to get an item
                                     // for its URL, and deleteFile runs synchronously; the result
                                     // reports true once any orphan was handed to deleteFile,
                                     // whatever deleteFile returned.
                                     AssetBrowserItem.loadFromUrl( UrlUtils2.normalizeUrl(orphant), null, context )
                                            .deleteFile(null, context);
                                    isAnyDeleted = true;
                            }
                        }

                        if( completion != null) completion.onResult(isAnyDeleted);
                    }
                };

                Dialog.show(9310, resultListener);

            } else if( completion != null ) {
                // Without orphans the same handler still receives false, so callers get exactly
                // one result either way.
                completion.onResult(false);
            }
        }

        /**
         * Starts one asynchronous load per queued URL and reports later through finalizeDeletion;
         * with nothing queued, or only an empty set, the completion receives false before this
         * method returns.
         */
        public void processDeletions(final Context context, final ProcessCompletionHandler completion) {

            if(Tracing.isClassEnabled(9))
            Tracing.TRACE(9, 0, "call to QueueUrlForDeleteVideoFileFctn::processVideoFileDeletions ()");

            // Stays true only when a completion exists and no load was started, which selects the
            // immediate false result below.
            boolean isAllDone = (completion != null);

            // Taking and clearing the set under the instance lock keeps this pass apart from a
            // later one.
            synchronized (this) {
                if (pendingUrls != null) {
                    // Each load's callback arrives through a main-thread task posted by
                    // loadFromUrl or loadDuration, so the countdown runs there.
                    pendingCount = 0;

                    final Set orphantCandidates = new HashSet(pendingUrls.size());
                    Iterator iter = pendingUrls.iterator();
                    while (iter.hasNext()) {
                        String url = (String) iter.next();

                        if (Tracing.isClassEnabled(9))
                            Tracing.TRACE(9, 4, "requesting " + UrlUtils2.getFileName(url) + "...");

                        pendingCount += 1;
                        // The item's url is the resolved form, so a local URL is replaced by its
                        // authority target before the file check below.
                        AssetBrowserItem.loadFromUrl(UrlUtils2.normalizeUrl(url), new AssetBrowserItem.AssetLoadListener() {
                            @Override
                            public void onLoaded(AssetBrowserItem item) {
                                String processedUrl = item.url;

                                if (Tracing.isClassEnabled(9))
                                    Tracing.TRACE(9, 4, "...finished retrieval of " + UrlUtils2.getFileName(processedUrl) + " metadata...");

                                // A URL becomes an orphan only when no lap uses it or its target,
                                // the target has the file scheme, and the file still exists.
                                if( !item.isUsedByAnyLap() ) {
                                    if (UrlUtils2.isLocalUrl(processedUrl))
                                        processedUrl = UrlUtils2.getAuthority(processedUrl);

                                    if ( processedUrl != null && UrlUtils2.hasFileScheme(processedUrl)) {
                                        File f = new File(UrlUtils2.getPath(processedUrl));
                                        if (f.exists()) {

                                            if (Tracing.isClassEnabled(9))
                                                Tracing.TRACE(9, 4, "marked " +
                                                        UrlUtils2.getFileName(processedUrl) + " as orphant (no references)...");
                                            orphantCandidates.add(processedUrl);
                                        }
                                    }
                                }

                                // Decremented for every loaded item, orphan or not, so the last
                                // callback triggers the final step exactly once.
                                pendingCount -= 1;

                                if ( pendingCount == 0 ) {

                                    if (Tracing.isClassEnabled(9))
                                        Tracing.TRACE(9, 4, "finished collection, found " + orphantCandidates.size() + " orphants...");

                                    // The dialog step is started from a delayed main-thread task
                                    // and receives the collected set together with the caller's
                                    // completion.
                                    MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
                                        @Override
                                        public void execute() {
                                            finalizeDeletion(orphantCandidates, context, new PendingVideoDeletions.DeletionResultHandler() {
                                                @Override
                                                public void onResult(boolean success) {
                                                    if (completion != null) completion.onComplete(success);
                                                }
                                            });
                                        }
                                    }, 100l);
                                }

                                if (Tracing.isClassEnabled(9))
                                    Tracing.TRACE(9, 4, "leaving AssetBrowserItem::assetFromUrl:withCompletionHandler block");
                            }
                        }, context);

                        // Any started load means the completion will come from the final step
                        // instead of the immediate false below.
                        isAllDone = false;
                    }

                    // URLs added after this point start a new set and wait for the next call.
                    pendingUrls = null;
                }
            }

            // Only reached with isAllDone true when completion is non-null, because isAllDone
            // starts as completion != null.
            if( isAllDone ) completion.onComplete(false);

            if(Tracing.isClassEnabled(9))
            Tracing.TRACE(9, 1, "QueueUrlForDeleteVideoFileFctn::processVideoFileDeletions () returns");
        }

    }

    /**
     * Created lazily by getDeletionQueue and dropped by processVideoFileDeletions.
     */
    private static PendingVideoDeletions deletionQueue;

    /**
     * Exposed through the Laps queue interface, so URLs queued through it land in the shared
     * PendingVideoDeletions instance.
     */
    public static Laps.QueueUrlForDeleteVideoFileFctn getDeletionQueue() {
        if (deletionQueue == null)
            deletionQueue = new PendingVideoDeletions();

        return deletionQueue;
    }

    /**
     * With no queue, the completion gets false at once; otherwise the queue processes its URLs and
     * reports through the completion as described in processDeletions.
     */
    public static void processVideoFileDeletions(Context context, final ProcessCompletionHandler completion) {

        if(Tracing.isClassEnabled(9))
            Tracing.TRACE(9, 0, "call to AssetBrowserItem::processVideoFileDeletions ()");

        if(deletionQueue != null) {
            deletionQueue.processDeletions(context, completion);
        }
        else if( completion != null) {
            completion.onComplete(false);
        }

        // Dropping the queue here means the next getDeletionQueue call starts a fresh, empty one,
        // while callbacks already started keep their reference to the old instance.
        deletionQueue = null;

        if(Tracing.isClassEnabled(9))
            Tracing.TRACE(9, 1, "AssetBrowserItem::processVideoFileDeletions () returns");
    }

}
