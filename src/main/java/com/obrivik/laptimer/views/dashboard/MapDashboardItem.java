/*
 * Shows a square track map with a marker at the current GPS position. A track or lap change
 * selects what the LapTrackRenderer is built from. drawForeground renders that lap as a bitmap
 * fitted into the item and keeps the renderer's coordinate transform in mapMatrix and the
 * letterbox offset in mapOffset. onGpsFix and drawContent reuse both of these to turn latitude and
 * longitude into pixels. mapMatrix starts as the identity, so no marker appears before the first
 * foreground pass.
 */
package com.obrivik.laptimer.views.dashboard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.tripmaster.R;

import unnamed.GpsTestConstants;
import unnamed.LapTrackRenderer;

public class MapDashboardItem extends DashboardItem {

    private float[] fixScreenPos = new float[2];
    private float[] centerScreenPos = new float[2];
    private float[] markerScreenPos = new float[2];
    private RectF markerRect = new RectF();
    /**
     * onTrackLapChanged tests for 65535 and then resolves the lap value through getCurrentTrack
     * instead of a per-track lookup.
     */
    int trackIndex = 65535;
    int lapIndex = 65535;
    Matrix mapMatrix;
    GPSCoordinateType mapCenter;
    /**
     * Horizontal and vertical padding from letterboxing in drawForeground; drawContent adds it so
     * the marker lines up with the bitmap.
     */
    float[] mapOffset;
    Bitmap dotBitmap;

    boolean wideLayout;

    public MapDashboardItem(GPSLibraryMedia.ResolutionType type, DashboardItem.OverlayDetailsType overlayType,
                            boolean wideLayout, DashboardGadget gadget){
        super(type, overlayType, R.drawable.dashboardmaptemplatefullhdvideo, gadget);
        this.wideLayout = wideLayout;
        mapMatrix = new Matrix();
        mapCenter = new GPSCoordinateType();
        mapCenter.clear();
        mapOffset = new float[2];
        dotBitmap = BitmapFactory.decodeResource(gadget.getContext().getResources(), R.drawable.greendot27);
        requestRedraw();
    }

    public MapDashboardItem(GPSLibraryMedia.ResolutionType type, DashboardItem.OverlayDetailsType overlayType,
                            DashboardGadget g){
        this(type, overlayType, false, g);
    }

    @Override
    protected float[] measureContent() {
        cachedSize[0] = wideLayout ? 400 : 225;
        cachedSize[1] = wideLayout ? 400 : 225;
        return cachedSize;
    }

    /**
     * The incoming lap argument is discarded and replaced by a value from Globals: getCurrentTrack
     * when trackIndex is 65535, otherwise getTrackLapTime for that track. Layers are invalidated,
     * and true returned, only when the track or that looked-up value changed.
     */
    @Override
    public boolean onTrackLapChanged(int trackIndex, int lapIndexIGNORED, int lapTime){
        if(trackIndex == 65535) {
                lapIndexIGNORED = Globals.getLaps().getCurrentTrack();
        } else {
                lapIndexIGNORED = Globals.getLaps().getTrackLapTime(trackIndex);
        }
        boolean result = this.trackIndex != trackIndex || lapIndex != lapIndexIGNORED;
        this.trackIndex = trackIndex;
        lapIndex = lapIndexIGNORED;
        if(result) invalidateLayers();
        return result;
    }

    @Override
    public boolean onGpsFix(GPSFixType fix, boolean newSegment){
        // In cached snapshot mode the caller's fix is overwritten in place with the test position,
        // so the caller sees those coordinates too.
        if(Defines.cachedSnapshotModel()){
            fix.pos.latitude = GpsTestConstants.testLatitude;
            fix.pos.longitude = GpsTestConstants.testLongitude;
        }
        if(mapCenter.isSet()) {

            fixScreenPos[0] = LapTrackRenderer.pToScaledCoord(fix.pos.longitude);
            fixScreenPos[1] = LapTrackRenderer.pToScaledCoord(fix.pos.latitude);
            mapMatrix.mapPoints(fixScreenPos);

            centerScreenPos[0] = LapTrackRenderer.pToScaledCoord(mapCenter.longitude);
            centerScreenPos[1] = LapTrackRenderer.pToScaledCoord(mapCenter.latitude);
            mapMatrix.mapPoints(centerScreenPos);

            // The center moves only when the fix lands on a different whole pixel of the current
            // map. For example, screen x 100.2 against 100.4 rounds to the same pixel and nothing
            // is redrawn, while 100.6 rounds to 101 and triggers a redraw.
            if(Math.round(fixScreenPos[0]) != Math.round(centerScreenPos[0]) ||
                    Math.round(fixScreenPos[1]) != Math.round(centerScreenPos[1])){
                mapCenter.copyFrom(fix.pos);
                requestRedraw();
                return true;
            }
        } else if(fix.pos.isSet()){
            mapCenter.copyFrom(fix.pos);
            requestRedraw();
            return true;
        }
        return false;
    }

