/*
 * Draws an engine gauge from OBD data: a 270-degree RPM dial in the top-right corner with green
 * and red bands and a needle. Turbo vehicles also get a manifold-pressure needle and a boost icon.
 * Rows below show the RPM, a boost reading and a combined pedal/throttle bar. onTrackLapChanged
 * loads the vehicle's RPM limits and the inputs for the manifold-pressure calculation and picks
 * the turbo or plain background. onObdFix stores the latest readings. drawForeground paints the
 * dial parts that depend only on vehicle settings, and drawContent paints the needles, texts and
 * bar on each redraw.
 */
package com.obrivik.laptimer.views.dashboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

import unnamed.GeoFileUtils;

public class OBDDashboardItem extends DashboardItem {

    /**
     * Value from getMAP100FromOBDFix, capped at 220 in onObdFix; it positions the turbo needle.
     */
    int manifoldPressure;

    private float[] tmpPoint = new float[2];
    private Path arcPath = new Path();
    private RectF outerArc = new RectF();
    private RectF innerArc = new RectF();
    Path needlePath = new Path();
    /**
     * Scratch buffer for needle points, also reused in drawContent for text x positions.
     */
    float[] needlePoints = new float[2];

    RectF pedalBar = new RectF();
    RectF pedalFill = new RectF();

    Paint greenPaint;
    Paint redPaint;
    Paint tickPaint;
    Paint needlePaint;
    Paint rpmLabelPaint;
    Paint unitPaint;
    Paint valuePaint;

    int rpm = 0;
    int throttlePos = 0;
    int pedalPos = 0;
    int boostValue = 0;

    int vehicleId = 0;
    boolean turboEnabled = false;

    /**
     * Defaults stay until a vehicle is loaded; with all three equal, both colored bands have zero
     * sweep.
     */
    float limitRpm = 8000;
    float redlineRpm = 8000;
    float maxRpm = 8000;
    /**
     * Inputs passed to getMAP100FromOBDFix together with each fix.
     */
    short mapScale = 75;
    int displacement = 3600;



    /**
     * The bottom text row is the last 66 px of the item. For example, height 400 gives a row top
     * of 334 and, below, a pedal row top of 334 - 90 = 244.
     */
    private float getRowTop(){
        return scaledBounds.height() - 66;
    }

    /**
     * The pedal row is 66 px tall and sits 24 px above the bottom row.
     */
    private float getPedalRowTop(){
        return getRowTop() - 66 - 24;
    }

    public OBDDashboardItem(GPSLibraryMedia.ResolutionType type, DashboardItem.OverlayDetailsType overlayType,
                            DashboardGadget gadget){
        super(type, R.drawable.dashboardobdbackgroundfullhdvideo, overlayType, R.drawable.dashboardobdtemplatefullhdvideo, gadget);

        int color = gadget.getContext().getResources().getColor(R.color.ColorGreen);
        greenPaint = new Paint();
        greenPaint.setStyle(Paint.Style.FILL);
        greenPaint.setAntiAlias(true);
        // Alpha 204 of 255 makes the band and bar colors about 80 percent opaque.
        greenPaint.setColor(Color.argb(204, Color.red(color), Color.green(color), Color.blue(color)));

        color = gadget.getContext().getResources().getColor(R.color.ColorRed);
        redPaint = new Paint();
        redPaint.setStyle(Paint.Style.FILL);
        redPaint.setAntiAlias(true);
        redPaint.setColor(Color.argb(204, Color.red(color), Color.green(color), Color.blue(color)));

        tickPaint = new Paint();
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setAntiAlias(true);
        tickPaint.setColor(Color.WHITE);
        tickPaint.setStrokeWidth(3f);
        tickPaint.setStrokeCap(Paint.Cap.BUTT);

        needlePaint = new Paint();
        needlePaint.setStyle(Paint.Style.FILL);
        needlePaint.setAntiAlias(true);
        needlePaint.setColor(Color.WHITE);

        rpmLabelPaint = new Paint();
        rpmLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        rpmLabelPaint.setTextSize(33f);
        rpmLabelPaint.setStyle(Paint.Style.FILL);
        rpmLabelPaint.setColor(Color.WHITE);
        rpmLabelPaint.setAntiAlias(true);

        unitPaint = new Paint();
        unitPaint.setTypeface(Typeface.DEFAULT_BOLD);
        unitPaint.setTextSize(19.800001f);
        unitPaint.setStyle(Paint.Style.FILL);
        unitPaint.setColor(Color.WHITE);
        unitPaint.setAntiAlias(true);

        valuePaint = new Paint();
        valuePaint.setTypeface(Typeface.DEFAULT_BOLD);
        valuePaint.setTextSize(54f);
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setColor(Color.WHITE);
        valuePaint.setAntiAlias(true);
    }

