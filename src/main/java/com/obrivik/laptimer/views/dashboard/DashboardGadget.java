/*
 * Draws a dashboard of DashboardItem overlays as an Android View, either on screen or for other
 * resolution types. Every item lives in items in insertion order. sortItemsByGravity copies each
 * item into region vectors according to its two gravities, and positionItems then stacks the items
 * of each region from an anchor point, so sorting has to come before positioning. The update
 * methods pass GPS records, messages, samples, lap times and snapshots to every item and redraw
 * only when an item reports a change. onDraw repositions when needed, paints an optional
 * background, then paints every item. Lap, vehicle, OBD and TPMS state choose the layout that
 * DashboardLayout applies.
 */
package com.obrivik.laptimer.views.dashboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.media.GPSLibraryMedia.ResolutionType;
import com.obrivik.gpslibrary.model.GPSRecordType;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.laptimer.views.dashboard.DashboardItem.DashboardOverlayMode;
import com.obrivik.laptimer.views.dashboard.DashboardItem.OverlayDetailsType;
import com.obrivik.tripmaster.R;

import java.util.Iterator;
import java.util.Vector;

import unnamed.AddOnsManager;
import unnamed.DashboardLayout;
import unnamed.DrawingUtils;

public class DashboardGadget  extends View {

	public int minScreenSize;
	/**
	 * Master list of all items. The region vectors below hold subsets of it and are rebuilt from
	 * it by sortItemsByGravity.
	 */
	public Vector items;
	public Vector bottomLeftItems;
	public Vector bottomRightItems;
	public Vector bottomCenterItems;
	Vector topCenterItems;
	public Vector leftItems;
	public Vector topLeftItems;
	public Vector topRightItems;
	public Vector rightItems;
	public ResolutionType resolutionType;
	public OverlayDetailsType overlayDetailsType;
	public DashboardOverlayMode overlayType;

	private Bitmap backgroundBitmap = null;
	private int backgroundResId = 0;
	private Paint backgroundPaint = new Paint();
	private RectF backgroundRect = new RectF();
	/**
	 * Set by addItemAt and removeItem, so sortItemsByGravity rebuilds the regions only when the
	 * item set has changed.
	 */
	private boolean itemsChanged;
	/**
	 * When true, onDraw recomputes positions before painting. Sorting and refreshItems set it, and
	 * positionItems clears it.
	 */
	private boolean needsRedraw;
	/**
	 * The value 0xffff means no specific lap, and updateVehicleIndex then uses the current
	 * vehicle.
	 */
	private int lapIndex;
	private int vehicleIndex;
	private int lapType;
	private String overlayText;
	private boolean obdOverride;
	private boolean tpmsOverride;
	private boolean forceGpsSpeed;
	private int displayMode;
	private boolean includeTiming;
	private boolean compactMode;

	/**
	 * Reapplies the layout only when the mode changes. OBD and TPMS availability are passed
	 * negated, and the vehicle type is looked up from vehicleIndex.
	 */
	public void setOverlayType(DashboardOverlayMode type)
	{
		if (overlayType != type)
		{
			overlayType = type;
			final int vt = Globals.getVehicles().getVehiclesType((short) vehicleIndex);
			DashboardLayout.setLayoutForGadget(this, !isObdEnabled(), displayMode, !isTpmsEnabled(), compactMode, vt);
		}
	}


