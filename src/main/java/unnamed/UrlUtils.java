/*
 * Pulls the scheme, authority, host, port, path, file name and query out of URL text by plain
 * string searching, not java.net.URL parsing, and builds local URLs that carry the multicam
 * prefix. Path and query results pass through decodeUrl, so they come back UTF-8 decoded.
 * File.separator is the path delimiter throughout. getVideoId chooses one of these extractions
 * depending on the kind of URL.
 */
package unnamed;

import android.util.Log;
import android.webkit.URLUtil;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class UrlUtils {

  public static boolean isLocalUrl(String url) {
    return (url != null) && url.startsWith(UrlConstants.multicamPrefix);
  }

  public static boolean isHttpUrl(String url) {
    // Only the "http:" prefix matches, so an "https:" URL returns false; the argument is not
    // null-checked here.
    return url.startsWith("http:");
  }

  public static boolean hasLocalSuffix(String url) {
    // True when the URL has the local prefix and its local path ends with the characters of
    // UrlConstants.gpChars.
    return isLocalUrl(url) && getLocalPath(url).endsWith(String.copyValueOf(UrlConstants.gpChars));
  }

  public static String getScheme(String url) {
    if (url != null) {
      int pos = url.indexOf(':');
      url = pos != -1 ? url.substring(0, pos) : null;
    }
    return url;
  }

  private static String getAuthority(String url) {

    if (url != null) {
      int pos = url.indexOf(':');
      if (pos != -1) {
        ++pos;
        if (url.substring(pos).startsWith("//")) {
          pos += 2;
        }
        url = url.substring(pos);
      }

      pos = url.indexOf(File.separator);
      if (pos != -1) {
        url = url.substring(0, pos);
      } else {
        pos = url.indexOf('?');
        if (pos != -1) {
          url = url.substring(0, pos);
        }
      }
      if (url.length() == 0) {
        url = null;
      }
    }
    return url;
  }

  public static String getHost(String url) {
    String host = getAuthority(url);
    if (host != null) {
      // The last colon splits off the port, so "host:8080" gives "host".
      int pos = host.lastIndexOf(':');
      if (pos != -1) {
        host = host.substring(0, pos);
      }
    }
    return host;
  }

  public static int getPort(String url) {
    int port = -1;
    String authority = getAuthority(url);
    if (authority != null) {
      // "host:8080" gives 8080; a missing port gives -1, and a non-numeric one is logged and also
      // gives -1.
      int pos = authority.lastIndexOf(':');
      if (pos != -1) {
        ++pos;
        String sport = authority.substring(pos);
        try {
          port = Integer.valueOf(sport);
        } catch (NumberFormatException e) {
          Log.w("WARNING", "unexpected port spcification in url " + url);
        }
      }
    }
    return port;
  }

  public static String decodeUrl(String url) {
    if (url != null) {
      try {
        // On malformed escapes the decoder throws, and the undecoded text is returned unchanged.
        url = URLDecoder.decode(url, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      } catch (NullPointerException | IllegalArgumentException e) {
        e.printStackTrace();
      }
    }
    return url;
  }

  public static String getPath(String url) {
    if (url != null) {
      int pos = url.indexOf(':');
      if (pos != -1) {
        ++pos;
        if (url.substring(pos).startsWith("//")) {
          pos += 2;
        }
        url = url.substring(pos);
      }
      if (!url.startsWith(File.separator)) {
        pos = url.indexOf(File.separator);
        if (pos != -1) {
          url = url.substring(pos);
        }
      }
      url = decodeUrl(url);
    }
    return url;
  }

  public static String getFileName(String url) {
    String name = getPath(url);
    if (name != null) {
      int pos = name.lastIndexOf(File.separator);
      if (pos != -1) {
        name = name.substring(pos + File.separator.length());
      }
    }
    return name;
  }

  public static String getQuery(String url) {
    String query = null;
    if (url != null) {
      // The query is everything after the last '?', decoded; with no '?' this returns null.
      int pos = url.lastIndexOf('?');
      if (pos != -1) {
        query = url.substring(pos + 1);
      }
    }
    return decodeUrl(query);
  }

  public static String getLocalPath(String url) {
    String path = null;
    if (url != null) {
      if (!isLocalUrl(url)) {
        return null;
      }
      path = getPath(url);
      // All leading separators are stripped, so the local path is relative: "//x" gives "x".
      while (path.startsWith(File.separator)) {
        path = path.substring(File.separator.length());
      }
    }
    return path;
  }

  public static String buildLocalRootUrl(String repoPath) {
    return UrlConstants.multicamPrefix + UrlConstants.cloudScheme + "/" + repoPath;
  }

  public static String buildLocalUrl(String remoteUrl, String repoPath) {
    // The remote URL's relative local path is appended straight after repoPath, so repoPath must
    // end with any separator it needs.
    return UrlConstants.multicamPrefix + repoPath + getLocalPath(remoteUrl);
  }

  public static String getLastSegment(String url) {
    String segment = getPath(url);
    if (segment != null) {
      int lastIndexOfSeparator = segment.lastIndexOf(File.separator);
      if (lastIndexOfSeparator >= 0) {
        segment = segment.substring(lastIndexOfSeparator + File.separator.length());
      }
    }
    return segment;
  }

  public static String getVideoId(String url) {
    // The localized unknown text is returned when no rule below yields an id.
    String id = StringUtils.LOCSTR(R.string.ls_Unknown);
    // Rules are tried in order: file URL, http, local prefix, then an "id=" query parameter, e.g.
    // "x:y?a=1&id=42" gives "42".
    if (URLUtil.isFileUrl(url.toString())) {
      id = getLastSegment(url);
    } else if (isHttpUrl(url)) {
      id = getPath(url);
      if (id.startsWith("/videos/")) {
        // Drops the eight characters of "/videos/", so "/videos/123" gives "123".
        id = id.substring(8);
      }
    } else if (isLocalUrl(url)) {
      id = getLastSegment(url);
    } else {
      String query = getQuery(url);
      if (query != null) {
        for (String part : query.split("&")) {
          if (part.startsWith("id=")) {
            id = part.substring(3);
            break;
          }
        }
      }
    }
    return id;
  }

  public static URL toUrl(String urlString) {
    URL url = null;
    try {
      url = new URL(urlString);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    return url;
  }

}
