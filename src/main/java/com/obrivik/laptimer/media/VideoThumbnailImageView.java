/*
 * ImageView used for video thumbnails, inflated from layout attributes; its two setters for a
 * standard style asset and a drawable with asset and hash have empty bodies.
 */
package com.obrivik.laptimer.media;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import unnamed.LapTimerMediaManager;

public class VideoThumbnailImageView extends ImageView {

    public VideoThumbnailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStandardDrawable(LapTimerMediaManager.ThumbnailStyle style,String asset) {
    }

    public void setDrawable(Drawable d,String asset,int driveHash) {
    }

}
