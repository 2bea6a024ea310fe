/*
 * Shows the lap number, counted from 1, on a background coloured by the current sector state, and
 * hides itself while the sector is 0. updateSector changes the view only when the lap text or the
 * sector differs from what is shown, and returns whether it did so the caller can tell when
 * anything changed.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import unnamed.DrawingUtils;
import com.obrivik.tripmaster.R;

public class SectorIndicator extends TextView {
    int sector;
    static int smallPadding=DrawingUtils.dpToPx(2);

    public boolean updateSector(int newSector,int lap)
    {
        String txt=String.valueOf(lap+1);
        // Comparing the shown text as well as the sector means a new lap in the same sector still
        // counts as a change.
        boolean changed=(!getText().equals(txt) || newSector!=sector);
        if (changed)
        {
            sector=newSector;
            setBackgroundColor(LargeTicksGadget.colorForState(sector, getContext()));
            setText(txt);
            // Sector 0 hides the indicator; the constructor starts at 0 and GONE, so nothing shows
            // until a nonzero sector arrives.
            setVisibility(sector==0 ? GONE : VISIBLE);
        }
        return changed;
    }


    public SectorIndicator(Context context, AttributeSet set)
    {
        super(context,set);
        setTextColor(0xFFFFFFFF);

        setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL );
        setTypeface(DigitalGadget.regularTypeface);
        TypedArray a=getContext().obtainStyledAttributes(set, R.styleable.DigitalGadget);

        // The size is set in pixel units, so the 13sp fallback is converted to pixels with the
        // display metrics first.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(5, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, getResources().getDisplayMetrics())));
        a.recycle();
        sector=0;
        setVisibility(GONE);
    }
}