    @Override
    public void drawForeground(Canvas c){

        // In lap mode 1 on on-screen resolutions nothing is drawn and mapMatrix keeps its previous
        // value.
        if(!(Defines.lapMode == 1 && GPSLibraryMedia.isOnScreenType(resolution))) {

            // Clears the layer to transparent so the previous map does not show through; the tint
            // is added only when layout hints are on.
            c.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            if(Defines.cachedLayoutHints()) c.drawColor(overlayTint);

            LapTrackRenderer renderer = new LapTrackRenderer(trackIndex, lapIndex);

            //draw the map image
            RectF mapRect = new RectF(scaledBounds);
            mapRect.inset(6,6);

            float autoWidth = mapRect.width();
            Bitmap bm = renderer.renderBitmap(autoWidth, false, 0x00000000, 1.0f, 3.0f/scale, true, (Activity) gadget.getContext());
            if(bm != null){
                float bm_ratio = (float) bm.getWidth() / (float) bm.getHeight();
                float recBobunds_ratio = mapRect.width() / mapRect.height();

                //scale image by their boundaries, keep aspect ratio
                mapOffset[0] = 0;
                mapOffset[1] = 0;
                // Fits the bitmap while keeping its aspect ratio. For example, a 213x213 rect and
                // a 2:1 bitmap give a height of 213/2 = 106.5 and a vertical offset of (213 -
                // 106.5)/2 = 53.25 on each side.
                if (bm_ratio > recBobunds_ratio) {
                    autoWidth = mapRect.width() / bm_ratio;
                    mapOffset[1] = (mapRect.height() - autoWidth) / 2.0f;
                } else {
                    autoWidth = mapRect.height() * bm_ratio;
                    mapOffset[0] = (mapRect.width() - autoWidth) / 2.0f;
                }

                mapRect.inset(mapOffset[0], mapOffset[1]);

                c.drawBitmap(bm, null, mapRect, bitmapPaint);
            }

            // The transform is built for the fitted rect's size, so its output is relative to that
            // rect's top-left corner. When renderBitmap returns null, the rect is only the 6 px
            // inset one and mapOffset keeps its last values.
            mapMatrix = renderer.computeTransformation(new float[]{mapRect.width(), mapRect.height()}, gadget.getContext());
        }
    }

    @Override
    public void drawContent(Canvas c){
        // Skipped until a position is known and a foreground pass has produced a non-identity
        // transform.
        if(mapCenter.isSet() && !mapMatrix.isIdentity()){
            markerScreenPos[0] = LapTrackRenderer.pToScaledCoord(mapCenter.longitude);
            markerScreenPos[1] = LapTrackRenderer.pToScaledCoord(mapCenter.latitude);
            mapMatrix.mapPoints(markerScreenPos);

            // The marker is the dot bitmap scaled to 160 dpi density, whatever the device density.
            final float markerW = dotBitmap.getScaledWidth(160);
            final float markerH = dotBitmap.getScaledHeight(160);

            // Adds the 6 px inset and the letterbox offset to go from map-rect to item
            // coordinates, then subtracts half the marker size so the dot is centered on the
            // position.
            markerRect.left = 6 + mapOffset[0] + markerScreenPos[0] - markerW/2;
            markerRect.top = 6 + mapOffset[1] + markerScreenPos[1] - markerH/2;
            markerRect.right = markerRect.left + markerW;
            markerRect.bottom = markerRect.top + markerH;

            c.drawBitmap(dotBitmap, null, markerRect, bitmapPaint);
        }
    }

    @Override
    public boolean isSelectable(){
        return true;
    }
}
