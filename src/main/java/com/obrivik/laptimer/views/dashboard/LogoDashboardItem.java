/*
 * Shows a logo bitmap with a product name drawn in white text directly to its right. The name
 * joins the display name, an edition suffix chosen by the add-on level and a shortened version
 * number. It is computed once in the constructor, so this item does not pick up a later change of
 * level. measureContent sizes the item as the bitmap width plus the text width, at the bitmap's
 * height.
 */
package com.obrivik.laptimer.views.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.GPSLibraryApp;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.tripmaster.R;

import unnamed.AddOnsManager;

public class LogoDashboardItem extends DashboardItem {
  private Bitmap backgroundBitmap;
  private Paint textPaint;
  /**
   * Set once at construction, and both measuring and drawing reuse it.
   */
  private String productName;

  public LogoDashboardItem(GPSLibraryMedia.ResolutionType resolution, OverlayDetailsType details, DashboardGadget gadget) {
    super(resolution, details, R.drawable.dashboardlogotemplatefullhdvideo, gadget);

    productName = getProductName(gadget.getContext());
    backgroundBitmap = loadBitmap(R.drawable.dashboardlogobackgroundfullhdvideo, gadget.getContext());

    textPaint = new Paint();
    textPaint.setTypeface(Typeface.DEFAULT);
    textPaint.setTextSize(28);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setColor(Color.WHITE);
    textPaint.setAntiAlias(true);

    requestRedraw();
  }

  @Override
  public boolean isMovable() {
    return true;
  }

  @Override
  protected float[] measureContent() {
    float[] bitmapSize = getBitmapSize(backgroundBitmap);
    float textWidth = StringUtils.measureTextWidth(productName, textPaint.getTypeface(), textPaint.getTextSize());

    // The text starts at the bitmap's right edge, so the widths add; the height is taken from the
    // bitmap alone.
    sizeBuffer[0] = bitmapSize[0] + textWidth;
    sizeBuffer[1] = bitmapSize[1];

    return sizeBuffer;
  }

  @Override
  public void drawContent(Canvas canvas) {
    if (canvas != null) {
      float[] bitmapSize = getBitmapSize(backgroundBitmap);
      RectF rect = new RectF();

      // place the bitmap at the left edge
      rect.left = 0;
      rect.right = rect.left + bitmapSize[0];
      rect.top = 0;
      rect.bottom = bitmapSize[1];

      // draw bitmap
      canvas.drawBitmap(backgroundBitmap, null, rect, bitmapPaint);

      // An empty name measures 0 wide, and drawing is skipped.
      if (StringUtils.measureTextWidth(productName, textPaint.getTypeface(), textPaint.getTextSize()) > 0) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Negating the ascent aligns the top of the text with the top of the bitmap.
        float y = -fm.ascent;

        canvas.drawText(productName, rect.right, y, textPaint);
      }
    }
  }

  public static String getProductName(Context context) {
    // Stays empty for any level other than 0, 1 or 2, in which case no suffix is added.
    String   suffix = "";

    // compute the edition suffix from the add-on level
    switch (AddOnsManager.getLevel()) {
    case 0:
      suffix = Defines.rookieEditionName;
      break;

    case 1:
      suffix = Defines.petrolheadEditionName;
      break;

    case 2:
      suffix = Defines.grandPrixEditionName;
      break;
    }

    // if edition suffix contains "Edition" cut it
    int pos = suffix.lastIndexOf(" Edition");
    if (pos >= 0)
      suffix = suffix.substring(0, pos);

    // compute the short version
    String version = GPSLibraryApp.versionNumberShort();

    // if we find the char sequence " -" anywhere in the version
    // remove anything from there down to keep it short
    pos = version.lastIndexOf(" -");
    // Cuts from the last " -" onward, so "5.0 -b7" becomes "5.0".
    if (pos >= 0)
      version = version.substring(0, pos);

    // compute the product name
    String productName = Defines.displayName;
    // Empty parts are skipped so the name never contains double or trailing spaces.
    if (suffix.length() > 0)
      productName += " " + suffix;

    if (version.length() > 0)
      productName += " " + version;

    // produce the string
    return productName;
  }
}
