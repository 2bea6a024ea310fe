/*
 * Draws a zoomable x/y diagram: dominant draw items are plotted through the inherited matrix, and
 * non-dominant ones through referenceMatrix against a secondary y-axis. Ticks, x-axis marker
 * labels, an optional title and cursor overlays are drawn on top. Items enter through addDrawItem
 * or the setDiagram…Path helpers, which flag cached bounds as dirty so dominantPathBounds and
 * nonDominantPathBounds recompute them lazily. applyBounds and updateTransformations fit the data
 * into diagramClipRect, then notifyZoomChanged corrects the transform in capped steps, re-posting
 * itself every 50 ms until it settles, and only then syncs the map range and drops cursors that
 * left the view. A MapState carries the cursor model and map gadget that cursor methods, drawing
 * and mergeFrom share.
 */
package com.obrivik.laptimer.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.primitives.out_float;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import unnamed.DiagramCursorSet;
import unnamed.DrawingUtils;
import unnamed.LapTrackRenderer;
import unnamed.LegendPopup;

/**
 * Relies on TouchZoomView for the data-to-view matrix, its inverseMatrix, the listener and the
 * content rect. It overrides notifyZoomChanged, applyBounds, setupDetectors, onLayout and onDraw
 * so the diagram refits and redraws whenever the base view zooms, pans or resizes.
 */
public class DiagramGadget extends TouchZoomView
{
    /** style related defines and declarations */

    public enum DrawingStyle
    {
        /**
         * drawContents handles these per item type. Stroke and dotted stroke apply only to
         * PathItems, at 1dp, or 3dp for SelectionColorStyle; dotted strokes use a 2dp-on, 4dp-off
         * dash. Fill draws a PathItem as a closed shape, a PointsItem as 2dp squares and a
         * TextItem as white text. Pattern fill applies only to PathItems and then falls through to
         * the stroke case.
         */
        StrokeDrawingStyle,
        DottedStrokeDrawingStyle,
        FillDrawingStyle,
        PatternFillDrawingStyle,
    }

    /**
     * The same style is turned into a color twice: by addTitle for legend entries and by
     * drawContents for plotted items. The two mappings match except HighlightColorStyle, which is
     * opaque white as a title but half-transparent when drawn, and NonDominantColorStyle, which is
     * drawn at 50% opacity.
     */
    public enum ColorStyle
    {
        StandardColorStyle, // gray, primary standard
        SecondStandardColorStyle,
        ReferenceColorStyle, // red, primary reference
        SecondReferenceColorStyle,
        FastestColorStyle,
        FastestSoFarColorStyle,
        SlowerColorStyle,
        SelectionColorStyle,
        HighlightColorStyle, // semi-transparent white or light gray
        NonDominantColorStyle, // light blue, for secondary diagrams
        AxisColorStyle, // grid color, for x and y axes lines
        RedColorStyle,
        GreenColorStyle,
        BlueColorStyle,
        YellowColorStyle,
    }

    public enum MarkerStyle
    {
        PointStyle,
        ImageStyle,
    }

    /**
     * precisionToStep turns a precision into a numeric step, and formatValue turns it into a text
     * format. kTicksAxisPrecision steps by 1 like the integer precision but is printed as a tick
     * time through Timer.TicksToString.
     */
    public enum AxisPrecision
    {
        kIntegerAxisPrecision,
        kTenthAxisPrecision,
        kHundredsAxisPrecision,
        kTicksAxisPrecision,
    }

    /**
     * Null until the first addDrawItem, and set back to null by clearDrawItems. Items are drawn in
     * insertion order, so a later item paints over an earlier one.
     */
    private Vector<DrawItem> drawItems;
    /**
     * Built by updateTransformations as the non-dominant transform multiplied by the inverse of
     * matrix at that moment. drawContents multiplies it by the current matrix, so right after a
     * refit it equals the non-dominant transform, and after a later zoom or pan it carries that
     * same change along.
     */
    private Matrix referenceMatrix;
    /**
     * titles and titleColors are parallel: the entry at each index in titleColors colors the title
     * at the same index. Both are created together and cleared together.
     */
    private Vector<String> titles;
    private Vector<Integer> titleColors;
    /**
     * The view size last seen by applyBounds. When it changes, the transform is refitted to the
     * full path bounds rather than the visible interval.
     */
    private float lastWidth;
    private float lastHeight;
    /**
     * markerValues and markerLabels are parallel vectors of x positions and their label texts.
     * While they are non-null, the bottom margin grows from borderHeight to xLegendHeight to make
     * room for the labels.
     */
    private Vector<Float> markerValues;
    private Vector<String> markerLabels;
    /**
     * Cached result of dominantPathBounds. It is valid only while dominantDirty is false.
     */
    private RectF dominantBounds;
    /**
     * Cached result of nonDominantPathBounds. It is valid only while nonDominantDirty is false.
     */
    private RectF nonDominantBounds;
    /**
     * Extra data-space area merged into the dominant bounds. It is created by setupDetectors and
     * resetExtraBounds, and includeExtraBounds needs one of those to have run first.
     */
    private RectF extraBounds;
    /**
     * Gates both the drawing of cursor lines and labels and the pruning of cursors scrolled out of
     * view in notifyZoomChanged.
     */
    public boolean showCursor;
    /**
     * Optional shared state. While it is null, every cursor method is a no-op, nothing is hidden,
     * and no map gadget is updated.
     */
    public MapState mapState;
    /**
     * When non-null, the title is drawn centered at the top, shrunk until it fits, and titleHeight
     * is reserved above the plot.
     */
    public String title;
    /**
     * Adds the point (0,0) to the dominant bounds. It also decides whether pattern fills reach
     * down to the zero line instead of the path's lowest y.
     */
    public boolean includeOrigin;
    /**
     * Makes the dominant y range run from −h to +h with zero in the middle, and lets dominant
     * ticks step symmetrically through zero.
     */
    public boolean symmetricAxis;
    public boolean interactive;
    /**
     * Forces the x and y scales to the same magnitude and turns off the automatic horizontal
     * stretch in notifyZoomChanged.
     */
    public boolean keepAspect;
    /**
     * Reserves yLegendWidth on the left for dominant tick labels. It is also the only switch under
     * which dominant ticks are drawn at all.
     */
    public boolean yLegendOnLeft;
    /**
     * Suppresses the delta indicator between two cursors and the cursor label box. Cursor lines
     * are still drawn.
     */
    public boolean hideCursorInfo;
    /**
     * Drawable resource decoded on every draw of a pattern-filled item. A single value is shared
     * by all such items.
     */
    public int patternResId;
    /**
     * Switches text and line colors to the simplified set, and skips the axes and vertical marker
     * grid lines.
     */
    public boolean simplified;
    public boolean hideGridLines;
    public boolean autoScale;
    public boolean allowsNegativeValues;
    /**
     * Paint for cursor label text and the delta glyph.
     */
    private Paint textPaint = new Paint ();
    /**
     * Paint for cursor lines: a 4dp stroke with round joins and caps.
     */
    private Paint strokePaint = new Paint ();
    /**
     * Copy of strokePaint thinned to 2dp, used for the delta indicator's line and arrowhead.
     */
    private Paint highlightPaint = new Paint ();
    /**
     * Black at half opacity, painted behind the cursor label text.
     */
    private Paint labelBackgroundPaint = new Paint ();
    /**
     * Share of the width and height added on each side of a bounds rect. For example, a rect 200
     * wide grows by 2.5 on the left and 2.5 on the right, to 205.
     */
    private final float borderFraction = 0.0125f;
    /**
     * Reconfigured at each drawAxisLabel call, first for the vertical grid line and then for the
     * label text, so no state from earlier calls is relied on.
     */
    private Paint gridPaint = new Paint ();
    private Paint legendPaint = new Paint ();
    /**
     * Shared by the title, layout hints and every draw item. Each branch sets the style, color and
     * effects it needs, because settings carry over from the previous item.
     */
    private Paint drawPaint = new Paint ();
    /**
     * mapBounds and labelBounds are scratch rects reused on every draw to test the cursor label
     * against the map gadget in parent coordinates.
     */
    private RectF mapBounds = new RectF ();
    private RectF labelBounds = new RectF ();
    /**
     * Dirty flags start true so the first bounds query computes from scratch. Every item change
     * sets the flag for the side the item belongs to.
     */
    private boolean dominantDirty = true;
    private boolean nonDominantDirty = true;
    /**
     * Format used by addMarker for markers given without text. It is applied when the marker is
     * added, so changing it later does not reformat existing labels.
     */
    public AxisPrecision labelPrecision;
    public AxisPrecision dominantPrecision;
    public AxisPrecision nonDominantPrecision;
    /**
     * Layout sizes below are read from dimension resources in the constructor. The public ones can
     * be overridden by callers afterwards.
     */
    private float gridFontSize;
    public float yLegendWidth;
    private float borderWidth;
    public float xLegendHeight;
    private float titleHeight;
    private float borderHeight;
    public float legendColumnSeparation;

    /**
     * Returns the smallest meaningful step for a precision. It serves as the minimum dominant y
     * extent and the minimum tick step. Integer and tick precision both fall to the default of 1.
     */
    public static float precisionToStep (AxisPrecision precision)
    {
        switch (precision) {
            case kTenthAxisPrecision:
                return 0.1f;
            case kHundredsAxisPrecision:
                return 0.01f;
            default:
                return 1.0f;
        }
    }

    /**
     * Uses Locale.ENGLISH so the decimal separator is always a dot. For example, 3.456 gives "3.5"
     * at tenth precision, "3.46" at hundredths and "3" at integer precision. Tick precision
     * truncates the value to a long before formatting it as a time.
     */
    private static String formatValue (float value, AxisPrecision precision)
    {
        switch (precision) {
            case kTenthAxisPrecision:
                return String.format (Locale.ENGLISH, "%.1f", Float.valueOf (value));
            case kHundredsAxisPrecision:
                return String.format (Locale.ENGLISH, "%.2f", Float.valueOf (value));
            case kTicksAxisPrecision: {
                String text = Timer.TicksToString ((long) value, false, false);
                // strip a leading zero
                return text.startsWith ("0") ? text.substring (1) : text;
            }
            default:
                return String.format (Locale.ENGLISH, "%.0f", Float.valueOf (value));
        }
    }

