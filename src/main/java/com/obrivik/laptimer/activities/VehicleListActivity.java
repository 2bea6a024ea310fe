/*
 * Shows the vehicle list for browsing only. The inherited selectable flag is cleared, the base
 * screen is configured on vehicles_view, and the first row can never be selected.
 */
package com.obrivik.laptimer.activities;

import android.os.Bundle;

import com.obrivik.laptimer.activities.selection.VehicleSelectionActivity;
import com.obrivik.tripmaster.R;

public class VehicleListActivity extends VehicleSelectionActivity
{
    public VehicleListActivity()
    {
        super();
        // Set in the constructor, so the flag is already false before any lifecycle method runs.
        selectable = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        configure(true, 0, R.id.vehicles_view);
    }
    
    @Override
    public boolean isItemSelectable(int index)
    {
        // all entries except the first one are selectable
        return (index > 0);
    }
}
