/*
 * Base for a dashboard overlay element: it decodes a bitmap at 160 dpi, derives a
 * resolution-dependent scale, and keeps two rectangles, bounds for the scaled frame on the canvas
 * and scaledBounds for the unscaled content size. updateLayout asks measureContent for the content
 * size, resizes both rectangles and invalidates the DashboardItemDrawer that the private
 * constructor attaches as layers. drawOverlay either delegates to that drawer or paints the bitmap
 * directly. A static pendingBitmap slot hands decoded bitmaps from loadBitmapSize back to the
 * caller. The on... hooks all return false here; subclasses override them and return true when an
 * event changed what they show.
 */
package com.obrivik.laptimer.views.dashboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.AccelerationFixType;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.model.TPMSFixType;
import com.obrivik.gpslibrary.utility.Tracing;

import unnamed.DashboardBitmapDrawer;
import unnamed.DashboardItemDrawer;

public class DashboardItem {

    /**
     * Grey at alpha 148 of 255 (about 58% opaque), used as the fill colour of backgroundPaint.
     */
    public static final int overlayTint = Color.argb(148, 128, 128, 128);

    boolean visible;

    public enum DashboardOverlayMode {
        DashboardOverlayNone,
        DashboardOverlayLapping,
        DashboardOverlayIntroExtro,
        DashboardOverlayEdit,
        DashboardOverlayThumbnail,
    }

    public enum DashboardItemGravity {
        DashboardItemGravitySouth,
        DashboardItemGravityNorth,
        DashboardItemGravityWest,
        DashboardItemGravityEast,
        DashboardItemGravityCenter,
    }

    public enum OverlayDetailsType {
        OverlayDetailsFull,
        OverlayDetailsTemplate,
        OverlayDetailsSquare,
    }

    GPSLibraryMedia.ResolutionType resolution;
    /**
     * measureContent reports a zero size while initialScale equals this value; with the defaults
     * (initialScale 1.0, threshold 0.0) the bitmap size is used.
     */
    float emptyThreshold = 0.0f;
    OverlayDetailsType detailsType;

    DashboardGadget gadget;
    DashboardItemDrawer layers;

    public DashboardItemGravity verticalGravity;
    public DashboardItemGravity horizontalGravity;
    public float scale;

    public Bitmap bitmap;
    /**
     * Holds the unscaled content size from updateLayout, while bounds holds that size times scale;
     * updateLayout writes only right and bottom, so the origin stays where it was.
     */
    RectF scaledBounds;
    public RectF bounds;

    public float initialScale;
    protected Paint backgroundPaint;
    protected Paint bitmapPaint;

    /**
     * Shared by every instance: the caller of loadBitmapSize must move this into bitmap and null
     * it straight away, before any other load overwrites it.
     */
    private static Bitmap pendingBitmap;

    /**
     * Decodes into pendingBitmap and returns the size in 160 dpi pixels, or 0/0 when decoding
     * yields null.
     */
    private static float[] loadBitmapSize(int resourceId, GPSLibraryMedia.ResolutionType aResolution, Context context) {
        pendingBitmap = loadBitmap(resourceId, context);
        return getBitmapSize(pendingBitmap);
    }

    private int resourceId;
    float defaultScale = 1.0f;

    /**
     * getSize hands out this same array on every call, so callers that keep the values must copy
     * them before the next call.
     */
    protected float[] sizeBuffer = new float[2];
    protected float[] cachedSize = new float[2];

    private Path clipPath = new Path();
    private RectF clipBounds = new RectF();

    /**
     * Reloads only when the id differs from the stored one; because resourceId starts at 0,
     * passing 0 loads nothing. Clearing the layers makes the drawer rebuild from the new bitmap.
     */
    void setResourceId(int aResourceId, Context context) {
        if (aResourceId != resourceId) {
            resourceId = aResourceId;
            loadBitmapSize(resourceId, resolution, context);
            bitmap = pendingBitmap;
            pendingBitmap = null;
            invalidateLayers();
        }
    }