    /**
     * Reads layout dimensions and the grid font size from resources, sets the default precisions,
     * and prepares the paints for cursor text, cursor lines, the delta indicator and the label
     * background. The view is switched to a software layer. setupDetectors assigns the label and
     * dominant precisions again and also creates extraBounds.
     */
    public DiagramGadget (Context context, AttributeSet attrs)
    {
        super (context, attrs);
        setLayerType (View.LAYER_TYPE_SOFTWARE, null);

        labelPrecision = AxisPrecision.kHundredsAxisPrecision;
        dominantPrecision = AxisPrecision.kIntegerAxisPrecision;
        nonDominantPrecision = AxisPrecision.kIntegerAxisPrecision;

        gridFontSize = context.getResources ().getDimension (R.dimen.DiagramGridFontSize);
        yLegendWidth = context.getResources ().getDimension (R.dimen.DiagramYLegendWidth);
        borderWidth = context.getResources ().getDimension (R.dimen.DiagramBorderWidth);
        xLegendHeight = context.getResources ().getDimension (R.dimen.DiagramXLegendHeight);
        titleHeight = context.getResources ().getDimension (R.dimen.DiagramTitleHeight);
        borderHeight = context.getResources ().getDimension (R.dimen.DiagramBorderHeight);
        legendColumnSeparation = context.getResources ().getDimension (R.dimen.DiagramLegendColSep);

        textPaint.setColor (getContext ().getResources ().getColor (R.color.CountdownSegment));
        textPaint.setTypeface (Typeface.DEFAULT);
        textPaint.setTextSize (gridFontSize);
        textPaint.setAntiAlias (true);
        textPaint.setStyle (Paint.Style.FILL);

        strokePaint.setStrokeWidth (DrawingUtils.dpToPx (4.0f));
        strokePaint.setStrokeJoin (Paint.Join.ROUND);
        strokePaint.setStrokeCap (Paint.Cap.ROUND);
        strokePaint.setColor (getContext ().getResources ().getColor (R.color.CountdownSegment));
        strokePaint.setStyle (Paint.Style.STROKE);

        highlightPaint.set (strokePaint);
        highlightPaint.setStrokeWidth (DrawingUtils.dpToPx (2.0f));

        labelBackgroundPaint.setStyle (Paint.Style.FILL);
        labelBackgroundPaint.setColor (Color.argb (0x7f, 0, 0, 0));
    }

    /**
     * Sets the view frame directly from a float rect. Each edge is truncated to int, so a left of
     * 10.7 becomes 10.
     */
    public DiagramGadget (Context context, RectF bounds)
    {
        this (context, (AttributeSet) null);
        this.setLeft ((int) bounds.left);
        this.setTop ((int) bounds.top);
        this.setRight ((int) bounds.right);
        this.setBottom ((int) bounds.bottom);
    }

    /**
     * Copies another diagram's visible x interval: its clip rect is mapped back through its
     * inverseMatrix into data units, and this gadget is refitted to that interval. The y fit still
     * comes from this gadget's own bounds. A non-null mapState from the other diagram is adopted,
     * so both then share one cursor model.
     */
    public void mergeFrom (DiagramGadget diagramGadget)
    {
        if (diagramGadget != null) {
            RectF clipRect = diagramGadget.diagramClipRect ();
            diagramGadget.inverseMatrix.mapRect (clipRect);
            updateTransformations (clipRect.left, clipRect.right);
            MapState otherMapState = diagramGadget.mapState;
            if (otherMapState != null) {
                this.mapState = otherMapState;
            }
            this.invalidate ();
        }
    }

    /**
     * Replaces the first dominant, standard-colored PathItem, whatever its drawing style. The loop
     * breaks right after the removal so iteration never continues over the modified Vector. A null
     * path only removes the old item, and in that case nothing invalidates the view. A non-zero
     * patternResId turns the new item into a pattern fill and stores the resource on the gadget
     * for every pattern item.
     */
    public void setDiagramPath (Path path, int patternResId)
    {
        if (drawItems != null) {
            for (DrawItem drawItem : drawItems) {
                if (drawItem.colorStyle == ColorStyle.StandardColorStyle && drawItem instanceof PathItem && drawItem.dominant) {
                    removeDrawItem (drawItem);
                    break;
                }
            }
        }
        if (path != null) {
            DrawItem drawItem = new PathItem (path, DrawingStyle.StrokeDrawingStyle, ColorStyle.StandardColorStyle, true);
            if (patternResId != 0) {
                drawItem.drawingStyle = DrawingStyle.PatternFillDrawingStyle;
                this.patternResId = patternResId;
            }
            addDrawItem (drawItem);
        }
    }

    /**
     * Only dominant, reference-colored PathItems with plain stroke style are matched. A reference
     * path added with another style stays in place next to the new one.
     */
    public void setDiagramReferencePath (Path path)
    {
        if (drawItems != null) {
            for (DrawItem drawItem : drawItems) {
                if (drawItem.drawingStyle == DrawingStyle.StrokeDrawingStyle
                    && drawItem.colorStyle == ColorStyle.ReferenceColorStyle
                    && drawItem instanceof PathItem
                    && drawItem.dominant) {
                    removeDrawItem (drawItem);
                    break;
                }
            }
        }

        if (path != null) {
            DrawItem drawItem = new PathItem (path, DrawingStyle.StrokeDrawingStyle, ColorStyle.ReferenceColorStyle, true);

            addDrawItem (drawItem);
        }
    }

    /**
     * Matches only non-dominant PathItems with fill style and the non-dominant color. A null path
     * removes the old item without redrawing.
     */
    public void setDiagramNonDominantPath (Path path)
    {
        if (drawItems != null) {
            for (DrawItem drawItem : drawItems) {
                if (drawItem.drawingStyle == DrawingStyle.FillDrawingStyle
                    && drawItem.colorStyle == ColorStyle.NonDominantColorStyle
                    && drawItem instanceof PathItem
                    && !drawItem.dominant) {
                    removeDrawItem (drawItem);
                    break;
                }
            }
        }

        if (path != null) {
            DrawItem drawItem = new PathItem (path, DrawingStyle.FillDrawingStyle, ColorStyle.NonDominantColorStyle, false);

            addDrawItem (drawItem);
        }
    }

    /**
     * Appends a gray title entry. Repeated calls accumulate entries until clearTitles is called.
     */
    public void setPathTitle (String pathTitle)
    {
        if (titles == null) {
            // pre-allocate up to three title elements
            titles = new Vector<> (3);
            titleColors = new Vector<> (3);
        }

        titles.add (pathTitle);
        titleColors.add (Integer.valueOf (getContext ().getResources ().getColor (R.color.StreetGray)));
    }

    /**
     * Appends a red title entry after any existing ones.
     */
    public void setReferenceTitle (String referenceTitle)
    {
        if (titles == null) {
            // pre-allocate up to three title elements
            titles = new Vector<> (3);
            titleColors = new Vector<> (3);
        }

        titles.add (referenceTitle);
        titleColors.add (Integer.valueOf (getContext ().getResources ().getColor (R.color.ColorRed)));
    }

    /**
     * Appends a light-blue title entry after any existing ones.
     */
    public void setNonDominantTitle (String referenceTitle)
    {
        if (titles == null) {
            // pre-allocate up to three title elements
            titles = new Vector<> (3);
            titleColors = new Vector<> (3);
        }

        titles.add (referenceTitle);
        titleColors.add (Integer.valueOf (getContext ().getResources ().getColor (R.color.MacLightBlue)));
    }

    /**
     * After this, showLegend shows nothing until a title is added again.
     */
    public void clearTitles ()
    {
        titles = null;
        titleColors = null;
    }

    /*
     * Adds a title colored according to the given color style
     */
    public void addTitle (String title, ColorStyle colorStyle)
    {
        // The color chosen here follows drawContents's mapping for the same style. The exceptions
        // are highlight, which stays opaque white, and non-dominant, which stays at full opacity.
        if (titles == null) {
            // pre-allocate up to three title elements
            titles = new Vector<> (3);
            titleColors = new Vector<> (3);
        }

        titles.add (title);

        switch (colorStyle) {
            case SecondStandardColorStyle: {
                // distill the alpha into the gray color
                int color = getContext ().getResources ().getColor (R.color.StreetGray);
                // Alpha 0xb2 is 178 of 255, about 70% opacity.
                color = Color.argb (0xb2, Color.red (color), Color.green (color), Color.blue (color));
                titleColors.add (Integer.valueOf (color));
                break;
            }
            case RedColorStyle:
            case ReferenceColorStyle:
                titleColors.add (Integer.valueOf (getContext ().getResources ().getColor (R.color.ColorRed)));
                break;
            case BlueColorStyle:
            case SecondReferenceColorStyle:
                titleColors.add (Integer.valueOf (getContext ().getResources ().getColor (R.color.ColorBlue)));
                break;
            case FastestColorStyle:
                titleColors.add (Integer.valueOf (getContext ().getResources ().getColor (R.color.ColorFastestOrWinning)));
                break;
            case FastestSoFarColorStyle:
                titleColors.add (Integer.valueOf (getContext ().getResources ().getColor (R.color.ColorFastestSoFar)));
                break;
            case SlowerColorStyle:
                titleColors.add (Integer.valueOf (getContext ().getResources ().getColor (R.color.ColorSlower)));
                break;
            case SelectionColorStyle:
                titleColors.add (Integer.valueOf (getContext ().getResources ().getColor (R.color.CountdownSegment)));
                break;
            case HighlightColorStyle:
                titleColors.add (Integer.valueOf (Color.WHITE));
                break;
            case NonDominantColorStyle:
                titleColors.add (Integer.valueOf (getContext ().getResources ().getColor (R.color.MacLightBlue)));
                break;
            case AxisColorStyle:
                titleColors.add (Integer.valueOf (getContext ().getResources ().getColor (R.color.MapGrid)));
                break;
            case GreenColorStyle:
                titleColors.add (Integer.valueOf (getContext ().getResources ().getColor (R.color.ColorGreen)));
                break;
            case YellowColorStyle:
                titleColors.add (Integer.valueOf (getContext ().getResources ().getColor (R.color.ColorYellow)));
                break;
            case StandardColorStyle:
            default:
                titleColors.add (Integer.valueOf (getContext ().getResources ().getColor (R.color.StreetGray)));
                break;
        }
    }

    /**
     * On the first call the vector is created and both caches are marked dirty. Afterwards only
     * the side of the new item is marked. The view is redrawn, but the transform is not refitted
     * here.
     */
    public void addDrawItem (DrawItem drawItem)
    {
        if (drawItems == null) {
            dominantDirty = true;
            nonDominantDirty = true;
            drawItems = new Vector<> (10);
        }

        if (drawItem.dominant) {
            dominantDirty = true;
        } else {
            nonDominantDirty = true;
        }

        drawItems.add (drawItem);

        this.invalidate ();
    }

    /**
     * Vector.remove(Object) compares with equals, which DrawItem does not override, so the exact
     * instance is removed. This method does not invalidate the view; the callers shown follow it
     * with addDrawItem when a new path is given.
     */
    private void removeDrawItem (DrawItem drawItem)
    {
        if (drawItem != null && drawItems != null && drawItems.contains (drawItem)) {
            if (drawItem.dominant) {
                dominantDirty = true;
            } else {
                nonDominantDirty = true;
            }
            drawItems.remove (drawItem);
        }
    }

    /**
     * Marks both caches dirty so the next query yields empty bounds. It does not redraw.
     */
    public void clearDrawItems ()
    {
        dominantDirty = true;
        nonDominantDirty = true;
        drawItems = null;
    }

    public void clearMarkers ()
    {
        markerValues = null;
        markerLabels = null;
    }

    /**
     * The label text is fixed at this point. For example, a value of 1.5 with the default
     * hundredths precision is stored as "1.50".
     */
    public void addMarker (float markerValue, String markerLabel)
    {
        if (markerValues == null) {
            // pre-allocate 8 elements
            markerValues = new Vector<> (8);
            markerLabels = new Vector<> (8);
        }

        String label = markerLabel == null ? formatValue (markerValue, labelPrecision) : markerLabel;

        markerValues.add (Float.valueOf (markerValue));
        markerLabels.add (label);
    }

    public void addMarker (float markerValue)
    {
        this.addMarker (markerValue, (String) null);
    }

    /**
     * Shows the parallel titles and colors in a popup anchored to the top right. Nothing is shown
     * while titles is null.
     */
    public void showLegend (Activity activity)
    {
        if (titles != null) {
            LegendPopup.show (titles, titleColors, Gravity.TOP | Gravity.RIGHT, getContext ());
        }
    }

