/*
 * Lists the POI display level descriptions for levels 0 through POIs.defaultLevel minus one as
 * font sizes. The selected row is returned as the level number.
 */
package com.obrivik.laptimer.activities.selection;

import android.os.Bundle;

import com.obrivik.gpslibrary.model.POIs;

import java.util.Vector;

public class SizeSelectionActivity extends SelectionActivity {
	
	public SizeSelectionActivity() {}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        // Row i describes display level i, so the row index is the level value.
        Vector items = new Vector(POIs.defaultLevel);
        for(int i = 0; i < POIs.defaultLevel; i++) {
        	items.add(POIs.getDisplayLevelDescription(i));
        }
        setItems(items, "Font Size", null);
        super.onCreate(savedInstanceState);
	}
}
