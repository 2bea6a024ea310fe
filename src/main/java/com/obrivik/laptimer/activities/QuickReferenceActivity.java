/*
 * Help screen whose buttons open a bundled quick reference page in the in-app web view. Other
 * buttons open a forum page, a social page and a quick-start video in an external viewer through
 * ACTION_VIEW intents.
 */
package com.obrivik.laptimer.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.obrivik.gpslibrary.activities.TopLevelActivity;
import com.obrivik.laptimer.activities.web.WebActivity;
import com.obrivik.tripmaster.R;

import java.util.Locale;

import unnamed.UrlUtils2;

public class QuickReferenceActivity extends TopLevelActivity
{
  // MARK: Activity overrides

  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate (savedInstanceState);

    setContentView (R.layout.activity_quickreference);
    configure (true, 0, R.id.help_view);
  }

  //===================================================================================================================
  // Actions
  //===================================================================================================================

  public void showQuickReference (View sender)
  {
    // English is the fallback; only the German, Spanish and French language codes pick their own
    // bundled page. For example, a fr_CA locale has language fr and loads fr.lproj/LapTimer.html.
    String  fileName = "en.lproj/LapTimer.html";
    Locale  locale   = Locale.getDefault ();

    if (locale.getLanguage ().equals ("de"))
    {
      fileName = "de.lproj/LapTimer.html";
    }
    else if (locale.getLanguage ().equals ("es"))
    {
      fileName = "es.lproj/LapTimer.html";
    }
    else if (locale.getLanguage ().equals ("fr"))
    {
      fileName = "fr.lproj/LapTimer.html";
    }

    Intent  theActivity = new Intent (QuickReferenceActivity.this, WebActivity.class);
  
    // The page is read from the app's assets, addressed through the /android_asset/ path and
    // turned into a URL for the web activity.
    theActivity.putExtra ("url", UrlUtils2.pathToUrl ("/android_asset/" + fileName));
    startActivity (theActivity);
  }

  public void showForum (View sender)
  {
    Uri      uri    = Uri.parse("http://forum.racing-app.example");
    // The address is handed to whichever installed app handles ACTION_VIEW for it.
    Intent   intent = new Intent (Intent.ACTION_VIEW, uri);

    startActivity (intent);
  }

  public void showFacebook (View sender)
  {
    Uri      uri    = Uri.parse("http://www.facebook.com/ExampleRacingApp");
    Intent   intent = new Intent (Intent.ACTION_VIEW, uri);

    startActivity(intent);
  }

  public void showQuickStartVideo (View sender)
  {
    Uri      uri    = Uri.parse ("http://www.youtube.com/watch?v=VIDEO_ID&feature=youtu.be");
    Intent   intent = new Intent (Intent.ACTION_VIEW, uri);

    startActivity (intent);
  }

  // MARK: Banner image

  @Override
  public int getBannerResId ()
  {
    return R.drawable.harrysgpssuitebanner_landscape;
  }
}