    public DashboardItem(GPSLibraryMedia.ResolutionType aResolution, OverlayDetailsType detailType, DashboardGadget aGadget) {
        Log.e("ERROR", "class " + getClass() + " is missing the default constructor");
    }

    protected DashboardItem(GPSLibraryMedia.ResolutionType aResolution, int aResourceId, OverlayDetailsType detailType, int templateId, DashboardGadget aGadget) {

        this();

        resolution = aResolution;
        detailsType = detailType;
        gadget = aGadget;

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) aGadget.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Takes the shorter display side, so the on-screen scale is the same in portrait and
        // landscape; e.g. a 1080x2340 screen gives 1080 and, for the on-screen resolutions, a
        // scale of 1.0.
        int displayDimension = Math.min(metrics.widthPixels, metrics.heightPixels);
        scale = computeScale(resolution, displayDimension);

        // The template replaces aResourceId only for Template and Square details and only when a
        // non-zero template id is given; Full details always decode aResourceId.
        if ((templateId != 0)
                && ((detailType == OverlayDetailsType.OverlayDetailsTemplate) || (detailType == OverlayDetailsType.OverlayDetailsSquare))) {
            loadBitmapSize(templateId, aResolution, aGadget.getContext());
        } else {
            loadBitmapSize(aResourceId, aResolution, aGadget.getContext());
        }

