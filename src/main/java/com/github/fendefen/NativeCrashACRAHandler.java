/*
 * Turns a crash log string into a CrashThrowable and passes it as the "error" extra to
 * NativeCrashACRAActivity, which reports it through ACRA. Nothing is sent while ClientServer
 * reports offline mode; in that case only an error line is logged. The static initializer loads
 * the native library when the class is first initialized.
 */
package com.github.fendefen;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.GPSLibrary;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.ClientServer;

import unnamed.CrashThrowable;

public class NativeCrashACRAHandler
{

	Context context;

	public NativeCrashACRAHandler()
	{

	}
	
	private void makeCrashReport(String crashLog) {
		
		// Without a context no Intent can be built, so the report is silently dropped.
		if ( context != null)
		{
			Globals.getClientServer();
			if ( ClientServer.isOffline() == false )
			{
			    final CrashThrowable ex = new CrashThrowable(crashLog);
				Intent i = new Intent( context, NativeCrashACRAActivity.class );
			    // Required because the context may not be an Activity, and starting an activity
			    // from a non-Activity context needs a new task.
			    i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			    i.putExtra( "error", ex );
			    context.startActivity( i ); 
			}
			else
			{
				Log.e( Defines.LOG_TAG, "crash report not sent (user set networking mode to 'offline'");
			}
		}
	}
	
	static {
		GPSLibrary.loadLibrary();
	}
	
}
