/*
 * Shows a hover dialog from the assistant_loadtrack layout and switches its widgets between two
 * states: no track loaded, or a track ready to drive. showTrackState looks up each widget by id on
 * every call. For each state it sets the two checkboxes, the help image and the styled help text,
 * and the caption and icon of the one button that either selects a track or starts driving.
 */
package unnamed;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

public class LoadTrackAssistantView extends HoverDialog {
    public LoadTrackAssistantView(Activity activity) {
        // The layout must contain every id that showTrackState looks up, or that method fails when
        // it uses a view it did not find.
        super(activity, R.layout.assistant_loadtrack);
    }

    /**
     * A trackNo of 255 means no track is loaded. Any other value counts as a loaded track, and its
     * name is looked up for the label.
     */
    public void showTrackState(int trackNo) {
        // Views are looked up on every call, so the method can be called again whenever the track
        // state changes. The button's text and image are children found inside selectDriveButton.
        TextView selectTrackLabel = (TextView) findViewById(R.id.selectTrackLabel);
        CheckBox selectTrackCheckbox = (CheckBox) findViewById(R.id.selectTrackCheckbox);
        CheckBox driveCheckbox = (CheckBox) findViewById(R.id.driveCheckbox);
        ImageView helpImage = (ImageView) findViewById(R.id.helpImage);
        TextView helpLabel = (TextView) findViewById(R.id.helpLabel);
        LinearLayout selectDriveButton = (LinearLayout) findViewById(R.id.selectDriveButton);
        // With no track, the drive checkbox is unchecked and disabled, and the single button
        // offers track selection instead of driving.
        if (trackNo == 255) {
            // Track is missing
            selectTrackCheckbox.setChecked(false);
            driveCheckbox.setChecked(false);
            driveCheckbox.setEnabled(false);
            helpImage.setImageResource(R.drawable.loadtrackselecthelp);
            // The localized help text gets the tile help style before it is shown.
            helpLabel.setText(StringUtils.styledString(StringUtils.LOCSTR(R.string.ls_Select_your_track_from__hl_PRODUCTNAME_s__hl__database_and_start_driving_immediately_), StringUtils.TextMetaStyle.TileHelpTextMetaStyle));
            TextView selectDriveButtonText = (TextView) selectDriveButton.findViewById(R.id.buttonText);
            selectDriveButtonText.setText(StringUtils.LOCSTR(R.string.ls_Select_Track));
            ImageView selectDriveButtonImage = (ImageView) selectDriveButton.findViewById(R.id.buttonImage);
            selectDriveButtonImage.setImageResource(R.drawable.trackdecoration);
            // The label has the same caption here as in the loaded state, so only the checkbox
            // shows that no track is selected.
            selectTrackLabel.setText(StringUtils.LOCSTR(R.string.ls_Track_Selected));
        } else {
            // Track is present
            selectTrackCheckbox.setChecked(true);
            driveCheckbox.setChecked(true);
            driveCheckbox.setEnabled(true);
            helpImage.setImageResource(R.drawable.loadtrackdrivehelp);
            helpLabel.setText(StringUtils.styledString(StringUtils.LOCSTR(R.string.ls_Track_is_ready_for_use__Press__ui_Drive___ui__to_drive__Don_t_touch__hl_PRODUCTNAME__hl___it_times_automatically_), StringUtils.TextMetaStyle.TileHelpTextMetaStyle));
            TextView selectDriveButtonText = (TextView) selectDriveButton.findViewById(R.id.buttonText);
            selectDriveButtonText.setText(StringUtils.LOCSTR(R.string.ls_Drive_));
            ImageView selectDriveButtonImage = (ImageView) selectDriveButton.findViewById(R.id.buttonImage);
            // Both states share one button; this method changes only its text and icon, and sets
            // no click handling.
            selectDriveButtonImage.setImageResource(R.drawable.settriggerdecoration);
            selectTrackLabel.setText(StringUtils.LOCSTR(R.string.ls_Track_Selected));
            // The label shows the name of the track with number trackNo.
            selectTrackLabel.setText(String.format(StringUtils.getFormattedResource(R.string.ls_Track_Selected_______), Globals.getLaps().getTracknameFromTrack(trackNo)));
        }
    }
}
