/*
 * Renders a recorded GPS track as a zoomable map view. The setters store the track, accuracy,
 * acceleration, reference and overlay paths in scaled coordinates and grow the shared bounds
 * rectangle. applyBounds or fitToCursor turn an area into the view matrix, with
 * longitudeCorrection folded into the horizontal scale. drawMap then paints a degree/minute grid,
 * a scale bar, the paths for the current accuracyMode, a bearing cursor and annotations. Every
 * change to bounds recomputes longitudeCorrection, and the paints are built only by initPaints,
 * which only notifyZoomChanged calls here.
 */
package com.obrivik.laptimer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.laptimer.views.mapannotations.MapAnnotation;
import com.obrivik.tripmaster.R;

import java.util.Locale;
import java.util.Vector;

import unnamed.DrawingUtils;
import unnamed.LapTrackRenderer;
import unnamed.MapConfigurationHoverView;

public class MapGadget extends TouchZoomView {

	/**
	 * Stroke width in pixels for the track, lineal and reference paths; setupDetectors sets it to
	 * 2dp and drawMap reapplies it to those paints on every draw.
	 */
	public float strokeWidth;

    /**
     * Set to 4dp in setupDetectors; used for the overlay stroke and as the base size of the cursor
     * triangle.
     */
    private float markerStrokeWidth;

    /**
     * Gray level from 0 to 1: labels always use it, while the track uses it only when it differs
     * from defaultIntensity and otherwise takes the StreetGray resource color.
     */
    public float intensity;
	public static float defaultIntensity = 0.76862746F;
	
	/**
	 * Share of the target area that the visualized area fills along its limiting axis; 0.8 leaves
	 * 10% of margin on each side, because applyZoomToArea centers the area.
	 */
	public float zoomFactor;

    /**
     * Map extent in the same scaled coordinates as the paths, with x as longitude and y as
     * latitude; it is replaced by setTrackPath and clear and grown by the other path setters.
     */
    public RectF bounds;
	/**
	 * Horizontal scale factor from FixTypes for the center of bounds; it is 1 while bounds is
	 * empty and is multiplied into the x scale of the matrix.
	 */
	public double longitudeCorrection;

    private Paint trackPaint, greenFillPaint, yellowFillPaint, redFillPaint;
	private Paint accuracyPaint;
	private Paint segmentPaint, backgroundStrokePaint;
	private Paint referencePaint;
	private Paint linealPaint;
	private Paint linealSecondaryPaint;
	private Paint whiteFillPaint, meterStrokePaint, meterFillPaint;
	private Paint labelPaint, gridPaint, coordinatePaint;

	
	/**
	 * While true, drawMap skips annotations with any of the four fix styles; other styles are not
	 * affected.
	 */
	public boolean fixesHidden;
	/**
	 * Selects which path set drawMap draws and which caption it writes next to the scale bar.
	 */
	public MapConfigurationHoverView.AccuracyOrAcceleration accuracyMode;
	
	private Path trackPath;
	private Path overlayPath;
	private Path referencePath ,
                    accuracyPath;
	
	private Path lateralGreenPath;
    private Path lateralYellowPath;
    private Path lateralRedPath;
	
	private Path linealPath;
    private Path linealSecondaryPath;
    /**
     * Chooses between the ColorTint and CountdownSegment colors for the overlay stroke.
     */
    private boolean overlayTinted;

    private boolean hasCursor;

    /**
     * Scaled coordinates of the cursor; setCursor replaces the array on each change instead of
     * writing into the old one.
     */
    private float[] cursorPosition;
    private float cursorBearing;

	/**
	 * Created lazily with capacity 30 by addAnnotation and reset to null by clear.
	 */
	private Vector annotations;

    /**
     * Scratch matrix reused by drawMap for inverting the canvas and view matrices.
     */
    private Matrix inverseMatrix2 = new Matrix();

	public void exportPdf(String filename) {
		Log.w("IMPLMISSING", "MapGadget::exportPDF () missing");
	}
	
	public void addAnnotation(MapAnnotation ma, boolean visible) {
		// The same annotation may be added more than once; each add appends another entry.
		if (annotations == null) annotations = new Vector (30);
		ma.visible = visible;
		annotations.add (ma);
	}
	
	public void pruneAnnotations () {
		if (annotations != null) {
            // Walks from the end so that removing index i - 1 never shifts an entry that has not
            // been checked yet.
            for (int i = annotations.size (); i > 0; i--) {
                MapAnnotation ma = (MapAnnotation) annotations.elementAt(i - 1);
                if (!ma.visible) annotations.remove (i - 1);
            }
		}
	}

	/**
	 * Both limits go into MapAnnotation.computeSize, whose result drawMap compares with the
	 * visible span in minutes.
	 */
	public float minAnnotationScale;
	public float annotationScaleLimit;

	public boolean compactView;

	@Override
    protected void notifyZoomChanged() {
        // Every zoom change rebuilds all paints, so changes to intensity or strokeWidth take
        // effect with the next zoom.
        initPaints ();
	}

    private void updateLongitudeCorrection() {
        // An empty rectangle has no meaningful center, so no horizontal correction is applied.
        if (bounds.isEmpty()) {
            this.longitudeCorrection = 1;
        } else {
            GPSCoordinateType coord = new GPSCoordinateType(bounds.centerY(), bounds.centerX());
            // The center is converted back from scaled coordinates first, because FixTypes works
            // on plain coordinates.
            coord.longitude = LapTrackRenderer.pFromScaledCoord(coord.longitude) ;
            coord.latitude = LapTrackRenderer.pFromScaledCoord(coord.latitude) ;
            this.longitudeCorrection = FixTypes.calcLongitudeCorrection(coord);
        }
    }

