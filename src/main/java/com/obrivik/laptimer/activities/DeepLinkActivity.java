/*
 * Receives incoming link intents, hands in-app links to LapTimerTiledActivity and then finishes. A
 * URL ending with the emergency-startup path only sets the kEmergencyStartup preference and is
 * then treated as though no link had arrived. A web-style prefix is rewritten into the app scheme.
 * URLs with that scheme start the main activity, are marked handled and are delivered to it by
 * polling, while any other URI just starts it and finishes.
 */
package com.obrivik.laptimer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.utility.Tracing;

import unnamed.UrlUtils2;

public class DeepLinkActivity extends AppCompatActivity
{
    /**
     * Count of failed polls in openPathDelayed; it is reset to 0 before each new link.
     */
    private int launchRetries;

    public DeepLinkActivity()
    {
        Log.d("ACTIVITYCREATE", "created " + getClass().getSimpleName());
    }

    /**
     * Polls every 500 ms until LapTimerTiledActivity.getInstance returns an instance, then passes
     * the URL to runDeferredImport and finishes. Each miss increments launchRetries and
     * reschedules until the count exceeds 120, so the link is dropped after 122 polls, about 61
     * seconds.
     */
    private void openPathDelayed(final String urlPath)
    {
        if ( Tracing.isClassEnabled(33) ) Tracing.TRACE( 33, 0, "call to DeepLinkActivity::openPathDelayed (.)" );

        if ( Tracing.isClassEnabled(33) ) Tracing.TRACE( 33, 4, "starting open delayed..." );

        // The no-argument Handler binds to the calling thread's looper, here the main thread via
        // onCreate, so the polls and the import run there.
        final Handler h = new Handler ();
        h.postDelayed(new Runnable ()
        {
            @Override
            public void run ()
            {
                LapTimerTiledActivity laptimer = LapTimerTiledActivity.getInstance ();
                if ( laptimer != null )
                {
                    if ( Tracing.isClassEnabled(33) ) Tracing.TRACE( 33, 4, "LapTimer activity ready, opening file...");
                    laptimer.runDeferredImport ( urlPath );

                    DeepLinkActivity.this.finish ();
                }
                else
                {
                    if (launchRetries > 120)
                    {
                        if ( Tracing.isClassEnabled(33) ) Tracing.TRACE( 33, 4, "LapTimer activity not ready, finishing deferred open file.");
                        DeepLinkActivity.this.finish ();
                    }
                    else
                    {
                        if ( Tracing.isClassEnabled(33) ) Tracing.TRACE( 33, 4, "LapTimer activity not ready, further deferring open file..." );

                        launchRetries++;
                        DeepLinkActivity.this.openPathDelayed ( urlPath );
                    }
                }
            }
        }, 500L);

        if ( Tracing.isClassEnabled(33) ) Tracing.TRACE( 33, 1, "DeepLinkActivity::openPathDelayed () returns" );
    }
    
	@Override
	public void onCreate ( Bundle savedInstanceState )
    {
		if ( Tracing.isClassEnabled(33) ) Tracing.TRACE( 33, 0, "call to DeepLinkActivity::onCreate (.)" );

        Intent intent = getIntent();
		Uri data = intent.getData();

		if (data != null)
        {
			String url = data.toString ();

            // check if startup has been forced
			if ( url.endsWith(Defines.deepLinkHost + "/emergencystartup") )
			{
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

				prefsEditor.putBoolean("kEmergencyStartup", true);
				prefsEditor.apply ();

				data = null;
				intent.setData(data);

                if ( Tracing.isClassEnabled(33) ) Tracing.TRACE( 33, 4, "set LapTimer for emergency startup" );
			}
		}

		super.onCreate ( savedInstanceState );

		// internal deep link
		if ( data != null )
        {
            String url = data.toString();
            if (Tracing.isClassEnabled(33))
                Tracing.TRACE(33, 4, "url: " + url);

            String nonStandardPrefix = "http://app.example/" + Defines.deepLinkHost + "/";
            if (Tracing.isClassEnabled(33))
                Tracing.TRACE(33, 4, "nonStandardPrefix: " + nonStandardPrefix);

            // Example: the prefix followed by "open/x" becomes deepLinkHost + "://open/x", so both
            // forms reach the scheme check in the same shape.
            if ( url.startsWith ( nonStandardPrefix ) )
                url = Defines.deepLinkHost + "://" + url.substring ( nonStandardPrefix.length() );

            if (Tracing.isClassEnabled(33))
                Tracing.TRACE(33, 4, "normalized url: " + url);

            String scheme = UrlUtils2.getScheme(url);

            if ( Tracing.isClassEnabled(33) )
                Tracing.TRACE( 33, 4, "onCreate called with data scheme '" + scheme + "'");

            if ( scheme.equals ( Defines.deepLinkHost ) )
            {
                Intent mainActivity = new Intent( this, LapTimerTiledActivity.class );
                // FLAG_ACTIVITY_CLEAR_TOP reuses a main activity already in the task and closes
                // the activities above it, instead of stacking another copy.
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainActivity);

                UrlUtils2.markHandled ( url );

                // This activity stays open in this branch; openPathDelayed finishes it once the
                // URL is delivered or the retries run out.
                launchRetries = 0;
                openPathDelayed (url);
            }
            else
            {
                startActivity(new Intent( this, LapTimerTiledActivity.class ));
                finish();
            }

            // The URI is cleared from the intent, so later getIntent().getData() calls here see no
            // link.
            intent.setData(null);
        }
        else
        {
            startActivity(new Intent( this, LapTimerTiledActivity.class ));
            finish();
        }

		if ( Tracing.isClassEnabled(33) ) Tracing.TRACE( 33, 1, "DeepLinkActivity::onCreate () returns" );
	}
}
