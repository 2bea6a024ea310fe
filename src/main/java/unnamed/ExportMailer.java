/*
 * Builds export files from lap, GPS, vehicle, POI, database and trace data and passes them to the
 * system mail or share chooser, appending a plain-text device and app report to each mail body.
 * The export entry points collect attachments as flat triples of file path, display name and MIME
 * type. On the mail path, sendMailWithAttachments asks for storage permission, compresses large or
 * selected files, turns each readable file into a content URI and starts a multi-attachment send
 * intent. On the share path, one file is shared directly, or several are moved into a directory
 * named after the export and zipped. On the mail path the ResultCallback is invoked only from the
 * permission listener, after the intent is started or the request is refused.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.GPSLibraryApp;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.PermissionRequestingActivity;
import com.obrivik.gpslibrary.model.Databases;
import com.obrivik.gpslibrary.model.ImportExport;
import com.obrivik.gpslibrary.model.UserManager;
import com.obrivik.gpslibrary.palmos.DateTimeType;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_boolean;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.model.CachedFileProvider;
import com.obrivik.laptimer.views.MapGadget;
import com.obrivik.laptimer.views.dashboard.LogoDashboardItem;
import com.obrivik.tripmaster.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

// Export and mail helpers.
//
// Creates export files (PDF of the map gadget, LapTimer XML, Google Earth KML,
// universal CSV, Circuit Tools VBO, NMEA, GPX) and hands them to a mail or
// share intent, together with a system information report.
//

public class ExportMailer
{
    /**
     * Assembles a multi-line report covering edition, version, device, OS, screen, GPS sensor,
     * storage, memory, device id and server volume. It starts with a newline and has no newline
     * after its last section, because mail bodies are concatenated directly in front of it.
     */
    public static String getSystemInfo(Activity activity)
    {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.length() > 0)
        {
            // Capitalizes only the first letter with the default locale, so a value such as
            // "samsung" becomes "Samsung"; the length check avoids calling substring on an empty
            // string.
            manufacturer = manufacturer.substring(0, 1).toUpperCase(Locale.getDefault()) + manufacturer.substring(1);
        }

        String model = Build.MODEL;
        int level = Build.VERSION.SDK_INT;
        String release = Build.VERSION.RELEASE;
        long sdCardBytes = PoorMansPalmOS.getVideoUsableSpace();
        long internalFreeBytes = PoorMansPalmOS.getDataUsableSpace();
        // A negative internal free-space value is reported as zero, while the SD card figure is
        // passed through unchanged.
        if (internalFreeBytes < 0) internalFreeBytes = 0;

        String gpssensor = Globals.getFixes().getSensors().getDescription();

        String product = Build.PRODUCT;
        String mailBody = "";

        String dbDesc = Databases.DmDesktopDatabaseVersions();
        // Only the product name gets a dash placeholder when it is null.
        if (product == null)
            product = "-";

        String productVersion = null;
        // Edition indices 0, 1 and 2 select an edition name; any other index leaves productVersion
        // null.
        if (Defines.editionIndex == 0)
        {
            productVersion = Defines.rookieEditionName;
        }
        else if (Defines.editionIndex == 1)
        {
            productVersion = Defines.petrolheadEditionName;
        }
        else if (Defines.editionIndex == 2)
        {
            productVersion = Defines.grandPrixEditionName;
        }
        // A non-empty edition name gets one leading space prepended before it is placed after the
        // "Edition:" label.
        if (productVersion != null && productVersion.length() > 0)
        {
            productVersion = " " + productVersion;
        }
        String choices = AddOnsManager.getProductNames();
        // Add-on product names, when present, follow a " - Features: " separator; a null result
        // adds nothing.
        if (choices == null) choices = "";
        else
        {
            choices = " - Features: " + choices;
        }

        //get screen total_resolution
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        String dpi_class;

        // Maps the density to a bucket name: 280 joins xhdpi, 360 to 420 join xxhdpi and 560 joins
        // xxxhdpi. Any other value is printed raw, so 300 becomes "300dpi".
        switch (displayMetrics.densityDpi)
        {
            case DisplayMetrics.DENSITY_LOW:
                dpi_class = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                dpi_class = "mdpi";
                break;
            case DisplayMetrics.DENSITY_TV:
                dpi_class = "tv";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                dpi_class = "hdpi";
                break;
            case DisplayMetrics.DENSITY_280:
            case DisplayMetrics.DENSITY_XHIGH:
                dpi_class = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_360:
            case DisplayMetrics.DENSITY_400:
            case DisplayMetrics.DENSITY_420:
            case DisplayMetrics.DENSITY_XXHIGH:
                dpi_class = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_560:
            case DisplayMetrics.DENSITY_XXXHIGH:
                dpi_class = "xxxhdpi";
                break;
            default:
                dpi_class = displayMetrics.densityDpi + "dpi";
                break;
        }
        // Gives text such as "xxhdpi, 1080x2340", to which the size class is appended next.
        String total_resolution = dpi_class + ", " + String.valueOf(displayMetrics.widthPixels) + "x" + String.valueOf(displayMetrics.heightPixels);

        // Masking keeps only the screen size class; a size class without a case here adds nothing
        // to the string.
        int screenSize = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenSize)
        {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                total_resolution += ", small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                total_resolution += ", normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                total_resolution += ", large";
                break;
            case 4:
                total_resolution += ", xlarge";
                break;
        }

        // getUdid fills certified through this holder, and that value decides whether "
        // (certified)" follows the UDID in the report.
        out_boolean certified = new out_boolean(false);
        String udid = ChallengeHashing.getUdid(certified, activity);

        String rootSafetyString = "";
        if (GPSLibraryApp.checkRooted())
        {
            // This suffix ends up inside the parentheses, after the SDK level.
            rootSafetyString = ", rooted";
        }

        String vn = GPSLibraryApp.qualifier();
        long ramSize = PoorMansPalmOS.getTotalMemory(activity);

        // Sections are separated by blank lines: SOFTWARE, then SYSTEM with the hardware lines,
        // then either ONLINE CLIENT or SERVER.
        mailBody += "\nSOFTWARE\n";
        mailBody += "Product: " + Defines.displayName + " " + vn + "\n";
        mailBody += "Edition: " + productVersion + choices + "\n";
        mailBody += "Version: " + GPSLibraryApp.versionNumberFullWithDate() + "\n\n";
        mailBody += "SYSTEM\n";
        mailBody += "Manufacturer: " + manufacturer + " - Model: " + model + "\n";
        mailBody += "OS: " + release + " (SDK " + level + rootSafetyString + ") - Databases: " + dbDesc + "\n";
        mailBody += "Screen: " + total_resolution + "\n";
        mailBody += "Sensor: " + gpssensor + "\n";

        mailBody += "Available Storage: " + Units.BytesNumberToString(internalFreeBytes) + " internal / " + Units.BytesNumberToString(sdCardBytes) + " SD card\n";
        mailBody += "SD cards: ";
        // The first storage directory follows the "SD cards:" label on the same line, and each
        // further one starts on its own line indented by a tab. With no directories the label has
        // no newline, so the RAM line joins it.
        boolean first = true;
        for (String dir : PoorMansPalmOS.DmDesktopVideosDirs())
        {
            if (first) first = false;
            else
                mailBody += "\t";
            mailBody += dir + "\n";
        }

        // Hardware
        mailBody += "RAM: " + Units.BytesNumberToString(ramSize) + " - CPU cores: " + String.valueOf(Runtime.getRuntime().availableProcessors())
                + "\nDalvik Heap: " + Units.BytesNumberToString(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + "/" + Units.BytesNumberToString(Runtime.getRuntime().totalMemory()) + "/" + Units.BytesNumberToString(Runtime.getRuntime().maxMemory())
                + "\nNative Heap: " + Units.BytesNumberToString(Debug.getNativeHeapSize())
                + "\nUDID: " + udid + (certified.value ? " (certified)" : "") + "\nProduct: " + product + "\n";

        // Online clients report the driver ID, the simplified UDID and the upload and download
        // volume; other builds report only the volume. A null driver ID is shown as the localized
        // None string.
        if (Defines.isOnlineClient)
        {
            /*
             * The online client has a DriverID in addition to the UDID. Report the
             * Driver ID, the UDID is already part of the basic info
             */
            String driverID = UserManager.getDriverID();
            mailBody += "\nONLINE CLIENT\n";
            mailBody += "DriverID: " + (driverID == null ? StringUtils.LOCSTR(R.string.ls_None) : driverID)
                    + " - Simplified UDID: " + ChallengeHashing.getSimplifiedUdid(activity)
                    + "\n" + "Server: " + Globals.getClientServer().getClientVolume(true) + " uploaded, " + Globals.getClientServer().getClientVolume(false) + " downloaded";
        }
        else
        {
            mailBody += "\nSERVER\n";
            mailBody += "Volume: " +
                    "" + Globals.getClientServer().getClientVolume(true) + " uploaded, "
                    + "" + Globals.getClientServer().getClientVolume(false) + " downloaded";
        }

        return mailBody;
    }

    /**
     * Returns appName-identifier- followed by a local timestamp in the form yyyyMMdd-HHmmss with
     * fixed zero padding, for example "<app>-0003-0005-" plus fifteen timestamp characters.
     * Slashes in the app name or identifier become underscores so the result forms one file name.
     */
    private static String buildExportName(String identifier)
    {
        String identifierLessReplace = Defines.appName + "-" + identifier + "-";
        identifierLessReplace = identifierLessReplace.replace('/', '_');
        // The current time in seconds is split into calendar fields; the English locale keeps the
        // digits ASCII whatever the device locale is.
        long now = PoorMansPalmOS.TimGetSeconds();
        DateTimeType nowStruct = DateTimeType.fromSeconds(now);
        return identifierLessReplace + String.format(Locale.ENGLISH, "%04d%02d%02d-%02d%02d%02d"
                , nowStruct.year, nowStruct.month, nowStruct.day
                , nowStruct.hour, nowStruct.minute, nowStruct.second);
    }

    /**
     * Selects whether exportLaps and exportVehicles end in a mail intent with attachments or in a
     * share chooser with a single stream.
     */
    public static enum ExportChannel
    {
        ExportChannelMail,
        ExportChannelShare
    }

    /**
     * Receives the outcome of a flow. Mail flows call it from the permission listener; share flows
     * call it before they return.
     */
    public static interface ResultCallback
    {
        void onResult(boolean success);
    }

    // Create the selected export files and hand them to mail or share
    //
    public static void exportLaps(int fromLaptime, int toLaptime, int onlyWithTrackname, int options, MapGadget mapGadget, final PermissionRequestingActivity activity, ExportChannel channel, final ResultCallback callback)
    {
        // The progress view is shown before any file is written and is hidden in each channel
        // branch before the intent is handed off.
        ActivityView.show("Creating Export Files...");
        String tmpDir = PoorMansPalmOS.DmDesktopTmpDir();
        // Attachments are kept as consecutive triples: temporary file path, name shown to the
        // recipient, and MIME type. Both the share branch and sendMailWithAttachments read the
        // vector in steps of three.
        Vector attachmentInfo = new Vector(6 * 3);
        // The text starts with a localized header naming the channel and gains one localized line
        // per export file below. In the share channel it is written to Description.txt instead of
        // a mail body.
        String filenames = String.format(StringUtils.getFormattedResource(R.string.ls_This____contains_the_following_export_files__large_files_are_compressed_using_gzip___)
                , StringUtils.LOCSTR(channel == ExportChannel.ExportChannelMail ? "mail" : "folder"), ".hpoiz");

        String identifier;
        // Names the export. A track filter other than 0xFF uses the session title; an open or
        // complete range uses "All"; otherwise one-based lap numbers are used. For example, laps 2
        // to 4 out of ten give "0003-0005", while 0 to 9 out of ten give "All".
        if (onlyWithTrackname != 0xFF)
        {
            // The track filter takes precedence over the lap range, so the session title is used
            // even when a single lap is selected.
            identifier = buildExportName(Defines.sessionTitle);
        }
        else if (fromLaptime == 0xFFFF || toLaptime == 0xFFFF || toLaptime - fromLaptime + 1 == Globals.getLaps().getOverallNumLapTimes())
        {
            identifier = buildExportName("All");
        }
        else if (toLaptime == fromLaptime)
        {
            // A single lap at index 6 is named "0007".
            identifier = buildExportName(String.format(Locale.ENGLISH, "%04d", toLaptime + 1));
        }
        else
        {
            identifier = buildExportName(String.format(Locale.ENGLISH, "%04d-%04d", fromLaptime + 1, toLaptime + 1));
        }

        // PDF export of the map gadget
        if (mapGadget != null && (options & ImportExport.flagBit4) != 0)
        {
            // The PDF is written only when a map gadget was passed and bit 4 is set. It goes into
            // the temporary directory under the export name.
            String filename = tmpDir + "/" + identifier + ".pdf";
            mapGadget.exportPdf(filename);
            attachmentInfo.add(filename);
            attachmentInfo.add(identifier + ".pdf");
            attachmentInfo.add("application/pdf");
            filenames += String.format(StringUtils.getFormattedResource(R.string.ls_____PDF_export_of_one_lap_), identifier + ".pdf");
        }

        if ((options & ImportExport.flagBit2) != 0)
        {
            // Each Export call gets the same range, track filter and identifier, so every file
            // describes the same selection. The expected path is added without checking it;
            // sendMailWithAttachments later counts unreadable files as a failure.
            ImportExport.Export(true, false, 3, null, fromLaptime, toLaptime, onlyWithTrackname, identifier);
            attachmentInfo.add(tmpDir + "/" + identifier + ".hlptrl");
            attachmentInfo.add(identifier + ".hlptrl");
            attachmentInfo.add("text/xml");
            filenames += String.format(StringUtils.getFormattedResource(R.string.ls_____database_in_LapTimer_XML_format_), identifier + ".hlptrl");
        }

        if ((options & ImportExport.flagBit3) != 0)
        {
            // Bit 3 adds the KML file, which sendMailWithAttachments turns into .kmz when
            // compression applies.
            ImportExport.Export(false, true, 2, null, fromLaptime, toLaptime, onlyWithTrackname, identifier);
            attachmentInfo.add(tmpDir + "/" + identifier + ".kml");
            attachmentInfo.add(identifier + ".kml");
            attachmentInfo.add("application/vnd.google-earth.kml+xml");
            filenames += String.format(StringUtils.getFormattedResource(R.string.ls_____Google_Earth_KML_file_), identifier + ".kml");
        }

        // Lapped times are exported as CSV only when more than one lap is selected

        if (fromLaptime != toLaptime && (options & ImportExport.flagBit1) != 0)
        {
            // Both CSV exports pass a null identifier and are attached under fixed names in tmpDir
            // rather than under the timestamped export name.
            ImportExport.Export(true, false, 0, null, fromLaptime, toLaptime, onlyWithTrackname, null);
            attachmentInfo.add(tmpDir + "/LapTimerDB.csv");
            attachmentInfo.add("LapTimerDB.csv");
            attachmentInfo.add("text/csv");
            filenames += String.format(StringUtils.getFormattedResource(R.string.ls_____lapped_times_as_universal_CSV_format_), "LapTimerDB.csv");
        }

        if ((options & ImportExport.flagBit1) != 0)
        {
            // Bit 1 also adds the recorded GPS fixes CSV, and does so for a single lap as well.
            ImportExport.Export(false, true, 0, null, fromLaptime, toLaptime, onlyWithTrackname, null);
            attachmentInfo.add(tmpDir + "/LapTimerGPSRecDB.csv");
            attachmentInfo.add("LapTimerGPSRecDB.csv");
            attachmentInfo.add("text/csv");
            filenames += String.format(StringUtils.getFormattedResource(R.string.ls_____recorded_GPS_fixes_as_universal_CSV_format_), "LapTimerGPSRecDB.csv");
        }

        if ((options & ImportExport.flagBit5) != 0)
        {
            // Bits 5, 6 and 7 add GPS fix exports in further formats, each under the shared
            // identifier with its own extension and MIME type.
            ImportExport.Export(false, true, 4, null, fromLaptime, toLaptime, onlyWithTrackname, identifier);
            attachmentInfo.add(tmpDir + "/" + identifier + ".vbo");
            attachmentInfo.add(identifier + ".vbo");
            attachmentInfo.add("application/vbo");
            filenames += String.format(StringUtils.getFormattedResource(R.string.ls_____recorded_GPS_fixes_prepared_for_Circuit_Tools_analytic_tool_), identifier + ".vbo");
        }

        if ((options & ImportExport.flagBit6) != 0)
        {
            ImportExport.Export(false, true, 5, null, fromLaptime, toLaptime, onlyWithTrackname, identifier);
            attachmentInfo.add(tmpDir + "/" + identifier + ".nmea");
            attachmentInfo.add(identifier + ".nmea");
            attachmentInfo.add("text/plain");
            filenames += String.format(StringUtils.getFormattedResource(R.string.ls_____recorded_GPS_fixes_using_NMEA0183_format__RMC_and_GGA__), identifier + ".nmea");
        }

        if ((options & ImportExport.flagBit7) != 0)
        {
            ImportExport.Export(false, true, 6, null, fromLaptime, toLaptime, onlyWithTrackname, identifier);
            attachmentInfo.add(tmpDir + "/" + identifier + ".gpx");
            attachmentInfo.add(identifier + ".gpx");
            attachmentInfo.add("application/gpx+xml");
            filenames += String.format(StringUtils.getFormattedResource(R.string.ls_____recorded_GPS_fixes_using_GPX__or_GPS_Exchange_format_), identifier + ".gpx");
        }

        // Only the two channel values are handled. The mail branch returns right after handing
        // off, and its callback arrives later from the permission listener.
        switch (channel)
        {
            case ExportChannelMail:
                ActivityView.hide();
                ExportMailer.sendMailWithAttachments(attachmentInfo
                        , String.format(StringUtils.getFormattedResource(R.string.ls__s_Export___s_), Defines.appName, identifier), filenames, null, activity, callback);
                break;
            case ExportChannelShare:
            {
                ActivityView.hide();
                boolean success = false;
                String exportPath = null;
                String mime = null;
                Uri uri;
                // A single attachment triple is shared as it is. Several are moved into one
                // directory and zipped. With none, exportPath stays null, nothing is shared and
                // the callback gets false.
                if (attachmentInfo.size() > 3)
                {
                    // Move all export files into one directory and zip it
                    mime = "vnd.android.document/directory";
                    String firstFilename = (String) attachmentInfo.elementAt(0);
                    String fileName = (String) attachmentInfo.elementAt(2);
                    // The directory takes the export name inside tmpDir, so its zip becomes
                    // identifier.zip next to it.
                    String zipDirectory = tmpDir + "/" + identifier;
                    exportPath = zipDirectory;
                    File desktopTmpDir = new File(zipDirectory);
                    // A false result from mkdirs is only logged; moving and zipping still go
                    // ahead.
                    boolean created = desktopTmpDir.mkdirs();
                    if (!created) Tracing.SystemLog("Failed to create directory " + zipDirectory);
                    // Moves each temporary file into the directory under its display name. A
                    // failed rename is logged, and that file is then absent from the bundle.
                    for (int i = 0; i < attachmentInfo.size(); i += 3)
                    {
                        File sourceFile = new File((String) attachmentInfo.elementAt(i));
                        File destFile = new File(zipDirectory + "/" + attachmentInfo.elementAt(i + 1));
                        if (!sourceFile.renameTo(destFile)) Tracing.SystemLog("Failed to move file " + sourceFile);
                    }

                    // Description.txt holds the same file list text that a mail body would carry.
                    // Write errors are printed and do not stop the share.
                    File txtFile = new File(zipDirectory, "Description.txt");
                    try
                    {
                        txtFile.createNewFile();
                        FileOutputStream txtFilefOut = new FileOutputStream(txtFile);
                        OutputStreamWriter myOutWriter = new OutputStreamWriter(txtFilefOut);
                        try
                        {
                            myOutWriter.append(filenames);
                        }
                        finally
                        {
                            // The writer is closed before the underlying stream, inside finally,
                            // so both close even when append throws.
                            myOutWriter.close();
                            txtFilefOut.close();
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    // If zipping fails, the directory itself is shared, with a directory MIME type
                    // instead of a zip.
                    if (GeoFileUtils.zipDirectory(zipDirectory))
                    {
                        exportPath = zipDirectory + ".zip";
                        mime = "application/zip";
                    }
                }
                else if (attachmentInfo.size() == 3)
                {
                    // With exactly one triple, its file is shared directly with its own MIME type
                    // and no description file.
                    exportPath = (String) attachmentInfo.elementAt(0);
                    mime = (String) attachmentInfo.elementAt(2);
                }

                if (exportPath != null)
                {
                    Tracing.TRACE(33, 4, "sharing " + exportPath + " using type " + mime);
                    // The file provider turns the path into a content URI; a null URI leaves
                    // success false and starts nothing.
                    uri = CachedFileProvider.uriForFile(exportPath, activity);
                    if (uri != null)
                    {
                        Tracing.TRACE(33, 4, "uri is " + uri);
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType(mime);
                        // The subject carries a localized notice that names the product as
                        // reported by the dashboard logo item.
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), StringUtils.localizeAndFormat("Data created by %s. Please visit www.gps-laptimer.de for more information on the world's #1 lap timer.")
                                , LogoDashboardItem.getProductName(activity)));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        // Read permission on the URI is granted to the receiving app for this
                        // intent.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(Intent.createChooser(shareIntent, StringUtils.LOCSTR("Select App to Share Data")));
                        // success only means the chooser was started, not that anything was
                        // actually shared.
                        success = true;
                    }
                    else
                    {
                        Tracing.TRACE(33, 4, "sharing " + exportPath + " failed...");
                    }
                }
                // For the share channel this runs synchronously, after the chooser has been
                // started or skipped.
                if (callback != null)
                {
                    callback.onResult(success);
                }

                break;
            }
            default:
                break;
        }
    }


    /*
     * Send POI set certification mail
     */
    public static void sendPoiCertification(int trackChecksum, final PermissionRequestingActivity activity, final ResultCallback callback)
    {
        // Extract POIs for track to export
        if (Globals.getPOIs().exportPOIsForTrack(trackChecksum))
        {
            // Once the POI set for the track checksum has been exported, its file is taken from
            // the temporary directory under the export file name and mailed as XML. A failed
            // export reports false without opening mail.
            String exportPOIFileName = Globals.getPOIs().exportFilename(trackChecksum);
            String poiSetPath = PoorMansPalmOS.DmDesktopTmpDir() + "/" + exportPOIFileName;

            Vector attachmentInfo = new Vector();
            attachmentInfo.add(poiSetPath);
            attachmentInfo.add(exportPOIFileName);
            attachmentInfo.add("text/xml");

            // The template body is localized and sent to the fixed certification address, followed
            // by the system report.
            sendMailWithAttachments(attachmentInfo, String.format(StringUtils.getFormattedResource(R.string.ls__s_POI_Set_Certification), Defines.appName)
                    , StringUtils.LOCSTR("Hello,\n\nI have compiled the attached POI Set and would like to make it available to the community.\n" +
                            "I provide this POI Set 'as is', and without any warranty. You are welcome to redistribute it as you like.\n\n" +
                            "In addition to the POI Set attached, I'd like to add the following information:\n\n" +
                            "Title:\n" +
                            "TITLE SHOWN IN ADD ON VIEW\n\n" +
                            "Description:\n" +
                            "ONE OR TWO SENTENCES ON THE TRACK / THE POI SET\n\n" +
                            "Validation / Accuracy:\n I have tested the data on track: YES/NO\n GPS positions were collected using: A DEVICE/GOOGLE MAPS\n\n" +
                            "Source Information\nPlease cite my name in the Source Section: YES/NO\n\n" +
                            "Further Information:\nANYTHING ELSE\n\n" +
                            "Greetings NAME\n\n"), "tracks@vendor.example", activity, callback);
        }
        else
        {
            if (callback != null)
            {
                callback.onResult(false);
            }
        }
    }

    /*
     * Send group request mail
     */
    public static void sendGroupRequest(final PermissionRequestingActivity activity, final ResultCallback callback)
    {
        // Sends no attachments; the body is a localized form to fill in, followed by the system
        // report.
        sendMailWithAttachments(null, String.format(StringUtils.localizeAndFormat("%s Group Request"), Defines.appName)
                , StringUtils.LOCSTR("Hello,\n\nI'd like you to provide a new group for me and my friends.\nAll data required has been filled into the form below.\n\n" +
                "Group Name:\n" +
                "GROUP NAME SHOWN IN GROUP LIST\n\n" +
                "Group Description:\n" +
                "15 TO 20 WORDS DESCRIBING THE GROUP AND ITS PURPOSE\n\n" +
                "User Policy:\n" +
                "Allow users to contact each other using the app: YES/NO\n" +
                "Users need to provide their real name: YES/NO\n" +
                "Group visibility: PUBLIC OR ON INVITATION\n\n" +
                "If no real name policy is enforced, nickname rules are:\n" +
                "Digits allowed: YES/NO\n" +
                "Letters allowed: YES/NO\n" +
                "White space allowed: YES/NO\n" +
                "Nickname length: 1-MAX NUMBER\n\n" +
                "Group Icon:\n" +
                "ATTACH ANY IMAGE\n\n" +
                "Further Information:\nANYTHING ELSE\n\n" +
                "Greetings NAME\n\n"
        ), "support@vendor.example", activity, callback);
    }

    /*
     * Send challenge mail
     */
    public static void sendChallenge(int trackChecksum, long chellengeTimeMs, final PermissionRequestingActivity activity, final ResultCallback callback)
    {
        // The body contains the app name and, twice, the deep link host, track checksum and
        // challenge time; a null host becomes "invalid" in both links. No recipient is passed, so
        // the user's stored address is used if there is one.
        sendMailWithAttachments(null, String.format(StringUtils.localizeAndFormat("%s Challenge"), Defines.appName)
                , String.format(StringUtils.localizeAndFormat("Dear Friend!\n\nI have uploaded a challenge you will not be able to beat! >:)\nTo load it, open this mail on your smartphone " +
                        "(Mail app) and tap the link below. This will import my challenge right into %s's Lap " +
                        "List and make it the reference lap you can drive against.\n\n\t%s://challenge?trackid=%hu&challengecode=%lu\n" +
                        "\thttp://gps-laptimer.de/%s/challenge&trackid=%hu&challengecode=%lu (Android)\n\nGreetings NAME\n\n")
                , Defines.appName, (Defines.deepLinkHost == null ? "invalid" : Defines.deepLinkHost)
                , trackChecksum, chellengeTimeMs
                , (Defines.deepLinkHost != null ? Defines.deepLinkHost : "invalid"), trackChecksum, chellengeTimeMs)
                , null, activity, callback);
    }

    /*
     * Warn of a dated external backup and offer to send one
     */
    public static void warnExternalBackup(final PermissionRequestingActivity activity)
    {
        // The warning is offered only when the external backup is reported as dated and the
        // warning preference is on.
        if (Databases.DmDesktopExternalBackupDated() && PoorMansPalmOS.PrefGetAppBooleanPreference("kWarningExternalBackup"))
        {
            Dialog.show(9229, new Dialog.DialogResultListener()
            {
                @Override
                public void onSelection(int selection)
                {
                    // Only selection 1 starts the backup mail; any other answer does nothing
                    // further here.
                    if (selection == 1)
                    {
                        sendBackupMail(activity);
                    }
                }
            });
        }
    }

    /*
     * Open mail view for direct contact and attach log files
     */
    public static void sendContact(final PermissionRequestingActivity activity, final ResultCallback callback)
    {
        // logFileInfo stays null when neither log file exists, and the mail is then sent without
        // attachments.
        Vector logFileInfo;
        String systemLogFilename = Tracing.SystemLogFilename();
        File systemLogFile = new File(systemLogFilename);
        if (systemLogFile.exists())
        {
            logFileInfo = new Vector(3);
            logFileInfo.add(systemLogFilename);
            logFileInfo.add("System.log");
            logFileInfo.add("text/plain");
        }
        else
        {
            logFileInfo = null;
        }

        // The settings report is produced before the settings log file is looked for.
        PoorMansPalmOS.DmDesktopReportSettings();
        String settingsLogFilename = PoorMansPalmOS.SettingsLogFilename();
        File settingsLogFile = new File(settingsLogFilename);
        if (settingsLogFile.exists())
        {
            if (logFileInfo == null) logFileInfo = new Vector(3);
            logFileInfo.add(settingsLogFilename);
            logFileInfo.add("Settings.log");
            logFileInfo.add("text/plain");
        }

        // Sent to the fixed support address with a localized greeting as body.
        sendMailWithAttachments(logFileInfo, String.format(StringUtils.getFormattedResource(R.string.ls__s_Contact), Defines.appName)
                , StringUtils.LOCSTR(R.string.ls_Hello________Greetings______), "support@vendor.example", activity, callback);
    }

    /*
     * Start Mail with custom contact details
     */
    public static void startMailIntent(final Activity activity, String toEmail, String ccEmail
            , String subject, String sub_header_info)
    {
        // Unlike sendMailWithAttachments, this starts a chooser at once, with no permission
        // request, no attachments and no callback.
        Intent eMailIntent = new Intent(Intent.ACTION_SEND);
        eMailIntent.setType("message/rfc822");

        // Recipient and CC are set only when they are non-empty; a null subject is left out.
        if (toEmail != null && toEmail.length() > 0)
            eMailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmail});

        if (ccEmail != null && ccEmail.length() > 0)
            eMailIntent.putExtra(Intent.EXTRA_CC, new String[]{ccEmail});

        if (subject != null)
            eMailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The caller's header text and the system report are separated by one blank line.
        eMailIntent.putExtra(Intent.EXTRA_TEXT, sub_header_info + "\n\n" + getSystemInfo(activity));
        eMailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try
        {
            activity.startActivity(Intent.createChooser(eMailIntent, StringUtils.LOCSTR(R.string.ls_Send_Mail___)));
        }
        catch (ActivityNotFoundException ex)
        {
            // ActivityNotFoundException is caught and reported through a dialog instead of
            // propagating.
            Dialog.show(6910);
        }
    }

    /*
     * Export the vehicle database as XML and mail it
     */
    public static void exportVehicles(int slotToExport, final PermissionRequestingActivity activity, ExportChannel channel, final ResultCallback callback)
    {
        // Exports one vehicle slot, or all slots when slotToExport is 0xFFFF, as a single XML file
        // named after the slot; slot 3 gives "<app>-3-" plus the timestamp.
        ActivityView.show("Creating Export Files...");
        String tmpDir = PoorMansPalmOS.DmDesktopTmpDir();
        Vector attachmentInfo = new Vector(6 * 3);

        String mailBody = String.format(StringUtils.getFormattedResource(R.string.ls_This____contains_the_following_export_files___), StringUtils.LOCSTR(channel == ExportChannel.ExportChannelMail ? "mail" : "folder"));

        String identifier;
        if (slotToExport != 0xFFFF)
        {
            identifier = buildExportName(String.valueOf(slotToExport));
        }
        else
        {
            identifier = buildExportName("All");
        }

        // The vehicle export writes under the identifier, and the attachment triple points at
        // identifier.hvehl in tmpDir without checking that file.
        Globals.getVehicles().exportLapTimerVehicleDB(slotToExport, false, identifier);
        attachmentInfo.add(tmpDir + "/" + identifier + ".hvehl");
        attachmentInfo.add(identifier + ".hvehl");
        attachmentInfo.add("text/xml");
        mailBody += String.format(StringUtils.getFormattedResource(R.string.ls_____vehicle_database_in_XML_format_), identifier + ".hvehl");

        switch (channel)
        {
            // As in exportLaps, the mail branch reports later, through the permission listener.
            case ExportChannelMail:
                ActivityView.hide();
                ExportMailer.sendMailWithAttachments(attachmentInfo
                        , String.format(StringUtils.getFormattedResource(R.string.ls__s_Export___s_), Defines.appName, identifier), mailBody, null, activity, callback);
                break;
            case ExportChannelShare:
            {
                // The one vehicle file is shared as it is, as exportLaps shares its files.
                ActivityView.hide();
                // A null URI skips the chooser and reports false. Unlike exportLaps, no subject
                // text is set here.
                Uri uri = CachedFileProvider.uriForFile((String) attachmentInfo.elementAt(0), activity);
                if (uri != null)
                {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType((String) attachmentInfo.elementAt(2));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(Intent.createChooser(shareIntent, StringUtils.LOCSTR("Select App to Share Data")));
                }
                if (callback != null)
                    callback.onResult(uri != null);
                break;
            }
            default:
                break;
        }
    }

    /*
     * Send a mail with attachments using the system mail intent, after requesting storage permission
     */
    private static void sendMailWithAttachments(final Vector fileAttachmentInfo, final String subject
            , final String mail_body, final String email, final PermissionRequestingActivity activity, final ResultCallback callback)
    {
        // All work happens inside the permission listener, so the intent and the callback follow
        // only once the permission answer arrives. Attachment files are read at that point, not
        // when this method is called.
        activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionRequestingActivity.PermissionResultListener()
        {
            @Override
            public void onPermissionResult(PermissionRequestingActivity.PermissionResult requestResult)
            {
                if (Tracing.isClassEnabled(41))
                    Tracing.TRACE(41, 4, "onPermissionResult (requestResult: " + requestResult + ") called back");
                // success starts true and is cleared by a refusal, a failed compression or an
                // unreadable file; after the last two the mail is still started.
                boolean success = true;
                switch (requestResult)
                {
                    case GrantedNewly:
                    case GrantedBefore:
                    {
                        // The progress view covers the compression and intent step and is hidden
                        // after the switch, whatever the outcome.
                        ActivityView.show("... and forwarding to Mail");

                        // ACTION_SEND_MULTIPLE is used even for zero or one attachment, because
                        // EXTRA_STREAM is always given as a list here.
                        Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                        mailIntent.setType("message/rfc822");

                        // Add the recipient, falling back to the user's own address
                        String recipientEmail = email;
                        // A null or empty recipient falls back to the user's stored address; if
                        // that is empty too, no EXTRA_EMAIL is set.
                        if (recipientEmail == null || recipientEmail.length() == 0) recipientEmail = UserManager.getUserEMail();
                        if (recipientEmail != null && recipientEmail.length() > 0)
                            mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{recipientEmail});

                        // Subject and body including the system information
                        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        // The body is placed directly before the system report, which begins with
                        // its own newline; a null body sends the report alone.
                        mailIntent.putExtra(Intent.EXTRA_TEXT, mail_body != null ? (mail_body + ExportMailer.getSystemInfo(activity)) : ExportMailer.getSystemInfo(activity));
                        mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        ArrayList<Uri> attachments = new ArrayList<Uri>();
                        success = true;

                        if (fileAttachmentInfo != null)
                        {
                            // Reads the vector in triples, advancing the index three times per
                            // pass; a triple with any null entry is skipped whole.
                            for (int i = 0; i < fileAttachmentInfo.size(); )
                            {
                                String filename = (String) fileAttachmentInfo.get(i++);
                                String attachmentName = (String) fileAttachmentInfo.get(i++);
                                String attachmentType = (String) fileAttachmentInfo.get(i++);
                                if (filename == null || attachmentName == null || attachmentType == null)
                                {
                                    continue;
                                }

                                // The extension comes from the display name, dot included, for
                                // example ".hlptrl".
                                String filenameExt = attachmentName.substring(attachmentName.lastIndexOf('.'));
                                // Files larger than 1 MiB (1048576 bytes) are compressed. A
                                // missing file has length 0 and is left as it is.
                                int addCompression = new File(filename).length() > 1024 * 1024 ? 1 : 0;

                                // The user may force compression of the LapTimer file types
                                if (PoorMansPalmOS.PrefGetAppBooleanPreference("kForceLapTimerFiletypeCompression") &&
                                        (filenameExt.equals(".hlptrl") || filenameExt.equals(".hpoil") || filenameExt.equals(".hvehl")))
                                    addCompression = 1;

                                // In case the file already contains the compression, omit recompression
                                if (filenameExt.equals(".zip") || filenameExt.equals(".gz") || attachmentType.equals("application/zip"))
                                    addCompression = 0;

                                // The size rule, the forced-compression preference for the three
                                // lap file types and the already-compressed exclusion apply in
                                // that order. So a forced .hlptrl is compressed even under 1 MiB,
                                // while a large .zip never is.
                                if (addCompression != 0)
                                {
                                    // By default .gz is added to the extension, so a.vbo becomes
                                    // a.vbo.gz. The lap, POI and vehicle types switch to their own
                                    // compressed extensions, and KML becomes .kmz through the zip
                                    // helper instead of gzip.
                                    String gzExt = filenameExt + ".gz";
                                    boolean compress = true;
                                    if (filenameExt.equals(".hlptrl"))
                                    {
                                        gzExt = ".hlptrz";
                                    }
                                    else if (filenameExt.equals(".hpoil"))
                                    {
                                        gzExt = ".hpoiz";
                                    }
                                    else if (filenameExt.equals(".hvehl"))
                                    {
                                        gzExt = ".hvehz";
                                    }
                                    else if (filenameExt.equals(".kml"))
                                    {
                                        gzExt = ".kmz";
                                        compress = false;
                                    }

                                    // gzip the file
                                    if (compress)
                                    {
                                        // Filename points to the actual file
                                        try
                                        {
                                            // The compressed file sits next to the original with
                                            // the extension replaced, so /tmp/x.hlptrl becomes
                                            // /tmp/x.hlptrz; the original stays in place.
                                            String zipName = filename.substring(0, filename.lastIndexOf('.')) + gzExt;
                                            BufferedInputStream in = new BufferedInputStream(new FileInputStream(filename));
                                            FileOutputStream dest = null;
                                            GZIPOutputStream out = null;
                                            try
                                            {
                                                dest = new FileOutputStream(zipName);
                                                out = new GZIPOutputStream(new BufferedOutputStream(dest));

                                                // Copies in 256-byte blocks until read returns end
                                                // of stream.
                                                byte data[] = new byte[256];
                                                int count = in.read(data);

                                                while (count > 0)
                                                {
                                                    out.write(data, 0, count);
                                                    count = in.read(data);
                                                }
                                            }
                                            finally
                                            {
                                                // Closes the input first, then the gzip stream,
                                                // which also closes the file stream beneath it. The
                                                // file stream is closed directly only when the gzip
                                                // stream was never built.
                                                try
                                                {
                                                    in.close();
                                                }
                                                finally
                                                {
                                                    if (out != null) out.close();
                                                    else if (dest != null) dest.close();
                                                }
                                            }

                                            // Adapt real file name and reported file name for the attachment
                                            String zippedName = attachmentName.substring(0, attachmentName.lastIndexOf('.')) + gzExt;
                                            // Path and name are switched only after the streams
                                            // are closed. On IOException both still point at the
                                            // uncompressed original, which is then attached while
                                            // success is set false.
                                            attachmentName = zippedName;
                                            filename = zipName;
                                        }
                                        catch (IOException e)
                                        {
                                            e.printStackTrace();
                                            success = false;
                                        }
                                    }
                                    else
                                    {
                                        // Filename points to the actual file
                                        String zipName = GeoFileUtils.zipFile(filename, gzExt);

                                        // Adapt real file name for the attachment
                                        if (zipName != null)
                                        {
                                            String zippedName = zipName;
                                            if (zipName.lastIndexOf(File.separatorChar) >= 0)
                                                zippedName = zipName.substring(zipName.lastIndexOf(File.separatorChar) + 1);
                                            // Only the path used for the URI switches to the
                                            // zipped file. A null result from the zip helper keeps
                                            // the original KML attached and marks the mail as
                                            // failed.
                                            filename = zipName;
                                        }
                                        else
                                            success = false;
                                    }
                                }

                                // A readable file becomes a content URI, and a null URI is dropped
                                // silently. An unreadable file sets success false, but the loop
                                // and the mail go on.
                                File attch = new File(filename);
                                if (attch.canRead())
                                {

                                    Uri uri;
                                    uri = CachedFileProvider.uriForFile(filename, activity);
                                    if (uri != null)
                                    {
                                        attachments.add(uri);
                                    }
                                }
                                else
                                    success = false;
                            }
                        }
                        // EXTRA_STREAM and the read grant are added only when at least one URI was
                        // collected, so a mail without attachments carries neither.
                        if (attachments.size() > 0)
                        {
                            mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
                        }
                        try
                        {
                            if (Tracing.isClassEnabled(33))
                                Tracing.TRACE(33, 4, "starting activity with intent: " + mailIntent);
                            // The intent is started without a chooser, unlike in startMailIntent.
                            // A missing target is reported by a dialog and leaves success as it
                            // was.
                            activity.startActivity(mailIntent);
                        }
                        catch (final ActivityNotFoundException ex)
                        {
                            Dialog.show(6910);
                        }
                        catch (final ClassCastException e)
                        {
                            // Known issue with mailIntent.putExtra(Intent.EXTRA_TEXT, body)
                            Log.e("WARNING", "caught known issue with mailIntent.putExtra(Intent.EXTRA_TEXT, body)");
                            e.printStackTrace();
                        }
                    }
                    break;
                    case NotGranted:
                        // A refused permission sends nothing and reports false.
                        success = false;
                        break;
                    default:
                        break;
                }
                // The progress view is hidden before the callback runs.
                ActivityView.hide();
                if (callback != null)
                {
                    callback.onResult(success);
                }
            }
        });

    }

    /*
     * Mail zipped database files
     */
    public static boolean sendDatabaseBackup(String filterDbName, final PermissionRequestingActivity activity, final ResultCallback callback)
    {
        // Returns whether a zipped bundle was created, not whether mail was sent; the send
        // continues asynchronously and reports through the callback. filterDbName is passed
        // straight to the bundle builder.
        String dbListZipped = Databases.DmDesktopCreateZippedPDBs((filterDbName));
        if (dbListZipped != null)
        {
            Vector attachmentInfo = new Vector(6 * 3);
            String mailBody = "This is a zipped file including a complete set of database files.\n\n" +
                    "The file can be handled by Alex only and needs to be sent in case all other actions to restore or repair the database failed.\n" +
                    "I'm aware this mail will be ignored by Alex when sent without further explanation.\n\n" +
                    "Explanation:\n" +
                    "EXPLANATION WHAT THE PROBLEM IS AND OTHER CONTEXT INFORMATION\n\n" +
                    "Greetings NAME\n\n";

            File backupBundle = new File(dbListZipped);
            attachmentInfo.add(dbListZipped);
            // The recipient sees the bundle's own file name. The fixed body is localized and sent
            // to the support address.
            attachmentInfo.add(backupBundle.getName());
            attachmentInfo.add("application/zip");

            sendMailWithAttachments(attachmentInfo
                    , String.format(StringUtils.getFormattedResource(R.string.ls__s_Database), Defines.appName), StringUtils.LOCSTR(mailBody), "support@vendor.example", activity, callback);
            return true;
        }
        return false;
    }

    /*
     * Send Trace
     */
    public static void sendTraceLog(final PermissionRequestingActivity activity, final ResultCallback callback)
    {
        // A null trace path means nothing is sent and the callback is not invoked.
        String dbListZipped = Tracing.RequestTraceFile();
        if (dbListZipped != null)
        {
            Vector attachmentInfo = new Vector(6 * 3);

            attachmentInfo.add(dbListZipped);
            // The trace is attached under a fixed log name, whatever its name on disk. No body is
            // passed, so the mail carries only the system report.
            attachmentInfo.add("LapTimer.log");
            attachmentInfo.add("text/plain");

            sendMailWithAttachments(attachmentInfo
                    , String.format(StringUtils.getFormattedResource(R.string.ls__s_Trace_Log), Defines.appName), null, "support@vendor.example", activity, new ResultCallback()
            {
                @Override
                public void onResult(boolean success)
                {
                    // The caller hears the result first. The trace file is cleared only after a
                    // successful hand-off, so a refused permission keeps it for a later try.
                    if (callback != null)
                    {
                        callback.onResult(success);
                    }
                    if (success)
                    {
                        Tracing.ClearTraceFile();
                    }
                }
            });
        }
    }

    // Checks if there is a file tagged to be sent
    public static boolean sendPendingTrace(final PermissionRequestingActivity activity, final ResultCallback callback)
    {
        // Returns true once a send has been scheduled, before it runs; the actual outcome arrives
        // through the callback.
        boolean tryToSend = false;

        // Check if a stored Trace can be loaded at all and then - send it
        boolean traceSend = PoorMansPalmOS.PrefGetAppBooleanPreference("kTraceSend");
        // The request flag is read and cleared in one step, so a stored request triggers at most
        // one attempt even if that send fails.
        if (traceSend)
        {
            // Clear the trace send flag
            PoorMansPalmOS.PrefSetAppBooleanPreference("kTraceSend", false);
        }
        // A trace file is looked for when no trace filter is set or when a send was requested.
        if (!Tracing.isFilterSet() || traceSend)
        {
            if (Tracing.RequestTraceFile() != null)
            {
                ActivityView.show("Tracefile from former run found, preparing...");
                // The send is posted 3000 ms later on a Handler of the calling thread's looper
                // while the progress view shows; sendTraceLog then requests permission itself.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sendTraceLog(activity, callback);
                    }
                }, 3000);
                tryToSend = true;
            }
        }
        return tryToSend;
    }

    /**
     * Backs up all laps as the lap XML file only, with no map gadget and no track filter, by mail
     * and without a callback. The range 0 to count-1 makes exportLaps name the export "All"; with
     * zero laps the range is 0 to -1, whose size 0 also matches the count.
     */
    public static void sendBackupMail(final PermissionRequestingActivity activity)
    {
        String userReplyTo = UserManager.getUserEMail();
        if (userReplyTo == null || userReplyTo.length() == 0)
        {
            // Without a stored user address a dialog is shown first, and any selection goes on to
            // the export; with an address the export starts at once.
            Dialog.show(2701, Defines.appName, new Dialog.DialogResultListener()
            {
                @Override
                public void onSelection(int selection)
                {
                    ExportMailer.exportLaps(0, Globals.getLaps().getOverallNumLapTimes() - 1, 0xFF, ImportExport.flagBit2, null, activity, ExportChannel.ExportChannelMail, null);
                    // The backup is marked done right after exportLaps returns, which is before
                    // the permission answer and before the mail intent.
                    Databases.DmDesktopExternalBackupDone();
                }
            });
        }
        else
        {
            ExportMailer.exportLaps(0, Globals.getLaps().getOverallNumLapTimes() - 1, 0xFF, ImportExport.flagBit2, null, activity, ExportChannel.ExportChannelMail, null);
            Databases.DmDesktopExternalBackupDone();
        }
    }
}
