/*
 * Lists the three primary POI types, numbered 1 to 3, as rows 0 to 2, each with its list icon.
 * Because mapIndex is not overridden, the returned index is the row, one less than the type
 * number.
 */
package com.obrivik.laptimer.activities.selection;

import android.os.Bundle;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.POIs;

import java.util.Vector;

import unnamed.DrawingUtils;

public class PrimaryTypeSelectionActivity extends SelectionActivity {
	
	public PrimaryTypeSelectionActivity() {}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Vector items = new Vector(3);
		// Types are 1-based here, so row 0 shows type 1.
		for(int i = 1; i <= 3; i++) {
			items.add(Globals.getPOIs().getPrimaryDescription(i));
		}
		setItems(items, "POI Type", null);
		icons = new Vector(3);
		// The i + 1 keeps each icon on the same 1-based type as the description in its row.
		for(int i = 0; i < 3; i++) {
			icons.add(DrawingUtils.getResourceIdByName(POIs.getPOIPrimaryTypeListImageName(i + 1), this));
		}

		boolean lapRecording = Defines.allowsLapRecording;
		
        super.onCreate(savedInstanceState);
	}	
}
