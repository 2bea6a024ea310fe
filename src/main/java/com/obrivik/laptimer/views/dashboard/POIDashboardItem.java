/*
 * Shows a rounded box with a description and an optional icon around the time of the latest named
 * message. onNamedMessage records the text, the icon resource name and the message time.
 * onTimeUpdate turns the distance from that time into initialScale, which equals emptyThreshold
 * while the box should be hidden. measureContent reports zero size in that case and otherwise the
 * width needed for text and icon, and drawContent paints background, text and icon.
 */
package com.obrivik.laptimer.views.dashboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.utility.Tracing;

import java.util.Locale;

import unnamed.DrawingUtils;

public class POIDashboardItem extends DashboardItem
{
	private RectF				backgroundRect = new RectF ();
	private RectF				iconRect = new RectF ();
	private Paint				textPaint;
	/**
	 * Both stay null until a message supplies them; a null text or icon is not drawn and takes no
	 * width.
	 */
	private String			description = null;
 private String     iconName = null;
	private long				referenceTime = 2147483648L;

	public POIDashboardItem(GPSLibraryMedia.ResolutionType targetResolution, OverlayDetailsType overlayDetailsType, DashboardGadget gadget)
	{
      super(targetResolution, overlayDetailsType, 0, gadget);

      // Starts hidden: measureContent returns zero size while initialScale equals emptyThreshold.
      this.initialScale = this.emptyThreshold;
      this.textPaint = new Paint();
      this.textPaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
      this.textPaint.setTextSize(54.0F);
      this.textPaint.setStyle(Paint.Style.FILL);
      this.textPaint.setColor(-1);
      this.textPaint.setAntiAlias(true);

	}
	
	@Override
	public boolean onNamedMessage (long utcTicks, String message, String gadgetInSource)
	{
   boolean			retval = false;
   
   // Null-aware comparison: the value changes when exactly one side is null, or when both are set
   // and differ, and each change requests a redraw.
   if (((message != null) && (description == null)) || ((message == null) && (description != null)))
   {
   	description = message;
   	requestRedraw ();
   	retval = true;
   }
   else
   {
   	if ((message != null) && (description != null) &&
   	 (!description.equals (message)))
   	{
   		description = message;
   		requestRedraw ();
   		retval = true;
   	}
   }
   
   
   if (((gadgetInSource != null) && (iconName == null)) || ((gadgetInSource == null) && (iconName != null)))
   {
   	iconName = gadgetInSource;
   	requestRedraw ();
   	retval = true;
   }
   else
   {
   	if ((gadgetInSource != null) && (iconName != null) &&
   	 (!iconName.equals (gadgetInSource)))
   	{
   		iconName = gadgetInSource;
   		requestRedraw ();
   		retval = true;
   	}
   }
   // A new message time only returns true; its visible effect comes from the next onTimeUpdate.
   if (this.referenceTime != utcTicks)
   {
      this.referenceTime = utcTicks;
      retval = true;
   }
   return retval;
	}

	@Override
	public boolean onTimeUpdate (long utcTicks, long normalElapsedTicks)
 {
  float               ratio, fractional;
  long				       elapsed;
  boolean             retval = false;
  
  ratio = this.emptyThreshold;
  if (Timer.isValidTime (utcTicks))
  	{
   	if (Timer.isValidTime (this.referenceTime))
   	{
				// The distance is taken in either direction, so the box shows both before and
				// after the message time.
				if (this.referenceTime > utcTicks)
   			elapsed = this.referenceTime - utcTicks;
   		else
	 		elapsed = utcTicks - this.referenceTime;
			// Under 200 the box is full size, over 400 it is hidden, and in between the scale
			// falls linearly; elapsed 300 gives defaultScale + 1 − 1.5 = defaultScale − 0.5.
			if (elapsed < 200)
				ratio = this.defaultScale;
			else
			{
				if (elapsed > 400)
					ratio = this.emptyThreshold;
				else
				{
					// elapsed is between 200 and 400
					fractional = ((float) elapsed) / 200.0F;
					ratio = (float) fractional;
					ratio = this.defaultScale + 1.0f - ratio;
				}
			}
   	}
  	}
	// Compared at hundredths, so tiny scale changes report no update.
	if (Math.round (ratio * 100.0f) != Math.round (this.initialScale * 100.0f))
	{
		this.initialScale = ratio;
  	retval = true;
	}
  return retval;
 }
	
