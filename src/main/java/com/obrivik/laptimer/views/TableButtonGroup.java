/*
 * Lays out a horizontal strip in which buttons sit at even child indices and separators at odd
 * ones, so an odd child count is expected and an even one is logged. Before each layout pass it
 * hides separators that would have no visible button on both sides. It also sets the weight sum to
 * the number of visible buttons.
 */
package com.obrivik.laptimer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.obrivik.tripmaster.R;

public class TableButtonGroup extends LinearLayout
{
    public TableButtonGroup(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        this.setBackgroundColor(getResources().getColor(R.color.ListButtonBackground));
    }

    /// set the weight sum to the number of visible buttons
    private void adjustWeights()
    {
        int count = this.getChildCount();

        // A button-separator-button pattern always has an odd count; an even count only logs a
        // warning and processing continues.
        if (count % 2 == 0)
            Log.w("CHECKIMPL", "TableButtonGroup::adjustWeights called with even number of childs...");

        int visibleCount = 0;
        for (int i = 0; i < count; ++i)
        {
            if ((i % 2) == 0)
            {
                View v = getChildAt(i);
                if (v.getVisibility() == VISIBLE)
                    visibleCount++;
            }
        }

        // The weight sum equals the visible button count, for example 3 when one of four buttons
        // is gone; getWeightCount reports this value.
        setWeightSum(visibleCount);
    }

    /// adjust separator visibility to only show to the left of visible buttons
    private void adjustSeparators()
    {
        int count = this.getChildCount();

        if (count % 2 == 0)
            Log.w("CHECKIMPL", "TableButtonGroup::adjustSeps called with even number of childs...");

        // Tracks whether any earlier button was visible. A separator before button i is shown only
        // when button i is visible and some earlier button is too; for example, with A hidden and
        // B and C visible, the separator before B is hidden and the one before C is shown.
        boolean visible = false;
        for (int i = 0; i < count; ++i)
        {
            if ((i % 2) == 0)
            {
                boolean previtemvis = visible;
                View v = getChildAt(i);
                if (v.getVisibility() == VISIBLE)
                    previtemvis = true;
                else
                    visible = false;

                if (i > 0)
                    getChildAt(i - 1).setVisibility(visible ? VISIBLE : GONE);

                visible = previtemvis;
            }
        }
    }

    public void adjustLayout()
    {
        adjustSeparators();
        adjustWeights();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Runs before the base layout, so children are positioned using the updated separator
        // visibility and weight sum.
        adjustLayout();
        
        super.onLayout(changed, l, t, r, b);
    }
    
    public int getWeightCount()
    {
    	return (int)getWeightSum();
    }
}
