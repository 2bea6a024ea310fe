/*
 * Keeps one shared cache of challenges, grouped by track ID, fetched from the client-server layer
 * and filtered before they are stored. refreshChallenges collects the track IDs to ask for and
 * sends one request. A callback then fills the map: it reports a start, one row per challenge, and
 * then either an end or a no-reply. Listeners are told when the cache is dropped or when a reply
 * ends. challengesForTrack reads the cache and triggers a refresh when nothing, or not the wanted
 * track, has been fetched, while a registered notification resets status and map so the next read
 * refetches. loadChallenge downloads one challenge file, imports it, tags the resulting lap and
 * reports the outcome through a dialog and a ResultListener.
 */
package unnamed;

import android.content.Context;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.ClientServer;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.LapTimerXMLImporter;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.model.PositionSets;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class Challenges implements GPSNotificationCenter.GPSNotificationListener {
    private static Challenges instance;
    /**
     * Stays Undefined until the first request; while Loading, refreshChallenges returns early
     * until the reply sets Loaded or NoReply.
     */
    private Challenges.ChallengesStatus status = Challenges.ChallengesStatus.ChallengesStatusUndefined;
    /**
     * Maps an Integer track ID to a Vector of Challenge objects; null means nothing is cached, so
     * the next refresh sends a request.
     */
    private Map challengesByTrack;
    /**
     * A HashSet, so adding the same listener twice registers it once, and the order of calls in
     * notifyListeners is unspecified.
     */
    private transient Set listeners = new HashSet(5);
    /**
     * The track IDs sent in the last request; compared with the wanted set to decide whether the
     * cache still covers every track.
     */
    private Set trackIds;
    /**
     * Codes of public challenges the user has opted into; loadChallengeById adds to it and the
     * receive callback checks it.
     */
    private CodeListStore tagFilter = CodeListStore.forName("Challenge");

    public Challenges.ChallengesStatus getStatus() {
        return this.status;
    }

    /**
     * Lazily created singleton; registering for notification 536870912 on first creation ties
     * onEvent to this one instance.
     */
    public static Challenges getInstance() {
        if (instance == null) {
            instance = new Challenges();
            GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(536870912L, instance);
        }

        return instance;
    }

    private Challenges() {}

    @Override
    public void onEvent(long NID, Object notificationData) {
        // Any notification clears status and cache without notifying listeners; the next
        // challengesForTrack call then sees Undefined and forces a refresh.
        this.status = Challenges.ChallengesStatus.ChallengesStatusUndefined;
        this.challengesByTrack = null;
    }

    @Override
    protected void finalize() throws Throwable {
        // Unregisters the notification listener added in getInstance.
        GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(536870912L, this);
        super.finalize();
    }

    public void addListener(Challenges.ChangeListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(Challenges.ChangeListener listener) {
        this.listeners.remove(listener);
    }

    private void notifyListeners() {
        for (Object listener : this.listeners) {
            ((Challenges.ChangeListener) listener).onChanged();
        }
    }

    /**
     * Does nothing unless the challenge add-on is available and no request is in flight. Despite
     * its name, excludeTrackID is added to the request set unless it equals
     * PositionSets.currentGroupIndex, which acts as the "no track" value and as the list
     * terminator.
     */
    public void refreshChallenges(boolean force, int excludeTrackID, final Context context) {
        if (AddOnsManager.isProductAvailable(Defines.challengeCount) && this.status != Challenges.ChallengesStatus.ChallengesStatusLoading) {
            boolean changed = false;
            // A forced refresh drops the cached map so that a new request is sent below, and
            // listeners learn of the change.
            if (force && this.challengesByTrack != null) {
                this.challengesByTrack = null;
                changed = true;
            }

            HashSet trackIDs = new HashSet(16);
            if (excludeTrackID != PositionSets.currentGroupIndex) {
                trackIDs.add(excludeTrackID);
            }

            int trackID;
            // Track numbers run from 1 to getNumRealTracks inclusive; each is mapped to its track
            // ID, and duplicates collapse in the set. For example, tracks mapping to 7, 9 and 7,
            // plus an excludeTrackID of 12, give {7, 9, 12}.
            for (trackID = 1; trackID <= Globals.getLaps().getNumRealTracks(); ++trackID) {
                int trackID2 = Globals.getLaps().getTrackIDForTrack(trackID);
                if (trackID2 != PositionSets.currentGroupIndex) {
                    trackIDs.add(trackID2);
                }
            }

            // The cache is kept only if the previous request covered every wanted ID; an earlier
            // request for a superset still counts as covering.
            if (this.trackIds == null || !this.trackIds.containsAll(trackIDs)) {
                if (this.challengesByTrack != null) {
                    this.challengesByTrack = null;
                    changed = true;
                }
            }

            if (this.challengesByTrack == null) {
                trackID = 0;
                // Sixteen slots: at most 15 IDs are copied, and the slot after the last one holds
                // currentGroupIndex as terminator. With {7, 9, 12} the array starts with those
                // three in set order, then currentGroupIndex, then zeros.
                int[] csTrackIDs = new int[16];

                // the track ID list is terminated by the group index
                Iterator iterator = trackIDs.iterator();
                while (iterator.hasNext() && trackID < 15) {
                    csTrackIDs[trackID++] = ((Integer) iterator.next()).intValue();
                }
                csTrackIDs[trackID] = PositionSets.currentGroupIndex;

                // Recorded before the reply arrives, so later calls can tell which tracks the
                // pending request covers.
                trackIds = trackIDs;

                // Set before sending, so a refresh triggered again while waiting returns early.
                this.status = Challenges.ChallengesStatus.ChallengesStatusLoading;

                Globals.getClientServer().requestChallenges(csTrackIDs, new ClientServer.ChallengesReceivedListener()
                {
                    @Override
                    public void onReceive(int csTag, int trackID, int challengeID, long lapTime, long ownerCode, long challengeCode, boolean isPrivate, String ownerName, String trackName)
                    {
                        switch (csTag) {
                            // Start of a reply: a fresh map replaces the cache, so rows from an
                            // older reply are not mixed in.
                            case 0:
                                challengesByTrack = new HashMap(10);
                                break;

                            case 1:
                            // Private challenges are always kept. A public one is kept if its code
                            // is in tagFilter, or failing that, if the current user owns it.
                            boolean ok = true;
                            if (!isPrivate) // only worry about tags for public Challenges
                                ok = tagFilter.containsCode(challengeCode);
                            Challenges.Challenge challenge = new Challenges.Challenge();
                            challenge.trackId = trackID;
                            challenge.rank = challengeID;
                            challenge.lapTime = lapTime;
                            challenge.ownerId = ownerCode;
                            challenge.challengeCode = challengeCode;
                            challenge.ownerName = ownerName;
                            challenge.trackName = trackName;
                            challenge.isPrivate = isPrivate;
                            if (!ok)
                                ok = isOwnedByCurrentUser(challenge, context);
                            if (ok) {
                                // Rows are grouped by track ID; the first row for a track creates
                                // its Vector, and later rows append in arrival order.
                                Vector challenges = (Vector)challengesByTrack.get(trackID);
                                if (challenges == null) {
                                    challenges = new Vector(10);
                                    challengesByTrack.put(trackID, challenges);
                                }
                                challenges.add(challenge);
                            }
                            break;

                        // No reply: clearing trackIds makes the next refresh treat no track as
                        // covered, and status NoReply lets that refresh send again.
                        case 3:
                            trackIds = null;
                            status = Challenges.ChallengesStatus.ChallengesStatusNoReply;
                            notifyListeners();
                            break;

                        // End of reply: listeners are notified so they can read challengesForTrack
                        // again.
                        case 2:
                            status = Challenges.ChallengesStatus.ChallengesStatusLoaded;
                            notifyListeners();
                            break;
                        }
                    }
                });
            }

            // Notifies only when the cache was dropped here; replies notify separately from the
            // callback.
            if (changed) {
                this.notifyListeners();
            }
        }

    }

    /**
     * Adds no extra track ID, since currentGroupIndex is skipped when the request set is built.
     */
    public void refreshChallenges(boolean force, Context context) {
        this.refreshChallenges(force, PositionSets.currentGroupIndex, context);
    }

    /**
     * Long.valueOf throws NumberFormatException on a non-numeric string. The code is only added to
     * tagFilter, so matching public challenges appear after the next refresh that receives them.
     */
    public void loadChallengeById(String challengeIDasString, Context context) {
        long challengeID = Long.valueOf(challengeIDasString).longValue();
        this.tagFilter.addCode(challengeID, context);
    }

    /**
     * Returns the cached Vector for trackID, or null when nothing is loaded for it yet. In that
     * case a request may be started, and the result arrives later through
     * ChangeListener.onChanged.
     */
    public Vector challengesForTrack(int trackID, final Context context) {
        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 0, "call to Challenges::challengesForTrackID (., .)");
        }

        Vector challengesForTrack = null;
        if (AddOnsManager.isProductAvailable(Defines.challengeCount)) {
            // First use after startup or after onEvent: force a request that also asks for this
            // track.
            if (this.status == Challenges.ChallengesStatus.ChallengesStatusUndefined) {
                this.refreshChallenges(true, trackID, context);
            }

            if (trackID != PositionSets.currentGroupIndex) {
                // Covered by the last request; the map may still be null while loading, which
                // yields null.
                if (this.trackIds != null && this.trackIds.contains(trackID)) {
                    if (this.challengesByTrack != null) {
                        challengesForTrack = (Vector)this.challengesByTrack.get(trackID);
                    }
                } else {
                    // Not covered: re-request only after a reply has fully loaded, so no retry is
                    // started from here in the NoReply state.
                    if (this.status == Challenges.ChallengesStatus.ChallengesStatusLoaded) {
                        if (Tracing.isClassEnabled(27)) {
                            Tracing.TRACE(27, 4, "requesting trackID again...");
                        }

                        this.refreshChallenges(true, trackID, context);
                    }
                }
            }
        }

        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 1, "Challenges::challengesForTrackID () returns");
        }
        return challengesForTrack;
    }

    /**
     * Resolves a lap index to its track ID; currentGroupIndex there means no track, which gives
     * null.
     */
    public Vector challengesForLapIndex(int lapIndex, Context context) {
        int trackID = Globals.getLaps().getTrackIDForTrack(lapIndex);
        return trackID != PositionSets.currentGroupIndex ? this.challengesForTrack(trackID, context) : null;
    }

    /**
     * Compares the challenge owner with the owner code that ChallengeHashing derives for this
     * context.
     */
    public boolean isOwnedByCurrentUser(Challenges.Challenge challenge, Context context) {
        return challenge.ownerId == ChallengeHashing.getOwnerCode(context);
    }

    /**
     * Shows a progress view, asks the server for the challenge file and handles the reply
     * asynchronously. listener may be null; otherwise it gets true only after a successful import
     * and the user closing the result dialog.
     */
    public void loadChallenge(final Challenges.Challenge challenge, final Challenges.ResultListener listener) {
        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 0, "call to Challenges::loadChallenge (challenge: .)");
        }

        ActivityView.showDeferred("Connecting to Server...", true);

        Globals.getClientServer().loadChallenge(challenge.trackId, challenge.challengeCode, new ClientServer.ChallengeReceivedListener() {
            @Override
            public void onReceive(int csTag, String fileNameOrMessage) {
                if (Tracing.isClassEnabled(27)) {
                    Tracing.TRACE(27, 0, "call to challengeReceivedCallback (csTag: " + csTag + ", challengeFilePath: " + fileNameOrMessage + ", challenge: .)");
                }

                // Tags 0 and 1 are ignored; 2 carries a downloaded file path to import; 3 is a
                // failure that hides the progress view and shows the error dialog.
                switch(csTag) {
                    case 0:
                    case 1:
                        break;
                    case 2:
                        if (Tracing.isClassEnabled(27)) {
                            Tracing.TRACE(27, 4, "starting challenge loading...");
                        }

                        final LapTimerXMLImporter importer = new LapTimerXMLImporter();

                        importer.importFile(fileNameOrMessage, false, true, new LapTimerXMLImporter.ImportFileListener() {
                            @Override
                            public void onCompletion(boolean ok, int trackFromGPX) {
                                // The importer's peer is released before either branch runs, so it
                                // is freed on success and on failure.
                                importer.releasePeer();

                                if (ok && trackFromGPX != '\uffff') {
                                    // The value returned by getTrackLapTime is the track that gets
                                    // selected and named in the dialog, while trackFromGPX itself
                                    // becomes the gap reference lap and receives the tag.
                                    int newTrackID = Globals.getLaps().getTrackLapTime(trackFromGPX);
                                    Globals.getLaps().setCurrentTrack(newTrackID);
                                    Globals.getPrefs().setGPSGapReferenceLap(trackFromGPX);
                                    // Adds the localized "Challenge" tag to the imported lap by
                                    // OR-ing its bit mask into the existing tags; 255 means no
                                    // such tag, and tagging is skipped.
                                    int tagIndex = Globals.getLaps().getTagIndex(StringUtils.LOCSTR("Challenge"));
                                    if (tagIndex != 255) {
                                        int oldTags = Globals.getLaps().getTags(trackFromGPX);
                                        int newTags = Laps.bitMask(tagIndex) | oldTags;
                                        Globals.getLaps().changeTags(trackFromGPX, newTags);
                                    }

                                    ActivityView.hide();
                                    // The dialog shows the challenge lap time, its owner and the
                                    // selected track's name; any selection reports success.
                                    Dialog.show(9684, StringUtils.signedDurationString(challenge.lapTime, true, false, "00:"), challenge.ownerName, Globals.getLaps().getTracknameFromTrack(newTrackID), Defines.appName, new Dialog.DialogResultListener() {
                                        @Override
                                        public void onSelection(int selectedIndex) {
                                            if (listener != null) {
                                                listener.onResult(true);
                                            }

                                        }
                                    });
                                } else {
                                    ActivityView.hide();
                                    Dialog.show(9685, new Dialog.DialogResultListener() {
                                        @Override
                                        public void onSelection(int selectedIndex) {
                                            if (listener != null) {
                                                listener.onResult(false);
                                            }

                                        }
                                    });
                                }

                            }
                        });
                        break;

                    case 3:
                        ActivityView.hide();
                        Dialog.show(9685, new Dialog.DialogResultListener() {
                            @Override
                            public void onSelection(int selectedIndex) {
                                if (listener != null) {
                                    listener.onResult(false);
                                }

                            }
                        });
                        break;
                }

                if (Tracing.isClassEnabled(27)) {
                    Tracing.TRACE(27, 1, "challengeReceivedCallback () returns");
                }
            }
         });
        if (Tracing.isClassEnabled(27)) {
            Tracing.TRACE(27, 1, "Challenges::loadChallenge () returns");
        }
    }

    /**
     * Sends the delete request and shows dialog 9686 at once, without waiting for an answer from
     * the server.
     */
    public void deleteChallenge2(Challenges.Challenge challenge) {
        Globals.getClientServer().deleteChallenge(challenge.trackId, challenge.challengeCode);
        Dialog.show(9686);
    }

    public interface ResultListener {
        void onResult(boolean success);
    }

    /**
     * An inner non-static class, so each instance belongs to a Challenges object; the receive
     * callback fills it field by field, taking rank from the server's challengeID.
     */
    public class Challenge {
        public int trackId;
        public int rank;
        public long lapTime;
        public long ownerId;
        public long challengeCode;
        public boolean isPrivate;
        public String ownerName;
        public String trackName;
    }

    public interface ChangeListener {
        void onChanged();
    }

    public enum ChallengesStatus {
        ChallengesStatusUndefined,
        ChallengesStatusLoading,
        ChallengesStatusLoaded,
        ChallengesStatusNoReply;

        ChallengesStatus() {
        }
    }
}
