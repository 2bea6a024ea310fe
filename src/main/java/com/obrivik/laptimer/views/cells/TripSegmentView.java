/*
 * Draws one vertical segment of a timeline cell in two layers: a thin dashed guide line in the
 * CellValue color along the horizontal center, then a filled bar 6 dp wide in the settable color,
 * whose ends are square, rounded or half-disc caps. onDraw turns the current segment type into a
 * top style, a bottom style and the guide line's extent. It then builds the bar outline in parent
 * coordinates from getTop() and getBottom() and shifts the canvas to draw it. setColor and
 * setSegmentType store their value and invalidate, so the next onDraw picks it up.
 */
package com.obrivik.laptimer.views.cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obrivik.tripmaster.R;

import unnamed.DrawingUtils;

public class TripSegmentView extends View {

    /**
     * Cap for the upper end of the filled bar; RoundFromTop is a half disc hanging below the top
     * edge.
     */
    enum TopStyle 		{TopRect, TopRound, RoundFromTop, TopNone}
    /**
     * Cap for the lower end of the filled bar; RoundToBottom is a half disc standing on the bottom
     * edge.
     */
    enum BottomStyle 	{BottomRect, BottomRound, RoundToBottom, BottomNone}
    enum SegmentSymbol 	{SymbolNone, SymbolDot, SymbolAround}

    /**
     * Reused by every onDraw call and reset there before use, so drawing creates no new paint or
     * path objects.
     */
    private Paint 	paint = new Paint();
    private Path 	linePath = new Path(), outlinePath = new Path();
    private RectF 	arcRect = new RectF();

    /**
     * Inset of a rounded cap from the view edge in the general bar shape, so a rounded end stops 6
     * dp short of that edge.
     */
    private final float cornerOffset = DrawingUtils.dpToPx(6.f);
    private final float strokeWidth = DrawingUtils.dpToPx(1.f);
    /**
     * Half the bar width: the bar spans centerX plus or minus 3 dp, and each rounded cap is a half
     * circle of this radius.
     */
    private final float halfWidth = DrawingUtils.dpToPx(3.f);

    private int                             color;
    /**
     * Read by onDraw's switch, so it must not be null; switching on a null enum throws
     * NullPointerException.
     */
    private TripSegmentCell.SegmentType     segmentType;

    public TripSegmentView(Context context, AttributeSet attrs){

        super(context,attrs);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.color       = context.getResources().getColor(R.color.ColorGreen);
        this.segmentType = TripSegmentCell.SegmentType.TimeAxisSolidRoundedTop;
    }

    /**
     * Only stores the value; invalidate schedules a redraw, and the next onDraw fills the bar with
     * it.
     */
    void setColor(int color){

        this.color = color;
        invalidate();
    }

