package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;

public class DegreeGadget extends TrueOrMagneticGadget {

    public DegreeGadget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DegreeGadget setBearingOrAlt(int degreesMag, int degreesTrue) {
        if (isMagneticSupported()) {
            setDegrees(!isUseTrueDirection() ? degreesTrue : degreesMag, false);
        }
        else {
            setDegrees(degreesMag, true);
        }

        return this;
    }

    protected DegreeGadget setDegrees(int degrees, boolean unsupported) {
        String value;

        // Assign if the value is supported or not
        this.unsupported = unsupported;

        // Format the degrees for the gadget,
        // including converting from degrees * 10.
        if (degrees == -32768) { // HeadingUnknown
            value = "-";
        }
        else {
            // Tenths of a degree are rounded to whole degrees within one turn: 1234 gives 123,
            // 3599 gives 360 and -455 gives 46.
            degrees = (Math.abs(degrees) % 3600 + 5) / 10;
            value = Integer.valueOf(degrees).toString();
        }

        // Set the value on the view
        setValues(value, "\u00B0");

        return this;
    }

    public DegreeGadget setDegreesSimple(int degrees) {
        return setDegrees(degrees, true);
    }

    @Override
    protected void onSettled() {
        // Clear the displayed value
        value = "-";
        super.onSettled();
    }

    @Override
    public boolean shouldSizeUnit() {
        return false;
    }
}
