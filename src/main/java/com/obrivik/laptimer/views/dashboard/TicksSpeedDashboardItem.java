/*
 * Draws a two-box dashboard gadget, 249 by 156 units, with a lap time in the upper box and the
 * current speed and its unit in the lower box. The time, GPS and OBD callbacks store the newest
 * value in timeValue or speed10 and return true only when it changed; the speed paths also request
 * a redraw. drawForeground paints the box backgrounds, drawContent draws the speed text, and
 * drawLayered draws the lap time on top at the item's offset and scale. The visible flag decides
 * whether the upper box and its time are drawn at all.
 */
package com.obrivik.laptimer.views.dashboard;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

public class TicksSpeedDashboardItem extends DashboardItem {
    private RectF clipRect = new RectF();
    long timeValue = 2147483648L;
    /**
     * Speed in tenths as carried by the fix types. The GPS and OBD paths share it, so whichever
     * passes its filter last sets the shown value.
     */
    int speed10 = 0;
    Paint unitPaint;
    Paint valuePaint;

    public TicksSpeedDashboardItem(GPSLibraryMedia.ResolutionType resolution,
                                   OverlayDetailsType overlayDetails,
                                   DashboardGadget gadget) {
        super(resolution, overlayDetails, R.drawable.dashboardticksspeedtemplatefullhdvideo, gadget);

        unitPaint = new Paint();
        unitPaint.setTypeface(Typeface.DEFAULT_BOLD);
        unitPaint.setTextSize(33);
        unitPaint.setStyle(Paint.Style.FILL);
        unitPaint.setColor(Color.WHITE);
        unitPaint.setAntiAlias(true);
        valuePaint = new Paint();
        valuePaint.setTypeface(Typeface.DEFAULT_BOLD);
        valuePaint.setTextSize(54);
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setColor(Color.WHITE);
        valuePaint.setAntiAlias(true);

        requestRedraw();
    }

    //------------------------------------------------------------------------

    @Override
    public boolean onTimeUpdate(long refTime, long lastlap) {
        // Invalid or negative times collapse to 0, so repeated invalid updates compare equal and
        // report no change.
        if (Timer.isInvalidTime(refTime) || refTime < 0) {
            refTime = 0;
        }
        if (timeValue != refTime) {
            timeValue = refTime;
            return true;
        }
        return false;
    }

    @Override
    public boolean onGpsFix(GPSFixType gpsFix, boolean valid) {
        // GPS speed is taken only when the fix is not valid or reads 2550 or more, and only if it
        // differs from the stored value.
        if ((!valid || gpsFix.gpsSpeed10 >= 2550) && (gpsFix.gpsSpeed10 != speed10)) {
            speed10 = gpsFix.gpsSpeed10;
            requestRedraw();
            return true;
        }
        return false;
    }

    @Override
    public boolean onObdFix(OBDFixType fix, int pid, int n, boolean valid) {
        // (x + 5) / 10 rounds the local-unit values at tenth scale, e.g. 1234 gives 123 and 1236
        // gives 124, so OBD changes that keep the rounded value cause no redraw. A reading of 2550
        // is accepted only while the stored speed is below 2550.
        if (valid && (fix.obdSpeed10 != 2550 || speed10 < 2550) &&
                ((Units.localSpeedFromSpeed(fix.obdSpeed10) + 5) / 10 != (Units.localSpeedFromSpeed(speed10) + 5) / 10)) {
            speed10 = fix.obdSpeed10;
            requestRedraw();
            return true;
        }
        return false;
    }


    @Override
    public boolean onVisibilityChanged(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            // Visibility affects both the upper background box and the layered time text, so the
            // layers are invalidated, not just the content.
            invalidateLayers();
            return true;
        }
        return false;
    }

    @Override
    protected float[] measureContent() {
        // The upper box spans y 0 to 66 and the lower box y 90 to 156, both 249 wide, leaving a
        // 24-unit gap.
        cachedSize[0] = 249;
        cachedSize[1] = 156;
        return cachedSize;
    }

    @Override
    public void drawForeground(Canvas canvas) {
        // Clearing first makes the upper box vanish when visibility is switched off.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        clipRect.set(0, 90, 249, 156);
        drawRoundedRect(canvas, clipRect, backgroundPaint);

        if (visible) {
            clipRect.set(0, 0, 249, 66);
            drawRoundedRect(canvas, clipRect, backgroundPaint);
        }
    }

    @Override
    public void drawContent(Canvas canvas) {
        final String unitString = StringUtils.LOCSTR(Units.SpeedUnitStr());
        final String speedString = StringUtils.speedString(speed10, false, true);
        //Figure out the widths of the strings relative to the actual font metrics
        final float unitWidth = StringUtils.measureTextWidth(unitString, this.unitPaint.getTypeface(), unitPaint.getTextSize());
        final float valueWidth = StringUtils.measureTextWidth(speedString, this.valuePaint.getTypeface(), valuePaint.getTextSize());
        // The unit is right-aligned with a 12-unit margin and the value sits 12 units to its left,
        // so a wider value grows leftwards.
        final float xUnit = 249 - unitWidth - 12;
        // Centres text of height (descent - ascent) in the 66-high lower box starting at y 90.
        // Ascent is negative, so subtracting it moves from the text top down to the baseline. Both
        // strings share this baseline, taken from valuePaint metrics.
        final float yUnit = (66 + valuePaint.getFontMetrics().ascent - valuePaint.getFontMetrics().descent) / 2.0f + 90 - valuePaint.getFontMetrics().ascent;
        canvas.drawText(unitString, xUnit, yUnit, unitPaint);
        canvas.drawText(speedString, xUnit - (valueWidth + 12), yUnit, valuePaint);
    }

    @Override
    public void drawLayered(Canvas canvas, float dx, float dy) {
        super.drawLayered(canvas, dx, dy);

        if (visible && Timer.isValidTime(timeValue)) {
            final String lapString = StringUtils.ticksString(timeValue, true);

            // save/restore keeps the translate and scale from affecting later drawing on the same
            // canvas.
            canvas.save();
            canvas.translate(dx, dy);
            canvas.scale(scale, scale);

            // Uses the same centring as the speed text, but across the full 249 width and
            // vertically within the upper box at y 0.
            float xLap = 0 + (249 - StringUtils.measureTextWidth(lapString, valuePaint.getTypeface(), valuePaint.getTextSize())) / 2.0f;
            float yLap = 0 + (66 + valuePaint.getFontMetrics().ascent - valuePaint.getFontMetrics().descent) / 2.0f - valuePaint.getFontMetrics().ascent;
            canvas.drawText(lapString, xLap, yLap, valuePaint);
            canvas.restore();

        }
    }

    @Override
    public boolean isSelectable() {
        return true;
    }
}
