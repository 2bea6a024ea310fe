/*
 * Renders a table section header with an uppercased title and an optional expand or collapse
 * button that toggles that section in its TableView. create inflates the layout and calls
 * configure; ExpandMode picks which button appears.
 */
package com.obrivik.laptimer.views.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrivik.tripmaster.R;

import java.util.Locale;

import unnamed.TableView;

public class SectionHeaderCell extends LinearLayout
{

    public SectionHeaderCell(Context context, AttributeSet attr)
    {
        super(context, attr);
    }

    public static SectionHeaderCell create(Context context, final TableView tableView, final int section, ExpandMode expandMode)
    {
        SectionHeaderCell cell = (SectionHeaderCell) LayoutInflater.from(context).inflate(R.layout.cell_sectionheader, null);
        cell.configure(tableView, section, expandMode);
        return cell;
    }

    public void configure(final TableView tableView, final int section, ExpandMode expandMode)
    {
        TextView titleLabel = (TextView) findViewById(R.id.title);
        // The title is uppercased with the rules of the device's default locale.
        titleLabel.setText(tableView.getSectionTitle(section).toUpperCase(Locale.getDefault()));

        // One listener serves both buttons, and it only calls toggleSection, so the header keeps
        // no expanded state of its own.
        OnClickListener onClick = new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                tableView.toggleSection(section);
            }
        };

        ImageView expand = (ImageView) findViewById(R.id.expandButton);
        // Expand and Collapse each show exactly one button; None hides both, so the header offers
        // no tap target.
        expand.setVisibility(expandMode == ExpandMode.Expand ? VISIBLE : GONE);
        expand.setOnClickListener(onClick);
        ImageView collapse = (ImageView) findViewById(R.id.collapseButton);
        collapse.setVisibility(expandMode == ExpandMode.Collapse ? VISIBLE : GONE);
        collapse.setOnClickListener(onClick);
    }

    public static enum ExpandMode
    {
        Expand,
        Collapse,
        None
    }
}