	@Override
	protected float[] measureContent()
	{
	 float textWidth = 0.0f;
	 float offset;
	  
	 if (Tracing.isClassEnabled (10))
  	{
  	 Tracing.TRACE (10, 0, "call to POIDashboardGadget::sizeWanted ()");
  	}
	 this.cachedSize[1] = this.cachedSize[0] = 0.0f;
		if (this.initialScale != this.emptyThreshold)
		{
			if (this.description != null)
				textWidth = StringUtils.measureTextWidth (this.description, textPaint.getTypeface (), textPaint.getTextSize ());
			if (Tracing.isClassEnabled (10))
			 Tracing.TRACE (10, 4, String.format (Locale.ENGLISH, "textWidth for '%s' is %.0f", this.description, textWidth));
			offset = 0.0f;
   		if (this.iconName != null)
   			offset += 60.0f + 12.0f;
			// Width is the 60 left text margin plus the text plus a 24 right margin, plus 72 (60
			// icon and 12 gap) with an icon; text 200 wide with an icon gives 72 + 200 + 84 = 356
			// by 78.
			this.cachedSize[0] = offset + textWidth + 60.0f + 24.0f;
			this.cachedSize[1] = 78.0f;
		}
  if (Tracing.isClassEnabled (10))
  	{
   	Tracing.TRACE (10, 1, String.format (Locale.ENGLISH, "POIDashboardGadget::sizeWanted () returns %.0f/%.0f", this.cachedSize[0], this.cachedSize[1]));
  	}
 	return this.cachedSize;
 }
	
	@Override
	public void drawContent(Canvas c)
	{
	float              y;
	Bitmap             bitmap;
	   
	 if (Tracing.isClassEnabled (10))
  	{
  	 Tracing.TRACE (10, 0, "call to POIDashboardItem::updateStatusLayerContextFromFrameData: (.)");
  	}
	 if (c != null)
	{
	 // Clears the canvas first, then draws the background 6 in from top and bottom and extended 10
	 // to the left.
	 c.drawColor (0, PorterDuff.Mode.CLEAR);
	 backgroundRect.set (scaledBounds);
	 backgroundRect.top += 6.0f;
	 backgroundRect.left -= 10.0f;
	 backgroundRect.bottom -= 6.0f;
	 drawRoundedRect (c, backgroundRect, backgroundPaint);
	 if (this.description != null)
	    {
	 	// Baseline that centers the text's ascent-to-descent height within the 78-high row; ascent
	 	// is negative, hence its subtraction.
	 	y = (textPaint.getFontMetrics ().ascent + 78.0f - textPaint.getFontMetrics ().descent) / 2.0f - textPaint.getFontMetrics ().ascent;
	 	if (Tracing.isClassEnabled (10))
		 		Tracing.TRACE (10, 4, "drawing description '" + this.description + "'");
	 	c.drawText (this.description, 60.0f, y, this.textPaint);
	    }
	 if (this.iconName != null)
   	{
	 	// now for the pixmap on the canvas
	 	iconRect.left = scaledBounds.width () - 24.0f - 60.0f;
	 	// A 60×60 icon at top 9 leaves 9 above and below in the 78 height and 24 to the right
	 	// edge, matching measureContent.
	 	iconRect.top = 9.0f;
	 	iconRect.right = iconRect.left + 60;
	 	iconRect.bottom = iconRect.top + 60;
		 // The bitmap is decoded from the named resource on every draw, and a null result is
		 // skipped.
		 bitmap = BitmapFactory.decodeResource (gadget.getContext ().getResources (), DrawingUtils.getResourceIdByName (this.iconName, gadget.getContext ()));
		 if (bitmap != null)
		 	c.drawBitmap (bitmap, null, iconRect, bitmapPaint);
   	}
 	}
	  if (Tracing.isClassEnabled (10))
	  	{
	   	Tracing.TRACE (10, 1, "POIDashboardItem::updateStatusLayerContextFromFrameData: () returns");
	  	}
	}
}
