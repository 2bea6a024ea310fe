/*
 * Builds the ordered list of dashboard item kinds a DashboardGadget should show and reconciles the
 * gadget's existing items with it. setLayoutForGadget asks addItemDefinitions for the target
 * order. That order depends on the lap mode, overlay mode, resolution type, vehicle type and the
 * OBD, tire and map flags. It then walks the gadget's items by position: matching items are kept,
 * items sitting before a later match are dropped, and missing kinds are created by reflection
 * through ItemDefinition. Items left past the last kept position are removed, and the gadget is
 * then sorted by gravity, refreshed and invalidated. The shared ItemDefinition constants are
 * static final and only read, so repeated calls reuse them.
 */
package unnamed;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.views.dashboard.CountDownDashboardItem;
import com.obrivik.laptimer.views.dashboard.DashboardGadget;
import com.obrivik.laptimer.views.dashboard.DashboardItem;
import com.obrivik.laptimer.views.dashboard.DynamicMapDashboardItem;
import com.obrivik.laptimer.views.dashboard.HeightCaloriesDashboardItem;
import com.obrivik.laptimer.views.dashboard.HeightDashboardItem;
import com.obrivik.laptimer.views.dashboard.KamscherKreisDashboardItem;
import com.obrivik.laptimer.views.dashboard.LapInfoDashboardItem;
import com.obrivik.laptimer.views.dashboard.LeanangleDashboardItem;
import com.obrivik.laptimer.views.dashboard.LinAccelerationDashboardItem;
import com.obrivik.laptimer.views.dashboard.LogoDashboardItem;
import com.obrivik.laptimer.views.dashboard.MapDashboardItem;
import com.obrivik.laptimer.views.dashboard.MinMaxDashboardItem;
import com.obrivik.laptimer.views.dashboard.OBDDashboardItem;
import com.obrivik.laptimer.views.dashboard.OBDExtendedDashboardItem;
import com.obrivik.laptimer.views.dashboard.POIDashboardItem;
import com.obrivik.laptimer.views.dashboard.ThumbnailRearViewRowDashboardItem;
import com.obrivik.laptimer.views.dashboard.ThumbnailRowDashboardItem;
import com.obrivik.laptimer.views.dashboard.TicksSpeedDashboardItem;
import com.obrivik.laptimer.views.dashboard.TiresDashboardItem;
import com.obrivik.laptimer.views.dashboard.VehiclePicDashboardItem;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

public class DashboardLayout
{
    /**
     * Pairs a DashboardItem subclass with two gravity values handed to items created from it; one
     * shared instance per item kind is appended to the ordered list.
     */
    static class ItemDefinition
    {
        /**
         * Must declare a public constructor taking (ResolutionType, OverlayDetailsType,
         * DashboardGadget), otherwise createItem returns null; setLayoutForGadget compares this
         * with equals, so only the exact class matches.
         */
        Class itemClass;
        DashboardItem.DashboardItemGravity horizontalGravity;
        DashboardItem.DashboardItemGravity verticalGravity;
        
        /**
         * Finds the public three-argument constructor by reflection and invokes it. Each caught
         * failure, including an exception thrown inside the constructor and wrapped as
         * InvocationTargetException, is printed and yields null, which setLayoutForGadget treats
         * as a failed creation.
         */
        public DashboardItem createItem(GPSLibraryMedia.ResolutionType resolutionType, DashboardItem.OverlayDetailsType detailsType, DashboardGadget gadget)
        {
            DashboardItem item = null;
            try
            {
                Constructor<?> ctor = itemClass.getConstructor(GPSLibraryMedia.ResolutionType.class, DashboardItem.OverlayDetailsType.class, DashboardGadget.class);
                item = (DashboardItem)ctor.newInstance(resolutionType, detailsType, gadget);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (ClassCastException e)
            {
                e.printStackTrace();
            }
            catch (InstantiationException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchMethodException e)
            {
                e.printStackTrace();
            }

            return item;
        }
        
    /**
     * The first gravity argument ends up in a created item's verticalGravity and the second in its
     * horizontalGravity, because setLayoutForGadget copies these fields crossed.
     */
    ItemDefinition(Class cls, DashboardItem.DashboardItemGravity gravityHor, DashboardItem.DashboardItemGravity gravityVer)
        {
            itemClass = cls;
            horizontalGravity = gravityHor;
            verticalGravity = gravityVer;
        }
        
        /**
         * Appends this shared instance; the position in the list is the position the item must
         * take in gadget.items.
         */
        public void addTo(Vector tos)
        {
            tos.add(this);
        }
    }
    
