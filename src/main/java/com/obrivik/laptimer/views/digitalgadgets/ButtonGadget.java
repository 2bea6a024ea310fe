/*
 * Builds a digital gadget that acts as a dark gray button, with an optional icon taken from the
 * ButtonGadget XML attributes. If an icon is given, it is tinted white and shown in a 24dp square
 * image view centred by a RelativeLayout rule. The gadget's own background is switched off and
 * replaced by the button drawable.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obrivik.tripmaster.R;

import unnamed.DrawingUtils;

public class ButtonGadget extends DigitalGadget {

    public ButtonGadget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read the icon to use as the button icon
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ButtonGadget);
        Drawable buttonIcon = typedArray.getDrawable(0);
        typedArray.recycle();

        // Without an icon attribute, no child view is added and the gadget is a plain button.
        if (buttonIcon != null) {
            ImageView imageView = new ImageView(getContext());
            int iconSize = DrawingUtils.dpToPx(24.0f);

            addView(imageView);

            // Tint the icon white.
            DrawingUtils.applyTint(buttonIcon, Color.WHITE);
            imageView.setImageDrawable(buttonIcon);

            // Center the icon inside the button
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconSize, iconSize);
            // In RelativeLayout, -1 means true, so this turns the centring rule on.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            imageView.setLayoutParams(params);
        }

        // No gadget background
        setBackgroundValue(Background.NoBackground);

        // Set the background of the button
        setBackgroundResource(R.drawable.button_darkgray);
    }
}