    /**
     * The new rect is empty, so dominantPathBounds skips it until includeExtraBounds adds an area.
     */
    public void resetExtraBounds ()
    {
        dominantDirty = true;
        extraBounds = new RectF ();
    }

    /**
     * sort() normalizes the caller's rect in place, so an area given with top below bottom still
     * unions correctly. Union into an empty extraBounds simply takes the given rect.
     */
    public void includeExtraBounds (RectF bounds)
    {
        dominantDirty = true;
        bounds.sort ();
        extraBounds.union (bounds);
    }

    /**
     * Lazily recomputes the dominant data range: the union of all dominant item bounds plus
     * extraBounds. In data space, top is the smallest y and bottom the largest. A zero-width or
     * zero-height union counts as empty, so none of the adjustments below run and the cached empty
     * rect later produces the "no plot" text.
     */
    private RectF dominantPathBounds ()
    {
        if (dominantDirty) {
            RectF bounds = new RectF ();

            if (drawItems != null) {
                for (DrawItem drawItem : drawItems) {
                    if (drawItem.dominant) {
                        bounds.union (drawItem.getBounds ());
                    }
                }
            }

            if (!extraBounds.isEmpty ()) {
                bounds.union (extraBounds);
            }

            if (!bounds.isEmpty ()) {
                if (includeOrigin) {
                    bounds.union (0.0f, 0.0f);
                }
                // generally avoid zero height
                if (Math.abs (bounds.height ()) < precisionToStep (dominantPrecision)) {
                    if (bounds.height () < 0.0) {
                        bounds.bottom -= precisionToStep (dominantPrecision);
                    } else {
                        bounds.top += precisionToStep (dominantPrecision);
                    }
                }
                // in symmetric mode, we always want a balanced diagram with 0 in the middle
                if (symmetricAxis) {
                    float height = Math.max (Math.abs (bounds.top), Math.abs (bounds.bottom));
                    bounds.top = -height;
                    bounds.bottom = height;
                }
            }
            // validate bounds
            if (!bounds.isEmpty ()) {
                if (bounds.top > bounds.bottom) {
                    float f = bounds.top;
                    bounds.top = bounds.bottom;
                    bounds.bottom = f;
                }
                if (bounds.left > bounds.right) {
                    float f = bounds.left;
                    bounds.left = bounds.right;
                    bounds.right = f;
                }

                // The negative inset grows the rect by borderFraction on every side, so data never
                // touches the plot edges.
                bounds.inset (-bounds.width () * borderFraction, -bounds.height () * borderFraction);
            }

            dominantDirty = false;
            dominantBounds = bounds;

            if (Tracing.isClassEnabled (41)) {
                Tracing.TRACE (41, 4, "DiagramGadget::dominantPathBounds (): " + bounds + " [" + bounds.width () + "]");
            }
        }

        return dominantBounds;
    }

    /**
     * Like the dominant version, but with no origin, minimum height or symmetry handling. The
     * border inset is skipped while the non-dominant area is hidden. Toggling nonDominantHidden
     * does not mark the cache dirty, so the cached rect keeps the inset that applied when it was
     * computed.
     */
    private RectF nonDominantPathBounds ()
    {
        if (nonDominantDirty) {
            RectF bounds = new RectF ();

            if (drawItems != null) {
                for (DrawItem drawItem : drawItems) {
                    if (!drawItem.dominant) {
                        bounds.union (drawItem.getBounds ());
                    }
                }
            }

            if (!bounds.isEmpty ()) {
                // if the non-dominant area is hidden, no border is added
                if (mapState == null || !mapState.nonDominantHidden) {
                    // Like the dominant bounds, this inset is negative, so the rect grows by
                    // 1.25% of its size on each side.
                    bounds.inset (-bounds.width () * borderFraction, -bounds.height () * borderFraction);
                }
            }

            nonDominantDirty = false;
            nonDominantBounds = bounds;
        }

        return nonDominantBounds;
    }

    /**
     * True only when the non-dominant area is not hidden and non-dominant items span a non-empty
     * area. It decides the right margin, the secondary ticks and whether updateTransformations
     * rebuilds referenceMatrix.
     */
    private boolean hasNonDominantDiagram ()
    {
        if (mapState == null || !mapState.nonDominantHidden) {
            return nonDominantPathBounds () != null ? !nonDominantPathBounds ().isEmpty () : false;
        } else {
            return false;
        }
    }

    /**
     * Shrinks the content rect to the plot area. With the y legend on the left, the left margin is
     * yLegendWidth, and the right margin is yLegendWidth when a secondary axis exists, otherwise
     * borderWidth. For example, width 400 with legend 40 and border 8 leaves 352. The top loses
     * the border plus any title height, and the bottom loses the marker legend height or the
     * border.
     */
    public RectF diagramClipRect ()
    {
        if (Tracing.isClassEnabled (41)) {
            Tracing.TRACE (41, 0, "call to DiagramGadget::diagramClipRect ()");
        }

        RectF bounds = this.getContentRect ();

        if (Tracing.isClassEnabled (41)) {
            Tracing.TRACE (41, 4, "bounds.width () = " + bounds.width ());
        }

        if (yLegendOnLeft) {
            bounds.left += yLegendWidth;
            boolean nonDominantDiagramExists = hasNonDominantDiagram ();
            if (nonDominantDiagramExists) {
                bounds.right -= yLegendWidth;
            } else {
                bounds.right -= borderWidth;
            }
            if (Tracing.isClassEnabled (41)) {
                Tracing.TRACE (41, 4, "reduced width for y legends [nonDominantDiagramExists = " + nonDominantDiagramExists + "] bounds.width () = " + bounds.width ());
            }
        } else {
            bounds.left += borderWidth;
            bounds.right -= borderWidth;
            if (Tracing.isClassEnabled (41)) {
                Tracing.TRACE (41, 4, "reduced width by border widths... bounds.width () = " + bounds.width ());
            }
        }
        if (markerValues != null) {
            bounds.top += (borderHeight + (title != null ? titleHeight : 0.0f));
            bounds.bottom -= xLegendHeight;
        } else {
            bounds.top += (borderHeight + (title != null ? titleHeight : 0.0f));
            bounds.bottom -= borderHeight;
        }

        if (Tracing.isClassEnabled (41)) {
            Tracing.TRACE (41, 1, "DiagramGadget::diagramClipRect () returns " + bounds);
        }

        return bounds;
    }

    /**
     * Uses listener.getMode() as the lap index for LapTrackRenderer, together with that lap's
     * track lap time from Globals.getLaps(). The renderer draws the distance range on the map
     * gadget, which is then redrawn. Nothing happens without a map gadget.
     */
    private void updateMapGadget (long distanceA, long distanceB, boolean ensureVisible)
    {
        if (mapState != null && mapState.mapGadget != null) {
            int selectedLap = listener.getMode ();
            LapTrackRenderer renderer = new LapTrackRenderer (selectedLap, Globals.getLaps ().getTrackLapTime (selectedLap));

            if (Tracing.isClassEnabled (41)) {
                Tracing.TRACE (41, 4, "updateMapGadget (mapGadget, distanceStart: " + distanceA + ", distanceEnd: " + distanceB + ")");
            }

            renderer.drawDistanceRange (mapState.mapGadget, distanceA, distanceB, ensureVisible);
            mapState.mapGadget.invalidate ();
        }
    }

    /**
     * Sends the visible x range to the map. The clip rect is first widened by 5% of its width on
     * each side and by half a pixel vertically. For example, a width of 352 adds 17.6 px on each
     * side, so a path that only slightly overhangs still counts as fully visible.
     */
    private void updateMapViewport ()
    {
        RectF clipRect = this.diagramClipRect ();
        clipRect.inset (-(clipRect.width () * 0.05f), -0.5f);
        RectF pathRect = dominantPathBounds ();

        if (!pathRect.isEmpty ()) {
            // map the path bounds with the current transform
            RectF diagramPathRect = new RectF (pathRect);
            matrix.mapRect (diagramPathRect);

            if (Tracing.isClassEnabled (41)) {
                Tracing.TRACE (41, 4, "after adjustment -\t diagramClipRect: " + clipRect + " [" + clipRect.width () + "], diagramPathRect: " + diagramPathRect + " [" + diagramPathRect.width () + "]");
            }

            long distanceStart;
            long distanceEnd;
            // When the path does not fit, the widened rect is mapped back to data units and scaled
            // by the inverse of Units.DistanceToKmMi(1). Both ends are clamped at 0. When the path
            // fits, 0 and 0 are passed.
            if (!clipRect.contains (diagramPathRect)) {
                // show only the visible distance range on the map
                RectF displayRect = new RectF (clipRect);
                inverseMatrix.mapRect (displayRect);
                float factor = (float) (1.0 / Units.DistanceToKmMi (1L));
                distanceStart = (long) Math.max (0.0f, displayRect.left * factor);
                distanceEnd = (long) Math.max (0.0f, displayRect.right * factor);
            } else {
                distanceStart = 0L;
                distanceEnd = 0L;
            }

            updateMapGadget (distanceStart, distanceEnd, true);
        }
    }