        bitmap = pendingBitmap;
        pendingBitmap = null;
    }

    protected DashboardItem(GPSLibraryMedia.ResolutionType aResolution, OverlayDetailsType detailType, int templateId, DashboardGadget aGadget) {
        this(aResolution, 0, detailType, templateId, aGadget);
    }

    private DashboardItem() {

        visible = true;
        resolution = GPSLibraryMedia.ResolutionType.ResolutionHDVideo;
        verticalGravity = DashboardItemGravity.DashboardItemGravitySouth;
        horizontalGravity = DashboardItemGravity.DashboardItemGravityWest;
        scale = 1.0f;
        scaledBounds = new RectF();
        bounds = new RectF();
        initialScale = defaultScale;

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(overlayTint);
        backgroundPaint.setStyle(Paint.Style.FILL);

        // The drawer must exist before the hook call below, because an overriding hook may call
        // requestRedraw, which uses layers.
        layers = new DashboardBitmapDrawer(this);

        // Runs a possibly overridden hook with 65535 for both indices before the subclass
        // constructor and its field initializers have run, so an override sees its own fields at
        // their default values.
        onTrackLapChanged(65535, 65535, 0);
    }

    public boolean isInteractive() {
        return true;
    }

    public boolean isSelectable() {
        return false;
    }

    public boolean isMovable() {
        return false;
    }

    public boolean isDraggable() {
        return false;
    }

    public void setPosition(float[] position) {

        bounds.offsetTo(Math.round(position[0]), Math.round(position[1]));

        // our position on canvas has changed, invalidate the layers bitmap:
        layers.release();
    }

    public float[] getSize() {

        sizeBuffer[0] = bounds.width();
        sizeBuffer[1] = bounds.height();

        return sizeBuffer;
    }

    /**
     * Both margins grow with scale: at scale 1.0 they are 35 and 6 pixels, and at the HD video
     * scale of 2/3 they are about 23.3 and 4.
     */
    public float getContainerMargin() {
        return scale * 35.0f;
    }

    public float getItemMargin() {
        return scale * 6.0f;
    }

    /**
     * Uses exact float equality; returns true only when the scale changed and a relayout ran.
     */
    public boolean setScale(float aScale) {

        if (aScale != scale) {
            scale = aScale;
            updateLayout();
            return true;
        }

        return false;
    }

    public static float normalizeWidth(float width) {
        return width / 1080.0f;
    }

    /**
     * Fixed factors apply to recorded video and thumbnails, a display-relative factor to on-screen
     * modes, and 1.0 to any other resolution; e.g. ResolutionSDVideo gives 640/1440, about 0.444,
     * and a 720-pixel display gives 720/1080, about 0.667.
     */
    public static float computeScale(GPSLibraryMedia.ResolutionType aResolution, int dimension) {

        float result = 1.0f;

        switch (aResolution) {
            case ResolutionThumbnail:
                result = 160.0f / 4320.0f;
                break;
            case ResolutionUltraHDVideo:
                result = 2.0f;
                break;
            case ResolutionHDVideo:
                result = 720.0f / 1080.0f;
                break;
            case ResolutionSDVideo:
                result = 640.0f / 1440.0f;
                break;
            case ResolutionOnScreenLive:
            case ResolutionOnScreenVideo:
                result = normalizeWidth(dimension);
                break;
            default:
                break;
        }

        return result;
    }

    static float[] getBitmapSize(Bitmap aBitmap) {
        // Measures at 160 dpi to match loadBitmap's target density, and always returns a new
        // array, 0/0 for a null bitmap.
        return (aBitmap != null) ? new float[]{aBitmap.getScaledWidth(160), aBitmap.getScaledHeight(160)} : new float[]{0.0f, 0.0f};
    }

    static Bitmap loadBitmap(int resourceId, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTargetDensity = 160;
        return BitmapFactory.decodeResource(context.getResources(), resourceId, options);
    }

    /**
     * Returns true only when the whole-pixel part of the scaled width or height changed; a null
     * content size leaves both sizes at 0/0 and collapses the item.
     */
    boolean updateLayout() {

        boolean changed = false;

        float[] newContentSize = measureContent();
        float[] scaledSize = new float[2];
        float[] unscaledSize = new float[2];

        if (newContentSize != null) {
            // return our scaled size (derived from device resolution and default scales)
            scaledSize[0] = (newContentSize[0]) * scale;
            scaledSize[1] = (newContentSize[1]) * scale;

            // return our unscaled size
            unscaledSize[0] = (newContentSize[0]);
            unscaledSize[1] = (newContentSize[1]);
        }

        // Compares truncated values so sub-pixel drift does not trigger a relayout; e.g. 225 at
        // scale 0.667 gives 150.07, which matches an existing width of 150.0, so nothing changes.
        if ((int) scaledSize[0] != (int) bounds.width() || (int) scaledSize[1] != (int) bounds.height()) {

            if (Tracing.isClassEnabled(10)) {
                Tracing.TRACE(
                        10,
                        4,
                        getClass().getSimpleName() + "::layout () resizes from " + bounds.width() + "/" + bounds.height() + " to "
                                + scaledSize[0] + "/" + scaledSize[1]);
            }

            // resize to match new content size:
            bounds.right = bounds.left + scaledSize[0];
            bounds.bottom = bounds.top + scaledSize[1];
            scaledBounds.right = scaledBounds.left + unscaledSize[0];
            scaledBounds.bottom = scaledBounds.top + unscaledSize[1];
            changed = true;

            layers.invalidate();
        }

        return changed;
    }

    /**
     * Returns zero while initialScale equals emptyThreshold or when no bitmap is loaded, otherwise
     * the bitmap's 160 dpi size in a freshly allocated array.
     */
    protected float[] measureContent() {

        if (initialScale == emptyThreshold) {
            cachedSize[0] = cachedSize[1] = 0.0f;
        } else {

            if (bitmap != null) {
                cachedSize = getBitmapSize(bitmap);
            } else {
                cachedSize[0] = cachedSize[1] = 0.0f;
            }
        }

        return cachedSize;
    }

    public void drawContent(Canvas in) {
    }

    void detachGadget() {
        gadget = null;
    }

    protected boolean isReady() {
        return layers.hasStatusLayer();
    }

    protected void invalidateLayers() {
        layers.clearLayers();
    }

    protected void requestRedraw() {
        layers.setNeedsLayerUpdate();
    }

    /**
     * Corner radius 10 matches the 20-pixel arc boxes in clipRoundedRect, so fills and clips share
     * one outline.
     */
    protected void drawRoundedRect(Canvas context, RectF rect, Paint paint) {
        context.drawRoundRect(rect, 10f, 10f, paint);
    }

    /**
     * Traces the outline clockwise from the top edge through four quarter arcs of radius 10; arcTo
     * adds the straight edges between them. If the canvas throws UnsupportedOperationException for
     * path clipping, the trace is printed and drawing continues without a clip.
     */
    protected void clipRoundedRect(Canvas context, RectF rect) {

        try {

            clipPath.reset();

            clipPath.moveTo(rect.left + 10f, rect.top);

            clipBounds.set(rect.right - 20f, rect.top, rect.right, rect.top + 20f);
            clipPath.arcTo(clipBounds, -90f, 90f);

            clipBounds.set(rect.right - 20f, rect.bottom - 20f, rect.right, rect.bottom);
            clipPath.arcTo(clipBounds, 0f, 90f);

            clipBounds.set(rect.left, rect.bottom - 20f, rect.left + 20f, rect.bottom);
            clipPath.arcTo(clipBounds, 90f, 90f);

            clipBounds.set(rect.left, rect.top, rect.left + 20f, rect.top + 20f);
            clipPath.arcTo(clipBounds, 180f, 90f);

            clipPath.close();

            context.clipPath(clipPath);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
    }

    public void drawLayered(Canvas context, float atX, float atY) {

        if (Tracing.isClassEnabled(10)) {
            Tracing.TRACE(10, 0,
                    "call to " + getClass().getSimpleName() + "::drawLayeredToContext:atPosition:inGadget: ()");
        }

        layers.drawLayeredToContext(context, atX, atY);

        if (Tracing.isClassEnabled(10)) {
            Tracing.TRACE(10, 1, getClass().getSimpleName()
                    + "::drawLayeredToContext:atPosition:inGadget: () returns");
        }
    }

    /**
     * Full details draw through the layer drawer; Template and Square draw the raw bitmap at the
     * given point and draw nothing when no bitmap was decoded.
     */
    public void drawOverlay(Canvas context, float atX, float atY) {

        switch (detailsType) {
            case OverlayDetailsFull:
                drawLayered(context, atX, atY);
                break;
            case OverlayDetailsTemplate:
            case OverlayDetailsSquare:
                if (bitmap != null) {
                    context.drawBitmap(bitmap, atX, atY, new Paint());
                }
                break;
            default:
                Paint paint = new Paint();
                paint.setColor(0xffffffff);
                paint.setStyle(Paint.Style.FILL);
                context.drawRect(bounds, paint);
                break;
        }
    }

    /**
     * Each hook reports no change; overrides return true when the event altered their content.
     */
    public boolean onTrackLapChanged(int lapIndex, int vehicleIndex, int lapType) {
        return false;
    }

    public boolean onSampleReceived(long time, int channel, int value) {
        return false;
    }

    public boolean onTimeUpdate(long time, long distanceFromStart10) {
        return false;
    }

    public boolean onLapTimeUpdate(long countDownTicks, long countDownTicksToShow, int sectorIndex) {
        return false;
    }

    public boolean onMessageReceived(long time, String message) {
        return false;
    }

    public boolean onNamedMessage(long time, String name, String message) {
        return false;
    }

    public boolean onSnapshotReady(Bitmap bitmap, long ticksOfFrame, int indexOfLap, int thumbnailType, String title, String key, View view) {
        return false;
    }

    public boolean onAccelerationFix(AccelerationFixType fix) {
        return false;
    }

    public boolean onGpsFix(GPSFixType fix, boolean renderScaled) {
        return false;
    }

    public boolean onObdFix(OBDFixType fix, int separationMm, int gpsSpeedMps, boolean renderScaled) {
        return false;
    }

    public boolean onTpmsFix(TPMSFixType fix) {
        return false;
    }

    public boolean onOverlayModeChanged(DashboardOverlayMode mode) {
        return false;
    }

    public boolean onVisibilityChanged(boolean isVisible) {
        return false;
    }

    public void drawForeground(Canvas context) {
    }
}
