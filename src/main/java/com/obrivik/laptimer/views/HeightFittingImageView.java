/*
 * Keeps the width that normal measurement gives an image view and overrides the measured height so
 * the drawable keeps its aspect ratio. setScaleToParentWidth chooses whether that width comes from
 * the parent or from the content.
 */
package com.obrivik.laptimer.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that keeps its measured width and sets its own height
 * to match the drawable's proportions at that width.
 */
public class HeightFittingImageView extends ImageView{

    public HeightFittingImageView(Context context) {
        super(context);
    }

    public HeightFittingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeightFittingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This edits the existing layout params in place, so params must already be set. The change
     * applies at the next layout pass.
     */
    public void setScaleToParentWidth(boolean scale) {
        if (scale) {
            getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Prepare all of the initial measurements and original values
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Hidden or gone views keep the base measurement.
        if (getVisibility() == VISIBLE) {
            int measuredWidth = getMeasuredWidth();

            Drawable tmpDrawable = getDrawable();
            if (tmpDrawable != null) {
                int intrinsicWidth = tmpDrawable.getIntrinsicWidth();
                int intrinsicHeight = tmpDrawable.getIntrinsicHeight();

                // The step is skipped when the width already matches, which keeps the base height,
                // and when the intrinsic width is zero, which avoids dividing by zero. For
                // example, a 200x100 drawable measured 400 wide gets a height of 100*400/200 =
                // 200.
                if (measuredWidth != intrinsicWidth && intrinsicWidth != 0) {
                    // Multiplying before dividing keeps integer precision.
                    int newHeight = intrinsicHeight * measuredWidth / intrinsicWidth;
                    setMeasuredDimension(measuredWidth, newHeight);
                }
            }
        }
    }
}
