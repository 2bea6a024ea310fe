/*
 * Moving-map gadget: a lap track image is rendered once into a zoomed bitmap, which is then
 * shifted and rotated on each draw so the current GPS position sits at the centre, turned by the
 * negative heading. onGpsFix feeds position, heading and a speed-based zoom level into shared
 * fields. Any zoom or track/lap change drops the bitmap and resets mapMatrix, and drawContent
 * rebuilds both lazily through createZoomedBitmap. mapMatrix turns scaled longitude/latitude into
 * pixels of that bitmap and stays identity until a bitmap exists, which drawContent treats as
 * nothing to draw. The result is faded towards its edges, and a marker is drawn at the centre.
 */
package com.obrivik.laptimer.views.dashboard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

import java.util.Locale;

import unnamed.GpsTestConstants;
import unnamed.LapTrackRenderer;

public class DynamicMapDashboardItem extends DashboardItem {

    private float[] currentPoint = new float[2];
    private float[] lastPoint = new float[2];
    /**
     * Heading in tenths of a degree after Units.normalizeAngle; drawContent divides it by 10 for
     * the rotation.
     */
    private int lastDirection;
    private float zoomLevel;
    private float[] mapPosition = new float[2];
    private float[] halfSize = new float[2];
    private float[] offset = new float[2];
    private float[] insetOffset = new float[2];

    private Bitmap markerBitmap;
    private RectF markerBounds = new RectF();
    private Paint fadePaint;
    private Matrix rotationMatrix = new Matrix();

    private GPSCoordinateType coordinate;
    private Matrix mapMatrix;
    private Bitmap zoomedBitmap;
    private float[] zoomedSize;

    /**
     * These initializers run after the base constructor's onTrackLapChanged call, so they
     * overwrite whatever that call stored with 65535.
     */
    private int trackIndex = 65535;
    private int lastLapTime = 65535;
    private boolean centered;

    /**
     * Speed (gpsSpeed10 / 10) at the last zoom switch; the zoom is re-evaluated only when the
     * speed leaves a band of plus or minus 5 around it.
     */
    private int speedBucket;

    public DynamicMapDashboardItem(GPSLibraryMedia.ResolutionType aResolution, OverlayDetailsType detailsType, boolean _centered,
            DashboardGadget aGadget) {

        // Passes the map template as templateId, so Template and Square details show that static
        // image instead of a live map.
        super(aResolution, detailsType, R.drawable.dashboardmaptemplatefullhdvideo, aGadget);

        centered = _centered;
        mapMatrix = new Matrix();
        coordinate = new GPSCoordinateType();
        setZoom(1.4f);
        speedBucket = 0;

        // Decoded without options, so its pixel size follows device density; drawContent measures
        // it at 160 dpi.
        markerBitmap = BitmapFactory.decodeResource(aGadget.getContext().getResources(), R.drawable.greendot27);

        requestRedraw();
    }

    public DynamicMapDashboardItem(GPSLibraryMedia.ResolutionType aResolution, OverlayDetailsType detailsType, DashboardGadget aGadget) {

        this(aResolution, detailsType, false, aGadget);
    }

    /**
     * With trackIndex 65535 it compares against the current track, otherwise against that track's
     * lap time; a change in either value drops the zoomed map, and only then does it return true.
     */
    @Override
    public boolean onTrackLapChanged(int trackIndex, int lapIndex, int lapNumber) {

        boolean changed;
        int currentTrack = trackIndex == 65535 ? Globals.getLaps().getCurrentTrack() : Globals.getLaps()
                .getTrackLapTime(trackIndex);

        if (trackIndex == this.trackIndex && currentTrack == lastLapTime) {
            changed = false;
        } else {
            this.trackIndex = trackIndex;
            lastLapTime = currentTrack;
            changed = true;
        }

        if (changed) {
            invalidateZoomedMap();
        }

        return changed;
    }

