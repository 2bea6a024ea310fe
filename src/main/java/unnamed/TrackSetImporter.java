/*
 * Imports track sets and POI sets into the global Laps store and reports the outcome through
 * ImportCompletionListener. downloadAndImportTrack downloads the add-on file, passes it to
 * Laps.importTrack and deletes the file afterwards, while importPoiSetFile runs a POISetImporter
 * on a local file. In both paths, a result index other than 255 goes through resolveConflicts,
 * which can ask the user to purge conflicting track sets before the final index is reported. An
 * index of 255 is passed straight to the listener.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.model.POISetImporter;
import com.obrivik.gpslibrary.model.TrackSetConflicts;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.views.Dialog;

import java.io.File;
import java.net.URL;

public class TrackSetImporter extends TrackConfirmation {

    /**
     * Without conflicts the listener receives trackIndex at once; otherwise it is called only
     * after the user picks a dialog button. Button 0 purges the conflicting sets, which can change
     * the index, so the value travels in an out_int and the possibly updated index is reported.
     * Any other button leaves the index unchanged.
     */
    public static void resolveConflicts (int trackIndex, Context context, ConflictResolveListener listener ) {
        if (TrackSetConflicts.hasConflictsInSet (trackIndex ) ) {
            Dialog.show ( 9160, TrackSetConflicts.conflictingTracks (trackIndex), new Dialog.DialogResultListener() {
                public void onSelection (int buttonIndex ) {
                    final out_int idx = new out_int ( trackIndex );
                    if (buttonIndex == 0 ) {
                        TrackSetConflicts.purgeConflictingTrackSets( idx );
                    }
                    if (listener != null) {
                        listener.onConflictResolved( idx.value );
                    }
                }
            } );
        } else if (listener != null) {
            listener.onConflictResolved( trackIndex );
        }

    }
     public interface ConflictResolveListener {
        void onConflictResolved( int trackIndex );
    }
    public static void downloadAndImportTrack( final AddOnItem addOnItem, URL importUrl, boolean reimport, Context context, final ImportCompletionListener listener ) {
        Downloader downloader = new Downloader();
        // An explicit importUrl takes precedence over the add-on item's own URL.
        URL url = importUrl == null ? addOnItem.url : importUrl;
        downloader.startDownload ( url,
                "Adding POI Set:\nDownloading from Net..."
                , new Downloader.DownloadCallback() {
            public void onDownloaded( final String path ) {
                String FilePath = path;
                if (FilePath != null) {
                    int myAddOnsType;
                    // Track sets map to type 2 and POI sets to type 3. Any other type logs a
                    // warning and falls through to the undefined case, type 1.
                    switch (addOnItem.type ) {
                        case AddOnTypeTrackSet:
                            myAddOnsType = 2;
                            break;
                        case AddOnTypePOISet:
                            myAddOnsType = 3;
                            break;
                        default:
                            Log.w ("WARNING", "Unexpected Add-ons type in loadTrack ()" );
                        case AddOnTypeUndefined:
                            myAddOnsType = 1;
                            break;
                    }
                    Globals.getLaps ().importTrack (addOnItem.productId, myAddOnsType, addOnItem.direction,   addOnItem.purchasedUntil, addOnItem.sortOrder
                            , FilePath
                            , reimport
                            , new Laps.ImportTrackListener() {
                                @Override
                                public void onCompletion (boolean success, int result) {
                                    // The downloaded file is deleted once the import finishes,
                                    // whether or not the import succeeded.
                                    File f = new File( path );
                                    f.delete();

                                    // Any index other than 255 is reported with success true after
                                    // conflict resolution, and the success argument is not
                                    // consulted.
                                    if (result != 255 ) {
                                        resolveConflicts (result, context,  new ConflictResolveListener() {
                                            @Override
                                            public void onConflictResolved (int resolvedTrackIdx) {
                                                if (listener != null) {
                                                    listener.onImportCompleted( true, resolvedTrackIdx, context );
                                                }
                                            }
                                        } );
                                    } else {
                                        if (listener != null) {
                                            listener.onImportCompleted( false, result, context );
                                        }
                                    }

                                }
                            }  );
                } else {
                    // A null path means the download failed. The user sees dialog 5170, and the
                    // listener receives false with index 255.
                    Dialog.show ( 5170, addOnItem.direction, " (Connection)");
                    if (listener != null) {
                        listener.onImportCompleted( false, 255, context );
                    }
                }
            }
        }
        );
    }
    public static void importPoiSetFile( String filePath, boolean reimport, Context context, final ImportCompletionListener listener  ) {
        final POISetImporter importer = new POISetImporter ();
        importer.importFile( filePath, reimport,   new POISetImporter.ImportTrackListener() {
            @Override
            public void onCompletion (final boolean success, final int result) {
                if ( success ) {
                    // Indexes 0 and 255 are skipped, and any other resulting index is invalidated
                    // in Laps.
                    if (result != 0 && result != 255) {
                        Globals.getLaps ().invalidateTrack (result );
                    }

                    // The importer's peer is released before the listener runs, on both the
                    // success path and the failure path.
                    importer.releasePeer();
                    if (result != 255 ) {
                        resolveConflicts (result, context,  new ConflictResolveListener() {
                            @Override
                            public void onConflictResolved (int resolvedTrackIdx) {
                                if (listener != null) {
                                    listener.onImportCompleted( success, resolvedTrackIdx, context );
                                }
                            }
                        } );
                    } else {
                        if (listener != null) {
                            listener.onImportCompleted( success, result, context );
                        }
                    }
                } else {
                    importer.releasePeer ();
                    if (listener != null) {
                        listener.onImportCompleted( success, result, context );
                    }
                }
            }
        } );

    }

    /**
     * After a failed download, implementations receive false with 255 as resultTrackIdx.
     */
    public interface ImportCompletionListener {
        /**
         * Called when an import has finished.
         *
         * @param success whether the import succeeded
         * @param resultTrackIdx resulting track index
         * @param context context passed to the import
         */
        void onImportCompleted( boolean success, int resultTrackIdx, Context context );

    }

}
