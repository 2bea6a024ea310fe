package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

import unnamed.CountdownTimer;
import unnamed.GeoFileUtils;
import unnamed.ThemeHelper;

/**
 * Draws a needle turned to the current bearing and eases it toward new bearings over successive
 * redraws.
 */
public class CompassGadget extends TrueOrMagneticGadget {

    /**
     * Stays true until a real bearing arrives; while it is set the needle is drawn at half
     * opacity.
     */
    boolean noData;

    private CountdownTimer refreshTimer;

    /**
     * Bearings are held in tenths of a degree and stored negated for drawing; target is where the
     * needle heads, display is where it is drawn now.
     */
    out_int targetBearing;
    out_int displayBearing;
    out_int bearingOffset;

    public CompassGadget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Set the background
        setBackgroundValue(Background.NoBackground);

        this.refreshTimer = null;
        this.noData = true;

        this.targetBearing = new out_int();
        this.displayBearing = new out_int();
        this.bearingOffset = new out_int();
    }

    @Override
    protected void onSettled() {
        // Mark the compass as having no data
        noData = true;
        super.onSettled();
    }

    public CompassGadget setBearingState(int degrees, boolean unsupported, boolean inertia) {
        boolean dataUpdated = false;
        boolean oldNoData = noData;
        this.unsupported = unsupported;

        // -32768 marks an unknown heading; any other value counts as data.
        noData = degrees == -32768;

        // Check if we updated the supported/nodata state
        if ((noData && !oldNoData) || (!noData && oldNoData)) {
            dataUpdated = true;
        }

        // Check whether to animate the compass movement
        if (!noData) {
            // The heading is kept negated for drawing
            int newHeading = -degrees;
            int currentHeading = displayBearing.value;

            // With inertia only the target moves here, and onDraw steps the displayed heading
            // toward it.
            if (inertia) {
                // If the data state changed, then we want to
                // invalidate the view to redraw it
                if (dataUpdated) {
                    dataUpdated = true;
                }
                else {
                    // Check to see if the display needs repainting
                    dataUpdated = Units.updateHeadingWithDelta(targetBearing, newHeading, currentHeading, bearingOffset);
                }
            }
            else {
                // Check to see if the new heading has changed at all, and if
                // so, directly set the animation variables to the new heading.
                if (newHeading != currentHeading) {
                    // Without inertia, target and display jump together, so the needle snaps with
                    // no animation.
                    targetBearing.value = newHeading;
                    displayBearing.value = newHeading;
                    bearingOffset.value = 0;
                    dataUpdated = true;
                }
            }
        }

        if (dataUpdated) {
            invalidateView();
        }

        return this;
    }

    public CompassGadget setBearingOrAlt(int degreesMag, int degreesTrue, boolean inertia) {
        if (isMagneticSupported()) {
            setBearingState(!isUseTrueDirection() ? degreesTrue : degreesMag, false, inertia);
        }
        else {
            // Without magnetic support the bearing is passed on marked as unsupported.
            setBearingState(degreesMag, true, inertia);
        }

        return this;
    }

    public CompassGadget setBearingSimple(int degreesTrue, boolean inertia) {
        return setBearingState(degreesTrue, true, inertia);
    }


    /**
     * Draws the needle as a bar through (ox, oy) with a drop shadow: the tip half gets the light
     * fill and the tail half the dark fill. r is half the bar's length.
     */
    protected void drawNeedle(Canvas canvas, double r, int ox, int oy, double headingLength, double headingAzimuth) {
        float[] xy = new float[2];
        int x, y, mx, my;
        int aa, bb, tailx, taily, tipx, tipy, lx, ly, rx, ry;
        int tipLx, tipLy, tipRx, tipRy;
        int shadowOffset;

        headingAzimuth = Units.wrapRadians(headingAzimuth);

        GeoFileUtils.polarToXY(headingAzimuth, r, xy);
        x = Math.round(xy[0]);
        y = Math.round(xy[1]);

        // Tip and tail of the needle's center line
        tailx = ox - x;
        taily = oy + y;
        tipx = ox + x;
        tipy = oy - y;

        // The perpendicular offset of a quarter of headingLength on each side gives the bar its
        // width.
        GeoFileUtils.polarToXY(headingAzimuth + Math.PI/2, headingLength/4, xy);
        x = Math.round(xy[0]);
        y = Math.round(xy[1]);
        aa = ox + x;
        bb = oy - y;
        mx = ox - x;
        my = oy + y;

        lx = tailx + x;
        ly = taily - y;
        rx = tailx - x;
        ry = taily + y;

        tipLx = tipx + x;
        tipLy = tipy - y;
        tipRx = tipx - x;
        tipRy = tipy + y;

        Path p = new Path();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getContext().getResources().getColor(R.color.ShadowColor));

        // Draw the shadow
        p.reset();
        shadowOffset = (int) getContext().getResources().getDimension(R.dimen.ShadowOffset);
        p.moveTo(rx + shadowOffset, ry + shadowOffset);
        p.lineTo(tipRx + shadowOffset, tipRy + shadowOffset);
        p.lineTo(tipLx + shadowOffset, tipLy + shadowOffset);
        p.lineTo(lx + shadowOffset, ly + shadowOffset);
        canvas.drawPath(p, paint);

        // Fill
        int fillLt = ThemeHelper.getThemeColor(11, getContext());
        int fillDk = ThemeHelper.getThemeColor(13, getContext());

        // If there is no information, then we want to dim the compass.
        if (noData) {
            // Set the alpha to 50%
            fillLt = Color.argb(127, Color.red(fillLt), Color.green(fillLt), Color.blue(fillLt));
            fillDk = Color.argb(127, Color.red(fillDk), Color.green(fillDk), Color.blue(fillDk));
        }

        paint.setColor(fillLt);
        p.reset();
        p.moveTo(mx, my);
        p.lineTo(tipRx, tipRy);
        p.lineTo(tipLx, tipLy);
        p.lineTo(aa, bb);
        canvas.drawPath(p, paint);

        paint.setColor(fillDk);
        p.reset();
        p.moveTo(mx, my);
        p.lineTo(rx, ry);
        p.lineTo(lx, ly);
        p.lineTo(aa, bb);
        canvas.drawPath(p, paint);
    }

    private void invalidateView() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Animate the compass heading, and schedule a timer to update the compass on the next tick
        if (Units.smoothHeading(displayBearing, targetBearing.value, bearingOffset)) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
        else if (refreshTimer == null) {
            // Schedule a timer tick to continue animating the compass
            refreshTimer = new CountdownTimer(100L, null, true) {
                @Override
                public void onTick(Object spannable) {
                    invalidateView();
                }
            };
        }

        Drawable d = ThemeHelper.getThemeDrawable(14, getContext());
        int iconSize = getIconSize();

        double directionDegrees;
        double directionRadians;

        // Subtract the space for the view icon from the available height
        int radius = Math.min(getWidth(), getHeight() - iconSize);

        int left = (getWidth() - radius) / 2;
        // The dial is pushed to the bottom, leaving the icon space above it.
        int top = getHeight() - radius;

        Rect bounds = new Rect(left, top, left + radius, top + radius);

        int cx = bounds.left + radius / 2;
        int cy = bounds.top + radius / 2;

        // Draw the background
        if (d != null) {
            d.setBounds(bounds);
            d.draw(canvas);
        }

        // Draw a red marker at the top
        int markerHeight = radius / 12;
        int markerWidth = markerHeight / 2 / 2;
        left = cx - markerWidth;
        bounds.left = left;
        bounds.top = top;
        bounds.right = left + markerWidth;
        bounds.bottom = top + markerHeight;

        //deg to rad
        directionDegrees = (displayBearing.value + 5) / 10.0;
        directionRadians = Units.degreesToRadians(directionDegrees);

        paint.setColor(Color.argb(0xFF, 0xFF, 0x7F, 0x7F));
        canvas.drawRect(bounds, paint);

        bounds.left += markerWidth;
        bounds.right += markerWidth;

        paint.setColor(Color.argb(0xFF, 0xFF, 0x00, 0x00));
        canvas.drawRect(bounds, paint);

        // Draw single needle
        drawNeedle(canvas, 0.85F * radius * 0.5, cx, cy, 0.5 * (radius * 0.2F), directionRadians);
    }
}
