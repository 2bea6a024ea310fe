/*
 * Labeled row whose value is a drawable in the valueImage view; bind sets the name and disclosure
 * through LabeledCell and then the image.
 */
package com.obrivik.laptimer.views.cells;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obrivik.tripmaster.R;

public class LabeledImageCell extends LabeledCell {

    public boolean requiresBackground;

    /**
     * Passing false sets color 0, which is fully transparent in Android's ARGB encoding, removing
     * the CellImageBackground fill behind the image.
     */
    public void setImageRequiresBackground(boolean requiresBackground) {
        ImageView imageView = (ImageView) findViewById(R.id.valueImage);
        if (imageView != null) {
            if (requiresBackground) {
                imageView.setBackgroundColor(getContext().getResources().getColor(R.color.CellImageBackground));
            } else {
                imageView.setBackgroundColor(0);
            }
        }
    }

    public void bind(String nameText, Drawable image, boolean visible) {
        super.setNameLabel(nameText, visible);

        ImageView imageView = (ImageView) findViewById(R.id.valueImage);
        imageView.setImageDrawable(image);
    }


    public LabeledImageCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        requiresBackground = true;
    }

}
