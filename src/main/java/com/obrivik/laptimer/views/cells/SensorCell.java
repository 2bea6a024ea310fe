/*
 * Shows one sensor as a row with a localized title and subtitle, an icon, a status icon and an
 * optional details disclosure managed by the base Cell. create inflates the layout and calls
 * configure, which can run again on the same row to refresh it.
 */
package com.obrivik.laptimer.views.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

public class SensorCell extends Cell
{
    public SensorCell(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    public static SensorCell create(Context context, String title, String subTitle, int image, int statusImage, boolean detailsDisclosureVisible)
    {
        SensorCell cell = (SensorCell) LayoutInflater.from(context).inflate(R.layout.cell_sensor, null);
        cell.configure(title, subTitle, image, statusImage, detailsDisclosureVisible);
        return cell;
    }

    public void configure(String title, String subTitle, int image, int statusImage, boolean detailsDisclosureVisible)
    {
        TextView titleLabel = (TextView)findViewById(R.id.titleLabel);
        // Both the title and the subtitle go through StringUtils.LOCSTR before they are displayed.
        titleLabel.setText(StringUtils.LOCSTR(title));

        TextView subTitleLabel = (TextView)findViewById(R.id.subtitleLabel);
        subTitleLabel.setText(StringUtils.LOCSTR(subTitle));

        ImageView imageView = (ImageView)findViewById(R.id.imageView);
        // Both images are set with no zero or visibility check, unlike the optional images in the
        // other cells.
        imageView.setImageResource(image);

        ImageView statusImageView = (ImageView)findViewById(R.id.statusImage);
        statusImageView.setImageResource(statusImage);

        // The disclosure indicator is left to the base Cell.
        setDetailsDisclosureVisible(detailsDisclosureVisible);
    }



}
