/*
 * Draws a height-over-distance profile of the selected lap, with red upward triangles at height
 * maxima, green downward triangles at minima and a dot at the current position. drawForeground
 * walks the lap's records twice through Globals.getFixes(). The first pass builds a Path of
 * (distance10, height10) points from records with positioning 2 or 3 and maps it into scaledBounds
 * with the shared matrix. The second pass feeds a MinMaxEngine whose turning points are drawn
 * through the same matrix. drawContent reuses that matrix to place the current dot from
 * lastDistance10 and lastHeight10, which onTimeUpdate and onGpsFix keep up to date, so the dot
 * follows whatever mapping drawForeground last set.
 */
package com.obrivik.laptimer.views.dashboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.GPSRecordType;
import com.obrivik.gpslibrary.model.MinMaxEngine;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.tripmaster.R;

public class HeightDashboardItem extends DashboardItem {
    /**
     * Bitmap drawn centred on the mapped current position.
     */
    Bitmap currentDot;
    float[] position;
    RectF bitmapRect = new RectF();
    Path trianglePath = new Path();
    /**
     * Scratch array for matrix.mapPoints in drawIndicator, reused to avoid an allocation per
     * marker.
     */
    float[] mappedPoint = new float[2];
    /**
     * Maps record coordinates (distance10, height10) to canvas pixels; set in drawForeground and
     * read by drawContent, so the current dot uses the last computed lap mapping.
     */
    Matrix matrix;
    /**
     * Selects the 800 by 400 size instead of 400 by 225.
     */
    boolean mirrored;
    Paint linePaint;
    Paint minPaint;
    Paint maxPaint;
    int lastHeight10;
    long lastDistance10;
    /**
     * 0xFFFF means no lap, in which case the foreground is only cleared.
     */
    int lapIndex;

    public HeightDashboardItem(GPSLibraryMedia.ResolutionType resoution, OverlayDetailsType customization, DashboardGadget gadget) {
        this(resoution, customization, false, gadget);
    }

    @Override
    protected float[] measureContent() {
        // Fixed content size; the profile is later fitted into scaledBounds, not into these
        // numbers.
        cachedSize[0] = mirrored ? 800 : 400;
        cachedSize[1] = mirrored ? 400 : 225;
        return cachedSize;
    }

    public HeightDashboardItem(GPSLibraryMedia.ResolutionType resolution, OverlayDetailsType customization, boolean mirrored, DashboardGadget gadget) {
        super(resolution, customization, 0, gadget);
        // Starts at 0xFFFF so nothing is plotted until onTrackLapChanged sets a lap.
        lapIndex = 0xFFFF;

        this.mirrored = mirrored;
        matrix = new Matrix();

        lastHeight10 = 0;
        lastDistance10 = 0;
        position = new float[]{-1000, -1000};

        if (Defines.cachedSnapshotModel()) {
            testHeight10 = 0;
            testDistance10 = 0;
        }

        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(4.0f);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        // Minimum markers are filled green and maximum markers red, both taken from colour
        // resources.
        minPaint = new Paint();
        minPaint.setColor(gadget.getContext().getResources().getColor(R.color.ColorGreen));
        minPaint.setStyle(Paint.Style.FILL);
        minPaint.setStrokeJoin(Paint.Join.ROUND);
        minPaint.setAntiAlias(true);

        maxPaint = new Paint();
        maxPaint.setColor(gadget.getContext().getResources().getColor(R.color.ColorRed));
        maxPaint.setStyle(Paint.Style.FILL);
        maxPaint.setStrokeJoin(Paint.Join.ROUND);
        maxPaint.setAntiAlias(true);

        currentDot = BitmapFactory.decodeResource(gadget.getContext().getResources(), R.drawable.greendot27);
        requestRedraw();
    }

    @Override
    public boolean onTrackLapChanged(int lap, int vehicleIndex, int lapType) {
        // 0xFFFF asks for the current track's visualisation lap; with no current track it stays
        // 0xFFFF.
        if (lap == 0xFFFF) {
            int currentTrack = Globals.getLaps().getCurrentTrack();
            if (currentTrack != 0) {
                lap = Globals.getLaps().getLapIndexForVizualizationForTrack(currentTrack);
            }
        }

        boolean invalidate = false;
        // Only a real change invalidates layers, so the same lap twice doesn't replot.
        if ( lap != lapIndex ) {
            lapIndex = lap;
            invalidate = true;
        }

        if (invalidate)
            invalidateLayers();
        return invalidate;
    }

