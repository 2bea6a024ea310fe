/*
 * Labeled row that hosts an RPMDiagramGadget; bind sets the name and disclosure through
 * LabeledCell and then passes the vehicle type unchanged to the gadget's setVehicle.
 */
package com.obrivik.laptimer.views.cells;

import android.content.Context;
import android.util.AttributeSet;

import com.obrivik.laptimer.views.RPMDiagramGadget;
import com.obrivik.tripmaster.R;

public class LabeledRPMDiagramCell extends LabeledCell {

    public void bind(String nameText, int vehicleType, boolean visible) {
        super.setNameLabel(nameText, visible);

        RPMDiagramGadget rpmGadget = (RPMDiagramGadget) findViewById(R.id.valueRPMGadget);
        rpmGadget.setVehicle(vehicleType);
    }

    public LabeledRPMDiagramCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
