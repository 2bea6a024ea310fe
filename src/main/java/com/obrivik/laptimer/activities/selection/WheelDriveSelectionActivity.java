/*
 * Offers four fixed wheel-drive options, each with a matching icon at the same list position.
 */
package com.obrivik.laptimer.activities.selection;

import android.os.Bundle;

import com.obrivik.tripmaster.R;

import java.util.Vector;

public class WheelDriveSelectionActivity extends SelectionActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Vector<String>names = new Vector<>(4);
        names.add("Unspecified");
        names.add("Rear-wheel");
        names.add("Front-wheel");
        names.add("All-wheel");
        setItems(names, "Wheel Drive Type", null);

        // The icons are added in the same order as the names, so each row gets its own icon.
        icons = new Vector<>(4);
        icons.add(R.drawable.listicondrivewheelunknown);
        icons.add(R.drawable.listicondrivewheelrear);
        icons.add(R.drawable.listicondrivewheelfront);
        icons.add(R.drawable.listicondrivewheelall);

        super.onCreate(savedInstanceState);
    }
}
