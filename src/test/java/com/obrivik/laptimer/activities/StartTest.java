/*
 * Checks the app's start path in one Robolectric test. The package's launch intent is resolved,
 * and the activity it names is built from it. The titles of that activity's tiles are gathered,
 * and the activity it starts next is built as About. Agreeing in About must finish only About and
 * leave the home activity running.
 */
package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.obrivik.gpslibrary.GPSLibraryApp;
import com.obrivik.laptimer.views.tiles.TileCell;
import com.obrivik.laptimer.views.tiles.TiledLayout;
import com.obrivik.tripmaster.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The start: the launcher activity shows the home tiles of Tiles.json, and About comes up over it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchShowsHomeTilesWithAboutOverThem() {
        Application app = RuntimeEnvironment.getApplication();
        // The application Robolectric creates must be the app's own LapTimerApplication class.
        assertTrue(app instanceof LapTimerApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher entry must resolve to the tiled home activity, not to About or another
        // screen.
        assertEquals(LapTimerTiledActivity.class.getName(), launch.getComponent().getClassName());

        LapTimerTiledActivity home = Robolectric.buildActivity(LapTimerTiledActivity.class, launch).setup().get();
        // Runs tasks posted during setup, so the tiles exist and About has been started before
        // either is read.
        ShadowLooper.idleMainLooper();

        TiledLayout tiles = (TiledLayout) home.findViewById(R.id.tiles);
        assertNotNull(tiles);
        // A set makes tile order and repeated titles irrelevant; cells without a titleLabel are
        // skipped below.
        Set<String> titles = new HashSet<String>();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            TileCell cell = tiles.getTileCell(i);
            TextView title = (TextView) cell.findViewById(R.id.titleLabel);
            if (title != null)
                titles.add(title.getText().toString());
        }
        // The message is the set of titles found, so a failure shows what was on screen.
        assertTrue(titles.toString(), titles.contains("Race") && titles.contains("Setup") && titles.contains("Help"));

        // The next started activity is the first start not yet taken, here the one the home
        // activity made after launch.
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        TextView expiration = (TextView) aboutActivity.findViewById(R.id.expirationLabel);
        // The label must equal GPSLibraryApp.expirationString() character for character.
        assertEquals(GPSLibraryApp.expirationString(), expiration.getText().toString());

        // agree takes a View like an onClick handler; null is passed because no button is
        // involved.
        aboutActivity.agree(null);
        assertTrue(aboutActivity.isFinishing());
        assertFalse(home.isFinishing());
    }
}
