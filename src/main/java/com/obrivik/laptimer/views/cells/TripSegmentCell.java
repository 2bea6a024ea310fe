/*
 * Base class for time-axis list rows, with helpers that find the TripSegmentView and the location
 * label by id, set the segment's shape and colour, and size the location column from a sample
 * string. Each helper looks its view up on every call, so it can only work after a layout
 * containing those ids has been inflated into the cell.
 */
package com.obrivik.laptimer.views.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

/*
 ** TripSegmentCell
 */
public class TripSegmentCell extends Cell {

    // =========================================================================
    // CONSTANTS
    // =========================================================================

    public enum SegmentType {

        TimeAxisSolidRoundedTop,
        TimeAxisSolid,
        TimeAxisSolidRoundedBottom,
        TimeAxisSolidRoundedTopBottom,
        TimeAxisSolidWithDot,
        TimeAxisDottedRoundedFromTopBottom,
        TimeAxisDottedRoundedFromTop,
        TimeAxisDotted,
        TimeAxisDottedRoundedFromBottom,

    }

    // =========================================================================
    // USER INTERFACE
    // =========================================================================

    /*
     ** Accessors
     */

    protected TripSegmentView getSegmentView() {
        return (TripSegmentView) findViewById(R.id.tripSegmentView);
    }

    /**
     * Both the shape and colour setters use the segment view directly, so the layout must contain
     * tripSegmentView.
     */
    protected void setSegmentType(SegmentType type) {
        final TripSegmentView view = getSegmentView();
        view.setSegmentType(type);
    }

    protected void setSolidColor(int color) {
        final TripSegmentView view = getSegmentView();
        view.setColor(color);
    }

    protected void setLeftSampleText(String sampleText) {

        TextView locationView = (TextView) findViewById(R.id.locationLabel);
        if (locationView != null) {

            ViewGroup.LayoutParams params = locationView.getLayoutParams();
            // The width is the sample's measured width in the label's own typeface and size,
            // rounded up; for example, a sample measuring 52.3 px gives 53 px, so the text is
            // never clipped.
            params.width = (int) Math.ceil(StringUtils.measureTextWidth(sampleText, locationView.getTypeface(), locationView.getTextSize()));
            locationView.setLayoutParams(params);

        }

    }

    public TripSegmentCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
