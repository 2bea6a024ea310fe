/*
 * Shows a rounded pill with a corner or straight label, a speed value and its unit, colored red
 * for corners and green for straights. The pill fades in when a sample arrives and fades out as
 * the sample ages. onSampleReceived stores the sample's timestamp, trackIndex and turn type.
 * onTimeUpdate turns the sample's age into initialScale, and measureContent reports zero size
 * while initialScale equals emptyThreshold. drawContent lays out the text with the same 60 px lead
 * and 12 px gap that measureContent adds up.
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
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

public class MinMaxDashboardItem extends DashboardItem {

    /**
     * Time of the latest sample; onTimeUpdate measures the fade from it.
     */
    long timestamp;
    private float[] valueBuffer = new float[2];
    private RectF bgRect = new RectF();

    /**
     * trackIndex is what speedString formats as the shown value, and 65535 keeps the item hidden.
     * turnType 2 shows a corner label, 1 a straight label, and 0 keeps the item hidden.
     */
    int trackIndex = 0;
    int turnType = 0;

    Paint titlePaint;
    Paint unitPaint;

    public MinMaxDashboardItem(GPSLibraryMedia.ResolutionType type, DashboardItem.OverlayDetailsType overlayType,
                               DashboardGadget g){
        super(type, overlayType, 0, g);
        // Starts hidden, so the item measures as zero until the first fade-in.
        initialScale = emptyThreshold;

        //Text objects
        titlePaint = new Paint();
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        titlePaint.setTextSize(54f);
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setAntiAlias(true);

        unitPaint = new Paint();
        unitPaint.setTypeface(Typeface.DEFAULT_BOLD);
        unitPaint.setTextSize(33f);
        unitPaint.setStyle(Paint.Style.FILL);
        unitPaint.setColor(Color.WHITE);
        unitPaint.setAntiAlias(true);
    }

    @Override
    protected float[] measureContent() {
        if(initialScale == emptyThreshold){
            cachedSize[0] = cachedSize[1] = 0;
        } else {
            float minf = 12.0f;
            // Width is label text + 12 px gap + unit text + 60 px lead (midTextPadding in
            // drawContent) + 24 px trailing room. For example, widths of 200 and 40 give 200 + 12
            // + 40 + 84 = 336.
            cachedSize[0] = StringUtils.measureTextWidth(getTurnLabel(), titlePaint.getTypeface(), titlePaint.getTextSize()) + minf
                    + StringUtils.measureTextWidth(StringUtils.LOCSTR(Units.SpeedUnitStr()), unitPaint.getTypeface(), unitPaint.getTextSize());
            cachedSize[0] += 60;
            cachedSize[0] += 24;

            // Row height 78, matching the height used to center the baseline in drawContent.
            cachedSize[1] = 78;
        }

        return cachedSize;
    }

    @Override
    public boolean onSampleReceived(long timeStamp, int trackIndex, int corneringTurnType){
        boolean result = false;

        if(trackIndex != this.trackIndex){
            this.trackIndex = trackIndex;
            requestRedraw();
            result = true;
        }
        if(corneringTurnType != this.turnType){
            this.turnType = corneringTurnType;
            requestRedraw();
            result = true;
        }
        // A new timestamp alone reports a change without requesting a redraw; onTimeUpdate then
        // recomputes the fade from it.
        if(this.timestamp != timeStamp){
            result = true;
            this.timestamp = timeStamp;
        }
        return result;
    }

    @Override
    public boolean onTimeUpdate(long time, long dt){
        float alpha = emptyThreshold;
        long diff;
        // Stays hidden unless both times are valid, a track value other than 65535 is set and the
        // turn type is non-zero.
        if(Timer.isValidTime(time) && Timer.isValidTime(timestamp) && trackIndex != 65535 && turnType != 0){

            // Absolute difference, so the result holds whichever of the two times is later.
            diff = this.timestamp > time ? this.timestamp - time : time - this.timestamp;
            if(diff < 200L){
                alpha = defaultScale;
            } else if(diff > 400L){
                alpha = emptyThreshold;
            } else {
                // Linear fade between 200 and 400 ms. For example, diff 300 gives t = 1.5 and
                // alpha = defaultScale - 0.5; the value is defaultScale at 200 and defaultScale -
                // 1 at 400.
                float t = ((float)diff) / 200.0f;
                alpha = defaultScale + 1 - t;
            }
        }
        // Compared at hundredths, so tiny alpha changes do not report an update.
        if(Math.round(alpha*100) != Math.round(initialScale*100)) {
            initialScale = alpha;
            return true;
        }
        return false;
    }

    private String getTurnLabel(){
        String turnLbl = "";
        // Any other turn type gets no prefix, only the speed.
        switch(turnType){
            case 2:
                turnLbl = StringUtils.LOCSTR(R.string.ls_Corner) + " ";
                break;
            case 1:
                turnLbl = StringUtils.LOCSTR(R.string.ls_Straight) + " ";
                break;
        }
        turnLbl += StringUtils.speedString(trackIndex, false, true);

        return turnLbl;
    }

    private int getTurnColor(){
        int color = Color.WHITE;
        switch(turnType){
            case 2:
                color = gadget.getContext().getResources().getColor(R.color.ColorRed);
                break;
            case 1:
                color = gadget.getContext().getResources().getColor(R.color.ColorGreen);
                break;
        }
        return color;
    }

    @Override
    public void drawContent(Canvas c){
        String turnLbl = getTurnLabel();
        String unitLbl = StringUtils.LOCSTR(Units.SpeedUnitStr());
        int turnColor = getTurnColor();
        c.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        bgRect.set(scaledBounds);
        // Shrinks the pill 6 px at top and bottom and extends it 10 px to the left of the bounds.
        bgRect.top += 6;
        bgRect.left -= 10;
        bgRect.bottom -= 6;
        // Alpha 204 of 255 makes the turn color about 80 percent opaque.
        backgroundPaint.setColor(Color.argb(204, Color.red(turnColor), Color.green(turnColor), Color.blue(turnColor)));
        drawRoundedRect(c, bgRect, backgroundPaint);

        float midTextPadding = 60f;

        float textY;
        // Centers the text vertically in the 78 px row. With ascent -50 and descent 13, the text
        // top is at (78 - 50 - 13)/2 = 7.5 and the baseline at 7.5 + 50 = 57.5.
        textY = ((78 + titlePaint.getFontMetrics().ascent - titlePaint.getFontMetrics().descent) / 2) - titlePaint.getFontMetrics().ascent;
        c.drawText(turnLbl, midTextPadding, textY, titlePaint);
        // The unit starts 12 px after the label, the same gap measureContent adds as minf.
        c.drawText(unitLbl, 12f + midTextPadding + StringUtils.measureTextWidth(turnLbl, titlePaint.getTypeface(), titlePaint.getTextSize()), textY, unitPaint);
    }
}
