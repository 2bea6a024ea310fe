/*
 * Adds no behaviour of its own: both constructors pass straight through to
 * ViewPagerCustomDuration, so it gets that class's scroller and duration scaling.
 */
package com.obrivik.laptimer.views.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class SwipeableViewPager extends ViewPagerCustomDuration {
    public SwipeableViewPager(Context context) {
        super(context);

    }

    public SwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
