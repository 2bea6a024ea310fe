/*
 * Lets the user pick a track from the add-on list and then start driving. With no track chosen, or
 * on a tap of the track checkbox, onViewClicked stops the assistant and opens the list in
 * selection mode. Once setTrackIndex has recorded a track, any other tap finishes the assistant
 * and opens the timer.
 */
package com.obrivik.laptimer.activities.assistants;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.laptimer.activities.AddOnListActivity;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.tripmaster.R;

import unnamed.HoverDialog;
import unnamed.LoadTrackAssistantView;

/**
 * Handles selecting a track to drive
 */
public class LoadTrackAssistant extends Assistant {
	// 255 marks no track
	private int trackIndex;

	public LoadTrackAssistant(Activity parent, OnFinishListener aFinishListener) {
		super(parent, aFinishListener);
		trackIndex = 255;
	}
	
	private LoadTrackAssistantView getAssistantView() {
		return (LoadTrackAssistantView)getOrCreateTimer();
	}

	public void setTrackIndex(int aTrackIndex) {
        trackIndex = aTrackIndex;
        // A value of 255 only updates the local index; any other value also becomes the global
        // current track.
        if (trackIndex != 255)
            Globals.getLaps().setCurrentTrack(trackIndex);
	}

    /** Handle tapping on the view: select a track, or close the assistant and show the timer once a track is set
     */
    private void onViewClicked(View aView) {
        if (trackIndex != 255 && aView != getAssistantView().findViewById(R.id.selectTrackCheckbox)) {
            finish();
            // Resetting to 255 after finish means the next tap here starts at track selection
            // again.
            trackIndex = 255;
            LapTimerTiledActivity.getInstance().openTimer();
        } else {
            stop();
            Intent anIntent = new Intent(activity, AddOnListActivity.class);
            anIntent.putExtra("inSelectionMode", Boolean.valueOf(true));
            // Request code 4 identifies this selection when the activity result returns.
            activity.startActivityForResult(anIntent, 4);
        }
    }

    @Override
    protected HoverDialog createTimer() {
        LoadTrackAssistantView anAssistantView = new LoadTrackAssistantView(activity);
        anAssistantView.setTimeout(10*60*1000);

        View.OnClickListener aViewListener = new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onViewClicked(aView);
            }
        };

        anAssistantView.findViewById(R.id.selectDriveButton).setOnClickListener(aViewListener);
        anAssistantView.findViewById(R.id.selectTrackCheckbox).setOnClickListener(aViewListener);
        anAssistantView.findViewById(R.id.driveCheckbox).setOnClickListener(aViewListener);

        return anAssistantView;
    }
    
    @Override
    public void refreshView() {
    	getAssistantView().showTrackState(trackIndex);
    }
}
