/*
 * Replaces ViewPager's private scroller with a ScalingScroller through reflection, so that page
 * animations can be slowed down or sped up by a factor. Any touch down resets the factor to 1.0,
 * so a user's swipe settles at normal speed whatever factor was set before.
 */
package com.obrivik.laptimer.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

import unnamed.ScalingScroller;

public class ViewPagerCustomDuration extends ViewPager {

    public ViewPagerCustomDuration(Context context) {
        super(context);
        initScroller();
    }

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    /**
     * The field initializer runs right after super() and before the constructor body, so it
     * doesn't wipe out what initScroller assigns. The field stays null if the reflection fails.
     */
    private ScalingScroller scroller = null;


    /**
     * Override the Scroller instance with our own class so we can change the
     * duration
     */

    private void initScroller() {

        try {
            // mScroller and sInterpolator are private ViewPager fields, and sInterpolator is
            // static, hence get(null). Any failure is swallowed, which leaves the default scroller
            // in place and makes setScrollDurationFactor do nothing.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            this.scroller = new ScalingScroller(getContext(), (Interpolator) interpolator.get(null));
            scroller.set(this, this.scroller);
        } catch (Exception e) {
        }
    }

    /**
     * Set the factor by which the duration will change
     */
    public void setScrollDurationFactor(double scrollFactor) {
        if (scroller != null) {
            scroller.setScaleFactor(scrollFactor);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            setScrollDurationFactor(1.0);
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The down event reaches here even when a child view consumes it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            setScrollDurationFactor(1.0);
        }

        return super.onInterceptTouchEvent(ev);
    }
}
