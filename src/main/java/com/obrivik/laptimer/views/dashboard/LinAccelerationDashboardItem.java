/*
 * Draws a vertical bar whose length follows the linear acceleration, coloured green for positive
 * values and red otherwise, under a white base line on a rounded background. onAccelerationFix
 * stores each new value and requests a redraw only when it differs. When
 * Defines.cachedSnapshotModel() is true, the fix value is replaced by
 * GpsTestConstants.sampleBearingD. drawContent scales the stored value into pixels, and
 * drawForeground clears and repaints the background.
 */
package com.obrivik.laptimer.views.dashboard;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.AccelerationFixType;
import com.obrivik.tripmaster.R;

import unnamed.GpsTestConstants;

public class LinAccelerationDashboardItem extends DashboardItem {
  private RectF barRect = new RectF();
  /**
   * Stored in hundredths of g, as drawContent's division by 100 assumes.
   */
  int         linearAccel = 0;
  int         mode = 65535;
  Paint       positivePaint;
  Paint       negativePaint;
  Paint       linePaint;

  public LinAccelerationDashboardItem(GPSLibraryMedia.ResolutionType resolution, OverlayDetailsType details, DashboardGadget gadget) {
    super(resolution, details, 0, gadget);

    // setup for pos color etc
    int color = gadget.getContext().getResources().getColor(R.color.ColorGreen);
    positivePaint = new Paint();
    positivePaint.setStyle(Paint.Style.FILL);
    // 4 * 255 / 5 is 204 in integer arithmetic, giving the bar about 80% opacity.
    positivePaint.setColor(Color.argb(4 * 255 / 5, Color.red(color), Color.green(color), Color.blue(color)));

    // same for neg
    int negcolor = gadget.getContext().getResources().getColor(R.color.ColorRed);
    negativePaint = new Paint();
    negativePaint.setStyle(Paint.Style.FILL);
    negativePaint.setColor(Color.argb(4 * 255 / 5, Color.red(negcolor), Color.green(negcolor), Color.blue(negcolor)));

    // base line
    linePaint = new Paint();
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setAntiAlias(true);
    linePaint.setColor(Color.WHITE);
    linePaint.setStrokeWidth(4);
    linePaint.setStrokeCap(Paint.Cap.BUTT);

    // draw now
    requestRedraw();
  }

  @Override
  protected float[] measureContent() {
    sizeBuffer[0] = 68;
    sizeBuffer[1] = 158;

    return sizeBuffer;
  }

  /**
   * The mode is recorded but the method always returns false and never requests a redraw, because
   * the bar's drawing does not read it.
   */
  @Override
  public boolean onTrackLapChanged(int track, int mode, int lapIndex) {
    // has mode changed?
    if (mode != this.mode) {
      this.mode = mode;
    }

    return false;
  }

  @Override
  public boolean onAccelerationFix(AccelerationFixType fix) {
    short linAccel = fix.linealAcceleration100;
    if (Defines.cachedSnapshotModel()) linAccel = GpsTestConstants.sampleBearingD;

    // Comparing the integer hundredths means a redraw happens only when the value changes at that
    // resolution.
    if (linearAccel != linAccel) {
      linearAccel = linAccel;

      requestRedraw();

      return true;
    }

    return false;
  }

  @Override
  public void drawContent(Canvas canvas) {
    float     range = 50.666668f; // bar length per 1g
    float     accG;

    // Example: 150 hundredths gives 50.666668 * 150 / 100 = 76, so the bar runs from y 80 to 156,
    // the bottom of the background rectangle.
    accG = range * linearAccel / 100;

    // round to integer
    accG = Math.round(accG);

    // set up the bar starting below the base line
    barRect.set(2, 80, 64, 80 + accG);

    // have positive g?
    if (accG > 0)
      canvas.drawRect(barRect, positivePaint);
    else
      canvas.drawRect(barRect, negativePaint);

    // draw line at base
    canvas.drawLine(2, 78, 64, 78, linePaint);
  }

  @Override
  public void drawForeground(Canvas canvas) {
    // Clears the whole canvas first, then paints the 66 by 156 rounded background inside the 68 by
    // 158 measured size.
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    super.drawRoundedRect(canvas, new RectF(0, 0, 66, 156), backgroundPaint);

  }

  @Override
  public boolean isSelectable() {
    return true;
  }

  @Override
  public boolean isDraggable() {
    return true;
  }
}
