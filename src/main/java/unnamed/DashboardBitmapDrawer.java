/*
 * Caches a dashboard item's drawing in two off-screen ARGB bitmaps sized to the item's bounds. The
 * layer bitmap holds the item's background bitmap and its foreground, and the status bitmap
 * receives that layer plus the item's changing content. drawLayeredToContext rebuilds the status
 * bitmap only while the inherited layerDirty flag is set, then draws it at the requested position
 * with an alpha taken from the item's initialScale. invalidate discards both bitmaps and
 * clearLayers discards only the layer bitmap, and the next dirty draw recreates whatever is
 * missing at the current bounds.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.views.dashboard.DashboardItem;

import java.util.Locale;

public class DashboardBitmapDrawer extends DashboardItemDrawer {

    /**
     * statusPaint has its alpha reset on every draw, and layerPaint filters bitmaps so that scaled
     * copies are smoothed.
     */
    protected Paint statusPaint;
    protected Paint layerPaint;

    private Bitmap layerBitmap;
    private Canvas layerCanvas;

    private Bitmap statusBitmap;
    private Canvas statusCanvas;

    public DashboardBitmapDrawer(final DashboardItem newItem ) {
        super( newItem );
        statusPaint = new Paint();
        layerPaint = new Paint();
        layerPaint.setFilterBitmap( true );

    }

    /**
     * The bitmaps are dropped rather than only marked dirty, which forces them to be allocated
     * again so that a change in bounds or scale takes effect on the next draw.
     */
    public void invalidate() {
        super.invalidate();
        if (layerBitmap != null) {
            layerCanvas = null;
            layerBitmap = null;
        }
        if ( statusBitmap != null ) {
            statusCanvas = null;
            statusBitmap = null;
        }
    }


    public boolean hasStatusLayer() {
        return statusBitmap != null;
    }

    /**
     * The status canvas is already scaled by item.scale, so scaling by the inverse makes the layer
     * bitmap land pixel for pixel. For example, with scale 2 the factor 1/2 cancels the 2. The
     * clear runs even when there is no layer bitmap, which leaves the canvas transparent.
     */
    private void drawLayerBitmap( final Canvas inCanvas ) {

        if ( inCanvas != null ) {
            inCanvas.drawColor( Color.TRANSPARENT, PorterDuff.Mode.CLEAR  );
            if ( layerBitmap != null ) {
                inCanvas.save();
                inCanvas.scale( 1.0f / item.scale, 1.0f / item.scale );
                inCanvas.drawBitmap( layerBitmap, 0, 0, layerPaint );
                inCanvas.restore();
            }
        }
    }

    public void clearLayers() {
        if ( layerBitmap != null ) {
            layerCanvas = null;
            layerBitmap = null;
        }
        setNeedsLayerUpdate ();
    }


    /**
     * Stretches item.bitmap over the whole layer bitmap, so layerBitmap must already exist.
     * updateLayer calls this method right after it creates that bitmap.
     */
    private void drawItemBitmapInto( final Canvas intoCanvas ) {
        intoCanvas.drawColor( Color.TRANSPARENT, PorterDuff.Mode.CLEAR );

        if ( item.bitmap != null ) {
            intoCanvas.drawBitmap(item.bitmap, null, new RectF( 0, 0, layerBitmap.getWidth(), layerBitmap.getHeight() ), layerPaint );
        }
    }


    public void drawLayeredToContext (final Canvas canvas, float x, float y ) {
        if (Tracing.isClassEnabled( 10 )) Tracing.TRACE( 10, 0, "call to " +  this.item.getClass().getSimpleName() + ".DashboardItemBitmapDrawer::drawLayered: (., ., .)"  );
        if ( layerDirty ) {

            if (Tracing.isClassEnabled( 10 )) Tracing.TRACE( 10, 4, "updating status layer for " +  this.item.getClass().getSimpleName() );
            updateStatusLayer (canvas);
        }

        if ( Defines.cachedLayoutHints()) {
            Paint boundsPaint = new Paint ();
            boundsPaint.setColor( Color.argb( 128, 0, 0, 255 ) );
            boundsPaint.setStyle( Paint.Style.FILL );
            canvas.drawRect( new RectF( x, y, x + this.item.bounds.width(), y + this.item.bounds.height()  ), boundsPaint );
        }

        if (statusBitmap != null) {
            if (Tracing.isClassEnabled( 10 )) Tracing.TRACE( 10, 4, String.format( Locale.ENGLISH, "drawing status layer with visibleShare %.0f%%...", this.item.initialScale * 100. ) );

            // initialScale serves as an opacity from 0 to 1; for example, 0.5 gives
            // Math.round(127.5) = 128.
            statusPaint.setAlpha( Math.round( this.item.initialScale  * 255.f ) );
            canvas.drawBitmap ( this.statusBitmap, x, y, statusPaint );
        }

        if (Tracing.isClassEnabled( 10 )) Tracing.TRACE( 10, 1, this.item.getClass().getSimpleName() + ".DashboardItemBitmapDrawer::drawLayered: () returns" );

    }


    private Bitmap createBitmap(int w, int h ) {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        return Bitmap.createBitmap( w, h, conf );
    }




    /**
     * The order matters. The layer is refreshed first so that the copy placed into the status
     * bitmap is current, and then the item's content is drawn over it in item-scale coordinates.
     * The dirty flag is cleared before drawContent, so a setNeedsLayerUpdate call made during
     * drawContent stays set for the next frame.
     */
    private void updateStatusLayer(Canvas canvas) {
        if (Tracing.isClassEnabled( 10 )) Tracing.TRACE( 10, 0, "call to " +  this.item.getClass().getSimpleName() + ".DashboardItemBitmapDrawer::updateStatusLayerFromFrameData: (.)"  );
        updateLayer(canvas);
        if (statusBitmap == null  && this.item.bounds.width() > 0 && this.item.bounds.height() > 0) {
            statusBitmap = createBitmap((int) item.bounds.width(), (int) item.bounds.height() );
            if (statusBitmap != null) {
                statusCanvas = new Canvas( statusBitmap );
                if (statusCanvas != null) {
                    statusCanvas.scale( item.scale, item.scale );
                }
            }
        }
        // Only interactive items get the layer bitmap copied in, and drawLayerBitmap also clears
        // the status canvas before it copies.
        if (this.item.isInteractive()) {
            drawLayerBitmap( statusCanvas );
        }
        layerDirty = false;
        if ( statusBitmap != null ) {
            this.item.drawContent( statusCanvas );
        }
        if (Tracing.isClassEnabled( 10 )) Tracing.TRACE( 10, 1, this.item.getClass().getSimpleName() + ".DashboardItemBitmapDrawer::updateStatusLayerFromFrameData: () returns" );

    }


    /**
     * The layer is built once and kept until clearLayers or invalidate drops it, so repeated
     * status updates reuse it.
     */
    private void updateLayer(Canvas canvas) {
        if (layerBitmap == null) {
            // A layer is built only when there is a background bitmap or the item is selectable,
            // and the bounds are not empty.
            // The bitmap is drawn unscaled before the canvas is scaled. The foreground is drawn in
            // item-scale coordinates.
            if ( ( item.bitmap != null || item.isSelectable() )
                    && (int) item.bounds.width() > 0 && (int) item.bounds.height() > 0 ) {
                layerBitmap = createBitmap((int) item.bounds.width(), (int) item.bounds.height());
                layerCanvas = new Canvas( layerBitmap );
                layerCanvas.drawColor( Color.TRANSPARENT, PorterDuff.Mode.CLEAR  );
                drawItemBitmapInto( layerCanvas );
                layerCanvas.scale( item.scale, item.scale );
                item.drawForeground( layerCanvas );
            }
        }
    }
}