    @Override
    public boolean onTrackLapChanged(int trackIndex, int vehicleId, int turnType){
        boolean result;
        boolean hasTurbo = Globals.getVehicles().wantsBoostGauge(vehicleId);
        result = vehicleId != this.vehicleId || hasTurbo != turboEnabled;
        // Nothing is reloaded when neither the vehicle nor its boost-gauge flag changed.
        if(!result) return false;

        this.vehicleId = vehicleId;
        turboEnabled = hasTurbo;

        Vehicles.VehicleType vehicleType = Globals.getVehicles().getVehicle(this.vehicleId);
        if(vehicleType != null){
            maxRpm = vehicleType.maxRPM();
            // A non-positive torque or power RPM falls back to maxRpm, which collapses the band
            // that depends on it.
            redlineRpm = vehicleType.maxTorqueRPM() > 0 ? vehicleType.maxTorqueRPM() : maxRpm;
            limitRpm = vehicleType.maxPowerRPM() > 0 ? vehicleType.maxPowerRPM() : maxRpm;
            mapScale = vehicleType.volumetricEfficiency100();
            displacement = vehicleType.displacement1000;

        } else { //defaults
            maxRpm = redlineRpm = limitRpm = 8000;
            mapScale = 75;
            displacement = 3600;
        }

        // Without a gadget the background swap is skipped, but the layers are still invalidated.
        if(gadget != null){
            if(turboEnabled){
                setResourceId(R.drawable.dashboardobdturbobackgroundfullhdvideo, gadget.getContext());
            } else {
                setResourceId(R.drawable.dashboardobdbackgroundfullhdvideo, gadget.getContext());
            }
        }

        invalidateLayers();

        return true;
    }

    @Override
    public boolean onObdFix(OBDFixType fix, int boostPressure, int pedalPos, boolean newSegment){
        short map100 = FixTypes.getMAP100FromOBDFix(fix, displacement, mapScale);
        if(map100 > 220){
            map100 = 220;
        }

        // Unchanged readings skip the redraw. A zero boost reading never matches a non-zero stored
        // value, so such fixes still redraw.
        if(this.rpm == fix.rpm1 && this.throttlePos == fix.throttlePos100 && this.pedalPos == pedalPos
                && this.boostValue == boostPressure && this.manifoldPressure == map100){
            return false;
        }

        this.rpm = fix.rpm1;
        this.throttlePos = fix.throttlePos100;
        this.pedalPos = pedalPos;
        // a zero boost reading keeps the last shown value
        if(boostPressure != 0){
            this.boostValue = boostPressure;
        }
        this.manifoldPressure = map100;

        requestRedraw();
        return true;
    }

    /**
     * Linear in the pressure value. Map 0 gives 5π/4 rad (225°), and the 220 cap gives about 3.927
     * + 1.571 = 5.498 rad (315°).
     */
    private float mapToAngle(float map){
        return (float)(map * 0.007139983303613166 + Math.PI + Math.PI/4);
    }

    /**
     * Spreads 0..maxRpm over 270° starting at 3π/4. With maxRpm 8000, 0 rpm is 135°, 4000 is 270°
     * and 8000 is 405°.
     */
    private float rpmToAngle(float rpm){
        return (float)((rpm / maxRpm * 3.0 / 2.0 * Math.PI) + 3*Math.PI / 4);
    }

    /**
     * Centers the icon bitmap on a point 70.4 px from the dial center. The y value is negated
     * before offsetting, the same way the turbo needle is placed in drawContent.
     */
    private void drawIcon(float angle, int resourceId, Canvas c){
        GeoFileUtils.polarToXY(angle, 70.4f, tmpPoint);
        tmpPoint[0] += scaledBounds.width() - 112.5f;
        tmpPoint[1] = -tmpPoint[1] + 112.5f;

        RectF destRect = new RectF();
        Bitmap bitmap = loadBitmap(resourceId, gadget.getContext());
        float[] size = getBitmapSize(bitmap);
        destRect.right = size[0];
        destRect.bottom = size[1];
        destRect.offsetTo(tmpPoint[0] - destRect.width()/2, tmpPoint[1] - destRect.height()/2);

        c.drawBitmap(bitmap, null, destRect, bitmapPaint);
    }

