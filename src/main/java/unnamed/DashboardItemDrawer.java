/*
 * Base drawer that holds the dashboard item and a layerDirty flag. The flag starts true so the
 * first draw builds the layers, invalidate and setNeedsLayerUpdate set it again, and subclasses
 * clear it when they redraw. The base drawLayeredToContext only logs an error and the layer
 * methods do nothing, so a subclass must override them before anything is drawn.
 */
package unnamed;

import android.graphics.Canvas;
import android.util.Log;

import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.views.dashboard.DashboardItem;

public class DashboardItemDrawer {
    protected DashboardItem item;
    protected boolean layerDirty;
    DashboardItemDrawer (DashboardItem newItem) {
        item = newItem;
        layerDirty = true;
    }
    public void invalidate() {
        layerDirty = true;
    }
    public void setNeedsLayerUpdate() {
        if (Tracing.isClassEnabled( 10 )) Tracing.TRACE( 10, 4, this.item.getClass().getSimpleName() + ".DashboardItemDrawer::setNeedsLayerUpdate (): setting status layer dirty..." );
        layerDirty = true;
    }
    public void drawLayeredToContext (final Canvas canvas, float x, float y ) {
        Log.e( "ERROR","DashboardItemDrawer::drawLayeredToContext:atPosition: () needs to be overriden" );
    }
    public boolean hasStatusLayer() {
        return false;
    }
    public void clearLayers() {}
    public void release() {}
}
