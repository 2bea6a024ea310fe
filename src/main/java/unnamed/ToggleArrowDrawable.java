/*
 * Draws a toggle icon that morphs from three horizontal bars at progress 0 into an arrow at
 * progress 1. The constructor reads color, thickness, gap, spin, size and bar lengths from the
 * theme's drawer-arrow style. Each setter stores its value and invalidates only when the value
 * actually changes. draw rebuilds a single Path on every call from lengths, offsets and angles
 * interpolated by progress. It then moves the path to the center, rotates it as spin, mirror and
 * flip require, and strokes it.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ToggleArrowDrawable extends Drawable {
    private final Paint paint = new Paint();

    private float arrowHeadLength;
    private float barLength;
    private float arrowShaftLength;
    private float barGap;
    private final int size;

    private final Path path = new Path();
    private float progress;
    private boolean spin;
    /**
     * Half the stroke width times cos 45°: the middle bar's trim at full progress and the end
     * offset of the arrow legs.
     */
    private float shaftOffset;

    private static final float HALF_ANGLE_45 = (float) Math.toRadians(45);
    private boolean mirror = false;
    /**
     * 0 never flips, 1 always flips, 3 flips when getLayoutDirection returns 0, and any other
     * value, including the default 2, flips when it returns 1.
     */
    private int direction = 2;

    public ToggleArrowDrawable(Context context) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.MITER);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setAntiAlias(true);

        // No AttributeSet is given, so the values come from the theme's drawerArrowStyle, falling
        // back to the base DrawerArrowToggle style.
        final TypedArray array = context.getTheme().obtainStyledAttributes(
                null, ThemeRes.ArrowToggleStyleable.DrawerArrowToggle, ThemeRes.ArrowStyleAttr.drawerArrowStyle,
                ThemeRes.ArrowStyles.Base_Widget_AppCompat_DrawerArrowToggle);

        setColor(array.getColor(ThemeRes.ArrowToggleStyleable.DrawerArrowToggle_color, 0));
        setBarThickness(array.getDimension(ThemeRes.ArrowToggleStyleable.DrawerArrowToggle_thickness, 0f));
        setSpin(array.getBoolean(ThemeRes.ArrowToggleStyleable.DrawerArrowToggle_spinBars, true));
        setBarGap(Math.round(array.getDimension(ThemeRes.ArrowToggleStyleable.DrawerArrowToggle_gapBetweenBars, 0f)));

        // Used as both the intrinsic width and height, giving a square icon.
        size = array.getDimensionPixelSize(ThemeRes.ArrowToggleStyleable.DrawerArrowToggle_drawableSize, 0);
        barLength = Math.round(array.getDimension(ThemeRes.ArrowToggleStyleable.DrawerArrowToggle_barLength, 0f));
        arrowHeadLength = Math.round(array.getDimension(ThemeRes.ArrowToggleStyleable.DrawerArrowToggle_arrowHeadLength, 0f));
        arrowShaftLength = array.getDimension(ThemeRes.ArrowToggleStyleable.DrawerArrowToggle_arrowShaftLength, 0);

        // Must come after every read from the array, which is released here.
        array.recycle();
    }

    public void setColor(int color) {
        if (color != paint.getColor()) {
            paint.setColor(color);
            invalidateSelf();
        }
    }

    public void setBarThickness(float barThickness) {
        if (paint.getStrokeWidth() != barThickness) {
            paint.setStrokeWidth(barThickness);

            // The stroke's corner joins are at a 45 degree angle, so we can compute the
            // distance to offset each line using some basic trig.
            shaftOffset = (float) (barThickness / 2 * Math.cos(HALF_ANGLE_45));

            invalidateSelf();
        }
    }

    public void setBarGap(float barGap) {
        if (barGap != this.barGap) {
            this.barGap = barGap;
            invalidateSelf();
        }
    }

    /**
     * Sets whether the bars should rotate during the progress animation.
     */
    public void setSpin(boolean spin) {
        if (this.spin != spin) {
            this.spin = spin;
            invalidateSelf();
        }
    }

    /**
     * Set whether to mirror animation direction.
     */
    public void setMirror(boolean mirror) {
        if (this.mirror != mirror) {
            this.mirror = mirror;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        boolean flip;
        switch (direction) {
            case 0:
                flip = false;
                break;
            case 1:
                flip = true;
                break;
            case 3:
                flip = DrawableTints.getLayoutDirection(this) == 0;
                break;
            default:
                flip = DrawableTints.getLayoutDirection(this) == 1;
                break;
        }

        // Interpolated widths for arrow bars
        final float arrowHeadBarLength = (float) Math.sqrt(arrowHeadLength * arrowHeadLength * 2);
        final float arrowWidth = lerp(barLength, arrowHeadBarLength, progress);
        final float arrowShaftLength = lerp(barLength, this.arrowShaftLength, progress);

        // Interpolated size for middle bar
        final float middleBarCut = Math.round(
                lerp(0, shaftOffset, progress));

        // The rotation of the top and bottom bars (that make up the arrow point)
        final float rotation = lerp(0, HALF_ANGLE_45, progress);

        // The rotation angle of the entire canvas, different of each direction combination
        final float canvasRotate = lerp(flip ? 0 : -180, flip ? 180 : 0, progress);
        // At progress 0 the rotation is 0, so the outer bars are flat with horizontal size
        // arrowWidth and vertical size 0.
        final float topBottomArrowSize = Math.round(arrowWidth * Math.cos(rotation));
        final float topBottomArrowSize1 = Math.round(arrowWidth * Math.sin(rotation));

        path.rewind();

        // Vertical offset of the outer bars from the middle one: stroke width plus gap when
        // stacked at 0, shrinking to -shaftOffset at 1 where the legs start at the shaft end.
        final float barThickness = lerp(
                paint.getStrokeWidth() + barGap, -shaftOffset, progress);

        // The shaft is centered on x = 0 so the canvas rotation turns it about its middle.
        final float arrowEdge = -arrowShaftLength / 2f;
        path.moveTo(arrowEdge + middleBarCut, 0f);
        path.rLineTo(arrowShaftLength - middleBarCut * 2, 0f);

        // top bar
        path.moveTo(arrowEdge, barThickness);
        path.rLineTo(topBottomArrowSize, topBottomArrowSize1);

        // bottom bar
        path.moveTo(arrowEdge, -barThickness);
        path.rLineTo(topBottomArrowSize, -topBottomArrowSize1);

        path.close();

        canvas.save();
        final float pdmBarThickness = paint.getStrokeWidth();
        // Example: height 24, stroke 2, gap 3 gives lineLength 24 − 6 − 6 = 12 and centerVertical
        // (3 + 3) + 3 × 2 = 12, half the height.
        final float lineLength = bounds.height() - 3 * pdmBarThickness - 2 * barGap;
        // Draw the arrow and bars a bit lower so it's centered vertically
        final float centerVertical = (pdmBarThickness * 3 / 2 + barGap) +
                ((int) (lineLength / 4)) * 2;
        canvas.translate(bounds.centerX(), centerVertical);
        if (spin) {
            // Spinning turns the canvas from -180° to 0°, or from 0° to 180° when flipped. The
            // direction is reversed when exactly one of mirror and flip is set.
            canvas.rotate(canvasRotate * ((mirror ^ flip) ? -1 : 1));
        } else if (flip) {
            // Without spin a flipped icon is drawn rotated a fixed 180° at every progress.
            canvas.rotate(180);
        }

        canvas.drawPath(path, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != paint.getAlpha()) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    /**
     * @param progress interpolation factor between the bars (0) and the arrow (1)
     */
    public void setProgress(float progress) {
        if (this.progress != progress) {
            this.progress = progress;
            invalidateSelf();
        }
    }

    private static float lerp(float a, float b, float t) {
        // t = 0 returns a and t = 1 returns b; lerp(0, 180, 0.25) is 45.
        return a + t * (b - a);
    }
}
