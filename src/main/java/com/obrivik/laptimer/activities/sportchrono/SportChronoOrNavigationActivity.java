/*
 * Routing activity whose constructor only logs an error when Defines.allowsLapRecording is false,
 * adding nothing else.
 */
package com.obrivik.laptimer.activities.sportchrono;

import android.util.Log;

import com.obrivik.gpslibrary.Defines;

public class SportChronoOrNavigationActivity extends RoutingActivity
{
    public SportChronoOrNavigationActivity() {
        if (!Defines.allowsLapRecording) {
            Log.e("ERROR", "Inconsistency between USEWAYPOINTS and SportChronoOrNavigationActivity implementation");
        }
    }
}
