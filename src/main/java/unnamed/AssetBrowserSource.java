/*
 * Base class for sources that fill a vector of browser items and tell one registered listener when
 * that vector changes. Subclasses implement loadItems and pass their results to updateItems, which
 * stores them and calls the listener. rebuildSourceLibrary is a traced wrapper around loadItems.
 * Subclasses can override the default status, the icon resource 0 and the lack of housekeeping.
 */
package unnamed;

import android.content.Context;

import com.obrivik.gpslibrary.utility.Tracing;

import java.util.Set;
import java.util.Vector;

/* ------------------------------------------------------------
 AssetBrowserSources are responsible for obtaining a list of items
/* ----------------------------------------------------------*/

public abstract class AssetBrowserSource {
    /**
     * Starts as an empty vector with capacity 20, set in the constructor. updateItems and
     * removeItems replace this reference rather than editing the vector in place.
     */
    public Vector items;
    /**
     * Holds a single listener, and setListener replaces any earlier one. When it is null, updates
     * are stored without any notification.
     */
    protected SourceListener listener;

    // make abstract versions to generate a title and description
    public abstract String getName ();
    public abstract String getDescription ();
    public abstract String getSummary (Context context);
    public int getIconResId(){
        return 0;
    }
    public BrowserSourceStatus getStatus() {
        return BrowserSourceStatus.BrowserSourceStatusDefault;
    }

    public void setListener( SourceListener listener ){
        this.listener = listener;
    }

    // make abstract methods to load items:
    public abstract void loadItems(Context context);

    // additional methods
    public void rebuildSourceLibrary (Context context){
        if( Tracing.isClassEnabled(9)){Tracing.TRACE(9,0,"call to AssetBrowserSource::rebuildSourceLibrary (.)");}
        if( Tracing.isClassEnabled(9)){Tracing.TRACE(9,4,"building library '"+ getName() +"'");}

        this.loadItems(context);

        if( Tracing.isClassEnabled(9)){Tracing.TRACE(9,1,"AssetBrowserSource::rebuildSourceLibrary () returns");}
    }

    public void removeItems(Set itemsToRemove){
        // Copies into a new vector, so a caller still holding the old vector keeps its contents.
        // The listener is not told about the removal.
        Vector filteredList = new Vector(items.size());
        filteredList.addAll(items);
        filteredList.removeAll(itemsToRemove);
        items = filteredList;
    }

    protected void updateItems (Vector items){
        if( Tracing.isClassEnabled(9)){Tracing.TRACE(9,0,"call to AssetBrowserSource::updateBrowserItemsAndSignalDelegate (.)");}
        // A null result becomes an empty vector of capacity 10, so this method never sets items to
        // null.
        if( items == null ){
            items = new Vector(10);
        }

        if( Tracing.isClassEnabled(9)){Tracing.TRACE(9,4,"source named "+ getName() +" notified on "+ items.size() +" items");}
        this.items = items;
        if( listener != null ){
            listener.onSourceUpdated(this);
        }

        if( Tracing.isClassEnabled(9)){Tracing.TRACE(9,1,"AssetBrowserSource::updateBrowserItemsAndSignalDelegate () returns");}
    }

    public boolean supportsHousekeeping() { return false; }

    public interface SourceListener{
        public abstract void onSourceUpdated(AssetBrowserSource source);
    }

    public enum BrowserSourceStatus {
        BrowserSourceStatusDefault,
        BrowserSourceStatusSearching,
        BrowserSourceStatusNotAvailableInAppEdition,
        BrowserSourceStatusDisabled,
        BrowserSourceStatusCamNotSupported
    }

    protected AssetBrowserSource() {
        items = new Vector(20);
    }
}
