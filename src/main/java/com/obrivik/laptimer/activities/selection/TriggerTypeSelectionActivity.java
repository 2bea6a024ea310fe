/*
 * Lists all 12 trigger types from POIs, each with an icon looked up by resource name. It marks
 * some rows as disabled, and which ones depends on Defines.allowsLapRecording. Everything is set
 * up before super.onCreate.
 */
package com.obrivik.laptimer.activities.selection;

import android.os.Bundle;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.model.POIs;

import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

import unnamed.DrawingUtils;

public class TriggerTypeSelectionActivity extends SelectionActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Vector<String>names;
        HashSet<Integer>set;

        names = new Vector<>(12);
        for (int n = 0; n < 12; n++)
            names.add(POIs.getTriggerTypeDescription(n, true));
        setItems(names, "Trigger Type", "Select the event you want to happen once you pass the Point of Interest.");

        icons = new Vector<>(12);
        for (int n = 0; n < 12; n++)
        {
            String imageName;
            int resId;

            imageName=POIs.getTriggerTypeListImageName(n);
            // The image name is used as a format pattern with an empty argument, and the resulting
            // name is resolved to a drawable resource id.
            resId=DrawingUtils.getResourceIdByName(String.format(Locale.getDefault(), imageName, ""), this);

            icons.add(resId);
        }

        // disabledIndexes and set are the same object, so the adds below fill disabledIndexes.
        disabledIndexes=set=new HashSet<>(12);
        if (Defines.allowsLapRecording)
        {
            // With lap recording allowed, indexes 0 to 6 and 8 are disabled. That leaves 7, 9, 10
            // and 11 selectable.
            set.add(0);
            set.add(1);
            set.add(2);
            set.add(3);
            set.add(5);
            set.add(4);
            set.add(6);
            set.add(8);
        }
        else
        {
            // Without lap recording, 0, 7, 8, 9 and 10 are disabled. That leaves 1 to 6 and 11
            // selectable.
            set.add(0);
            set.add(7);
            set.add(8);
            set.add(9);
            set.add(10);
        }

        super.onCreate(savedInstanceState);
    }
}
