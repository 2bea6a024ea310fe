/*
 * Walks the user through entering a driver ID and choosing a vehicle, and keeps a three-step
 * status that decides what each tap does. The constructor works out the status from the stored
 * driver ID and the current vehicle index, where 0 counts as no vehicle. Taps reach onViewClicked,
 * which stops the assistant before it opens the driver dialog or starts the activity that defines
 * or selects a vehicle. selectVehicle and restoreVehicle take a vehicle back in, and the driver
 * dialog calls back through a static reference before restarting the assistant. A tap not claimed
 * by the driver or vehicle steps finishes the assistant.
 */
package com.obrivik.laptimer.activities.assistants;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.UserManager;
import com.obrivik.laptimer.activities.VehicleDescriptionDetailsActivity;
import com.obrivik.laptimer.activities.selection.VehicleSelectionActivity;
import com.obrivik.laptimer.views.dashboard.LapInfoDashboardItem;
import com.obrivik.tripmaster.R;

import unnamed.DefineUserAssistantView;
import unnamed.HoverDialog;
import unnamed.InputDialogFragment;

/**
 * Handles defining the driver name and the current vehicle
 */
public class DefineUserAssistant extends Assistant {
	/**
	 * Null while no driver ID is set; selectVehicle and restoreVehicle use the null to keep the
	 * status at DefineDriverID.
	 */
	private String driverId;

	/**
	 * Index into the global vehicle list, where 0 means no vehicle for both the status and
	 * refreshView.
	 */
	private int vehicleIndex;

    DefineUserStatus status;
	
	private DefineUserAssistantView getAssistantView() {
		return (DefineUserAssistantView)getOrCreateTimer();
	}

    public DefineUserAssistant(Activity parent, OnFinishListener aFinishListener) {
        super(parent, aFinishListener);
    	driverId = UserManager.getDriverID();
        vehicleIndex = Globals.getVehicles().getCurrentVehicle();
	    // A stored driver ID gives DefineVehicle, or Ready if a vehicle is already current.
	    // Otherwise driverId is cleared to null.
	    if (UserManager.isDriverIDSet()) {
            status = DefineUserStatus.DefineUserStatusDefineVehicle;
            if (vehicleIndex != 0)
                status = DefineUserStatus.DefineUserStatusReady;

	    } else {
		    driverId = null;
		    status = DefineUserStatus.DefineUserStatusDefineDriverID;
	    }
    }

