package com.obrivik.gpslibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.activities.GPSLibraryApplication;
import com.obrivik.tripmaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native Preferences and UserManager keep what the app sets across a restart of the library. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void settingsComeBackAfterARestartOfTheLibrary() {
        GPSLibraryApplication app = GPSLibraryApplication.getInstance();
        app.applyContexts(app);
        // the settings' defaults first, as the app's start sets them (a Wi-Fi sensor reads its network type there)
        PreferenceManager.setDefaultValues(app, R.xml.settings_root, true);
        app.initializeLibrary();
        Preferences prefs = Globals.getPrefs();
        prefs.load();
        int polar = (prefs.polarCoordinate + 1) % 3;
        prefs.setCurrentTags(5);
        prefs.setRegularitySpeed(800);
        prefs.changePolarCoordinateDisplayType();
        UserManager.setDriverID("ABC");
        assertEquals(5, prefs.currentTags);

        app.shutdownLibrary();
        app.initializeLibrary();
        prefs = Globals.getPrefs();
        prefs.load();
        assertEquals(5, prefs.currentTags);
        assertEquals(800, prefs.regularitySpeed);
        assertEquals(polar, prefs.polarCoordinate);
        assertEquals("ABC", UserManager.getDriverID());
        assertTrue(UserManager.isDriverIDSet());
        assertEquals(100, prefs.CONSTVALUE(20));
    }
}