	public void extendBounds (float[] coord) {
        // coord[0] is x (longitude) and coord[1] is y (latitude), in scaled coordinates like
        // bounds.
        bounds.union(coord[0], coord[1]);
        updateLongitudeCorrection();
	}

    public float[] getCenterPoint() {
        float[] coord = {bounds.centerX(), bounds.centerY()};
        return coord;
    }

    private void applyZoomToArea (RectF targetArea, RectF visualizedArea) {
        if (Tracing.isClassEnabled(41))Tracing.TRACE(41, 4, "updateZoomForBoundsAndArea (., visualizedArea: " + visualizedArea + ")");

        // Example: target 1000x500, zoomFactor 0.8, visualized 10x10, correction 0.5 gives scaleX
        // = 800/5 = 160 and scaleY = -400/10 = -40; y is negated so that growing latitude goes up
        // the screen.
        float scaleX = (float) (targetArea.width() * zoomFactor / (visualizedArea.width() * longitudeCorrection));
        float scaleY = -targetArea.height() * zoomFactor/ visualizedArea.height() ;

        // Taking the smaller magnitude makes the whole area fit on both axes; in the example
        // absScale is 40.
        float absScale = Math.min (Math.abs (scaleX), Math.abs (scaleY));

        // The correction is multiplied back in, so the example ends with scaleX = 20 and scaleY =
        // -40, and corrected x units match y units on screen.
        scaleX = (float) (Math.signum (scaleX) * absScale * longitudeCorrection);
        scaleY = absScale * (float) Math.signum (scaleY);

        // Chosen so that the center of the visualized area lands on the center of the target: cx *
        // scaleX + translateX = targetArea.centerX().
        float translateX = - visualizedArea.centerX () * scaleX + targetArea.centerX ();
        float translateY = - visualizedArea.centerY () * scaleY + targetArea.centerY ();

        // preTranslate followed by preScale applies the scale first and the translation second,
        // which is what the translate formulas above assume.
        this.matrix = new Matrix();
        this.matrix.preTranslate(translateX, translateY);
        this.matrix.preScale(scaleX, scaleY);

        // Runs right after the new matrix is built; drawMap reads inverseMatrix to map screen
        // positions back to map coordinates.
        updateInverseMatrix ();
    }

    @Override
    protected void applyBounds(RectF targetArea, boolean retainPosition) {
        // With zero width or height the scale would divide by zero; the identity matrix makes
        // drawMap skip everything except the no-plot text.
        if (bounds.width() == 0 || bounds.height() == 0) {
            matrix = new Matrix();
        } else {
            applyZoomToArea (targetArea, bounds);
        }

        notifyZoomChanged();
    }

    @Override
    protected void setupDetectors() {
        super.setupDetectors();

        // Also sets both stroke widths in pixels from dp; initPaints copies them into the paints.
        keepHeight = false;

        strokeWidth = DrawingUtils.dpToPx(2.0f);
        markerStrokeWidth = DrawingUtils.dpToPx(4.0f);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The zoom is reset after every layout pass, whether or not the size changed.
        resetZoomAnimated();
    }

    public MapGadget(Context context, AttributeSet attrs) {
        super (context, attrs);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The two annotation limits are 0.1875 and 0.5.
        minAnnotationScale = 48.0f / 256.0f;
		annotationScaleLimit = 128.0f / 256.0f;

		compactView = false;

		fixesHidden = true;
		accuracyMode = MapConfigurationHoverView.AccuracyOrAcceleration.AccuracyOrAccelerationLateral;

		intensity = defaultIntensity;

		zoomFactor = 0.8f;

		bounds = new RectF ();
	}

	public MapGadget(Context context, RectF visualizedArea) {
        this (context, (AttributeSet) null);

        // Sets the view frame directly from the rectangle, truncating each edge to an int.
        setLeft((int) visualizedArea.left);
        setTop ((int) visualizedArea.top);
        setRight ((int) visualizedArea.right);
        setBottom ((int) visualizedArea.bottom);
    }

