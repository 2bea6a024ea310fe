/*
 * Walks the user through entering a driver ID and a Pozyx tag ID in a hover view, and keeps a
 * three-step status that decides what each tap does. The constructor and refreshStatus work out
 * the status from the stored driver ID and the tag read from Pozyx. Taps reach onViewClicked,
 * which stops the assistant before it opens a dialog. The driver dialog reports back through a
 * static assistant reference, stores the entry in UserManager and restarts the assistant. Once
 * both values are set, a tap on the next button finishes the assistant and opens the timer.
 */
package com.obrivik.laptimer.activities.assistants;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.Pozyx;
import com.obrivik.gpslibrary.model.UserManager;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.tripmaster.R;

import unnamed.DefineIndoorAssistantView;
import unnamed.HoverDialog;
import unnamed.InputDialogFragment;
import unnamed.KartTagHelper;

/**
 * Handles defining the driver name and the Pozyx tag ID
 */
public class DefineIndoorAssistant extends Assistant {
	/**
	 * Null while no driver ID is set, so the status checks can test for null.
	 */
	private String driverId;

	/**
	 * A tag of 0 counts as no tag throughout this class.
	 */
	private long tagId;

    DefineIndoorStatus status;
	
	private DefineIndoorAssistantView getAssistantView() {
		return (DefineIndoorAssistantView)getOrCreateTimer();
	}

    public DefineIndoorAssistant(Activity parent, OnFinishListener aFinishListener) {
        super(parent, aFinishListener);
    	driverId = UserManager.getDriverID();
        tagId = Pozyx.PozyxGetTagID();
	    // A stored driver ID with tag 0 gives DefineTagID, and with a non-zero tag gives Ready.
	    // With no stored driver ID, driverId is cleared to null.
	    if (UserManager.isDriverIDSet()) {
            status = DefineIndoorStatus.DefineIndoorStatusDefineTagID;
            if (tagId != 0)
                status = DefineIndoorStatus.DefineIndoorStatusReady;

	    } else {
		    driverId = null;
		    status = DefineIndoorStatus.DefineIndoorStatusDefineDriverID;
	    }
    }

