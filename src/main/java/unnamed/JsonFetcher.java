/*
 * Downloads a URL's body and parses it as a single JSON object. Returns null when nothing was read
 * or the text is not valid JSON.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFetcher {

    public static JSONObject fetchJson(final String urlString) {
        InputStream input = null;
        final StringBuilder builder = new StringBuilder();

        try {
            final URL url = new URL(urlString);
            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            try {
                try {
                    input = new BufferedInputStream(urlConnection.getInputStream());
                } catch (final IOException e) {
                    // A failed read is retried from the error stream only for HTTP 404, so a 404
                    // body that holds JSON still parses. Other failures leave input null.
                    if (urlConnection.getResponseCode() == 404) {
                        input = new BufferedInputStream(urlConnection.getErrorStream());
                    }
                }

                if (input != null) {
                    final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Line breaks are dropped while joining, so the text reaches the parser as
                        // a single line.
                        builder.append(line);
                    }
                }
            } finally {
                // Runs whether or not the read succeeded.
                urlConnection.disconnect();
            }
        } catch (final MalformedURLException e) {
            // URL is invalid
            e.printStackTrace();
        } catch (final IOException e) {
            // Couldn't read contents of URL
            e.printStackTrace();
        }

        final String jsonText = builder.toString();

        // Connection and read errors only print a stack trace and fall through to here, where an
        // empty builder returns null.
        if (jsonText != null && jsonText.length() > 0) {

            try {
                return new JSONObject(jsonText);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