    /**
     * Corrects the transform after a zoom or pan, in three steps that each move only a capped
     * amount before re-posting itself. The steps stretch the path horizontally to the plot width,
     * close a gap on the right, and close a gap on the left. Only once no correction remains does
     * it update the map and prune cursors. Edges are compared after Math.round, so sub-pixel
     * differences do not trigger another pass.
     */
    @Override
    protected void notifyZoomChanged ()
    {
        if (Tracing.isClassEnabled (41)) {
            Tracing.TRACE (41, 0, "call to DiagramGadget::updatePropertiesPastTransform ()");
        }

        RectF pathRect = dominantPathBounds ();
        if (!pathRect.isEmpty ()) {
            // map the path bounds with the current transform
            RectF diagramPathRect = new RectF (pathRect);
            matrix.mapRect (diagramPathRect);
            RectF diagramClipRect = this.diagramClipRect ();

            if (Tracing.isClassEnabled (41)) {
                Tracing.TRACE (41, 4, "before adjustment - diagramClipRect: " + diagramClipRect + " [" + diagramClipRect.width () + "], diagramPathRect: " + diagramPathRect + " [" + diagramPathRect.width () + "]");
            }

            boolean invalidated = false;
            boolean scheduleRefresh = false;
            // Stretch example: a path 200 px wide in a 352 px clip asks for 1.76 but gets 1.1,
            // giving 220. Passes continue at 242, 266.2, 292.8 and 322.1, and the sixth pass needs
            // only about 1.093, landing exactly on 352.
            if (!keepAspect && Math.round (diagramPathRect.width ()) < Math.round (diagramClipRect.width ())) {
                if (Tracing.isClassEnabled (41)) {
                    Tracing.TRACE (41, 4, "width of diagramPathRect smaller than that of diagramClipRect, adjusting scale...");
                }
                float newScale = diagramClipRect.width () / diagramPathRect.width ();
                // scale up in limited steps and refresh again for the remainder
                scheduleRefresh = newScale > 1.1f;
                newScale = Math.min (newScale, 1.1f);
                // The path center is mapped before and after preScale, and the difference is
                // translated back, so the stretch happens about the center rather than about the
                // data origin.
                float[] center = {pathRect.centerX (), pathRect.centerY ()};
                float[] before = new float[2];
                matrix.mapPoints (before, center);
                matrix.preScale (newScale, 1.0f);
                float[] after = new float[2];
                matrix.mapPoints (after, center);
                // keep the horizontal position of the path center
                matrix.postTranslate (before[0] - after[0], 0.0f);
                updateInverseMatrix ();
                diagramPathRect = new RectF (pathRect);
                matrix.mapRect (diagramPathRect);
                invalidated = true;
            }

            // Both edges lie left of the clip edges, so empty space shows on the right. The path
            // is shifted right by the gap, at most 10 px per pass: a 25 px gap closes as 10, then
            // 10, then 5.
            if (Math.round (diagramPathRect.right) < Math.round (diagramClipRect.right)
                && Math.round (diagramPathRect.left) < Math.round (diagramClipRect.left)) {
                if (Tracing.isClassEnabled (41)) {
                    Tracing.TRACE (41, 4, "path stretched to left, adjusting translation...");
                }
                float tr = diagramClipRect.right - diagramPathRect.right;
                // translate in limited steps and refresh again for the remainder
                if (tr > 10.0f) {
                    scheduleRefresh = true;
                }
                tr = Math.min (10.0f, tr);
                matrix.postTranslate (tr, 0.0f);
                updateInverseMatrix ();
                diagramPathRect = new RectF (pathRect);
                matrix.mapRect (diagramPathRect);
                invalidated = true;
            }

            // The mirror case: empty space shows on the left, and the path is shifted left by up
            // to 10 px per pass.
            if (Math.round (diagramPathRect.left) > Math.round (diagramClipRect.left)
                && Math.round (diagramPathRect.right) > Math.round (diagramClipRect.right)) {
                if (Tracing.isClassEnabled (41)) {
                    Tracing.TRACE (41, 4, "path stretched to right, adjusting translation...");
                }
                float tr = diagramClipRect.left - diagramPathRect.left;
                // translate in limited steps and refresh again for the remainder
                if (tr < -10.0f) {
                    scheduleRefresh = true;
                }
                tr = Math.max (-10.0f, tr);
                matrix.postTranslate (tr, 0.0f);
                updateInverseMatrix ();
                diagramPathRect = new RectF (pathRect);
                matrix.mapRect (diagramPathRect);
                invalidated = true;
            }

            if (invalidated) {
                this.invalidate ();
            }

            if (scheduleRefresh) {
                // continue the adjustment shortly
                Handler handler = new Handler ();
                handler.postDelayed (new Runnable ()
                {
                    @Override
                    public void run ()
                    {
                        DiagramGadget.this.notifyZoomChanged ();
                    }
                }, 50L);
            } else {
                // Map syncing is skipped while a range cursor is set, because the cursor methods
                // then send the cursor range to the map themselves.
                if (listener != null && (mapState == null || !mapState.cursorModel.isRangeCursor ())) {
                    // update the map gadget if we currently have no active selection
                    updateMapViewport ();
                }

                // A cursor is dropped when its mapped x is left of the clip or at or beyond the
                // right clip edge.
                if (showCursor && mapState != null && mapState.cursorModel.hasCursors ()) {
                    // remove cursors that are out of view
                    float left = diagramClipRect.left;
                    float right = diagramClipRect.right;
                    for (DiagramCursorSet.DiagramCursor cursor : (Set<DiagramCursorSet.DiagramCursor>) mapState.cursorModel.getCursors ()) {
                        float[] devicePoint = {cursor.getPosition (), 0.0f};
                        matrix.mapPoints (devicePoint);
                        if (devicePoint[0] < left || devicePoint[0] >= right) {
                            mapState.cursorModel.removeCursor (cursor);
                        }
                    }
                }
            }
        }

        if (Tracing.isClassEnabled (41)) {
            Tracing.TRACE (41, 1, "DiagramGadget::updatePropertiesPastTransform () returns");
        }
    }

    /**
     * Builds matrix so that pathLeft..pathRight fills the clip width and the dominant y range
     * fills the clip height, with y flipped. Example: clip x 40..392 and path 0..1000 give a
     * factor of 0.352 and tx = 216 − 500·0.352 = 40, so 0 maps to 40 and 1000 to 392. With clip y
     * 20..220 and data 0..50, yFactor is −4 and ty is 220, so y=0 lands at the bottom. Nothing
     * happens for a zero or negative width.
     */
    protected void updateTransformations (float pathLeft, float pathRight)
    {
        float pathWidth = pathRight - pathLeft;

        if (pathWidth > 0.0f) {
            RectF clipRect = diagramClipRect ();
            RectF pathRect = dominantPathBounds ();
            RectF referencePathRect = nonDominantPathBounds ();
            float factor = clipRect.width () / pathWidth;

            if (Tracing.isClassEnabled (41)) {
                Tracing.TRACE (41, 4, "updateTransformations (): diagramClipRect.width () is " + clipRect.width () + " and pathLeft: " + pathLeft + " and pathRight: " + pathRight);
            }

            float yFactor = -clipRect.height () / pathRect.height ();
            if (keepAspect) {
                // With keepAspect, both axes take the smaller scale magnitude, and each keeps its
                // own sign, so y stays flipped.
                float scale = Math.min (Math.abs (factor), Math.abs (yFactor));
                factor = Math.signum (factor) * scale;
                yFactor = Math.signum (yFactor) * scale;
            }

            float tx = clipRect.centerX () - ((pathLeft + pathRight) / 2.0f * factor);
            float ty = clipRect.centerY () - ((pathRect.top + pathRect.bottom) / 2.0f * yFactor);

            // preTranslate followed by preScale gives a matrix that scales a point first and then
            // translates it.
            matrix = new Matrix ();
            matrix.preTranslate (tx, ty);
            matrix.preScale (factor, yFactor);
            updateInverseMatrix ();

            if (Tracing.isClassEnabled (41)) {
                Tracing.TRACE (41, 4, "updateTransformations (): setting scaleFactorX to " + factor);
            }

            // The secondary y range is scaled onto the clip height, with its smallest value at the
            // clip bottom. A zero height falls back to a factor of 1. preConcat with the fresh
            // inverseMatrix lets drawContents recover this transform by multiplying by the current
            // matrix.
            if (hasNonDominantDiagram ()) {
                yFactor = 1.0f;
                if (referencePathRect.height () != 0.0) {
                    yFactor = -clipRect.height () / referencePathRect.height ();
                }
                ty = -referencePathRect.top * yFactor + clipRect.bottom;
                referenceMatrix = new Matrix ();
                referenceMatrix.preTranslate (tx, ty);
                referenceMatrix.preScale (factor, yFactor);
                referenceMatrix.preConcat (inverseMatrix);
            }

            // Runs the stepwise corrections right away, which also syncs the map once the
            // transform settles.
            this.notifyZoomChanged ();
        }
    }

    /**
     * Called with leftRight true to keep the x interval currently visible, mapped back through
     * inverseMatrix into data units. A changed view size always refits to the full dominant bounds
     * instead.
     */
    @Override
    protected void applyBounds (RectF r, boolean leftRight)
    {
        // a changed size always refits the transform to the path bounds
        if (lastWidth != r.width () || lastHeight != r.height ()) {
            leftRight = false;
            lastWidth = r.width ();
            lastHeight = r.height ();
        }

        if (leftRight) { // keep the currently visible x interval
            RectF clipRect = diagramClipRect ();
            inverseMatrix.mapRect (clipRect);
            updateTransformations (clipRect.left, clipRect.right);
        } else { // fit the x interval of the dominant path bounds
            RectF pathRect = dominantPathBounds ();
            updateTransformations (pathRect.left, pathRect.right);
        }
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout (changed, left, top, right, bottom);
        // Runs the base class's animated zoom reset after every layout pass.
        resetZoomAnimated ();
    }

    /**
     * Finds the topmost tick value for an axis and writes the step into stepSize. The scale is
     * first moved to the power of ten at or above axisMaximum, and the step starts at a tenth of
     * it. The step is divided by ten until floor(max/step)·step lies in the upper third of the
     * range and at least one step above the minimum. Example: for 0..37 the scale is 100, the step
     * 10 and the tick 30, which is above 24.67, so it returns 30 with step 10. A maximum of zero
     * or below yields 0 and step 0.
     */
    private float computeAxisStep (float axisMinimum, float axisMaximum, boolean dominant, out_float stepSize)
    {
        float precision = precisionToStep (dominant ? dominantPrecision : nonDominantPrecision);

        if (axisMaximum > 0.0) {
            // determine the power of ten enclosing the axis maximum
            float scale;
            for (scale = 0.1f; scale > axisMaximum; scale /= 10.0f) {
            }
            for (; scale < axisMaximum; scale *= 10.0f) {
            }
            float step = scale / 10.0f;
            float tickCount = (float) Math.floor (axisMaximum / step);
            // refine the step until the topmost tick lies in the upper third of the displayed range
            while (true) {
                if (!(tickCount <= 0.0)) {
                    float currentTick = tickCount * step;
                    if (!(currentTick < axisMinimum)
                        && !(currentTick < axisMinimum + (axisMaximum - axisMinimum) * 2.0 / 3.0)
                        && !(step > currentTick - axisMinimum)) {
                        // The step is raised to at least the precision step, and the returned tick
                        // is tickCount times that raised step.
                        float suggestedStep = Math.max (step, precision);
                        if (stepSize != null) {
                            stepSize.value = suggestedStep;
                        }
                        return tickCount * suggestedStep;
                    }
                }
                // skip to a finer resolution
                step /= 10.0f;
                tickCount = (float) Math.floor (axisMaximum / step);
            }
        }

        if (stepSize != null) {
            stepSize.value = 0.0f;
        }

        return 0.0f;
    }

    /**
     * The view x is matched to a cursor by the cursor model using the current matrix. Without
     * mapState there is no cursor.
     */
    public DiagramCursorSet.DiagramCursor pointAtViewX (float viewX)
    {
        if (mapState != null) {
            return mapState.cursorModel.findCursorAt (viewX, matrix);
        }

        return null;
    }

    /**
     * Reports whether the cursor model holds a single cursor, not a range.
     */
    public boolean hasDominantRange ()
    {
        if (mapState != null) {
            return mapState.cursorModel.isSingleCursor ();
        }

        return false;
    }

    /**
     * Prefers the start cursor and falls back to the end cursor.
     */
    public DiagramCursorSet.DiagramCursor getActiveCursor ()
    {
        DiagramCursorSet.DiagramCursor cursor;
        if (mapState != null) {
            cursor = mapState.cursorModel.getStartCursor ();
            if (cursor == null) {
                cursor = mapState.cursorModel.getEndCursor ();
            }
        } else {
            cursor = null;
        }

        return cursor;
    }

    public boolean isRangeSelected ()
    {
        if (mapState != null) {
            return mapState.cursorModel.isRangeCursor ();
        }

        return false;
    }

    public DiagramCursorSet.DiagramCursor getFirstCursor ()
    {
        if (mapState != null) {
            return mapState.cursorModel.getStartCursor ();
        }

        return null;
    }

    public DiagramCursorSet.DiagramCursor getSecondCursor ()
    {
        if (mapState != null) {
            return mapState.cursorModel.getEndCursor ();
        }

        return null;
    }

