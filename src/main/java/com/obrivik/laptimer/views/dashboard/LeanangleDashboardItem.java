package com.obrivik.laptimer.views.dashboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.AccelerationFixType;
import com.obrivik.gpslibrary.model.Fixes;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

import unnamed.GpsTestConstants;

/**
 * Draws a bike bitmap tilted by the current lean angle over a fan-shaped scale. The scale has a
 * grey middle, yellow warn bands and red danger bands.
 */
public class LeanangleDashboardItem extends DashboardItem {
  Bitmap    bikeBitmap;
  Bitmap    yellowBikeBitmap;
  Bitmap    redBikeBitmap;
  /**
   * In tenths of a degree, clamped to ±600 by onAccelerationFix.
   */
  int       leanAngle = 0;
  int       dangerLeanAngle;
  int       warnLeanAngle;
  int       colorMode = 65535;
  int       accelColorIndex = 0;
  Paint     yellowPaint;
  Paint     redPaint;
  Paint     indicatorPaint;
  Paint     needlePaint;

  private float getBottomY()
  {
    // The scale's pivot point, 9 px above the bottom edge; both the arcs and the bike's bottom
    // edge are placed against it.
    return scaledBounds.height() - 6 - 3;
  }

  private float getCenterX()
  {
    return scaledBounds.width() / 2.0f;
  }

  public LeanangleDashboardItem(GPSLibraryMedia.ResolutionType resolution, OverlayDetailsType details, DashboardGadget gadget) {
    super(resolution, details, 0, gadget);

    // obtain our bitmaps for the bike
    bikeBitmap = loadBitmap(R.drawable.dashboardmotorbikefullhdvideo, gadget.getContext());
    yellowBikeBitmap = loadBitmap(R.drawable.dashboardmotorbikeyellowfullhdvideo, gadget.getContext());
    redBikeBitmap = loadBitmap(R.drawable.dashboardmotorbikeredfullhdvideo, gadget.getContext());

    // compute warn and danger lean angles from the preferred settings
    int warnLateralAcceleration   = Globals.getPrefs().CONSTVALUE(12);
    int dangerLateralAcceleration = Globals.getPrefs().CONSTVALUE(13);

    // compute the respective lean angles accordingly
    warnLeanAngle   = Fixes.getLeanAngle10FromLateralAcceleration100(warnLateralAcceleration);
    // Both results are in tenths of a degree, which is how drawContent combines them with 2700.
    dangerLeanAngle = Fixes.getLeanAngle10FromLateralAcceleration100(dangerLateralAcceleration);

    // setup needle rendering
    int redColor = gadget.getContext().getResources().getColor(R.color.ColorRed);
    redPaint = new Paint();
    redPaint.setStyle(Paint.Style.FILL);
    redPaint.setAntiAlias(true);
    // Alpha 148 of 255 keeps the colored bands translucent.
    redPaint.setColor(Color.argb(148, Color.red(redColor), Color.green(redColor), Color.blue(redColor)));

    int yellowColor = gadget.getContext().getResources().getColor(R.color.ColorYellow);
    yellowPaint = new Paint();
    yellowPaint.setStyle(Paint.Style.FILL);
    yellowPaint.setAntiAlias(true);
    yellowPaint.setColor(Color.argb(148, Color.red(yellowColor), Color.green(yellowColor), Color.blue(yellowColor)));

    indicatorPaint = new Paint();
    indicatorPaint.setStyle(Paint.Style.FILL);
    indicatorPaint.setAntiAlias(true);
    indicatorPaint.setColor(overlayTint);

    needlePaint = new Paint();
    needlePaint.setStyle(Paint.Style.STROKE);
    needlePaint.setColor(Color.WHITE);
    needlePaint.setStrokeWidth(3);
    needlePaint.setStrokeCap(Paint.Cap.BUTT);

    requestRedraw();
  }

