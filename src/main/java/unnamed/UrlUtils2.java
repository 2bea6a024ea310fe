/*
 * Static helpers that classify media URLs as file, http or local, turn files into URLs, map
 * asset-library and file URLs onto on-device video files, and build labels and status text for
 * display. Download state comes from the shared LapTimerMediaManager and is queried only for http
 * URLs. The upload and iCloud queries answer false or zero, so file URLs always get the status
 * "Local" and the SD card label. getStatusText checks state in a fixed order: downloaded, then
 * downloading with progress, then remote.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.tripmaster.R;

import java.io.File;
import java.util.Locale;

public class UrlUtils2 extends UrlUtils
{
    /**
     * A URL that has a local path yields null; any other URL is returned unchanged, and
     * hasAuthority tests exactly this.
     */
    public static String getAuthority(String url) {
        String localPath = getLocalPath(url);
        if (localPath != null) {
            Log.w("IMPLMISSING", "URLUtils::urlResolvedAccessible () incomplete");
            url = null;
        }
        return url;
    }

    public static boolean hasAuthority(String url) {
        return getAuthority(url) != null;
    }

    /**
     * True for text with a scheme, such as "file:///sdcard/a.mp4".
     */
    public static boolean isUrl(String url) {
        return getScheme(url) != null;
    }

    /**
     * A file URL becomes its decoded path; anything else stays as it is.
     */
    public static String normalizePath(String path) {
        return hasFileScheme(path) ? getPath(path) : path;
    }

    public static String buildUrl(String multiCamId) {
        // Plain concatenation: the id is appended without any encoding.
        return UrlConstants.multicamPrefix + multiCamId;
    }

    /**
     * A remote video that is neither downloaded nor downloading can be loaded again.
     */
    public static boolean isReloadable(String url, Context context) {
        return isHttpUrl(url) && !isDownloaded(url, context) && !isDownloading(url, context);
    }

    /**
     * Checks run in order and the first match wins: file URLs, then http URLs (the satellite's
     * device name), then local URLs (split on whether the local path ends with the gpChars text),
     * and everything else is labelled as the camera roll.
     */
    public static String getSourceLabel(String url, Context context) {
        if (URLUtil.isFileUrl(url)) {
            if (isICloudUrl(url)) {
                return StringUtils.LOCSTR(R.string.ls_MultiCam_iCloud);
            }
            else return StringUtils.LOCSTR(R.string.ls_SD_Card);
        }
        if (isHttpUrl(url)) {
            return StringUtils.LOCSTR(MultiCamExternalSatellite.getInstance(context).getDeviceName());
        }
        if (isLocalUrl(url)) {
            if (getLocalPath(url).endsWith(String.copyValueOf(UrlConstants.gpChars))) {
                return StringUtils.LOCSTR(R.string.ls_External_Cam_Recordings);
            }
            return StringUtils.LOCSTR(R.string.ls_MultiCam_Recordings);
        }

        return StringUtils.LOCSTR(R.string.ls_Camera_Roll);
    }

    public static String fileToUrl(File file) {
        // The path comes from Uri.fromFile, so characters such as spaces are percent-encoded; for
        // example "/sdcard/a b.mp4" becomes "/sdcard/a%20b.mp4" after the prefix.
        return UrlConstants.filePrefix + Uri.fromFile(file).getEncodedPath();
    }

    public static String pathToUrl(String path) {
        return fileToUrl(new File(path));
    }

    public static String resolveLocalUrl(String url) {
        String sourceUrl = null;
        if (url != null) {
            if (url.startsWith(UrlConstants.assetsLibraryScheme)) {
                // Every occurrence of the assets-library scheme is replaced with "http", not just
                // the prefix.
                sourceUrl = url.replace(UrlConstants.assetsLibraryScheme, "http");
            } else {
                sourceUrl = url;
            }
        }

        // A null input stays null, and a non-file URL is returned with only the scheme rewrite
        // applied.
        if (sourceUrl != null) {
            if (URLUtil.isFileUrl(sourceUrl)) {
                // Only the last segment is kept: for a file URL ending in "a.mp4", each desktop
                // video directory is searched for a.mp4, and the first one where it exists wins.
                String name = getLastSegment(sourceUrl);
                String path = null;

                String[] paths = PoorMansPalmOS.DmDesktopVideosDirs();
                for (String dir : paths)
                {
                    File newFile = new File(dir, name);
                    if (newFile.exists()) {
                        path = fileToUrl(newFile);
                        break;
                    }
                }
                // With no match a URL is still returned, pointing into the first video directory
                // whether or not the file exists there.
                if (path==null)
                {
                    File newFile = new File(PoorMansPalmOS.getFirstVideoDir(), name);
                    path = fileToUrl(newFile);
                }
                return path;
            }
        }
        return sourceUrl;
    }

    /**
     * Logs a deep link that was forwarded to the home screen; DeepLinkActivity clears the intent
     * data so the link is not handled twice.
     */
    public static void markHandled(String url) {
        if (com.obrivik.gpslibrary.utility.Tracing.isClassEnabled(33))
            com.obrivik.gpslibrary.utility.Tracing.TRACE(33, 4, "handled url: " + url);
    }

    public static boolean hasFileScheme(String url) {
        // Case-sensitive prefix check; null gives false rather than an exception.
        return url != null && url.startsWith("file:");
    }

    public static boolean isICloudUrl(String url) {
        return false;
    }

    public static boolean isDownloaded(String url,Context context) {
        // Only http URLs reach the media manager; any other URL counts as neither downloaded nor,
        // in isDownloading, downloading.
        if (isHttpUrl(url)) {
            LapTimerMediaManager manager = LapTimerMediaManager.getInstance(context);
            return manager.isDownloadComplete(url);
        }
        return false;
    }

    public static boolean isUploaded(String url,Context context) {
        return false;
    }

    public static boolean isDownloading(String url,Context context) {
        if(isHttpUrl(url)) {
            return LapTimerMediaManager.getInstance(context).isDownloadInProgress(url);
        }
        return false;
    }

    public static boolean isUploading(String url,Context context) {
        return false;
    }

    public static float getDownloadProgress(String url,Context context) {
        // Returns the manager's value only while a download is in progress; finished, idle and
        // non-http URLs all give 0.
        if (isHttpUrl(url)) {
            if (isDownloading(url, context)) {
               return LapTimerMediaManager.getInstance(context).getDownloadProgress(url);
            }
            return 0;
        }
        return 0;
    }

    public static float getUploadProgress(String url,Context context) {
        return 0;
    }

    public static String normalizeUrl(String url) {
        return url;
    }

    public static boolean isTransferring(String url,Context context) {
        // isUploading always returns false, so the result equals isDownloading.
        return isUploading(url,context) || isDownloading(url,context);
    }

    public static String getStatusText(String url,Context context) {
        if (URLUtil.isFileUrl(url.toString())) {
            String loc = "Local";
            String uploadStatus = "Remote";
            String downloadStatus = "Download Started";
            if (!isICloudUrl(url)) return loc;
            if (isDownloaded(url,context)) downloadStatus = loc;
            else  if (isDownloading(url,context)) {
                // Progress is a fraction scaled by 100 for the formatted resource, so 0.42 shows
                // as 42; below 0.01 the text stays "Download Started".
                if (!(getDownloadProgress(url,context) < 0.01f))
                    downloadStatus = String.format(Locale.ENGLISH,StringUtils.getFormattedResource(R.string.ls_Downloading___0f__),getDownloadProgress(url,context) * 100);

            } else downloadStatus = null;
            if (!isUploaded(url,context)) {
                 if (isUploading(url,context)) {
                     if (getUploadProgress(url,context) < 0.05f)
                         uploadStatus = "Upload Started";
                     else
                         uploadStatus = String.format(Locale.ENGLISH,StringUtils.getFormattedResource(R.string.ls_Uploading___0f__),getUploadProgress(url,context) * 100);
                 } else uploadStatus = "Not Loaded";
            }
            String ret = null;
            if (downloadStatus != null) {
                ret = downloadStatus;
                if (uploadStatus != null) {
                    ret += " + " + uploadStatus;
                }
                return ret;
            } else {
                return uploadStatus;
            }
        } else {
            // For http URLs a finished download reports "Local" before progress is looked at, and
            // an in-progress download below 0.01 returns "Download Started".
            if (isHttpUrl(url)) {
                String remote = "Remote";
                String downloaded = "Local";
                String downloadStarted = "Download Started";
                if (isDownloaded(url,context)) return downloaded;
                if (isDownloading(url,context)) {
                    if (getDownloadProgress(url,context) < 0.01f)
                        return downloadStarted;
                    else
                        return String.format(Locale.ENGLISH,StringUtils.getFormattedResource(R.string.ls_Downloading___0f__),(getDownloadProgress(url,context) * 100));
                }
                return remote;
            } else {
                // Non-http URLs that are not local report "Local", while local ones fall through
                // to "Remote" below.
                if (!isLocalUrl(url)) {
                    return "Local";
                }
            }

        }
        return "Remote";
    }
}