    /**
     * Fills outItems with definitions in the exact order the gadget's items must end up in, since
     * setLayoutForGadget matches them position by position.
     */
    private static void addItemDefinitions(Vector outItems, DashboardGadget gadget, boolean obdItemsHidden, int obdOverlayType, boolean tpmsItemsHidden, boolean photoMapZoom, int itemVehicleType)
    {
        // Clearing first keeps entries from a reused vector out of the new order.
        outItems.removeAllElements();

        DashboardItem.DashboardOverlayMode overlayType = gadget.overlayType;
        GPSLibraryMedia.ResolutionType resType = gadget.resolutionType;
        
        // Lap mode 1 and the other branch differ only in the vehicle picture rule and the map
        // condition, and only the other branch adds thumbnail rows.
        if (Defines.lapMode == 1)
        {
            // Intro/extro overlays get neither the vehicle-type gauges nor the gauge block further
            // down; lap info, count down and logo are added in every mode.
            if (overlayType != DashboardItem.DashboardOverlayMode.DashboardOverlayIntroExtro)
            {
                // Vehicle type 2 and type 4 each get their own pair of items; every other value,
                // including 1 and 8, gets the single kamscherKreis item, e.g. itemVehicleType 8
                // adds only kamscherKreisDefinition.
                switch (itemVehicleType)
                {
                    case 2:
                        leanAngleDefinition.addTo(outItems);
                        linAccelerationDefinition.addTo(outItems);
                        break;
                    case 4:
                        heightDefinition.addTo(outItems);
                        heightCaloriesDefinition.addTo(outItems);
                        break;
                    case 1:
                    case 8:
                    default:
                        kamscherKreisDefinition.addTo(outItems);
                        break;
                }
            }
            
            lapInfoDefinition.addTo(outItems);

            // On the live on-screen resolution the vehicle picture is added only when
            // Defines.cachedSnapshotModel() returns true; every other resolution always gets it.
            if (resType != GPSLibraryMedia.ResolutionType.ResolutionOnScreenLive || Defines.cachedSnapshotModel())
            {
                vehiclePicDefinition.addTo(outItems);
            }
            
            if (overlayType != DashboardItem.DashboardOverlayMode.DashboardOverlayIntroExtro)
            {
                ticksSpeedDefinition.addTo(outItems);

                // In lap mode 1 the live on-screen resolution gets a map only in edit or thumbnail
                // overlay mode; photoMapZoom then picks the dynamic map over the south-west map.
                if(resType != GPSLibraryMedia.ResolutionType.ResolutionOnScreenLive
                        || overlayType == DashboardItem.DashboardOverlayMode.DashboardOverlayEdit
                        || overlayType == DashboardItem.DashboardOverlayMode.DashboardOverlayThumbnail)
                {
                    if (photoMapZoom)
                    {
                        dynamicMapDefinition.addTo(outItems);
                    }
                    else
                    {
                        mapSouthWestDefinition.addTo(outItems);
                    }
                }
                
                if (!tpmsItemsHidden)
                {
                    tiresDefinition.addTo(outItems);
                }
                
                // The extended OBD item needs OBD items shown, obdOverlayType exactly 2 and a
                // vehicle type outside class 32768; whenever it is added, the plain OBD item
                // follows it, because both depend on obdItemsHidden. With obdOverlayType 1 only
                // the plain OBD item is added.
                if (!obdItemsHidden && (obdOverlayType == 2) && !Vehicles.vehicleTypeInClasses(itemVehicleType, 32768))
                {
                    obdExtendedDefinition.addTo(outItems);
                }
                if (!obdItemsHidden)
                {
                    obdDefinition.addTo(outItems);
                }
                
                poiDefinition.addTo(outItems);
                
                minMaxDefinition.addTo(outItems);
            }

            // Count down and logo close the list in every mode, so they are the last definitions
            // matched.
            countDownDefinition.addTo(outItems);
            
            logoDefinition.addTo(outItems);
        }
        else
        {
            if (overlayType != DashboardItem.DashboardOverlayMode.DashboardOverlayIntroExtro)
            {
                switch (itemVehicleType)
                {
                    case 2:
                        leanAngleDefinition.addTo(outItems);
                        linAccelerationDefinition.addTo(outItems);
                        break;
                    case 4:
                        heightDefinition.addTo(outItems);
                        heightCaloriesDefinition.addTo(outItems);
                        break;
                    case 1:
                    case 8:
                    default:
                        kamscherKreisDefinition.addTo(outItems);
                        break;
                }
            }
            
            lapInfoDefinition.addTo(outItems);

            // Unlike lap mode 1, the live on-screen resolution never gets the vehicle picture
            // here.
            if (resType != GPSLibraryMedia.ResolutionType.ResolutionOnScreenLive)
            {
                vehiclePicDefinition.addTo(outItems);
            }
            
            if(overlayType != DashboardItem.DashboardOverlayMode.DashboardOverlayIntroExtro)
            {
                ticksSpeedDefinition.addTo(outItems);

                // Here a map is added whenever the overlay is not intro/extro, whatever the
                // resolution.
                if (photoMapZoom)
                {
                    dynamicMapDefinition.addTo(outItems);
                }
                else
                {
                    mapSouthWestDefinition.addTo(outItems);
                }

                if (!tpmsItemsHidden)
                {
                    tiresDefinition.addTo(outItems);
                }
                
                if (!obdItemsHidden && (obdOverlayType == 2) && !Vehicles.vehicleTypeInClasses(itemVehicleType, 32768))
                {
                    obdExtendedDefinition.addTo(outItems);
                }
                if (!obdItemsHidden)
                {
                    obdDefinition.addTo(outItems);
                }
                
                poiDefinition.addTo(outItems);
                
                minMaxDefinition.addTo(outItems);
            }
            
            // Thumbnail rows depend only on snapshot support, so intro/extro overlays get them
            // too; the rear-view row is further limited to resolutions other than on-screen video
            // and on-screen live.
            if (Defines.supportsSnapshots)
            {
                thumbnailRowDefinition.addTo(outItems);

                if(resType != GPSLibraryMedia.ResolutionType.ResolutionOnScreenVideo && resType != GPSLibraryMedia.ResolutionType.ResolutionOnScreenLive)
                {
                    thumbnailRearViewRowDefinition.addTo(outItems);
                }
            }

            countDownDefinition.addTo(outItems);
            
            logoDefinition.addTo(outItems);
        }
    }
    
