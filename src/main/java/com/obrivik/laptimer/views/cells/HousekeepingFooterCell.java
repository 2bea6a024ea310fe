/*
 * Inflates a footer row from cell_housekeepingfooter and routes clicks on its housekeepingButton
 * to the listener the caller passes in; the cell keeps no other state.
 */
package com.obrivik.laptimer.views.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.obrivik.tripmaster.R;

public class HousekeepingFooterCell extends LinearLayout {

    public static HousekeepingFooterCell create(Context context, View.OnClickListener listener) {
        // No parent is given, so the caller attaches the returned footer itself.
        HousekeepingFooterCell cell = (HousekeepingFooterCell) LayoutInflater.from(context).inflate(R.layout.cell_housekeepingfooter, null);
        cell.findViewById(R.id.housekeepingButton).setOnClickListener(listener);
        return cell;
    }

    public HousekeepingFooterCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
