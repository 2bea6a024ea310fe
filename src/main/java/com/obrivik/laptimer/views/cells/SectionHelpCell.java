/*
 * Shows a help row of text with an optional leading image; create inflates the layout and
 * configure fills it.
 */
package com.obrivik.laptimer.views.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrivik.tripmaster.R;

public class SectionHelpCell extends LinearLayout
{

    public SectionHelpCell(Context context, AttributeSet attr)
    {
        super(context, attr);
    }

    public static SectionHelpCell create(Context context, int imageResourceId, String text)
    {

        SectionHelpCell cell = (SectionHelpCell) LayoutInflater.from(context).inflate(R.layout.cell_sectionhelp, null);

        cell.configure(imageResourceId, text);

        return cell;
    }

    public void configure(int imageResourceId, String text)
    {
        TextView titleLabel = (TextView) findViewById(R.id.title);
        titleLabel.setText(text);

        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // A resource id of 0 means no image, and the view is taken out of layout with GONE instead
        // of staying as a blank gap. Both branches set visibility, so reconfiguring the cell does
        // not keep an earlier state.
        if (imageResourceId != 0)
        {
            imageView.setVisibility(VISIBLE);
            imageView.setImageResource(imageResourceId);
        } else
            imageView.setVisibility(GONE);
    }
}