    /**
     * The cursor model turns the view x into a data position using the current matrix. When a
     * range results, both ends are converted with Units.KmMiToDistance and sent to the map with
     * ensureVisible false, unlike updateMapViewport, which passes true.
     */
    public void setCursorAtViewX (float viewX)
    {
        if (mapState != null) {
            mapState.cursorModel.placeCursor (viewX, matrix);
            // update the map gadget if we currently have a range selected
            if (mapState.cursorModel.isRangeCursor ()) {
                updateMapGadget (
                    Units.KmMiToDistance (mapState.cursorModel.getStartCursor ().getPosition ()),
                    Units.KmMiToDistance (mapState.cursorModel.getEndCursor ().getPosition ()), false);
            }
            this.invalidate ();
        }
    }

    /**
     * The current matrix is handed to moveCursorTo, so the model can relate value to view
     * coordinates. setCursorValue below passes no matrix.
     */
    public void moveCursor (DiagramCursorSet.DiagramCursor cursor, float value)
    {
        if (mapState != null) {
            mapState.cursorModel.moveCursorTo (cursor, value, matrix);
            // update the map gadget if we currently have a range selected
            if (mapState.cursorModel.isRangeCursor ()) {
                updateMapGadget (
                    Units.KmMiToDistance (mapState.cursorModel.getStartCursor ().getPosition ()),
                    Units.KmMiToDistance (mapState.cursorModel.getEndCursor ().getPosition ()), false);
            }
            this.invalidate ();
        }
    }

    /**
     * The position is set without the matrix. The map is updated the same way as in
     * setCursorAtViewX when a range results.
     */
    public void setCursorValue (DiagramCursorSet.DiagramCursor cursor, float value)
    {
        if (mapState != null) {
            mapState.cursorModel.setCursorPosition (cursor, value);
            // update the map gadget if we currently have a range selected
            if (mapState.cursorModel.isRangeCursor ()) {
                updateMapGadget (
                    Units.KmMiToDistance (mapState.cursorModel.getStartCursor ().getPosition ()),
                    Units.KmMiToDistance (mapState.cursorModel.getEndCursor ().getPosition ()), false);
            }
            this.invalidate ();
        }
    }

    /**
     * When no range remains and a listener is set, the map range falls back to the visible part of
     * the path.
     */
    public void removeCursor (DiagramCursorSet.DiagramCursor cursor)
    {
        if (mapState != null) {
            mapState.cursorModel.removeCursor (cursor);
            // update the map gadget if we currently have no active selection
            if (listener != null && !mapState.cursorModel.isRangeCursor ()) {
                updateMapViewport ();
            }
            this.invalidate ();
        }
    }

    /**
     * The label is later split on newline characters, and each line is drawn as its own row.
     */
    public void setCursorText (String text)
    {
        if (mapState != null) {
            mapState.cursorModel.setLabel (text);
            // update to display cursor
            this.invalidate ();
        }
    }

    /**
     * Takes effect on the next draw; this method does not invalidate.
     */
    public void setShowSimplified (boolean showSimplified)
    {
        simplified = showSimplified;
    }

    /**
     * Resets the defaults, turns on keepHeight in the base view, puts the y legend on the left and
     * creates an empty extraBounds. It also marks both caches dirty so bounds are recomputed.
     */
    @Override
    protected void setupDetectors ()
    {
        super.setupDetectors ();

        labelPrecision = AxisPrecision.kHundredsAxisPrecision;
        dominantPrecision = AxisPrecision.kIntegerAxisPrecision;
        dominantDirty = true;
        nonDominantDirty = true;
        keepHeight = true;
        yLegendOnLeft = true;
        extraBounds = new RectF ();
    }

    /**
     * Draws one x-axis marker: a vertical grid line over the data y range and its label just below
     * the plot. The label is clamped inside the plot width and skipped when it would overlap
     * earlier labels. It returns the rect the label occupies, or an empty rect when nothing was
     * drawn. An empty rect leaves the caller's union unchanged.
     */
    private RectF drawAxisLabel (RectF clipRect, boolean yLegend, Canvas canvas, RectF pathRect, float labelValue, String labelText, RectF avoidRect)
    {
        RectF labelRect = new RectF ();

        if (clipRect == null || pathRect == null) {
            return labelRect;
        }

        // In data space pathRect.top is the smallest y, which the flipped matrix maps to the
        // bottom of the plot. So mainLabel is the lower end of the grid line and the anchor for
        // the label.
        float[] mainLabel = {labelValue, pathRect.top};
        float[] crossLabel = {labelValue, pathRect.bottom};
        matrix.mapPoints (mainLabel);
        matrix.mapPoints (crossLabel);
        if (!(crossLabel[0] >= clipRect.left && crossLabel[0] <= clipRect.right)) {
            // skip label if not currently visible
            return labelRect;
        }
        // draw vertical grid line
        if (!hideGridLines && !simplified) {
            gridPaint.setStrokeCap (Paint.Cap.SQUARE);
            gridPaint.setColor (getContext ().getResources ().getColor (R.color.MapGrid));
            gridPaint.setStrokeWidth (DrawingUtils.dpToPx (1.0f));
            gridPaint.setAntiAlias (false);
            canvas.drawLine (mainLabel[0], mainLabel[1], crossLabel[0], crossLabel[1], gridPaint);
        }
        // prepare graphics context
        if (simplified) {
            gridPaint.setColor (getContext ().getResources ().getColor (R.color.DiagramSimplifiedText));
        } else {
            gridPaint.setColor (getContext ().getResources ().getColor (R.color.DigitalGadgetTextNo));
        }
        gridPaint.setAntiAlias (true);
        gridPaint.setTypeface (Typeface.DEFAULT);
        gridPaint.setStyle (Paint.Style.FILL);
        gridPaint.setTextSize (gridFontSize);

        // keep the label within the horizontal bounds of the diagram
        float occupationLeft = clipRect.left + (yLegendOnLeft ? yLegendWidth : borderWidth);
        float occupationRight = clipRect.right - borderWidth;
        float stringWidth = StringUtils.measureTextWidth (labelText, gridPaint.getTypeface (), gridPaint.getTextSize ());
        float labelX = mainLabel[0] - stringWidth / 2.0f;
        if (labelX <= occupationRight && labelX + stringWidth > occupationRight) {
            labelX = occupationRight - stringWidth;
        }
        if (labelX <= occupationLeft && stringWidth + labelX > occupationLeft) {
            labelX = occupationLeft;
        }
        Rect tightTextBounds = new Rect ();
        gridPaint.getTextBounds (labelText, 0, labelText.length (), tightTextBounds);
        RectF newLabelRect = new RectF (tightTextBounds);

        // tightTextBounds.top is negative (above the baseline), so subtracting it pushes the rect
        // below the grid line's lower end by the text height plus 2dp.
        RectF placedRect = new RectF (labelX, mainLabel[1] - newLabelRect.top + DrawingUtils.dpToPx (2.0f), 0.0f, 0.0f);
        placedRect.right = placedRect.left + newLabelRect.width ();
        placedRect.bottom = placedRect.top + newLabelRect.height ();

        // prevent label from overlapping with other labels
        if (RectF.intersects (placedRect, avoidRect)) {
            return labelRect;
        }
        canvas.drawText (labelText, placedRect.left, placedRect.top + DrawingUtils.dpToPx (2.0f), gridPaint);
        return placedRect;
    }

    /**
     * Draws one y tick at data value tick through the given matrix. Only the y of the mapped
     * points is used; the x ends are replaced by the plot margins, so the line spans the whole
     * plot width at any zoom. Dominant ticks get a dashed grid line and a label right-aligned 3dp
     * left of the plot. Non-dominant ticks get only a label, 3dp right of the plot.
     */
    private void drawTick (RectF clipRect, boolean yLegend, Canvas canvas, RectF pathRect, Matrix matrix, boolean dominant, int tickColor, float tick)
    {
        float[] mainTick = {pathRect.left, tick};
        float[] crossTick = {pathRect.right, tick};
        matrix.mapPoints (mainTick);
        matrix.mapPoints (crossTick);
        if (yLegendOnLeft) {
            mainTick[0] = clipRect.left + yLegendWidth;
            if (hasNonDominantDiagram ()) {
                crossTick[0] = clipRect.right - yLegendWidth;
            } else {
                crossTick[0] = clipRect.right - borderWidth;
            }
        } else {
            mainTick[0] = clipRect.left + borderWidth;
            crossTick[0] = clipRect.right - borderWidth;
        }
        if (dominant) {
            // draw dashed grid line for tick if in dominant diagram mode
            legendPaint.setStrokeCap (Paint.Cap.SQUARE);
            if (simplified) {
                legendPaint.setColor (getContext ().getResources ().getColor (R.color.MapGridSimplified));
            } else {
                legendPaint.setColor (getContext ().getResources ().getColor (R.color.MapGrid));
            }
            legendPaint.setAntiAlias (false);
            legendPaint.setStrokeWidth (DrawingUtils.dpToPx (1.0f));
            legendPaint.setStyle (Paint.Style.STROKE);
            legendPaint.setPathEffect (new DashPathEffect (new float[] {DrawingUtils.dpToPx (2.0f), DrawingUtils.dpToPx (4.0f)}, 0.0f));
            canvas.drawLine (mainTick[0], mainTick[1], crossTick[0], crossTick[1], legendPaint);
            // The dash effect is cleared so the following text drawing, and later calls, do not
            // inherit it.
            legendPaint.setPathEffect (null);
        }
        legendPaint.setColor (tickColor);
        legendPaint.setAntiAlias (true);
        legendPaint.setTypeface (Typeface.DEFAULT);
        legendPaint.setStyle (Paint.Style.FILL);
        legendPaint.setTextSize (gridFontSize);
        String axisLabel = formatValue (tick, dominant ? dominantPrecision : nonDominantPrecision);
        Rect tightTextBounds = new Rect ();
        legendPaint.getTextBounds (axisLabel, 0, axisLabel.length (), tightTextBounds);
        if (dominant) {
            canvas.drawText (axisLabel, mainTick[0] - tightTextBounds.right - DrawingUtils.dpToPx (3.0f), mainTick[1] + tightTextBounds.height () / 2.0f, legendPaint);
        } else {
            canvas.drawText (axisLabel, crossTick[0] + DrawingUtils.dpToPx (3.0f), crossTick[1] + tightTextBounds.height () / 2.0f, legendPaint);
        }
    }

