package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.views.collections.TagsView;
import com.obrivik.tripmaster.R;

/** 
 * lap list filter hover showing;
 *   - the selected vehicle
 *   - the selected dates
 *   - the selected tags
 *   - the active filter attribute
 */

public class LapListFilterHover extends HoverDialog {

    public LapListFilterHover(Activity activity) {
        // None of the views updateFilter looks up are null-checked, so this layout must contain
        // all of them.
        super(activity, R.layout.hover_laplistfilter);
    }

    // Display current options    
    public void updateFilter(String vehicleName, String dateString, int calicon, int tags, String selectedAttribute) {

        // Vehicle
        vehicleName = StringUtils.LOCSTR(vehicleName);
        ((TextView) ((LinearLayout) findViewById(R.id.vehicleButton)).findViewById(R.id.buttonText)).setText(vehicleName);

        // Dates
        LinearLayout datelayout = (LinearLayout) findViewById(R.id.dateButton);
        ((TextView) datelayout.findViewById(R.id.buttonText)).setText(dateString);
        ((ImageView) datelayout.findViewById(R.id.imageView)).setImageResource(calicon);

        // Determine if attribute is active and show it in the label if so
        TextView amountlabel = (TextView) findViewById(R.id.numLapsLabel);
        // With an active attribute, the label reads the filter text followed by the attribute in
        // parentheses, such as "Filter (X)".
        if (selectedAttribute != null) amountlabel.setText(String.format("%s (%s)",StringUtils.LOCSTR(R.string.ls_Filter), selectedAttribute));
        else amountlabel.setText(StringUtils.LOCSTR(R.string.ls_Filter));
        
        // Tags
        LinearLayout tagslayout = (LinearLayout) findViewById(R.id.tagsButton);
        // The inner button layout is looked up inside the tags button, while the tag view is
        // looked up on the whole hover.
        LinearLayout bllayout = (LinearLayout) tagslayout.findViewById(R.id.buttonLayout);
        TagsView tagsview = (TagsView) findViewById(R.id.tagsView);
        // A nonzero mask shows the tags; zero shows the "Any Tags" text and icon instead.
        if(tags!=0) {
            bllayout.setVisibility(View.GONE);  // if we must show a tag, hide the contents
            tagsview.setVisibility(View.VISIBLE);
            tagsview.setTags(tags);
        } else {
            tagsview.setVisibility(View.GONE); // no tags to show
            bllayout.setVisibility(View.VISIBLE);
            TextView anytagstext = ((TextView) tagslayout.findViewById(R.id.buttonText));
            anytagstext.setText(StringUtils.LOCSTR(R.string.ls_Any_Tags));
            anytagstext.setVisibility(View.VISIBLE);
            ((ImageView) tagslayout.findViewById(R.id.imageView)).setImageResource(R.drawable.listiconanytagstandardsize);
        }

        // Determine if the clear button should be shown
        View separator = findViewById(R.id.clearButtonSep);
        Button clear = (Button) findViewById(R.id.clearButton);
        // The clear button and its separator are shown only while an attribute filter is active.
        separator.setVisibility(selectedAttribute != null ? View.VISIBLE : View.GONE);
        clear.setVisibility(selectedAttribute != null ? View.VISIBLE : View.GONE);
    }
}
