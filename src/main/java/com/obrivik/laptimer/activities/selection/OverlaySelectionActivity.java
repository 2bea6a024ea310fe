/*
 * Offers three overlay states with icons, and the selected row index is the returned value.
 */
package com.obrivik.laptimer.activities.selection;

import android.os.Bundle;

import com.obrivik.tripmaster.R;

import java.util.Vector;

public class OverlaySelectionActivity extends SelectionActivity {
	
	public OverlaySelectionActivity() {}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Vector items = new Vector(3);
		// The icons run parallel to items; rows 0 and 2 share the same video icon, and only row 1
		// uses the overlaid icon.
		icons = new Vector(3);
		items.add("Unknown");
		items.add("Overlaid");
		items.add("Raw");
		icons.add(R.drawable.listiconvideostandardsize);
		icons.add(R.drawable.listiconoverlaidstandardsize);
		icons.add(R.drawable.listiconvideostandardsize);
		setItems(items, "Overlay Type", null);
        super.onCreate(savedInstanceState);
	}	

}
