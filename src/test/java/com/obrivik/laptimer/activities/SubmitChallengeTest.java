/*
 * Runs one challenge round trip against the server that ClientServerTest starts. With location
 * permission and the Timer product bought, the test imports a track and registers it under id
 * 1077. Laps are recorded through TimerActivity and the complete one is submitted from its
 * details' menu. The track's challenges are then requested, and the submitted challenge is loaded
 * by the code they return. Laps and ClientServer come from Globals and outlive the test, so
 * finally stops the server and deletes the two laps used, and the @After method forgets the
 * purchase.
 */
package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.ClientServer;
import com.obrivik.gpslibrary.model.ClientServerTest;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.laptimer.activities.sportchrono.LiveScreensTest;
import com.obrivik.laptimer.activities.sportchrono.TimerActivity;
import com.obrivik.server.AppServerStandIn;
import com.obrivik.tripmaster.R;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.ChallengeHashing;

/** A lap timed through the Timer is submitted as a challenge from its details' menu, is listed on its track by the server and loads back by its code. */
@RunWith(RobolectricTestRunner.class)
public class SubmitChallengeTest {

    @After
    public void forgetPurchases() {
        // Clears the bought products, so the Timer purchase made here does not carry into other
        // tests.
        VideoLibraryTest.forgetPurchases();
    }

    @Test
    public void submittedChallengeIsListedAndLoadsByItsCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Bought before the taps on Race and Timer, which are expected to start TimerActivity.
        VideoLibraryTest.buyVideoAddOn(Defines.productTimer);
        LapTimerTiledActivity home = OnlineTest.home();
        AppServerStandIn server = ClientServerTest.startStandIn();
        Laps laps = Globals.getLaps();
        // The lap count before the test: the complete lap is read at this index and the stopped
        // one at lap + 1, and both are removed in finally.
        int lap = laps.getOverallNumLapTimes();
        try {
            int track = LiveScreensTest.importTrack();
            // Registering the imported track under 1077 ties it to the id that requestChallenges
            // and loadChallenge use below.
            laps.registerTrack(1077, 1, null, null, 0L, track, 0);
            laps.setCurrentTrack(track);
            OnlineTest.tap(home, "Race");
            OnlineTest.tap(home, "Timer");
            // Built from the intent that tapping the Timer tile started.
            TimerActivity timer = Robolectric.buildActivity(TimerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            LiveScreensTest.lap(40);
            LiveScreensTest.lap(10);
            // the next lap stopped by the Timer's Stop 5 s in: incomplete, its details offer no Challenge nor Hall of Fame
            timer.findViewById(R.id.stopButton).performClick();
            Intent stopped = new Intent(app, LapDetailsActivity.class).putExtra("lapIndex", lap + 1);
            Menu stoppedMenu = LapDetailsTest.menu(Robolectric.buildActivity(LapDetailsActivity.class, stopped).setup().get());
            assertEquals(3, laps.getLapTime(lap + 1).lapRecordingType);
            assertFalse(stoppedMenu.findItem(R.id.challenge_button).isVisible() || stoppedMenu.findItem(R.id.halloffame_button).isVisible());

            Intent intent = new Intent(app, LapDetailsActivity.class).putExtra("lapIndex", lap);
            LapDetailsActivity details = Robolectric.buildActivity(LapDetailsActivity.class, intent).setup().get();
            // Lets the details finish their posted work before the menu's item visibility is read.
            ShadowLooper.idleMainLooper();
            assertTrue(LapDetailsTest.menu(details).findItem(R.id.challenge_button).isVisible());
            // Clicking the item starts SubmitChallengeActivity; that start is taken next and
            // built.
            assertTrue(shadowOf(details).clickMenuItem(R.id.challenge_button));
            SubmitChallengeActivity submit = Robolectric.buildActivity(SubmitChallengeActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
            ((EditText) submit.findViewById(R.id.fullnameTextField)).setText("Max Mustermann");
            submit.findViewById(R.id.submitButton).performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            // The order of the confirm dialog's buttons is not assumed: each of the three slots is
            // checked for the label Submit.
            for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE }) {
                Button button = ((AlertDialog) confirm).getButton(which);
                if (button != null && "Submit".contentEquals(button.getText()))
                    button.performClick();
            }

            ClientServer clientServer = Globals.getClientServer();
            // The submission is taken as done once the kCertifiedUDID preference is set and no
            // message is left in the client's queue.
            ClientServerTest.waitFor(() -> PoorMansPalmOS.PrefGetAppStringPreference("kCertifiedUDID") != null && clientServer.numQueuedMessages() == 0);
            List<String> rows = new ArrayList<>();
            long[] code = new long[1];
            // Each answer row arrives through the callback with a tag. The owner is reduced to
            // whether it equals this device's owner code from ChallengeHashing. Tag 1 rows carry
            // the challenge code, kept in a one-element array so the lambda can write it.
            clientServer.requestChallenges(new int[] { 1077, 0 }, (tag, trackID, rank, lapTime, owner, challengeCode, isPrivate, ownerName, trackName) -> {
                rows.add(tag + ":" + trackID + ":" + rank + ":" + lapTime + ":" + (owner == ChallengeHashing.getOwnerCode(submit)) + ":" + isPrivate + ":" + ownerName + ":" + trackName);
                if (tag == 1)
                    code[0] = challengeCode;
            });
            // Three rows are expected, and row 0 is not checked. Row 1 is the challenge: track
            // 1077, rank 1, the submitted lap's lapTime100, this device as owner, not private, and
            // track Ring. Row 2 has tag 2 and all zeros and nulls.
            ClientServerTest.waitFor(() -> rows.size() == 3);
            assertEquals("1:1077:1:" + laps.getLapTime(lap).lapTime100 + ":true:false:Max Mustermann:Ring", rows.get(1));
            assertEquals("2:0:0:0:false:false:null:null", rows.get(2));

            List<String> files = new ArrayList<>();
            // The callback gets a tag and a file name; tag 2 carries the downloaded file's path,
            // so substring(2) strips the leading "2:".
            clientServer.loadChallenge(1077, code[0], (tag, fileName) -> files.add(tag + ":" + fileName));
            ClientServerTest.waitFor(() -> files.size() == 1);
            assertTrue(files.get(0), files.get(0).startsWith("2:"));
            // The loaded file is gzip; its UTF-8 text must name the track Ring.
            try (GZIPInputStream lapFile = new GZIPInputStream(new FileInputStream(files.get(0).substring(2)))) {
                assertTrue(new String(lapFile.readAllBytes(), "UTF-8").contains("track=\"Ring\""));
            }
            // A code one above the submitted one matches no challenge and is answered with tag 3
            // and a null file name.
            clientServer.loadChallenge(1077, code[0] + 1, (tag, fileName) -> files.add(tag + ":" + fileName));
            ClientServerTest.waitFor(() -> files.size() == 2);
            assertEquals("3:null", files.get(1));
        } finally {
            // Runs even when an assertion fails, so the server is stopped and the two laps are
            // removed either way.
            server.stop();
            laps.deleteLapTime(lap + 1, null);
            laps.deleteLapTime(lap, null);
        }
    }
}
