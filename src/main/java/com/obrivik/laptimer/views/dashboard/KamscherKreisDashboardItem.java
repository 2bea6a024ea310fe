/*
 * Plots the current acceleration as a coloured dot on a circular background, with the overall
 * acceleration in g written next to it. onAccelerationFix turns lateral and linear acceleration
 * into a position around the centre of scaledBounds and a colour state from
 * Fixes.accelerationColor. It requests a redraw only when the state or the rounded position
 * changes. drawContent picks the dot for that state and places the label on the side of the dot
 * that faces the centre. The label then slides toward each new side by at most 2 px per draw. With
 * cachedSnapshotModel() the inputs come from GpsTestConstants.
 */
package com.obrivik.laptimer.views.dashboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.AccelerationFixType;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.Fixes;
import com.obrivik.tripmaster.R;

import java.util.Locale;

import unnamed.GpsTestConstants;

public class KamscherKreisDashboardItem extends DashboardItem {
    Bitmap greenDot;
    Bitmap yellowDot;
    Bitmap redDot;
    Paint textPaint;
    /**
     * Target label offset relative to the dot centre, recomputed on every draw.
     */
    private float[] textOffset = new float[2];

    private RectF bitmapRect = new RectF();
    /**
     * Dot centre in canvas pixels; it stays null until the first acceleration fix, and drawContent
     * then draws neither dot nor label.
     */
    float[] position = null;
    /**
     * 0, 1 and 2 select the green, yellow and red dot; any other value keeps the green default.
     */
    int colorState = 0;
    String label = null;

    public KamscherKreisDashboardItem(GPSLibraryMedia.ResolutionType resolution, OverlayDetailsType customization, DashboardGadget gadget) {
        super(resolution, R.drawable.dashboardkamscherkreisbackgroundfullhdvideo, customization, R.drawable.dashboardkamscherkreistemplatefullhdvideo, gadget);

        greenDot = BitmapFactory.decodeResource(gadget.getContext().getResources(), R.drawable.greendot27);
        yellowDot = BitmapFactory.decodeResource(gadget.getContext().getResources(), R.drawable.yellowdot27);
        redDot = BitmapFactory.decodeResource(gadget.getContext().getResources(), R.drawable.reddot27);

        textPaint = new Paint();
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(33);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setShadowLayer(8, 0, 0, Color.DKGRAY);
    }

    @Override
    public boolean onAccelerationFix(AccelerationFixType accelerationFix) {
        short lat100 = accelerationFix.lateralAcceleration100;
        short lin100 = accelerationFix.linealAcceleration100;


        if (Defines.cachedSnapshotModel()) {
            lat100 = GpsTestConstants.sampleBearingC;
            lin100 = GpsTestConstants.sampleBearingD;
        }

        // Graphics coordinates
        float width = scaledBounds.width() / 2.0f;
        float height = scaledBounds.height() / 2.0f;

        // Combined value of both axes that drives the colour state and the label.
        short overAcc = FixTypes.overallAcceleration(lat100, lin100);

        int newState = Fixes.accelerationColor(overAcc);
        // 75 px per 100 units around the centre, lateral growing to the left and linear downward;
        // e.g. 200x200 bounds, lat100 40, lin100 -20 give newX 100 - 30 = 70 and newY 100 - 15 =
        // 85.
        float newX = Math.round(width - lat100 * 75.0f / 100.0f);
        float newY = Math.round(height + lin100 * 75.0f / 100.0f);
        // Rounding to whole pixels means sub-pixel changes trigger no redraw unless the colour
        // state changes.
        if ((newState != colorState) || (position == null) || (position[0] != newX) || (position[1] != newY)) {
            colorState = newState;
            if (position == null) {
                position = new float[2];
            }
            position[0] = newX;
            position[1] = newY;
            // Uses the default locale, so the decimal separator follows it; e.g. overAcc 87 prints
            // 0.9 g.
            label = String.format(Locale.getDefault(),"%.1f g", overAcc / (100.0f));
            requestRedraw();
            return true;
        }

        return false;
    }