    @Override
    public boolean onGpsFix(GPSFixType gpsFix, boolean hasRecord) {
        int height10onfix = 0;
        height10onfix = gpsFix.height10;
        if (Defines.cachedSnapshotModel()) {
            height10onfix = testHeight10;
        }

        // Redraw is requested only on a changed height; the return value reports the change.
        if (lastHeight10 != height10onfix) {
            lastHeight10 = height10onfix;
            requestRedraw();
            return true;
        }
        return false;
    }

    long testDistance10 = 0;
    int testHeight10 = 0;
    @Override
    public boolean onTimeUpdate(long msSinceEpoch, long distanceFromStart10) {
        if (Defines.cachedSnapshotModel()) {
            // With cachedSnapshotModel() the value advances by 100 on every call, starting from
            // testDistance10 while lastDistance10 is still 0.
            distanceFromStart10 = (this.lastDistance10 == 0 ? testDistance10 : this.lastDistance10) + 100;
        }

        // An invalid msSinceEpoch leaves lastDistance10 unchanged and returns false.
        if (Timer.isValidTime(msSinceEpoch) && this.lastDistance10 != distanceFromStart10) {
            this.lastDistance10 = distanceFromStart10;
            return true;
        }
        return false;
    }

    /**
     * Maps the (dist10, height10) data point through matrix and draws a marker centred on it;
     * triangles are 20 px wide and 20 px tall.
     */
    private void drawIndicator(float height10, float dist10, IndicatorType indicatorType, Canvas canvas) {
        mappedPoint[0] = dist10;
        mappedPoint[1] = height10;
        matrix.mapPoints(mappedPoint);

        switch (indicatorType) {
            // Apex 10 px above the point and base 10 px below, so the triangle points up.
            case IndicatorMaximum:
                float[] tp1 = new float[2];
                tp1[0] = mappedPoint[0];
                tp1[1] = mappedPoint[1] - 10;
                float[] tp2 = new float[2];
                tp2[0] = mappedPoint[0] + 10;
                tp2[1] = mappedPoint[1] + 10;
                float[] tp3 = new float[2];
                tp3[0] = mappedPoint[0] - 10;
                tp3[1] = mappedPoint[1] + 10;

                trianglePath.reset();
                trianglePath.moveTo(tp3[0], tp3[1]);
                trianglePath.lineTo(tp1[0], tp1[1]);
                trianglePath.lineTo(tp2[0], tp2[1]);
                trianglePath.lineTo(tp3[0], tp3[1]);
                trianglePath.close();
                canvas.drawPath(trianglePath, maxPaint);
                break;

            // Base 10 px above and apex 10 px below, so the triangle points down.
            case IndicatorMinimum:
                tp1 = new float[2];
                tp1[0] = mappedPoint[0] - 10;
                tp1[1] = mappedPoint[1] - 10;
                tp2 = new float[2];
                tp2[0] = mappedPoint[0] + 10;
                tp2[1] = mappedPoint[1] - 10;
                tp3 = new float[2];
                tp3[0] = mappedPoint[0];
                tp3[1] = mappedPoint[1] + 10;

                trianglePath.reset();
                trianglePath.moveTo(tp1[0], tp1[1]);
                trianglePath.lineTo(tp2[0], tp2[1]);
                trianglePath.lineTo(tp3[0], tp3[1]);
                trianglePath.lineTo(tp1[0], tp1[1]);
                trianglePath.close();
                canvas.drawPath(trianglePath, minPaint);
                break;

            case IndicatorCurrentPos:
                // getScaledWidth and getScaledHeight with 160 give the bitmap size for a 160 dpi
                // target; the rect centres it on the point.
                float width = currentDot.getScaledWidth(160);
                float height = currentDot.getScaledHeight(160);

                bitmapRect.left = mappedPoint[0] - width / 2.0f;
                bitmapRect.top = mappedPoint[1] - height / 2.0f;
                bitmapRect.right = bitmapRect.left + width;
                bitmapRect.bottom = bitmapRect.top + height;

                canvas.drawBitmap(currentDot, null, bitmapRect, bitmapPaint);
                break;
        }
    }

