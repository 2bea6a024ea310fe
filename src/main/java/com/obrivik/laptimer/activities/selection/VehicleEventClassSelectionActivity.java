/*
 * Lists vehicle categories 1 to 6 with their icons, leaving out category 0. Row r therefore stands
 * for category r+1. mapIndex adds one to a row, and the decrement after super.onCreate takes one
 * away from selectedIndex, so category 3 sits on row 2.
 */
package com.obrivik.laptimer.activities.selection;

import android.os.Bundle;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.laptimer.activities.VehicleDetailsActivity;
import com.obrivik.tripmaster.R;

import java.util.Vector;

public class VehicleEventClassSelectionActivity extends SelectionActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        int n;
        Vector<String>names;

        names = new Vector<>(7);
        icons = new Vector<>(7);

        for (n=1; n < 7; n++)
        {
            names.add(VehicleDetailsActivity.getCategoryName(n));
            icons.add(VehicleDetailsActivity.getCategoryIcon(n));
        }

        setItems(names, "kEventClassification", StringUtils.LOCSTR(R.string.ls_Classification_for_regular_services_or_event_in_a_vehicle_s_history__The_only_purpose_is_a_better_visualization_));

        super.onCreate(savedInstanceState);

        // This mirrors mapIndex, so a selectedIndex of 3 becomes row 2.
        selectedIndex--;
    }

    @Override
    protected int mapIndex(int index)
    {
        return index+1;
    }
}