    @Override
    public void drawForeground(Canvas c){

        // Dial center sits 112.5 px in from the right edge and the top edge.
        final float centerX = scaledBounds.width() - 112.5f;
        final float centerY = 112.5f;

        // Bands run between radius 90 (outer) and 30 (inner).
        outerArc.left = centerX - 90;
        outerArc.right = centerX + 90;
        outerArc.top = centerY - 90;
        outerArc.bottom = centerY + 90;

        innerArc.left = centerX - 30;
        innerArc.right = centerX + 30;
        innerArc.top = centerY - 30;
        innerArc.bottom = centerY + 30;

        // Green band from redlineRpm to limitRpm. With maxRpm 8000, redline 6000 and limit 7000,
        // it runs from 337.5° to 371.25° with a sweep of 33.75°.
        float startAngle = (float) Units.radiansToDegrees(rpmToAngle(redlineRpm));
        float endAngle = (float) Units.radiansToDegrees(rpmToAngle(limitRpm));
        float sweepAngle = endAngle - startAngle;
        if(sweepAngle < 0){
            sweepAngle += 360;
        }
        // The outer arc runs forward, then the inner arc returns backward, so close() produces an
        // annular sector. Normalizing keeps the outer sweep non-negative and the inner sweep
        // non-positive.
        arcPath.reset();
        arcPath.arcTo(outerArc, startAngle, sweepAngle);
        sweepAngle = startAngle - endAngle;
        if(sweepAngle > 0){
            sweepAngle-=360;
        }
        arcPath.arcTo(innerArc, endAngle, sweepAngle);
        arcPath.close();
        c.drawPath(arcPath, greenPaint);

        // Red band from limitRpm up to maxRpm, built the same way.
        startAngle = endAngle;
        endAngle = (float) Units.radiansToDegrees(rpmToAngle(maxRpm));
        sweepAngle = endAngle - startAngle;
        if(sweepAngle < 0){
            sweepAngle += 360;
        }
        arcPath.reset();
        arcPath.arcTo(outerArc, startAngle, sweepAngle);
        sweepAngle = startAngle - endAngle;
        if(sweepAngle > 0){
            sweepAngle-=360;
        }
        arcPath.arcTo(innerArc, endAngle, sweepAngle);
        arcPath.close();
        c.drawPath(arcPath, redPaint);

        float[] outerPoint = new float[2];
        float[] innerPoint = new float[2];
        // One tick per 1000 rpm, inclusive of both ends; maxRpm 8000 gives 9 ticks between radius
        // 97.5 and 112.5.
        for(float rpmVal = 0; rpmVal <= maxRpm; rpmVal += 1000){
            // The same π/2 - angle conversion as the RPM needle in drawContent, so the ticks and
            // the needle share one scale.
            float angle = (float) (Math.PI/2 - rpmToAngle(rpmVal));

            GeoFileUtils.polarToXY(angle, 97.5, outerPoint);
            outerPoint[0] += centerX;
            outerPoint[1] += centerY;

            GeoFileUtils.polarToXY(angle, 112.5, innerPoint);
            innerPoint[0] += centerX;
            innerPoint[1] += centerY;

            c.drawLine(outerPoint[0], outerPoint[1], innerPoint[0], innerPoint[1], tickPaint);
        }

        c.drawCircle(centerX, centerY, 9f, needlePaint);

        // The boost icon sits at the angle for a pressure value of 40.
        if(turboEnabled){
            float angle = mapToAngle(40);
            drawIcon(angle, R.drawable.dashboardboost, c);
        }
    }

