/*
 * Lets a TiledLayout size its tiles to the visible area of this scroll view. After its own measure
 * pass, it hands its measured size to its first child when that child is a TiledLayout. If the
 * tiles' layout changed, it schedules a new layout of that child.
 */
package com.obrivik.laptimer.views.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.obrivik.gpslibrary.utility.Tracing;

import unnamed.MainThreadUtils;

public class TiledScrollView extends ScrollView {

    public TiledScrollView(Context context) {
        super(context);
    }

    public TiledScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TiledScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs first, so that getMeasuredWidth and getMeasuredHeight below hold this view's own
        // size, which is the visible area.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getChildCount() > 0 && getChildAt(0) instanceof TiledLayout) {

            final TiledLayout firstChild = (TiledLayout) getChildAt(0);

            if (firstChild.setNumTilesAndSizesForVisibleSize(getMeasuredWidth(), getMeasuredHeight())) {
                // the tile layout changed: request a new layout pass shortly afterwards
                MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
                    @Override
                    public void execute() {
                        firstChild.requestLayout();
                    }
                }, 5L);
            }
        }

        if (Tracing.isClassEnabled(41)) {
            Tracing.TRACE(41, 4, "TiledScrollView::onMeasure () sets a measures size of " + getMeasuredWidth() + "/" + getMeasuredHeight());
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (Tracing.isClassEnabled(41)) {
            Tracing.TRACE(41, 4, "TiledScrollView::onLayout ()");
        }
    }
}