	/**
	 * Shared by both constructors. Template and square details get opaque black, and every other
	 * details type gets a transparent background. The context must be an Activity, or the cast
	 * below throws.
	 */
	private void initialize(ResolutionType pResolutionType, boolean pObdOverride, int pDisplayMode, boolean pTpmsOverride, boolean pCompactMode, DashboardOverlayMode type, OverlayDetailsType demo, Context context)
	{
		resolutionType = pResolutionType;
		overlayDetailsType = demo;
		obdOverride= pObdOverride;
		displayMode = pDisplayMode;
		tpmsOverride = pTpmsOverride;
		compactMode = pCompactMode;
		includeTiming = true;
		needsRedraw = false;
		// Resetting to None makes the setOverlayType call below apply the layout for any requested
		// mode except None. At that point vehicleIndex still holds its default of 0, because
		// setLap runs afterwards.
		overlayType = DashboardOverlayMode.DashboardOverlayNone;


		if (demo == OverlayDetailsType.OverlayDetailsTemplate || demo == OverlayDetailsType.OverlayDetailsSquare)
		{
			setBackgroundColor(0xff000000);
		}
		else
		{
			setBackgroundColor(0);
		}

		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Uses the shorter display side, e.g. 1080 for a 1080x1920 display.
		minScreenSize = Math.min(displaymetrics.heightPixels, displaymetrics.widthPixels);

		items = new Vector(10);
		bottomLeftItems = new Vector(3);
		bottomRightItems = new Vector(3);
		bottomCenterItems = new Vector(1);
		topCenterItems = new Vector(1);
		leftItems = new Vector(3);
		topLeftItems = new Vector(3);
		topRightItems = new Vector(3);
		rightItems = new Vector(3);


		setOverlayType(type);

		// Selects no specific lap, so vehicleIndex becomes the current vehicle. items is still
		// empty here, so no item is notified.
		setLap(0xffff, 0);
	}

