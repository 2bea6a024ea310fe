/*
 * Pulls a Throwable from the "error" intent extra, hands it to ACRA's error reporter, and closes
 * the activity immediately without showing anything.
 */
package com.github.fendefen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.acra.ACRA;

public class NativeCrashACRAActivity extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        Intent i = getIntent();

        Throwable ex = (Throwable) i.getSerializableExtra( "error" );

        ACRA.getErrorReporter().handleException( ex, false );

        finish();
    }
    
    }
