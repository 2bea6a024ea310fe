/*
 * Downloads the resource at a URL into a local asset file on a background AsyncTask and reports
 * the saved path, or null on any failure, through the optional callback. A null URL skips the
 * download and reports null at once. When a tag postfix is given, a progress message is shown
 * before the task starts, and it is hidden once the task finishes.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class Downloader {

  public interface DownloadCallback {
    void onDownloaded(String path);
  }

  public void startDownload(final URL url, String tag_postfix, final DownloadCallback callback) {
    if (url == null) {
      if (callback != null) {
        callback.onDownloaded(null);
      }
      return;
    }
    if (tag_postfix != null) {
      String text = "Adding POI Set:\nDownloading from Net...";
      ActivityView.showDeferred(text, true);
    }
    new AsyncTask<Void, Integer, Boolean>() {
      String localPath;
      File file;

      @Override
      protected void onPreExecute() {
        // The local file name is the last segment of the URL path, so "/sets/poi.zip" saves as
        // "poi.zip"; an empty path or one that is only "/" gives no usable segment, so the fixed
        // fallback name is used.
        String[] parts = url.getPath().split("/");
        if (parts.length > 0 && parts[parts.length - 1].length() > 0) {
          localPath = AddOnsManager.getAssetPath(parts[parts.length - 1]);
        } else {
          localPath = AddOnsManager.getAssetPath("download.data");
        }
        file = new File(localPath);
        // Any earlier file at that path is removed first, so nothing old is left there even if
        // opening the URL fails.
        file.delete();
      }

      @Override
      protected Boolean doInBackground(Void... data) {
        boolean result = false;
        try (InputStream in = url.openStream();
             OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
          // Copies in 512-byte chunks until read returns -1 at end of stream.
          final int BUFFER_SIZE = 512;
          byte[] buffer = new byte[BUFFER_SIZE];
          for (int bytesRead = in.read(buffer, 0, buffer.length);
               bytesRead != -1;
               bytesRead = in.read(buffer, 0, buffer.length)) {
            out.write(buffer, 0, bytesRead);
          }
          out.close();
          if (in != null) {
            in.close();
          }
          // Success is set only after every byte is written and the buffered output is closed,
          // which flushes it; an IOException at any point leaves the result false.
          result = true;
        } catch (IOException e) {
          e.printStackTrace();
        }
        return result;
      }

      @Override
      protected void onPostExecute(Boolean result) {
        finish(result);
      }

      // Runs on the UI thread after the download and calls hide even when no message was shown
      // because the tag postfix was null.
      protected void finish(Boolean result) {
        ActivityView.hide();
        if (callback != null) {
          callback.onDownloaded(result ? localPath : null);
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
  }
}
