/*
 * Offers three fixed date filters, each with its own icon, through SelectionActivity. The row
 * index is returned as is: 0 for all dates, 1 for the last trackday and 2 for the last session.
 */
package com.obrivik.laptimer.activities.selection;

import android.os.Bundle;

import com.obrivik.tripmaster.R;

import java.util.Vector;

public class DateFilterSelectionActivity extends SelectionActivity {
	
	public DateFilterSelectionActivity() {
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        Vector items = new Vector();
        items.add("All Dates");
        items.add("Last Trackday");
        items.add("Last Session");
        Vector icons = new Vector();
        icons.add(R.drawable.listiconallstandardsize);
        icons.add(R.drawable.listicontrackdaystandardsize);
        icons.add(R.drawable.listiconsessionstandardsize);
        // icons is indexed in parallel with items, so both lists need the same length.
        this.icons = icons;
        setItems(items, "Dates", null);
        super.onCreate(savedInstanceState);
	}	
}
