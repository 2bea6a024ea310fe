/*
 * Fills a setup hover that tracks two items, a driver id and a kart number, and marks each with a
 * checkbox. A null driver id and a kart number of 0 count as missing. From which items are
 * present, showDriverAndKart picks the help picture, the help text and the next-step button's
 * label and image. Every call rewrites all of these views, so the panel reflects only the latest
 * pair passed in.
 */
package unnamed;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

public class DefineIndoorAssistantView extends HoverDialog {
    public DefineIndoorAssistantView(Activity activity) {
        super(activity, R.layout.assistant_defineindoor);
    }

    /**
     * Four outcomes: neither item set, or only the kart set, gives "Define Driver" with the driver
     * decoration. Only the driver set gives "Select Tag ID" with the vehicle decoration and
     * vehicle help. Both set gives "Drive!" with the done help and no button image.
     */
    public void showDriverAndKart(String driverId, long kartNumber) {
        // A present driver id fills the format resource; otherwise the plain label is shown.
        String driverIdText = (driverId != null) ? String.format(StringUtils.getFormattedResource(R.string.ls_Driver_ID_______), driverId) : StringUtils.LOCSTR(R.string.ls_Driver_ID);
        // A non-zero number is appended in parentheses; for example, 12 gives the kart label
        // followed by " (12)".
        String tagIdText = (kartNumber != 0) ? StringUtils.LOCSTR(R.string.ls_Kart_Number) + " (" + kartNumber + ")" : StringUtils.LOCSTR(R.string.ls_Kart_Number);
        TextView driverIDLabel = (TextView) findViewById(R.id.driverIDLabel);
        driverIDLabel.setText(driverIdText);
        TextView tagIDLabel = (TextView) findViewById(R.id.tagIDLabel);
        tagIDLabel.setText(tagIdText);
        // The driver-id help is the default and stays unless the driver is present.
        int helpImageId = R.drawable.defineuserdriveridhelp;
        int helpLabelId = R.string.ls_Please_enter_a_3_digit_abbreviation_for_your_name_to_be_used_in_the_Hall_of_Fame_etc_;
        // Stays 0 only in the "Drive!" case, which clears the button image.
        int nextStepButtonImageId = 0;
        String nextStepButtonLabel;
        CheckBox driverIDCheckbox = (CheckBox) findViewById(R.id.driverIDCheckbox);
        CheckBox tagIDCheckbox = (CheckBox) findViewById(R.id.tagIDCheckbox);
        driverIDCheckbox.setChecked(driverId != null);
        if (kartNumber != 0) {
            // Tag ID defined. If driver is missing, request driver. If not, request permission to start
            tagIDCheckbox.setChecked(true);
            if (driverId == null) {
                nextStepButtonLabel = "Define Driver";
                nextStepButtonImageId = R.drawable.driverdecoration;
            } else {
                nextStepButtonLabel = "Drive!";
                helpImageId = R.drawable.defineuserdonehelp;
                helpLabelId = R.string.ls_Basic_user_settings_defined__You_can_start_driving_now_;
            }
        } else {
            // Tag ID is missing. If driver is present, request Tag ID. If not, request driver
            tagIDCheckbox.setChecked(false);
            if (driverId == null) {
                nextStepButtonLabel = "Define Driver";
                nextStepButtonImageId = R.drawable.driverdecoration;
            } else {
                nextStepButtonLabel = "Select Tag ID";
                nextStepButtonImageId = R.drawable.vehicledecoration;
                helpImageId = R.drawable.defineuservehiclehelp;
                helpLabelId = R.string.ls_Select_the_kart_number_communicated_by_your_organizer_;
            }
        }
        // Apply data
        ImageView helpImage = (ImageView) findViewById(R.id.helpImage);
        helpImage.setImageResource(helpImageId);
        TextView label = (TextView) findViewById(R.id.helpLabel);
        label.setText(StringUtils.styledString(StringUtils.LOCSTR(helpLabelId), StringUtils.TextMetaStyle.TileHelpTextMetaStyle));
        LinearLayout nextStepButton = (LinearLayout) findViewById(R.id.nextStepButton);
        TextView nextStepButtonText = (TextView) nextStepButton.findViewById(R.id.buttonText);
        // The button labels are literal English texts passed through LOCSTR.
        nextStepButtonText.setText(StringUtils.LOCSTR(nextStepButtonLabel));
        ImageView nextStepButtonImage = (ImageView) nextStepButton.findViewById(R.id.buttonImage);
        nextStepButtonImage.setImageResource(nextStepButtonImageId);
    }
}