    @Override
    protected HoverDialog createTimer() {
        DefineIndoorAssistantView anAssistantView = new DefineIndoorAssistantView(activity);
        anAssistantView.setTimeout(10*60*1000);

        View.OnClickListener anAction = new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onViewClicked(aView);
            }
        };

        // All three views share one listener, so onViewClicked alone picks the step from the
        // status and the tapped view.
        anAssistantView.findViewById(R.id.driverIDCheckbox).setOnClickListener(anAction);
        anAssistantView.findViewById(R.id.tagIDCheckbox).setOnClickListener(anAction);
		anAssistantView.findViewById(R.id.nextStepButton).setOnClickListener(anAction);

        return anAssistantView;
    }
    
    @Override
    public void refreshView() {
    	getAssistantView().showDriverAndKart(driverId, tagId);
    }

    private void onDriverIdEntered(CharSequence driver) {
        driverId = driver.toString();
        if (driverId == null || driverId.equals("")) {
            // Empty input falls back to the placeholder driver ID
            driverId = UserManager.placeholderDriverID;
        }

        UserManager.setDriverID(driverId);

        // If we already have a kart ID, have all to get rolling
        if (tagId != 0)
            status = DefineIndoorStatus.DefineIndoorStatusReady;
        else
            status = DefineIndoorStatus.DefineIndoorStatusDefineTagID;
    }
    /**
     * Re-reads the tag from Pozyx, rebuilds the status from driverId and that tag, then restarts
     * the assistant view.
     */
    public void refreshStatus() {
        tagId = Pozyx.PozyxGetTagID();

        if (driverId != null)
            status = tagId != 0 ? DefineIndoorStatus.DefineIndoorStatusReady : DefineIndoorStatus.DefineIndoorStatusDefineTagID;
        else
            status = DefineIndoorStatus.DefineIndoorStatusDefineDriverID;

        start();

    }

    /** Handle tapping on the view */
    public void onViewClicked(View aView) {
        // The driver dialog opens for the next button while the driver is missing, or for the
        // driver checkbox at any status. stop() comes first, and the dialog's confirm or cancel
        // callback calls start() again.
        if ((status == DefineIndoorStatus.DefineIndoorStatusDefineDriverID
            && aView == getAssistantView().findViewById(R.id.nextStepButton))
		        || aView == getAssistantView().findViewById(R.id.driverIDCheckbox)) {
            // Define the driver name
            stop();
            DriverIdTextDialog aDialog = new DriverIdTextDialog();

            // showFor must run before show so the dialog's static assistant is set before any
            // callback can run.
            aDialog.showFor("Driver Name", driverId, "Three character driver name used for Online Racing", this);
            aDialog.setMaxTextLength(UserManager.defaultDriverIDLength);

            aDialog.show(activity.getFragmentManager(), "TextEditChange");

        } else if (status == DefineIndoorStatus.DefineIndoorStatusDefineTagID || aView == getAssistantView().findViewById(R.id.tagIDCheckbox)) {
            // Define the Kart ID
            stop();
            if (aView == getAssistantView().findViewById(R.id.driverIDCheckbox)) {
                status = DefineIndoorStatus.DefineIndoorStatusDefineDriverID;
                DriverIdTextDialog aDialog = new DriverIdTextDialog();

                aDialog.showFor("Driver Name", driverId, "Three character driver name used for Online Racing", this);
                aDialog.setMaxTextLength(UserManager.defaultDriverIDLength);
                aDialog.show(activity.getFragmentManager(), "TextEditChange");
            } else {
                KartTagHelper.showTagIdDialog(LapTimerTiledActivity.getInstance(), 8);
            }
        } else {
            // All defined: close the assistant and show the timer
            status = DefineIndoorStatus.DefineIndoorStatusDefineDriverID;
            finish();
            LapTimerTiledActivity.getInstance().openTimer();
        }
    }

    // Short description of the current driver and kart
    public static String tileDescriptionForView(String label, Context context) {
        // Example: driver ABC with tag 12 gives "ABC, " plus the localized kart label plus " #12".
        // A tag alone gives only the kart part, a driver alone gives only the ID, and neither
        // gives null.
        if (UserManager.isDriverIDSet() && Pozyx.PozyxGetTagID() != 0)
            return UserManager.getDriverID() + ", " + StringUtils.LOCSTR(R.string.ls_Kart) + " #" + Pozyx.PozyxGetTagID();
        if (Pozyx.PozyxGetTagID() != 0)
            return StringUtils.LOCSTR(R.string.ls_Kart) + " #" + Pozyx.PozyxGetTagID();
        if (UserManager.isDriverIDSet())
            return UserManager.getDriverID();
        return null;
    }
    enum DefineIndoorStatus {
        DefineIndoorStatusDefineDriverID,
        DefineIndoorStatusDefineTagID,
        DefineIndoorStatusReady
    }

	public static class DriverIdTextDialog extends InputDialogFragment {
        /**
         * Static, so every dialog of this class shares it, and the latest showFor call decides
         * which assistant receives results.
         */
        static DefineIndoorAssistant assistant;

        public void showFor(String title, String message, String help, DefineIndoorAssistant anAssistant) {
            configure(title, message, help);
            assistant = anAssistant;
        }

        @Override
        public void onInputConfirmed(CharSequence result) {
            if (assistant != null) {
                assistant.onDriverIdEntered(result);
                assistant.start();
            } else {
                Log.e("ERROR", "NextStepTextFieldDialog created without assistant set!");
            }
        }

        @Override
        public void onCancelled() {
            if (assistant != null) {
                assistant.start();
            } else {
                Log.e("ERROR", "NextStepTextFieldDialog created without assistant set!");
            }
        }
    }
}
