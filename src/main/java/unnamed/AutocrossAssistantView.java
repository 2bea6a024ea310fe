/*
 * Shows the autocross setup assistant as a hover dialog that its owning AutocrossAssistant
 * refreshes through updateDisplay. Each call rewrites every label, checkbox, help picture and the
 * action button from the passed values alone, so the view keeps no step state of its own. Showing
 * or hiding the dialog also tells the assistant to update its refresh timer.
 */
package unnamed;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.laptimer.activities.assistants.AutocrossAssistant;
import com.obrivik.tripmaster.R;

public class AutocrossAssistantView extends HoverDialog {
    private AutocrossAssistant autocrossAssistant;

    public AutocrossAssistantView(Activity activity, AutocrossAssistant assistant) {
        super(activity, R.layout.assistant_autocross);
        autocrossAssistant = assistant;
    }

    /**
     * The name row is checked exactly when name is non-null. A null name shows the plain localized
     * label instead of the formatted one.
     */
    public void updateDisplay(String name, boolean startDefined, String startInfo, boolean finishDefined, String finishInfo) {

        String nameLabel = StringUtils.LOCSTR(R.string.ls_Name);

        if (name != null) {
            nameLabel = String.format(StringUtils.getFormattedResource(R.string.ls_Name_______), name);
        }

        ((TextView) findViewById(R.id.nameLabel)).setText(nameLabel);
        CheckBox nameCheckbox = (CheckBox) findViewById(R.id.nameCheckbox);
        if (name != null) {
            nameCheckbox.setChecked(true);
        }
        else {
            nameCheckbox.setChecked(false);
        }

        // The help picture and text follow the setup steps. A missing start picks the start help,
        // and a set start picks the finish help. A defined finish overrides either with the done
        // help, even when start is unset.
        int help = 0;
        int helpText = 0;

        CheckBox startCheckbox = (CheckBox) findViewById(R.id.startCheckbox);
        TextView startLabel = (TextView) findViewById(R.id.startLabel);
        if (startDefined) {
            startCheckbox.setChecked(true);
            startLabel.setText(startInfo);
            help = R.drawable.autocrossfinishhelp;
            helpText = R.string.ls_Walk__hl_directly__hl__to_the_finishing_line_and_press_the__ui_Set__ui__button__Check_for_a_good_GPS_signal_;
        }
        else {
            startLabel.setText(StringUtils.LOCSTR(R.string.ls_Define_Start));
            startCheckbox.setChecked(false);
            help = R.drawable.autocrossstarthelp;
            helpText = R.string.ls_To_create_your_custom_autocross_track__walk_to_the_starting_line_or_staging_area_and_press_the__ui_Set__ui__button_;
        }

        // Unlike the start label, the finish label shows finishInfo as passed, whether or not the
        // finish is defined.
        CheckBox finishCheckbox = (CheckBox) findViewById(R.id.finishCheckbox);
        if (finishDefined) {
            finishCheckbox.setChecked(true);
            help = R.drawable.autocrossdonehelp;
            helpText = R.string.ls_Your_autocross_course_is_ready_to_use__Just_mount_your_device_and_start_driving_;
        }
        else {
            finishCheckbox.setChecked(false);
        }

        ((TextView) findViewById(R.id.finishLabel)).setText(finishInfo);
        ((ImageView) findViewById(R.id.helpImage)).setImageResource(help);
        ((TextView) findViewById(R.id.helpLabel)).setText(StringUtils.styledString(StringUtils.LOCSTR(helpText), StringUtils.TextMetaStyle.TileHelpTextMetaStyle));

        LinearLayout defineButton = (LinearLayout) findViewById(R.id.defineButton);



        // The button reads Drive only when both start and finish are defined. Any other
        // combination keeps it as Set.
        if (startDefined && finishDefined) {
            ((TextView) defineButton.findViewById(R.id.buttonText)).setText(StringUtils.LOCSTR(R.string.ls_Drive_));
        }
        else {
            ((TextView) defineButton.findViewById(R.id.buttonText)).setText(StringUtils.LOCSTR(R.string.ls_Set));
        }
    }

    @Override
    public void setShown(boolean shown) {
        // The assistant's timer is updated only after the base class has applied the new
        // visibility.
        super.setShown(shown);
        autocrossAssistant.updateRefreshTimer();
    }
}
