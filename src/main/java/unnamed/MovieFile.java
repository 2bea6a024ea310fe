/*
 * Builds a timestamped .mp4 path in the first video directory and hands out a temporary
 * ".writing.mp4" variant of it while the movie is being recorded. Callers construct or create an
 * instance, write to getWritingPath, then call either finish or rollback. finish renames the
 * temporary file to the final name and asks the media scanner to index it. rollback deletes the
 * temporary file and clears the path. The writing flag and path are the shared state that decides
 * which name getWritingPath returns. Static helpers remove leftover temporary files and keep the
 * device gallery in step with additions and deletions.
 */
package unnamed;

import androidx.core.content.ContextCompat;
import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.Locale;

public class MovieFile
{
  /**
   * True from construction until finish; while set, the file on disk carries the ".writing.mp4"
   * name.
   */
  boolean writing;
  /**
   * Final file path; null after a rollback, which makes a later finish skip the rename.
   */
  private String path;

  public MovieFile(String qualifier)
  {
    String videoDirectory = PoorMansPalmOS.getFirstVideoDir();

    Calendar now = Calendar.getInstance();

    String completeAppName = Defines.appName;

    String prefix = "";

    // Keeps only letters and digits of the app name, so "Road-Log 3" yields the prefix "RoadLog3".
    for (int i = 0; i < completeAppName.length(); i++)
    {
      int c = completeAppName.charAt(i);
      if (Character.isLetter(c) || Character.isDigit(c))
        prefix = prefix + (char) c;
    }

    writing = true;
    // Calendar.MONTH is zero-based, hence the +1. The English locale keeps the digits ASCII. The
    // name ends in YYYYMMDD-HHMMSS, so two files made in the same second with the same qualifier
    // get the same path.
    path = videoDirectory + String.format(Locale.ENGLISH, "/%s%s-%04d%02d%02d-%02d%02d%02d.mp4", prefix, qualifier, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
  }

  /**
   * Removes every ".writing.mp4" file left in the video directory, for example from a recording
   * that never reached finish or rollback.
   */
  public static void deleteStaleWritingFiles()
  {
    File videos = new File(PoorMansPalmOS.getFirstVideoDir());

    File[] writingFiles = videos.listFiles(new FilenameFilter()
                                           {
                                             @Override
                                             public boolean accept(File dir, String filename)
                                             {
                                               return filename.endsWith(".writing.mp4");
                                             }
                                           }

    );

    // listFiles returns null when the directory cannot be listed, so nothing is deleted then.
    if (writingFiles != null)
    {
      for (File file : writingFiles)
      {
        if (Tracing.isClassEnabled(9))
          Tracing.TRACE(9, 0, "deleting " + file.getPath());

        file.delete();
      }
    }
  }

  /**
   * While writing, "…-120000.mp4" becomes "…-120000.writing.mp4"; after finish the final path is
   * returned.
   */
  public String getWritingPath()
  {
    if (writing)
      return path.replace(".mp4", ".writing.mp4");
    else
      return path;
  }

  static MovieFile create(String qualifier)
  {
    if (Tracing.isClassEnabled(9))
      Tracing.TRACE(9, 0, "call to MovieFile::movieFileWithQualifier (.)");

    MovieFile result = new MovieFile(qualifier);

    if (Tracing.isClassEnabled(9))
      Tracing.TRACE(9, 1, "MovieFile::movieFileWithQualifier " + "() returns " + result.path);

    return result;
  }

  public void rollback()
  {
    if (Tracing.isClassEnabled(9))
      Tracing.TRACE(9, 0, "call to MovieFile::rollback ()");

    if (path != null)
    {
      // Only an unfinished recording is deleted; a finished file is kept, and the path stays set.
      if (writing)
      {
        if (Tracing.isClassEnabled(9))
          Tracing.TRACE(9, 0, "deleting " + getWritingPath());
        new File(getWritingPath()).delete();

        path = null;
      }
    }

    if (Tracing.isClassEnabled(9))
      Tracing.TRACE(9, 1, "MovieFile::rollback () returns");
  }

  public static void notifyGalleryOnFileAddition(Context context, String fullFilename)
  {
    if (Tracing.isClassEnabled(9))
      Tracing.TRACE(9, 4, "notifyGalleryOnFileAddition (., fullFilename: " + fullFilename + ")");

    // This should cause the file to become visible...
    MediaScannerConnection.scanFile(context, new String[] {fullFilename}, null, null);
  }

  /**
   * Requires WRITE_EXTERNAL_STORAGE to delete the MediaStore row directly. Without it, the file is
   * rescanned instead, using the full path.
   */
  public static void notifyGalleryOnFileDeletion(Context context, String fullFilename)
  {
    if (Tracing.isClassEnabled(9))
      Tracing.TRACE(9, 0, "call to MovieFile::notifyGalleryOnFileDeletion (., fullFilename: " + fullFilename + ")");

    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
    {
      // Lists the gallery's videos when tracing is enabled
      if (Tracing.isClassEnabled(9))
      {
        String[] cols1 = {MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATA};

        Cursor cursor1 = context.getContentResolver().query(
                                                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cols1, null, null, null);

        cursor1.moveToFirst();

        while (!cursor1.isAfterLast())
        {
          String line = "video queried: ";

          for (int c = 0; c < cursor1.getColumnCount(); c++)
          {
            if (c == 0)
              line += cursor1.getString(c);
            else
              line += ", " + cursor1.getString(c);
          }

          if (Tracing.isClassEnabled(9))
            Tracing.TRACE(9, 4, line);

          cursor1.moveToNext();
        }

        cursor1.close();
      }

      String[] cols = {MediaStore.Files.FileColumns._ID};

      // MediaStore is matched on display name, so "/dir/a.mp4" is reduced to "a.mp4".
      if (fullFilename.lastIndexOf(File.separator) != -1)
      {
        fullFilename = fullFilename.substring(fullFilename.lastIndexOf(File.separator) + 1);
      }

      Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cols, MediaStore.Files.FileColumns.DISPLAY_NAME + "=?", new String[] {fullFilename}, null);

      if (cursor != null)
      {
        if (Tracing.isClassEnabled(9))
          Tracing.TRACE(9, 4, "found " + cursor.getCount() + " entries...");

        // Only the first row with a matching display name is removed.
        if (cursor.getCount() > 0)
        {
          cursor.moveToFirst();

          int _id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));

          cursor.close();

          try
          {
            Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, _id);

            int numberOfDeletedUris = context.getContentResolver().delete(uri, null, null);

            if (Tracing.isClassEnabled(9))
              Tracing.TRACE(9, 4, "deleted " + numberOfDeletedUris + " rows from gallery...");
          }
          catch (SecurityException e)
          {
            if (Tracing.isClassEnabled(9))
              Tracing.TRACEW(9, 4, "security exception when deleting " + fullFilename + " from gallery...");
          }
        }

        cursor.close();
      }
    }
    else
    {
      MediaScannerConnection.scanFile(context, new String[] {fullFilename}, null, null);
    }

    if (Tracing.isClassEnabled(9))
      Tracing.TRACE(9, 1, "MovieFile::notifyGalleryOnFileDeletion () returns");
  }

  /**
   * Must follow the writes to getWritingPath. The rename runs before the scan so the gallery
   * indexes the final name.
   */
  public void finish(Context context)
  {
    if (path != null)
    {
      if (writing)
      {
        new File(getWritingPath()).renameTo(new File(path));

        notifyGalleryOnFileAddition(context, path);
      }
    }

    // Cleared in every case, including after a rollback, so getWritingPath then returns the plain
    // path.
    writing = false;
  }
}
