/*
 * Lists the .mov and .mp4 videos in one directory as browser items and keeps that list current.
 * create builds the source and calls loadItems, which publishes the directory listing at once and,
 * on its first call, starts a FileObserver; each watched change reruns the listing on the main
 * thread. Every listing starts an asynchronous load per file and publishes the same vector again
 * once all loads have reported back. The name and summary text depend on whether the directory
 * counts as internal storage and whether it is the first video directory.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.media.AssetBrowserItem;
import com.obrivik.tripmaster.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class FileSharingBrowserSource extends AssetBrowserSource {
    private File directory;
    /**
     * Created once by the first loadItems. Keeping it in this field keeps the observer referenced
     * for as long as the source exists.
     */
    private FileObserver observer;
    /**
     * Path prefixes that isInternalStorage matches case-insensitively; a directory under any of
     * them is reported as external.
     */
    private String[] knownMountPoints = {"/Removable/MicroSD", "/emmc", "/mnt/Removable/MicroSD", "/mnt/UsbDriveA", "/mnt/UsbDriveB", "/mnt/extSdCard", "/mnt/external1", "/mnt/external_sd", "/mnt/extsd", "/mnt/sdcard-ext", "/mnt/sdcard/_ExternalSD", "/mnt/sdcard/bpemmctest", "/mnt/sdcard/external_sd", "/mnt/usb_storage", "/sdcard/sd", "/data/sdext", "/data/sdext2", "/data/sdext3", "/data/sdext4", "/mnt/emmc", "/mnt/external_sd", "/mnt/extsdcard", "/mnt/media_rw/sdcard1", "/mnt/sdcard/external_sd", "/removable/microsd", "/storage/ext_sd", "/storage/external_SD", "/storage/extsdcard", "/storage/removable/sdcard1", "/storage/sdcard0/external_sdcard", "/storage/sdcard1" };

    protected FileSharingBrowserSource(File directory) {
        this.directory = directory;
    }

    public static AssetBrowserSource create (Context context, final File directory) {
        AssetBrowserSource result = new FileSharingBrowserSource(directory);
        result.loadItems(context);
        return result;
    }

    public String getPath (){
        return this.directory.toString();
    }

    private Vector browseDirectory(final String directoryName, final Context context) {
        if( Tracing.isClassEnabled(9)){Tracing.TRACE(9,0,"call to FileSharingBrowserSource::browserItemsInDirectory (directoryName: "+directoryName+", .)");}
        File directory = new File(directoryName);
        // Accepts only the exact suffixes .mov, .MOV, .mp4 and .MP4, so a name like clip.Mp4 is
        // skipped. list returns null when the directory cannot be read.
        String[] filenames = directory.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if( name.endsWith(".mov") ){
                    return true;
                }
                else if( name.endsWith(".MOV") ){
                    return true;
                }
                else if( name.endsWith(".mp4") ){
                    return true;
                }
                else if( name.endsWith(".MP4") ){
                    return true;
                }
                else {
                    return false;
                }
            }
        });
        if( filenames != null ){
            final Vector items = new Vector(filenames.length);
            // Counts the loads still outstanding. With three files it goes 3, 2, 1, 0, and only
            // the callback that reaches 0 posts updateItems, so the listener gets the full vector
            // once every item has loaded. With no matching files nothing is posted, and only
            // loadItems' immediate update applies.
            final AtomicInteger pending = new AtomicInteger(filenames.length);
            for( String filename : filenames ){
                if( Tracing.isClassEnabled(9)){Tracing.TRACE(9,4,"found matching file: "+filename);}
                String url = Globals.getLaps().normalizedUrl(UrlUtils2.pathToUrl(directoryName+"/"+filename));
                AssetBrowserItem item = AssetBrowserItem.loadFromUrl(url, new AssetBrowserItem.AssetLoadListener() {
                    @Override
                    public void onLoaded(AssetBrowserItem item) {
                        if( pending.decrementAndGet() == 0 ){
                            MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
                                @Override
                                public void execute() {
                                    updateItems(items);
                                }
                            });
                        }
                    }
                },context);
                // Each item is added right away, so the returned vector already holds every item
                // while their loads are still running.
                items.add(item);
            }
            if( Tracing.isClassEnabled(9)){Tracing.TRACE(9,1,"FileSharingBrowserSource::browserItemsInDirectory () returns "+items.size()+" items");}
            return items;
        }
        else {
            if( Tracing.isClassEnabled(9)){Tracing.TRACE(9,1,"FileSharingBrowserSource::browserItemsInDirectory () returns 0 items");}
            return new Vector(0);
        }
    }

    @Override
    public void loadItems(final Context context) {
        final String path = this.getPath();
        // Publishes the items at once, before their asynchronous loads finish; browseDirectory
        // later posts a second update for the same vector.
        updateItems(browseDirectory(path,context));
        // Prevents repeated loadItems calls, such as those from rebuildSourceLibrary, from
        // starting a second observer on the directory.
        if( observer == null ){
            // Only closed writes, deletions and moves in or out trigger a rescan. onEvent runs on
            // the observer's own thread, so the work is posted to the main thread before it
            // touches items or the listener.
            observer = new FileObserver(path,FileObserver.CLOSE_WRITE | FileObserver.DELETE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO) {
                @Override
                public void onEvent(final int event, final String path) {
                    MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
                        @Override
                        public void execute() {

                            if( Tracing.isClassEnabled(33)){
                                String eventName;
                                switch( event ){
                                    case FileObserver.CLOSE_WRITE:
                                        eventName = "CLOSE_WRITE";
                                        break;
                                    case FileObserver.DELETE:
                                        eventName = "DELETE";
                                        break;
                                    case FileObserver.MOVED_FROM:
                                        eventName = "MOVED_FROM";
                                        break;
                                    case FileObserver.MOVED_TO:
                                        eventName = "MOVED_TO";
                                        break;
                                    default:
                                        // The switch compares the whole event value, so any value
                                        // that is not exactly one of the four flags is traced
                                        // under this label.
                                        eventName = "unknown/ored";
                                        break;
                                }
                                Tracing.TRACE(33, 4,"FileObserver ().onEvent ("+eventName+", "+path+")");
                            }

                            // directory has changed, redo query
                            final String dir = getPath();
                            Vector items = browseDirectory(dir,context);
                            updateItems(items);
                        }
                    });
                }
            };
            observer.startWatching();
            if( Tracing.isClassEnabled(33)){Tracing.TRACE(33,4,"FileObserver for directory "+path+" started...");}
        }
    }

    private boolean isInternalStorage() {
        // Both the path and each mount point are lowercased with an English locale. For example,
        // /storage/SDCARD1/Movies matches /storage/sdcard1 and is treated as external.
        final String lowercasePath = this.getPath().toLowerCase(Locale.ENGLISH);

        for (String mountPoint : this.knownMountPoints) {
            if (lowercasePath.startsWith(mountPoint.toLowerCase(Locale.ENGLISH)))
                return false;
        }

        try {
            // For a path under no listed mount point, the platform decides whether its storage is
            // emulated. A path it cannot attribute to a storage device throws
            // IllegalArgumentException, which counts as internal.
            return Environment.isExternalStorageEmulated(directory);
        }
        catch (final IllegalArgumentException e){
            return true;
        }
    }

    @Override
    public String getSummary (Context context) {
        // Uses the longer text when this directory's path string equals the first video directory,
        // and the shorter text otherwise. Both formats receive the directory path.
        if( directory.getPath().equals(PoorMansPalmOS.getFirstVideoDir())){
            return String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Videos_stored_locally_in_______Footage_you_record_will_be_stored_here_initially__Do_housekeeping_from_here_), directory.toString());
        }
        return String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Videos_stored_locally_in_______Do_housekeeping_from_here_), directory.toString());
    }

    @Override
    public String getName() {
        // Combines the SD card label with an Internal or External suffix, chosen by
        // isInternalStorage on every call.
        String localizedDesc = StringUtils.LOCSTR(R.string.ls_SD_Card);
        // check if it's in the external storage path(s)
        if (isInternalStorage()) {
            return localizedDesc + " (" + StringUtils.LOCSTR(R.string.ls_Internal) + ")";
        }
        else {
            return localizedDesc + " (" + StringUtils.LOCSTR(R.string.ls_External) + ")";
        }
    }

    @Override
    public String getDescription() {
        return getName()+": "+ directory;
    }

    @Override
    public int getIconResId() {
        return R.drawable.databasesource;
    }

    @Override
    public boolean supportsHousekeeping() {
        return true;
    }
}