    @Override
    public void drawContent(Canvas c){
        final float centerX = scaledBounds.width() - 112.5f;
        final float centerY = 112.5f;

        // The needle tip lies at radius 105 along the RPM angle.
        float angle = (float) (Math.PI / 2 - rpmToAngle(rpm));
        GeoFileUtils.polarToXY(angle, 105, needlePoints);
        //translate to center of gauge
        needlePoints[0] += centerX;
        needlePoints[1] += centerY;

        needlePath.reset();
        needlePath.moveTo(needlePoints[0], needlePoints[1]);
        // The two base points are 9 px from the center, about 86° to each side of the tip
        // direction, so the needle is a slim triangle based on the 9 px hub.
        float needleHalfAngle = (float) Units.degreesToRadians(85.9039535522461);
        GeoFileUtils.polarToXY(angle - needleHalfAngle, 9, needlePoints);
        needlePoints[0] += centerX;
        needlePoints[1] += centerY;
        needlePath.lineTo(needlePoints[0], needlePoints[1]);
        GeoFileUtils.polarToXY(angle + needleHalfAngle, 9, needlePoints);
        needlePoints[0] += centerX;
        needlePoints[1] += centerY;
        needlePath.lineTo(needlePoints[0], needlePoints[1]);
        needlePath.close();
        c.drawPath(needlePath, needlePaint);

        if(turboEnabled){
            float start, end;
            // The clip is the sector from 135° to 225° between the outer and inner band radii, so
            // the turbo needle shows only inside it.
            start = (float) Units.radiansToDegrees( Math.PI * 3f / 4f);
            end = (float) Units.radiansToDegrees( Math.PI * 5f / 4f);
            c.save();
            try {
                needlePath.reset();
                float sweep = end - start;
                needlePath.arcTo(outerArc, start, sweep);
                needlePath.arcTo(innerArc, end, -sweep);
                needlePath.close();

                c.clipPath(needlePath);
            } catch (UnsupportedOperationException e){
                e.printStackTrace();
            }

            // Unlike the RPM needle, this uses the angle directly and negates y around the center.
            angle = mapToAngle(manifoldPressure);
            GeoFileUtils.polarToXY(angle, 80, needlePoints);
            needlePoints[0] += centerX;
            needlePoints[1] = - needlePoints[1] + centerY;

            needlePath.reset();
            needlePath.moveTo(needlePoints[0], needlePoints[1]);
            GeoFileUtils.polarToXY(angle - needleHalfAngle, 9, needlePoints);
            needlePoints[0] += centerX;
            needlePoints[1] = - needlePoints[1] + centerY;
            needlePath.lineTo(needlePoints[0], needlePoints[1]);
            GeoFileUtils.polarToXY(angle + needleHalfAngle, 9, needlePoints);
            needlePoints[0] += centerX;
            needlePoints[1] = - needlePoints[1] + centerY;
            needlePath.lineTo(needlePoints[0], needlePoints[1]);
            needlePath.close();

            c.drawPath(needlePath, needlePaint);
            // Drops the clip before the text rows are drawn.
            c.restore();
        }

        String sVal, sLbl;
        // Centers the baseline in the 66 px bottom row, the same way as in MinMaxDashboardItem.
        float textY = getRowTop() + (66 + valuePaint.getFontMetrics().ascent - valuePaint.getFontMetrics().descent) / 2 - valuePaint.getFontMetrics().ascent;
        sLbl = StringUtils.LOCSTR(R.string.ls_rpm);
        needlePoints[0] = StringUtils.measureTextWidth(sLbl, rpmLabelPaint.getTypeface(), rpmLabelPaint.getTextSize());
        // The label is right-aligned 12 px before x 249, and the value is right-aligned 12 px
        // before the label. For example, widths of 60 and 100 put the label at 177 and the value
        // at 65.
        needlePoints[0] = 249 - needlePoints[0] - 12;
        c.drawText(sLbl, needlePoints[0], textY, rpmLabelPaint);
        sVal = String.valueOf(rpm);
        float diff = needlePoints[0] - StringUtils.measureTextWidth(sVal, valuePaint.getTypeface(), valuePaint.getTextSize()) - 12;
        c.drawText(sVal, diff, textY, valuePaint);

        // The boost reading is drawn only when positive, centered horizontally under the dial.
        if(boostValue > 0){
            needlePoints[0] = scaledBounds.width() - 112.5f;
            sVal = String.valueOf(boostValue);
            diff = StringUtils.measureTextWidth(sVal, valuePaint.getTypeface(), valuePaint.getTextSize());
            c.drawText(sVal, needlePoints[0] - diff / 2, textY, valuePaint);

            sLbl = StringUtils.LOCSTR(StringUtils.ordinalSuffix(boostValue));
            diff = StringUtils.measureTextWidth(sLbl, unitPaint.getTypeface(), unitPaint.getTextSize());
            // The suffix baseline sits where the value text's ascent ends, less the suffix's
            // descent, so it is stacked directly above the number.
            c.drawText(sLbl, needlePoints[0] - diff / 2, textY + valuePaint.getFontMetrics().ascent - unitPaint.getFontMetrics().descent, unitPaint);
        }

        c.save();
        pedalBar.set(0, getPedalRowTop(), 249, getPedalRowTop() + 66);
        clipRoundedRect(c, pedalBar);

        // Both fills share one range of at least 100, so they never overflow the bar. For example,
        // pedal 70 and throttle 50 give range 120 and widths of 145.25 and 103.75, which fill the
        // 249 px bar.
        float pedalRange = Math.max(100, pedalPos + throttlePos);
        pedalFill.set(pedalBar);
        pedalFill.right = pedalFill.left + ((float)pedalPos * pedalBar.width() / pedalRange);
        c.drawRect(pedalFill, redPaint);
        // The throttle fill starts where the pedal fill ends.
        pedalFill.left = pedalFill.right;
        pedalFill.right += ((float)throttlePos * pedalBar.width() / pedalRange);
        c.drawRect(pedalFill, greenPaint);
        c.restore();

        sLbl = StringUtils.LOCSTR(R.string.ls_Pedals);
        textY = getPedalRowTop() + (66 + valuePaint.getFontMetrics().ascent - valuePaint.getFontMetrics().descent) / 2 - valuePaint.getFontMetrics().ascent;
        needlePoints[0] = 249f / 2f;
        diff = StringUtils.measureTextWidth(sLbl, valuePaint.getTypeface(), valuePaint.getTextSize());
        c.drawText(sLbl, needlePoints[0] - diff / 2, textY, valuePaint);
    }
}