    /**
     * Static final constants are initialized when the class loads, before any static method here
     * runs, so addItemDefinitions can use them although they are declared below it.
     */
    private static final ItemDefinition mapEastNorthDefinition = new ItemDefinition(MapDashboardItem.class, DashboardItem.DashboardItemGravity.DashboardItemGravityEast, DashboardItem.DashboardItemGravity.DashboardItemGravityNorth);
    private static final ItemDefinition poiDefinition = new ItemDefinition(POIDashboardItem.class, DashboardItem.DashboardItemGravity.DashboardItemGravityWest, DashboardItem.DashboardItemGravity.DashboardItemGravityNorth);
    private static final ItemDefinition minMaxDefinition = new ItemDefinition(MinMaxDashboardItem.class, DashboardItem.DashboardItemGravity.DashboardItemGravityWest, DashboardItem.DashboardItemGravity.DashboardItemGravityNorth);
    private static final ItemDefinition logoDefinition = new ItemDefinition(LogoDashboardItem.class, DashboardItem.DashboardItemGravity.DashboardItemGravitySouth, DashboardItem.DashboardItemGravity.DashboardItemGravityWest);
    private static final ItemDefinition leanAngleDefinition = new ItemDefinition(LeanangleDashboardItem.class, DashboardItem.DashboardItemGravity.DashboardItemGravitySouth, DashboardItem.DashboardItemGravity.DashboardItemGravityWest);
    private static final ItemDefinition linAccelerationDefinition = new ItemDefinition(LinAccelerationDashboardItem.class, DashboardItem.DashboardItemGravity.DashboardItemGravitySouth, DashboardItem.DashboardItemGravity.DashboardItemGravityWest);
    private static final ItemDefinition heightDefinition = new ItemDefinition(HeightDashboardItem.class, DashboardItem.DashboardItemGravity.DashboardItemGravitySouth, DashboardItem.DashboardItemGravity.DashboardItemGravityWest);
    private static final ItemDefinition heightCaloriesDefinition = new ItemDefinition(HeightCaloriesDashboardItem.class, DashboardItem.DashboardItemGravity.DashboardItemGravitySouth, DashboardItem.DashboardItemGravity.DashboardItemGravityWest);
    private static final ItemDefinition kamscherKreisDefinition = new ItemDefinition(KamscherKreisDashboardItem.class, DashboardItem.DashboardItemGravity.DashboardItemGravitySouth, DashboardItem.DashboardItemGravity.DashboardItemGravityWest);
    private static final ItemDefinition lapInfoDefinition = new ItemDefinition(LapInfoDashboardItem.class, DashboardItem.DashboardItemGravity.DashboardItemGravityWest, DashboardItem.DashboardItemGravity.DashboardItemGravitySouth);
    private static final ItemDefinition vehiclePicDefinition = new ItemDefinition(VehiclePicDashboardItem.class, DashboardItem.DashboardItemGravity.DashboardItemGravityWest, DashboardItem.DashboardItemGravity.DashboardItemGravityNorth);
    private static final ItemDefinition ticksSpeedDefinition = new ItemDefinition(TicksSpeedDashboardItem.class, DashboardItem.DashboardItemGravity.DashboardItemGravitySouth, DashboardItem.DashboardItemGravity.DashboardItemGravityWest);
    /**
     * Same item class as mapEastNorthDefinition with other gravities; matching is by class only,
     * so an existing MapDashboardItem is kept with whatever gravities it was created with.
     */
    private static final ItemDefinition mapSouthWestDefinition = new ItemDefinition(MapDashboardItem.class, DashboardItem.DashboardItemGravity.DashboardItemGravitySouth, DashboardItem.DashboardItemGravity.DashboardItemGravityWest);
    private static final ItemDefinition dynamicMapDefinition = new ItemDefinition(DynamicMapDashboardItem.class, DashboardItem.DashboardItemGravity.DashboardItemGravitySouth, DashboardItem.DashboardItemGravity.DashboardItemGravityWest);
    private static final ItemDefinition thumbnailRowDefinition = new ItemDefinition(ThumbnailRowDashboardItem.class, DashboardItem.DashboardItemGravity.DashboardItemGravityEast, DashboardItem.DashboardItemGravity.DashboardItemGravityNorth);
    private static final ItemDefinition obdExtendedDefinition = new ItemDefinition(OBDExtendedDashboardItem.class, DashboardItem.DashboardItemGravity.DashboardItemGravitySouth, DashboardItem.DashboardItemGravity.DashboardItemGravityEast);
    private static final ItemDefinition tiresDefinition = new ItemDefinition(TiresDashboardItem.class, DashboardItem.DashboardItemGravity.DashboardItemGravitySouth, DashboardItem.DashboardItemGravity.DashboardItemGravityEast);
    private static final ItemDefinition obdDefinition = new ItemDefinition(OBDDashboardItem.class, DashboardItem.DashboardItemGravity.DashboardItemGravitySouth, DashboardItem.DashboardItemGravity.DashboardItemGravityEast);
    private static final ItemDefinition countDownDefinition = new ItemDefinition(CountDownDashboardItem.class, DashboardItem.DashboardItemGravity.DashboardItemGravityEast, DashboardItem.DashboardItemGravity.DashboardItemGravityNorth);
    private static final ItemDefinition thumbnailRearViewRowDefinition = new ItemDefinition(ThumbnailRearViewRowDashboardItem.class, DashboardItem.DashboardItemGravity.DashboardItemGravityNorth, DashboardItem.DashboardItemGravity.DashboardItemGravityCenter);