    private void initPaints() {

        trackPaint = new Paint ();
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeJoin(Paint.Join.ROUND);
        trackPaint.setAntiAlias(true);


        // Example: intensity 0.5 gives 127 in every channel, since 0.5 * 255 = 127.5 is truncated.
        int c = (intensity != defaultIntensity) ? Color.argb(0xff, (int) (intensity * 255), (int) (intensity * 255), (int) (intensity * 255)) : getContext().getResources().getColor(R.color.StreetGray);

        trackPaint.setColor(c);

        greenFillPaint = new Paint ();
        greenFillPaint.setColor(getContext().getResources().getColor(R.color.ColorGreen));
        greenFillPaint.setStyle(Paint.Style.FILL);
        greenFillPaint.setStrokeJoin(Paint.Join.ROUND);
        greenFillPaint.setAntiAlias(true);

        yellowFillPaint = new Paint ();
        yellowFillPaint.setColor(getContext().getResources().getColor(R.color.ColorYellow));
        yellowFillPaint.setStyle(Paint.Style.FILL);
        yellowFillPaint.setStrokeJoin(Paint.Join.ROUND);
        yellowFillPaint.setAntiAlias(true);

        redFillPaint = new Paint ();
        redFillPaint.setColor(getContext().getResources().getColor(R.color.ColorRed));
        redFillPaint.setStyle(Paint.Style.FILL);
        redFillPaint.setStrokeJoin(Paint.Join.ROUND);
        redFillPaint.setAntiAlias(true);

        accuracyPaint = new Paint ();
        accuracyPaint.setColor(getContext().getResources().getColor(R.color.MapAccuracy));
        accuracyPaint.setStyle(Paint.Style.FILL);
        accuracyPaint.setStrokeJoin(Paint.Join.ROUND);
        accuracyPaint.setAntiAlias(true);

        // drawMap overwrites this color before each overlay draw, depending on overlayTinted.
        segmentPaint = new Paint ();
        segmentPaint.setStrokeCap(Paint.Cap.ROUND);
        segmentPaint.setStrokeWidth(markerStrokeWidth);
        segmentPaint.setStrokeJoin(Paint.Join.ROUND);
        segmentPaint.setStyle(Paint.Style.STROKE);
        segmentPaint.setAntiAlias(true);
        segmentPaint.setColor(getContext().getResources().getColor(R.color.MacLightBlue));


		backgroundStrokePaint = new Paint ();
		backgroundStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		backgroundStrokePaint.setStrokeWidth(markerStrokeWidth);
		backgroundStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        backgroundStrokePaint.setStyle(Paint.Style.STROKE);
        backgroundStrokePaint.setColor(getContext().getResources().getColor(R.color.Background));


        referencePaint = new Paint ();
		referencePaint.setStrokeCap(Paint.Cap.ROUND);
        referencePaint.setStrokeWidth(strokeWidth);
		referencePaint.setStrokeJoin(Paint.Join.ROUND);
		referencePaint.setStyle(Paint.Style.STROKE);
        referencePaint.setAntiAlias(true);
		referencePaint.setColor(getContext().getResources().getColor(R.color.ColorRed));

		linealPaint = new Paint ();
        linealPaint.setStrokeWidth(strokeWidth);
		linealPaint.setStyle(Paint.Style.STROKE);
		linealPaint.setStrokeJoin(Paint.Join.ROUND);
        linealPaint.setAntiAlias(true);
		linealPaint.setColor(getContext().getResources().getColor (R.color.ColorGreen));


		linealSecondaryPaint = new Paint ();
        linealSecondaryPaint.setStrokeWidth(strokeWidth);
        linealSecondaryPaint.setStyle(Paint.Style.STROKE);
        linealSecondaryPaint.setStrokeJoin(Paint.Join.ROUND);
        linealSecondaryPaint.setAntiAlias(true);
        linealSecondaryPaint.setColor(getContext().getResources().getColor(R.color.ColorRed));

        whiteFillPaint = new Paint ();
        whiteFillPaint.setColor(0xFFFFFFFF);
        whiteFillPaint.setStyle(Paint.Style.FILL);
		

		meterStrokePaint = new Paint ();
		meterStrokePaint.setColor(getContext().getResources().getColor(R.color.MapMeter));
		meterStrokePaint.setStyle(Paint.Style.STROKE);
		meterStrokePaint.setStrokeWidth(DrawingUtils.dpToPx (1.0f));
		
		labelPaint = new Paint ();
		labelPaint.setTextSize(getContext().getResources().getDimension(R.dimen.FeatureFontSize));
        labelPaint.setTypeface(Typeface.DEFAULT);
		// Unlike trackPaint, the label gray always follows intensity, including the default value.
		labelPaint.setColor(Color.argb (0xff, (int) (intensity * 255), (int) (intensity * 255), (int) (intensity * 255)));

        meterFillPaint = new Paint ();
        meterFillPaint.setColor(getContext().getResources().getColor(R.color.MapMeter));
        meterFillPaint.setStyle(Paint.Style.FILL);


        gridPaint = new Paint ();
        gridPaint.setStrokeWidth(1.0f);
        gridPaint.setColor(getContext().getResources().getColor(R.color.MapGrid));
        gridPaint.setStyle(Paint.Style.STROKE);

		coordinatePaint = new Paint ();
        coordinatePaint.setColor(getContext().getResources().getColor(R.color.StreetGray));
        coordinatePaint.setStyle(Paint.Style.FILL);
        coordinatePaint.setTypeface(Typeface.DEFAULT_BOLD);
        coordinatePaint.setTextSize(getContext().getResources().getDimension (R.dimen.DiagramGridTextSize));
        coordinatePaint.setAntiAlias(true);
	}


