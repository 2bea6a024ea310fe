/*
 * Fills a setup hover for two items, a driver id and a vehicle id, where null means missing. From
 * them, showDriverAndVehicle sets the item labels and checkboxes, the help picture and text, and
 * the next-step button. It also rearranges the bottom button row. When the driver is set but the
 * vehicle is missing, the single next-step button is hidden and select-vehicle and define-vehicle
 * buttons with a separator are shown instead.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

public class DefineUserAssistantView extends HoverDialog {
    public DefineUserAssistantView(Activity activity) {
        super(activity, R.layout.assistant_defineuser);
    }

    /**
     * A missing driver always gives "Define Driver", whatever the vehicle. Driver without vehicle
     * gives "Define Vehicle" with vehicle help. Both present gives "Continue" with the done help
     * and no button image.
     */
    public void showDriverAndVehicle(String driverId, String vehicleId) {
        String driverIdText = (driverId != null) ? String.format(StringUtils.getFormattedResource(R.string.ls_Driver_ID_______), driverId) : StringUtils.LOCSTR(R.string.ls_Driver_ID);
        String vehicleLabel = (vehicleId != null) ? String.format(StringUtils.getFormattedResource(R.string.ls_Vehicle_______), vehicleId) : StringUtils.LOCSTR(R.string.ls_Vehicle);
        TextView driverIDLabel = (TextView) findViewById(R.id.driverIDLabel);
        driverIDLabel.setText(driverIdText);
        TextView vehicleLabelObject = (TextView) findViewById(R.id.vehicleLabel);
        vehicleLabelObject.setText(vehicleLabel);
        int helpImageId = R.drawable.defineuserdriveridhelp;
        int helpLabelId = R.string.ls_Please_enter_a_3_digit_abbreviation_for_your_name_to_be_used_in_the_Hall_of_Fame_etc_;
        // These defaults cover both driver-missing cases; only the two driver-present branches
        // override them.
        int nextStepButtonImageId = R.drawable.driverdecoration;
        String nextStepButtonLabel = "Define Driver";
        CheckBox driverIDCheckbox = (CheckBox) findViewById(R.id.driverIDCheckbox);
        CheckBox vehicleCheckbox = (CheckBox) findViewById(R.id.vehicleCheckbox);
        driverIDCheckbox.setChecked(driverId != null);
        if (vehicleId != null) {
            // Vehicle defined. If driver is missing, request driver. If not, request permission to start
            vehicleCheckbox.setChecked(true);
            if (driverId == null) {
                nextStepButtonLabel = "Define Driver";
            } else {
                nextStepButtonLabel = "Continue";
                // Id 0 clears the button image when everything is defined.
                nextStepButtonImageId = 0;
                helpImageId = R.drawable.defineuserdonehelp;
                helpLabelId = R.string.ls_Basic_user_settings_defined__Progress_by_loading_your_track_or_defining_an_autocross_;
            }
        } else {
            // Vehicle is missing. If driver is present, request vehicle. If not, request driver
            vehicleCheckbox.setChecked(false);
            if (driverId == null) {
                nextStepButtonLabel = "Define Driver";
            } else {
                nextStepButtonLabel = "Define Vehicle";
                nextStepButtonImageId = R.drawable.vehicledecoration;
                helpImageId = R.drawable.defineuservehiclehelp;
                helpLabelId = R.string.ls_Select_an_existing__or_add_a_new_vehicle_for_driving__Can_be_changed_later_on_;
            }
        }
        // Apply data
        ImageView helpImage = (ImageView) findViewById(R.id.helpImage);
        helpImage.setImageResource(helpImageId);
        TextView label = (TextView) findViewById(R.id.helpLabel);
        label.setText(StringUtils.styledString(StringUtils.LOCSTR(helpLabelId), StringUtils.TextMetaStyle.TileHelpTextMetaStyle));
        LinearLayout nextStepButton = (LinearLayout) findViewById(R.id.nextStepButton);
        TextView nextStepButtonText = (TextView) nextStepButton.findViewById(R.id.buttonText);
        nextStepButtonText.setText(StringUtils.LOCSTR(nextStepButtonLabel));
        ImageView nextStepButtonImage = (ImageView) nextStepButton.findViewById(R.id.buttonImage);
        nextStepButtonImage.setImageResource(nextStepButtonImageId);
        LinearLayout selectVehicleButton = (LinearLayout) findViewById(R.id.selectVehicleButton);
        LinearLayout defineVehicleButton = (LinearLayout) findViewById(R.id.defineVehicleButton);
        View defineVehicleSep = findViewById(R.id.defineVehicleSep);
        LinearLayout buttonRow = (LinearLayout) findViewById(R.id.buttonRow);
        // This condition matches exactly the "Define Vehicle" branch, so in that case the
        // next-step button and its label are hidden behind the two vehicle buttons.
        if (driverId != null && vehicleId == null) {
            selectVehicleButton.setVisibility(View.VISIBLE);
            defineVehicleButton.setVisibility(View.VISIBLE);
            defineVehicleSep.setVisibility(View.VISIBLE);
            nextStepButton.setVisibility(View.GONE);
            // The weight sum follows the number of visible buttons: 2 for the two vehicle buttons,
            // 1 for the next-step button alone.
            buttonRow.setWeightSum(2);
        } else {
            selectVehicleButton.setVisibility(View.GONE);
            defineVehicleButton.setVisibility(View.GONE);
            defineVehicleSep.setVisibility(View.GONE);
            nextStepButton.setVisibility(View.VISIBLE);
            buttonRow.setWeightSum(1);
        }
    }
}