  @Override
  protected float[] measureContent() {
    sizeBuffer[0] = 225;
    sizeBuffer[1] = 225;

    return sizeBuffer;
  }


  @Override
  public boolean onTrackLapChanged(int track, int mode, int lapIndex) {
    boolean   changed = false;

    // has mode changed?
    if (mode != colorMode) {
      colorMode = mode;
      changed = true;
    }

    // if data changed issue a redraw
    if (changed)
      requestRedraw();

    // all done
    return changed;
  }

  @Override
  public boolean onAccelerationFix(AccelerationFixType fix) {
    int newLeanAngle = 0;

    short lateralAcceleration100 = fix.lateralAcceleration100;
    // In cached snapshot mode a fixed sample value replaces the measured acceleration.
    if (Defines.cachedSnapshotModel()) lateralAcceleration100 = GpsTestConstants.sampleBearingC;

    accelColorIndex = Fixes.accelerationColor(lateralAcceleration100);
    newLeanAngle = Fixes.getLeanAngle10FromLateralAcceleration100(lateralAcceleration100);

    // limit the lean angle to 60 degrees in either direction
    if (newLeanAngle > 600)
      newLeanAngle = 600;
    else if (newLeanAngle < -600)
      newLeanAngle = -600;

    // if lean angle in whole degrees changed
    if ( (leanAngle / 10) != (newLeanAngle / 10)) {
      // The comparison is in whole degrees so that sub-degree jitter does not redraw. Integer
      // division truncates toward zero, so -9 and 9 both count as 0. The stored value keeps its
      // tenths.
      leanAngle = newLeanAngle;

      // if we have changed so draw!
      requestRedraw();

      // all done
      return true;
    }

    // no changes...
    return false;
  }

