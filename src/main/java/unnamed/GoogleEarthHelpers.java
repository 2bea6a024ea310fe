/*
 * Opens exported laps in an external KML viewer and starts driving directions in a maps app.
 * openKMLForLapIndex checks the FileOpener registry for KML support, exports the lap to a
 * temporary KML file and hands its content URI to a chooser. Otherwise a dialog offers the store
 * page or an export anyway. FileOpener holds a fixed list of handler maps keyed by extension,
 * package, MIME type and store URI.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.ImportExport;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.model.CachedFileProvider;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GoogleEarthHelpers {
    public GoogleEarthHelpers() {
    }

    static void exportAndOpen(int lapIndex, String filePath, Activity activity, GoogleEarthHelpers.FileOpener opener) {
        if(Tracing.isClassEnabled(33)) {
            Tracing.TRACE(33, 4, "exporting and opening...");
        }

        // Slashes in the app name are replaced so that the result stays a single file name.
        String outFileName = Defines.appName + "-instantopen";
        outFileName = outFileName.replace("/", "_");
        ImportExport.Export(false, true, 9, filePath, lapIndex, lapIndex, 255, outFileName);
        // The path is rebuilt from the same name plus ".kml" in the PoorMansPalmOS desktop temp
        // directory, so opening depends on the export writing under that same name there.
        String outFilePath = PoorMansPalmOS.DmDesktopTmpDir() + "/" + outFileName + ".kml";
        opener.openFile(outFilePath, activity);
    }

    /**
     * In the fallback dialog, choice 0 opens the store page for the KML viewer, and any other
     * choice exports and opens anyway.
     */
    public static void openKMLForLapIndex(final int lapIndex, final String filePath, final Activity activity) {
        if(Tracing.isClassEnabled(33)) {
            Tracing.TRACE(33, 0, "call to GoogleRecordingHelpers::openKMLForLapIndex (lapIndex: " + lapIndex + ", ., .)");
        }

        final GoogleEarthHelpers.FileOpener opener = new GoogleEarthHelpers.FileOpener();
        if(opener.supportsExtension("kml")) {
            exportAndOpen(lapIndex, filePath, activity, opener);
        } else {
            Dialog.show(9930, "Google Earth", new Dialog.DialogResultListener() {
                @Override
                public void onSelection(int selectedIndex) {
                    if(selectedIndex != 0) {
                        GoogleEarthHelpers.exportAndOpen(lapIndex, filePath, activity, opener);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, opener.appStoreUri("kml"));
                        activity.startActivity(intent);
                    }

                }
            });
        }

        if(Tracing.isClassEnabled(33)) {
            Tracing.TRACE(33, 1, "GoogleRecordingHelpers::openKMLForLapIndex () returns");
        }

    }

    public static void openMapsDirections(GPSCoordinateType toCoordinates, Activity activity) {
        // Locale.ENGLISH keeps the decimal point, so latitude 48.5 formats as "48.500000" rather
        // than with a comma.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f&directionsmode=driving", new Object[]{Double.valueOf(toCoordinates.latitude), Double.valueOf(toCoordinates.longitude)})));
        // The Google Maps activity is targeted explicitly on the first attempt.
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Falls back to any app that can view the directions URL.
            intent.setComponent(null);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                if(Tracing.isClassEnabled(33)) {
                    Tracing.TRACEE(33, 4, "no app found to show directions");
                }
            }
        }
    }

    static class FileOpener {
        /**
         * Each entry is a Map with the keys "extension", "packet", "type" and "appstore"; lookups
         * cast the "extension" value to String.
         */
        private Set handlers = new HashSet(10);

        /**
         * Registers the only handler, for "kml".
         */
        FileOpener() {
            HashMap handler = new HashMap();
            handler.put("extension", "kml");
            handler.put("packet", "com.google.earth");
            handler.put("type", "application/vnd.google-earth.kml+xml");
            handler.put("appstore", Uri.parse("market://details?id=com.google.earth"));
            this.handlers.add(handler);
        }

        /**
         * Linear scan that returns true on the first handler whose extension equals the argument,
         * case-sensitively, and false when none does.
         */
        boolean supportsExtension(String extension) {
            Iterator iterator = this.handlers.iterator();

            Map handler;
            do {
                if(!iterator.hasNext()) {
                    return false;
                }

                handler = (Map)iterator.next();
            } while(!((String)handler.get("extension")).equals(extension));

            return true;
        }

        /**
         * Same scan as supportsExtension, returning that handler's store Uri, or null if no
         * handler matches.
         */
        Uri appStoreUri(String extension) {
            Iterator iterator = this.handlers.iterator();

            Map handler;
            do {
                if(!iterator.hasNext()) {
                    return null;
                }

                handler = (Map)iterator.next();
            } while(!((String)handler.get("extension")).equals(extension));

            return (Uri)handler.get("appstore");
        }

        /**
         * Looks up the handler by file extension; packet only serves as a sign that a handler
         * matched. With no match, or when no content URI can be made, nothing opens and only a
         * trace is written.
         */
        void openFile(String filePath, Activity activity) {
            if(Tracing.isClassEnabled(33)) {
                Tracing.TRACE(33, 0, "call to FileOpener::openFile (path: " + filePath + ", .)");
            }

            String packet = null;
            String extension = null;
            String type = null;
            // The extension is taken only when the last dot follows the last separator,
            // so "/a.b/file" gives none, and a path without a separator is skipped.
            int offsetOfExtension = filePath.lastIndexOf('.');
            int offsetOfLastSlash = filePath.lastIndexOf(File.separator);
            if(offsetOfLastSlash >= 0 && offsetOfExtension >= 0 && offsetOfExtension > offsetOfLastSlash) {
                extension = filePath.substring(offsetOfExtension + 1);
            }

            Iterator iterator;
            if(extension != null) {
                iterator = this.handlers.iterator();

                while(iterator.hasNext()) {
                    Map handler = (Map)iterator.next();
                    // Scans every handler, so if several shared an extension, the last one found
                    // would win.
                    if(((String)handler.get("extension")).equals(extension)) {
                        packet = (String)handler.get("packet");
                        type = (String)handler.get("type");
                    }
                }
            }

            if(packet != null) {
                // A content URI from CachedFileProvider, rather than a file path, is handed to the
                // other app.
                Uri uri = CachedFileProvider.uriForFile(filePath, activity);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Lets the receiving app read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if(Tracing.isClassEnabled(33)) {
                    File file = new File(filePath);
                    Tracing.TRACE(33, 4, "opening Google Earth with uri: " + uri + ", type: " + type + ", file exists: " + file.exists());
                }

                if(uri == null) {
                    if(Tracing.isClassEnabled(33)) {
                        Tracing.TRACEE(33, 4, "something wrong - can\'t get a valid Uri for export");
                    }
                } else {
                    if(type != null) {
                        intent.setDataAndType(uri, type);
                    } else {
                        intent.setData(uri);
                    }

                    if(Tracing.isClassEnabled(33)) {
                        Tracing.TRACE(33, 4, "starting Google Earth Chooser");
                    }

                    // A chooser is shown instead of launching a fixed package, so any app that
                    // accepts the type can open the file.
                    activity.startActivity(Intent.createChooser(intent, "Google Earth KML"));
                }
            }

            if(Tracing.isClassEnabled(33)) {
                Tracing.TRACE(33, 1, "FileOpener::openFile () returns");
            }

        }
    }
}
