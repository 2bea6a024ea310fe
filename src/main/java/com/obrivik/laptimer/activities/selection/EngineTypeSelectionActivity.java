/*
 * Lists the engine type names for indexes 0 through Vehicles.kindFour minus one. The chosen row
 * comes back unchanged as the engine type number, because mapIndex keeps its identity mapping.
 */
package com.obrivik.laptimer.activities.selection;

import android.os.Bundle;

import com.obrivik.gpslibrary.model.Vehicles;

import java.util.Vector;

public class EngineTypeSelectionActivity extends SelectionActivity {
	
	public EngineTypeSelectionActivity() {}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        Vector items = new Vector(Vehicles.kindFour);
        for(int i = 0; i < Vehicles.kindFour; i++)
        	items.add(Vehicles.engineTypeName(i));
        // setItems must precede super.onCreate, since the base onCreate picks the layout from
        // addable and builds the adapter over items.
        setItems(items, "Engine Type", null);
        super.onCreate(savedInstanceState);
	}
}
