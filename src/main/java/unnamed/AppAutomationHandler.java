/*
 * Carries out automation requests against the running main tiled activity, one at a time. The
 * static busy flag, taken and released through tryEnter, makes execute turn away a request while
 * another is in progress. Most actions finish inside execute, whose finally block releases the
 * flag. Loading a challenge may have to wait for Challenges to finish, and then the flag stays set
 * until onChallengesStatus sees a final status. The challenge code and track id are kept in fields
 * so that the later callback and applyChallengeEntries can match the right challenge.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.PositionSets;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.AddOnDetailsActivity;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;

import java.util.Map;
import java.util.Vector;

public class AppAutomationHandler {

    /**
     * Static, so one flag covers every handler instance.
     */
    static boolean busy;

    private int trackId;
    private long challengeCode;

    public enum ActionType {
        ActionGotoNamedView,
        ActionGotoAddOn,
        ActionSessionBestLap,
        ActionCurrentTrip,
        ActionTraceConsole,
        ActionTraceNone,
        ActionLoadChallenge,
        ActionJoinGroup
    }

    /**
     * With enter true, takes the flag and returns true, or returns false if it is already taken;
     * with enter false, clears it and returns true.
     */
    public static boolean tryEnter (boolean enter) {

        boolean okay = true;

        if (enter) {
            if (busy) {
                okay = false;
            } else {
                busy = true;
            }
        } else {
            busy = false;
        }

        return okay;
    }

    /**
     * Returns false when busy, in which case the request is dropped rather than queued, or when
     * the action could not be carried out; parameters maps upper-case keys to the values each
     * action needs.
     */
    public boolean execute (ActionType action, Map parameters) {
        boolean result = false;

        if (AppAutomationHandler.tryEnter(true)) {

            // Stays true unless the challenge case has to wait, so the finally block also releases
            // the flag when a case throws, e.g. on a missing GROUPID.
            boolean complete = true;
            final LapTimerTiledActivity activity = LapTimerTiledActivity.getInstance();

            try {
            switch (action) {

                case ActionGotoNamedView:

                    // Names must match exactly; any other name shows a debug alert and leaves
                    // result false.
                    String viewName = (String)parameters.get("VIEWNAME");

                    if (viewName == null) {
                        Log.e("ERROR", "VIEWNAME not set for ActionGotoNamedView!");
                    } else if (viewName.equals("GPS")) {
                        activity.openGps();
                        result = true;
                    } else if (viewName.equals("Acceleration")) {
                        activity.openAcceleration();
                        result = true;
                    } else if (viewName.equals("Lap List")) {
                        activity.openLapList();
                        result = true;
                    } else if (viewName.equals("Timer")) {
                        activity.openTimer();
                        result = true;
                    } else {
                        Dialog.showDebugAlert("ActionGotoNamedView app automation not available for " + viewName);
                    }

                    break;

                case ActionGotoAddOn:
                    Integer productId = (Integer) parameters.get("PRODUCTID");

                    if (productId == null) Log.e("ERROR", "PRODUCTID not set for ActionGotoAddOn!");

                    if (productId != null) {
                        AddOnsManager addOnsManager = AddOnsManager.getInstance(activity);
                        AddOnItem item = addOnsManager.findAddOn(productId, false);

                        // A product missing from the current list gets one more lookup after a
                        // synchronous reload in server-sync mode.
                        if (item == null) {
                            addOnsManager.reloadUsingParseMode(AddOnsManager.ParseMode.AddOnsParseSyncServer, activity.getApplicationContext());
                            item = addOnsManager.findAddOn(productId, false);
                        }

                        if (item != null) {
                            Intent addOnDetailsActivityIntent = new Intent(activity, AddOnDetailsActivity.class);
                            addOnDetailsActivityIntent.putExtra("indexPath", addOnsManager.getAddOnId(item));
                            addOnDetailsActivityIntent.putExtra("showHallOfFameOnly", false);
                            activity.startActivity(addOnDetailsActivityIntent);
                        }
                    }
                    // Set to true even when no id was given or no add-on was found.
                    result = true;
                    break;

                case ActionSessionBestLap:
                    // Acts only when Defines.lapMode is 0, otherwise returns false; a last session
                    // best lap of 65535 opens the lap list instead of lap details.
                    if (Defines.lapMode == 0) {
                        int lapId = Globals.getLaps().getLastSessionBestLap();

                        if (lapId != 65535) {
                            activity.openLapDetails(lapId);
                        } else {
                            activity.openLapList();
                        }
                        result = true;
                    }
                    break;

                case ActionCurrentTrip:
                    if (Defines.lapMode == 2) {
                        Dialog.showDebugAlert("handling ActionCurrentTrip in AppAutomation");
                        result = true;
                    }
                    break;

                case ActionJoinGroup:

                    // Acts only when the tile set contains a "Groups" tile; GROUPID is unboxed and
                    // must be present, while LISTCODE is optional and defaults to 0.
                    if (LapTimerTiledActivity.findTileIndexPath("Groups", LapTimerTiledActivity.loadTiles(activity), true) != null) {
                        int groupId = (Integer)parameters.get("GROUPID");
                        if (PositionSets.isPositionSetId(groupId)) {
                            long code = parameters.get("LISTCODE") != null ? (Long) parameters.get("LISTCODE") : 0;
                            activity.openGroup(groupId, code);
                            result = true;
                        }
                    }

                    break;

                case ActionTraceConsole:
                    Dialog.showDebugAlert("handling ActionTraceConsole in AppAutomation");
                    result = true;
                    break;

                case ActionTraceNone:
                    Dialog.showDebugAlert("handling ActionTraceNone in AppAutomation");
                    result = true;
                    break;

                case ActionLoadChallenge:

                    final Challenges challenges = Challenges.getInstance();
                    Context context = activity.getApplicationContext();

                    // Casting an Object to a primitive unboxes it, so CHALLENGECODE must be a Long
                    // and TRACKID an Integer; both go into fields for the later callback.
                    challengeCode = (long)parameters.get("CHALLENGECODE");
                    trackId = (int)parameters.get("TRACKID");

                    challenges.loadChallengeById(String.valueOf(challengeCode), context);

                    // The listener is registered before the list is checked, so a load that
                    // finishes afterwards is not missed; if the list is already there it is
                    // removed at once.
                    final Challenges.ChangeListener listener = new Challenges.ChangeListener() {
                        @Override
                        public void onChanged() {
                            onChallengesStatus(activity, this);
                        }
                    };

                    challenges.addListener(listener);

                    Vector challengeList = challenges.challengesForTrack(trackId, context);
                    if (challengeList != null) {
                        challenges.removeListener(listener);
                        applyChallengeEntries(challengeList);
                        complete = true;
                    } else {
                        // Challenge entries not loaded yet, wait asynchronously
                        complete = false;
                    }

                    result = true;
                    break;
            }

            } finally {
                if (complete) {
                    AppAutomationHandler.tryEnter(false);
                }
            }
        }

        return result;
    }

    /**
     * Only NoReply and Loaded end the wait, releasing busy and unregistering the listener; any
     * other status keeps both, so a later change is still seen.
     */
    private void onChallengesStatus (Context context, Challenges.ChangeListener listener) {
        Challenges challenges = Challenges.getInstance();

        switch (challenges.getStatus()) {
            case ChallengesStatusNoReply:
                AppAutomationHandler.tryEnter(false);
                challenges.removeListener(listener);
                break;

            case ChallengesStatusLoaded:
                AppAutomationHandler.tryEnter(false);
                Vector challengeList = challenges.challengesForTrack(trackId, context);
                if (challengeList != null) {
                    applyChallengeEntries(challengeList);
                }
                challenges.removeListener(listener);
                break;
        }
    }

    /**
     * Loads only the first challenge matching both the stored code and track id.
     */
    private void applyChallengeEntries (Vector challengeList) {
        for (Object obj : challengeList) {
            Challenges.Challenge challenge = (Challenges.Challenge)obj;
            if (challenge.challengeCode == challengeCode && challenge.trackId == trackId) {
                // Found a match
                Challenges.getInstance().loadChallenge(challenge, null);
                break;
            }
        }
    }
}
