/*
 * Shows two rounded panels: the current height in the lower one and kilocalories in the upper one.
 * It also rebuilds the calorie history of Globals.getFixes() from the selected lap's recorded
 * heights. onTrackLapChanged picks the lap and invalidates the layers, onGpsFix stores the latest
 * height10 and onTimeUpdate the latest distance10. drawForeground resets the calorie history, then
 * adds the lap's first height, each turning point a MinMaxEngine finds and the last height.
 * drawContent then asks caloriesForDistance10 for the value at lastDistance10. With
 * Defines.cachedSnapshotModel() the fix and time inputs are replaced by the test fields.
 */
package com.obrivik.laptimer.views.dashboard;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.GPSRecordType;
import com.obrivik.gpslibrary.model.MinMaxEngine;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

public class HeightCaloriesDashboardItem extends DashboardItem {
    /**
     * Reused for both panel rectangles in drawForeground, so no RectF is allocated per draw.
     */
    private RectF rect;
    /**
     * Lap whose records feed the calorie history; 0xFFFF means no lap, and drawForeground then
     * only paints the panels.
     */
    int lapIndex;
    Paint labelPaint;
    Paint valuePaint;
    int height10;
    /**
     * Distance from start handed to caloriesForDistance10; it changes only on a valid time with a
     * different distance.
     */
    long lastDistance10;


    public HeightCaloriesDashboardItem(GPSLibraryMedia.ResolutionType resoution, OverlayDetailsType customization, DashboardGadget gadget) {
        super(resoution, customization, 0, gadget);
        rect = new RectF();
        // Starts at 0xFFFF so no lap is scanned until onTrackLapChanged supplies one.
        lapIndex = 0xFFFF;
        height10 = 0;
        lastDistance10 = 0;

        if (Defines.cachedSnapshotModel()) {
            testHeight10 = 0;
            testDistance10 = 0;
        }

        labelPaint = new Paint();
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setTextSize(33);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setAntiAlias(true);

        valuePaint = new Paint();
        valuePaint.setTypeface(Typeface.DEFAULT_BOLD);
        valuePaint.setTextSize(54);
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setColor(Color.WHITE);
        valuePaint.setAntiAlias(true);

        requestRedraw();
    }
    
    @Override
    protected float[] measureContent() {
        // Fixed 249 by 156 size, matching the two 66 px panels drawn at y 0 and y 90 with a 24 px
        // gap.
        cachedSize[0] = 249;
        cachedSize[1] = 156;
        return cachedSize;
    }    
    