    /**
     * returns always the length of the bar
     */
	private float drawScaleBar (float x, float y, float length, long scaleUnitBase, boolean bottomRight, boolean centerContent, boolean alignPositionAtStart, Canvas canvas) {

		// Rough segment count from the length. Example: a length of 300 gives 7, rounded down to
		// even 6; with centerContent, 6 is not a multiple of 4 and becomes 4. A length of 100
		// gives 2, which is raised to the minimum of 4.
		int hb = (int)  (length / 40f);
		if (hb % 2 != 0) hb -= hb % 2;
        if (centerContent && hb % 4 != 0) hb = hb - hb % 4;
		if (hb < 4) hb = 4;
			
		// Distance covered by one segment at the rough count; the loop below picks a round unit
		// near it.
		long baseMultiplier = scaleUnitBase / hb;

		// step the unit through 1, 2 and 5 times powers of ten until it fits the multiplier
		long base = Units.DmBaseToUnitBase(10);
		long decimalBase = 10;
		// Each pass moves decimalBase up one decade and converts it again; the loop ends when
		// doubling the candidate would exceed the multiplier, or earlier with a 2x or 5x step.
		while (2 * base <= baseMultiplier) {
			if (5 * base > baseMultiplier) {
				base *= 2;
				break;
			}
			if (10 * base > baseMultiplier) {
				base *= 5;
				break;
			}
			decimalBase *= 10;
			base = Units.DmBaseToUnitBase(decimalBase);
		}
			
		// Pixel length of one segment covering base distance units, found by scaling the
		// pixels-per-unit ratio of the whole length.
		float width = base * (length / scaleUnitBase);
		// Recounts whole segments with the final unit. Example: length 300 and width 70 give 4, so
		// the bar is 4 * 70 + 0.5 = 280.5 pixels, shorter than the requested length.
		hb = (int)  (length / width);
		if (hb % 2 != 0) hb -= hb % 2;
        if (centerContent && hb % 4 != 0) hb = hb - hb % 4;
		if (hb < 4) hb = 4;
		
		float barLength = hb * width + 0.5f;

		RectF rect = new RectF ();

        // bottomRight draws a horizontal bar 8dp high; otherwise the bar is vertical and 8dp wide.
        // x/y anchor its start, middle or end.
        if (bottomRight) {
            rect.top = y;
            if (centerContent) {
                rect.left = x - barLength / 2;
            } else {
                if (alignPositionAtStart) rect.left = x;
                else rect.left = x - barLength;
            }

            rect.right = rect.left + barLength;
            rect.bottom = rect.top + (int) DrawingUtils.dpToPx(8f);
        } else {
            rect.left = x;
            if (centerContent) {
                rect.top = y - barLength / 2;
            } else {
                if (alignPositionAtStart) rect.top = y;
                else rect.top = y - barLength;
            }

            rect.right = rect.left + (int) DrawingUtils.dpToPx(8f);
            rect.bottom = rect.top + barLength;
        }

        // White fill first, then the outline, then the alternating segments are drawn over it
        // further down.
        canvas.drawRect(rect, whiteFillPaint);
        canvas.drawRect (rect, meterStrokePaint);

        // The label shows the distance of a single segment, not of the whole bar.
        String str = StringUtils.stringMFtFromDistance (base);

        Rect bbox = new Rect();
        labelPaint.getTextBounds(str, 0, str.length(), bbox);

        // For a horizontal bar the text sits 3dp below it and is right-aligned unless
        // alignPositionAtStart; for a vertical bar it sits 4dp to the right. Negative bbox.top
        // moves the baseline by the text ascent.
        if (bottomRight) {
            y = rect.bottom - bbox.top + DrawingUtils.dpToPx(3.0f);
            if (alignPositionAtStart) x = rect.left;
            else {
                float textWidth = StringUtils.measureTextWidth(str, labelPaint.getTypeface(), labelPaint.getTextSize());
                x = rect.right - textWidth;
            }
        } else {
            x = rect.right + DrawingUtils.dpToPx(4.0f);
            if (alignPositionAtStart) y = rect.bottom - bbox.bottom;
            else {
                y = rect.top - bbox.top;
            }
        }

        canvas.drawText(str, x, y, labelPaint);

		// Reuses rect as the first segment, one segment long along the bar axis and full thickness
		// across it.
		x = rect.left;
		y = rect.top;

        if (bottomRight) rect.right = rect.left + width + 0.5f;
        else rect.bottom = rect.top + width + 0.5f;
        float segmentWidth = rect.width();
        float height = rect.height();

		// fill every second segment of the bar
		for (int i = hb; i > 0; i -= 2) {
			// Example: hb 6 fills three segments at offsets 0, 2w and 4w, leaving the white ones
			// between them.
			rect.left = x + 0.5f;
            rect.right = rect.left + segmentWidth;
            rect.top = y + 0.5f;
            rect.bottom = rect.top + height;
			
			canvas.drawRect (rect, meterFillPaint);

            if (bottomRight) x += width * 2.0;
            else y += width * 2.0;
		}
		
		return barLength;
	}

