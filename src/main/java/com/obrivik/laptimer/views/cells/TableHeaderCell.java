/*
 * Renders a table's header title, styled when it contains markup and clickable when a listener is
 * supplied. create inflates the layout and calls setup without a listener; callers that want taps
 * call setup again with a HeaderClickListener.
 */
package com.obrivik.laptimer.views.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

public class TableHeaderCell extends LinearLayout
{
    public TableHeaderCell(Context context, AttributeSet attr)
    {
        super(context, attr);
    }

    public static TableHeaderCell create(Context context, String title)
    {
        TableHeaderCell cell = (TableHeaderCell) LayoutInflater.from(context).inflate(R.layout.cell_tableheader, null);
        // Headers built through create get no listener, so tapping their title does nothing.
        cell.setup(title, null);
        return cell;
    }

    /**
     * Callback passed to setup and invoked when the title view is tapped.
     */
    public static interface HeaderClickListener
    {
        public void onHeaderClick();
    }

    public void setup(String title, final HeaderClickListener clickListener)
    {
        TextView titleView = (TextView) findViewById(R.id.title);

        /* Text with markup is shown styled */
        if (StringUtils.containsMarkup(title))
        {
            // Marked-up titles are converted with the help-text meta style and kept as a Spannable
            // buffer.
            titleView.setText(StringUtils.styledString(title, StringUtils.TextMetaStyle.TileHelpTextMetaStyle), TextView.BufferType.SPANNABLE);
        } else
            titleView.setText(title);

        // Passing null clears any listener left from an earlier setup call on the same view.
        if (clickListener != null)
        {
            titleView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    clickListener.onHeaderClick();
                }
            });

        } else
            titleView.setOnClickListener(null);
    }
}
