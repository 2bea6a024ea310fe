/*
 * Adds a switch to the androidx ViewPager that stops swipe paging. While pagingEnabled is false,
 * both touch handling and interception return false without consulting the base class, so children
 * keep their touches. Paging starts enabled.
 */
package com.obrivik.laptimer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPager extends androidx.viewpager.widget.ViewPager
{
    private boolean pagingEnabled = true;

    public ViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return this.pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        return this.pagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean b)
    {
        this.pagingEnabled = b;
    }
}
