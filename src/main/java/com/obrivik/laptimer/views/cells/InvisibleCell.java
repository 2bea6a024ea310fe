/*
 * Inflates a Cell from the cell_invisible layout through create, which also calls setUp; setUp has
 * an empty body, so the returned cell shows whatever that layout defines.
 */
package com.obrivik.laptimer.views.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.obrivik.tripmaster.R;

public class InvisibleCell extends Cell {

    public static InvisibleCell create(Context context) {
        InvisibleCell cell = (InvisibleCell) LayoutInflater.from(context).inflate(R.layout.cell_invisible, null);
        cell.setUp();
        return cell;
    }

    public InvisibleCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUp() {
    }

}
