/*
 * Records an autocross track as a start and a finish point taken from the live GPS fix, optionally
 * with a compass direction for each, and saves them as triggers under a named track. Panel clicks
 * and direction results all go through onDefineClicked, which steps a small state machine towards
 * Ready. A completed step calls confirmTrack, which handles name clashes and writes the triggers.
 * refreshView renders the name, the point descriptions and the live or final distance.
 */
package com.obrivik.laptimer.activities.assistants;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.TrackSetConflicts;
import com.obrivik.gpslibrary.palmos.DateTimeType;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.tripmaster.R;

import java.util.Locale;

import unnamed.AutocrossAssistantView;
import unnamed.CountdownTimer;
import unnamed.HoverDialog;
import unnamed.InputDialogFragment;

public class AutocrossAssistant extends DirectedAssistant {

    /**
     * Define order is start, its direction, finish, its direction, then Ready; the direction
     * states are entered only when checkMagneticSupport returns true.
     */
    enum State {
        AutocrossStatusDefineStart,
        AutocrossStatusDefineStartDirection,
        AutocrossStatusDefineFinish,
        AutocrossStatusDefineFinishDirection,
        AutocrossStatusReady,
    }

    private GPSCoordinateType startPos;
    private GPSCoordinateType finishPos;
    /**
     * On save, a standing start selects start trigger type 5 instead of 3, and it also skips the
     * start direction step.
     */
    private boolean standingStart;
    private int startOffset;
    private int finishOffset;
    private CountdownTimer refreshTimer;

    private State state;
    private String trackName;
    /**
     * Tells onDirectionSet which offset gets the next direction: true after a regular start is
     * taken, false after a finish.
     */
    private boolean definingStart;

    public AutocrossAssistant(Activity activity, OnFinishListener finishListener)
    {
        super(activity, finishListener);

        state = State.AutocrossStatusDefineStart;
        startPos = new GPSCoordinateType();
        finishPos = new GPSCoordinateType();
        DateTimeType now = new DateTimeType(PoorMansPalmOS.TimGetSeconds());
        // The default name is "AX " followed by the current year, a two-digit month and a
        // two-digit day; RenameDialog can replace it.
        trackName = String.format(Locale.ENGLISH, "AX %d-%02d-%02d", now.year, now.month, now.day);
        // -32768 means no direction set
        startOffset = -32768;
        finishOffset = -32768;
    }

    public void updateRefreshTimer()
    {
        // refresh once a second while the panel is open
        if (getPanel().shown) {
            // Only one timer is built while the panel is shown, so repeated calls don't stack
            // timers.
            if (refreshTimer == null) {
                refreshTimer = new CountdownTimer(1000, null, true) {
                    @Override
                    public void onTimerFired(Object param) {
                        refreshView();
                    }
                };
            }
        }
        else {
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            refreshTimer = null;
        }
    }

    private AutocrossAssistantView getPanel()
    {
        return (AutocrossAssistantView)getOrCreateTimer();
    }

    /**
     * Hides the panel while the dialog is open. Both outcomes of RenameDialog call start() to show
     * it again, reaching this object through the dialog's static field.
     */
    private void onRenameClicked(View sender)
    {
        stop();
        RenameDialog dialog = new RenameDialog();
        dialog.setup("Description", trackName, null, AutocrossAssistant.this);
        dialog.show(activity.getFragmentManager(), "TextEditChange");
    }

    /**
     * Message 9200 is for a standing start and 9202 for a regular one; both name the track.
     */
    private void showSavedDialog(int trackIndex)
    {
        if (standingStart) {
            Dialog.show(9200, trackName);
        }
        else {
            Dialog.show(9202, trackName);
        }

        refreshView();
    }