    /**
     * Chooses tick positions in one of three cases: the range is entirely ≥ 0, entirely ≤ 0, or
     * straddles zero. Nothing is drawn for a null rect or a zero height. Ticks at zero are skipped
     * in the first two cases only, since the zero line is drawn as an axis. Example for 0..37:
     * major 30 with step 10, giving ticks 30, 20 and 10.
     */
    private void drawTicks (RectF pathRect, Matrix matrix, boolean dominant, int tickColor, RectF clipRect, Canvas canvas, boolean yLegend)
    {
        if (pathRect == null || !(pathRect.height () > 0.0)) {
            return;
        }

        if (pathRect.top >= 0.0) {
            out_float step = new out_float ();
            float major = computeAxisStep (pathRect.top, pathRect.bottom, dominant, step);
            if (major != 0.0) {
                // we draw at most 10 ticks per axis - if the resulting step is
                // too small to draw the ticks with reasonable spacings, we scale it up
                while ((major - pathRect.top) / step.value > 10.0f) {
                    step.value *= 2.0f;
                }
                // draw positive axis only
                while (major >= pathRect.top) {
                    if (Math.abs (major) > 0.001) {
                        drawTick (clipRect, yLegend, canvas, pathRect, matrix, dominant, tickColor, major);
                    }
                    // adjust to minor
                    major -= step.value;
                }
            }
        } else if (pathRect.bottom <= 0.0) {
            out_float step = new out_float ();
            // The range is negated so computeAxisStep can work on positive values, and each tick
            // is negated back when drawn.
            float major = computeAxisStep (-pathRect.bottom, -pathRect.top, dominant, step);
            if (major != 0.0) {
                // draw negative axis only
                while (major >= -pathRect.bottom) {
                    if (Math.abs (major) > 0.001) {
                        drawTick (clipRect, yLegend, canvas, pathRect, matrix, dominant, tickColor, -major);
                    }
                    // adjust to minor
                    major -= step.value;
                }
            }
        } else {
            out_float step = new out_float ();
            float major;
            if (symmetricAxis && dominant) {
                // for symmetric axes in dominant mode, the ticks are centered at 0
                float maximum = computeAxisStep (0.0f, pathRect.bottom, dominant, step);
                // we draw at most 10 ticks per axis - if the symmetric axis is too
                // small to draw the ticks with reasonable spacings, we scale it up
                while (maximum * 2.0f / step.value > 10.0f) {
                    step.value *= 2.0f;
                }
                major = maximum - maximum % step.value;
                step.value = -step.value;
            } else if (Math.abs (pathRect.top) <= Math.abs (pathRect.bottom)) {
                major = computeAxisStep (0.0f, pathRect.bottom, dominant, step);
                // we draw at most 10 ticks per axis - if the resulting step is
                // too small to draw the ticks with reasonable spacings, we scale it up
                while ((major - pathRect.top) / step.value > 10.0f) {
                    step.value *= 2.0f;
                }
                step.value = -step.value;
            } else {
                // The negative side is larger, so major starts at the lowest tick and the positive
                // step walks upward to the maximum.
                major = -computeAxisStep (0.0f, -pathRect.top, dominant, step);
                // we draw at most 10 ticks per axis - if the resulting step is
                // too small to draw the ticks with reasonable spacings, we scale it up
                while ((pathRect.bottom - major) / step.value > 10.0f) {
                    step.value *= 2.0f;
                }
            }
            if (major != 0.0) {
                // draw negative axis and positive axis separately to ease drawing condition
                if (step.value < 0.0f) {
                    while (major >= pathRect.top) {
                        drawTick (clipRect, yLegend, canvas, pathRect, matrix, dominant, tickColor, major);
                        // adjust to minor
                        major += step.value;
                    }
                } else {
                    while (major <= pathRect.bottom) {
                        drawTick (clipRect, yLegend, canvas, pathRect, matrix, dominant, tickColor, major);
                        // adjust to minor
                        major += step.value;
                    }
                }
            }
        }
    }

