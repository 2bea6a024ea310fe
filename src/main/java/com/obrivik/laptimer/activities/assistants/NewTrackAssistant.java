package com.obrivik.laptimer.activities.assistants;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.TrackSetConflicts;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.tripmaster.R;

import unnamed.HoverDialog;
import unnamed.InputDialogFragment;
import unnamed.NewTrackAssistantView;

/**
 * Handles defining settings on the 'New Track' dashboard
 */
public class NewTrackAssistant extends DirectedAssistant {
	private NewTrackStatus status;
	/** The GPS coordinate to use for the selected start and finish line, stored in the track. */
    GPSCoordinateType startFinishPosition;
    /** The name of the track, by default a numbered name in the current language */
    private String trackName;
    // -32768 marks no direction
    private int heading;
    /** System identifier of the saved track, 255 until a track is saved */
    private int savedTrack = 255;

	private NewTrackAssistantView getAssistantView() {
		return (NewTrackAssistantView)getOrCreateTimer();
	}

    public NewTrackAssistant(Activity parent, OnFinishListener aFinishListener) {
        super(parent, aFinishListener);
    	int existingRealTracks = Globals.getLaps().getNumRealTracks();

        status = NewTrackStatus.NewTrackStatusDefineStartFinish;
    	trackName = String.format(StringUtils.getFormattedResource(R.string.ls_Track__hu), existingRealTracks + 1);
    	startFinishPosition = new GPSCoordinateType();
    	heading = -32768;
    }

    /// Handle tapping on the rename button or the name checkbox
    private void onRenameClicked(View aView) {
        stop();
        RenameTrackDialog aDialog = new RenameTrackDialog();

        aDialog.showFor("Description", trackName, null, this);

        aDialog.show(activity.getFragmentManager(), "TextEditChange");
    }

    /** Show the message for the saved track and update the view.
	 *
	 * @param track System identifier of the saved track
	 */
	private void showTrackCreated(int track) {
		savedTrack = track;
		Globals.getLaps().setCurrentTrack(track); // the new track is current: its laps time against its reference
		Dialog.show(9201, trackName);
		refreshView();
	}

	/** Set the start/finish trigger of the track and check it against existing track sets.
	 *
	 * @param track to save (either a new track or replacing points in an existing track)
	 */
	private void saveTrack(final int track) {
        if (track == 255) {
            refreshView();
        } else {
            // 'Enable' with the current point as the finish line
            Globals.getPOIs().setStopGoTriggerAtGPSCoord(track, startFinishPosition, heading);
			if (TrackSetConflicts.hasConflictsInSet(track)) {
                // Conflict detect against track sets that include this track
				Dialog.show(9160, TrackSetConflicts.conflictingTracks(track), new Dialog.DialogResultListener() {
					@Override
					public void onSelection(int result) {
                        out_int anewTrack = new out_int(track);
						if (result == 0) {
							TrackSetConflicts.purgeConflictingTrackSets(anewTrack);
						}
						showTrackCreated(anewTrack.value);
					}
				});
			} else
				showTrackCreated(track);

            status = NewTrackStatus.NewTrackStatusReady;
        }
    }

    /** Check if the track name exists. If not, save the track.
	 * If the track exists, call out that it will be replaced, and do so if confirmed
	 */
	private void createOrReplaceTrack() {
		final int track = Globals.getLaps().getTrackFromTrackname(trackName);
        if (track == 255) {
            // This is a new track
            saveTrack(Globals.getLaps().addTrack(trackName));
        } else {
            // A track with that name exists, confirm it should be replaced
            Dialog.show(9190, trackName, new Dialog.DialogResultListener() {
				@Override
				public void onSelection(int result) {
					if (result == 0) {
						Globals.getPOIs().deletePOIsForTrack(track);
						saveTrack(track);
					} else {
						// cancel track edit attempt, don't replace existing
						finish();
					}
				}
			});
        }
	}

	// Refresh the view, and create or replace the track if requested
    private void refreshAndSave(boolean shouldSave) {
        refreshView();
        if (shouldSave) {
			createOrReplaceTrack();
        }
    }