    private void invalidateZoomedMap() {

        // mapMatrix is still null when this runs from the base constructor's onTrackLapChanged
        // call, before this class's fields are assigned.
        if (mapMatrix == null) {
            mapMatrix = new Matrix();
        } else {
            // Identity means no usable map to drawContent until createZoomedBitmap installs the
            // renderer's transformation.
            mapMatrix.reset();
        }

        if (zoomedBitmap != null) {
            zoomedBitmap.recycle();
            zoomedBitmap = null;
        }

        requestRedraw();

        if (Tracing.isClassEnabled(10)) {
            Tracing.TRACE(10, 4, "DynamicMapDashboardItem: invalidated zoomed map");
        }
    }

    /**
     * Recomputes zoomedSize from scaledBounds as it is now, e.g. 225x225 at zoom 1.4 gives
     * 315x315, then discards the old bitmap so the next draw renders at the new size.
     */
    private void setZoom(float newZoom) {

        zoomLevel = newZoom;

        if (zoomedSize != null) {
            zoomedSize[0] = scaledBounds.width() * zoomLevel;
            zoomedSize[1] = scaledBounds.height() * zoomLevel;
        } else {
            zoomedSize = new float[] { scaledBounds.width() * zoomLevel, scaledBounds.height() * zoomLevel};
        }

        if (Tracing.isClassEnabled(10)) {
            Tracing.TRACE(10, 4,
                    String.format(Locale.ENGLISH, "DynamicMapDashboardItem: zoom changed to %.1f", zoomLevel));
        }

        invalidateZoomedMap();
    }

    @Override
    public boolean onGpsFix(GPSFixType fix, boolean renderScaled) {

        // In cached snapshot mode the caller's fix object is overwritten with fixed test
        // coordinates before use.
        if (Defines.cachedSnapshotModel()) {
            fix.pos.latitude = GpsTestConstants.testLatitude;
            fix.pos.longitude = GpsTestConstants.testLongitude;
        }

        boolean changed = false;

        boolean posChanged = false;
        // Once a position is held, a new one is accepted only when it lands on a different rounded
        // pixel of the zoomed map, which avoids redraws for sub-pixel jitter; the first set
        // position is always taken.
        if (coordinate.isSet()) {

            // only take the new position when it moves on the zoomed map
            currentPoint[0] = LapTrackRenderer.pToScaledCoord(fix.pos.longitude);
            currentPoint[1] = LapTrackRenderer.pToScaledCoord(fix.pos.latitude);
            mapMatrix.mapPoints(currentPoint);

            lastPoint[0] = LapTrackRenderer.pToScaledCoord(coordinate.longitude);
            lastPoint[1] = LapTrackRenderer.pToScaledCoord(coordinate.latitude);
            mapMatrix.mapPoints(lastPoint);

            if (Math.round(currentPoint[0]) != Math.round(lastPoint[0]) || Math.round(currentPoint[1]) != Math.round(lastPoint[1])) {
                posChanged = true;
                coordinate.copyFrom(fix.pos);
            }
        } else {
            if (fix.pos.isSet()) {
                posChanged = true;
                coordinate.copyFrom(fix.pos);
            }
        }

        if (posChanged) {
            changed = true;
        }

        int directionChanged = Units.normalizeAngle(fix.direction10);
        if (lastDirection != directionChanged) {
            lastDirection = directionChanged;
            changed = true;
        }

        int gpsSpeed = fix.gpsSpeed10 / 10;
        float newZoom = zoomLevel;

        // Outside the band, speeds above 150 select zoom 1.4, below 90 select 3.0, and others 2.2.
        // E.g. with bucket 0 and zoom 1.4, speed 3 keeps 1.4, while speed 60 switches to 3.0 and
        // stores 60.
        if (!(gpsSpeed <= speedBucket + 5 && gpsSpeed >= speedBucket - 5)) {
            if (gpsSpeed > 150) {
                newZoom = 1.4f;
            } else if (gpsSpeed < 90) {
                newZoom = 3.0f;
            } else {
                newZoom = 2.2f;
            }
        }

        // speedBucket moves only when the zoom level changes; e.g. at bucket 100 and zoom 2.2,
        // speed 120 leaves the band but still maps to 2.2, so the bucket stays 100.
        if (zoomLevel != newZoom) {
            speedBucket = gpsSpeed;
            setZoom(newZoom);
            changed = true;
        }

        if (changed) {
            requestRedraw();
        }

        return changed;
    }