    /**
     * Paints the full diagram inside drawRect in a fixed order: title, layout hints, axes,
     * dominant ticks, markers, secondary ticks, draw items, then cursors, so later layers sit on
     * top. someFlag is only passed on to drawTicks and drawAxisLabel. When dominant bounds are
     * empty, or no item was drawn, the localized "no plot" string is centered instead.
     */
    private void drawContents (RectF drawRect, boolean someFlag, Canvas canvas)
    {
        RectF pathBounds = dominantPathBounds ();

        // draw title if necessary
        if (title != null) {
            if (simplified) {
                drawPaint.setColor (getContext ().getResources ().getColor (R.color.DiagramSimplifiedText));
            } else {
                drawPaint.setColor (getContext ().getResources ().getColor (R.color.DigitalGadgetTextNo));
            }
            float fontSize = getContext ().getResources ().getDimension (R.dimen.DiagramFontSize);
            drawPaint.setTextSize (fontSize);
            drawPaint.setTypeface (Typeface.DEFAULT_BOLD);
            drawPaint.setStyle (Paint.Style.FILL);

            // iteratively change font size to fit title to diagram width
            while (StringUtils.measureTextWidth (title, drawPaint.getTypeface (), drawPaint.getTextSize ()) > drawRect.width ()) {
                fontSize -= 1.0f;
                drawPaint.setTextSize (fontSize);
            }

            canvas.drawText (title,
                drawRect.left + (drawRect.width () - StringUtils.measureTextWidth (title, drawPaint.getTypeface (), drawPaint.getTextSize ())) / 2.0f,
                drawRect.top + titleHeight + -fontSize / 8.0f, drawPaint);
        }

        boolean clipSuccessful = pathBounds != null && !pathBounds.isEmpty ();

        // Debug overlay that marks the whole content rect, the plot area and the title and bottom
        // strips in solid colors. drawPaint.reset() afterwards clears every setting, so the code
        // after it sets what it needs again.
        if (Defines.cachedLayoutHints ()) {
            // draw strongly visible layout hints
            drawPaint.setColor (getContext ().getResources ().getColor (R.color.MacBlue));
            drawPaint.setStyle (Paint.Style.FILL_AND_STROKE);
            canvas.drawRect (drawRect, drawPaint);
            RectF contentRect = new RectF (drawRect);
            if (yLegendOnLeft) {
                if (hasNonDominantDiagram ()) {
                    contentRect.right -= yLegendWidth;
                } else {
                    contentRect.right -= borderWidth;
                }
            } else {
                contentRect.right -= borderWidth;
            }
            drawPaint.setColor (Color.BLACK);
            contentRect.top += (title != null ? titleHeight : 0.0f) + borderHeight;
            contentRect.bottom -= (markerValues != null ? xLegendHeight : borderHeight);
            if (yLegendOnLeft) {
                contentRect.left += yLegendWidth;
            } else {
                contentRect.left += borderWidth;
            }
            canvas.drawRect (contentRect, drawPaint);

            drawPaint.setColor (Color.RED);

            if (title != null) {
                contentRect.set (drawRect);
                contentRect.bottom = contentRect.top + titleHeight;
                canvas.drawRect (contentRect, drawPaint);
            }

            contentRect.set (drawRect);
            if (markerValues != null) {
                contentRect.top = contentRect.bottom - xLegendHeight;
            } else {
                contentRect.top = contentRect.bottom - borderHeight;
            }
            canvas.drawRect (contentRect, drawPaint);

            drawPaint.reset ();
        }

        drawPaint.setAntiAlias (true);

        boolean drawn = false;

        if (clipSuccessful) {
            if (!simplified) {
                drawPaint.setStrokeCap (Paint.Cap.SQUARE);
                drawPaint.setColor (getContext ().getResources ().getColor (R.color.MapGrid));
                drawPaint.setStrokeWidth (DrawingUtils.dpToPx (2.0f));
                // draw the axes through the origin
                float[] origin = {0.0f, 0.0f};
                matrix.mapPoints (origin);
                RectF clipRect = diagramClipRect ();
                if (!hideGridLines) {
                    canvas.drawLine (origin[0], clipRect.top, origin[0], clipRect.bottom, drawPaint);
                }
                canvas.drawLine (clipRect.left, origin[1], clipRect.right, origin[1], drawPaint);
            }

            int legendTextColor = simplified ? getContext ().getResources ().getColor (R.color.DiagramSimplifiedText)
                : getContext ().getResources ().getColor (R.color.DigitalGadgetTextNo);
            if (yLegendOnLeft) {
                drawTicks (pathBounds, matrix, true, legendTextColor, drawRect, canvas, someFlag);
            }
            // draw marker elements if available
            if (markerValues != null) {
                RectF drawnLabels = new RectF ();
                for (int i = 0; i < markerValues.size (); i++) {
                    drawnLabels.union (drawAxisLabel (drawRect, someFlag, canvas, pathBounds,
                        markerValues.get (i).floatValue (), markerLabels.get (i), drawnLabels));
                }
            }
            // the secondary axis is drawn through the reference matrix
            Matrix referenceMatrix = new Matrix (this.referenceMatrix);
            referenceMatrix.preConcat (matrix);
            int secondaryTickColor = getContext ().getResources ().getColor (R.color.MacLightBlue);
            if (hasNonDominantDiagram ()) {
                drawTicks (nonDominantPathBounds (), referenceMatrix, false, secondaryTickColor, drawRect, canvas, someFlag);
            }

            // draw path data
            if (drawItems != null) {
                int currentGroupIndex = -1;
                RectF textBoundsUsedSoFar = new RectF ();
                boolean performTextOverlapTests = true;

                for (DrawItem drawItem : drawItems) {
                    // use reference matrix for drawing non-dominant path data
                    Matrix currentMatrix = matrix;
                    if (!drawItem.dominant) {
                        currentMatrix = referenceMatrix;
                    }
                    // do not draw secondary items if the non-dominant area is hidden
                    boolean drawDrawItem = true;
                    if (!drawItem.dominant && mapState != null && mapState.nonDominantHidden) {
                        drawDrawItem = false;
                    }
                    // do not draw reference items if the reference area is hidden or a range is selected
                    if (drawItem.colorStyle == ColorStyle.ReferenceColorStyle && mapState != null
                        && (mapState.referenceHidden || mapState.cursorModel.isRangeCursor ())) {
                        drawDrawItem = false;
                    }
                    // texts of a group are only drawn if they do not overlap texts drawn so far
                    boolean isTextItem = drawItem instanceof TextItem;
                    if (isTextItem) {
                        TextItem textItem = (TextItem) drawItem;
                        if (textItem.group != currentGroupIndex) {
                            if (Tracing.isClassEnabled (41)) {
                                Tracing.TRACE (41, 4, "testing overlap for group " + textItem.group + "...");
                            }
                            // The group index is used as a data x position. Its slot is the width
                            // of "+00.00" starting one "00" width to the left of the mapped x.
                            RectF maxTextRect = new RectF (textItem.group, 0.0f, textItem.group, 1.0f);
                            currentMatrix.mapRect (maxTextRect);
                            // get the width of the widest string possible for a group
                            float textWidth = StringUtils.measureTextWidth ("+00.00", Typeface.DEFAULT, gridFontSize);
                            if (Tracing.isClassEnabled (41)) {
                                Tracing.TRACE (41, 4, "textWidth for placeholder '+00.00': " + textWidth);
                            }
                            maxTextRect.right = maxTextRect.left + textWidth;
                            // shift the rect somewhat left
                            float offset = StringUtils.measureTextWidth ("00", Typeface.DEFAULT, gridFontSize);
                            maxTextRect.right -= offset;
                            maxTextRect.left -= offset;

                            if (Tracing.isClassEnabled (41)) {
                                Tracing.TRACE (41, 4, "maxTextRect is " + maxTextRect);
                            }

                            // RectF.intersect overwrites maxTextRect only when it returns true.
                            // When there is no overlap the rect is unchanged and is added to the
                            // used area.
                            if (!maxTextRect.intersect (textBoundsUsedSoFar)) {
                                textBoundsUsedSoFar.union (maxTextRect);
                                if (Tracing.isClassEnabled (41)) {
                                    Tracing.TRACE (41, 4, "... and does not intersect with existing textBoundsUsedSoFar, extending textBoundsUsedSoFar to " + textBoundsUsedSoFar);
                                }
                                performTextOverlapTests = true;
                            } else {
                                if (Tracing.isClassEnabled (41)) {
                                    Tracing.TRACE (41, 4, "... and intersects with existing textBoundsUsedSoFar, skipping...");
                                }
                                performTextOverlapTests = false;
                            }
                            currentGroupIndex = textItem.group;
                        }
                    }

                    if (drawDrawItem) {
                        // Every style starts from gray. Second-standard keeps that gray at about
                        // 70% alpha, even in simplified mode.
                        int color = getContext ().getResources ().getColor (R.color.StreetGray);
                        switch (drawItem.colorStyle) {
                            case StandardColorStyle:
                                if (simplified) {
                                    color = getContext ().getResources ().getColor (R.color.StreetSimplified);
                                }
                                break;
                            case SecondStandardColorStyle:
                                // use 70% of the standard gray
                                color = Color.argb (0xb2, Color.red (color), Color.green (color), Color.blue (color));
                                break;
                            case RedColorStyle:
                            case ReferenceColorStyle:
                                color = getContext ().getResources ().getColor (R.color.ColorRed);
                                break;
                            case BlueColorStyle:
                            case SecondReferenceColorStyle:
                                color = getContext ().getResources ().getColor (R.color.ColorBlue);
                                break;
                            case FastestColorStyle:
                                color = getContext ().getResources ().getColor (R.color.ColorFastestOrWinning);
                                break;
                            case FastestSoFarColorStyle:
                                color = getContext ().getResources ().getColor (R.color.ColorFastestSoFar);
                                break;
                            case SlowerColorStyle:
                                color = getContext ().getResources ().getColor (R.color.ColorSlower);
                                break;
                            case SelectionColorStyle:
                                color = getContext ().getResources ().getColor (R.color.CountdownSegment);
                                break;
                            case HighlightColorStyle:
                                if (simplified) {
                                    color = Color.argb (0x80, 0xcc, 0xcc, 0xcc);
                                    break;
                                }
                                color = Color.argb (0x80, 0xff, 0xff, 0xff);
                                break;
                            case NonDominantColorStyle:
                                // use the secondary tick color at 50% opacity
                                color = Color.argb (0x80, Color.red (secondaryTickColor), Color.green (secondaryTickColor), Color.blue (secondaryTickColor));
                                break;
                            case AxisColorStyle:
                                color = getContext ().getResources ().getColor (R.color.MapGrid);
                                break;
                            case GreenColorStyle:
                                color = getContext ().getResources ().getColor (R.color.ColorGreen);
                                break;
                            case YellowColorStyle:
                                color = getContext ().getResources ().getColor (R.color.ColorYellow);
                                break;
                            default:
                                break;
                        }

                        drawPaint.setColor (color);

                        switch (drawItem.drawingStyle) {
                            case FillDrawingStyle:
                                // Text is always drawn in white, whatever the color style.
                                if (isTextItem) {
                                    if (performTextOverlapTests) {
                                        TextItem textItem = (TextItem) drawItem;

                                        drawPaint.setTypeface (Typeface.DEFAULT);
                                        drawPaint.setStyle (Paint.Style.FILL);
                                        drawPaint.setTextSize (gridFontSize);
                                        drawPaint.setColor (Color.WHITE);

                                        // align the text at its decimal point
                                        float offset = StringUtils.measureTextWidth (textItem.text, drawPaint.getTypeface (), drawPaint.getTextSize ())
                                            - StringUtils.measureTextWidth (".00", drawPaint.getTypeface (), drawPaint.getTextSize ());
                                        // Text positions and point markers are mapped with the
                                        // dominant matrix even for non-dominant items, unlike
                                        // paths, which use currentMatrix.
                                        float[] drawTextPos = {textItem.position[0], textItem.position[1]};
                                        matrix.mapPoints (drawTextPos);
                                        drawTextPos[0] -= offset;
                                        float textHeight = -gridFontSize / 2.0f;
                                        canvas.drawText (textItem.text, drawTextPos[0], drawTextPos[1] - textHeight, drawPaint);
                                    }
                                } else if (drawItem instanceof PointsItem) {
                                    PointsItem pointsItem = (PointsItem) drawItem;

                                    // draw points
                                    if (pointsItem.points != null) {
                                        drawPaint.setStyle (Paint.Style.FILL);
                                        RectF r = new RectF ();
                                        int pointSize = DrawingUtils.dpToPx (2.0f);
                                        for (PointF p : pointsItem.points) {
                                            float[] mappedPoint = {p.x, p.y};
                                            matrix.mapPoints (mappedPoint);
                                            float halfSize = pointSize / 2.0f;
                                            r.left = mappedPoint[0] - halfSize;
                                            r.top = mappedPoint[1] - halfSize;
                                            r.right = r.left + pointSize;
                                            r.bottom = r.top + pointSize;
                                            canvas.drawRect (r, drawPaint);
                                        }
                                    }
                                } else if (drawItem instanceof PathItem) {
                                    PathItem pathItem = (PathItem) drawItem;

                                    // compute correctly transformed path
                                    Path path = new Path ();
                                    path.addPath (pathItem.path, currentMatrix);
                                    path.close ();

                                    drawPaint.setStyle (Paint.Style.FILL);
                                    canvas.drawPath (path, drawPaint);
                                } else {
                                    Log.e ("ERROR", "unsupported draw operation");
                                }
                                break;
                            case PatternFillDrawingStyle:
                                if (drawItem instanceof PathItem) {
                                    PathItem pathItem = (PathItem) drawItem;

                                    // compute correctly transformed path
                                    Path path = new Path ();
                                    RectF pathRect = new RectF ();
                                    pathItem.path.computeBounds (pathRect, true);
                                    path.addPath (pathItem.path, currentMatrix);
                                    float[] translate = new float[2];
                                    if (!includeOrigin && !symmetricAxis) {
                                        // fill path to its lower bound, translate pattern to that bound
                                        float[] mappedPoint = {pathRect.right, pathRect.top};
                                        currentMatrix.mapPoints (mappedPoint);
                                        path.lineTo (mappedPoint[0], mappedPoint[1]);
                                        mappedPoint[0] = pathRect.left;
                                        mappedPoint[1] = pathRect.top;
                                        currentMatrix.mapPoints (mappedPoint);
                                        path.lineTo (mappedPoint[0], mappedPoint[1]);
                                        translate[0] = 0.0f;
                                        translate[1] = pathRect.top;
                                    } else {
                                        // fill path to zero line, translate pattern to zero line
                                        float[] mappedPoint = {pathRect.right, 0.0f};
                                        currentMatrix.mapPoints (mappedPoint);
                                        path.lineTo (mappedPoint[0], mappedPoint[1]);
                                        mappedPoint[0] = pathRect.left;
                                        mappedPoint[1] = 0.0f;
                                        currentMatrix.mapPoints (mappedPoint);
                                        path.lineTo (mappedPoint[0], mappedPoint[1]);
                                        translate[0] = 0.0f;
                                        translate[1] = 0.0f;
                                    }
                                    path.close ();

                                    Bitmap bitmap = BitmapFactory.decodeResource (getContext ().getResources (), patternResId);
                                    BitmapShader pathShader = new BitmapShader (bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                                    // The bitmap tiles in both directions. The shader is shifted
                                    // vertically by ten times (drawRect height − translate[1] +
                                    // half the bitmap height) in pixels.
                                    float height = drawRect.height ();
                                    float bitmapHeight = bitmap.getHeight ();
                                    float cappedPixelOffset = height - translate[1] + bitmapHeight / 2.0f;
                                    Matrix shaderMatrix = new Matrix ();
                                    shaderMatrix.setTranslate (0.0f, cappedPixelOffset * 10.0f);
                                    pathShader.setLocalMatrix (shaderMatrix);
                                    drawPaint.setColor (getContext ().getResources ().getColor (R.color.ColorBlue));
                                    drawPaint.setStyle (Paint.Style.FILL);
                                    drawPaint.setShader (pathShader);
                                    canvas.drawPath (path, drawPaint);
                                    // reset the shader so it is not used for subsequent drawing
                                    drawPaint.setShader (null);
                                } else {
                                    Log.e ("ERROR", "unsupported draw operation");
                                }
                                // fall through: the pattern-filled path also gets its outline stroked
                            case StrokeDrawingStyle:
                            case DottedStrokeDrawingStyle:
                                if (drawItem instanceof PathItem) {
                                    PathItem pathItem = (PathItem) drawItem;

                                    drawPaint.setStyle (Paint.Style.STROKE);
                                    // compute correctly transformed path
                                    Path path = new Path ();
                                    path.addPath (pathItem.path, currentMatrix);

                                    // set stroke width
                                    float width = DrawingUtils.dpToPx (1.0f);
                                    if (drawItem.colorStyle == ColorStyle.SelectionColorStyle) {
                                        width = DrawingUtils.dpToPx (3.0f);
                                    }
                                    drawPaint.setStrokeWidth (width);

                                    if (drawItem.drawingStyle == DrawingStyle.DottedStrokeDrawingStyle) {
                                        drawPaint.setPathEffect (new DashPathEffect (new float[] {DrawingUtils.dpToPx (2.0f), DrawingUtils.dpToPx (4.0f)}, 0.0f));
                                    } else {
                                        drawPaint.setPathEffect (null);
                                    }
                                    drawPaint.setStrokeJoin (Paint.Join.ROUND);
                                    drawPaint.setStrokeCap (Paint.Cap.ROUND);
                                    // The color is set again because the pattern branch above left
                                    // drawPaint blue.
                                    drawPaint.setColor (color);
                                    drawPaint.setStyle (Paint.Style.STROKE);
                                    canvas.drawPath (path, drawPaint);
                                    drawPaint.setPathEffect (null);
                                } else {
                                    Log.e ("ERROR", "unsupported draw operation");
                                }
                                break;
                        }
                        // Set for every visible item, including unsupported ones that were only
                        // logged, so the "no plot" text appears only when nothing passed the
                        // visibility checks.
                        drawn = true;
                    }
                }
            }

            // draw cursors on top
            if (showCursor && mapState != null && mapState.cursorModel.hasCursors ()) {
                float[] cursorCoordinates = new float[2];
                for (DiagramCursorSet.DiagramCursor cursor : (Set<DiagramCursorSet.DiagramCursor>) mapState.cursorModel.getCursors ()) {
                    Path cursorPath = new Path ();
                    // compute absolute cursor position in graph space
                    float position = cursorCoordinates[0] = cursor.getPosition ();
                    cursorCoordinates[1] = pathBounds.top;
                    matrix.mapPoints (cursorCoordinates);
                    cursorPath.moveTo (cursorCoordinates[0], cursorCoordinates[1]);
                    cursorCoordinates[0] = position;
                    cursorCoordinates[1] = pathBounds.bottom;
                    matrix.mapPoints (cursorCoordinates);
                    cursorPath.lineTo (cursorCoordinates[0], cursorCoordinates[1]);
                    canvas.drawPath (cursorPath, strokePaint);
                }

                RectF diagramClipRect = diagramClipRect ();
                RectF cursorViewRect = new RectF ();
                float labelX;
                int labelAlignment;
                if (mapState.cursorModel.isSingleCursor ()) {
                    cursorCoordinates[0] = mapState.cursorModel.getStartCursor ().getPosition ();
                    cursorCoordinates[1] = 0.0f;
                    matrix.mapPoints (cursorCoordinates);
                    labelX = cursorCoordinates[0];

                    // The cursor's canvas x is compared with the midpoint of the view's left and
                    // right in its parent, computed with integer division. At or left of it, the
                    // label goes right of the cursor; otherwise it goes to the left.
                    if (!(labelX > (getLeft () + getRight ()) / 2)) {
                        // place the label to the right
                        cursorViewRect.set (labelX, diagramClipRect.top, diagramClipRect.right + labelX - labelX, diagramClipRect.bottom);
                        labelAlignment = Gravity.LEFT;
                    } else {
                        // place the label to the left
                        cursorViewRect.set (diagramClipRect.left, diagramClipRect.top, labelX, diagramClipRect.bottom);
                        labelAlignment = Gravity.RIGHT;
                    }
                } else {
                    RectF r = new RectF (getLeft (), getTop (), getRight (), getBottom ());
                    r.top = diagramClipRect.top;
                    r.bottom = diagramClipRect.bottom;

                    // compute the view positions of both cursors
                    cursorCoordinates[0] = mapState.cursorModel.getStartCursor ().getPosition ();
                    cursorCoordinates[1] = 0.0f;
                    matrix.mapPoints (cursorCoordinates);
                    float firstCursor = cursorCoordinates[0];
                    cursorCoordinates[0] = mapState.cursorModel.getEndCursor ().getPosition ();
                    cursorCoordinates[1] = 0.0f;
                    matrix.mapPoints (cursorCoordinates);
                    float secondCursor = cursorCoordinates[0];
                    labelX = secondCursor;

                    // draw delta indicator if cursor distance is large enough
                    float cursorDistance = secondCursor - firstCursor;
                    float deltaIndicatorHeight = DrawingUtils.dpToPx (20.0f);
                    float deltaIndicatorMargin = DrawingUtils.dpToPx (5.0f);
                    // The arrow is drawn only when the cursors are more than 8 margins (40dp)
                    // apart. Its height is counted from the view's bottom in its parent, minus the
                    // bottom margin and 20dp.
                    if (cursorDistance > 8.0f * deltaIndicatorMargin && !hideCursorInfo) {
                        float height = getBottom () - (markerValues != null ? xLegendHeight : borderHeight) - deltaIndicatorHeight;
                        float width = DrawingUtils.dpToPx (4.0f);
                        canvas.drawLine (firstCursor + width, height, secondCursor - width, height, highlightPaint);
                        canvas.drawLine (secondCursor - deltaIndicatorMargin - width, height - deltaIndicatorMargin, secondCursor - width, height, highlightPaint);
                        canvas.drawLine (secondCursor - deltaIndicatorMargin - width, height + deltaIndicatorMargin, secondCursor - width, height, highlightPaint);
                        String displayText = "\u0394";
                        canvas.drawText (displayText,
                            (firstCursor + secondCursor - StringUtils.measureTextWidth (displayText, textPaint.getTypeface (), textPaint.getTextSize ())) / 2.0f,
                            height - textPaint.getFontMetrics ().top, textPaint);
                    }

                    // place the label where there is most room
                    float availableLeft = firstCursor - r.left;
                    float availableRight = r.right - secondCursor;
                    // Example: view 0..400 with cursors at 100 and 300 gives a distance of 200 and
                    // 100 free on each side. Neither outer side wins, so the label is
                    // right-aligned inside the range, ending at the second cursor.
                    if (availableLeft > cursorDistance && availableLeft > availableRight) {
                        cursorViewRect.set (r.left, r.top, firstCursor, r.bottom);
                        labelX = firstCursor;
                        labelAlignment = Gravity.RIGHT;
                    } else if (!(cursorDistance > availableLeft) || !(cursorDistance > availableRight)) {
                        cursorViewRect.set (secondCursor, r.top, r.right, r.bottom);
                        labelAlignment = Gravity.LEFT;
                    } else {
                        cursorViewRect.set (r.left, r.top, secondCursor, r.bottom);
                        labelAlignment = Gravity.RIGHT;
                    }
                }

                if (!hideCursorInfo) {
                    // The label box is moved one legendColumnSeparation away from the cursor it is
                    // aligned to.
                    cursorViewRect.right -= legendColumnSeparation;
                    if (labelAlignment == Gravity.LEFT) {
                        cursorViewRect.left += legendColumnSeparation;
                        cursorViewRect.right += legendColumnSeparation;
                    }

                    String[] lines = mapState.cursorModel.getLabel ().split ("\n");

                    // compute multiline text overlay dimensions
                    float lineHeight = -textPaint.getFontMetrics ().ascent + textPaint.getFontMetrics ().descent;
                    float maxWidth = 0.0f;
                    float summedHeight = 0.0f;
                    for (String line : lines) {
                        maxWidth = Math.max (maxWidth, StringUtils.measureTextWidth (line, textPaint.getTypeface (), textPaint.getTextSize ()));
                        summedHeight += lineHeight;
                    }
                    // For right alignment, the box is shifted so its right edge stays where the
                    // available rect ended. It is then trimmed to the widest line and the summed
                    // line heights.
                    if (labelAlignment == Gravity.RIGHT) {
                        float labelShift = cursorViewRect.width () - maxWidth;
                        cursorViewRect.left += labelShift;
                        cursorViewRect.right += labelShift;
                    }
                    cursorViewRect.right = cursorViewRect.left + maxWidth;
                    cursorViewRect.bottom = cursorViewRect.top + summedHeight;

                    // move the text overlay below the map gadget if it would obscure it
                    if (mapState.mapGadget != null && mapState.mapGadget.getVisibility () == VISIBLE) {
                        mapBounds.set (mapState.mapGadget.getLeft (), mapState.mapGadget.getTop (), mapState.mapGadget.getRight (), mapState.mapGadget.getBottom ());
                        labelBounds.set (getLeft () + cursorViewRect.left, getTop () + cursorViewRect.top,
                            getLeft () + cursorViewRect.left + cursorViewRect.width (), getTop () + cursorViewRect.top + cursorViewRect.height ());
                        if (mapBounds.intersect (labelBounds)) {
                            if ((mapBounds.top - legendColumnSeparation - labelBounds.top) < cursorViewRect.height ()) {
                                float labelShift = mapBounds.top - labelBounds.top + mapBounds.height () + legendColumnSeparation;
                                cursorViewRect.top += labelShift;
                                cursorViewRect.bottom += labelShift;
                            }
                        }
                    }
                    canvas.drawRect (cursorViewRect, labelBackgroundPaint);
                    float baseline = cursorViewRect.top - textPaint.getFontMetrics ().ascent;
                    for (String line : lines) {
                        float displayX = cursorViewRect.left;
                        if (labelAlignment == Gravity.RIGHT) {
                            displayX = cursorViewRect.right - StringUtils.measureTextWidth (line, textPaint.getTypeface (), textPaint.getTextSize ());
                        }
                        canvas.drawText (line, displayX, baseline, textPaint);
                        baseline += lineHeight;
                    }
                }
                // Reports the label anchor x at the plot bottom and the chosen alignment to the
                // listener.
                if (listener != null) {
                    cursorCoordinates[0] = labelX;
                    cursorCoordinates[1] = diagramClipRect.bottom;
                    listener.onPointSelected (cursorCoordinates, labelAlignment);
                }
            }
        }

        if (!drawn) {
            String noContentsAvailable = StringUtils.LOCSTR (R.string.ls_No_Plot_Available);
            if (simplified) {
                drawPaint.setColor (getContext ().getResources ().getColor (R.color.StreetSimplified));
            } else {
                drawPaint.setColor (getContext ().getResources ().getColor (R.color.StreetGray));
            }
            drawPaint.setTypeface (Typeface.DEFAULT);
            drawPaint.setStyle (Paint.Style.FILL);
            drawPaint.setTextSize (getContext ().getResources ().getDimension (R.dimen.DiagramFontSize));
            int stringWidth = (int) StringUtils.measureTextWidth (noContentsAvailable, drawPaint.getTypeface (), drawPaint.getTextSize ());
            canvas.drawText (noContentsAvailable, getWidth () / 2 - stringWidth / 2, getHeight () / 2, drawPaint);
        }
    }

    @Override
    protected void onDraw (Canvas canvas)
    {
        super.onDraw (canvas);

        // Draws into the base view's content rect, always passing false for the flag.
        this.drawContents (this.getContentRect (), false, canvas);
    }

    /**
     * Shared between a diagram and its map gadget, and between diagrams after mergeFrom. The flags
     * hide reference or non-dominant items, and cursorModel holds the cursors that every cursor
     * method edits.
     */
    public static class MapState
    {
        public boolean referenceHidden;
        public boolean nonDominantHidden;
        public boolean selectionHidden;
        public boolean showAxisLabels;
        public MapGadget mapGadget;
        public DiagramCursorSet cursorModel;

        public MapState (MapGadget mapGadget)
        {
            this.mapGadget = mapGadget;
            cursorModel = new DiagramCursorSet ();
        }
    }

    /**
     * An inner, non-static class, so each instance belongs to an enclosing gadget and is created
     * through one. Bounds are computed exactly over the path's points.
     */
    public class PathItem extends DrawItem
    {
        Path path;

        @Override
        public RectF getBounds ()
        {
            RectF bounds = new RectF ();
            path.computeBounds (bounds, true);
            return bounds;
        }

        public PathItem (Path path, DrawingStyle drawingStyle, ColorStyle colorStyle, boolean dominant)
        {
            super (drawingStyle, colorStyle, dominant);
            this.path = path;
        }
    }

    public class PointsItem extends DrawItem
    {
        MarkerStyle markerStyle;
        Vector<PointF> points;
        int group;

        /**
         * Seeding with the first point keeps union(x, y) from pulling in the initial (0,0) corner.
         * Points on a single horizontal or vertical line produce a zero-size side, which
         * dominantPathBounds's union then ignores.
         */
        @Override
        public RectF getBounds ()
        {
            RectF bounds = new RectF ();
            if (!points.isEmpty ()) {
                bounds.set (points.get (0).x, points.get (0).y, points.get (0).x, points.get (0).y);
            }
            for (PointF point : points) {
                bounds.union (point.x, point.y);
            }
            return bounds;
        }

        public PointsItem (MarkerStyle markerStyle, Vector<PointF> points, int group, DrawingStyle drawingStyle, ColorStyle colorStyle, boolean dominant)
        {
            super (drawingStyle, colorStyle, dominant);
            this.markerStyle = markerStyle;
            this.points = points;
            this.group = group;
        }
    }

    public class TextItem extends DrawItem
    {
        String text;
        float[] position;
        int group;

        /**
         * A zero-size rect, so RectF.union ignores it and text items never widen the diagram
         * bounds.
         */
        @Override
        public RectF getBounds ()
        {
            return new RectF (position[0], position[1], position[0], position[1]);
        }

        /**
         * The position array is stored as given, so later changes to it by the caller move the
         * text.
         */
        public TextItem (String text, float[] position, int group, DrawingStyle drawingStyle, ColorStyle colorStyle, boolean dominant)
        {
            super (drawingStyle, colorStyle, dominant);
            this.text = text;
            this.position = position;
            this.group = group;
        }
    }

    /**
     * The fields are package-visible and drawingStyle can change after construction, as
     * setDiagramPath does when switching to pattern fill. dominant picks the matrix, the bounds
     * cache and the dirty flag an item belongs to.
     */
    public abstract class DrawItem
    {
        DrawingStyle drawingStyle;
        ColorStyle colorStyle;
        boolean dominant;

        public DrawItem (DrawingStyle drawingStyle, ColorStyle colorStyle, boolean dominant)
        {
            this.drawingStyle = drawingStyle;
            this.colorStyle = colorStyle;
            this.dominant = dominant;
        }

        public abstract RectF getBounds ();
    }
}
