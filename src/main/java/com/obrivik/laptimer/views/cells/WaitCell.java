/*
 * Cell with no content of its own: create inflates it from the cell_wait layout, casts the root to
 * WaitCell and calls initialize, which does nothing.
 */
package com.obrivik.laptimer.views.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.obrivik.tripmaster.R;

public class WaitCell extends Cell{

    public static WaitCell create(Context context){

        WaitCell waitCell = (WaitCell)LayoutInflater.from(context).inflate(R.layout.cell_wait,null);
        waitCell.initialize();
        return(waitCell);
    }

    public WaitCell(Context context, AttributeSet attrs){

        super(context,attrs);
    }

    public void initialize() {

    }
}
