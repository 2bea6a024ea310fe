package com.obrivik.laptimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.ClientServer;
import com.obrivik.gpslibrary.model.ClientServerTest;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.server.AppServerStandIn;
import com.obrivik.tripmaster.R;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ChallengeHashing;

/** A lap submitted as a challenge is listed on its track by the server and loads back by its code. */
@RunWith(RobolectricTestRunner.class)
public class SubmitChallengeTest {

    @Test
    public void submittedChallengeIsListedAndLoadsByItsCode() throws Exception {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        AppServerStandIn server = ClientServerTest.startStandIn();
        Laps laps = Globals.getLaps();
        int lap = laps.getOverallNumLapTimes();
        try {
            LapListTest.importLaps(1);
            int track = laps.addTrack("Test Ring");
            laps.registerTrack(1077, 0, null, null, 0L, track, 0);
            laps.changeTrackForSessionOrTrackday(lap, track, null);

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmitChallengeActivity.class).putExtra("lapIndex", lap);
            SubmitChallengeActivity submit = Robolectric.buildActivity(SubmitChallengeActivity.class, intent).setup().get();
            ((EditText) submit.findViewById(R.id.fullnameTextField)).setText("Max Mustermann");
            submit.findViewById(R.id.submitButton).performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE }) {
                Button button = ((AlertDialog) confirm).getButton(which);
                if (button != null && "Submit".contentEquals(button.getText()))
                    button.performClick();
            }

            ClientServer clientServer = Globals.getClientServer();
            ClientServerTest.waitFor(() -> PoorMansPalmOS.PrefGetAppStringPreference("kCertifiedUDID") != null && clientServer.numQueuedMessages() == 0);
            List<String> rows = new ArrayList<>();
            long[] code = new long[1];
            clientServer.requestChallenges(new int[] { 1077, 0 }, (tag, trackID, rank, lapTime, owner, challengeCode, isPrivate, ownerName, trackName) -> {
                rows.add(tag + ":" + trackID + ":" + rank + ":" + lapTime + ":" + (owner == ChallengeHashing.getOwnerCode(submit)) + ":" + isPrivate + ":" + ownerName + ":" + trackName);
                if (tag == 1)
                    code[0] = challengeCode;
            });
            ClientServerTest.waitFor(() -> rows.size() == 3);
            assertEquals("1:1077:1:" + laps.getLapTime(lap).lapTime100 + ":true:false:Max Mustermann:Test Ring", rows.get(1));
            assertEquals("2:0:0:0:false:false:null:null", rows.get(2));

            List<String> files = new ArrayList<>();
            clientServer.loadChallenge(1077, code[0], (tag, fileName) -> files.add(tag + ":" + fileName));
            ClientServerTest.waitFor(() -> files.size() == 1);
            assertTrue(files.get(0), files.get(0).startsWith("2:"));
            try (GZIPInputStream lapFile = new GZIPInputStream(new FileInputStream(files.get(0).substring(2)))) {
                assertTrue(new String(lapFile.readAllBytes(), "UTF-8").contains("track=\"Test Ring\""));
            }
            clientServer.loadChallenge(1077, code[0] + 1, (tag, fileName) -> files.add(tag + ":" + fileName));
            ClientServerTest.waitFor(() -> files.size() == 2);
            assertEquals("3:null", files.get(1));
        } finally {
            server.stop();
            laps.deleteLapTime(lap, null);
        }
    }
}