  @Override
  public void drawContent(Canvas canvas) {
    float[]   size;

    // get the size of the bike bitmap
    size = getBitmapSize(bikeBitmap);

    // compute position of bike
    float     x = scaledBounds.width() / 2.0f - size[0] / 2.0f;
    float     y = getBottomY() - size[1];
    RectF     bikeRect = new RectF();

    // set the bike size
    bikeRect.right = size[0];
    bikeRect.bottom = size[1];

    bikeRect.offsetTo(x, y);

    // create the matrix we use to rotate
    Matrix matrix = new Matrix();
    // Rotation is about the bike's center, in degrees, so tenths are divided by 10.
    matrix.preRotate(leanAngle / 10.0f, bikeRect.centerX(), bikeRect.centerY());

    // compute the rotated bottom center in relation to the rendering scaledBounds
    float point[] = { bikeRect.centerX(), bikeRect.bottom };
    float rotated[] = { point[0], point[1] };
    // Rotating about the center moves the bottom-center point. Its vertical drift is undone below
    // so the bike stays on the bottom line. Its horizontal drift is given to the scale as well, so
    // the scale stays under the tilted bike.
    matrix.mapPoints(rotated);

    // reverse the vertical movement
    matrix.postTranslate(0, point[1] - rotated[1]);

    // also compute movement horizontally but represent as translation so that we
    // can undo it later
    Matrix xmatrix = new Matrix();
    // Holds only the horizontal offset, so the scale moves sideways without rotating.
    xmatrix.preTranslate(rotated[0] - point[0], 0);

    // apply the horizontal shift and draw the scale
    canvas.save();
    canvas.concat(xmatrix);

    // All angles are in tenths of a degree. Canvas arcs run clockwise from 3 o'clock, so 2700 is
    // straight up. For example, a warn angle of 300 puts the grey band from 240° to 300°.
    int dangerLeftStart = 2700 - dangerLeanAngle;
    int warnLeftStart = 2700 - warnLeanAngle;
    int warnRightStart = 2700 + warnLeanAngle;
    int dangerRightStart = 2700 + dangerLeanAngle;
    // Slightly larger than the bike's height, so the arcs reach just beyond the top of the bitmap.
    float   radius = size[1] * 1.01f;

    Path    path = new Path();
    RectF   pathRect = new RectF(getCenterX() - radius, getBottomY() - radius, getCenterX() + radius, getBottomY() + radius);

    // RED: from 210 degrees to dangerLeftStart
    path.reset();
    // The red band runs from 210° to the left danger edge. For example, a danger angle of 450
    // gives 210° with a sweep of 15°.
    path.arcTo(pathRect, 210, (dangerLeftStart - 2100) / 10.0f);
    path.lineTo(getCenterX(), getBottomY());
    path.close();
    canvas.drawPath(path, redPaint);

    // YELLOW left
    path.reset();
    path.arcTo(pathRect, dangerLeftStart / 10.0f, (warnLeftStart - dangerLeftStart) / 10.0f);
    path.lineTo(getCenterX(), getBottomY());
    path.close();
    canvas.drawPath(path, yellowPaint);

    // GREY: left warn to right warn
    path.reset();
    path.arcTo(pathRect, warnLeftStart / 10.0f, (warnRightStart - warnLeftStart) / 10.0f);
    path.lineTo(getCenterX(), getBottomY());
    path.close();
    canvas.drawPath(path, indicatorPaint);

    // YELLOW right
    path.reset();
    path.arcTo(pathRect, warnRightStart / 10.0f, (dangerRightStart - warnRightStart) / 10.0f);
    path.lineTo(getCenterX(), getBottomY());
    path.close();
    canvas.drawPath(path, yellowPaint);

    // RED: from dangerRightStart to 330 degrees
    path.reset();
    path.arcTo(pathRect,  dangerRightStart / 10.0f, (3300 - dangerRightStart) / 10.0f);
    path.lineTo(getCenterX(), getBottomY());
    path.close();
    canvas.drawPath(path, redPaint);

    // draw line in center
    canvas.drawLine(getCenterX(), getBottomY() - radius + 15, getCenterX(), getBottomY() - radius, needlePaint);

    // Tick marks are measured from the horizontal and mirrored left and right. The sine is
    // subtracted because canvas y grows downward.
    for (int angleToDraw = 225; angleToDraw <= 675; angleToDraw += 225) {
      float   x1 = (float) Math.cos(Units.degreesToRadians(angleToDraw / 10.0f)) * (radius - 15);
      float   y1 = (float) Math.sin(Units.degreesToRadians(angleToDraw / 10.0f)) * (radius - 15);
      float   x2 = (float) Math.cos(Units.degreesToRadians(angleToDraw / 10.0f)) * radius;
      float   y2 = (float) Math.sin(Units.degreesToRadians(angleToDraw / 10.0f)) * radius;

      canvas.drawLine(getCenterX() + x1, getBottomY() - y1, getCenterX() + x2, getBottomY() - y2, needlePaint);
      canvas.drawLine(getCenterX() - x1, getBottomY() - y1, getCenterX() - x2, getBottomY() - y2, needlePaint);
    }

    // undo the matrix
    canvas.restore();


    // now, rotate and draw the bike bitmap on top of that
    canvas.save();
    // The scale's state was restored first, so the bike gets the full rotation plus the vertical
    // correction without the scale's shift being applied twice.
    canvas.concat(matrix);

    // is it safe?
    if (bikeBitmap != null) {
      // depending on bitmap draw normal or use red or yellow instead
      switch (accelColorIndex) {
      // Index 0, 1 and 2 pick the normal, yellow and red bike; any other value draws no bike.
      case 0:
        canvas.drawBitmap(bikeBitmap, null, bikeRect, bitmapPaint);
        break;

      case 1:
        canvas.drawBitmap(yellowBikeBitmap, null, bikeRect, bitmapPaint);
        break;

      case 2:
        canvas.drawBitmap(redBikeBitmap, null, bikeRect, bitmapPaint);
        break;
      }
    }

    // undo the matrix
    canvas.restore();
  }

  @Override
  public boolean isDraggable() {
    return true;
  }
}
