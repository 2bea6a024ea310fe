/*
 * Draws a lap gap indicator: five trapezoid bars that widen downward, a center line, arrow markers
 * that move up or down with the gap, and a boxed label holding the time or gap text. setTimeAndGap
 * stores the gap and the label text, setShowChannel chooses gap or time mode, and setWinning picks
 * the bar color. onLayout decides whether the wide or narrow geometry is used. onDraw hides the
 * value from the base drawing, then draws bars, markers, label and a shadowed center outline,
 * reusing the Path and Paint fields on every frame.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.tripmaster.R;

import unnamed.DrawingUtils;
import unnamed.LapDisplayTypes;
import unnamed.ThemeHelper;

public class GapGadget extends DigitalGadget implements LapDisplayTypes
{
    /**
     * The narrow constants apply when fitsWidth is false and the wide ones when it is true. The
     * two ratios are fractions of the view width, and the offset is the top margin above the bars.
     */
    private static float narrowHeightOffset = DrawingUtils.dpToPx(22);
    private static float narrowWidthRatio = 0.35217392f;
    private static float narrowWidthRatio2 = 0.5282608f;
    /**
     * Both label flags are only set here to true, so onDraw takes the balanced placement branch.
     */
    private static boolean labelAboveWhenNotFits = true;

    private static float wideHeightOffset = DrawingUtils.dpToPx(22);
    private static float wideWidthRatio = 0.6f;
    private static float wideWidthRatio2 = 0.9f;
    private static boolean labelAboveWhenFits = true;

    /**
     * barSpacing is the gap left between bars, barHeight the thickness of the center line, and
     * outlineExtra the extra width of its outline.
     */
    private static float barSpacing = DrawingUtils.dpToPx(2);
    private static float barHeight = DrawingUtils.dpToPx(6);
    private static float outlineExtra = DrawingUtils.dpToPx(8);

    /**
     * Set in onLayout to the negation of fitsValue("00:00.00"). It selects the wide geometry, and
     * its inverse is passed to the time formatter.
     */
    private boolean fitsWidth;

    private long gapValue;
    private boolean showGapMode;
    private WinningState winning = WinningState.IsWinningUnknown;

    private Paint fillPaint;
    private Path barPath, gapPath;
    private RectF labelRect;
    private Path outlinePath;

    public GapGadget(final Context ctx, final AttributeSet attrs)
    {
        super(ctx, attrs);
        background = Background.NoBackground;
        // This is the gap before any setTimeAndGap call; onDraw draws the markers only when
        // Timer.isValidTime accepts gapValue.
        gapValue = 2147483648L;
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        barPath = new Path();
        gapPath = new Path();

        labelRect = new RectF();
        outlinePath = new Path();

        fitsWidth = true;
    }


    /**
     * Called from layout when this view should
     * assign a size and position to each of its children.
     *
     * @param changed This is a new size or position for this view
     * @param left Left position, relative to parent
     * @param top Top position, relative to parent
     * @param right Right position, relative to parent
     * @param bottom Bottom position, relative to parent
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Runs after the base layout so the fit is measured against the final size.
        fitsWidth = !fitsValue("00:00.00");
    }


    public void setTimeAndGap(long sec10, long gap10)
    {
        String stime;
        // Gap mode formats gap10 and hides a "00:" prefix. Time mode formats sec10 using the base
        // class's prefixToHide and the inverted fitsWidth.
        if (showGapMode)
        {
            stime = StringUtils.signedDurationString(gap10, true, true, "00:");
        }
        else
        {
            stime = StringUtils.signedDurationString(sec10, !fitsWidth, false, prefixToHide);
        }
        // A "-" or "nan" result becomes null, so onDraw skips the label box entirely.
        if (stime.equals("-") || stime.equals("nan"))
            stime = null;

        // The gap is stored in both modes, so the markers follow it even in time mode; only their
        // colors depend on showGapMode.
        this.gapValue = gap10;
        this.setValues(stime, null);
    }


    public void setShowChannel(final ChannelDisplayMode displayMode)
    {
        switch(displayMode)
        {
            case ShowChannelDistance:
                // Distance mode is rejected with a log entry and leaves the current mode
                // unchanged.
                Log.e("ERROR", "ShowChannelDistance not supported for GapGadget");
                break;

            case ShowChannelTime:   showGapMode = false; break;

            case ShowChannelGap:    showGapMode = true;  break;
        }
    }


    public void setWinning(WinningState win)
    {
        // Redraws only when the state changes.
        if (winning != win)
        {
            winning = win;
            invalidate();
        }
    }


    @Override
    protected void onDraw(final Canvas canvas)
    {
        // let the base class draw everything except the value
        final String svalue = value;
        // The value is restored right after the base draw, because the label drawing below reads
        // it.
        value = null;
        super.onDraw(canvas);
        value = svalue;

        // Example used below, with 1 dp = 1 px: width 460 in wide mode gives r = 276 and r2 = 414;
        // height is 100 and y_off is 22.
        float height = getHeight(),
                width = getWidth(),
                r = width * (fitsWidth ? wideWidthRatio : narrowWidthRatio),
                r2 = width * (fitsWidth ? wideWidthRatio2 : narrowWidthRatio2),
                centerX = getWidth() / 2.0f,
                y_off = fitsWidth ? wideHeightOffset : narrowHeightOffset;

        // now what are we to use as the color?
        switch(winning)
        {
            case IsWinningEqual:
            case IsWinningUnknown:
                fillPaint.setColor(getContext().getResources().getColor(R.color.ColorEqualTime));
                break;

            case IsWinningYes:
                fillPaint.setColor(getContext().getResources().getColor(R.color.ColorFastestOrWinning));
                break;

            case IsWinningNo:
                fillPaint.setColor(getContext().getResources().getColor(R.color.ColorSlower));
                break;
        }

        // null point of shape
        float null_y_12 = height * r / 2.0f - y_off * r2 / 2.0f;
        null_y_12 /= r2 / 2.0f - r / 2.0f;
        float y_max_12 = null_y_12 + height;
        float y_min_12 = -null_y_12 - y_off;

        // map the 5 bars onto the shape
        float equal_y = y_max_12 / (y_max_12 + y_min_12) * 5.0f;

        // let's first draw the bars in the shape of a trapez
        for (int i=0; i<5; i++)
        {
            // Bar edges are spaced unevenly, growing toward the bottom. In the example, positions
            // 0 to 5 land at shape y 156, 167.1, 180, 195, 212.7 and 234, and 2.5 lands at 187.2.
            float y2 = positionFromValue(i, y_min_12, 0, equal_y);
            float y3 = positionFromValue(i + 1, y_min_12, 0, equal_y) - barSpacing;

            // w2 and w3 are the trapezoid widths at the bar's top and bottom edges; y3 was pulled
            // up by barSpacing to leave a gap before the next bar.
            float w2 = widthAtValue(y2, r, null_y_12, y_off);
            float w3 = widthAtValue(y3, r, null_y_12, y_off);

            // prepare an apropriate path
            barPath.reset();
            // Subtracting null_y_12 converts shape coordinates into view coordinates.
            barPath.moveTo(centerX - w2 / 2, y2 - null_y_12);
            barPath.lineTo(centerX + w2 / 2, y2 - null_y_12);
            barPath.lineTo(centerX + w3 / 2, y3 - null_y_12);
            barPath.lineTo(centerX - w3 / 2, y3 - null_y_12);

            // and draw
            canvas.drawPath(barPath, fillPaint);
        }

        // center line in the middle of the bars
        float y2 = positionFromValue(2.5f, y_min_12, 0, equal_y);
        float w2 = widthAtValue(y2, r, null_y_12, y_off);

        int markerColor;

        // In gap mode a positive gap gets the slower color and a negative one the fastest color; a
        // zero gap or time mode uses theme color 12.
        if (gapValue != 0 && showGapMode)
        {
            if (gapValue > 0)
                markerColor = getContext().getResources().getColor(R.color.ColorSlower);
            else
                markerColor = getContext().getResources().getColor(R.color.ColorFastestOrWinning);
        }
        else
        {
            markerColor = ThemeHelper.getThemeColor(12, getContext());
        }

        // edges of the center line
        float abovecenter_y = y2 - barHeight / 2.0f;
        float belowcenter_y = barHeight / 2.0f + y2;

        float value_r;

        if (Timer.isValidTime(gapValue))
        {
            float value_w;

            // y position of the gap value
            float plus10inmarkerpxs = DrawingUtils.dpToPx(10);
            // Half a bar position per 100 gap units, clamped to ±2.5 bars from the center. A gap
            // of 100 gives 1.25 (marker below the center), and -300 is clamped to -2.5 (marker at
            // the top edge).
            float relpos = Math.max(Math.min((gapValue / 100.0f) / 2.0f * 2.5f, 2.5f), -2.5f);
            value_r = positionFromValue(2.5f + relpos, y_min_12, 0, equal_y);
            // the marker must not be higher or lower than the bars
            if (value_r < y_off + plus10inmarkerpxs + null_y_12) // to the top
                value_r = y_off + plus10inmarkerpxs + null_y_12;
            if (value_r > height - plus10inmarkerpxs + null_y_12) // to the bottom
                value_r = height - plus10inmarkerpxs + null_y_12;
            value_w = widthAtValue(value_r, r, null_y_12, y_off);

            // marker arrows on both sides at the gap value
            abovecenter_y = value_r - plus10inmarkerpxs;
            belowcenter_y = value_r + plus10inmarkerpxs;
            float w3v = widthAtValue(abovecenter_y, r, null_y_12, y_off);

            // Each arrow's tip sits on the trapezoid edge at value_r, and its base reaches 10 dp
            // beyond the edge on each side, 10 dp above and below.
            float nw3v = w3v + 2*plus10inmarkerpxs;
            float nw4v = widthAtValue(belowcenter_y, r, null_y_12, y_off) + 2*plus10inmarkerpxs;

            paint.setColor(markerColor);
            paint.setStyle(Paint.Style.FILL);

            // left arrow
            gapPath.reset();
            gapPath.moveTo(centerX - value_w / 2, value_r - null_y_12);
            gapPath.lineTo(centerX - nw3v / 2, abovecenter_y - null_y_12);
            gapPath.lineTo(centerX - nw4v / 2, belowcenter_y - null_y_12);
            canvas.drawPath(gapPath, paint);

            // right arrow
            gapPath.reset();
            gapPath.moveTo(centerX + value_w / 2, value_r - null_y_12);
            gapPath.lineTo(centerX + nw3v / 2, abovecenter_y - null_y_12);
            gapPath.lineTo(centerX + nw4v / 2, belowcenter_y - null_y_12);
            canvas.drawPath(gapPath, paint);
        }
        else
        {
            // Without a valid gap no arrows are drawn, and the label is placed relative to the
            // center line edges set above.
            value_r = y2;
        }

        if (value != null && value.length() > 0)
        {
            // string text coords
            float text_w = StringUtils.measureTextWidth(value, getBoldTypeface(), valueSize);
            float text_x = centerX - text_w / 2;

            paint.setTextSize(valueSize);
            paint.setTypeface(getBoldTypeface());

            // enclose in a rect
            labelRect.set(text_x-DrawingUtils.dpToPx(4), 0, text_w+text_x+DrawingUtils.dpToPx(4),
                    -paint.getFontMetrics().ascent+paint.getFontMetrics().descent);
            float spacer = DrawingUtils.dpToPx(2);

            // enclose the label
            boolean useBalance = fitsWidth ? labelAboveWhenFits : labelAboveWhenNotFits;

            // Balanced placement puts the label between the center line and the marker when the
            // room there is at least 2 spacers, and otherwise on the far side of the marker. With
            // no valid gap the room is negative, so a gap of zero or more places the label below
            // the center line.
            if (useBalance)
            {
                if (gapValue >= 0)
                {
                    if ((abovecenter_y - y2 - barHeight / 2.0f - labelRect.height()) >= 2*spacer) // enough space available
                        labelRect.offsetTo(labelRect.left, abovecenter_y - null_y_12 - labelRect.height() - spacer);
                    else  // draw on bottom
                        labelRect.offsetTo(labelRect.left, belowcenter_y - null_y_12 + spacer);
                }
                else // gap negative
                {
                    if ((y2 - barHeight / 2.0 - belowcenter_y - labelRect.height()) >= 2*spacer) // enough space
                        labelRect.offsetTo(labelRect.left, belowcenter_y - null_y_12 + spacer);
                    else // draw on top
                        labelRect.offsetTo(labelRect.left, abovecenter_y - null_y_12 - labelRect.height() - spacer);
                }
            }
            else
            {
                // The label is centered on the marker, then clamped so it stays on the marker's
                // side of the center line and inside the bar area.
                labelRect.offsetTo(labelRect.left, value_r - null_y_12 - labelRect.height()/2);
                if (gapValue >= 0)
                {
                    // keep it below the center line
                    if (labelRect.top < barHeight / 2 + (y2 - null_y_12) + spacer)
                        labelRect.offsetTo(labelRect.left, (y2 - null_y_12) + barHeight / 2 + spacer);
                    // keep it above the bottom edge
                    if (labelRect.bottom >= height - spacer - barSpacing)
                        labelRect.offsetTo(labelRect.left, height - spacer - barSpacing - labelRect.height());
                }
                else // gap negative
                {
                    // keep it above the center line
                    if (labelRect.bottom > (y2 - null_y_12) - barHeight / 2 - spacer)
                        labelRect.offsetTo(labelRect.left, (y2 - null_y_12) - barHeight / 2 - spacer - labelRect.height());
                    // keep it below the top
                    if (labelRect.top < spacer + y_off)
                        labelRect.offsetTo(labelRect.left, spacer + y_off);
                }
            }


            // pick box and text colors
            int textColor;
            // A nonzero gap in gap mode gives white text on a box in the marker color; otherwise
            // the box uses the equal-time color and the text uses the background color.
            if (gapValue != 0 && showGapMode)
            {
                textColor = 0xFFFFFFFF;
            }
            else
            {
                markerColor = getContext().getResources().getColor(R.color.ColorEqualTime);
                textColor = getBackgroundColor();
            }

            // draw the contour
            DrawingUtils.drawRoundedRect(canvas,labelRect,
                markerColor,
                getContext().getResources().getColor(R.color.Background), DrawingUtils.dpToPx(2), getContext().getResources().getDimension(R.dimen.AnnotationRounding));

            // and issue the text
            paint.setColor(textColor);
            // The baseline is the top minus the ascent, so the glyph tops line up with the top of
            // the box.
            canvas.drawText(value, text_x, labelRect.top-paint.getFontMetrics().ascent, paint);
        }

        // outline around the center line, drawn with a shadow
        outlinePath.reset();
        // The outline follows the center line, widened by outlineExtra. It is drawn first shifted
        // by ShadowOffset in the shadow color, then the translation is undone and it is drawn
        // again in theme color 12 on top.
        float by1_12 = (float)(y2 - barHeight / 2.0);
        float bw1 = widthAtValue(by1_12, r, null_y_12, y_off) + outlineExtra;
        outlinePath.moveTo(centerX - bw1/2, by1_12 - null_y_12);
        outlinePath.lineTo(centerX + bw1/2, by1_12 - null_y_12);
        float by2_12 = by1_12 + barHeight;
        float bw2 = widthAtValue(by2_12, r, null_y_12, y_off) + outlineExtra;
        outlinePath.lineTo(centerX + bw2/2, by2_12 - null_y_12);
        outlinePath.lineTo(centerX - bw2/2, by2_12 - null_y_12);
        outlinePath.close();
        float offset = getContext().getResources().getDimension(R.dimen.ShadowOffset);
        canvas.translate(offset,offset);
        paint.setColor(getContext().getResources().getColor(R.color.ShadowColor));
        canvas.drawPath(outlinePath,paint);
        canvas.translate(-offset,-offset);
        paint.setColor(ThemeHelper.getThemeColor(12, getContext()));
        canvas.drawPath(outlinePath, paint);
    }

    // maps a bar position to a y coordinate of the shape
    private static float positionFromValue(float v, float miny, float null_value, float max_value)
    {
        // Hyperbolic mapping: v = 0 returns -miny, and the return value grows toward max_value.
        // With miny -156 and max 15, v = 2.5 gives 156 / (5 / 6) = 187.2.
        return -miny / (1 - (v - null_value) / max_value);
    }


    // width of the shape at the y coordinate
    private static float widthAtValue(float y, float r, float null_y_12, float y_off)
    {
        // Linear in y: the width is zero at y = -null_y_12 and r / 2 at y = y_off, so the shape
        // widens downward.
        return r / 2.0f / (y_off + null_y_12) * (null_y_12 + y);
    }
}