    @Override
    protected float[] measureContent() {
        cachedSize[0] = centered ? 400.0f : 225.0f;
        cachedSize[1] = !centered ? 225.0f : 400.0f;
        return cachedSize;
    }

    /**
     * Builds at most once per invalidation and only for a positive zoomedSize; otherwise it
     * returns the existing bitmap or null.
     */
    private Bitmap createZoomedBitmap() {

        if (zoomedBitmap == null && zoomedSize[0] > 0 && zoomedSize[1] > 0) {

            if (Tracing.isClassEnabled(10)) {
                Tracing.TRACE(10, 0, "call to DynamicMapDashboarditem::mapZoomedBitmap ()");
            }

            // Evaluated as (3 / scale) * zoomLevel; e.g. scale 1.0 and zoom 1.4 give 4.2, and
            // scale 2/3 and zoom 3.0 give 13.5.
            float localScale = 3.0f / scale * zoomLevel;

            LapTrackRenderer renderer = new LapTrackRenderer(trackIndex, lastLapTime);

            Bitmap trackImage = renderer.renderBitmap(zoomedSize[0], false, 0, 1.0f, localScale, true,
                    (Activity) gadget.getContext());

            if (trackImage != null) {

                if (Tracing.isClassEnabled(10)) {
                    Tracing.TRACE(10, 4,
                            "created new track image using MapGadget, sized " + trackImage.getWidth() + " x " + trackImage.getHeight());
                }

                // need to scale our track image to fit into our map
                // bitmap, preserving the aspect ratio:

                RectF r = new RectF(0, 0, zoomedSize[0], zoomedSize[1]);

                // Letterboxes the track: the wider ratio decides which axis gets centred padding.
                // E.g. a 400x200 track (aspect 2) in a 315x315 bitmap gets height 157.5 and 78.75
                // pixels of inset at top and bottom.
                float trackAspect = (float) trackImage.getWidth() / (float) trackImage.getHeight();
                float currentAspect = r.width() / r.height();

                // compute extents for insetting the track image:
                insetOffset[0] = insetOffset[1] = 0.0f;

                if (trackAspect > currentAspect) {
                    float newHeight = r.width() / trackAspect;
                    insetOffset[1] = (r.height() - newHeight) / 2.0f;
                } else {
                    float newWidth = r.height() * trackAspect;
                    insetOffset[0] = (r.width() - newWidth) / 2.0f;
                }

                r.inset(insetOffset[0], insetOffset[1]);

                try {

                    // create now our tracking bitmap of fixed size:
                    zoomedBitmap = Bitmap.createBitmap((int) zoomedSize[0], (int) zoomedSize[1], Bitmap.Config.ARGB_8888);

                    if (Tracing.isClassEnabled(10)) {
                        Tracing.TRACE(10, 4,
                                "mapZoomedBitmap sized " + zoomedBitmap.getWidth() + " x " + zoomedBitmap.getHeight() + " created...");
                    }

                    Canvas context = new Canvas(zoomedBitmap);

                    if (Tracing.isClassEnabled(10)) {
                        Tracing.TRACE(10, 4, "drawing track image into rect " + r
                                + " of mapZoomedBitmap");
                    }

                    context.drawBitmap(trackImage, null, r, bitmapPaint);

                    // onGpsFix and drawContent use this matrix to turn coordinates into pixels of
                    // the new bitmap.
                    mapMatrix = renderer.computeTransformation(zoomedSize, gadget.getContext());

                } catch (OutOfMemoryError e) {
                    if (Tracing.isClassEnabled(10)) {
                        Tracing.TRACE(10, 4, "failed to create a zoomed map sized with a width of "
                                + zoomedSize[0] + "(1), probably some memory shortage...");
                    }
                }

                // The track image has been copied into zoomedBitmap, so its memory is freed
                // whether or not the copy succeeded.
                trackImage.recycle();

            } else {
                if (Tracing.isClassEnabled(10)) {
                    Tracing.TRACE(10, 4, "failed to create a zoomed map sized with a width of "
                            + zoomedSize[0] + "(2), probably some memory shortage...");
                }
            }

            if (Tracing.isClassEnabled(10)) {
                Tracing.TRACE(10, 1, "DynamicMapDashboarditem::mapZoomedBitmap () returns");
            }
        }

        return zoomedBitmap;
    }