	public void drawMap(RectF targetRect, boolean drawSimplified, Canvas canvas) {

        // An identity matrix means no zoom has been applied yet, so the grid, bar, paths and
        // annotations are all skipped.
        if (!matrix.isIdentity()) {

            // The screen rectangle mapped back into scaled map coordinates; mapRect returns it
            // sorted even though the y scale is negative.
            RectF visualizedArea = new RectF(targetRect);
            inverseMatrix.mapRect(visualizedArea);

            if (!compactView || drawSimplified) {

                // Edges in whole arc minutes (the labels print l / 60 degrees and l % 60 minutes);
                // floor and ceil make the grid cover the whole area.
                short left = (short) (int) Math.floor(LapTrackRenderer.pFromScaledCoord(visualizedArea.left) * 60);
                short right = (short) (int) Math.ceil(LapTrackRenderer.pFromScaledCoord(visualizedArea.right) * 60);
                short top = (short) (int) Math.floor(LapTrackRenderer.pFromScaledCoord(visualizedArea.top) * 60);
                short bottom = (short) (int) Math.ceil(LapTrackRenderer.pFromScaledCoord(visualizedArea.bottom) * 60);

                // coarse means more than 10 minutes are visible. superCoarse multiplies by 6
                // instead of 60, so it means more than 100 minutes, about 1.67 degrees.
                boolean coarse = LapTrackRenderer.pFromScaledCoord(visualizedArea.height()) * 60 > 10 || LapTrackRenderer.pFromScaledCoord(visualizedArea.width()) * 60 > 10;
                boolean superCoarse = LapTrackRenderer.pFromScaledCoord(visualizedArea.height()) * 6 > 10 || LapTrackRenderer.pFromScaledCoord(visualizedArea.width()) * 6 > 10;

                // Degrees per grid step divided by 10, at least 1. Example: 1800 minutes across
                // gives 1800 / 600 = 3, so super-coarse lines fall every 3 degrees.
                short decaStep = (short) Math.max(Math.round((right - left) / 60.0 / 10.0), 1);

                // Assigned on every pass of both loops before it is used to advance l; the
                // horizontal loop reuses the same variable.
                short step;

                // vertical lines
                for (short l = (short) (left) ; l < right; l += step) {
                    // In coarse mode plain minute lines get width 0 and are skipped; only
                    // 10-minute and degree lines are drawn.
                    int width = coarse ? 0 : 1;

                    // A 10-minute line is thicker, and in coarse mode the loop then jumps 10
                    // minutes at a time. Until l reaches such a line it moves minute by minute.
                    if (l % 10 == 0 && !superCoarse) {
                        width = 2;
                        step = coarse ? (short) 10 : (short) 1;
                    } else {
                        step = 1;
                    }
                    // Whole degrees are always thick; in super-coarse mode the loop jumps decaStep
                    // degrees from there.
                    if (l % 60 == 0) {
                        if (superCoarse) step = (short) (decaStep * 60);
                        width = 2;
                    }

                    if (width > 0) {

                        // Converts the minute value back to a scaled longitude and maps it to
                        // screen x; the y part of arr is not used.
                        float fixX = LapTrackRenderer.pToScaledCoord(l / 60.0);

                        gridPaint.setStrokeWidth(DrawingUtils.dpToPx (width));

                        float[] arr = {fixX, visualizedArea.top};
                        matrix.mapPoints(arr);
                        // Rounding puts the line on a whole pixel.
                        fixX = Math.round(arr[0]);
                        float fixTopY = targetRect.top;
                        float fixBottomY = fixTopY + targetRect.height();

                        canvas.drawLine(fixX, fixTopY, fixX, fixBottomY, gridPaint);

                        // l is negated to print its magnitude and restored afterwards so the loop
                        // continues correctly. Example: -75 prints "W 1°15'". Zero counts as W
                        // here.
                        boolean delta = l > 0;
                        if (!delta) l = (short) -l;

                        String str;
                        if (!superCoarse)
                            str = String.format(Locale.ENGLISH, "%s %d°%02d'", delta ? "E" : "W", l / 60, l % 60);
                        else
                            str = String.format(Locale.ENGLISH, "%s %d°", delta ? "E" : "W", l / 60);

                        Rect bbox = new Rect();
                        coordinatePaint.getTextBounds(str, 0, str.length(), bbox);
                        // The label sits just right of the line and near the bottom edge of the
                        // target.
                        canvas.drawText(str, fixX - bbox.left + DrawingUtils.dpToPx(2.0f), fixBottomY + bbox.bottom - DrawingUtils.dpToPx(2.0f), coordinatePaint);

                        if (!delta) l = (short) -l;
                    }
                }

                // horizontal lines
                for (short l = (short) (top); l < bottom; l += step) {
                    // Horizontal line widths are passed to the paint as pixel values, without a dp
                    // conversion.
                    int width = DrawingUtils.dpToPx(coarse ? 0.0f : 1.0f);

                    if (l % 10 == 0 && !superCoarse) {
                        width = 2;
                        step = coarse ? (short) 10 : (short) 1;
                    } else {
                        step = 1;
                    }
                    if (l % 60 == 0) {
                        if (superCoarse) step = (short) (decaStep * 60);
                        width = 2;
                    }

                    if (width > 0) {

                        float latitude = LapTrackRenderer.pToScaledCoord(l / 60.0);
                        gridPaint.setStrokeWidth(width);

                        float[] arr = {visualizedArea.left, latitude};
                        matrix.mapPoints(arr);

                        float fixY = Math.round(arr[1]);

                        float fixLeftX = targetRect.left;
                        float fixRightX = fixLeftX + targetRect.width();

                        canvas.drawLine(fixLeftX, fixY, fixRightX, fixY, gridPaint);

                        // The hemisphere comes from the scaled latitude rather than from l; the
                        // label goes near the left edge, just above the line.
                        boolean delta = latitude > 0;
                        if (!delta) l = (short) -l;
                        String str;

                        if (!superCoarse)
                            str = String.format(Locale.ENGLISH, "%s %d°%02d'", delta ? "N" : "S", l / 60, l % 60);
                        else {
                            str = String.format(Locale.ENGLISH, "%s %d°", delta ? "N" : "S", l / 60);
                        }
                        Rect bbox = new Rect();
                        coordinatePaint.getTextBounds(str, 0, str.length(), bbox);
                        canvas.drawText(str, fixLeftX + bbox.left + DrawingUtils.dpToPx(2.0f), fixY + bbox.bottom - DrawingUtils.dpToPx(2.0f), coordinatePaint);

                        if (!delta) l = (short) -l;
                    }
                }
            }

            if (!compactView || drawSimplified) {
                // The scale bar ends 5dp inside the top-right corner and spans a third of the
                // target width.
                float inset = DrawingUtils.dpToPx(5);
                float x = targetRect.right - inset;
                float barLength = targetRect.width() / 3f;
                float y = targetRect.top + DrawingUtils.dpToPx(8) + inset;

                float[] pos = {x, y};
                // Both ends of the bar are mapped back to map coordinates, converted to plain
                // coordinates, and measured with FixTypes.calcDistance10; that distance is the
                // scaleUnitBase.
                inverseMatrix.mapPoints(pos);

                float[] pos2 = {x - barLength, y};
                inverseMatrix.mapPoints(pos2);

                GPSCoordinateType start = new GPSCoordinateType(pos[1], pos[0]);
                GPSCoordinateType end = new GPSCoordinateType(pos2[1], pos2[0]);

                start.longitude = LapTrackRenderer.pFromScaledCoord(start.longitude);
                start.latitude = LapTrackRenderer.pFromScaledCoord(start.latitude);
                end.longitude = LapTrackRenderer.pFromScaledCoord(end.longitude);
                end.latitude = LapTrackRenderer.pFromScaledCoord(end.latitude);

                long calculatedLength = (long) (float) FixTypes.calcDistance10(start, end);

                // Horizontal bar, right-aligned at x; the returned length is not needed here.
                drawScaleBar(x, y, barLength, calculatedLength, true, false, false, canvas);

                String str = null;
                // The caption for the current mode is drawn at the top-left, on the same line as
                // the scale bar.
                switch (accuracyMode) {
                    case AccuracyOrAccelerationLineal:
                        str = StringUtils.LOCSTR(R.string.ls_Lineal_Acceleration);
                        break;
                    case AccuracyOrAccelerationLateral:
                        str = StringUtils.LOCSTR(R.string.ls_Lateral_Acceleration);
                        break;
                    case AccuracyOrAccelerationAccuracy:
                        str = StringUtils.LOCSTR(R.string.ls_Accuracy);
                        break;
                    case AccuracyOrAccelerationReference:
                        str = StringUtils.LOCSTR(R.string.ls_Reference);
                        break;

                }
                if (str != null) {
                    Rect bbox = new Rect();

                    labelPaint.getTextBounds(str, 0, str.length(), bbox);

                    canvas.drawText(str, targetRect.left + inset, y - bbox.top, labelPaint);
                }
            }

            // useMatrix true transforms each path's geometry instead of the canvas, so stroke
            // widths stay in screen pixels at every zoom.
            CanvasTransformer transformer = new CanvasTransformer(canvas, matrix, true);
            transformer.beginTransform();

            // Starts as the pixel width and is turned into map units by the inversions below,
            // giving the cursor size.
            float trueMarkerStrokeWidth = markerStrokeWidth;

            if (canvas.getMatrix().invert(inverseMatrix2)) {
                inverseMatrix2.mapRadius(strokeWidth);
                trueMarkerStrokeWidth = inverseMatrix2.mapRadius(markerStrokeWidth) / 1.5f;
            }

            // Reapplied on every draw because initPaints is only called on zoom changes.
            trackPaint.setStrokeWidth(strokeWidth);
            linealPaint.setStrokeWidth(strokeWidth);
            linealSecondaryPaint.setStrokeWidth(strokeWidth);
            referencePaint.setStrokeWidth(strokeWidth);
            segmentPaint.setStrokeWidth(markerStrokeWidth);

            // Accuracy draws the track under the accuracy fill; Lateral draws the green, yellow
            // and red fills and then the track on top; Lineal draws only its two lineal paths.
            switch (this.accuracyMode) {
                case AccuracyOrAccelerationAccuracy:
                    if (trackPath != null) transformer.drawPath(trackPath, trackPaint);

                    if (accuracyPath != null) transformer.drawPath(accuracyPath, accuracyPaint);
                    break;
                case AccuracyOrAccelerationLineal:
                    if (linealPath != null) transformer.drawPath(linealPath, linealPaint);

                    if (linealSecondaryPath != null)
                        transformer.drawPath(linealSecondaryPath, linealSecondaryPaint);
                    break;
                case AccuracyOrAccelerationLateral:
                    if (lateralGreenPath != null) transformer.drawPath(lateralGreenPath, greenFillPaint);

                    if (lateralYellowPath != null)
                        transformer.drawPath(lateralYellowPath, yellowFillPaint);
                    if (lateralRedPath != null) transformer.drawPath(lateralRedPath, redFillPaint);

                    if (trackPath != null) transformer.drawPath(trackPath, trackPaint);
                    break;
                // Reference mode has no break, so it continues into default and draws the track
                // after the reference path.
                case AccuracyOrAccelerationReference:
                    if (referencePath != null) transformer.drawPath(referencePath, referencePaint);

                default:
                    if (trackPath != null) transformer.drawPath(trackPath, trackPaint);
            }

            // The overlay is drawn after the mode paths so it always lies above them.
            if (overlayPath != null) {

                if (overlayTinted) segmentPaint.setColor(getContext().getResources().getColor(R.color.ColorTint));
                else segmentPaint.setColor(getContext().getResources().getColor(R.color.CountdownSegment));

                transformer.drawPath(overlayPath, segmentPaint);
            }
            

            if (hasCursor) {
                Paint cursorPaint = new Paint();

                cursorPaint.setStyle(Paint.Style.FILL);
                cursorPaint.setColor(getContext().getResources().getColor(R.color.CountdownSegment));
                cursorPaint.setAntiAlias(true);

                float[] center = new float[2];
                float[] border1 = new float[2];
                float[] border2 = new float[2];

                // The cursor is built in map coordinates and then transformed, so its pixel size
                // is first converted into map units through the inverse view matrix.
                if (matrix.invert(inverseMatrix2)) {
                    trueMarkerStrokeWidth = inverseMatrix2.mapRadius(trueMarkerStrokeWidth);
                }
                // Tip at 1.5 * distanceToCenter in the bearing direction, and the two rear corners
                // at distanceToCenter.
                float distanceToCenter = trueMarkerStrokeWidth * 3;

                // triangle pointing in the bearing direction, corners 120 degrees apart
                DrawingUtils.computeCirclePoint(cursorBearing, 3 * distanceToCenter / 2, false, center);
                DrawingUtils.computeCirclePoint(cursorBearing + Math.PI * 2.0 / 3.0, distanceToCenter, false, border1);
                DrawingUtils.computeCirclePoint(cursorBearing - Math.PI * 2.0 / 3.0, distanceToCenter, false, border2);

                Path cursorPath = new Path();

                // The x offsets are divided by longitudeCorrection because the matrix multiplies x
                // by it again. Example: with a correction of 0.5 the offsets are doubled here and
                // halved on screen, so the triangle keeps its shape.
                cursorPath.moveTo((float) (center[0] / longitudeCorrection + cursorPosition[0]), center[1] + cursorPosition[1]);
                cursorPath.lineTo((float) (border1[0] / longitudeCorrection + cursorPosition[0]), border1[1] + cursorPosition[1]);
                cursorPath.lineTo((float) (border2[0] / longitudeCorrection + cursorPosition[0]), border2[1] + cursorPosition[1]);
                cursorPath.close();

                transformer.drawPath(cursorPath, cursorPaint);
            }

            // With useMatrix true this restores nothing; annotations then draw with the view
            // matrix passed to them directly.
            transformer.endTransform();

            if (annotations != null) {

                // Average visible span in minutes, rounded. Example: 0.1 by 0.05 degrees gives
                // 0.075 * 60 = 4.5, and adding 0.5 before truncation gives 5.
                int scaleLimit = (int) ((LapTrackRenderer.pFromScaledCoord(visualizedArea.width()) + LapTrackRenderer.pFromScaledCoord(visualizedArea.height())) / 2.0 * 60.0 + 0.5);

                for (int i = 0; i < annotations.size (); i++) {
                    MapAnnotation ma = (MapAnnotation) annotations.elementAt(i);
                    switch (ma.style) {
                        case FeatureStyleUnknownFix:
                        case FeatureStyleBadFix:
                        case FeatureStyleBaseFix:
                        case FeatureStyleOkFix:
                            if (!fixesHidden) ma.draw(canvas, matrix, drawSimplified, null);
                            break;

                         default:
                            // other annotations only show up while zoomed in far enough
                            if (drawSimplified || scaleLimit < ma.computeSize(minAnnotationScale, annotationScaleLimit)) {
                                ma.draw(canvas, matrix, drawSimplified, null);
                            }
                    }
                }
            }
        }

        if (Tracing.isClassEnabled(41)) Tracing.TRACE(41, 4, "drawMap with trackPath: " + trackPath);
        
        // Drawn even when the matrix is identity, centered in the view's own frame rather than in
        // targetRect.
        if (trackPath == null) {
            String s = StringUtils.LOCSTR(R.string.ls_No_Plot_Available);

            Paint p = new Paint ();
            p.setColor(getContext().getResources().getColor(R.color.StreetGray));
            p.setTypeface(Typeface.DEFAULT);
            p.setStyle(Paint.Style.FILL);
            p.setTextSize(getContext().getResources().getDimension (R.dimen.DiagramFontSize));

            int textWidth = (int) StringUtils.measureTextWidth(s, p.getTypeface(), p.getTextSize());
            canvas.drawText(s, getLeft() + getWidth() / 2 - textWidth / 2, getTop() + getHeight() / 2, p);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Normal drawing uses the content rectangle without the simplified mode.
        drawMap (getContentRect(), false, canvas);
    }

	/**
	 * Unlike setTrackPath, this does not invalidate; the new overlay shows on the next redraw.
	 */
	public void setOverlayPath(Path p, boolean tint) {
		overlayPath = p;
		overlayTinted = tint;
	}

  	/**
  	 * Replaces only the path and keeps the current tint.
  	 */
  	public void setOverlayPathKeepTint(Path p) {
  		setOverlayPath(p, overlayTinted);
	}

  	public void setReferencePath(Path p) {
		referencePath = p;
	}

    /**
     * Replaces bounds with the track's bounds, or with an empty rectangle for null, so
     * setAccuracyPath and setAccelerationPath must follow it to add their areas. The matrix is not
     * updated until applyBounds runs.
     */
    public void setTrackPath(Path p) {
	   trackPath = p;
		bounds = new RectF ();

        if (trackPath != null) trackPath.computeBounds(bounds, true);

        updateLongitudeCorrection();

		invalidate ();
	}

    public boolean hasTrackPath() {
        return this.trackPath != null;
    }
	
	/**
	 * Widens bounds by a distance at both corners, using FixTypes.calcGPos on plain coordinates
	 * and converting back; empty bounds are copied unchanged.
	 */
	private void computeVisibleArea (double range, RectF result) {
		
		if (!bounds.isEmpty()) {
			GPSCoordinateType boundsTopLeft = new GPSCoordinateType (LapTrackRenderer.pFromScaledCoord(bounds.top), LapTrackRenderer.pFromScaledCoord(bounds.left));
	        GPSCoordinateType c = new GPSCoordinateType ();
	        // range * sqrt(2) truncated to short; for example, 200 becomes 282.
	        short enlargement = (short) (range * Math.sqrt (2));
	        FixTypes.calcGPos (boundsTopLeft, (short) (315 * 10), enlargement, c);

	        GPSCoordinateType boundsBotRight =new GPSCoordinateType(LapTrackRenderer.pFromScaledCoord(bounds.bottom),
	        		LapTrackRenderer.pFromScaledCoord(bounds.right));
	        GPSCoordinateType c2 = new GPSCoordinateType ();
	        FixTypes.calcGPos (boundsBotRight, (short) (135 * 10), enlargement, c2);
	        result.left = LapTrackRenderer.pToScaledCoord(c.longitude);
	        result.right = LapTrackRenderer.pToScaledCoord(c2.longitude);
	        result.top = LapTrackRenderer.pToScaledCoord( c.latitude);
	        result.bottom = LapTrackRenderer.pToScaledCoord(c2.latitude);
		} else result.set(bounds);
	}
	
	/**
	 * p must be non-null because its bounds are read. The enlarged area is computed from bounds
	 * before the union, so the accuracy shape can grow the map only by that margin.
	 */
	public void setAccuracyPath(Path p) {
		accuracyPath = p;

        RectF tmp = new RectF ();
        computeVisibleArea (200.0, tmp);
        RectF intersector = new RectF();
        accuracyPath.computeBounds(intersector, true);
        bounds.union(intersector);

		// An empty enlarged area, from empty bounds, leaves the union unclipped.
		if (!tmp.isEmpty()) bounds.intersect(tmp);

        updateLongitudeCorrection();
	}
	
	/**
	 * All three paths must be non-null. The margin here is 150 * sqrt(2), which computeVisibleArea
	 * widens again to an enlargement of roughly 300.
	 */
	public void setAccelerationPath (Path g, Path y, Path r) {
		lateralGreenPath = g;
	    lateralYellowPath = y;
	    lateralRedPath = r;

        RectF tmp = new RectF ();
        computeVisibleArea (150 * Math.sqrt (2), tmp);

        RectF intersector = new RectF();
        lateralGreenPath.computeBounds(intersector, true);
        bounds.union (intersector);
        lateralYellowPath.computeBounds(intersector, true);
        bounds.union(intersector);
        lateralRedPath.computeBounds(intersector, true);
        bounds.union(intersector);

       if (!tmp.isEmpty()) bounds.intersect(tmp);

        updateLongitudeCorrection();
	}
	
	/**
	 * Only stores the lineal paths; bounds and longitudeCorrection stay as they are.
	 */
	public void setAccelerationPath(Path l1, Path l2) {
		linealPath = l1;
	    linealSecondaryPath = l2;
	}
	
	/**
	 * referencePath, the cursor and the matrix are kept; bounds becomes empty, which applyBounds
	 * turns into the identity matrix.
	 */
	public void clear() {

		annotations = null;
        trackPath = null;
        overlayPath = null;

        lateralGreenPath = null;
        lateralYellowPath = null;
        lateralRedPath = null;
        accuracyPath = null;
        linealPath = null;
        linealSecondaryPath = null;

        bounds = new RectF ();
	}

    public void hideCursor() {

        if (hasCursor) {
            hasCursor = false;

            invalidate();
        }
    }
    public void setCursor(float[] position, float bearing) {

        // Skips the invalidate when the cursor is already shown at the same raw position and
        // bearing. The comparison is against stored values that have already been converted to
        // scaled coordinates.
        if (hasCursor && position[0] == cursorPosition[0] && position[1] == cursorPosition[1] && bearing == cursorBearing)
            return;

        hasCursor = true;

        cursorPosition = new float[2];

        cursorPosition[0] = LapTrackRenderer.pToScaledCoord(position[0]);
        cursorPosition[1] = LapTrackRenderer.pToScaledCoord(position[1]);

        cursorBearing = bearing;

        invalidate();
    }

    /**
     * Fits the view to a rectangle around the cursor without touching the field bounds, and only
     * while a cursor is shown.
     */
    public void fitToCursor() {
        if (hasCursor) {
            GPSCoordinateType ct = new GPSCoordinateType(LapTrackRenderer.pFromScaledCoord(cursorPosition[1]), LapTrackRenderer.pFromScaledCoord(cursorPosition[0]));

            GPSCoordinateType ct2 = new GPSCoordinateType();
            GPSCoordinateType ct3 = new GPSCoordinateType();

            double distance = 2500;

            // ct is overwritten with the moved point, so the following steps start from there
            // rather than from the cursor.
            FixTypes.calcGPSCoord(ct, distance , 2700, ct);

            FixTypes.calcGPSCoord(ct, distance, 0, ct2);

            FixTypes.calcGPSCoord(ct2, 5000, 1800, ct3);
            FixTypes.calcGPSCoord(ct3, 5000, 900, ct3);

            // This local rectangle shadows the field: left and bottom come from ct2, top and right
            // from ct3, all converted back to scaled coordinates.
            RectF bounds = new RectF(
                    LapTrackRenderer.pToScaledCoord(ct2.longitude),
                    LapTrackRenderer.pToScaledCoord(ct3.latitude),
                    LapTrackRenderer.pToScaledCoord(ct3.longitude),
                    LapTrackRenderer.pToScaledCoord(ct2.latitude)
            );

            RectF targetArea = getContentRect();

            applyZoomToArea(targetArea, bounds);

            notifyZoomChanged();
        }
    }

    /**
     * Draws paths through a matrix either by transforming a scratch copy of each path or by
     * concatenating the matrix onto the canvas.
     */
    class CanvasTransformer {

        private Matrix matrix;
	    private Canvas canvas;
	    private boolean useMatrix;
	    private Path scrap;

        CanvasTransformer (Canvas canvas, Matrix m, boolean useMatrix) {
		    this.canvas = canvas;
		    this.useMatrix = useMatrix;
		    this.matrix = m;

            scrap = new Path ();
	    }

	    /**
	     * Only the canvas-concatenation mode needs save and concat; endTransform restores it in
	     * the same mode, so the two calls must be paired.
	     */
	    void beginTransform() {
	        if (!useMatrix) {
                canvas.save ();
                canvas.concat(matrix);
            }
	    }

        void endTransform() {
            if (!useMatrix) canvas.restore ();
        }

        /**
         * scrap is reused for every call, so each path drawn replaces the previous copy.
         */
        void drawPath (Path p, Paint pt) {
            if (useMatrix) {
                
                scrap.set (p);
                scrap.transform (this.matrix);

                canvas.drawPath (scrap, pt);
                
            } else {

                canvas.drawPath (p, pt);
            }
	    }
    }


}
