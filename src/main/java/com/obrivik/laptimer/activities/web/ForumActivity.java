/*
 * Shows the forum in the web screen and supplies a tile caption with the forum's post count. The
 * first call to tileDescriptionForView starts a background thread that downloads a short
 * statistics text, takes the post count from it and caches it in a static field. Until that
 * succeeds, callers get null.
 */
package com.obrivik.laptimer.activities.web;

import android.content.Context;
import android.os.Bundle;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.tripmaster.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class ForumActivity extends WebActivity {
    /**
     * -1 until the first call; 0 while the download runs or after it failed.
     */
    private static int postCount = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configure(true, R.menu.activity_web, R.id.forum_view);
    }

    @Override
    protected String getUrl() {
        // Mode 2 opens one subforum instead of the forum index.
        if(Defines.lapMode == 2) {
            return "http://forum.example/viewforum.php?f=36";
        }
        else {
            return "http://forum.example";
        }
    }

    public static String tileDescriptionForView(String title, final Context context) {
        if(postCount < 0) {
            // Marked before the thread starts so repeated calls do not start more downloads;
            // nothing resets it, so a failure is not retried.
            postCount = 0;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    StringBuilder sb = new StringBuilder();
                    try {
                        URL url = new URL("http://forum.example/forum_stat.php");
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        try {
                            BufferedInputStream inputStream = null;
                            try {
                                inputStream = new BufferedInputStream(urlConnection.getInputStream());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (inputStream != null) {
                                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                                String line;
                                // Lines are joined without separators, so a reply spread over
                                // several lines is parsed as one run of text.
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }
                            }

                        } finally{
                            // Runs whether or not reading threw, releasing the connection.
                            urlConnection.disconnect();
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The statistics response is "a|b|posts"
                    String str = sb.toString();
                    if(str != null && str.length() > 0) {
                        // The bar is escaped because split takes a regex; split also drops
                        // trailing empty fields, so "12|340|" gives two parts and is ignored.
                        String[] strs =  str.split("\\|");
                        if( strs != null && strs.length == 3) {
                            try {
                                // E.g. "12|340|5678" sets 5678; a field such as " 5678" throws and
                                // leaves the count at 0.
                                postCount = Integer.valueOf(strs[2]);
                                GPSNotificationCenter.sharedNotificationCenter().postNotifications(1099511627776L);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }
        if(postCount > 0) {
            return String.format(Locale.getDefault(), StringUtils.localizeAndFormat("%d Posts"), postCount);
        }
        return null;
    }
}