    void setSegmentType(TripSegmentCell.SegmentType newSegmentType){

        this.segmentType = newSegmentType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        //	call super
        super.onDraw(canvas);

        //	vertical line like a thermometer
        float   topLineY, bottomLineY;

        // By default the guide line runs the full height; the SolidRounded types below cut it at
        // the vertical middle.
        topLineY	= 0;
        bottomLineY	= getHeight();

        SegmentSymbol symbol = SegmentSymbol.SymbolNone;
        TopStyle topStyle = TopStyle.TopRect;
        BottomStyle bottomStyle = BottomStyle.BottomRect;

        // RoundedTop keeps the lower half of the guide line, RoundedBottom the upper half, and
        // RoundedTopBottom leaves a zero-length line at the middle. A type not listed keeps the
        // full-height line and square caps.
        switch (segmentType) {

            case TimeAxisSolidRoundedTop:
                symbol      = SegmentSymbol.SymbolDot;
                topStyle    = TopStyle.TopRound;
                bottomStyle = BottomStyle.BottomRect;
                topLineY    = getHeight() / 2.f;
                break;

            case TimeAxisSolidRoundedBottom:
                symbol      = SegmentSymbol.SymbolDot;
                topStyle    = TopStyle.TopRect;
                bottomStyle = BottomStyle.BottomRound;
                bottomLineY = getHeight() / 2.f;
                break;

            case TimeAxisSolidRoundedTopBottom:
                symbol      = SegmentSymbol.SymbolDot;
                topStyle    = TopStyle.TopRound;
                bottomStyle = BottomStyle.BottomRound;
                topLineY    = getHeight() / 2.f;
                bottomLineY = getHeight() / 2.f;
                break;

            case TimeAxisDottedRoundedFromTopBottom:
                symbol      = SegmentSymbol.SymbolNone;
                topStyle    = TopStyle.RoundFromTop;
                bottomStyle = BottomStyle.RoundToBottom;
                break;

            case TimeAxisSolidWithDot:
                symbol      = SegmentSymbol.SymbolAround;
                topStyle    = TopStyle.TopRect;
                bottomStyle = BottomStyle.BottomRect;
                break;

            case TimeAxisSolid:
                symbol      = SegmentSymbol.SymbolDot;
                topStyle    = TopStyle.TopRect;
                bottomStyle = BottomStyle.BottomRect;
                break;

            case TimeAxisDottedRoundedFromTop:
                symbol      = SegmentSymbol.SymbolNone;
                topStyle    = TopStyle.RoundFromTop;
                bottomStyle = BottomStyle.BottomNone;
                break;

            case TimeAxisDotted:
                symbol      = SegmentSymbol.SymbolNone;
                topStyle    = TopStyle.TopNone;
                bottomStyle = BottomStyle.BottomNone;
                break;

            case TimeAxisDottedRoundedFromBottom:
                symbol      = SegmentSymbol.SymbolNone;
                topStyle    = TopStyle.TopNone;
                bottomStyle = BottomStyle.RoundToBottom;
                break;
        }

        // A sixth of the height sets the dash period, so the pattern scales with the cell: at a
        // height of 180 px, dotsY1 is 30, which gives 10 px dashes and 20 px gaps.
        float dotsY1 = (getHeight() / 2.f) / 3.f;

        // The paint still holds the fill style and bar color from the previous draw, so it is
        // cleared before the dashed stroke is set up.
        paint.reset();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.SQUARE);


        paint.setColor(getResources().getColor(R.color.CellValue));

        paint.setStrokeWidth(strokeWidth);
        paint.setPathEffect(new DashPathEffect(new float[]{dotsY1 / 3.f, 2.f * dotsY1 / 3.f}, 0.f));
        paint.setAntiAlias(true);

        float centerX = getWidth() / 2.f;

        linePath.reset();
        linePath.moveTo(centerX, topLineY);
        linePath.lineTo(centerX, bottomLineY);
        canvas.drawPath(linePath, paint);

