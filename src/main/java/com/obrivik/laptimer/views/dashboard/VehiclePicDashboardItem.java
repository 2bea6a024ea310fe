/*
 * Slides a vehicle picture, with its name on a translucent band, across the left edge of the
 * dashboard. onTrackLapChanged picks the vehicle, or none, and loads its name and bitmap.
 * onTimeUpdate turns the time into a slide factor stored in initialScale, and measureContent and
 * drawContent size and offset the picture from that factor. While initialScale equals
 * emptyThreshold, the item measures 0 by 0 and draws nothing.
 */
package com.obrivik.laptimer.views.dashboard;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.Timer;

import unnamed.LapTimerMediaManager;

public class VehiclePicDashboardItem extends DashboardItem {
    float labelPadding = 15;
    float lineHeight = 39.600002f;
    int   fieldIndex = 2;
    /**
     * Fixed picture height; the width follows the image's aspect ratio.
     */
    float imageScale = 270;
    float rowSpacing = 10;

    float labelHeight = 40.5f;
    float labelTextSize = 33;
    float labelMargin = 10;
    long fadeStartTime = 500;
    long fadeEndTime = 550;
    private RectF imageRect = new RectF();
    private RectF labelRect = new RectF();

    /**
     * 65535 means no vehicle shown, and the name and image are then null.
     */
    int vehicleId = 65535;
    String vehicleName;
    Drawable vehicleImage;
    Paint labelPaint, labelBackgroundPaint;

    public VehiclePicDashboardItem(GPSLibraryMedia.ResolutionType resolution,
                                   OverlayDetailsType overlayDetails,
                                   DashboardGadget gadget){
        super(resolution, overlayDetails, 0, gadget);

        // Starts collapsed, so the item measures empty until onTimeUpdate sets a factor.
        this.initialScale = emptyThreshold;

        vehicleName = null;
        vehicleImage = null;

        labelPaint = new Paint();
        labelPaint.setTypeface(Typeface.DEFAULT);
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setAntiAlias(true);

        labelBackgroundPaint = new Paint();
        labelBackgroundPaint.setColor(Color.argb(128, 128, 128, 128));
        labelBackgroundPaint.setStyle(Paint.Style.FILL);

        requestRedraw();
    }

    //------------------------------------------------------------------------

    private float scaledImageWidth(){
        if (vehicleImage != null && vehicleImage.getIntrinsicHeight() > 0){
            // Width for the fixed 270 height keeping the image's proportions, e.g. a 400 by 300
            // picture gives 400/300 * 270 = 360. A missing image or zero height yields 0 and
            // avoids dividing by zero.
            return vehicleImage.getIntrinsicWidth() / (float) vehicleImage.getIntrinsicHeight()
                    * this.imageScale;
        }
        else{
            return 0.0f;
        }
    }

    private String lookupVehicleName(final int vehicle) {
        // Ids 0 and 65535 have no name and return null.
        final boolean validId = (vehicle != 0 && vehicle != 65535);
        return validId ? Globals.getVehicles().getVehicleName((short) vehicle) : null;
    }

    //------------------------------------------------------------------------


    @Override
    public boolean onTrackLapChanged(int track, int vehicle, int lap) {
        boolean liveMode = (resolution != GPSLibraryMedia.ResolutionType.ResolutionOnScreenLive || Defines.cachedSnapshotModel());
        // When this flag holds, even laps hide the picture by forcing the no-vehicle id, e.g. lap
        // 3 keeps the vehicle and lap 4 clears it.
        if ((lap & 0x01) == 0 && liveMode) vehicle = 65535;
        boolean changed = vehicle != this.vehicleId;
        if (changed) {
            this.vehicleId = vehicle;
            if (this.vehicleId == 65535) {
                this.vehicleName = null;
                this.vehicleImage = null;
            } else {
                this.vehicleName = lookupVehicleName(vehicle);
                this.vehicleImage = null;
                if (gadget != null) {
                    LapTimerMediaManager.getInstance(gadget.getContext());
                    // The bitmap is requested at its on-screen pixel height, imageScale times the
                    // item's scale. Without a gadget there is no context and the image stays null.
                    this.vehicleImage = LapTimerMediaManager.loadVehicleDrawable(vehicle, (int) (this.imageScale * this.scale), gadget.getContext());
                }
            }
        }
        if (changed) {
            requestRedraw();
        }
        return changed;
    }

