/*
 * Lists the intake type names for indexes 0 through Vehicles.tierFour minus one. The selected row
 * is returned directly as the intake type number, because mapIndex is not changed.
 */
package com.obrivik.laptimer.activities.selection;

import android.os.Bundle;

import com.obrivik.gpslibrary.model.Vehicles;

import java.util.Vector;

public class IntakeTypeSelectionActivity extends SelectionActivity {
	
	public IntakeTypeSelectionActivity() {}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        Vector items = new Vector(Vehicles.tierFour);
        for(int i = 0; i < Vehicles.tierFour; i++) {
        	items.add(Vehicles.intakeTypeName(i));
        }
        setItems(items, "Intake Type", null);
        super.onCreate(savedInstanceState);
	}
}
