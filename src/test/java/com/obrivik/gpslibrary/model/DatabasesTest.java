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

/** The record store: tables survive a restart of the library and come back from a local backup, as DatabasesActivity restores it. */
@RunWith(RobolectricTestRunner.class)
public class DatabasesTest {

    @Test
    public void tablesSurviveARestartAndComeBackFromABackup() {
        GPSLibraryApplication app = GPSLibraryApplication.getInstance();
        app.applyContexts(app);
        // the settings' defaults first, as the app's start sets them (a Wi-Fi sensor reads its network type there)
        PreferenceManager.setDefaultValues(app, R.xml.settings_root, true);
        app.initializeLibrary();
        int tracks = Globals.getLaps().getNumRealTracks();
        Globals.getLaps().addTrack("Backed up");
        assertTrue(Databases.DmDesktopCreateManualBackup());
        Globals.getLaps().addTrack("After the backup");

        app.shutdownLibrary();
        app.initializeLibrary();
        assertEquals(tracks + 2, Globals.getLaps().getNumRealTracks());

        DatabaseDescriptionType[] backups = Databases.sortedRecoveryDatabaseList();
        DatabaseDescriptionType manual = backups[backups.length - 1];
        assertEquals(2, manual.databaseType());
        app.shutdownLibrary();
        Databases.DmDesktopSaveDatabasesForBackup(4);
        assertTrue(Databases.DmDesktopRecoverDatabases(manual.name(), null));
        app.initializeLibrary();
        assertEquals(tracks + 1, Globals.getLaps().getNumRealTracks());
        for (DatabaseDescriptionType backup : backups)
            backup.releasePeer();
    }
}
