/*
 * Lists the seven POI label position types with preview icons. Each icon resource is found by name
 * from the position description, so icons and items stay aligned by index.
 */
package com.obrivik.laptimer.activities.selection;

import android.os.Bundle;

import com.obrivik.gpslibrary.model.POIs;

import java.util.Locale;
import java.util.Vector;

import unnamed.DrawingUtils;

public class POIPositionSelectionActivity extends SelectionActivity {
	
	public POIPositionSelectionActivity() {}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        Vector items = new Vector(7);
        icons = new Vector(7);
        for(int i = 0; i < 7; i++) {
        	items.add(POIs.getPositionTypeDescription(i));
        	String str = POIs.getPositionTypeDescription(i);
        	// A description such as "Top Left" becomes "PositionTop Left.png" and then, with
        	// spaces removed, "PositionTopLeft.png".
        	String name = String.format(Locale.ENGLISH, "Position%s.png", str).replaceAll(" ", "");
        	// The resolved resource id is stored in icons and later drawn by SelectionActivity
        	// when getItemIcon returns null.
        	int imageName = DrawingUtils.getResourceIdByName(name, this);
        	icons.add(imageName);
        }
        setItems(items, "Position", "The Position defines how labels are positioned relative to the POI's polar coordinate.");
        super.onCreate(savedInstanceState);
	}
}
