/*
 * A RelativeLayout that paints its own content: a small title at the top left, optional icons at
 * the top right, and a large bold value with an optional unit along the bottom, over a background
 * chosen from a fixed set of states. applyAttributes reads the starting text, sizes, background,
 * wide-value mode and history type from XML. After that, callers push updates through setValues,
 * setTitle, setBackgroundValue and the flashing and best flags, which invalidate only when
 * something changes. onDraw reads all of this state on every frame. getContentRight, getIconRect
 * and getLeftLimit are shared between drawing and the placement of a child EventNotificationView,
 * and when a history type is set, a tap toggles a lazily built HistoryHover that describes the
 * measurement.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import static com.obrivik.gpslibrary.StringUtils.LOCSTR;
import static com.obrivik.gpslibrary.StringUtils.getFormattedResource;
import static com.obrivik.gpslibrary.StringUtils.measureTextWidth;
import static unnamed.DrawingUtils.dpToPx;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.FixTypes.GPSRecordDataType;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.gpslibrary.views.EventNotificationView;
import com.obrivik.laptimer.views.DiagramGadget;
import com.obrivik.tripmaster.R;

import unnamed.DiagramBitmapRenderer;
import unnamed.DrawingUtils;
import unnamed.HistoryHover;
import unnamed.HoverDialog;
import unnamed.ThemeHelper;

public class DigitalGadget extends RelativeLayout implements HoverDialog.HoverDismissListener{

    /**
     * These typefaces are static, so assigning one changes the title and unit font of every gadget
     * at its next draw.
     */
    public static Typeface regularTypeface = Typeface.DEFAULT;
    public static Typeface unitTypeface = Typeface.DEFAULT;
    /**
     * When true, the value is centred and the unit follows it directly, and the unit width is
     * reserved on both sides so the value stays centred.
     */
    public boolean centered;
    /**
     * Used as a regular-expression fragment anchored at the start of the value; the matched
     * leading text is drawn faintly at alpha 25. applyAttributes sets it to an empty string, which
     * matches zero characters, so nothing is dimmed.
     */
    public String prefixToHide;
    /**
     * Shared by onDraw and getTitleHeight, which both change its size and typeface; onDraw resets
     * it at the start of each frame.
     */
    protected Paint paint;
    protected String title;
    protected String unit;
    protected String value;
    protected float titleSize;
    protected float valueSize;
    protected float unitSize;
    /**
     * The negated descent of the bold value font, so the value baseline sits that many pixels
     * above the bottom edge.
     */
    protected float baselineOffset;
    protected Drawable decorationIcon;
    protected Background background = Background.NormalBackground;
    protected WideValueMode wideValueMode;
    protected boolean shadowed;
    protected boolean flashing;
    protected boolean best;
    protected boolean bestSoFar;
    /**
     * Applied only to the background colour and drawable, not to text or icons.
     */
    protected int alpha;
    /**
     * When set and centered is false, the value starts just right of the horizontal middle instead
     * of being right-aligned.
     */
    protected boolean centerValue;
    /**
     * Holds the background from before a press, so ACTION_UP or ACTION_CANCEL can restore it.
     */
    protected Background savedBackground;

    /**
     * Static cache shared by all instances and keyed only on unitSize, so the unit width is
     * measured again only when a gadget with a different unit size asks for it.
     */
    static float cachedTextSize = 0;
    static int cachedUnitWidth = 0;
    protected HistoryHover helpPopup;
    protected GPSRecordDataType historyType;
    /**
     * True only while a non-null click listener is installed; onTouchEvent shows press feedback
     * only in that case.
     */
    private boolean clickListenerSet;

    /**
     * Reused Rect objects, so onDraw allocates nothing for bounds on each frame.
     */
    private Rect drawingRect = new Rect();
    private Rect clipRect = new Rect();
    private Rect iconBounds = new Rect();

    /**
     * Hook for subclasses; every measurement and drawing of the value uses this typeface, and so
     * does the baseline computation.
     */
    protected Typeface getBoldTypeface() {
        return Typeface.DEFAULT_BOLD;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Chooses how onDraw handles a value wider than its space: keep it as is, squeeze it
     * horizontally, or step the font size down.
     */
    enum WideValueMode {
        WideValueKeep,
        WideValueShrink,
        WideValueSizeFont
    }


    public DigitalGadget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads all XML attributes, which also creates the Paint that the drawing and measuring
        // methods need.
        applyAttributes(attrs);
    }

    /**
     * Visual states; getBackgroundColor maps each one to a text and tint colour, and
     * drawBackground maps it to a colour or a drawable.
     */
    public enum Background {
        NormalBackground,
        HighlightBackground,
        LowWarningBackground,
        YellowBackground,
        WhiteBackground,
        ErrorBackground,
        RedBackground,
        OkBackground,
        NoBackground,
        WarningBackground
    }

    protected void applyAttributes(AttributeSet attrs) {
        // Makes the platform background transparent because drawBackground paints the whole area
        // itself.
        setBackgroundColor(0);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DigitalGadget);

        title = a.getString(2);
        value = a.getString(8);
        unit = a.getString(6);

        // A missing value or title becomes an empty string, while unit may stay null, which means
        // no unit is drawn and no unit space is reserved.
        if(value == null) value = "";
        if(title == null) title = "";

        background = Background.NormalBackground;
        // Integer codes 1 to 9 map to states in an order that differs from the enum's order; 0, an
        // absent attribute or any other code gives NormalBackground.
        switch(a.getInteger(0, 0))
            {
                case 1: background = Background.HighlightBackground; break;
                case 2: background = Background.WarningBackground; break;
                case 3: background = Background.YellowBackground; break;
                case 4: background = Background.WhiteBackground; break;
                case 5: background = Background.ErrorBackground; break;
                case 6: background = Background.RedBackground; break;
                case 7: background = Background.OkBackground; break;
                case 8: background = Background.NoBackground; break;
                case 9: background = Background.LowWarningBackground; break;
                default: background = Background.NormalBackground; break;
            }

        centered = a.getBoolean(1, false);
        switch(a.getInteger(10, 0))
        {
            case 1: wideValueMode = WideValueMode.WideValueShrink; break;
            case 2: wideValueMode = WideValueMode.WideValueSizeFont; break;
            default: wideValueMode = WideValueMode.WideValueKeep; break;
        }

        // Chooses a second pair of size attributes. When those attributes are absent, the raw
        // pixel defaults are 54 for the value and 13 for the unit, instead of 26 and 13.
        boolean really_large = a.getBoolean(11, false);

        titleSize = a.getDimension(5, 13.0F);

        if(really_large)
        {
            valueSize = a.getDimension(13, 54.0F);
            unitSize = a.getDimension(12, 13.0F);
        }
        else {
            valueSize = a.getDimension(9, 26.0F);
            unitSize = a.getDimension(7, 13.0F);
        }

        Paint tempPaint = new Paint();
        Paint.FontMetrics fonts = new Paint.FontMetrics();

        // The descent is measured with the bold typeface at value size, matching how onDraw
        // renders the value.
        tempPaint.setTextSize(valueSize);
        tempPaint.setTypeface(getBoldTypeface());
        tempPaint.getFontMetrics(fonts);

        // For example, a descent of 6 px gives baselineOffset -6, so the value baseline is drawn 6
        // px above the bottom edge.
        baselineOffset = -fonts.descent;

        // setHistoryType also installs or clears the click listener, so this choice decides
        // whether a tap opens the help popup.
        switch(a.getInteger(3, 0)) {
            case 1: setHistoryType(GPSRecordDataType.GPSRecordDataGPSSpeed); break;
            case 2: setHistoryType(GPSRecordDataType.GPSRecordDataOBDSpeed); break;
            case 3: setHistoryType(GPSRecordDataType.GPSRecordDataHeight); break;
            case 4: setHistoryType(GPSRecordDataType.GPSRecordDataLateralAcceleration); break;
            case 5: setHistoryType(GPSRecordDataType.GPSRecordDataLinealAcceleration); break;
            case 6: setHistoryType(GPSRecordDataType.GPSRecordDataOverallAcceleration); break;
            case 7: setHistoryType(GPSRecordDataType.GPSRecordDataNumSatellites); break;
            case 8: setHistoryType(GPSRecordDataType.GPSRecordDataAccuracy); break;
            default: setHistoryType(GPSRecordDataType.GPSRecordDataNone); break;
        }

        // Recycled only after the last attribute read, since a TypedArray must not be used after
        // recycle.
        a.recycle();

        prefixToHide = "";

        flashing = false;
        best = false;
        bestSoFar = false;
        shadowed = false;
        alpha = 255;

        // Created last, so getTitleHeight and onDraw must not run before applyAttributes has
        // finished.
        paint = new Paint();

    }

    /**
     * This setter and the two best setters below invalidate only on a real change, which avoids
     * needless redraws on repeated calls.
     */
    public void setFlashing(boolean flashing) {
        if(this.flashing != flashing) {
            this.flashing = flashing;
            invalidate();
        }
    }

    public void setBest(boolean best) {
        if (this.best != best) {
            this.best = best;
            invalidate();
        }
    }

    public void setBestSoFar(boolean bestSoFar) {
        if (this.bestSoFar != bestSoFar) {
            this.bestSoFar = bestSoFar;
            invalidate();
        }
    }

    public boolean hasClickHandler() {
        return clickListenerSet;
    }

    /**
     * Overridden so that hasClickHandler reflects whether a listener is present; passing null both
     * clears the listener and disables press highlighting.
     */
    public void setOnClickListener(OnClickListener listener) {
        clickListenerSet = listener != null;
        super.setOnClickListener(listener);
    }

    /**
     * best wins over bestSoFar; with neither set, the colour falls back to the same theme colour
     * that getBackgroundColor uses by default.
     */
    private void applyColor(Paint p, boolean best, boolean bestSoFar) {
        if (best) {
            p.setColor(getContext().getResources().getColor(R.color.ColorFastestOrWinning));
        } else if (bestSoFar) {
            p.setColor(getContext().getResources().getColor(R.color.ColorFastestSoFar));
        } else {
            p.setColor(ThemeHelper.getThemeColor(6, getContext()));
        }
    }

    /**
     * Returns the reserved width for any unit: the width of the current speed-unit string at
     * unitSize plus 2 dp, whatever the actual unit text is. The layout editor preview measures a
     * fixed string instead.
     */
    public int getUnitWidth() {
        if(isInEditMode()) {
            if(cachedUnitWidth == 0 || cachedTextSize != unitSize) {
                cachedTextSize = unitSize;
                cachedUnitWidth = (int)measureTextWidth(LOCSTR("km/h"), unitTypeface, unitSize) + dpToPx(2);
            }
        } else {
            if (cachedUnitWidth == 0 || cachedTextSize != unitSize) {
                cachedTextSize = unitSize;
                cachedUnitWidth = (int) measureTextWidth(LOCSTR(Units.SpeedUnitStr()), unitTypeface, unitSize) + dpToPx(2);
            }
        }
        return cachedUnitWidth;
    }

    /**
     * Subclasses that return false have their unit drawn at valueSize instead of unitSize.
     */
    public boolean shouldSizeUnit() {
        return true;
    }

    /**
     * With a history type set, the history icon takes the first slot and getDecorationIcon
     * supplies the second; without one, the decoration icon moves into the first slot. This keeps
     * each icon from being drawn twice.
     */
    public Drawable getHistoryIcon() {
        if(historyType != GPSRecordDataType.GPSRecordDataNone) {
            return DrawingUtils.getDrawableCompat(this, R.drawable.historyicon);
        } else
            return decorationIcon;
    }

    public Drawable getDecorationIcon() {
        if(historyType != GPSRecordDataType.GPSRecordDataNone) {
            return decorationIcon;
        } else
            return null;
    }

    /**
     * A square 1.5 times the title size, rounded; for example, a title size of 13 gives 19.5,
     * which rounds to 20.
     */
    protected int getIconSize() {
        return (int)Math.round(titleSize * 1.5);
    }

    // Height of the title line drawn at the top: the 2 dp padding plus the title font's line height.
    protected float getTitleHeight() {
        paint.setTextSize(titleSize);
        paint.setTypeface(regularTypeface);
        return DrawingUtils.dpToPx(2) - paint.ascent() + paint.descent();
    }

    /**
     * Starts 2 dp in from the right edge and subtracts each visible icon's width plus a 2 dp gap,
     * but only at the standard detail level. For example, with a width of 300, 2 dp = 4 px and one
     * 40 px icon, the result is 300 - 4 - 44 = 252.
     */
    public int getContentRight() {
        int left = getWidth() - dpToPx(2);
        if (ThemeHelper.isDetailLevelEnabled(ThemeHelper.detailLevelStandard)) {
            Drawable d = getHistoryIcon();
            if (d != null)
                left -= d.getIntrinsicWidth() + dpToPx(2);
            d = getDecorationIcon();
            if (d != null)
                left -= d.getIntrinsicWidth() + dpToPx(2);
        }

        return left;
    }

    /**
     * A square box of icon size whose right edge is at getContentRight and whose top is 2 dp down;
     * both onLayout and setDecorationIcon place the notification view in it.
     */
    public Rect getIconRect() {
        Rect result = new Rect();
        result.right = getContentRight();
        result.left = result.right - getIconSize();
        result.top = dpToPx(2);
        result.bottom = result.top + getIconSize();
        return result;
    }

    public EventNotificationView getNotificationView() {
        for(int i = 0; i < getChildCount(); ++i) {
            if(getChildAt(i) instanceof EventNotificationView) {
                return (EventNotificationView)getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Changes only the alpha, so the views keep their layout position and still receive layout
     * passes.
     */
    public void setSendReceiveHidden(boolean hide) {
        for(int i = 0; i < getChildCount(); ++i) {
            if(getChildAt(i) instanceof EventNotificationView) {
                getChildAt(i).setAlpha(hide ? 0.0f : 1.0f);
            }
        }
    }

    /**
     * The x limit up to which the title may extend; when a notification view child exists, it
     * moves further left to 2 dp before that view's box.
     */
    public int getLeftLimit() {
        int left = getContentRight();
        for(int i = 0; i < getChildCount(); ++i) {
            if(getChildAt(i) instanceof EventNotificationView) {
                left = getIconRect().left - dpToPx(2);
                break;
            }
        }

        return left;
    }

    /**
     * Runs after RelativeLayout has placed its children, so the notification view's own layout
     * rules are overridden by the icon box.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        EventNotificationView view = getNotificationView();
        if(view != null) {
            Rect iconRect = getIconRect();
            view.layout(iconRect.left, iconRect.top, iconRect.right, iconRect.bottom);
        }
    }

    /**
     * onDraw uses this value as the colour for the title, value, unit and icon tint.
     * WhiteBackground gives opaque black, and NormalBackground and any unlisted state use the
     * default theme colour.
     */
    public int getBackgroundColor() {
        int backgroundColor;
        switch(background) {
            case YellowBackground: backgroundColor = ThemeHelper.getThemeColor(10, getContext()); break;
            case HighlightBackground: backgroundColor = ThemeHelper.getThemeColor(3, getContext()); break;
            case WarningBackground: backgroundColor = ThemeHelper.getThemeColor(9, getContext()); break;
            case LowWarningBackground: backgroundColor = ThemeHelper.getThemeColor(4, getContext()); break;
            case ErrorBackground: backgroundColor = ThemeHelper.getThemeColor(2, getContext()); break;
            case NoBackground: backgroundColor = ThemeHelper.getThemeColor(5, getContext()); break;
            case RedBackground: backgroundColor = ThemeHelper.getThemeColor(8, getContext()); break;
            case OkBackground: backgroundColor = ThemeHelper.getThemeColor(7, getContext()); break;
            case WhiteBackground: backgroundColor = 0xff000000; break;
            default: backgroundColor = ThemeHelper.getThemeColor(6, getContext()); break;
        }
        return backgroundColor;
    }

    /**
     * Paints either a solid colour or a stretched theme drawable, depending on the state; only the
     * default branch also adds a logo drawable.
     */
    private void drawBackground(Canvas canvas) {
        Drawable backgroundDrawable = null;
        Drawable logoDrawable = null;
        int backgroundColor = 0;

        switch(background) {
            case ErrorBackground:
                backgroundDrawable = ThemeHelper.getThemeDrawable(15, getContext());
                break;
            case HighlightBackground:
                backgroundDrawable = ThemeHelper.getThemeDrawable(16, getContext());
                break;
            case LowWarningBackground:
                backgroundDrawable = ThemeHelper.getThemeDrawable(17, getContext());
                break;
            case NoBackground:
                backgroundColor = ThemeHelper.getThemeColor(0, getContext());
                break;
            case WhiteBackground:
                backgroundColor = 0xffffffff;
                break;
            case RedBackground:
                backgroundDrawable = ThemeHelper.getThemeDrawable(20, getContext());
                break;
            case OkBackground:
                backgroundDrawable = ThemeHelper.getThemeDrawable(19, getContext());
                break;
            case WarningBackground:
                backgroundDrawable = ThemeHelper.getThemeDrawable(21, getContext());
                break;
            case YellowBackground:
                backgroundDrawable = ThemeHelper.getThemeDrawable(22, getContext());
                break;
            default:
                backgroundDrawable = ThemeHelper.getThemeDrawable(18, getContext());
                logoDrawable = ThemeHelper.getThemeDrawable(23, getContext());
                break;
        }

        getDrawingRect(drawingRect);

        // A colour of 0 means no solid fill. For a colour fill, the alpha is the lower of the
        // view's alpha and the colour's own alpha: for example, alpha 128 over an opaque colour
        // draws at 128.
        if (backgroundColor != 0) {
            int backgroundAlpha = alpha < Color.alpha(backgroundColor) ? alpha : Color.alpha(backgroundColor);
            canvas.drawColor(Color.argb(backgroundAlpha, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)));
        }
        if (backgroundDrawable != null ) {
            backgroundDrawable.setAlpha(alpha);
            backgroundDrawable.setBounds(drawingRect);
            backgroundDrawable.draw(canvas);
        }
        if (logoDrawable != null) {
            // The logo keeps its own size and is only moved, so that its top-left corner sits at x
            // 0 and at 2 dp plus unitSize from the top.
            Rect bounds = logoDrawable.copyBounds();
            bounds.offsetTo(0, dpToPx(2) + (int) unitSize);
            logoDrawable.setBounds(bounds);
            logoDrawable.draw(canvas);
        }
    }

    public void setDecorationIcon(int drawableId) {
        setDecorationIcon(DrawingUtils.getDrawableCompat(this, drawableId));
    }

    /**
     * The notification view is placed again because getIconRect depends on getContentRight, and
     * that changes when an icon is added or removed.
     */
    public void setDecorationIcon(Drawable icon) {
        decorationIcon = icon;
        for(int i = 0; i < getChildCount(); ++i) {
            View v = getChildAt(i);
            if(v instanceof EventNotificationView) {
                Rect iconRect = getIconRect();
                v.layout(iconRect.left, iconRect.top, iconRect.right, iconRect.bottom);
            }
        }
        invalidate();
    }

    public boolean hasDecorationIcon() {
        return decorationIcon != null;
    }

    /**
     * Treats a null value or the "-" placeholder as having no value.
     */
    protected boolean hasNoValue() {
        if(value == null)
            return true;

        return value.equals("-");
    }

    /**
     * Drawing order: background, optional debug overlay, icons, title, value, and then unit, with
     * each later layer painted over the earlier ones.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int textColor = getBackgroundColor();

        // Clears the text scale, alpha and shadow left from the previous frame before the text
        // colour is set.
        paint.reset();
        paint.setColor(textColor);
        paint.setAntiAlias(true);

        drawBackground(canvas);

        // Debug overlay: a red box from the title limit to the right edge, one icon size tall,
        // which shows the space kept free for icons.
        if (Defines.cachedLayoutHints()) {
            int left = getLeftLimit();
            int preservedColor = paint.getColor();
            paint.setColor(0xffff0000);     // Red
            getDrawingRect(clipRect);
            clipRect.left = left;
            clipRect.bottom = getIconSize();
            canvas.drawRect(clipRect, paint);
            paint.setColor(preservedColor);
        }

        // The first icon sits 2 dp from the right edge at its intrinsic size. The second is
        // shifted left by its own width plus 2 dp, but it keeps the first icon's top and bottom.
        if(ThemeHelper.isDetailLevelEnabled(ThemeHelper.detailLevelStandard)) {
            Drawable historyIcon = getHistoryIcon();
            if (historyIcon != null) {
                int iconWidth = historyIcon.getIntrinsicWidth();
                iconBounds.left = getWidth() - iconWidth - dpToPx(2);
                iconBounds.right = iconBounds.left + iconWidth;
                iconBounds.top = dpToPx(2);
                iconBounds.bottom = iconBounds.top + historyIcon.getIntrinsicHeight();
                DrawingUtils.applyTint(historyIcon, textColor);
                historyIcon.setBounds(iconBounds);
                historyIcon.draw(canvas);

                Drawable decorationIcon = getDecorationIcon();
                if (decorationIcon != null) {
                    iconWidth = decorationIcon.getIntrinsicWidth();
                    iconBounds.right -= iconWidth + dpToPx(2);
                    iconBounds.left -= iconWidth + dpToPx(2);
                    DrawingUtils.applyTint(decorationIcon, textColor);
                    decorationIcon.setBounds(iconBounds);
                    decorationIcon.draw(canvas);
                }
            }
        }

        if(title != null) {
            String localizedTitle = LOCSTR(title);

            float left = getLeftLimit();
            float width = left;
            float padding = DrawingUtils.dpToPx(2);

            paint.setTextSize(titleSize);
            paint.setTypeface(regularTypeface);

            float y = DrawingUtils.dpToPx(2) - paint.ascent();

            // If the lookup returns the key itself, the key text is not used and a plain "."
            // serves as the abbreviation mark.
            String abbreviationMark =  LOCSTR(R.string.ls_kAbbreviation);

            if(abbreviationMark.equals("kAbbreviation"))
                abbreviationMark = ".";

            // The extra 1 px tolerates rounding, so a title that is exactly as wide as the space
            // is still drawn whole.
            if(padding + paint.measureText(localizedTitle) < width + 1) {
                canvas.drawText(localizedTitle, padding, y, paint);
            } else {
                localizedTitle += abbreviationMark;

                // Drops one character before the mark on each pass while the title is too wide,
                // but never goes below 6 characters. For example, "Lateral." becomes "Latera." and
                // then "Later.", where the loop stops even if it still overflows.
                while(localizedTitle.length() > 6 && padding + paint.measureText(localizedTitle) > width + 1) {
                    localizedTitle  = localizedTitle.substring(0, localizedTitle.length() - 1 - abbreviationMark.length());
                    localizedTitle += abbreviationMark;
                }

                canvas.drawText(localizedTitle, padding, y, paint);
            }
        }

        // While flashing, the value and unit are drawn only when Timer.OnIfFlashing is true, so
        // they blink while the title stays visible.
        if ((!flashing || Timer.OnIfFlashing()) && this.value != null) {
            float padding = dpToPx(4);
            // The negative padding pulls the unit 2 dp closer to the value.
            float valuePadding = dpToPx(-2);
            float width = getWidth() - 2*padding;
            float fontSize = valueSize;

            if(unit != null) {
                // For example, with a width of 300, padding of 8 px, a unit width of 60 and
                // valuePadding of -4: non-centred gives 284 - 56 = 228, and centred gives 284 -
                // 112 = 172.
                width -= centered ? 2*(getUnitWidth() + valuePadding) : getUnitWidth() + valuePadding;
            }

            float horizontalScale = 1.0f;
            // wideValueMode may be null only if applyAttributes never ran, which the constructor
            // rules out.
            switch(wideValueMode) {
                case WideValueKeep:
                    //
                    // Standard case, do nothing
                    //
                    break;
                case WideValueSizeFont:
                //
                // Make the font smaller if necessary
                //

                while(StringUtils.measureTextWidth(this.value, getBoldTypeface(), fontSize) > width && fontSize > unitSize) {
                    // Shrinks the font 1 px at a time, but never below unitSize, so a very long
                    // value can still overflow.
                    fontSize--;
                }
                paint.setTextSize(fontSize);
                    break;
                case WideValueShrink: {
                    //
                    // Shrink the text width if necessary
                    //

                    float fontWidth = StringUtils.measureTextWidth(this.value, getBoldTypeface(), this.valueSize);
                    if (fontWidth > width && fontWidth > 0) {
                        // For example, a 300 px value in 228 px of space gives a scale of 0.76;
                        // the text is squeezed, not resized, so its height is unchanged.
                        horizontalScale = width / fontWidth;
                    }
                }
                    break;
            }

            paint.setTypeface(getBoldTypeface());
            // The size is set here too because the Keep and Shrink modes never set it.
            paint.setTextSize(fontSize);
            paint.setTextScaleX(horizontalScale);

            //
            // X Position of string
            //

            float w = StringUtils.measureTextWidth(this.value, getBoldTypeface(), fontSize) * horizontalScale;

            float x;

            // Centred places the value in the middle. centerValue starts it right of centre,
            // shifted by the unit width. Otherwise the value is right-aligned, leaving room for
            // the unit.
            if (centered) {
                x = getWidth() / 2.0f - w / 2.0f;
            } else if (centerValue) {
                x = padding + getWidth() / 2.0f;

                if (unit != null) {
                    x += getUnitWidth() + valuePadding;
                }

            } else {
                x = getWidth() - padding - w;

                if (unit != null) {
                    x -= getUnitWidth() + valuePadding;
                }
            }

            // Y Position of string
            float y = getHeight() + baselineOffset;

            //
            // Render the value
            //

            String rendered = value;

            // The leading match is drawn at alpha 25, and x moves past its scaled width. For
            // example, with the value "007.5" and the prefix "0+", "00" is drawn faintly and "7.5"
            // normally.
            if (prefixToHide != null) {
                String stripped = rendered.replaceAll("^(" + prefixToHide + ")", "");
                int strippedLength = rendered.length() - stripped.length();
                if(strippedLength > 0) {
                    String strippedRendered = rendered.substring(0, strippedLength);
                    rendered = stripped;
                    int oldAlpha = paint.getAlpha();
                    paint.setAlpha(25);
                    canvas.drawText(strippedRendered, x, y, paint);
                    x += StringUtils.measureTextWidth(strippedRendered, getBoldTypeface(), fontSize) * horizontalScale;
                    paint.setAlpha(oldAlpha);
                }
            }

            // Re-measured for the visible part only, so a centred unit is appended right after the
            // visible text.
            w = StringUtils.measureTextWidth(rendered, getBoldTypeface(), fontSize) * horizontalScale;

            // The shadow applies only to the value text and is cleared right after it is drawn, so
            // the unit has none.
            if(shadowed)
                paint.setShadowLayer(5, 6.5f, 6.5f, 0xff000000);

            if (best || bestSoFar) {
                applyColor(paint, best, bestSoFar);
            } else {
                paint.setColor(textColor);
            }

            canvas.drawText(rendered, x, y, paint);
            paint.clearShadowLayer();

            //
            // Render the unit
            //

            float useUnitSize = this.unitSize;
            if (unit != null) {

                float unitX;

                // Resets the horizontal squeeze so that the unit is never compressed along with
                // the value.
                paint.setTextScaleX(1.0f);
                paint.setTextSize(this.unitSize);
                paint.setTypeface(unitTypeface);
                if(!shouldSizeUnit()) {
                    useUnitSize = this.valueSize;
                }
                paint.setTextSize(useUnitSize);

                // The unit goes left of the value for centerValue, directly after it for centered,
                // or right-aligned in its reserved column otherwise.
                if (centerValue) {
                    unitX = (centered ? x : getUnitWidth())
                            - (measureTextWidth(unit, unitTypeface, useUnitSize) + valuePadding);
                } else if (centered) {
                    unitX = x + w + valuePadding; // Elegantly append after the string
                } else {
                    unitX = getWidth() - getUnitWidth() + valuePadding;
                }

                // No unit is drawn next to the "-" placeholder; value cannot be null here because
                // the enclosing check requires it.
                if (!value.equals("-")) {
                    y = getHeight() + baselineOffset;
                    canvas.drawText(LOCSTR(unit), unitX, y, paint);
                }
            }
        }
    }

    /**
     * Reports whether a value would fit at full valueSize without squeezing or shrinking. It uses
     * margins close to onDraw's, with a +2 dp unit gap instead of onDraw's -2 dp.
     */
    protected boolean fitsValue(String useValue) {
        float width = getWidth() - (centered
                ? 2 * (unit != null ? getUnitWidth() + dpToPx(2) : dpToPx(4))
                : dpToPx(4) + (unit != null ? getUnitWidth() + dpToPx(2) : 0));
        float w = StringUtils.measureTextWidth(useValue, getBoldTypeface(), valueSize);
        return w <= width;
    }

    /**
     * Returns this when anything changed, or whenever the gadget is flashing, and null otherwise.
     * Flashing forces an invalidate on every call so that the blinking keeps being redrawn.
     */
    public DigitalGadget setValues(String useValue, String useUnit) {
        boolean changed = false;

        if (value == null || !value.equals(useValue)) {
            this.value = useValue;
            changed = true;
        }

        // Compares the units safely when either is null: two nulls count as equal, and switching
        // between null and a string counts as a change.
        if (unit == null || useUnit == null) {
            if (unit != useUnit) {
                unit = useUnit;
                changed = true;
            }
        } else {
            if (!unit.equals(useUnit)) {
                unit = useUnit;
                changed = true;
            }
        }

        if(flashing) {
            changed = true;
        }

        if (changed) {
            invalidate();
        }
        return changed ? this : null;
    }

    /**
     * A null argument is ignored, so a restore with an unset savedBackground leaves the current
     * background in place.
     */
    public void setBackgroundValue(Background useBackground) {
        if (useBackground != null && background != useBackground) {
            background = useBackground;
            invalidate();
        }
    }



    /**
     * With a click handler, pressing flips between the highlight and normal backgrounds, and
     * release restores the previous one. Every ACTION_UP with a handler calls performClick. The
     * method returns true in all cases, so the gadget consumes every touch event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (hasClickHandler()) {
                    savedBackground = background;
                    if(background == Background.HighlightBackground)
                        setBackgroundValue(Background.NormalBackground);
                    else
                        setBackgroundValue(Background.HighlightBackground);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (hasClickHandler()) {
                    performClick();
                    setBackgroundValue(savedBackground);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (hasClickHandler()) {
                    setBackgroundValue(savedBackground);
                }
                break;
        }

        return true;
    }

    /**
     * A null title is shown as the literal text "(null)" rather than left blank.
     */
    public void setTitle(String useTitle) {
        if(useTitle == null)
            useTitle = "(null)";

        if (!useTitle.equals(title)) {
            this.title = useTitle;
            invalidate();
        }
    }

    /**
     * Rebuilds the diagram for the current history type on every refresh; it relies on helpPopup
     * having already been created by onSettled.
     */
    @Override
    public void onHoverRefresh(HoverDialog dialog) {
        DiagramGadget dg = (DiagramGadget) helpPopup.findViewById(R.id.diagramGadget);
        DiagramBitmapRenderer renderer = new DiagramBitmapRenderer();
        renderer.configureDiagram(dg, historyType);
        dg.invalidate();
    }

    private HistoryHover onSettled() {
        if(helpPopup == null) {
            helpPopup = new HistoryHover((Activity) getContext());
            helpPopup.setDismissListener(this);
            ((TextView)helpPopup.findViewById(R.id.titleLabel)).setText(LOCSTR(title));
            TextView tv = (TextView)helpPopup.findViewById(R.id.commentLabel);

            String copyright = null;

            switch(historyType) {
                case GPSRecordDataOBDSpeed:
                    tv.setText(String.format(getFormattedResource(R.string.ls_Wheel_speed___s__of_vehicle_), Units.SpeedUnitStr()));
                    break;
                case GPSRecordDataHeight:
                    tv.setText(String.format(getFormattedResource(R.string.ls_Height___s__above_mean_sea_level__GPS_measured_accuracy_is_low_), Units.shortHeightUnitStr()));
                    break;
                case GPSRecordDataLateralAcceleration:
                    tv.setText(LOCSTR(R.string.ls_Lateral_acceleration_as_a_multiple_of__g___between_9_78_and_9_82_m_s2__));
                    break;
                case GPSRecordDataLinealAcceleration:
                    tv.setText(LOCSTR(R.string.ls_Lineal_acceleration_as_a_multiple_of__g___between_9_78_and_9_82_m_s2__));
                    break;
                case GPSRecordDataOverallAcceleration:
                    tv.setText(LOCSTR(R.string.ls_Overall_acceleration_as_a_multiple_of__g___between_9_78_and_9_82_m_s2__));
                    break;
                case GPSRecordDataNumSatellites:
                    tv.setText(LOCSTR(R.string.ls_Satellites_used_for_GPS_positioning__Only_for_supported_NMEA_devices_));
                    break;
                case GPSRecordDataAccuracy:
                    tv.setText(String.format(getFormattedResource(R.string.ls_Accuracy___s__of_GPS_fix_), Units.shortHeightUnitStr()));
                    break;
                case GPSRecordDataKpIndex:
                    tv.setText(LOCSTR(R.string.ls_K_index_quantifies_disturbances_of_earth_s_magnetic_field__Values___5_are_critical_for_GPS_operation_));
                    copyright = LOCSTR(R.string.ls_K_index_provided_by_GFZ_Potsdam);
                    break;
                default:
                    tv.setText(String.format(getFormattedResource(R.string.ls_Speed___s__of_vehicle_measured_using_GPS_and_Doppler_effect_), Units.SpeedUnitStr()));
                    break;
            }

            helpPopup.setCopyright(copyright);
        }
        return helpPopup;
    }


    public void showHelp() {
        // The timeout is 10 minutes, or 600000 ms; onSettled makes sure helpPopup exists before
        // toggle is called.
        onSettled().startTimeout(10*60*1000L);
        helpPopup.toggle();
    }

    /**
     * Any type other than GPSRecordDataNone installs a listener that opens the help popup, which
     * also turns on press highlighting through clickListenerSet.
     */
    public void setHistoryType(GPSRecordDataType type) {
        historyType = type;
        if(historyType != GPSRecordDataType.GPSRecordDataNone) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHelp();
                }
            });
        } else {
            setOnClickListener(null);
        }
    }

    /**
     * True at the full detail level, or when the debug level equals 3.
     */
    public static boolean isDebugEnabled() {
        return ThemeHelper.isDetailLevelEnabled(ThemeHelper.detailLevelFull) || Defines.DEBUG_LEVEL() == 0x03;
    }


}
