/*
 * Offers the four POI corridor detection types, named by Preferences.POIDetectionToString. The
 * chosen row index is returned directly as the detection type.
 */
package com.obrivik.laptimer.activities.selection;

import android.os.Bundle;

import com.obrivik.gpslibrary.model.Preferences;

import java.util.Vector;

public class POIDetectionTypeSelectionActivity extends SelectionActivity {


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Vector items = new Vector(4);
		// Row i holds the name for detection type i, so the returned row index is the type value.
		for(int i = 0; i < 4; i++) {
			items.add(Preferences.POIDetectionToString(i));
		}
		setItems(items, "Corridor Type", "Select the type of the corridor detection for this trigger. Should be <ui>Default</ui> for almost all configurations.");
        super.onCreate(savedInstanceState);
	}	
}
