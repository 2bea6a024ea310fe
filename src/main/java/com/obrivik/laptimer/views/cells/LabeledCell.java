/*
 * Factory and shared base for rows that pair a name label with one kind of value: text, image, tag
 * set or RPM diagram. create maps the requested CellKind to a subclass and layout, reuses the
 * passed view when it already is that subclass, and then calls the subclass's bind. Each bind
 * calls setNameLabel here to set the name and reset the disclosure.
 */
package com.obrivik.laptimer.views.cells;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

public class LabeledCell extends Cell {

    public static enum CellKind {
        LabeledCellValue,
        LabeledCellImage,
        LabeledCellRPMDiagram,
        LabeledCellTags,
    }

    /**
     * Defaults to no decoration, an uncolored decoration and disclosure type 0, which Cell maps to
     * the navigation_next_item drawable.
     */
    public static LabeledCell create(View view, Context context, String name, Object value, LabeledCell.CellKind kind, boolean hasRightText) {
        return create(view, context, name, value, kind, hasRightText, 0, false, 0);
    }

    /**
     * value must match the kind: a String for LabeledCellValue, a Drawable for LabeledCellImage
     * and an Integer for tags or RPM diagram; a mismatch throws ClassCastException and a null
     * Integer throws NullPointerException when unboxed. decoration, decorationColored and
     * disclosure take effect only for LabeledCellValue.
     */
    public static LabeledCell create(View view, Context context, String name, Object value, LabeledCell.CellKind kind, boolean hasRightText, int decoration, boolean decorationColored, int disclosure) {
        final Class cellClass;
        final int cellResource;

        switch (kind) {
            case LabeledCellValue: {
                cellClass = LabeledValueCell.class;
                cellResource = R.layout.cell_labeledvalue;
                break;
            }
            case LabeledCellImage: {
                cellClass = LabeledImageCell.class;
                cellResource = R.layout.cell_labeledimage;
                break;
            }
            case LabeledCellTags: {
                cellClass = LabeledTagsCell.class;
                cellResource = R.layout.cell_labeledtags;
                break;
            }
            case LabeledCellRPMDiagram: {
                cellClass = LabeledRPMDiagramCell.class;
                cellResource = R.layout.cell_labeledrpmdiagram;
                break;
            }
            default: {
                cellClass = null;
                cellResource = 0;
                break;
            }
        }

        // Reuse the given view if it already is a cell of the requested kind
        LabeledCell cell;
        if (view != null && cellClass.isInstance(view)) {
            cell = (LabeledCell) view;
        } else {
            // A newly inflated cell has no parent, so the caller must attach it.
            cell = (LabeledCell) LayoutInflater.from(context).inflate(cellResource, null);
        }

        switch (kind) {
            case LabeledCellValue: {
                LabeledValueCell valueCell = (LabeledValueCell) cell;
                valueCell.bind(name, (String) value, hasRightText);
                // Runs after bind because bind's setNameLabel resets the disclosure to type 0; an
                // earlier call would be overwritten.
                valueCell.setDetailsDisclosure(disclosure);
                valueCell.setDecoration(decoration, decorationColored);
                break;
            }
            case LabeledCellImage: {
                LabeledImageCell imageCell = (LabeledImageCell) cell;
                imageCell.bind(name, (Drawable) value, hasRightText);
                break;
            }
            case LabeledCellTags: {
                LabeledTagsCell tagsCell = (LabeledTagsCell) cell;
                tagsCell.bind(name, ((Integer) value).intValue(), hasRightText);
                break;
            }
            case LabeledCellRPMDiagram: {
                LabeledRPMDiagramCell rpmCell = (LabeledRPMDiagramCell) cell;
                rpmCell.bind(name, ((Integer) value).intValue(), hasRightText);
                break;
            }
            default: {
                // Nothing
            }
        }

        return cell;
    }

    /**
     * A null or empty name hides the label instead of showing blank text. visible goes to
     * setDetailsDisclosureVisible before setDetailsDisclosure(0) because the latter reads the
     * current visibility, so the default disclosure image ends up shown only when visible is true.
     */
    public void setNameLabel(String nameLabel, boolean visible) {
        TextView textView = (TextView) findViewById(R.id.nameLabel);

        if (nameLabel != null && nameLabel.length() != 0) {
            textView.setVisibility(VISIBLE);
            textView.setText(StringUtils.LOCSTR(nameLabel));
        } else {
            textView.setVisibility(GONE);
        }

        setDetailsDisclosureVisible(visible);
        setDetailsDisclosure(0);
    }


    public LabeledCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
