/*
 * Builds a row with a localized title, an optional subtitle and an optional leading drawable, plus
 * the base Cell's details disclosure. create inflates the layout and calls configure; configure
 * sets every view's visibility on each call, so a reused cell shows only what the latest call
 * passed.
 */
package com.obrivik.laptimer.views.cells;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

public class SubtitleCell extends Cell
{
    public SubtitleCell(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    public static SubtitleCell create(Context context, Drawable image, String title, String subTitle, boolean detailsDisclosureVisible)
    {
        SubtitleCell cell = (SubtitleCell) LayoutInflater.from(context).inflate(R.layout.cell_subtitle, null);
        cell.configure(image, title, subTitle, detailsDisclosureVisible);
        return cell;
    }

    public void configure(Drawable image, String title, String subTitle, boolean detailsDisclosureVisible)
    {
        TextView titleLabel = (TextView) findViewById(R.id.titleLabel);
        titleLabel.setText(StringUtils.LOCSTR(title));

        // A null subtitle hides the whole subtitle container, not just its label; a non-null one,
        // even an empty one, keeps the container visible.
        if(subTitle != null)
        {
            TextView subTitleLabel = (TextView) findViewById(R.id.subtitleLabel);
            subTitleLabel.setText(StringUtils.LOCSTR(subTitle));
            findViewById(R.id.subtitleLayout).setVisibility(VISIBLE);
        } else
            findViewById(R.id.subtitleLayout).setVisibility(GONE);


        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // A null drawable hides the view; setting VISIBLE in the other branch undoes a hide from
        // an earlier configure.
        if(image != null)
        {
            imageView.setImageDrawable(image);
            imageView.setVisibility(VISIBLE);
        } else
            imageView.setVisibility(GONE);

        setDetailsDisclosureVisible(detailsDisclosureVisible);
    }
}
