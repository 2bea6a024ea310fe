/*
 * Fills the new-track hover from three inputs: a track name, where null means not yet named, a
 * flag for whether a start/finish line exists, and a ready-made text for the start/finish row. The
 * name sets its label and checkbox. The flag alone chooses the start/finish checkbox, the button
 * text ("Drive!" or "Set"), the help picture and the help text.
 */
package unnamed;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

public class NewTrackAssistantView extends HoverDialog {
    public NewTrackAssistantView(Activity activity) {
        super(activity, R.layout.assistant_newtrack);
    }

    public void showNewTrackState(String trackName, boolean hasStartFinish, String startHeadingOrFixes) {
        String nameLabel = StringUtils.LOCSTR(R.string.ls_Name);
        if (trackName != null)
            nameLabel = String.format(StringUtils.getFormattedResource(R.string.ls_Name_______), trackName);
        TextView nameTextField = (TextView) findViewById(R.id.nameLabel);
        nameTextField.setText(nameLabel);
        CheckBox nameCheck = (CheckBox) findViewById(R.id.nameCheckbox);
        if(trackName != null)
            nameCheck.setChecked(true);
        else
            nameCheck.setChecked(false);
        TextView startLabel = (TextView) findViewById(R.id.startFinishLabel);
        // The caller's text is shown unchanged, with no lookup or formatting.
        startLabel.setText(startHeadingOrFixes);
        CheckBox startCheck = (CheckBox) findViewById(R.id.stopStartCheckbox);
        String defineButtonText;
        int helpImage;
        int helpLabel;
        if(hasStartFinish) {
            startCheck.setChecked(true);
            defineButtonText = "Drive!";
            helpImage = R.drawable.newtrackdrivehelp;
            helpLabel = R.string.ls_Your_track_is_ready_to_use__Just_mount_your_device_and_start_driving_;
        } else {
            startCheck.setChecked(false);
            defineButtonText = "Set";
            helpImage = R.drawable.newtrackstopstarthelp;
            helpLabel = R.string.ls_To_create_your_custom_track__walk_to_the_start_finish_line_and_press_the__ui_Set__ui__button_;
        }
        // Apply changes to Hover
        ImageView helpImageItem = (ImageView) findViewById(R.id.helpImage);
        helpImageItem.setImageResource(helpImage);
        TextView helpLabelItem = (TextView) findViewById(R.id.helpLabel);
        helpLabelItem.setText(StringUtils.styledString(StringUtils.LOCSTR(helpLabel), StringUtils.TextMetaStyle.TileHelpTextMetaStyle));
        LinearLayout defineButton = (LinearLayout) findViewById(R.id.defineButton);
        TextView defineButtonItem = (TextView) defineButton.findViewById(R.id.buttonText);
        // The button text is a literal English label passed through LOCSTR.
        defineButtonItem.setText(StringUtils.LOCSTR(defineButtonText));
    }
}
