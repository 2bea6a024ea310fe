/*
 * Shows the racing fan page and supplies a tile caption with its like count, fetched once in the
 * background from the Graph API and cached in a static field.
 */
package com.obrivik.laptimer.activities.web;

import android.content.Context;
import android.os.Bundle;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.tripmaster.R;

import java.util.Locale;

import org.json.JSONObject;

import unnamed.JsonFetcher;

public class FacebookActivity extends WebActivity {

    /**
     * Page name picked by Defines.lapMode; mode 2 selects the moto page, any other value the
     * racing page.
     */
    private static final String facebookPage = Defines.lapMode == 2 ? "examplemotopage" : "ExampleRacingPage";

    /**
     * -1 until the first call; 0 while the fetch runs or after it gave nothing. Shared by every
     * caller.
     */
    static int likeCount = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configure(true, R.menu.activity_web, R.id.facebook_view);
    }

    @Override
    protected String getUrl() {
        return "https://www.facebook.com/" + facebookPage;
    }

    public static String tileDescriptionForView(String title, final Context context) {
        if(likeCount < 0) {
            // Set before the thread starts so calls made while the request runs do not launch a
            // second fetch; nothing resets it, so a failed fetch is not retried.
            likeCount = 0;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject = JsonFetcher.fetchJson(
                            "https://graph.facebook.com/"+facebookPage+"?fields=fan_count&access_token=YOUR_APP_ID%7CYOUR_APP_SECRET");

                    if (jsonObject != null) {
                        // optInt yields 0 when fan_count is missing, which keeps the caption null.
                        likeCount = jsonObject.optInt("fan_count");
                        GPSNotificationCenter.sharedNotificationCenter().postNotifications(1099511627776L);
                    }
                }
            }).start();
        }
        if(likeCount > 0) {
            return String.format(Locale.getDefault(), StringUtils.localizeAndFormat("%d Likes"), likeCount);
        }
        // Null on the first call and whenever no positive count has arrived.
        return null;
    }
}