    private void saveTrack(final int trackIndex)
    {
        // 255 means no track
        if (trackIndex == 255) {
            refreshView();
        }
        else {
            // Start trigger type 5 (standing) or 3 (regular), finish trigger type 2, each with its
            // direction offset, which stays -32768 when no direction was taken.
            Globals.getPOIs().setAutocrossTriggerAtGPSCoord(trackIndex, startPos, standingStart ? 5 : 3, startOffset);
            Globals.getPOIs().setAutocrossTriggerAtGPSCoord(trackIndex, finishPos, 2, finishOffset);

            // Dialog 9160 lists the clashing track sets. Only choice 0 purges them and shows the
            // saved message, with the index passed through an out_int so the value it holds after
            // the purge is used. Any other choice shows nothing more, though the triggers are
            // already written.
            if (TrackSetConflicts.hasConflictsInSet(trackIndex)) {
                // maybe delete?
                Dialog.show(9160, TrackSetConflicts.conflictingTracks(trackIndex), new Dialog.DialogResultListener() {
                    @Override
                    public void onSelection(int index) {
                        if (index == 0) {
                            out_int trackNum = new out_int(trackIndex);
                            if (index == 0) TrackSetConflicts.purgeConflictingTrackSets(trackNum);

                            showSavedDialog(trackNum.value);
                        }
                    }
                });
            }
            else {
                showSavedDialog(trackIndex);
            }
        }
    }