    @Override
    protected HoverDialog createTimer() {
        DefineUserAssistantView anAssistantView = new DefineUserAssistantView(activity);
        anAssistantView.setTimeout(10*60*1000);

        View.OnClickListener anAction = new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onViewClicked(aView);
            }
        };

        // Five views share one listener, and onViewClicked tells them apart by comparing against
        // findViewById.
        anAssistantView.findViewById(R.id.driverIDCheckbox).setOnClickListener(anAction);
        anAssistantView.findViewById(R.id.vehicleCheckbox).setOnClickListener(anAction);
		anAssistantView.findViewById(R.id.nextStepButton).setOnClickListener(anAction);
		anAssistantView.findViewById(R.id.defineVehicleButton).setOnClickListener(anAction);
		anAssistantView.findViewById(R.id.selectVehicleButton).setOnClickListener(anAction);

        return anAssistantView;
    }
    
    @Override
    public void refreshView() {
    	// The (short) cast narrows the index for getVehicleName; with index 0 the view gets a null
    	// vehicle name instead.
    	getAssistantView().showDriverAndVehicle(driverId, vehicleIndex != 0 ? Globals.getVehicles().getVehicleName((short)vehicleIndex) : null);
    }
    
    /// Makes the given vehicle the current one
    public void selectVehicle(int aVehicleIndex) {
        // Unlike restoreVehicle, this also makes the index the global current vehicle, so later
        // constructors and tileDescriptionForView see it.
        vehicleIndex = aVehicleIndex;
        Globals.getVehicles().setCurrentVehicle(vehicleIndex);
        if (driverId != null)
            status = DefineUserStatus.DefineUserStatusReady;
        else
            status = DefineUserStatus.DefineUserStatusDefineDriverID;
    }

    private void onDriverIdEntered(CharSequence driver) {
        driverId = driver.toString();
        if (driverId == null || driverId.equals("")) {
            // Empty input falls back to the placeholder driver ID
            driverId = UserManager.placeholderDriverID;
        }

        UserManager.setDriverID(driverId);

        // If we already have a vehicle description, have all to get rolling
        if (vehicleIndex != 0)
            status = DefineUserStatus.DefineUserStatusReady;
        else
            status = DefineUserStatus.DefineUserStatusDefineVehicle;
    }
	public void restoreVehicle(int aVehicleIndex) {
		// Sets only the local index and status and leaves the global current vehicle unchanged.
		// With a driver ID set, any index, even 0, yields Ready.
		vehicleIndex = aVehicleIndex;
		if (driverId == null)
			status = DefineUserStatus.DefineUserStatusDefineDriverID;
		else
			status = DefineUserStatus.DefineUserStatusReady;
	}

    /** Handle tapping on the view:
     *   Tap of driver -> dialog to enter the driver name
     *   Tap of vehicle -> define or select a vehicle
     */
    public void onViewClicked(View aView) {
        // The driver dialog opens for the next button while the driver is missing, or for the
        // driver checkbox at any status. stop() comes first, and the dialog's callbacks call
        // start() again.
        if ((status == DefineUserStatus.DefineUserStatusDefineDriverID
            && aView == getAssistantView().findViewById(R.id.nextStepButton))
		        || aView == getAssistantView().findViewById(R.id.driverIDCheckbox)) {
            // Define the driver name
            stop();
            DriverIdTextDialog aDialog = new DriverIdTextDialog();

            aDialog.showFor("Driver Name", driverId, "Three character driver name used for Online Racing", this);
            aDialog.setMaxTextLength(UserManager.defaultDriverIDLength);

            aDialog.show(activity.getFragmentManager(), "TextEditChange");

        } else if (status == DefineUserStatus.DefineUserStatusDefineVehicle || aView == getAssistantView().findViewById(R.id.vehicleCheckbox)) {
            // Define the vehicle
            stop();
            // Inside the vehicle branch, the define button opens the details activity with request
            // code 6. The remaining views, such as the vehicle checkbox, open selection with
            // request code 3 and pass the current index as the preselection.
            if (aView == getAssistantView().findViewById(R.id.defineVehicleButton)) {
                // Start sequence to collect vehicle parameters
                Intent aVehicleDetails = new Intent(activity, VehicleDescriptionDetailsActivity.class);
                aVehicleDetails.putExtra("vehicleClasses", 4);
                activity.startActivityForResult(aVehicleDetails, 6);
            } else if (aView == getAssistantView().findViewById(R.id.driverIDCheckbox)) {
                status = DefineUserStatus.DefineUserStatusDefineDriverID;
                DriverIdTextDialog aDialog = new DriverIdTextDialog();

                aDialog.showFor("Driver Name", driverId, "Three character driver name used for Online Racing", this);
                aDialog.setMaxTextLength(UserManager.defaultDriverIDLength);
                aDialog.show(activity.getFragmentManager(), "TextEditChange");
            } else {
                // Start sequence to select existing vehicle
                Intent aSelectVehicle = new Intent(activity, VehicleSelectionActivity.class);
                aSelectVehicle.putExtra("selectedIndex", vehicleIndex);
                aSelectVehicle.putExtra("vehicleClasses", 4);
                activity.startActivityForResult(aSelectVehicle, 3);
            }
        } else {
            // All defined: close the assistant
            status = DefineUserStatus.DefineUserStatusDefineDriverID;
            finish();
        }
    }

    // Short description of the current driver and vehicle
    public static String tileDescriptionForView(String label, Context context) {
        // Reads the global current vehicle, so it reflects selectVehicle but not restoreVehicle.
        return LapInfoDashboardItem.getDriverAndVehicle(Globals.getVehicles().getCurrentVehicle());
    }

    enum DefineUserStatus {
        DefineUserStatusDefineDriverID,
        DefineUserStatusDefineVehicle,
        DefineUserStatusReady
    }

	public static class DriverIdTextDialog extends InputDialogFragment {
        /**
         * Static, so every dialog of this class shares it; the latest showFor call, which must run
         * before show, decides which assistant gets results.
         */
        static DefineUserAssistant assistant;

        public void showFor(String title, String message, String help, DefineUserAssistant anAssistant) {
            configure(title, message, help);
            assistant = anAssistant;
        }

        @Override
        public void onInputConfirmed(CharSequence result) {
            // Stores the entry, which recomputes the status, then restarts the assistant that was
            // stopped before the dialog opened.
            if (assistant != null) {
                assistant.onDriverIdEntered(result);
                assistant.start();
            } else {
                Log.e("ERROR", "NextStepTextFieldDialog created without assistant set!");
            }
        }

        @Override
        public void onCancelled() {
            // Cancelling keeps the previous driver ID and status and only restarts the assistant.
            if (assistant != null) {
                assistant.start();
            } else {
                Log.e("ERROR", "NextStepTextFieldDialog created without assistant set!");
            }
        }
    }
}