    @Override
    public void drawContent(Canvas context) {

        if (coordinate.isSet()) {

            Bitmap zoomBitmap = createZoomedBitmap();

            if (zoomBitmap != null && !mapMatrix.isIdentity()) {

                // update the latest map coordinates
                mapPosition[0] = LapTrackRenderer.pToScaledCoord(coordinate.longitude);
                mapPosition[1] = LapTrackRenderer.pToScaledCoord(coordinate.latitude);

                mapMatrix.mapPoints(mapPosition);

                halfSize[0] = scaledBounds.width() / 2.0f;
                halfSize[1] = scaledBounds.height() / 2.0f;

                // Offset that moves the current position to the middle of the item; halfSize comes
                // from scaledBounds, the unscaled content size.
                offset[0] = mapPosition[0] - halfSize[0];
                offset[1] = mapPosition[1] - halfSize[1];

                rotationMatrix.reset();
                // preRotate makes the rotation apply before the translation: the bitmap is turned
                // about the current position by the negative heading, e.g. 900 tenths gives -90
                // degrees, then shifted so that point lands at the centre.
                rotationMatrix.setTranslate(-offset[0], -offset[1]);
                rotationMatrix.preRotate(-lastDirection / 10.0f, mapPosition[0], mapPosition[1]);

                context.drawBitmap(zoomBitmap, rotationMatrix, bitmapPaint);

                // Built once and cached, so the gradient keeps the size of the first draw. DST_IN
                // multiplies the map's alpha by the gradient's, leaving it opaque out to 70% of
                // the radius and fading it to transparent at the edge; e.g. for 225x225 the radius
                // is 112.5 and fading starts at 78.75.
                if (fadePaint == null) {
                    int colors[] = { Color.argb(255, 255, 255, 255), Color.argb(255, 255, 255, 255), Color.argb(0, 255, 255, 255)};

                    float stops[] = { 0.0f, 0.7f, 1.0f};

                    RadialGradient radialGradient = new RadialGradient(scaledBounds.centerX(), scaledBounds.centerY(),
                            Math.min(scaledBounds.width(), scaledBounds.height()) / 2.0f, colors, stops, Shader.TileMode.CLAMP);

                    fadePaint = new Paint();
                    fadePaint.setShader(radialGradient);
                    fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                }

                context.drawRect(0, 0, scaledBounds.width(), scaledBounds.height(), fadePaint);

                // now draw our marker
                float width = markerBitmap.getScaledWidth(160);
                float height = markerBitmap.getScaledHeight(160);
                markerBounds.left = scaledBounds.width() / 2.0f - (width / 2.0f);
                markerBounds.top = scaledBounds.height() / 2.0f - (height / 2.0f);
                markerBounds.right = markerBounds.left + width;
                markerBounds.bottom = markerBounds.top + height;

                context.drawBitmap(markerBitmap, null, markerBounds, bitmapPaint);
            }
        }
    }
}