    @Override
    public void drawForeground(Canvas canvas) {
        // In lap mode 1 on an on-screen resolution type the foreground is left untouched, without
        // even clearing it.
        boolean updates = !(Defines.lapMode == 1 && GPSLibraryMedia.isOnScreenType(resolution));
        if (!updates) {
            return;
        }

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (lapIndex != 0xFFFF) {
            GPSRecordType gpsRecord = new GPSRecordType();
            out_long cookie = new out_long();
            Boolean ok = Globals.getFixes().getFirstRecord(lapIndex, cookie, gpsRecord);

            Path path = new Path();

            // first makes the path start with moveTo; records without positioning 2 or 3 are
            // skipped, so the line joins straight across gaps.
            boolean first = true;
            float dist10 = 0;

            while (ok) {
                float height10 = 0;
                boolean hasFix = false;

                dist10 = gpsRecord.distanceFromStart10;

                if ((gpsRecord.gpsFix.positioning == 2) || (gpsRecord.gpsFix.positioning == 3)) {
                    hasFix = true;
                    height10 = gpsRecord.gpsFix.height10;
                }

                if (hasFix) {
                    if (first) {
                        path.moveTo(dist10, height10);
                        // With cachedSnapshotModel() the first plotted point seeds testHeight10,
                        // and testDistance10 from its distance.
                        if (Defines.cachedSnapshotModel()) {
                            this.testHeight10 = (int) height10;
                            this.testDistance10 = (long) dist10;
                        }
                        first = false;
                    }
                    else {
                        path.lineTo(dist10, height10);
                    }
                }

                ok = Globals.getFixes().getNextRecord(lapIndex, cookie, gpsRecord);
            }

            // Paths auf skalierte Koordinaten mappen
            // dist10 -> x-Koordinaten
            // height10 --> y-Koordinaten
            RectF rect = new RectF();
            path.computeBounds(rect, false);
            RectF drawingRect = new RectF(scaledBounds);
            drawingRect.inset(20, 12);


            // A single point, or a lap with no change in height or distance, gives zero width or
            // height; skipping it avoids a division by zero in the scale.
            if ((rect.isEmpty() == false) && (rect.height() > 0) && (rect.width() > 0)) {
                MinMaxEngine minmax = new MinMaxEngine(10);

                // Moves the bounds' top-left to the origin, scales to the inset rect with y
                // negated so higher ground goes up, then shifts 20 px right and to 12 px above
                // scaledBounds.bottom; e.g. 400x225 bounds and heights 1000 to 1500 give y scale
                // -201/500, so height 1500 lands at 213 - 201 = 12.
                matrix.reset();
                matrix.preTranslate(-rect.left, -rect.top);
                matrix.postScale(
                        drawingRect.width() / rect.width(),
                        (-drawingRect.height()) / rect.height());
                matrix.postTranslate(20, scaledBounds.bottom - 12);
                path.transform(matrix);
                canvas.drawPath(path, linePaint);

                // Second pass over the same records finds turning points and draws them over the
                // line.
                ok = Globals.getFixes().getFirstRecord(lapIndex, cookie, gpsRecord);
                GPSCoordinateType ds10 = new GPSCoordinateType();

                while (ok) {
                    if ((gpsRecord.gpsFix.positioning == 2) || (gpsRecord.gpsFix.positioning == 3)) {
                        // Distance travels in ds10.latitude so the marker's x comes back with the
                        // turning point.
                        ds10.latitude = (float) gpsRecord.distanceFromStart10;
                        int result = minmax.step(gpsRecord.gpsFix.height10, ds10, false);

                        switch (result) {
                            case 1:
                                int max10 = minmax.getLastMaxValue(null, ds10);
                                drawIndicator(max10, (float) ds10.latitude, IndicatorType.IndicatorMaximum, canvas);
                                break;

                            case 2:
                                int min10 = minmax.getLastMinValue(null, ds10);
                                drawIndicator(min10, (float) ds10.latitude, IndicatorType.IndicatorMinimum, canvas);
                                break;
                        }
                    }

                    ok = Globals.getFixes().getNextRecord(lapIndex, cookie, gpsRecord);
                }
            }
        }
    }

    /**
     * Draws only the current-position dot; the profile and markers stay in the foreground layer.
     */
    @Override
    public void drawContent(Canvas canvas) {
        // This is skipped while either value is still 0. lastDistance10 is passed as the x
        // coordinate through the same matrix.
        if ((lastDistance10 != 0) && (lastHeight10 != 0))
            drawIndicator(lastHeight10, lastDistance10, IndicatorType.IndicatorCurrentPos, canvas);
    }

    @Override
    public boolean isSelectable() {
        return true;
    }    

    /**
     * Marker kinds handled by the switch in drawIndicator.
     */
    enum IndicatorType {
        IndicatorMaximum,
        IndicatorMinimum,
        IndicatorCurrentPos,
    }
}
