/*
 * Lists the tracks from the laps model and lets the user add, rename and delete them. A track is
 * deleted straight away only when it has no laps and no POIs. Otherwise dialog 1310 decides, and
 * if the track had POIs they are deleted too. Renaming waits for TrackConfirmation. Adding a track
 * selects it and finishes the activity.
 */
package com.obrivik.laptimer.activities.selection;

import android.os.Bundle;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.views.Dialog;

import java.util.Vector;

import unnamed.TrackConfirmation;

public class TrackSelectionActivity extends SelectionActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Vector<String>names;
        int num;

        // The list has getNumRealTracks()+1 rows, for track numbers 0 to getNumRealTracks(). With
        // 3 real tracks, rows 0 to 3 are listed.
        names = new Vector<>((num = Globals.getLaps().getNumRealTracks()+1));
        for (int n = 0; n < num; n++)
            names.add(Globals.getLaps().getTracknameFromTrack(n));
        setItems(names, Defines.sessionTitlePlural, null);
        setAddable(true);
        itemName = Defines.sessionTitle;
        inputType = 15;
        super.onCreate(savedInstanceState);
    }

    /**
     * The POIs are deleted only when erasePois is true, before the track itself is deleted. The
     * callback then reports success.
     */
    private void deleteTrackWithOptionalPois(boolean erasePois, int trackIndex, final BooleanResultListener callback) {
        if(erasePois){
            Globals.getPOIs().deletePOIsForTrack(trackIndex);
        }
        Globals.getLaps().deleteTrack(trackIndex);
        if (callback != null)
            callback.onResult(true);
    }

    @Override
    protected void confirmRemove(final int trackIndex, final BooleanResultListener callback)
    {
        // These counts decide whether a confirmation dialog is needed at all.
        boolean hasPois = Globals.getPOIs().getNumPOIsForTrack(trackIndex) > 0;
        boolean hasLaps = Globals.getLaps().getNumLapTimesFromTrack(trackIndex) > 0;

        if(hasPois || hasLaps){
            final boolean pois = hasPois;
            Dialog.show(1310, new Dialog.DialogResultListener() {
                @Override
                public void onSelection(int responses) {
                    // Response 0 confirms the delete. Any other response reports false, and the
                    // track is kept.
                    if(responses == 0){
                        deleteTrackWithOptionalPois(pois, trackIndex, callback);
                    } else if(callback != null){
                        callback.onResult(false);
                    }
                }
            });
        } else {
            // This branch runs only when there are no POIs, so hasPois is false here and only the
            // track is deleted.
            deleteTrackWithOptionalPois(hasPois, trackIndex, callback);
        }
    }

    @Override
    protected void promptForText(final String title, final int trackIndex, final TextResultListener callback)
    {
        // The name is changed only after confirmation. If the user declines, the callback gets
        // null and the name is left as it was.
        TrackConfirmation.confirmTrackAction(false, trackIndex, new TrackConfirmation.ConfirmationCallback(){
            @Override
            public void onConfirmed(boolean confirmed) {
                if(confirmed){
                    Globals.getLaps().setTracknameForTrack(trackIndex, title);
                    if (callback != null)
                        callback.onResult(Globals.getLaps().getTracknameFromTrack(trackIndex));
                } else {
                    if(callback != null){
                        callback.onResult(null);
                    }
                }
            }
        });
    }

    @Override
    protected String createItem(String title)
    {
        int index;

        if (title != null && title.length() > 0)
        {
            // addTrack returning 255 is treated as failure, and so is a null or empty title. Both
            // give null.
            if ((index = Globals.getLaps().addTrack(title)) != 255)
            {
                // selectAndFinish runs before the new name is returned to the caller.
                selectAndFinish(index);
                // The name returned is read at the position equal to the real-track count after
                // the add, not at the index returned by addTrack.
                return Globals.getLaps().getTracknameFromTrack(Globals.getLaps().getNumRealTracks());
            }
            else
                return null;
        }
        else
            return null;
    }
}
