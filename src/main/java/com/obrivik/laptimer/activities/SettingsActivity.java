package com.obrivik.laptimer.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.tripmaster.R;

/**
 * The settings screen: the preference screen named by the "rootXmlId" extra (the credentials of
 * GroupMembershipFragment), R.xml.settings_root otherwise. The values land in the default
 * SharedPreferences, where PoorMansPalmOS reads them.
 */
public class SettingsActivity extends PreferenceActivity
{
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        addPreferencesFromResource (getIntent ().getIntExtra ("rootXmlId", R.xml.settings_root));
        // Each value is kept as it is edited, so leaving the screen reports an edit.
        setResult (RESULT_OK);
    }

    /** Leaving the screen makes its values current for the screens that read the prefs. */
    @Override
    protected void onPause ()
    {
        super.onPause ();
        Globals.getPrefs ().load ();
    }
}