    /**
     * Does nothing until both points hold a position. A name not yet in use gets a new track from
     * addTrack; if that returns 255, saveTrack only redraws.
     */
    private void confirmTrack() {

        if (this.startPos.isSet() && this.finishPos.isSet()) {
            final int trackIndex = Globals.getLaps().getTrackFromTrackname(trackName);
            if (trackIndex == 255) {
                saveTrack(Globals.getLaps().addTrack(trackName));
            }
            else {
                // need to rename or overwrite?
                Dialog.show(9190, trackName, new Dialog.DialogResultListener() {
                    @Override
                    public void onSelection(int index) {
                        if (index == 0) {
                            // clear and overwrite
                            Globals.getPOIs().deletePOIsForTrack(trackIndex);
                            saveTrack(trackIndex);
                        }
                        else {
                            // rename
                            // return them to the define finish state
                            state = State.AutocrossStatusDefineFinish;
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * confirmTrack checks on its own that both points are set, so passing true with only one point
     * saves nothing.
     */
    private void setCompassActive(boolean done) {

        refreshView();
        if (done) {
            confirmTrack();
        }
    }

    /**
     * Handles panel clicks and the end of a direction step, where sender is null. Branches are
     * tried in order: the start checkbox, or the define button while defining the start, takes the
     * start; a null sender in a direction state ends that step; the finish checkbox, or the define
     * button while defining the finish, takes the finish; the define button in Ready restarts.
     * Anything else only redraws.
     */
    private void onDefineClicked(View sender)
    {
        boolean done = false;
        if (((state == State.AutocrossStatusDefineStart) && (sender == getPanel().findViewById(R.id.defineButton))) ||
                (sender == getPanel().findViewById(R.id.startCheckbox)))
        {
            // A point is taken only from a usable realtime fix and is copied, so later fixes don't
            // move it; without such a fix, dialog 9171 is shown and nothing is stored.
            if (Globals.getFixes().isRealtimeGPSFixUsable()) {
                startPos = Globals.getFixes().getRealtimeGPSFix().pos.copy();

                if (state == State.AutocrossStatusDefineStart) state = State.AutocrossStatusDefineFinish;

                // Dialog 9195 asks for the start kind. Choice 0 is a standing start, with no
                // direction step; any other choice is a regular start, which goes to the direction
                // step when magnetic support is present.
                Dialog.show(9195, new Dialog.DialogResultListener() {
                    @Override
                    public void onSelection(int index) {
                        standingStart = (index == 0);

                        boolean hasMag = false;
                        if (standingStart == false) {
                            // if regular start, ask for dir, if not, skip it
                            hasMag = checkMagneticSupport();
                            definingStart = true;
                        }

                        boolean consideredDone = true;
                        if (state == State.AutocrossStatusDefineStart) {
                            if (hasMag) {
                                state = State.AutocrossStatusDefineStartDirection;
                            }
                            else {
                                state = State.AutocrossStatusDefineFinish;
                            }
                            consideredDone = false;
                        }
                        else if (hasMag) {
                            state = State.AutocrossStatusDefineStartDirection;
                            consideredDone = false;
                        }
                        else {
                            // With no direction to take, the start is complete: Ready follows only
                            // if the finish already exists, and consideredDone lets
                            // setCompassActive try to save.
                            if (finishPos.isSet()) state = State.AutocrossStatusReady;
                        }

                        setCompassActive(consideredDone);
                    }
                });
            } else {
                // show dialog
                Dialog.show(9171);
                setCompassActive(false);
            }
        }
        else if ((state == State.AutocrossStatusDefineStartDirection) && (sender == null)) {
            // advance to finish point define
            if (finishPos.isSet()) {
                state = State.AutocrossStatusReady;
            }
            else {
                state = State.AutocrossStatusDefineFinish;
            }
            // Passing true lets confirmTrack save at once when the finish was already set.
            setCompassActive(true);
        }
        else if (((state == State.AutocrossStatusDefineFinish) && (sender == getPanel().findViewById(R.id.defineButton))) ||
                (sender == getPanel().findViewById(R.id.finishCheckbox)))
        {
            if (Globals.getFixes().isRealtimeGPSFixUsable()) {
                finishPos = Globals.getFixes().getRealtimeGPSFix().pos.copy();

                boolean hasMag = checkMagneticSupport();
                definingStart = false;

                // A finish taken from the checkbox outside DefineFinish only replaces the
                // position; the state is left as it is and nothing is saved.
                if (state == State.AutocrossStatusDefineFinish) {

                    if (hasMag) {
                        state = State.AutocrossStatusDefineFinishDirection;
                    }
                    else {
                        if (startPos.isSet()) {
                            state = State.AutocrossStatusReady;
                        }
                        done = true;
                    }
                }

            } else {
             // show dialog
                Dialog.show(9171);
            }
            setCompassActive(done);
        }

        else if ((state == State.AutocrossStatusDefineFinishDirection) && (sender == null)) {

            // After the finish direction, a missing start sends the user back to define it;
            // otherwise the track is Ready and the save is attempted.
            if (startPos.isSet()) {
                state = State.AutocrossStatusReady;
            }
            else {
                state = State.AutocrossStatusDefineStart;
            }

            setCompassActive(true);
        }

        else if ((state == State.AutocrossStatusReady) && (sender == getPanel().findViewById(R.id.defineButton)))
        {
            // return to define again
            state = State.AutocrossStatusDefineStart;

            // Closes this panel and hands over to the timer of the tiled activity.
            finish();
            LapTimerTiledActivity.getInstance().openTimer();
            setCompassActive(false);
        }
        else {
            setCompassActive(false);
        }
    }

    @Override
    protected void onDirectionSet(int dir)
    {
        if (definingStart) {
            startOffset = dir;
        }
        else {
            finishOffset = dir;
        }

        onDefineClicked(null);
    }

    @Override
    protected HoverDialog createTimer() {
        AutocrossAssistantView inflated = new AutocrossAssistantView(activity, this /* callback */);
        inflated.setTimeout(600000 /* 10min timeout */);

        // The rename button and name checkbox share one listener, and the two checkboxes and the
        // define button share another, so onDefineClicked tells them apart by comparing the sender
        // with the panel's views.
        View.OnClickListener renameListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRenameClicked(v);
            }
        };
        View.OnClickListener defineListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDefineClicked(v);
            }
        };

        inflated.findViewById(R.id.renameButton).setOnClickListener(renameListener);
        inflated.findViewById(R.id.nameCheckbox).setOnClickListener(renameListener);

        inflated.findViewById(R.id.startCheckbox).setOnClickListener(defineListener);
        inflated.findViewById(R.id.finishCheckbox).setOnClickListener(defineListener);
        inflated.findViewById(R.id.defineButton).setOnClickListener(defineListener);

        return inflated;
    }

    @Override
    public void refreshView() {

        // Once a point exists, the start text names the start kind; a direction, when taken, is
        // appended.
        String startDesc = StringUtils.LOCSTR(R.string.ls_Define_Start);
        if (startPos.isSet()) {
            if (standingStart) {
                startDesc = StringUtils.LOCSTR(R.string.ls_Standing_Start);
            }
            else {
                startDesc  = StringUtils.LOCSTR(R.string.ls_Regular_Start);
            }
        }

        if (startOffset != -32768) {
            startDesc = startDesc + " (" + directionName(startOffset) + ")";
        }

        // In Ready the distance is between the two saved points; while defining the finish it runs
        // from the start to the live fix and is updated on each refresh. Other states, or an
        // unusable fix, leave 0, and no distance is shown.
        long dist = 0;
        switch (state) {
            case AutocrossStatusReady:
            {
                double fDist = FixTypes.calcDistance10(startPos, finishPos);
                dist = (long)fDist;
            }
            break;
            case AutocrossStatusDefineFinish:
            case AutocrossStatusDefineFinishDirection:
            {
                if (Globals.getFixes().isRealtimeGPSFixUsable()) {
                    GPSCoordinateType fix = Globals.getFixes().getRealtimeGPSFix().pos;
                    double fDist = FixTypes.calcDistance10(startPos, fix);
                    dist = (long)fDist;
                }
            }
            break;
            default:
                break;
        }

        String finishDesc = StringUtils.LOCSTR(R.string.ls_Define_Finish);
        if (finishPos.isSet()) finishDesc = StringUtils.LOCSTR(R.string.ls_Finish);
        if (dist > 0) {
            String mftStr = StringUtils.stringMFtFromDistance(dist);
            if (!Units.UseMetricUnits()) {

                // if the dist is multiple of an eighth of a mile, print text
                double miles = Units.DistanceToMi(dist);
                // 660 ft is one eighth of a mile, so 0.25 mi gives 1320 ft, index 2 and the
                // quarter glyph followed by the unit name. Requiring milesA above 0 and at most
                // 5280 keeps the index between 1 and 8.
                long milesA = Math.round(miles * 5280);
                if (((milesA % (220 * 3)) == 0) && (milesA <= 5280) && (milesA > 0))
                {
                    String[] segments = new String[] { "0", "\u215b" /* 1/8*/, "\u00bc" /* 1/4 */, "\u215c" /* 3/8 */,
                                                "\u00bd" /* 1/2 */, "\u215d" /* 5/8 */, "\u00be" /* 3/4 */,
                                                "\u215e" /* 7/8 */, "1" };
                    int idx = (int)(milesA / (220*3));
                    if (idx < segments.length) {
                        mftStr = segments[idx] + StringUtils.LOCSTR(Units.DistanceUnitStr());
                    }
                    else {
                        Log.e("ERROR", "unexpected enumerator in miles distance display");
                    }
                }
            }

            // The finish text adds the distance and, when taken, the finish direction; with no
            // distance, only the direction is added.
            if (finishOffset == -32768) {
                finishDesc =  finishDesc + " (\u2023 " + mftStr + ")";
            }
            else {
                finishDesc = finishDesc + " (\u2023 " +  mftStr + ", " + directionName(finishOffset) + ")";
            }
        }
        else {
            if (finishOffset != -32768) {
                finishDesc = finishDesc + " (" + directionName(finishOffset) + ")";
            }
        }

        getPanel().updateDisplay(trackName, startPos.isSet(), startDesc, finishPos.isSet(), finishDesc);
    }

    /**
     * Text input for the track name. The target assistant sits in a static field set by setup, so
     * every instance talks to the assistant from the most recent setup call.
     */
    public static class RenameDialog extends InputDialogFragment {

        static AutocrossAssistant assistant;

        public void setup(String title, String message, String placeholder, AutocrossAssistant assistant) {
            this.configure(title, message, placeholder);
            RenameDialog.assistant = assistant;
        }

        @Override
        public void onInputConfirmed(CharSequence text) {

            if (assistant != null) {
                // In Ready the track already exists, so the stored name changes too, but only when
                // the track found under the current name still carries that name; otherwise
                // neither name changes. Before Ready, only the local name changes, and it is used
                // when the track is saved.
                if (assistant.state == State.AutocrossStatusReady) {
                    int trackIndex = Globals.getLaps().getTrackFromTrackname(assistant.trackName);

                    // only rename the stored track if it still carries our name
                    String ourName = Globals.getLaps().getTracknameFromTrack(trackIndex);
                    if (assistant.trackName.equals(ourName)) {
                        String trackName = text.toString();
                        Globals.getLaps().setTracknameForTrack(trackIndex, trackName);

                        // adjust our display name
                        assistant.trackName = trackName;
                    }
                }
                else {
                    // save it for later operation save
                    assistant.trackName = text.toString();
                }

                // Shows the panel again after onRenameClicked hid it.
                assistant.start();
            }
            else {
                Log.e("ERROR", "RenameTextFieldDialog created without assistant set!");
            }

        }

        @Override
        public void onCancelled() {

            if (assistant != null) {
                assistant.start();
            }
            else {
                Log.e("ERROR", "RenameTextFieldDialog created without assistant set!");
            }
        }
    }
}
