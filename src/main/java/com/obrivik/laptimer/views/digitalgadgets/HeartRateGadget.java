/*
 * Shows a heart rate with a BPM unit, sets the gadget background from the heart rate zone level,
 * and draws a tinted heart icon in the top right corner. The icon drawable is cached but dropped
 * on every background change. Because setHeartRateWithLevel sets the background on each update,
 * the next onDraw fetches the icon again.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.obrivik.tripmaster.R;

import unnamed.DrawingUtils;
import unnamed.HeartRateZones;

public class HeartRateGadget extends DigitalGadget {

    // --- fields

    private Drawable heartIcon;
    private Rect iconBounds = new Rect();

    // --- construction

    public HeartRateGadget(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    // -- setters/getters

    @Override
    public void setBackgroundValue(Background bg)
    {
        super.setBackgroundValue(bg);
        this.heartIcon = null;
    }

    public void setHeartRateWithLevel(int heartRate, HeartRateZones.HeartRateLevel level, boolean noValue)
    {
        // The reading is divided by ten with integer division, so 1385 shows "138". A zero reading
        // or noValue shows "-".
        this.setValues((noValue || heartRate == 0) ? "-" : String.valueOf(heartRate / 10), "BPM");

        // Unknown, low and health levels share the normal background. Level values not listed
        // leave the background as it was.
        switch (level) {
            case HeartRateLevelUnknown:
            case HeartRateLevelLow:
            case HeartRateLevelHealth:
                this.setBackgroundValue(Background.NormalBackground);
                break;

            case HeartRateLevelFatBurning:
            case HeartRateLevelAerobic:
                this.setBackgroundValue(Background.OkBackground);
                break;

            case HeartRateLevelAnaerobic:
                this.setBackgroundValue(Background.WarningBackground);
                break;

            case HeartRateLevelRed:
                this.setBackgroundValue(Background.RedBackground);
                break;

            default:
                break;
        } // end of switch (level)
    }

    // --- overrides

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (this.heartIcon == null) {
            this.heartIcon = DrawingUtils.getDrawableCompat(this, R.drawable.heart_white);
        }

        if (this.heartIcon != null) {
            // The icon is tinted on every draw so it follows the current background colour.
            DrawingUtils.applyTint(this.heartIcon, this.getBackgroundColor());

            int w = this.heartIcon.getIntrinsicWidth();
            // The icon keeps its intrinsic size and is inset 2 dp from the top and right edges.
            this.iconBounds.left = this.getWidth() - w - DrawingUtils.dpToPx(2.0f);
            this.iconBounds.right = this.iconBounds.left + w;
            this.iconBounds.top = DrawingUtils.dpToPx(2.0f);
            this.iconBounds.bottom = this.iconBounds.top + this.heartIcon.getIntrinsicHeight();

            this.heartIcon.setBounds(this.iconBounds);
            this.heartIcon.draw(canvas);
        }
    } // end of onDraw ()
} // end of HeartRateGadget class
