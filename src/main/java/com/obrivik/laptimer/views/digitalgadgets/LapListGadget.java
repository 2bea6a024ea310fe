/*
 * Lists lap rows, each with text and an optional right-aligned time, drawn below the title area
 * and fading after the fourth row. Callers clear the list, add laps, then call onSettled.
 * onSettled sets the layout height to fit the rows and hides the view when the list is empty.
 * setTrackID enables a click-through to the details screen only for tracks other than the current
 * group.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.PositionSets;
import com.obrivik.laptimer.activities.AddOnDetailsActivity;
import com.obrivik.tripmaster.R;

import java.util.Vector;

import unnamed.DrawingUtils;

public class LapListGadget extends DigitalGadget {
  /**
   * Dimmed rows are drawn gray. A timeMillis of zero or less hides the time column.
   */
  class LapEntry {
    boolean dimmed;
    long timeMillis;
    String text;
  }

  private Vector laps;
  private int trackID;

  public LapListGadget(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    trackID = PositionSets.currentGroupIndex;
    
    alpha = 216;
    title = "Lap List";
    laps = new Vector(10);
  }
  
  
  /**
   * The listener reads trackID when clicked and passes it as "productId" with showHallOfFameOnly
   * set.
   */
  public void setTrackID(int newId) {
    if (trackID != newId) {
      trackID = newId;

      if (trackID == PositionSets.currentGroupIndex) {
        setOnClickListener(null);
        setDecorationIcon(null);
      } else {
        setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(getContext(), AddOnDetailsActivity.class);
            intent.putExtra("productId", trackID);
            intent.putExtra("showHallOfFameOnly", true);    
            getContext().startActivity(intent);
          }
        });
        
        setDecorationIcon(DrawingUtils.getDrawableCompat(this, R.drawable.detail));
      }
    }
  }

  private int computeHeight(int countRows) {
    float cellHeight = getContext().getResources().getDimension(R.dimen.LapListCellSize);
    // Height is the title area plus one cell per row plus 4 px.
    return (int) (getContext().getResources().getDimension(R.dimen.DigitalGadgetBrightHeight) + cellHeight * countRows + 4.0);
  }
  public void onSettled() {
    // Writes into the existing layout params, so the view must already have them.
    getLayoutParams().height = computeHeight(laps.size());
    if (laps.size() == 0) {
      setVisibility(View.INVISIBLE);
    } else {
      setVisibility(View.VISIBLE);
    }
    invalidate();
  }

  public void clearLaps() {
    laps.removeAllElements();
    invalidate();
  }

  public void addLap(String str, long timeMillis, boolean dimmed) {
    LapEntry entry = new LapEntry();
    entry.text = str;
    entry.timeMillis = timeMillis;
    entry.dimmed = dimmed;
    laps.add(entry);
    invalidate();
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    
    float ht = this.getContext().getResources().getDimension(R.dimen.LapListCellSize);
    
    paint.reset();
    paint.setTextSize(ht);
    paint.setTypeface(getBoldTypeface());
    
    float y = getContext().getResources().getDimension(R.dimen.DigitalGadgetBrightHeight);
    int index = 0;
    // addLap is the only path that fills the private vector, so every element is a LapEntry.
    for (LapEntry e : (Vector<LapEntry>) laps) {
      
      float alphaPct = 1;
      // Rows 0 to 3 are fully opaque. Row 4 is about 0.87, each later row drops about 0.129, row
      // 10 is about 0.10, and rows 11 and later are transparent.
      if (index > 3) { // fade out the lower rows
        alphaPct = Math.max(0f, 1.3857142857142856f - index * 0.12857142857142856f);
      }
      // Normal rows take the background colour as their text colour.
      int col = e.dimmed ? Color.GRAY : getBackgroundColor();
      col = Color.argb((int)(alphaPct * 255), Color.red(col), Color.green(col), Color.blue(col));

      paint.setColor(col);
      
      // y moves down first because drawText places text on its baseline at the bottom of the cell.
      y += ht;
      canvas.drawText(e.text, 2, y, paint);
      if (e.timeMillis > 0) {
        String t = StringUtils.ticksString(e.timeMillis, true);
        canvas.drawText(t, getWidth() - StringUtils.measureTextWidth(t, getBoldTypeface(), ht) - 2, y, paint);
      }
      
      index++;
    }
  }
}
