/*
 * Draws a round dial on a square plate and drives its needle through a HandLayerGadget.
 * setMinValueAndMaxValueAndDividor widens the requested range to round label steps and stores it
 * in effectiveMin and effectiveMax. Subclasses add coloured bands with addSegment and pass
 * readings to moveHand, which turns them into a hand angle and redraws only when the band, the
 * over-range state or the band list changes. The hand layer is built in the first onLayout, so
 * moveHand ignores readings before that. Angles are tenths of a degree clockwise from straight up.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.laptimer.views.HandLayerGadget;
import com.obrivik.tripmaster.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import unnamed.DrawingUtils;
import unnamed.MainThreadUtils;

public class GaugeGadget extends DigitalGadget implements HandLayerGadget.Delegate {

    // --- fields

    private String legendText;

    /**
     * Each element is a map with "from", "to" and "color" entries. Maps compare by content, so
     * adding an identical band twice keeps only one. null means no bands.
     */
    private Set segments;
    /**
     * Set when bands are added or cleared, and consumed by the next value change in moveHand,
     * which then forces a redraw.
     */
    private boolean segmentsChanged;

    protected TextView secondValueView;

    private Rect plateBounds = new Rect();
    private Point plateCenter = new Point();

    private RectF arcRect = new RectF();
    private Path arcPath = new Path();

    private Paint segmentPaint = new Paint();
    private Paint legendPaint = new Paint();

    /**
     * Two arrow angles in tenths of a degree, refilled on each over-range draw.
     */
    private int[] needleAngles = new int[2];
    private Path needlePath = new Path();
    private Paint needlePaint = new Paint();
    private Matrix needleMatrix = new Matrix();

    private HandLayerGadget handLayer;
    /**
     * Both are zero until a range is set, which keeps moveHand a no-op until then.
     */
    protected int effectiveMin, effectiveMax;
    /**
     * When true, onDraw paints every band at the bright alpha, not only the band holding the
     * current value.
     */
    protected boolean forceBright;

    /**
     * Raw units per displayed label unit; tick labels show value / divider.
     */
    private int divider;
    private int tickSteps;
    /**
     * Integer.MAX_VALUE marks that no value has been shown yet.
     */
    protected int currentValue;
    /**
     * True when the last moveHand value was above effectiveMax; onDraw then adds two arrow marks
     * at the end of the arc.
     */
    private boolean overRange;

    // --- construction

    public GaugeGadget(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // we do our own custom drawing, so disable background value
        this.setBackgroundValue(Background.NoBackground);

        this.forceBright = false;

        this.divider = 1;
        this.tickSteps = 8;
        this.currentValue = Integer.MAX_VALUE;
        this.overRange = false;

        this.setShowSecondValue(false);
    }

    // aligns the range to the display step and returns how far it had to be widened
    private int alignRange(int newMinValue, int newMaxValue, int ts)
    {
        // The label step grows with the displayed maximum: the divider alone below 100, times 10
        // from 100, and times 100 from 1000.
        int disp = this.divider;
        if (newMaxValue / disp >= 1000) {
            disp *= 100;
        } else if (newMaxValue / disp >= 100) {
            disp *= 10;
        }

        int overshoot = 0;
        int n;

        // Lowers the minimum to a multiple of the step. Java's remainder is negative for a
        // negative minimum, so in that case the minimum is left unchanged.
        n = newMinValue % disp;
        if (n > 0) {
            overshoot += n;
            newMinValue -= n;
        }

        // Raises the maximum so the span is a whole number of ts steps. Example with divider 1,
        // range 0..130 and ts 8: the step is 10, 130 % 80 leaves 50, so max becomes 160 and the
        // overshoot is 30.
        n = (newMaxValue - newMinValue) % (disp * ts);
        if (n > 0) {
            n = disp * ts - n;
            overshoot += n;
            newMaxValue += n;
        }

        // Writes the fields on every call, trial calls included.
        this.effectiveMin = newMinValue;
        this.effectiveMax = newMaxValue;

        this.tickSteps = ts;

        if (Tracing.isClassEnabled(41)) {
            Tracing.TRACE(41, 4, "setting effective range to " + effectiveMin + " to " + effectiveMax);
        }

        return overshoot;
    }

    public void setMinValueAndMaxValueAndDividor(int newMinValue, int newMaxValue, int newDividor)
    {
        if (Tracing.isClassEnabled(41)) {
            Tracing.TRACE(41, 0, "call to " + this.getClass().getSimpleName() + "::setMinValue:andMaxValue:andDividor: (newMinValue: " + newMinValue + ", newMaxValue: " + newMaxValue + ", newDividor: " + newDividor + ")");
        }

        this.divider = newDividor;

        // Tries 4, 6 and 8 ticks and keeps the first with the least widening. For 0..130, 4 ticks
        // widen by 30 to 160, 6 by 50 to 180, and 8 also by 30, which does not beat 4, so 4 ticks
        // over 0..160 win.
        int[] tickSteps = {4, 6, 8};
        int bestTS = 0;
        int bestOvershoot = Integer.MAX_VALUE;

        for (int ts : tickSteps) {
            if (Tracing.isClassEnabled(41)) {
                Tracing.TRACE(41, 4, "testing selection:");
            }

            int newO = alignRange(newMinValue, newMaxValue, ts);
            if (newO < bestOvershoot) {
                bestOvershoot = newO;
                bestTS = ts;
            }
        }

        if (Tracing.isClassEnabled(41)) {
            Tracing.TRACE(41, 4, "final selection is:");
        }

        // The loop left the fields from the 8-tick trial, so the winner is applied again.
        alignRange(newMinValue, newMaxValue, bestTS);


        this.invalidate();

        // When a value is already shown, clamps it to the new range and moves the hand at once,
        // since moveHand skips an unchanged value. The math is integer: 80 on 0..160 gives 2100 +
        // 80 * 3000 / 160 = 3600.
        if (this.handLayer != null && this.currentValue != Integer.MAX_VALUE) {
            this.currentValue = Math.max(this.effectiveMin, Math.min(this.currentValue, this.effectiveMax));
            float arc = this.getArcStart() + (this.currentValue - this.effectiveMin) * this.getArcSweep() / (this.effectiveMax - this.effectiveMin);
            this.handLayer.setValue(Math.round(arc), false);
        }

        if (Tracing.isClassEnabled(41)) {
            Tracing.TRACE(41, 1, this.getClass().getSimpleName() + "::setMinValue:andMaxValue:andDividor: () returns");
        }
    }

    public int getEffectiveMin()
    {
        return this.effectiveMin;
    }

    public int getEffectiveMax()
    {
        return this.effectiveMax;
    }

    /**
     * Only flags a change and redraws when bands existed.
     */
    protected void clearSegments()
    {
        if (this.segments != null) {
            this.segments = null;
            this.invalidate();
            this.segmentsChanged = true;
        }
    }

    /**
     * Bands are half-open: a value v belongs to a band when from <= v < to, in the same raw units
     * as the range.
     */
    protected void addSegment(int from, int to, int color)
    {
        if (this.segments == null) {
            this.segments = new HashSet(3);
        }

        Map param = new HashMap();
        param.put("from", from);
        param.put("to", to);
        param.put("color", color);

        this.segments.add(param);

        this.invalidate();

        this.segmentsChanged = true;
    }

    public void setLegend(String legend)
    {
        this.legendText = legend;
    }

    /**
     * Arc start and sweep are tenths of a degree: 210° to 510° normally, and 230° to 490° while
     * the second value label is pinned at the bottom of the dial.
     */
    protected int getArcStart()
    {
        return (this.secondValueView != null) ? 2300 : 2100;
    }

    protected int getArcSweep()
    {
        return (this.secondValueView != null) ? 2600 : 3000;
    }

    /**
     * Maps a value to its dial angle. Values below effectiveMin sit at the arc start; values above
     * effectiveMax are not clamped. With forDrawing the result is the dial angle in radians.
     * Otherwise it is negated and turned by a quarter circle, so onDraw's negation back to degrees
     * gives the angle clockwise from three o'clock that Path.arcTo expects.
     */
    private double angleOfValue(int value, boolean forDrawing)
    {
        int n = (value > this.effectiveMin) ? value - this.effectiveMin : 0;

        if (!forDrawing) {
            return - Units.degreesToRadians(this.getArcStart() / 10.0 + ((double) n) / ((double) effectiveMax - effectiveMin) * this.getArcSweep() / 10.0) + Math.PI / 2.0;
        } else {
            return (float) Units.degreesToRadians(this.getArcStart() / 10.0 + ((double) n) / ((double) effectiveMax - effectiveMin) * this.getArcSweep() / 10.0);
        }
    }

    /**
     * Returns the band's position in the set's iteration order, or -1 when no band contains the
     * value. moveHand only compares two results taken from the same unchanged set.
     */
    private int findSegmentIndex(int gaugeValue)
    {
        if (this.segments != null) {
            int index = 0;
            Iterator it = this.segments.iterator();
            while (it.hasNext()) {
                Map record = (Map) it.next();
                int from = (Integer) record.get("from");
                int to = (Integer) record.get("to");

                if (gaugeValue >= from && gaugeValue < to) {
                    return index;
                } else {
                    index++;
                }
            }
        }

        return -1;
    }

    protected void moveHand(int value, boolean modeless)
    {
        // Before the first layout, or with an empty range, the reading is dropped, not remembered.
        if (this.handLayer == null || this.effectiveMax - this.effectiveMin <= 0) {
            return;
        }

        // Readings below the range clamp silently; readings above it clamp and raise overRange.
        if (value < this.effectiveMin) {
            value = this.effectiveMin;
        }

        boolean overRange = false;

        if (value > effectiveMax) {
            overRange = true;
            value = effectiveMax;
        }

        boolean toDraw = false;

        if (overRange != this.overRange) {
            this.overRange = overRange;
            toDraw = true;
        }

        // The redraw checks and the hand update run only for a new value, so a pending
        // segmentsChanged waits for the next change.
        if (this.currentValue != value) {
            if (this.findSegmentIndex(this.currentValue) != this.findSegmentIndex(value)) {
                toDraw = true;
            }

            if (this.segmentsChanged) {
                this.segmentsChanged = false;
                toDraw = true;
            }

            this.currentValue = value;

            // Hand angle in tenths of a degree: 40 on 0..160 with no second label gives 2100 + 40
            // * 3000 / 160 = 2850.
            int arc = this.getArcStart() + (this.currentValue - this.effectiveMin) * getArcSweep() / (this.effectiveMax - this.effectiveMin);
            this.handLayer.setValue(arc, modeless);
        }

        if (toDraw) {
            this.invalidate();
        }
    }

    /**
     * Side of the largest square that fits the width less 4 dp on each side and the height less
     * the icon and a 4 dp bottom margin. It can be zero or negative before the view is sized.
     */
    private int getPlateWidth()
    {
        return Math.min(this.getWidth() - DrawingUtils.dpToPx(4.0f) * 2, this.getHeight() - this.getIconSize() - DrawingUtils.dpToPx(4.0f));
    }

    /**
     * Adding or removing the label changes both the plate drawable and the arc start and sweep.
     */
    protected void setShowSecondValue(boolean show)
    {
        if (show && this.secondValueView == null) {
            this.secondValueView = new TextView(this.getContext());
            this.secondValueView.setTextColor(this.getBackgroundColor());
            this.secondValueView.setTypeface(this.getBoldTypeface());
            this.secondValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.valueSize);
            this.secondValueView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            this.secondValueView.setSingleLine();

            // make the label's bounds visible
            if (Defines.cachedLayoutHints()) {
                this.secondValueView.setBackgroundColor(-R.anim.abc_fade_in);
            }

            this.addView(this.secondValueView);

            this.requestLayout();

            // moveHand forwards only changed values, so stepping one unit away from currentValue
            // and back gives it a change to apply on the new arc start and sweep.
            int value = this.currentValue;
            this.moveHand(value == this.effectiveMax ? value - 1 : value + 1, false);
            this.moveHand(value, false);
        } else if (!show && this.secondValueView != null) {
            this.removeView(this.secondValueView);
            this.secondValueView = null;
            int value = this.currentValue;
            this.moveHand(value == this.effectiveMax ? value - 1 : value + 1, false);
            this.moveHand(value, false);
        }
    }

    protected void setSecondValue(String secondValue)
    {
        if (this.secondValueView != null) {
            this.secondValueView.setText(secondValue);
        }
    }

    /**
     * Sizes the second value label from the plate width and pins it bottom-centre. It returns true
     * when any layout parameter changed, so onLayout schedules another pass. For w = 256 the label
     * is 40 + 92 = 132 wide and 40 + 40 = 80 high, with a bottom margin of 38 - 20 = 18.
     */
    private boolean layoutSecondValue()
    {
        boolean ret = false;

        if (this.secondValueView != null) {
            int w = this.getPlateWidth();
            if (w > 0) {
                if (Tracing.isClassEnabled(41)) {
                    Tracing.TRACE(41, 4, this.getClass().getSimpleName() + "::setLayoutParamsForSecondValueLabel (): layout with plateWidth " + w + " ...");
                }

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.secondValueView.getLayoutParams();

                int newW = 40 + (int) (0.359375f * w);
                int newH = 40 + (int) (0.15625f * w);
                int newBM = (int) (0.1484375f * w) - 20;

                if (lp.width != newW) {
                    lp.width = newW;
                    ret = true;
                }

                if (lp.height != newH) {
                    lp.height = newH;
                    ret = true;
                }

                if (lp.bottomMargin != newBM) {
                    lp.bottomMargin = newBM;
                    ret = true;
                }

                // -1 is RelativeLayout.TRUE, so these rules switch on parent-bottom alignment and
                // horizontal centring.
                if (lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != -1) {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                    ret = true;
                }

                if (lp.getRules()[RelativeLayout.CENTER_HORIZONTAL] != -1) {
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                    ret = true;
                }

                this.secondValueView.setLayoutParams(lp);
            } else {
                if (Tracing.isClassEnabled(41)) {
                    Tracing.TRACE(41, 4, this.getClass().getSimpleName() + "::setLayoutParamsForSecondValueLabel (): skipping, plateWidth is zero");
                }
            }
        }

        return ret;
    }

    @Override
    protected void onLayout(boolean modeless, int left, int top, int right, int bottom)
    {
        boolean toRequestLayout = false;
        if (Tracing.isClassEnabled(41)) {
            Tracing.TRACE(41, 4, this.getClass().getSimpleName() + "::onLayout (left: " + left + ", top: " + top + ", right: " + right + ", bottom: " + bottom + ")");
        }

        if (this.layoutSecondValue()) {
            toRequestLayout = true;
        }

        // The hand layer needs the plate size, so it is made in the first layout. Its centre
        // matches the plate centre in onDraw: half the width across, and 4 dp plus half the plate
        // above the bottom.
        if (this.handLayer == null) {
            int w = this.getPlateWidth();
            float[] centerXY = {this.getWidth() / 2, this.getHeight() - DrawingUtils.dpToPx(4.0f) - w / 2};

            if (Tracing.isClassEnabled(41)) {
                Tracing.TRACE(41, 4, this.getClass().getSimpleName() + "::lazyHandLayer (): creating with plateWidth " + w + " ...");
            }

            this.handLayer = new HandLayerGadget(this.getContext(), this, centerXY, this.tickRadius(w), this.needleRadius(w), this.arcRadius(w), this.handTailRadius(w), true);
            this.handLayer.setDelegate(this);
            // Stepping one above the start and back leaves the needle at the lowest value. This is
            // the same step-away-and-back used in setShowSecondValue.
            this.handLayer.setValue(this.getArcStart() + 1, false);
            this.handLayer.setValue(this.getArcStart(), false);

            toRequestLayout = true;
        }

        super.onLayout(modeless, left, top, right, bottom);

        // Posting the request 10 ms later keeps it outside the layout pass now running.
        if (toRequestLayout) {
            MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
                @Override
                public void execute() {
                    GaugeGadget.this.requestLayout();
                }
            }, 10L);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Drawable plate;
        if (this.secondValueView != null) {
            plate = DrawingUtils.getDrawableCompat(this, R.drawable.blackgaugesecondvalueplate);
        } else {
            plate = DrawingUtils.getDrawableCompat(this, R.drawable.blackgaugeplate);
        }

        // The plate is centred horizontally and sits 4 dp above the bottom edge.
        int w = this.getPlateWidth();
        int left = (this.getWidth() - w) / 2;
        int top = this.getHeight() - DrawingUtils.dpToPx(4.0f) - w;

        this.plateBounds.set(left, top, left + w, top + w);
        plate.setBounds(this.plateBounds);
        plate.draw(canvas);

        this.plateCenter.set(left + w / 2, top + w / 2);

        if (this.segments != null) {
            Iterator it = this.segments.iterator();

            while (it.hasNext()) {
                Map record = (Map) it.next();
                int from = (Integer) record.get("from");
                int to = (Integer) record.get("to");
                int color = (Integer) record.get("color");

                // The band holding currentValue, or every band when forceBright is set, is drawn
                // at alpha 178; the rest are drawn at 51.
                if (this.currentValue >= from && this.currentValue < to || this.forceBright) {
                    color = Color.argb(178, Color.red(color), Color.green(color), Color.blue(color));
                } else {
                    color = Color.argb(51, Color.red(color), Color.green(color), Color.blue(color));
                }

                this.segmentPaint.reset();
                this.segmentPaint.setColor(color);
                this.segmentPaint.setStyle(Paint.Style.FILL);
                this.segmentPaint.setAntiAlias(true);

                // Each band is a ring sector. The outer arc runs from start to end at
                // outerArcRadius, the inner arc runs back at arcRadius, and close joins them.
                float startAngle = (float) Units.radiansToDegrees(-this.angleOfValue(from, false));
                float endAngle = (float) Units.radiansToDegrees(-this.angleOfValue(to, false));

                this.arcRect.set(this.plateCenter.x - this.outerArcRadius(w), this.plateCenter.y - this.outerArcRadius(w), this.plateCenter.x + this.outerArcRadius(w), this.plateCenter.y + this.outerArcRadius(w));
                this.arcPath.reset();
                this.arcPath.arcTo(this.arcRect, startAngle, endAngle - startAngle);

                this.arcRect.set(this.plateCenter.x - this.arcRadius(w), this.plateCenter.y - this.arcRadius(w), this.plateCenter.x + this.arcRadius(w), this.plateCenter.y + this.arcRadius(w));
                this.arcPath.arcTo(this.arcRect, endAngle, startAngle - endAngle);
                this.arcPath.close();

                canvas.drawPath(this.arcPath, this.segmentPaint);
            }
        }

        if (this.legendText != null) {
            this.legendPaint.setColor(this.getBackgroundColor());
            this.legendPaint.setTypeface(this.unitTypeface);
            this.legendPaint.setTextSize(this.unitSize);
            this.legendPaint.setAntiAlias(true);

            // The legend is centred across, with its baseline a sixth of the plate width above the
            // centre.
            canvas.drawText(this.legendText, this.plateCenter.x - StringUtils.measureTextWidth(this.legendText, this.unitTypeface, this.unitSize) / 2.0f, this.plateCenter.y - w / 6.0f, this.legendPaint);
        }

        // Two arrow heads sit 11° and 25° before the arc end, at 0.8 of the needle radius. Each is
        // drawn as a triangle pointing the way values rise.
        if (this.overRange) {
            this.needleAngles[0] = this.getArcStart() + this.getArcSweep() - 110;
            this.needleAngles[1] = this.getArcStart() + this.getArcSweep() - 250;

            this.needlePaint.reset();
            this.needlePaint.setColor(this.getBackgroundColor());
            this.needlePaint.setStyle(Paint.Style.FILL);
            this.needlePaint.setAntiAlias(true);

            for (int needleAngle : this.needleAngles) {
                float needleLen, needleWidth;

                this.needleMatrix.reset();
                this.needleMatrix.postRotate(needleAngle / 10.0f, this.plateCenter.x, this.plateCenter.y);

                needleWidth = Math.round((float) w / 30.0f);
                needleLen = Math.round(0.8f * this.needleRadius(w));

                this.needlePath.reset();
                this.needlePath.moveTo(this.plateCenter.x - needleWidth, this.plateCenter.y - needleLen + needleWidth);
                this.needlePath.lineTo(this.plateCenter.x + needleWidth, this.plateCenter.y - needleLen);
                this.needlePath.lineTo(this.plateCenter.x - needleWidth, this.plateCenter.y - needleLen - needleWidth);
                this.needlePath.close();
                this.needlePath.transform(this.needleMatrix);

                canvas.drawPath(this.needlePath, this.needlePaint);
            }
        }

        // Draws tickSteps + 1 labels evenly from effectiveMin to effectiveMax, for example 0, 40,
        // 80, 120 and 160 for four steps. Labels of three or more digits use the smaller
        // labelRadius.
        for (int i = 0; i <= this.tickSteps; i++) {
            int value = this.effectiveMin + (this.effectiveMax - this.effectiveMin) * i / this.tickSteps;
            double angle = this.angleOfValue(value, true);
            int fontAngle = (int) (Units.radiansToDegrees(angle) * 10);
            int radius = (this.effectiveMax / this.divider > 99) ? this.labelRadius(w) : this.valueRadius(w);

            DrawingUtils.drawLabel(value / this.divider, fontAngle, null, null, radius, this.plateCenter, true, this.unitTypeface, this.getBackgroundColor(), canvas);
        }
    }

    /**
     * Radii are fractions of the plate width w. For w = 300 they give tick 12, arc 24, hand tail
     * 19, outer arc 147, label 120, value 127 and needle 105 px.
     */
    private int tickRadius(int w)
    {
        return (int) (w * 0.08 / 2.0);
    }

    private int arcRadius(int w)
    {
        return (int) (w * 0.16 / 2.0);
    }

    private int handTailRadius(int w)
    {
        return (int) (w * 0.13 / 2.0);
    }

    private int outerArcRadius(int w)
    {
        return (int) (w * 0.98 / 2.0);
    }

    private int labelRadius(int w)
    {
        return (int) (w * 0.8 / 2.0);
    }

    private int valueRadius(int w)
    {
        return (int) (w * 0.85 / 2.0);
    }

    private int needleRadius(int w)
    {
        return (int) (w * 0.7 / 2.0);
    }

    /**
     * These are hand layer callbacks; the gauge takes no action on them.
     */
    @Override
    public void onSettled()
    {
    }

    @Override
    public void onValueChanged(int newValue)
    {
    }
} // end of GaugeGadget class
