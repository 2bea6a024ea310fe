/*
 * Lists the vehicle types allowed by the vehicleClasses extra, which defaults to all classes.
 * vehicleTypes maps each row to a type code, and that code is used both for the icon and for
 * mapIndex. The row that starts selected is the one whose type equals the "selectedIndex" extra
 * (default 1), or row 0 if no type matches.
 */
package com.obrivik.laptimer.activities.selection;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.model.Vehicles;

import java.util.Vector;

import unnamed.ThemeHelper;

public class VehicleTypeSelectionActivity extends SelectionActivity
{
    private int [] vehicleTypes = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Vector<String> names;
        // This local selectedIndex hides the field of the same name. It is copied into the field
        // only after super.onCreate.
        int n,selectedIndex,vehicle;
        Bundle extras;
        int vehicleClasses = Defines.VEHICLE_CLASS_ALL;

        vehicle = 1;

        if ((extras = getIntent().getExtras()) != null)
        {

            vehicleClasses = extras.getInt("vehicleClasses", Defines.VEHICLE_CLASS_ALL);
            vehicle = extras.getInt("selectedIndex", 1);
        }

        vehicleTypes = Vehicles.vehiclesTypesForClasses(vehicleClasses);

        names = new Vector<>(vehicleTypes.length);

        selectedIndex = 0;
        for (n = 0; n < vehicleTypes.length; n++)
        {
            names.add(Vehicles.vehicleTypeName(vehicleTypes[n]));
            // The extra is compared with type codes, not with row numbers.
            if (vehicleTypes[n] == vehicle)
            {
                selectedIndex = n;
            }
        }

        setItems(names, "Vehicle Type", null);

        super.onCreate(savedInstanceState);

        // This is written after super.onCreate, so the row found above replaces whatever the base
        // class set.
        this.selectedIndex = selectedIndex;
    }

    @Override
    protected Drawable getItemIcon(int index)
    {
        return getResources().getDrawable(ThemeHelper.vehicleIcons[vehicleTypes[index]]);
    }

    @Override
    protected int mapIndex(int index)
    {
        return vehicleTypes[index];
    }
}
