/*
 * Base row view whose helpers switch a row's disclosure area between an image button and a text
 * label, each looked up by id and skipped when the layout lacks it. setDetailsDisclosureVisible
 * decides whether the disclosure shows at all; the two setDetailsDisclosure overloads then read
 * that visibility and move it onto the image or the text view, hiding the other one.
 */
package com.obrivik.laptimer.views.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrivik.tripmaster.R;

import unnamed.ButtonLabel;

public class Cell extends LinearLayout {

    /**
     * When the layout has a button, the text view is always set GONE and only the button follows
     * visible; the text follows visible only in layouts without a button. The separator uses
     * INVISIBLE rather than GONE, so it keeps its space when hidden.
     */
    public void setDetailsDisclosureVisible(boolean visible) {
        View disclosureButton = findViewById(R.id.disclosureButton);
        if (disclosureButton != null) {
            disclosureButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        View disclosureButtonText = findViewById(R.id.disclosureButtonText);
        if (disclosureButtonText != null) {
            if (disclosureButton != null) {
                disclosureButtonText.setVisibility(View.GONE);
            } else {
                disclosureButtonText.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        View disclosureSep = findViewById(R.id.disclosureSep);
        if (disclosureSep != null) {
            disclosureSep.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * A type of 0 selects the default navigation_next_item drawable; any other value is used
     * directly as a drawable resource id. The disclosure counts as visible if either view was
     * visible before the call, that state carries over to the image, and the text view is always
     * hidden.
     */
    public void setDetailsDisclosure(int type) {
        View disclosureButton = findViewById(R.id.disclosureButton);
        View disclosureButtonText = findViewById(R.id.disclosureButtonText);

        boolean visible = false;

        if (disclosureButtonText != null && disclosureButtonText.getVisibility() == View.VISIBLE) {
            visible = true;
        }
        if (disclosureButton != null && disclosureButton.getVisibility() == View.VISIBLE) {
            visible = true;
        }

        if (disclosureButton != null && disclosureButton instanceof ImageView) {
            int resource = type;
            if (type == 0) {
                resource = R.drawable.navigation_next_item;
            }

            ((ImageView) disclosureButton).setImageResource(resource);

            if (visible) {
                disclosureButton.setVisibility(View.VISIBLE);
            }
        }

        if (disclosureButtonText != null) {
            disclosureButtonText.setVisibility(View.GONE);
        }
    }

    /**
     * Works like the int overload with the roles swapped: visibility of either view carries over
     * to the text label, which the ButtonLabel styles, and the image button is hidden. buttonLabel
     * must be non-null whenever the layout has a disclosureButtonText view.
     */
    public void setDetailsDisclosure(ButtonLabel buttonLabel) {
        View disclosureButtonText = findViewById(R.id.disclosureButtonText);
        View disclosureButton = findViewById(R.id.disclosureButton);

        boolean visible = false;

        if (disclosureButtonText != null && disclosureButtonText.getVisibility() == View.VISIBLE) {
            visible = true;
        }
        if (disclosureButton != null && disclosureButton.getVisibility() == View.VISIBLE) {
            visible = true;
        }

        if (disclosureButtonText != null && disclosureButtonText instanceof TextView) {
            TextView textView = (TextView) disclosureButtonText;
            buttonLabel.applyTo(textView);

            if (visible) {
                textView.setVisibility(View.VISIBLE);
            }
        }

        if (disclosureButton != null) {
            disclosureButton.setVisibility(View.GONE);
        }
    }

    public void setDividerVisible(boolean visible) {
        View divider = findViewById(R.id.customdivider);
        if (divider != null) {
            divider.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public Cell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