    /** Handle taps on the start/finish checkbox and the define button; a null view means a direction was set
     *
     */
    private void onStartFinishClicked(View aView) {
        if ( status == NewTrackStatus.NewTrackStatusDefineStartFinish
            || aView == getAssistantView().findViewById(R.id.stopStartCheckbox) ) {
            // Define the Start-Finish
            boolean shouldSave = false;
			if (Globals.getFixes().isRealtimeGPSFixUsable()) {
				startFinishPosition = Globals.getFixes().getRealtimeGPSFix().pos.copy();

				// After selecting start-finish, ask about direction
				if (checkMagneticSupport()) {
					status = NewTrackStatus.NewTrackStatusDefineStartFinishDirection;
				} else {
					// Direction not supported, no sensor available. Proceed with track creation after this.
					status = NewTrackStatus.NewTrackStatusReady;
					shouldSave = true;
				}
			} else {
				// Fix not usable: tell the user
				Dialog.show(9171);
			}
			refreshAndSave(shouldSave);
        } else if (status == NewTrackStatus.NewTrackStatusDefineStartFinishDirection && aView == null) {
            // Direction set, the track can be created
            status = NewTrackStatus.NewTrackStatusReady;
			refreshAndSave(true);
        } else if (status == NewTrackStatus.NewTrackStatusReady && aView == getAssistantView().findViewById(R.id.defineButton)) {
            // Track defined: close the assistant and show the timer
			finish();
			startFinishPosition.clear();
			LapTimerTiledActivity.getInstance().openTimer();
			refreshAndSave(false);
        } else {
            refreshAndSave(false);
        }
    }

	/** Called when a direction is selected.
	 *
	 * @param aCompassHeading that user selected as driving direction (or -32768 if none selected)
	 */
	@Override
	protected void onDirectionSet(int aCompassHeading) {
        heading = aCompassHeading;
        onStartFinishClicked(null);
	}

    @Override
    protected HoverDialog createTimer() {
        NewTrackAssistantView anAssistantView = new NewTrackAssistantView(activity);
        anAssistantView.setTimeout(10*60*1000);

        View.OnClickListener aRenameAction = new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onRenameClicked(aView);
            }
        };

        View.OnClickListener aCompassAction = new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onStartFinishClicked(aView);
            }
        };

        anAssistantView.findViewById(R.id.renameButton).setOnClickListener(aRenameAction);
        anAssistantView.findViewById(R.id.nameCheckbox).setOnClickListener(aRenameAction);
        anAssistantView.findViewById(R.id.stopStartCheckbox).setOnClickListener(aCompassAction);
        anAssistantView.findViewById(R.id.defineButton).setOnClickListener(aCompassAction);

        return anAssistantView;
    }

    @Override
    public void refreshView() {
    	String defineLabel = StringUtils.LOCSTR(R.string.ls_Define_Start___Finish);
    	if (startFinishPosition.isSet())
    		defineLabel = StringUtils.LOCSTR(R.string.ls_Start___Finish);
        if (heading != -32768)
            defineLabel += " (" + directionName(heading) + ")";

    	getAssistantView().showNewTrackState(trackName, startFinishPosition.isSet(), defineLabel);
    }

	enum NewTrackStatus {
	    NewTrackStatusDefineStartFinish,
	    NewTrackStatusDefineStartFinishDirection,
	    NewTrackStatusReady
	}

	public static class RenameTrackDialog extends InputDialogFragment {
        static NewTrackAssistant assistant;

        public void showFor(String title, String message, String help, NewTrackAssistant anAssistant) {
            configure(title, message, help);
            assistant = anAssistant;
        }

        @Override
        public void onInputConfirmed(CharSequence result) {
            if (assistant != null) {
                if (assistant.status == NewTrackAssistant.NewTrackStatus.NewTrackStatusReady) {
                    // Track created already: rename it if it still has the assistant's name
                    int existingTrack = assistant.savedTrack;
                    String existingName = existingTrack == 255 ? null : Globals.getLaps().getTracknameFromTrack(existingTrack);

                    if (assistant.trackName.equals(existingName)) {
                        assistant.trackName = result.toString();
                        Globals.getLaps().setTracknameForTrack(existingTrack, assistant.trackName);
                    }
                } else {
                    assistant.trackName = result.toString();
                }
                assistant.start();
            } else {
                Log.e("ERROR", "RenameTextFieldDialog created without assistant set!");
            }
        }

        @Override
        public void onCancelled() {
            if (assistant != null) {
                assistant.start();
            } else {
                Log.e("ERROR", "RenameTextFieldDialog created without assistant set!");
            }
        }
    }
}
