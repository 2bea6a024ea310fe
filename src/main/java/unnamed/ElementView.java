/*
 * Custom view that draws a filled rounded rectangle in colors chosen by a color index, either with
 * a centered text label or, with text turned off, as a small round dot. Its size comes from the
 * text and resource dimensions in onMeasure rather than from the parent. measureTextWidth and
 * onDraw share one layout rule: a horizontal inset on both sides of the text plus room for an
 * optional help icon on the right. setShowText triggers both relayout and redraw because size and
 * content both depend on it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.views.collections.CollectionView;
import com.obrivik.tripmaster.R;

public class ElementView extends View
{
  public String text;
  int colorIndex;
  boolean showText;
  /**
   * Rounded-rect fill, resized to the whole view on every draw; every corner uses
   * ElementViewRadius.
   */
  private ShapeDrawable background;
  /**
   * Text paint in the index's text color at CellValueFontSize; its ascent positions the text in
   * onDraw and the value returned by getBaseline.
   */
  private Paint textPaint;

  public enum ElementDisclosure
  {
    ElementDisclosureNone, ElementDisclosureHelp
  }

  ;

  ElementDisclosure disclosure;

  private static Drawable getDisclosureDrawable(Context context, ElementDisclosure elementDisclosure)
  {
    Drawable theResult;
    theResult = null;

    // Only the help style has an icon; ElementDisclosureNone and null both yield null, which
    // callers treat as no icon.
    if (elementDisclosure == ElementDisclosure.ElementDisclosureHelp)
      theResult = context.getResources().getDrawable(R.drawable.elementdisclosurehelp);

    return theResult;
  }

  private static float measureTextWidth(Context context, boolean showText, String text, ElementDisclosure disclosure)
  {
    float theResult = 0;

    if (showText)
    {
      float textSize = StringUtils.measureTextWidth(text, Typeface.DEFAULT, context.getResources().getDimension(R.dimen.CellValueFontSize));
      float zeroSize = StringUtils.measureTextWidth("0", Typeface.DEFAULT, context.getResources().getDimension(R.dimen.CellValueFontSize));
      // The width of "0" is a floor, so an empty or very short label still gets a visible pill.
      theResult = textSize < zeroSize ? zeroSize : textSize;

      float elementViewHorizontalInset = context.getResources().getDimension(R.dimen.ElementViewHorizontalInset);

      // Example: text 30 px, "0" 8 px and inset 6 px give 30 + 2 * 6 = 42; a 16 px help icon then
      // adds 6 + 16, giving 64.
      theResult = theResult + elementViewHorizontalInset * 2;

      Drawable disclosureDrawable = getDisclosureDrawable(context, disclosure);

      if (disclosureDrawable != null)
        theResult = theResult + (elementViewHorizontalInset + disclosureDrawable.getIntrinsicWidth());
    }
    else
    {
      // Without text the width equals the height from getLineHeight, giving a circle of radius
      // ElementViewRadius.
      theResult = context.getResources().getDimension(R.dimen.ElementViewRadius) * 2;
    }

    return theResult;
  }

  private float getPreferredWidth()
  {
    return measureTextWidth(this.getContext(), showText, text, disclosure);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The parent's measure specs are ignored; the size is always the preferred width by the line
    // height, truncated to whole pixels.
    setMeasuredDimension((int) getPreferredWidth(), (int) getLineHeight(getContext(), showText));
  }

  public static float getLineHeight(Context context, boolean showText)
  {
    if (showText)
      return context.getResources().getDimension(R.dimen.CellLineHeight);

    return context.getResources().getDimension(R.dimen.ElementViewRadius) * 2;
  }

  public ElementView(Context context, String text, int colorIndex, ElementDisclosure displosureStyle, boolean showText)
  {
    super(context);
    this.text = text;
    this.colorIndex = colorIndex;
    this.showText = showText;
    this.disclosure = displosureStyle;

    // The view's own background is transparent; the rounded shape is drawn in onDraw instead.
    this.setBackgroundColor(Color.TRANSPARENT);

    float radius = getContext().getResources().getDimension(R.dimen.ElementViewRadius);
    float[] innerR = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };

    background = new ShapeDrawable(new RoundRectShape(innerR, null, null));
    background.getPaint().setColor(CollectionView.getBackgroundColor(colorIndex));
    background.getPaint().setStyle(Paint.Style.FILL);

    this.textPaint = new Paint();
    this.textPaint.setColor(CollectionView.getTextColor(colorIndex));
    this.textPaint.setTypeface(Typeface.DEFAULT);
    this.textPaint.setTextSize(context.getResources().getDimension(R.dimen.CellValueFontSize));
    this.textPaint.setAntiAlias(true);
  }

  public void setShowText(boolean showText)
  {
    if (showText != this.showText)
    {
      this.showText = showText;
      // Width and height depend on showText, so a relayout is needed, not just a redraw.
      requestLayout();
      invalidate();
    }
  }

  @Override
  public int getBaseline()
  {
    float elementViewHorizontalInset = getContext().getResources().getDimension(R.dimen.ElementViewHorizontalInset);

    // ascent() is negative, so the baseline lies that far below the top inset, matching where
    // onDraw places the text.
    if (this.showText)
      return (int) (elementViewHorizontalInset - this.textPaint.ascent());
    else
      return super.getBaseline();
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    background.setBounds(0, 0, getWidth(), getHeight());
    background.draw(canvas);

    if (this.showText)
    {
      float elementViewHorizontalInset = getContext().getResources().getDimension(R.dimen.ElementViewHorizontalInset);
      float elementViewBaseline;

      // The vertical offset of the text reuses the horizontal inset dimension.
      elementViewBaseline = getContext().getResources().getDimension(R.dimen.ElementViewHorizontalInset);
      int usedWidth = getWidth();

      Drawable disclosureDrawable = getDisclosureDrawable(getContext(), this.disclosure);

      // Text is centered in the width left after reserving the icon and one inset; with the
      // example above, 64 - (16 + 6) = 42, so 30 px of text starts at x = 6, one inset in.
      if (disclosureDrawable != null)
        usedWidth = (int) (usedWidth - (disclosureDrawable.getIntrinsicWidth() + elementViewHorizontalInset));

      float textWidth = StringUtils.measureTextWidth(text, textPaint.getTypeface(), textPaint.getTextSize());

      canvas.drawText(text, (usedWidth - textWidth) / 2, elementViewBaseline - this.textPaint.ascent(), this.textPaint);

      if (disclosureDrawable != null)
      {
        // The icon sits one inset from the right edge and is vertically centered.
        int xPos = (int) (getWidth() - elementViewHorizontalInset - disclosureDrawable.getIntrinsicWidth());
        int yPos = (getHeight() - disclosureDrawable.getIntrinsicHeight()) / 2;

        disclosureDrawable.setBounds(xPos, yPos, xPos + disclosureDrawable.getIntrinsicWidth(), yPos + disclosureDrawable.getIntrinsicHeight());
        // SRC_ATOP recolors the icon's opaque pixels with the text color, so the icon matches the
        // label.
        disclosureDrawable.setColorFilter(this.textPaint.getColor(), PorterDuff.Mode.SRC_ATOP);

        disclosureDrawable.draw(canvas);
      }
    }
  }
}