    @Override
    public boolean onTrackLapChanged(int lap, int vehicleIndex, int lapType) {
        // 0xFFFF asks for the current track's visualisation lap; with no current track (0) it
        // stays 0xFFFF and no lap statistics are built.
        if (lap == 0xFFFF) {
            int currentTrack = Globals.getLaps().getCurrentTrack();
            if (currentTrack != 0) {
                lap = Globals.getLaps().getLapIndexForVizualizationForTrack(currentTrack);
            }
        }
        boolean invalidate = false;
        // Only a real change invalidates layers, so repeated callbacks with the same lap don't
        // rebuild the calorie history.
        if (lap != lapIndex) {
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

        // Redraw is requested only when the height differs; the return value reports whether
        // anything changed.
        if (this.height10 != height10onfix) {
            this.height10 = height10onfix;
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

        // An invalid msSinceEpoch leaves lastDistance10 unchanged and returns false even if the
        // distance moved; no redraw is requested here, only true is returned.
        if (Timer.isValidTime(msSinceEpoch) && this.lastDistance10 != distanceFromStart10) {
            this.lastDistance10 = distanceFromStart10;
            return true;
        }
        return false;
    }    

    @Override
    public void drawForeground(Canvas canvas) {
        // Clears the whole layer to transparent first so earlier panels don't accumulate.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Lower band (y 90 to 156) holds the height, upper band (y 0 to 66) the kilocalories.
        rect.set(0, 90, 249, 156);
        drawRoundedRect(canvas, rect, backgroundPaint);

        rect.set(0, 0, 249, 66);
        drawRoundedRect(canvas, rect, backgroundPaint);


        // Height Statistics
        if (lapIndex != 0xFFFF) {
            // The history is rebuilt from scratch on every foreground draw; without the reset,
            // points from an earlier lap or draw would be added again.
            Globals.getFixes().resetCaloriesHistory();

            GPSRecordType gpsRecord = new GPSRecordType();
            out_long cookie = new out_long();
            Boolean ok = Globals.getFixes().getFirstRecord(lapIndex, cookie, gpsRecord);
            long distance10 = 0;
            long ticks100End = 0;
            int lastHeightUsed = 0;

            // Turning-point scanner: a step result of 1 is handled as a maximum and 2 as a
            // minimum, each read back with its distance.
            MinMaxEngine scanner10 = new MinMaxEngine(10);

            // The lap's first record seeds the history with its height, distance and ticks before
            // any turning point.
            distance10 = gpsRecord.distanceFromStart10;
            long ticksBegin = gpsRecord.ticksFromStart100;
            int heightAtBegin = gpsRecord.gpsFix.height10;
            Globals.getFixes().addHeightForDistanceAndTicks(heightAtBegin, distance10, ticksBegin);

            GPSCoordinateType ds10 = new GPSCoordinateType();
            while (ok) {
                // Only records with positioning 2 or 3 reach the scanner; the others still update
                // the last height, distance and ticks below.
                if ((gpsRecord.gpsFix.positioning == 2) || (gpsRecord.gpsFix.positioning == 3)) {
                    // The scanner carries distance in ds10.latitude, and the turning point's
                    // distance comes back through the same field.
                    ds10.latitude = (float) gpsRecord.distanceFromStart10;
                    int result = scanner10.step(gpsRecord.gpsFix.height10, ds10, false);

                    switch (result) {
                        case 1:
                            int max10 = scanner10.getLastMaxValue(null, ds10);
                            Globals.getFixes().addHeightForDistanceAndTicks(max10, (long) ds10.latitude, gpsRecord.ticksFromStart100);
                            break;

                        case 2:
                            int min10 = scanner10.getLastMinValue(null, ds10);
                            Globals.getFixes().addHeightForDistanceAndTicks(min10, (long) ds10.latitude, gpsRecord.ticksFromStart100);
                            break;
                    }
                }

                // Tracked for every record so the closing point after the loop uses the lap's last
                // record.
                lastHeightUsed = gpsRecord.gpsFix.height10;
                distance10 = gpsRecord.distanceFromStart10;
                ticks100End = gpsRecord.ticksFromStart100;
                ok = Globals.getFixes().getNextRecord(lapIndex, cookie, gpsRecord);
            }
            // The closing point is added only if the last distance is above 0; a lap whose last
            // record sits at distance 0 keeps just the starting point.
            if (distance10 > 0) {
                Globals.getFixes().addHeightForDistanceAndTicks(lastHeightUsed, distance10, ticks100End);
            }
        }
    }


    @Override
    public void drawContent(Canvas canvas) {
        // Height and kcal values are right-aligned against a shared unit column: leftOffset = 249
        // - widest unit label - 12, and each value ends 12 px left of it, e.g. label 60 wide gives
        // 177, value 100 wide starts at 65.
        String heightUnitString = StringUtils.LOCSTR(Units.shortHeightUnitStr());
        String heightValueString = Units.heightToString(height10, false);

        // Looked up in the history built by drawForeground at the latest distance.
        String kcalValueString = String.valueOf(Globals.getFixes().caloriesForDistance10(lastDistance10));
        String kcalUnitString = StringUtils.LOCSTR(R.string.ls_kcal);

        float labelWidth = Math.max(
                StringUtils.measureTextWidth(heightUnitString, labelPaint.getTypeface(), labelPaint.getTextSize()),
                StringUtils.measureTextWidth(kcalUnitString, labelPaint.getTypeface(), labelPaint.getTextSize()));

        float leftOffset = 249-labelWidth - 12;
        float baseOffset = 66;
        // Centres the value font vertically in the 66 px band starting at y 90: with ascent -50
        // and descent 14, offset = 90 + (66 - 50 - 14) / 2 + 50 = 141; the smaller labels share
        // that baseline.
        float offset = 90f + ((baseOffset + valuePaint.getFontMetrics().ascent - valuePaint.getFontMetrics().descent) / 2.0f) - valuePaint.getFontMetrics().ascent;

        canvas.drawText(heightUnitString, leftOffset, offset, labelPaint);
        float rightOffset = leftOffset - StringUtils.measureTextWidth(heightValueString, valuePaint.getTypeface(), valuePaint.getTextSize()) - 12;
        canvas.drawText(heightValueString, rightOffset, offset, valuePaint);


        baseOffset = 66;
        // Same centring for the upper band starting at y 0.
        offset = 0f + ((baseOffset + valuePaint.getFontMetrics().ascent - valuePaint.getFontMetrics().descent) / 2.0f) - valuePaint.getFontMetrics().ascent;

        canvas.drawText(kcalUnitString, leftOffset, offset, labelPaint);
        rightOffset = leftOffset - StringUtils.measureTextWidth(kcalValueString, valuePaint.getTypeface(), valuePaint.getTextSize()) - 12;
        canvas.drawText(kcalValueString, rightOffset, offset, valuePaint);

    }

    @Override
    public boolean isSelectable() {
        return true;
    }
}