    /**
     * displayOffset is the offset actually drawn; it takes the first computed target, then eases
     * toward each new one.
     */
    boolean offsetInitialized = false;
    float[] displayOffset = {0,0};
    @Override
    public void drawContent(Canvas canvas) {
        Bitmap dot = greenDot;
        if (position != null) {
            switch (colorState) {
                case 0:
                    dot = greenDot;
                    break;

                case 1:
                    dot = yellowDot;
                    break;

                case 2:
                    dot = redDot;
                    break;
            }
        }

        float width = dot.getScaledWidth(160);
        float height = dot.getScaledHeight(160);

        // definiere den Text as anuere Kante des Dots
        if ((dot != null) && (label != null)) {
            float textWidth = StringUtils.measureTextWidth(label, textPaint.getTypeface(), textPaint.getTextSize());
            float cornerX = scaledBounds.width() / 2.0f;
            float cornerY = scaledBounds.height() / 2.0f;
            // Gap between dot edge and label; 0 puts the label right against the dot.
            float dist = 0;
            float descent = textPaint.getFontMetrics().descent;
            float ascent = textPaint.getFontMetrics().ascent;

            // A dot right of centre gets its label on the left, one below centre gets it above
            // with the baseline lifted by descent, otherwise below with the baseline lowered by
            // -ascent.
            if (position[0] > cornerX) {
                if (position[1] > cornerY) {
                    textOffset[0] = Math.round(-textWidth - width / 2 - dist);
                    textOffset[1] = Math.round(-height / 2 - descent - dist);
                }
                else {
                    textOffset[0] = Math.round(-textWidth - width / 2 - dist);
                    textOffset[1] = Math.round(height / 2 + dist - ascent);
                }
            }
            else {
                if (position[1] > cornerY) {
                    textOffset[0] = Math.round(width / 2 + dist);
                    textOffset[1] = Math.round(-height / 2 - descent - dist);
                }
                else {
                    textOffset[0] = Math.round(width / 2 + dist);
                    textOffset[1] = Math.round(height / 2 + dist - ascent);
                }
            }

            if (!offsetInitialized) {
                offsetInitialized = true;
                displayOffset[0] = textOffset[0];
                displayOffset[1] = textOffset[1];
            }
            else {
                boolean howx = displayOffset[0] != textOffset[0];
                boolean howy = displayOffset[1] != textOffset[1];

                // When both axes differ, only the axis on which the dot is farther from the centre
                // moves, so the label travels along one axis at a time.
                if (howx && howy) {
                    if (Math.abs(position[0]-cornerX) > Math.abs(position[1]-cornerY)) {
                        howy = false;
                    }
                    else {
                        howx = false;
                    }
                }

                // Steps are capped at 2 px per draw; e.g. moving from -80 to -20 takes 30 draws.
                if (howx) {
                    if (displayOffset[0] < textOffset[0])
                        displayOffset[0] = displayOffset[0] + Math.min(2, textOffset[0] - displayOffset[0]);
                    else if (displayOffset[0] > textOffset[0])
                        displayOffset[0] = displayOffset[0] - Math.min(2, displayOffset[0] - textOffset[0]);
                }
                if (howy) {
                    if (displayOffset[1] < textOffset[1])
                        displayOffset[1] = displayOffset[1] + Math.min(2, textOffset[1] - displayOffset[1]);
                    else if (displayOffset[1] > textOffset[1])
                        displayOffset[1] = displayOffset[1] - Math.min(2, displayOffset[1] - textOffset[1]);
                }
            }

            // The label is drawn before the dot, so the dot lies on top where they overlap.
            canvas.drawText(label, position[0] + displayOffset[0], position[1] + displayOffset[1], textPaint);
        }

        if (dot != null && position != null) {
            // Centres the dot bitmap on position at its 160 dpi scaled size.
            bitmapRect.left = position[0] - width / 2.0f;
            bitmapRect.top = position[1] - height / 2.0f;
            bitmapRect.right = bitmapRect.left + width;
            bitmapRect.bottom = bitmapRect.top + height;

            // The canvas is clipped to scaledBounds while drawing. A dot lying fully outside is not
            // drawn.
            if (RectF.intersects(bitmapRect, scaledBounds)) {
                canvas.save();
                canvas.clipRect(scaledBounds);
                canvas.drawBitmap(dot, null, bitmapRect, bitmapPaint);
                canvas.restore();
            }
        }
    }

    @Override
    public boolean isDraggable() {
        return true;
    }
}