    /**
     * Makes gadget.items equal, in class and order, to the list from addItemDefinitions while
     * reusing items already present. The gadget's overlayType, resolutionType and
     * overlayDetailsType must be set beforehand, since they drive both the order and the creation
     * of new items.
     */
    public static void setLayoutForGadget(DashboardGadget gadget, boolean obdItemsHidden, int obdOverlayType, boolean tpmsItemsHidden, boolean photoMapZoom, int itemVehicleType)
    {
        // Trace channel for every message here; the isClassEnabled guards skip the string building
        // when the channel is off.
        final int traceClass = 10;

        if (Tracing.isClassEnabled(traceClass))
        {
            Tracing.TRACE(traceClass, 0, "call to DashboardLayout::setLayoutForGadget:withOBDItemsHidden: (., obdHidden: "+obdItemsHidden+", obdOverlayType: "+obdOverlayType+"tpmsHidden: "+tpmsItemsHidden+", zoomingMap: "+photoMapZoom+", .)");
        }

        // Initial capacity 10; the Vector grows if more definitions are appended.
        Vector<ItemDefinition> itemDefinitionsOrdered = new Vector<ItemDefinition>(10);
        addItemDefinitions(itemDefinitionsOrdered, gadget, obdItemsHidden, obdOverlayType, tpmsItemsHidden, photoMapZoom, itemVehicleType);

        if (Tracing.isClassEnabled(traceClass))
        {
            Tracing.TRACE(traceClass, 4, "item definitions requested:");
            for (ItemDefinition item : itemDefinitionsOrdered)
            {
                Tracing.TRACE(traceClass, 4, " " + item.itemClass.getSimpleName());
            }

            Tracing.TRACE(traceClass, 2, "items currently available:");
            int i = 0;
            for (DashboardItem item : (Vector<DashboardItem>) gadget.items)
            {
                Tracing.TRACE(traceClass, 4, "[" + i + "] " + item.getClass().getSimpleName());
                i++;
            }
            Tracing.TRACE(traceClass, 3, "number: " + gadget.items.size());
        }

        // first, find out which items already exist and in which order
        int i = 0;
        // i is the position in gadget.items up to which items match the definitions handled so
        // far; needToAdd is false at the start of each pass because the add block resets it.
        boolean needToAdd = false;
        for (ItemDefinition itemDefinition : itemDefinitionsOrdered)
        {
            if (Tracing.isClassEnabled(traceClass))
            {
                Tracing.TRACE(traceClass, 4, "processing itemDefinition for class " + itemDefinition.itemClass.getSimpleName() + "...");
            }

            // Past the end of the existing items, each remaining definition is created and
            // appended at i.
            if (i >= gadget.items.size())
            {
                needToAdd = true;
            }
            else
            {
                // an item at the same place already exists?
                DashboardItem item = (DashboardItem)gadget.items.get(i);
                if (item != null)
                {
                    Class itemClass = item.getClass();
                    if (Tracing.isClassEnabled(traceClass))
                    {
                        Tracing.TRACE(traceClass, 4, "found " + itemClass + " at itemIndex " + i);
                    }

                    // Exact class equality, so an instance of a subclass never counts as a match.
                    boolean itemsMatch = item.getClass().equals(itemDefinition.itemClass);
                    if (itemsMatch)
                    {
                        // yes, item is already here
                        if (Tracing.isClassEnabled(traceClass))
                        {
                            Tracing.TRACE(traceClass, 4, "item " + itemDefinition.itemClass.getSimpleName() + " unchanged...");
                        }

                        // The matching item is kept as is, including the gravity and scale it
                        // already has.
                        i++;
                    }
                    else
                    {
                        // an item at this place exists but it is different to what we want to add here
                        needToAdd = true;
                        // in this case, we search for this item further down the line
                        int j = i + 1;
                        // 0 doubles as "not found", which works because the search starts at i +
                        // 1, so a real hit is at least 1. The loop does not stop at the first hit,
                        // so it ends on the last matching position.
                        int itemIndexInActuals = 0;
                        while(j < gadget.items.size())
                        {
                            DashboardItem itemLookAhead = (DashboardItem)gadget.items.get(j);
                            Class itemLookAheadClass = itemLookAhead.getClass();
                            if (itemLookAheadClass.equals(itemDefinition.itemClass))
                            {
                                if (Tracing.isClassEnabled(traceClass))
                                {
                                    Tracing.TRACE(traceClass, 4, "found item definition in position " + j);
                                }

                                itemIndexInActuals = j;
                            }

                            j++;
                        }

                        // Example: items [A, B, C] and definition C at i = 0: C is found at 2, A
                        // and B are removed, C is then at 0 and i becomes 1.
                        if (itemIndexInActuals != 0)
                        {
                            if (Tracing.isClassEnabled(traceClass))
                            {
                                Tracing.TRACE(traceClass, 4, "item definition " + itemDefinition.itemClass.getSimpleName() + " exists further down the line: itemIndexInActuals =" + itemIndexInActuals);
                            }

                            // the item exists somewhere further down. get rid of all items in between
                            for (int removeIndex = i; removeIndex < itemIndexInActuals; removeIndex ++)
                            {
                                // Reads index i, never removeIndex, relying on each removal
                                // shifting the next item down to i; itemIndexInActuals - i items
                                // go, leaving the matched item at i.
                                DashboardItem removeItem = (DashboardItem)gadget.items.get(i);
                                if (Tracing.isClassEnabled(traceClass))
                                {
                                    Tracing.TRACE(traceClass, 4, "removing item " + removeItem.getClass().getSimpleName() + " (at " + i + ") for removeIndex " + removeIndex);
                                }

                                gadget.removeItem(removeItem);
                            }

                            // we don't have to re-add this item as it exists already
                            needToAdd = false;
                            // The matched item now sits at i, so it counts as kept and needs no
                            // new instance.
                            i++;
                        }
                    }
                }
                else
                {
                    // A null slot triggers creation; the new item goes in before it, pushing the
                    // null along to later definitions or to the final removal loop.
                    needToAdd = true;
                }
            }

            // With no later match, the new item is inserted in front of the mismatching one
            // instead of replacing it, so that item can still match a later definition. Example:
            // items [A, B] and definitions [X, A]: X goes in at 0, A then matches at 1, and B is
            // removed after the loop.
            if (needToAdd)
            {
                // lookup parameters from gadget and add the item
                DashboardItem.OverlayDetailsType itemDetailsType = gadget.overlayDetailsType;
                // New items take their resolution and details type from the gadget, not from the
                // definition.
                GPSLibraryMedia.ResolutionType itemResolutionType = gadget.resolutionType;

                DashboardItem  newItem = itemDefinition.createItem(itemResolutionType, itemDetailsType, gadget);
                if (newItem != null)
                {
                    // Stored crossed: for logoDefinition the item gets verticalGravity South and
                    // horizontalGravity West.
                    newItem.verticalGravity = itemDefinition.horizontalGravity;
                    newItem.horizontalGravity = itemDefinition.verticalGravity;
                    if (Tracing.isClassEnabled(traceClass))
                    {
                        Tracing.TRACE(traceClass, 4, "adding item " + itemDefinition.itemClass.getSimpleName() + " ordered...");
                    }

                    // Inserted at i, so later items shift right and keep their relative order.
                    gadget.addItemAt(newItem, i);
                    // Only newly created items are scaled here, and only for on-screen resolution
                    // types.
                    if (GPSLibraryMedia.isOnScreenType(itemResolutionType))
                    {
                        newItem.setScale(DashboardItem.normalizeWidth(gadget.getHeight()));
                    }

                    i++;
                }
                else
                {
                    // On failure i stays put, so the item at i is compared again with the next
                    // definition.
                    if (Tracing.isClassEnabled(traceClass))
                    {
                        Tracing.TRACEE(traceClass, 4, "failed to create item for " + itemDefinition.itemClass.getSimpleName() + "!");
                    }
                }
                // reset for iteration
                needToAdd = false;
            }
        }

        // remove remaining items that are not part of the layout
        while (gadget.items.size() > i)
        {
            // Everything from i on matched no definition. Index i is read on each pass because
            // removals shift the rest down, until gadget.items holds exactly i entries.
            DashboardItem remainingItem = (DashboardItem)gadget.items.get(i);

            if (Tracing.isClassEnabled(traceClass))
            {
                Tracing.TRACE(traceClass, 4, "removing item " + remainingItem.getClass().getSimpleName());
            }

            gadget.removeItem(remainingItem);
        }

        // Sorting, refreshing and invalidating come after all inserts and removals, so they work
        // on the final item set.
        gadget.sortItemsByGravity();
        gadget.refreshItems();
        gadget.invalidate();

        // Dumps the per-area item lists after sorting; tracing only, no effect on the layout.
        if (Tracing.isClassEnabled(traceClass))
        {
            Tracing.TRACE(traceClass, 2, "items now available:");
            for (DashboardItem item : (Vector<DashboardItem>) gadget.items)
            {
                Tracing.TRACE(traceClass, 4, item.getClass().getSimpleName());
            }
            Tracing.TRACE(traceClass, 3, "number: " + gadget.items.size());

            Tracing.TRACE(traceClass, 2, "bottom left items now available:");
            for (DashboardItem item : (Vector<DashboardItem>) gadget.bottomLeftItems)
            {
                Tracing.TRACE(traceClass, 4, item.getClass().getSimpleName());
            }
            Tracing.TRACE(traceClass, 3, "number: " + gadget.bottomLeftItems.size());

            Tracing.TRACE(traceClass, 2, "bottom right items now available:");
            for (DashboardItem item : (Vector<DashboardItem>) gadget.bottomRightItems)
            {
                Tracing.TRACE(traceClass, 4, item.getClass().getSimpleName());
            }
            Tracing.TRACE(traceClass, 3, "number: " + gadget.bottomRightItems.size());

            Tracing.TRACE(traceClass, 2, "bottom centered items now available:");
            for (DashboardItem item : (Vector<DashboardItem>) gadget.bottomCenterItems)
            {
                Tracing.TRACE(traceClass, 4, item.getClass().getSimpleName());
            }
            Tracing.TRACE(traceClass, 3, "number: " + gadget.bottomCenterItems.size());

            Tracing.TRACE(traceClass, 2, "left bottom items now available:");
            for (DashboardItem item : (Vector<DashboardItem>) gadget.leftItems)
            {
                Tracing.TRACE(traceClass, 4, item.getClass().getSimpleName());
            }
            Tracing.TRACE(traceClass, 3, "number: " + gadget.leftItems.size());

            Tracing.TRACE(traceClass, 2, "left top items now available:");
            for (DashboardItem item : (Vector<DashboardItem>) gadget.topLeftItems)
            {
                Tracing.TRACE(traceClass, 4, item.getClass().getSimpleName());
            }
            Tracing.TRACE(traceClass, 3, "number: " + gadget.topLeftItems.size());

            Tracing.TRACE(traceClass, 2, "right bottom items now available:");
            for (DashboardItem item : (Vector<DashboardItem>) gadget.rightItems)
            {
                Tracing.TRACE(traceClass, 4, item.getClass().getSimpleName());
            }
            Tracing.TRACE(traceClass, 3, "number: " + gadget.rightItems.size());

            Tracing.TRACE(traceClass, 2, "right top items now available:");
            for (DashboardItem item : (Vector<DashboardItem>) gadget.topRightItems)
            {
                Tracing.TRACE(traceClass, 4, item.getClass().getSimpleName());
            }
            Tracing.TRACE(traceClass, 3, "number: " + gadget.topRightItems.size());
        }

        if (Tracing.isClassEnabled(traceClass))
        {
            Tracing.TRACE(traceClass, 1, "DashboardLayout::setLayoutForGadget:withOBDItemsHidden: () returns");
        }

    }
}
