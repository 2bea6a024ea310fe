/*
 * Opens the challenge classification page in the shared web screen, with this device's identifier
 * and language in the query.
 */
package com.obrivik.laptimer.activities.web;

import android.os.Bundle;

import com.obrivik.tripmaster.R;

import java.util.Locale;

import unnamed.ChallengeHashing;

public class ClassificationActivity extends WebActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configure(true, R.menu.activity_web, R.id.classification_view);
    }

    @Override
    protected String getUrl() {
        String lang = Locale.getDefault().getLanguage();
        // Locale.ENGLISH keeps the %d digits ASCII whatever the device locale; e.g. id 42 and
        // language "fr" give baseUrl?SUDID=42&LANG=fr&P=Challenge.
        return String.format(Locale.ENGLISH, "%s?SUDID=%d&LANG=%s&P=Challenge", baseUrl, ChallengeHashing.getDeviceId(this), lang);
    }
}
