/*
 * Labeled row showing a localized text value, with a color switch for placeholder text and an
 * optional decoration icon beside the value; LabeledCell.create binds it and then applies
 * decoration and disclosure.
 */
package com.obrivik.laptimer.views.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

public class LabeledValueCell extends LabeledCell {
    public static String pleaseSetText = "please set";
    public static String notSetText = "not set";
    public static String automaticText = "automatic";
    public static String eBikeText = "set for e-bike";

    public void bind(String nameText, String valueText, boolean visible) {
        super.setNameLabel(nameText, visible);

        // A null value falls back to the localized no-details string, which then passes through
        // LOCSTR like any other value.
        if (valueText == null) {
            valueText = getContext().getString(R.string.ls___no_details__);
        }

        TextView textView = (TextView) findViewById(R.id.valueLabel);
        textView.setText(StringUtils.LOCSTR(valueText));

        // bind always restores the normal value color, so a caller wanting the placeholder look
        // must call setValuePlaceholder(true) after bind.
        setValuePlaceholder(false);
    }

    public void setValuePlaceholder(boolean placeholder) {
        TextView textView = (TextView) findViewById(R.id.valueLabel);

        int placeholderColor = 0;
        if (placeholder) {
            placeholderColor = getResources().getColor(R.color.CellValuePlaceholder);
        } else {
            placeholderColor = getResources().getColor(R.color.CellValue);
        }

        textView.setTextColor(placeholderColor);
    }

    public void setDecoration(int decoration) {
        setDecoration(decoration, true);
    }

    /**
     * A decoration of 0 hides the icon; any other value is used as a drawable resource id, tinted
     * with the CellValue color when colorized is true and drawn in its own colors otherwise.
     */
    public void setDecoration(int decoration, boolean colorized) {
        ImageView imageView = (ImageView) findViewById(R.id.decorationImage);
        if (decoration == 0) {
            imageView.setVisibility(GONE);
        } else {
            imageView.setVisibility(VISIBLE);
            if (colorized) {
                imageView.setColorFilter(getResources().getColor(R.color.CellValue));
            } else {
                imageView.setColorFilter(null);
            }
            imageView.setImageResource(decoration);
        }
    }


    public LabeledValueCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
