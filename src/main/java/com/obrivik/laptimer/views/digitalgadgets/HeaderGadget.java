/*
 * A DigitalGadget whose only change is its defaults: a highlight background and alpha 128, written
 * to the base fields in the constructor.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.util.AttributeSet;

public class HeaderGadget extends DigitalGadget {

    // --- construction

    public HeaderGadget(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // overwrite defaults specified by base class
        this.background = Background.HighlightBackground;
        this.alpha = 128;
    }
}
