/*
 * Opens the community page of the challenge site, or its login tab when the intent asks for it,
 * passing the device identifier and language in the query.
 */
package com.obrivik.laptimer.activities.web;

import android.os.Bundle;

import com.obrivik.tripmaster.R;

import java.util.Locale;

import unnamed.ChallengeHashing;

public class ClubActivity extends WebActivity {

    /**
     * Sent as the P query value; stays "Communaute" unless the intent extra startWithLogin is
     * true.
     */
    private String tabName = "Communaute";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            boolean startWithLogin = extras.getBoolean("startWithLogin", false);
            if(startWithLogin)
                tabName = "Login";
        }

        configure(true, R.menu.activity_web, R.id.club_view);
    }

    @Override
    protected String getUrl() {
        String lang = Locale.getDefault().getLanguage();
        // Same query shape as the classification page, but P carries the chosen tab, e.g.
        // ...&LANG=fr&P=Login.
        return String.format(Locale.ENGLISH, "%s?SUDID=%d&LANG=%s&P=%s",
                baseUrl, ChallengeHashing.getDeviceId(this), lang, tabName);
    }
}