        outlinePath.reset();
        if(topStyle == TopStyle.RoundFromTop){

            float topX = centerX - this.halfWidth;

            //	half circle hanging from the top
            //
            {

                // Straight edge across the top, then the lower half of a circle of radius
                // halfWidth centered on the top edge. Angles run clockwise from the positive x
                // axis, so 0 to 180 degrees passes through the circle's lowest point.
                outlinePath.moveTo(topX, this.getTop());
                outlinePath.lineTo(centerX + this.halfWidth, this.getTop());		//	top line to right
                arcRect.set(topX, this.getTop() - this.halfWidth, centerX + this.halfWidth, this.getTop() + this.halfWidth);
                outlinePath.addArc(arcRect, 0.f, 180.f);
                outlinePath.close();
            }

            //	half circle standing on the bottom
            //
            if(bottomStyle ==BottomStyle.RoundToBottom){

                // Mirrors the top cap: 180 to 360 degrees passes through the highest point, which
                // gives the upper half of a circle centered on the bottom edge.
                outlinePath.moveTo(centerX + this.halfWidth, this.getBottom());	//	to right bottom
                outlinePath.lineTo(topX, this.getBottom());							//	to left bottom
                arcRect.set(topX, this.getBottom() - this.halfWidth, centerX + this.halfWidth, this.getBottom() + this.halfWidth);
                outlinePath.addArc(arcRect, 180.f, 180.f);
                outlinePath.close();
            }

        }else if(topStyle == TopStyle.TopNone){

            //	half circle standing on the bottom
            //
            if(bottomStyle ==BottomStyle.RoundToBottom) {

                // With no top cap, only this bottom half disc is drawn; for any other bottom style
                // the outline stays empty and only the dashed line shows.
                float bottomX = centerX - this.halfWidth;
                outlinePath.moveTo(centerX + this.halfWidth, this.getBottom());	  //	to right bottom
                outlinePath.lineTo(bottomX, this.getBottom());							//	to left bottom
                arcRect.set(centerX - this.halfWidth, this.getBottom() - this.halfWidth, centerX + this.halfWidth, this.getBottom() + this.halfWidth);
                outlinePath.addArc(arcRect, 180.f, 180.f);
                outlinePath.close();
            }

        }else if(topStyle == TopStyle.TopRound && bottomStyle ==BottomStyle.BottomRound){

            //	bar rounded at both ends
            //
            outlinePath.moveTo(centerX + this.halfWidth, this.getBottom() - 2 * this.halfWidth);
            // Capsule from getTop()+halfWidth to getBottom()-halfWidth. The bottom arc, centered
            // 2*halfWidth above the bottom, sweeps through its lowest point. The left edge climbs
            // to the top arc, centered 2*halfWidth below the top, which sweeps through its highest
            // point, and the path returns down the right edge. With halfWidth 9 px in a 60 px
            // view, the fill covers 9 to 51 px.
            arcRect.set(centerX - this.halfWidth, this.getBottom() - 3 * this.halfWidth, centerX + this.halfWidth, this.getBottom() - this.halfWidth);		//	bottom rounding
            outlinePath.addArc(arcRect, 0.f, 180.f);
            outlinePath.lineTo(centerX - this.halfWidth, this.getTop() + 2 * this.halfWidth);	 //	up to top left
            arcRect.set(centerX - this.halfWidth, this.getTop() + this.halfWidth, centerX + this.halfWidth, this.getTop() + 3 * this.halfWidth);		//	top rounding
            outlinePath.addArc(arcRect, 180.f, 180.f);
            outlinePath.lineTo(centerX + this.halfWidth, this.getBottom() - 2 * this.halfWidth);
            outlinePath.close();

        }else{
            // Remaining square or rounded combinations: across or over the top, down the right
            // side, across or around the bottom, then up the left side.
            if(topStyle == TopStyle.TopRect){

                outlinePath.moveTo(centerX - this.halfWidth, this.getTop());							//	from top left to top right
                outlinePath.lineTo(centerX + this.halfWidth, this.getTop());

            }else{

                arcRect.set(centerX - this.halfWidth, this.getTop() + cornerOffset, centerX + this.halfWidth, this.getTop() + cornerOffset + 2 * this.halfWidth);
                outlinePath.addArc(arcRect, 180.f, 180.f);	//	top rounding below cornerOffset
            }

            if(bottomStyle == BottomStyle.BottomRect){

                outlinePath.lineTo(centerX + this.halfWidth, this.getBottom());
                outlinePath.lineTo(centerX - this.halfWidth, this.getBottom());

            }else{

                // The right side stops where the bottom arc begins at angle 0, at the arc's center
                // height of cornerOffset + halfWidth above the bottom.
                outlinePath.lineTo(centerX + this.halfWidth, this.getBottom() - this.halfWidth - cornerOffset);
                arcRect.set(centerX - this.halfWidth, this.getBottom() - cornerOffset - 2 * this.halfWidth, centerX + this.halfWidth, this.getBottom() - cornerOffset);		//	bottom rounding above cornerOffset
                outlinePath.addArc(arcRect, 0.f, 180.f);
            }

            if(topStyle == TopStyle.TopRect){
                outlinePath.lineTo(centerX - this.halfWidth, this.getTop());	 	//	up to top left
            }else{
                outlinePath.lineTo(centerX - this.halfWidth, this.getTop() + cornerOffset + this.halfWidth);	 	//	up to the top rounding
            }
            outlinePath.close();
        }

        // The bar is drawn after the dashed line with a solid fill, so it covers the line where
        // they overlap.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // The outline is built from getTop()/getBottom(), so map that range onto this view.
        canvas.save();
        // For a view whose getTop() is 120, an outline spanning 120 to 180 lands on 0 to 60; save
        // and restore keep this shift from reaching later drawing.
        canvas.translate(0.f, -getTop());
        canvas.drawPath(outlinePath, paint);
        canvas.restore();
    }
}