    @Override
    public boolean onTimeUpdate(long refTime, long lastlap) {
        // slope = 1/(500 - 550) = -0.02 and offset = 550 * 0.02 = 11, so the line gives 1.0 at
        // time 500, 0.5 at 525 and would reach 0 at 550.
        float targetScale = defaultScale, slope = 1.0f / (fadeStartTime - fadeEndTime), offset = -1.0f * fadeEndTime * slope;
        // Invalid times and times before 500 keep defaultScale, times from 550 on use
        // emptyThreshold, and only the 500 to 550 window is interpolated.
        if (Timer.isValidTime(refTime)) {
            if (refTime < fadeEndTime) {
                if (refTime < fadeStartTime) {
                    targetScale = defaultScale;
                } else {
                    targetScale = slope * refTime + offset;
                }
            } else {
                targetScale = emptyThreshold;
            }
        }
        // This is an exact float comparison, so every distinct time in the fade window counts as a
        // change and redraws.
        boolean changed = initialScale != targetScale;
        if (changed) {
            initialScale = targetScale;
            requestRedraw();
        }
        return changed;
    }

    //------------------------------------------------------------------------

    @Override
    protected float[] measureContent() {
        if (initialScale == emptyThreshold) {
            cachedSize[0] = cachedSize[1] = 0;
        } else {
            cachedSize[0] = scaledImageWidth();
            cachedSize[1] = imageScale;
        }
        return cachedSize;
    }

    @Override
    public void drawContent(Canvas canvas) {
        if (this.vehicleImage != null) {
            imageRect.top = 0;
            imageRect.left = 0;
            imageRect.right = measureContent()[0];
            imageRect.bottom = measureContent()[1];
            final float w = imageRect.width();
            // Shifts the picture left by (1 - factor) of its width, e.g. with w 360 and factor 0.5
            // the left edge is -180, so half is cut off.
            imageRect.offsetTo(0 - w + (w * initialScale), 0);

            if (canvas != null) canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // Nothing is drawn at or below emptyThreshold, leaving the cleared canvas. The loaded
            // drawable must be a BitmapDrawable for the cast below. Names of one character get no
            // band.
            if (initialScale > emptyThreshold && initialScale != emptyThreshold) {
                //Draw the vehicle picture
                canvas.drawBitmap(((BitmapDrawable) vehicleImage).getBitmap(), null, imageRect, bitmapPaint);
                //No use in box if no label…
                if (vehicleName != null && vehicleName.length() > 1) {
                    // The band is at least as wide as the picture and widens for longer names.
                    float labelWidth = initialScale != emptyThreshold ? Math.max(w, StringUtils.measureTextWidth(vehicleName, labelPaint.getTypeface(), labelPaint.getTextSize())) : w;
                    // The band covers the bottom 40.5 units of the 270-high picture and starts at
                    // imageRect.left, so it slides with the picture.
                    labelRect.set(imageRect.left, imageScale - labelHeight, imageRect.left + labelWidth, imageScale);
                    canvas.drawRect(labelRect, labelBackgroundPaint);
                    float xt = labelRect.left + (labelRect.width() - StringUtils.measureTextWidth(vehicleName, labelPaint.getTypeface(), labelPaint.getTextSize())) / 2.0f;
                    // Subtracts the text height from the band height, halves it, then subtracts
                    // the negative ascent to reach the baseline.
                    float yt = labelRect.top + (labelRect.height() + labelPaint.getFontMetrics().ascent - labelPaint.getFontMetrics().descent) / 2.0f - labelPaint.getFontMetrics().ascent;
                    canvas.drawText(vehicleName, xt, yt, labelPaint);
                }
            }
        }
    }
}