	public DashboardGadget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Inflation path with live on-screen resolution, full details, lapping overlay and compact
		// mode. The display mode is 2 when AddOnsManager reports the Defines.accuracyThreshold
		// product, otherwise 1.
		initialize(ResolutionType.ResolutionOnScreenLive, false, AddOnsManager.isProductAvailable(Defines.accuracyThreshold) ? 2 : 1, false, true, DashboardOverlayMode.DashboardOverlayLapping, OverlayDetailsType.OverlayDetailsFull, context);
	}

	public DashboardGadget(ResolutionType pResolutionType, boolean pObdOverride, int pDisplayMode, boolean pTpmsOverride, boolean pCompactMode, DashboardOverlayMode type, OverlayDetailsType demo, Context context)
	{
		super(context);
		initialize(pResolutionType, pObdOverride, pDisplayMode, pTpmsOverride, pCompactMode, type, demo, context);
	}

	/**
	 * Only for on-screen types: rescales every item from the view height passed through
	 * DashboardItem.normalizeWidth. If any setScale call returns true, positions are recomputed
	 * and a redraw is requested.
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		if (GPSLibraryMedia.isOnScreenType(resolutionType))
		{
			float size = DashboardItem.normalizeWidth(this.getHeight());
			boolean pos_valid = false;
			Iterator item_enum = items.iterator();

			while (item_enum.hasNext())
			{
				DashboardItem item = (DashboardItem) item_enum.next();
				if (item.setScale(size)) pos_valid = true;
			}

			if (pos_valid)
			{
				positionItems(null);
				invalidate();
			}
		}
	}


	/**
	 * For each item, finds the first region that contains it and sets that region's anchor. It
	 * then walks the region from its start and moves the anchor past each earlier item until it
	 * reaches the item itself. hmul and vmul give the stacking direction per axis: 1 means right
	 * or down, -1 means left or up, and 0 means no movement.
	 */
	private void positionItems(Canvas canvas)
	{
		int canvasWidth, canvasHeight;

		Iterator itemEnum = items.iterator();
		canvasHeight= getHeight();
		canvasWidth = getWidth();

		// With no laid-out height yet, falls back to the canvas dimensions.
		if (canvasHeight == 0)
		{
			canvasWidth = canvas.getWidth();
			canvasHeight = canvas.getHeight();
		}

		while (itemEnum.hasNext())
		{
			DashboardItem item = (DashboardItem) itemEnum.next();

			// Get list to which this item belongs
			final float pos[] = {0.0f, 0.0f};
			Vector array = null;
			float containerMargin = item.getContainerMargin();
			float itemLevelMargin = item.getItemMargin();
			// Movable items ignore the container margin when their anchor is set.
			if (item.isMovable())
			{
				containerMargin = 0.0f;
			}
			float vmul = -1.0f;
			float hmul = 1.0f;

			// The else-if order decides which region wins. sortItemsByGravity can put an item in
			// both a bottom region and a side region, and then the bottom region places it.
			if (bottomLeftItems.contains(item))
			{
				array = bottomLeftItems;
				pos[0] = 0.0f;
				// Example: canvas height 480, item height 60, margin 10 gives y = 410. With vmul 0
				// and hmul 1, later items stack rightwards along the bottom edge.
				pos[1] = canvasHeight - item.getSize()[1] - containerMargin;
				vmul = 0.0f;
			}
			else if (bottomRightItems.contains(item))
			{
				array = bottomRightItems;
				// Anchored at the right edge, with hmul -1, so later items stack leftwards.
				pos[0] = canvasWidth- item.getSize()[0];
				pos[1] = canvasHeight - item.getSize()[1] - containerMargin;
				vmul = 0.0f;
				hmul = -1.0f;
			}
			else if (leftItems.contains(item))
			{
				// Anchored at the bottom-left corner. With hmul 0 and the default vmul -1, items
				// stack upwards.
				array = leftItems;
				pos[0] = 0.0f;
				pos[1] = canvasHeight - item.getSize()[1] -containerMargin;
				hmul = 0.0f;
			}
			else if  (topLeftItems.contains(item))
			{
				array = topLeftItems;

				// With full details on live screens, the top-left region starts 108 dp down, and
				// the top-right region below starts 50 dp down, instead of at the container
				// margin.
				if (overlayDetailsType == OverlayDetailsType.OverlayDetailsFull && resolutionType == ResolutionType.ResolutionOnScreenLive)
				{
					pos[0] = 0.0f;
					pos[1] = DrawingUtils.dpToPx(108.0f);
				}
				else
				{
					pos[0] = 0.0f;
					pos[1] = containerMargin;
				}

				vmul = 1.0f;
				hmul = 0.0f;
			}
			else if  (topCenterItems.contains(item))
			{
				array = topCenterItems;
				// Centred horizontally: width 800 and item width 200 give x = 300. Both
				// multipliers are 1 here, so each earlier item moves the anchor along both axes.
				pos[0] = (canvasWidth - item.getSize()[0])/2;
				pos[1] = containerMargin;
				vmul = 1.0f;
			}
			else if  (rightItems.contains(item))
			{
				array = rightItems;
				pos[0] = canvasWidth - item.getSize()[0];
				pos[1] = canvasHeight - item.getSize()[1] - containerMargin;
				hmul = 0.0f;
			}
			else if  (topRightItems.contains(item))
			{
				array = topRightItems;
				if (overlayDetailsType == OverlayDetailsType.OverlayDetailsFull && resolutionType == ResolutionType.ResolutionOnScreenLive)
				{
					pos[0] = canvasWidth - item.getSize()[0];
					pos[1] = DrawingUtils.dpToPx(50.0f);
				}
				else
				{
					pos[0] = canvasWidth - item.getSize()[0];
					pos[1] = containerMargin;
				}
				vmul = 1.0f;
				hmul = 0.0f;
			}
			else if  (bottomCenterItems.contains(item))
			{
				array = bottomCenterItems;
				pos[0] = (canvasWidth - item.getSize()[0])/2;
				// Unlike the other bottom regions, the container margin is not subtracted here.
				pos[1] = canvasHeight - item.getSize()[1];
				vmul = -1.0f;
			}

			// Iterate through it and set positions.
			Iterator item_enum2 = array.iterator();

			while (item_enum2.hasNext())
			{
				DashboardItem item2 = (DashboardItem) item_enum2.next();

				if (item2 == item)
				{
					item.setPosition(pos);
					break;
				}
				// If item is movable, it must not take up space like other items.
				boolean item_movable = item.isMovable();
				boolean item2_movable = item2.isMovable();

				// The anchor advances only when both items are fixed and the earlier one has a
				// nonzero size. Example: hmul 1, vmul 0, earlier item 120 wide, margin 8: x grows
				// by 128 and y stays the same.
				if (item_movable == false && item2_movable == false && (item2.getSize()[0] != 0 || item2.getSize()[1] != 0))
				{
					pos[0] += (item2.getSize()[0] + itemLevelMargin) * hmul;
					pos[1] += (item2.getSize()[1] + itemLevelMargin) * vmul;

					// Some items need more space than others.
					if (item2 instanceof OBDExtendedDashboardItem && (item instanceof OBDDashboardItem))
					{
						// Shifts x by -hmul * 30 * scale. With hmul 1 and scale 1, the item moves
						// 30 units back to the left.
						pos[0] += -hmul * 30.0f * item.scale;
					}
				}
			}
		}

		needsRedraw = false;
	}

	/**
	 * Items are notified only when the flag actually changes.
	 */
	public void setIncludeTiming(boolean pIncludeTiming)
	{
		if (pIncludeTiming != includeTiming)
		{
			includeTiming = pIncludeTiming;

			Iterator item_enum = items.iterator();

			while (item_enum.hasNext())
			{
				DashboardItem item = (DashboardItem) item_enum.next();
				item.onVisibilityChanged(includeTiming);
			}
		}
	}

	public void addItemAt(DashboardItem item, int whichIndex)
	{	
		// Only the master list changes here; the regions wait for sortItemsByGravity. Vector
		// throws if whichIndex is negative or greater than the current size.
		items.insertElementAt(item, whichIndex);
		itemsChanged = true;
	}	

	/**
	 * Removes the item from the gadget.
	 */
	public void removeItem(DashboardItem item)
	{	
		// The item is removed from every region because sorting can place one item in two regions.
		item.detachGadget();
		bottomLeftItems.remove(item);
		bottomRightItems.remove(item);
		bottomCenterItems.remove(item);
		topCenterItems.remove(item);
		leftItems.remove(item);
		topLeftItems.remove(item);
		topRightItems.remove(item);
		rightItems.remove(item);
		items.remove(item);
		itemsChanged = true;
	}	

	/**
	 * Sorts the items into a bunch of arrays, depending on it's gravity
	 */
	public void sortItemsByGravity()
	{
		// Mapping used: North vertical with Center horizontal goes to top centre. South with West
		// goes to bottom-left and possibly left, South with East to bottom-right and possibly
		// right, and South with Center to bottom centre. East vertical with North goes to
		// top-right and with South to right; West vertical with North goes to top-left and with
		// South to left.
		if (itemsChanged)
		{
			itemsChanged = false;

			bottomLeftItems.removeAllElements();
			bottomRightItems.removeAllElements();
			bottomCenterItems.removeAllElements();
			topCenterItems.removeAllElements();
			leftItems.removeAllElements();
			topLeftItems.removeAllElements();
			topRightItems.removeAllElements();
			rightItems.removeAllElements();


			Iterator items_enum = items.iterator();

			while (items_enum.hasNext())
			{
				Vector array = null;
				DashboardItem item = (DashboardItem) items_enum.next();

				// Sort item into array, depending on it's gravity in vertical and horizontal direction.
				Vector array2 = null;

				switch (item.verticalGravity)
				{
				case DashboardItemGravityNorth:
					switch (item.horizontalGravity)
					{
					case DashboardItemGravityCenter:
						array = topCenterItems;
						break;
					}
					break;
				case DashboardItemGravitySouth:
					switch (item.horizontalGravity)
					{
					case DashboardItemGravityWest:
						array = bottomLeftItems;
						array2 = leftItems;
						break;
					case DashboardItemGravityEast:
						array = bottomRightItems;
						array2 = rightItems;
						break;
					case DashboardItemGravityCenter:
						array = bottomCenterItems;
						break;
					}
					break;

				case DashboardItemGravityEast:
					switch (item.horizontalGravity)
					{
					case DashboardItemGravityNorth:
						array = topRightItems;
						break;
					case DashboardItemGravitySouth:
						array = rightItems;
						break;
					}
					break;

				case DashboardItemGravityWest:
					switch (item.horizontalGravity)
					{
					case DashboardItemGravityNorth:
						array = topLeftItems;
						break;
					case DashboardItemGravitySouth:
						array = leftItems;
						break;
					}
					break;
				case DashboardItemGravityCenter:
					Log.e("ERROR", "DashboardItemGravityCenter must not be primary gravity");
					break;
				}				

				// Any gravity combination not listed above leaves array null and is logged here.
				if (array == null)
				{
					Log.e("ERROR", "gravity configuration not allowed");
				}

				array.add(item);

				// South-west and south-east items also join the side region, but only while that
				// region is empty or holds only movable items. Once a fixed item is there, later
				// bottom items stay in the bottom region only.
				if (array2 != null)
				{
					// Before adding items to both bottom and left/right arrays, make sure left/right only contains movable items
					boolean top_bottom_pos_ok = true;
					Iterator array2_enum = array2.iterator();

					while (array2_enum.hasNext())
					{
						DashboardItem item2 = (DashboardItem) array2_enum.next();
						if (!item2.isMovable()) top_bottom_pos_ok = false;
					}

					if (top_bottom_pos_ok)
					{
						array2.add(item);
					}
				}
			}		

			// Forces the next onDraw to reposition with the new regions.
			needsRedraw = true;
		}
	}

	/**
	 * Updates all items with the current lap, timing visibility and overlay mode
	 */
	public void refreshItems()
	{
		// Pushes lap, timing visibility and overlay mode to every item. It does not call
		// invalidate; it only marks positions as stale for the next onDraw.
		Iterator item_enum = items.iterator();

		while (item_enum.hasNext())
		{
			DashboardItem item = (DashboardItem) item_enum.next();
			item.onTrackLapChanged(lapIndex, vehicleIndex, lapType);
			item.onVisibilityChanged(includeTiming);			
			item.onOverlayModeChanged(overlayType);
		}

		needsRedraw = true;
	}

	/**
	 * Updates all items that depend on the current record
	 * @param record current record
	 * @param time time, at which this record has been found
	 * @return true, if update has any content
	 */
	public boolean updateFromRecord(GPSRecordType record, long time, int obdPrimary, int obdSecondary)
	{	
		// Locks this, the same monitor onDraw holds, so item state does not change mid-paint.
		synchronized(this)
		{
			boolean redraw = false;
			Iterator item_enum = items.iterator();

			while (item_enum.hasNext())
			{
				DashboardItem item = (DashboardItem) item_enum.next();

				// Each of the five callbacks runs for every item even after redraw is already
				// true.
				if (item.onTimeUpdate(time, record.distanceFromStart10))
				{
					redraw = true;
				}

				// When forceGpsSpeed is set, items are told OBD is off, both here and in onObdFix
				// below.
				if (item.onGpsFix(record.gpsFix, forceGpsSpeed ? false : isObdEnabled()))
				{
					redraw = true;
				}

				if (item.onAccelerationFix(record.accelerationFix))
				{
					redraw = true;
				}

				if (item.onObdFix(record.obdFix, obdPrimary, obdSecondary, forceGpsSpeed ? false : isObdEnabled()))
				{
					redraw = true;
				}

				if (item.onTpmsFix(record.tpmsFix))
				{
					redraw = true;
				}
			}

			if (redraw)
			{
				invalidate();
			}

			// adjust layout to the current obd and tpms availability
			final int vt = Globals.getVehicles().getVehiclesType((short) vehicleIndex);
			DashboardLayout.setLayoutForGadget(this, !isObdEnabled(), displayMode, !isTpmsEnabled(), compactMode, vt);
			return redraw;
		}
	}

	/**
	 * Updates all items that depend on the a text message
	 * @param messageId message it, which this message has been identified
	 * @param message the text message.
	 * @return true, if update has any content
	 */
	public boolean updateTextValues(long messageId, String message, String item)
	{
		synchronized(this)
		{
			boolean redraw = false;

			Iterator item_enum = items.iterator();

			while (item_enum.hasNext())
			{
				DashboardItem di = (DashboardItem) item_enum.next();

				if (di.onNamedMessage(messageId, message, item))
				{
					redraw = true;
				}
			}

			if (redraw)
			{
				invalidate();
			}

			return redraw;
		}
	}


	/**
	 * Updates all items that depend on the current values
	 * @param messageId message it, which this message has been identified
	 * @return true, if update has any content
	 */
	public boolean updateIntValues(long messageId, int value1, int value2)
	{
		synchronized(this)
		{
			boolean redraw = false;

			Iterator item_enum = items.iterator();

			while (item_enum.hasNext())
			{
				DashboardItem item = (DashboardItem) item_enum.next();

				if (item.onSampleReceived(messageId, value1, value2))
				{
					redraw = true;
				}
			}

			if (redraw)
			{
				invalidate();
			}

			return redraw;
		}
	}


	/**
	 * Updates all items that depend on the current values
	 * @param messageId message it, which this message has been identified
	 * @return true, if update has any content
	 */
	public boolean updateLongValues(long messageId, long value1, int value2)
	{
		synchronized(this)
		{
			boolean redraw = false;

			Iterator item_enum = items.iterator();

			while (item_enum.hasNext())
			{
				DashboardItem item = (DashboardItem) item_enum.next();

				if (item.onLapTimeUpdate(messageId, value1, value2))
				{
					redraw = true;
				}
			}

			if (redraw)
			{
				invalidate();
			}

			return redraw;
		}
	}


	/**
	 * Updates all items that depend on the a text message
	 * @param messageId message it, which this message has been identified
	 * @param message the text message.
	 * @return true, if update has any content
	 */
	public boolean updateStringValue(long messageId, String message)
	{
		// Unlike the other update methods, this one neither locks this nor calls invalidate; it
		// only reports whether any item changed.
		boolean redraw = false;

		Iterator item_enum = items.iterator();

		while (item_enum.hasNext())
		{
			DashboardItem item = (DashboardItem) item_enum.next();
			if (item.onMessageReceived(messageId, message))
			{
				redraw = true;
			}
		}

		return redraw;
	}

	public boolean updateBitmap(Bitmap bitmap, long ticksOfFrame, int indexOfLap, int thumbnailType, String title,  String key)
	{
		synchronized(this)
		{
			boolean redraw = false;

			Iterator item_enum = items.iterator();

			while (item_enum.hasNext())
			{
				DashboardItem item = (DashboardItem) item_enum.next();
				// Each item receives the gadget itself along with the snapshot data.
				if (item.onSnapshotReady(bitmap, ticksOfFrame, indexOfLap, thumbnailType, title, key, this))
				{
					redraw = true;
				}
			}

			if (redraw)
			{
				invalidate();
			}

			return redraw;
		}
	}

	/** 
	 *  Only redraws for on-screen resolution types.
	 */
	@Override
	public void invalidate()
	{
		// Non-screen types never schedule a redraw. This also silences the invalidate calls in the
		// update methods and in onLayout.
		if (GPSLibraryMedia.isOnScreenType(resolutionType))
		{
			super.invalidate();
		}
	}

	/**
	 * Rendering happens here.
	 * This includes background and all items
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);


		// Any item whose updateLayout returns true forces repositioning before this frame is
		// painted.
		synchronized(this)
		{
			Iterator item_enum = items.iterator();

			while (item_enum.hasNext())
			{
				DashboardItem item = (DashboardItem) item_enum.next();
				if (item.updateLayout()) needsRedraw = true;
			}

			if (needsRedraw)
			{
				positionItems(canvas);
			}

			int imageId = 0;

			// The background is handled only once the view has a height. Template and square
			// details use their own drawables. Other details types get one only when
			// Defines.cachedSnapshotModel() is true.
			if (getHeight() > 0)
			{

				switch (overlayDetailsType)
				{
				case OverlayDetailsTemplate:
					imageId = R.drawable.dashboardtemplateonscreen;
					break;
				case OverlayDetailsSquare:
					imageId = R.drawable.dashboardsquareonscreen;
					break;
				default:
					if (Defines.cachedSnapshotModel()) imageId = R.drawable.samplevideoframe;
					break;
				}

				if (imageId != 0)
				{
					// Decodes only when the resource changes and reuses the cached bitmap
					// otherwise. It is stretched over the whole view.
					if (imageId != backgroundResId)
					{
						backgroundBitmap = BitmapFactory.decodeResource(this.getContext().getResources(), imageId);
						backgroundResId = imageId;
					}

					backgroundRect.set(0, 0, getWidth(), getHeight());
					canvas.drawBitmap(backgroundBitmap, null, backgroundRect, backgroundPaint);
				}
				else if (backgroundBitmap != null)
				{
					// When no background is needed, the cached bitmap is recycled and the id
					// reset, so a later need decodes it again.
					backgroundBitmap.recycle();
					backgroundBitmap = null;
					backgroundResId = 0;
				}
			}

			// Iterate again and draw.

			item_enum = items.iterator();
			while (item_enum.hasNext())
			{
				DashboardItem item = (DashboardItem) item_enum.next();
				item.drawOverlay(canvas, item.bounds.left, item.bounds.top);
			}

			if (overlayText != null)
			{
				GPSLibraryMedia.isOnScreenType(resolutionType);
			}
		}
	}

	protected void updateVehicleIndex()
	{
		// 0xffff selects the current vehicle. Otherwise the lap's vehicle is used, with a fall
		// back to the current vehicle when the lap lookup returns null.
		if (lapIndex == 0xffff)
		{
			vehicleIndex = Globals.getVehicles().getCurrentVehicle();
		}
		else
		{
			Laps.LapTimeType lap = Globals.getLaps().getLapTime(lapIndex);

			if (lap != null)
			{
				vehicleIndex = lap.vehicleIndex;
			}
			else
			{
				vehicleIndex = Globals.getVehicles().getCurrentVehicle();
			}
		}
	}
	
	public  void setForceGPSSpeed(boolean value)
	{
		forceGpsSpeed = value;
	}

	/**
	 * vehicleIndex is resolved before the loop because each item receives it with the lap.
	 */
	public void setLap(int index, int type)
	{
		lapIndex = index;
		lapType = type;
		updateVehicleIndex();

		Iterator itemEnum = items.iterator();

		while (itemEnum.hasNext())
		{
			DashboardItem item = (DashboardItem) itemEnum.next();
			item.onTrackLapChanged(index, vehicleIndex, type);
		}
	}
	/**
	 * Finds the item at given coordinates
	 * @param coords coords in gadget coordinates
	 * @return item or null if none
	 */
	public DashboardItem findItemAt(float[] coords)
	{
		// Returns the first item, in list order, whose bounds contain (coords[0], coords[1]).
		DashboardItem result = null;
		Iterator enumerator = items.iterator();

		while (enumerator.hasNext())
		{
			DashboardItem item = (DashboardItem) enumerator.next();

			if (item.bounds.contains(coords[0], coords[1])) 
			{
				result = item;
				break;
			}
		}

		return result;
	}	

	protected boolean isObdEnabled()
	{
		// True with the override, on live screens whose sensors support OBD, or for thumbnails.
		// When Defines.cachedSnapshotModel() is true, the vehicle type must also be 1 or 2.
		// Example: a live screen with OBD support and vehicle type 3 gives false in that mode.
		boolean result = obdOverride|| 
				(resolutionType ==  ResolutionType.ResolutionOnScreenLive && Globals.getFixes().sensorsSupportOBD()) 
				|| (resolutionType == ResolutionType.ResolutionThumbnail);
		if (Defines.cachedSnapshotModel())
		{
			final int vt = Globals.getVehicles().getVehiclesType((short) vehicleIndex);
			final boolean isAuto = vt == 1 || vt == 2;
			result = result && isAuto;
		}

		return result;
	}

	protected boolean isTpmsEnabled()
	{
		// Same rule as isObdEnabled, applied to TPMS sensor support.
		boolean result = tpmsOverride|| 
				(resolutionType ==  ResolutionType.ResolutionOnScreenLive && Globals.getFixes().sensorsSupportTPMS()) 
				|| (resolutionType == ResolutionType.ResolutionThumbnail);

		if (Defines.cachedSnapshotModel())
		{
			final int vt = Globals.getVehicles().getVehiclesType((short) vehicleIndex);
			final boolean isAuto = vt == 1 || vt == 2;
			result = result && isAuto;
		}

		return result;
	}
}
