/*
 * Draws a tire-status gadget: an outline of a car, trailer or motorbike, each tire filled with
 * colors for its temperature readings, a vertical temperature color scale, text legends and
 * warning icons, and in edit mode a drag-and-drop way to move sensors between wheel positions. A
 * fix reaches setPrimaryAndSecondaryTPMSFix, is copied into tires, and is turned by loadTires and
 * fillTireMap into tireData, a map keyed by wheel position that onDraw then renders. The body,
 * axles and scale are drawn once into a cached bitmap while needsRedraw is set, and the tires are
 * painted over it on every frame. A spinner chooses the primary or secondary vehicle, which
 * decides the layout through refreshLayout. While the window is visible, registered notifications
 * re-run refreshAll.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.model.TPMSFixType;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.gpslibrary.views.EventNotificationView;
import com.obrivik.laptimer.views.MapGadget;
import com.obrivik.tripmaster.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import unnamed.DrawingUtils;
import unnamed.ThemeHelper;

public class TiresGadget extends DigitalGadget implements GPSNotificationCenter.GPSNotificationListener {

    // Layout constants, converted from dp to pixels
    private static final float MARGIN = DrawingUtils.dpToPx(6);
    /**
     * Width of the colored temperature scale bar at the right edge of the gadget.
     */
    private static final float SCALE_WIDTH = DrawingUtils.dpToPx(18);
    /**
     * Base spacing unit: legends sit two of these from a tire, warning icons four, and scale tick
     * marks stick out one on each side of the bar.
     */
    private static final float SMALL_GAP = DrawingUtils.dpToPx(2);
    /**
     * Vertical spacing unit that computeLayout uses to set how far the axles sit from the top and
     * bottom of the body.
     */
    private static final float AXLE_GAP = DrawingUtils.dpToPx(10);

    // Layout enums
    enum VehicleLayout {
        /**
         * Picks which body graphic, axle positions and wheel slots are used; refreshLayout chooses
         * it from the vehicle type.
         */
        CarLayout, TrailerLayout, MotorbikeLayout
    }
    /**
     * Side of a tire on which computeTirePositions places a legend or warning icon, read by the
     * drawTire switches.
     */
    enum LegendPosition {
        DisplayRightOfWheel,
        DisplayLeftOfWheel,
        DisplayAboveWheel,
        DisplayBelowWheel
    }

    // Member variables
    private TPMSFixType tires = new TPMSFixType();

    // Regions of the gadget appropriate to this layout
    private VehicleLayout layout;
    /**
     * True only for a trailer whose vehicle record has more than one axle; it adds the rear axle
     * line and rear wheel slots 4 and 5.
     */
    private boolean hasDualAxle;
    /**
     * Set to true on every computeLayout call, so the legendLeft branches in computeTirePositions
     * always take their first choice.
     */
    private boolean legendLeft;
    /**
     * bodyLeft, bodyTop, bodyWidth and bodyHeight are the vehicle body box in view pixels,
     * recomputed by computeLayout from the view size.
     */
    private float bodyLeft;
    private float bodyTop;
    private float bodyWidth;
    private float bodyHeight;
    /**
     * Vertical centre lines of the axles; each tire's y is its axle minus half the tire height, so
     * the tire sits centred on its axle.
     */
    private float frontAxleY;
    private float rearAxleY;
    /**
     * Tire icon size, a quarter of the body width and height; it is also used for hit testing,
     * axle line ends and the corner radius.
     */
    private float tireWidth;
    private float tireHeight;
    /**
     * Reused by tireIndexAt so a hit test does not allocate a rectangle for each tire.
     */
    private RectF hitRect = new RectF();
    /**
     * Created lazily by computeLayout because it needs regularTypeface and titleSize from the
     * superclass; drawElements changes its color and size for each element it draws.
     */
    private Paint labelPaint = null;

    /**
     * Rounded tire outline built at the origin in drawElements, so each tire is drawn by
     * translating the canvas and clipping to this path.
     */
    private RectF tireRect = new RectF();
    private Path tirePath = new Path();
    private RectF segmentRect = new RectF();
	private Paint fillPaint = new Paint();
	private Paint bodyPaint = new Paint();
	private Paint linePaint = new Paint();
	private RectF outlineRect = new RectF();
	private Path outlinePath = new Path();
	private Paint scalePaint = new Paint();

	/**
	 * Assigned zero in the constructor and not read anywhere in this class.
	 */
	private int mode;
	/**
	 * True while the primary vehicle is shown; it picks the vehicle ID, the fix and the spinner
	 * selection.
	 */
	private boolean primary;
    private Spinner vehicleSpinner;
    /**
     * Two labels backing the spinner adapter; the constructor's placeholders are replaced with
     * vehicle type names by refreshSpinner.
     */
    private ArrayList spinnerItems;

    // Interaction
    private boolean editing;
    /**
     * Wheel position whose sensor is being dragged; the value 1 means no drag is in progress,
     * matching the value tireIndexAt returns on a miss.
     */
    private int selectedTire;
    /**
     * Last touch point, x then y, during a drag; drawElements centres the dragged tire on it and
     * reads it only when selectedTire is not 1.
     */
    private float[] dragPoint;
    /**
     * Exists only in edit mode; onTouchEvent falls back to the superclass while it is null.
     */
    private GestureDetector gestureDetector;

	// Off-screen cache for the vehicle body, axles and temperature scale;
	// tires and their legends are drawn on top of it each time.
	private Bitmap cacheBitmap;
	/**
	 * When true, onDraw rebuilds cacheBitmap before using it; it is set on layout changes, source
	 * changes and when the test temperature range is toggled.
	 */
	private boolean needsRedraw;
	/**
	 * Maps an Integer wheel position to a Map with keys unassigned, colors, temperatures, legend,
	 * tireIndex and, when set, warning.
	 */
	private Map tireData;
	/**
	 * Forces setPrimaryAndSecondaryTPMSFix to rebuild tireData even when the incoming fix matches
	 * the stored one, for example after the vehicle source changes.
	 */
	private boolean needsRebuild;

    /**
     * Starts with no drag, a stale cache and the primary vehicle. refreshLayout runs before
     * tireData exists, which works because refreshLayout does not touch tireData. The spinner is
     * then added as a child view and filled by refreshAll.
     */
    public TiresGadget(Context context, AttributeSet set)
	{
		super(context, set);

        setBackgroundValue(Background.NoBackground);

        // The stored fix starts empty, so the first matching call to setPrimaryAndSecondaryTPMSFix
        // only rebuilds if a non-empty fix differs from it.
        tires.clearTires();
		mode = 0;
		primary = true;
        editing = false;
        selectedTire = 1;
		needsRedraw = true;
        refreshLayout();
        tireData = new HashMap(4);

        // Add a spinner to let the user select which data source to display
        vehicleSpinner = new Spinner(getContext(), Spinner.MODE_DROPDOWN);

        // addView must come first, because getLayoutParams returns the parameters that the parent
        // view assigns on adding.
        addView(vehicleSpinner);
        ViewGroup.LayoutParams vehicleSpinnerLayoutParams = vehicleSpinner.getLayoutParams();
        vehicleSpinnerLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        vehicleSpinnerLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        vehicleSpinner.setLayoutParams(vehicleSpinnerLayoutParams);

        spinnerItems = new ArrayList();
        // Placeholder labels so the adapter starts with two items; refreshSpinner overwrites both
        // entries with set(0) and set(1).
        spinnerItems.add(StringUtils.LOCSTR("Motorbike"));
        spinnerItems.add(StringUtils.LOCSTR("Trailer"));
        ArrayAdapter arrayAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, spinnerItems);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleSpinner.setAdapter(arrayAdapter);
        vehicleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Item 0 is the primary vehicle and item 1 the secondary; onSourceSelected
                // switches the data source and layout to match.
                onSourceSelected(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Fill in the spinner and the vehicle layout
        refreshAll();

        updateClickHandler();
        EventNotificationView.createForGadget(6, this);
    }

    // GPSNotificationListener requirements
    @Override
    public void onEvent(long notifications, Object sender) {
        // Any bit of the notification mask registered in onWindowVisibilityChanged re-reads the
        // vehicle configuration for the spinner and layout.
        if ( (notifications & 0x300000000L) != 0 ) {
            refreshAll();
        }
    }

    /**
     * Subscribes to the notification center only while the window is visible and unsubscribes
     * otherwise, so a hidden gadget does not refresh.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(0x300000000L, this);
        } else {
            GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(0x300000000L, this);
        }
    }

    public boolean isPrimary() {
        return primary;
    }

    /**
     * Entering edit mode creates a gesture detector that records the tire under the finger and
     * follows the drag. Leaving drops it, which sends touches back to normal click handling. Both
     * paths update the click handler and redraw so the tires switch between temperature colors and
     * edit labels.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;

        // Enter or leave editing mode
        if (this.editing) {
            gestureDetector = new GestureDetector(this.getContext(), new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent motionEvent) {
                    float[] point = new float[]{motionEvent.getX(), motionEvent.getY()};
                    // Selecting on touch-down starts the drag; a miss gives 1, which drawElements
                    // treats as no drag.
                    selectedTire = tireIndexAt(point);
                    dragPoint = point;
                    invalidate();
                    return true;
                }

                @Override
                public void onShowPress(MotionEvent motionEvent) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent motionEvent) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
                    // Only the current event's position matters, since the dragged tire is drawn
                    // centred on the latest finger position rather than moved by the scroll
                    // deltas.
                    float[] point = new float[]{motionEvent2.getX(), motionEvent2.getY()};
                    dragPoint = point;
                    invalidate();
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent motionEvent) {

                }

                @Override
                public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
                    return false;
                }
            });
        } else {
            gestureDetector = null;
        }

        updateClickHandler();
        invalidate();
    }

    /**
     * Touches are ignored while the view is not clickable. In edit mode the detector handles down
     * and scroll, and an up event it does not consume becomes a drop. A drop on a different wheel
     * slot asks the Sensors object to move the dragged sensor there, then reloads tireData from
     * the fix of the vehicle being shown.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable()) {
            return false;
        }

        if (gestureDetector != null) {
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }

            // Handle up event
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float[] touchPoint = new float[]{event.getX(), event.getY()};
                int destinationTireIndex = tireIndexAt(touchPoint);
                // Looks up the data of the slot where the drag began; with no drag, selectedTire
                // is 1 and normally has no entry, so nothing is moved.
                Map selectedTireData = tireData != null ? (Map)tireData.get(selectedTire) : null;
                if (destinationTireIndex != 1 && selectedTireData != null) {
                    // Ask sensors singleton to move the dragged sensor to the new position
                    Sensors sensorsInstance = Globals.getFixes().getSensors();
                    // Sensors are addressed by the sensor slot index that fillTireMap stored, not
                    // by wheel position. For example, dragging the tire in slot 2, whose sensor
                    // index is 0, onto slot 5 calls moveTirePosition(0, 5).
                    int tireIndex = ((Integer)selectedTireData.get("tireIndex")).intValue();
                    sensorsInstance.moveTirePosition(tireIndex, destinationTireIndex);

                    // Refresh this tires object
                    loadTires(primary ? sensorsInstance.getCurrentTPMSFix() : sensorsInstance.getCurrentSecondaryTPMSFix());
                }
                // Any release ends the drag, whether or not a move was made.
                selectedTire = 1;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                selectedTire = 1;
            }

            invalidate();
            // Returns false after an unconsumed up or cancel event, once the selection state has
            // been reset and a redraw requested.
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Hit-tests the point against every wheel slot of the current layout. Each tire rectangle is
     * grown by half the tire width on every side. For a tire 40 wide and 60 high at (10, 20), the
     * target runs from (-10, 0) to (70, 100). Returns the first slot found in map iteration order,
     * or 1 when nothing is hit.
     */
    private int tireIndexAt(float[] viewPoint) {
        Map tirePositions = computeTirePositions();
        Set tirePositionKeys = tirePositions.keySet();
        Iterator iterator = tirePositionKeys.iterator();
        while (iterator.hasNext()) {
            Integer tireIndex = (Integer)iterator.next();
            Map tirePosition = (Map)tirePositions.get(tireIndex);
            hitRect.set(((Float)tirePosition.get("x")).floatValue(), ((Float)tirePosition.get("y")).floatValue(),
                        ((Float)tirePosition.get("x")).floatValue() + tireWidth, ((Float)tirePosition.get("y")).floatValue() + tireHeight);
            hitRect.inset(-tireWidth / 2, -tireWidth / 2);
            if (hitRect.contains(viewPoint[0], viewPoint[1])) {
                return tireIndex.intValue();
            }
        }
        return 1;
    }

    /**
     * Flipping the preference changes minTemp and maxTemp, so the cached scale must be redrawn and
     * every tire's colors recomputed from its stored temperatures. Legends keep their text because
     * their values do not depend on the range.
     */
    private void toggleTestTemperatures(View view) {
        PoorMansPalmOS.PrefSetAppBooleanPreference("kUseTireTestTemperatures",
                !PoorMansPalmOS.PrefGetAppBooleanPreference("kUseTireTestTemperatures"));
        needsRedraw = true;

        // Recalculate temperature colors for all current tires
        if (tireData != null) {
            Collection tires = tireData.values();
            for (Object obj : tires) {
                Map tire = (Map)obj;
                tire.put("colors", temperatureColors((Vector)tire.get("temperatures"), minTemp(), maxTemp(), getContext()));
            }
        }

        invalidate();
    }

    /**
     * In edit mode the decoration icon and click listener are removed, so a tap does not toggle
     * test temperatures while sensors are being dragged.
     */
    private void updateClickHandler() {
        if (editing) {
            setDecorationIcon(0);
            setOnClickListener(null);
        } else {
            setDecorationIcon(R.drawable.precision); // Tapping toggles the test temperature range
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    toggleTestTemperatures(v);
                }
            });
        }
    }

    // Limits of the displayed temperature range, in tenths of a degree.
    private static short defaultMinTemp() {
        // The value returned is in tenths of a degree, the same unit as the tire readings; the
        // non-metric branch converts a Fahrenheit value in tenths.
        if (Units.UseMetricUnits()) {
            return 400; // 40 degrees Celsius
        } else {
            return Units.temperatureFromF((short)1000); // 100 degrees Fahrenheit
        }
    }

    private short minTemp() {
        // The test range starts at zero and ends where the normal range starts, as maxTemp shows.
        return PoorMansPalmOS.PrefGetAppBooleanPreference("kUseTireTestTemperatures") ?  0 : defaultMinTemp();
    }

    /**
     * Multiplies the max tire temperature preference by ten and raises anything below 600 to 600.
     * A preference of 90 gives 900, and a preference of 40 gives 400, which is raised to 600. With
     * non-metric units, a result of exactly 1200 is replaced by the conversion of a Fahrenheit
     * value of 2600 tenths; every other value is returned unchanged.
     */
    private static short prefMaxTemp() {
        int maxTireTempPrefDegreesCelsius = PoorMansPalmOS.PrefGetAppIntPreference("kMaxTireTemperature") * 10;
        if (maxTireTempPrefDegreesCelsius < 600) {
            maxTireTempPrefDegreesCelsius = 600;
        }
        if (Units.UseMetricUnits()) {
            return (short)maxTireTempPrefDegreesCelsius;
        } else {
            if (maxTireTempPrefDegreesCelsius == 1200) {
                return Units.temperatureFromF((short)2600);
            } else {
                return (short)maxTireTempPrefDegreesCelsius;
            }
        }
    }

    private short maxTemp() {
        // In test mode the top of the range is the normal default minimum, so the whole test scale
        // lies below the usual starting temperature.
        if (PoorMansPalmOS.PrefGetAppBooleanPreference("kUseTireTestTemperatures")) {
            if (Units.UseMetricUnits()) {
                return 400; // 40 degrees Celsius
            } else {
                return Units.temperatureFromF((short)1000); // 100 degrees Fahrenheit
            }
        } else {
            return prefMaxTemp();
        }
    }

    // Formats a temperature given in tenths of a degree; debug mode shows one decimal
    private static String formatTemperature(short celsius) {
        // Divides the local value by ten. A local value of 853 prints as 85.3 in debug mode and as
        // 85 otherwise, followed by the unit string.
        if (isDebugEnabled()) {
            return String.format(Locale.getDefault(), "%.1f %s", Units.localTemperatureFromTemperature(celsius) / 10.0, Units.TemperatureUnitStr());
        } else {
            return String.format(Locale.getDefault(), "%.0f %s", Units.localTemperatureFromTemperature(celsius) / 10.0, Units.TemperatureUnitStr());
        }
    }

    // The static elements are drawn into a cached bitmap; the changing elements are drawn on top each time.
    @Override
    public void onDraw(Canvas canvas) {
        // The cached bitmap holds only the background part of drawElements. It is rebuilt while
        // needsRedraw is set, and the foreground is drawn after it, so tires and legends always
        // appear above the body and the scale.
        super.onDraw(canvas);

		if ( needsRedraw ) {
			if ( cacheBitmap != null )
				cacheBitmap.recycle();
			// The old bitmap is recycled first so a rebuild does not keep two view-sized bitmaps
			// alive; the new one matches the current view size.
			cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			if ( cacheBitmap != null ) {
				Canvas bitmapCanvas = new Canvas(cacheBitmap);
				// Clears the new bitmap to fully transparent so anything behind the gadget shows
				// wherever the body and scale draw nothing.
				bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				drawElements(true, bitmapCanvas);
				// Cleared only after a bitmap was created and drawn, so a failed creation is
				// retried on the next frame.
				needsRedraw = false;
			}
		}
		if ( cacheBitmap != null ) {
			canvas.drawBitmap(cacheBitmap, 0, 0, new Paint());
		}
		drawElements(false, canvas);
    }

	@Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
		// A size change invalidates the cached bitmap; computeLayout runs on every pass because
		// the temperature range and vehicle layout can change without a bounds change.
		if ( changed ) {
			needsRedraw = true;
		}
        computeLayout();
    }

    /**
     * Derives all body and tire geometry from the view size. For a view 200 pixels high,
     * bodyHeight is 164, bodyWidth is round(114.8) = 115, tireWidth is round(28.75) = 29 and
     * tireHeight is 41. The body is centred horizontally in the space left of the scale, and
     * bodyTop takes three fifths of the spare height: (200 - 164) * 0.6 = 21.6, rounded to 22.
     */
    private void computeLayout() {
        // Initialize display parameters from screen dimensions and settings
        if (labelPaint == null) {
            labelPaint = new Paint();
            labelPaint.setTypeface(regularTypeface);
            labelPaint.setTextSize(titleSize);
            labelPaint.setStyle(Paint.Style.FILL);
            labelPaint.setAntiAlias(true);
        }

        float right; // Right edge of the area left for the vehicle
        legendLeft = true;

        // Compute the graphic elements of the gadget - vehicle and scale, in screen coordinates. The temperatures
        // will be rendered in the areas next to these.
        bodyHeight = Math.round(0.82f * getHeight());
        bodyWidth = Math.round(0.7f * bodyHeight );
        if ( layout == VehicleLayout.TrailerLayout && hasDualAxle && !legendLeft ) {
            bodyWidth = Math.round(bodyWidth * 0.9f); // Need more room for legend around the wheels
        }
        // Works leftward from the right edge, removing the outer margin, the scale bar with its
        // margin and tick overhang, and then the width of the widest label. Labels are measured
        // using the max temperature's text.
        right = getWidth();
        right -= MARGIN; // This is the right edge of the temperature scale
        right -= MARGIN + SCALE_WIDTH + SMALL_GAP * 2; // Leave room for the scale and its tick marks

        // Leave room for the temperature scale labels
        float scaleWidth = StringUtils.measureTextWidth(formatTemperature(maxTemp()), labelPaint.getTypeface(), titleSize);
        right -= scaleWidth;
        bodyLeft = Math.round((right - bodyWidth) / 2.0f);
        // Places three fifths of the leftover height above the body and two fifths below, leaving
        // room under the body for the debug message line.
        bodyTop = Math.round((getHeight() - bodyHeight) * 3.0f / 5.0f);

        tireWidth = Math.round(bodyWidth * 0.25f);
        tireHeight = Math.round(bodyHeight * 0.25f);

        // Initialize some calculated values for the tire icons
        switch (layout) {
            case MotorbikeLayout:
                // A motorbike's front axle is half a tire below the body top, so the front tire's
                // top edge lines up with bodyTop.
                frontAxleY = Math.round(bodyTop + tireHeight / 2.0f);
                rearAxleY = Math.round(bodyTop + bodyHeight - AXLE_GAP - tireHeight / 2.0f);
                break;
            case CarLayout:
                frontAxleY = Math.round(bodyTop + 2.0f * AXLE_GAP + tireHeight / 2.0f);
                rearAxleY = Math.round(bodyTop + bodyHeight - AXLE_GAP - tireHeight / 2.0f);
                break;
            case TrailerLayout:
                if ( hasDualAxle ) {
                    // With two trailer axles, the rear axle sits two gaps plus half a tire above
                    // the bottom, and the front axle one tire height plus one gap above that. With
                    // one axle, only frontAxleY is set.
                    rearAxleY = Math.round(bodyTop + bodyHeight - 2.0f * AXLE_GAP - tireHeight / 2.0f);
                    frontAxleY = rearAxleY - tireHeight - AXLE_GAP;
                } else {
                    frontAxleY = Math.round(bodyTop + bodyHeight - 3.0f * AXLE_GAP - tireHeight / 2.0f);
                }
                break;
        }
    }

    // Returns the screen position and the legend and alert placement of each tire slot, keyed by tire position.
    private Map computeTirePositions() {
        Map tiresMap = new HashMap(4);
        switch (this.layout) {
            case MotorbikeLayout: {
                Map tirePosition;
                
                // Front wheel
                tirePosition = new HashMap(3);
                // Rounded so the motorbike tires sit on whole pixels at the horizontal centre of
                // the body.
                tirePosition.put("x", (float)Math.round(bodyLeft + bodyWidth / 2.0f - tireWidth / 2.0f));
                tirePosition.put("y", frontAxleY - tireHeight / 2.0f);
                tirePosition.put("legendPosition", LegendPosition.DisplayLeftOfWheel);
                tirePosition.put("alertPosition", LegendPosition.DisplayRightOfWheel);
                tiresMap.put(6, tirePosition);

                // Rear wheel
                tirePosition = new HashMap(3);
                tirePosition.put("x", (float)Math.round(bodyLeft + bodyWidth / 2.0f - tireWidth / 2.0f));
                tirePosition.put("y", rearAxleY - tireHeight / 2.0f);
                tirePosition.put("legendPosition", LegendPosition.DisplayLeftOfWheel);
                tirePosition.put("alertPosition", LegendPosition.DisplayRightOfWheel);
                tiresMap.put(7, tirePosition);
                break;
            }

            case CarLayout: {
                Map tirePosition;

                // Coordinates are relative to top-left corner of gadget, positive x representing east and
                // positive y representing south, as usual.

                // Front left wheel
                tirePosition = new HashMap(3);
                tirePosition.put("x", bodyLeft);
                tirePosition.put("y", frontAxleY - tireHeight / 2.0f);
                // With legends to the side, front car alerts go below the tire and rear alerts
                // above, so the icons sit in the space between the axles.
                tirePosition.put("legendPosition", legendLeft ? LegendPosition.DisplayLeftOfWheel : LegendPosition.DisplayBelowWheel);
                tirePosition.put("alertPosition", legendLeft ? LegendPosition.DisplayBelowWheel : LegendPosition.DisplayLeftOfWheel);
                tiresMap.put(2, tirePosition);

                // Front right wheel
                tirePosition = new HashMap(3);
                tirePosition.put("x", bodyLeft + bodyWidth - tireWidth);
                tirePosition.put("y", frontAxleY - tireHeight / 2.0f);
                tirePosition.put("legendPosition", legendLeft ? LegendPosition.DisplayRightOfWheel : LegendPosition.DisplayBelowWheel);
                tirePosition.put("alertPosition", legendLeft ? LegendPosition.DisplayBelowWheel : LegendPosition.DisplayRightOfWheel);
                tiresMap.put(3, tirePosition);

                // Rear left wheel
                tirePosition = new HashMap(3);
                tirePosition.put("x", bodyLeft);
                tirePosition.put("y", rearAxleY - tireHeight / 2.0f);
                tirePosition.put("legendPosition", legendLeft ? LegendPosition.DisplayLeftOfWheel : LegendPosition.DisplayAboveWheel);
                tirePosition.put("alertPosition", legendLeft ? LegendPosition.DisplayAboveWheel : LegendPosition.DisplayLeftOfWheel);
                tiresMap.put(4, tirePosition);

                // Rear right wheel
                tirePosition = new HashMap(3);
                tirePosition.put("x", bodyLeft + bodyWidth - tireWidth);
                tirePosition.put("y", rearAxleY - tireHeight / 2.0f);
                tirePosition.put("legendPosition", legendLeft ? LegendPosition.DisplayRightOfWheel : LegendPosition.DisplayAboveWheel);
                tirePosition.put("alertPosition", legendLeft ? LegendPosition.DisplayAboveWheel : LegendPosition.DisplayRightOfWheel);
                tiresMap.put(5, tirePosition);
                break;
            }

            case TrailerLayout: {
                Map tirePosition;

                // Front left wheel
                tirePosition = new HashMap(3);
                tirePosition.put("x", bodyLeft);
                tirePosition.put("y", frontAxleY - tireHeight / 2.0f);
                // Trailer front tires show alerts above them and rear tires below; both ternaries
                // on the rear wheels give the same result whatever legendLeft is.
                tirePosition.put("legendPosition", legendLeft ? LegendPosition.DisplayLeftOfWheel : LegendPosition.DisplayAboveWheel);
                tirePosition.put("alertPosition", legendLeft ? LegendPosition.DisplayAboveWheel : LegendPosition.DisplayLeftOfWheel);
                tiresMap.put(2, tirePosition);

                // Front right wheel
                tirePosition = new HashMap(3);
                tirePosition.put("x", bodyLeft + bodyWidth - tireWidth);
                tirePosition.put("y", frontAxleY - tireHeight / 2.0f);
                tirePosition.put("legendPosition", legendLeft ? LegendPosition.DisplayRightOfWheel : LegendPosition.DisplayAboveWheel);
                tirePosition.put("alertPosition", legendLeft ? LegendPosition.DisplayAboveWheel : LegendPosition.DisplayRightOfWheel);
                tiresMap.put(3, tirePosition);

                // Rear left wheel
                if ( hasDualAxle ) {
                    tirePosition = new HashMap(3);
                    tirePosition.put("x", bodyLeft);
                    tirePosition.put("y", rearAxleY - tireHeight / 2.0f);
                    tirePosition.put("legendPosition", legendLeft ? LegendPosition.DisplayLeftOfWheel : LegendPosition.DisplayLeftOfWheel);
                    tirePosition.put("alertPosition", legendLeft ? LegendPosition.DisplayBelowWheel : LegendPosition.DisplayBelowWheel);
                    tiresMap.put(4, tirePosition);

                    // Rear right wheel
                    tirePosition = new HashMap(3);
                    tirePosition.put("x", bodyLeft + bodyWidth - tireWidth);
                    tirePosition.put("y", rearAxleY - tireHeight / 2.0f);
                    tirePosition.put("legendPosition", legendLeft ? LegendPosition.DisplayRightOfWheel : LegendPosition.DisplayRightOfWheel);
                    tirePosition.put("alertPosition", legendLeft ? LegendPosition.DisplayBelowWheel : LegendPosition.DisplayBelowWheel);
                    tiresMap.put(5, tirePosition);
                }
                break;
            }
        }
        return tiresMap;
    }


    // Draws one tire with its warning icon and legend at the given position.
    interface TireDrawer {
        /**
         * Called once per wheel slot with the slot number, the top-left corner at which to draw,
         * which may be the drag point rather than the slot, and the sides for the legend and the
         * warning icon.
         */
        void drawTire(int position, float x, float y, LegendPosition legendPosition, LegendPosition alertPosition);
    }

	// Draws either the cacheable background (vehicle and scale) or the changing foreground (tires and text).
	private void drawElements(boolean background, Canvas canvas)
	{
        if (Tracing.isClassEnabled(41)) {
            Tracing.TRACE(41, 4, "TiresGadget::drawElements:toContext: (background: " + background + ", .)");
        }

        // Labels are drawn in the gadget's background color by default; drawTire and the debug
        // message switch the color for their own text.
        labelPaint.setColor(getBackgroundColor());
        float strokeWidth = DrawingUtils.dpToPx(8.0f);
        int color;
        // A neutral grey with all three channels set to 255 times the map intensity; it is used
        // for axles and unknown tires and, through color, for the car's differential.
        int lineColor = color = Color.argb(0xff, (int)((float)0xff * MapGadget.defaultIntensity), (int)((float)0xff * MapGadget.defaultIntensity), (int)((float)0xff * MapGadget.defaultIntensity));

        // Set up tire path, so we can recycle it whenever drawing or to test for touches
        // We'll place it at 0,0 so we can easily move it later.
        tireRect.set(0, 0, tireWidth, tireHeight);
        // One eighth of the tire width, matched by the motorbike body and seat corners through
        // tireCornerRadius.
        float cornerRadius = tireWidth * 0.125f;
        tirePath.reset();
        tirePath.addRoundRect(tireRect, cornerRadius, cornerRadius, Path.Direction.CW);

        TireDrawer tireDrawer = new TireDrawer() {
            // Reused bounds for warning icons
            Rect rect = new Rect();

            @Override
            public void drawTire(int position, float x, float y, LegendPosition legendPosition, LegendPosition alertPosition) {
                // Changing elements
                labelPaint.setTextSize(titleSize);

                // While editing, use larger text
                if (editing) {
                    labelPaint.setTextSize(getContext().getResources().getDimension(R.dimen.LargeButtonLabelSize));
                }

                int[] colors = tireData != null && tireData.containsKey(position) ? (int[])(((Map)tireData.get(position)).get("colors")) : null;
                // Falls back to a single grey segment when a slot has no data or no readings, and
                // in edit mode, where temperature colors are hidden.
                if (colors == null || colors.length == 0 || editing) {
                    colors = new int[] {lineColor};
                }

                String legend = null;
                // True for every slot that has data while editing; such tires get the tint fill
                // and a position name.
                boolean isEditingThisTire = editing && tireData.containsKey(position);

                Map tire = (Map)tireData.get(position);
                if (tire != null) {
                    if (editing) {
                        // Edit-mode hints appear only while nothing is being dragged; an
                        // unassigned sensor asks to be dragged or confirmed, an assigned one only
                        // to be dragged.
                        if (selectedTire == 1) {
                            if ((Boolean)tire.get("unassigned")) {
                                legend = StringUtils.LOCSTR(R.string.ls_Drag_or_Confirm_Sensor);
                            } else if (isEditingThisTire) {
                                legend = StringUtils.LOCSTR(R.string.ls_Drag_Sensor);
                            } // Otherwise leave it blank
                        }
                    } else {
                        legend = (String) tire.get("legend");
                    }
                }

                canvas.save();
                canvas.translate(x, y);
                // The clip is taken after translating, so the flat color segments below are cut to
                // the rounded tire outline at its current place.
                canvas.clipPath(tirePath);

                // Draw the tire
                float fontHeight = -labelPaint.getFontMetrics().ascent + labelPaint.getFontMetrics().descent;
                if (isEditingThisTire) {
                    fillPaint.setColor(getContext().getResources().getColor(R.color.ColorTint));
                    fillPaint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(tirePath, fillPaint);

                    // Text for when we're editing tires
                    String str = StringUtils.LOCSTR(TPMSFixType.tirePositionTypeName(position));
                    // An unassigned sensor is labelled with the name for position 1 instead of the
                    // slot it was placed in, so the user can see it has no confirmed position.
                    if (((Map)tireData.get(position)).containsKey("unassigned") && ((Boolean)((Map)tireData.get(position)).get("unassigned")).booleanValue()) {
                        str = StringUtils.LOCSTR(TPMSFixType.tirePositionTypeName(1));
                    }
                    labelPaint.setColor(ThemeHelper.getThemeColor(3, getContext()));
                    canvas.drawText(str,
                            (tireWidth - StringUtils.measureTextWidth(str, labelPaint.getTypeface(), labelPaint.getTextSize())) / 2.0f,
                            (tireHeight - fontHeight) / 2.0f - labelPaint.ascent(),
                            labelPaint);
                } else {
                    // Splits the tire into equal vertical bands, one per temperature reading, from
                    // left to right. For a width of 50 and three readings each band is ceil(16.7)
                    // = 17 wide, starting at 0, 17 and 34. The last band reaches 51 and is trimmed
                    // by the clip.
                    float scaledTireWidth = (float) Math.ceil(tireWidth / colors.length);
                    for (int i = 0; i < colors.length; i++) {
                        fillPaint.setColor(colors[i]);
                        fillPaint.setStyle(Paint.Style.FILL);
                        segmentRect.set((float) Math.floor(i * scaledTireWidth), 0, (float) Math.floor(i * scaledTireWidth) + scaledTireWidth, tireHeight);
                        canvas.drawRect(segmentRect, fillPaint);
                    }
                }
                // Restores the canvas before drawing the icon and legend, which lie outside the
                // tire outline and would otherwise be clipped away.
                canvas.restore();

                // Provide a warning label
                if (!editing && tireData.containsKey(position) && ((Map) tireData.get(position)).containsKey("warning")) {
                    int iconID = 0;
                    // Each warning level picks one drawable resource; any level outside 1 to 5
                    // leaves iconID at zero and draws no icon.
                    switch (((Integer) ((Map) tireData.get(position)).get("warning")).intValue()) {
                        case 5:
                            iconID = R.drawable.tirespressureerror;
                            break;
                        case 4:
                            iconID = R.drawable.tirestemperatureerror;
                            break;
                        case 3:
                            iconID = R.drawable.tirespressurewarning;
                            break;
                        case 2:
                            iconID = R.drawable.tirestemperaturewarning;
                            break;
                        case 1:
                            iconID = R.drawable.tiresbatterywarning;
                            break;
                    }
                    if (iconID != 0) {
                        Drawable warningDrawable = DrawingUtils.getDrawableCompat(TiresGadget.this, iconID);
                        int warningWidth = warningDrawable.getIntrinsicWidth();
                        int warningHeight = warningDrawable.getIntrinsicHeight();
                        switch (alertPosition) {
                            case DisplayRightOfWheel:
                                // Warning icons sit four gap units from the tire, twice as far as
                                // legends. Left and right icons are centred vertically on the
                                // tire; above and below icons are centred horizontally.
                                rect.left = Math.round(x + tireWidth + 4 * SMALL_GAP);
                                rect.top = Math.round((tireHeight - warningHeight) / 2.0f + y);
                                break;
                            case DisplayLeftOfWheel:
                                rect.left = Math.round(x - 4 * SMALL_GAP - warningWidth);
                                rect.top = Math.round((tireHeight - warningHeight) / 2.0f + y);
                                break;
                            case DisplayAboveWheel:
                                rect.left = Math.round((tireWidth - warningWidth) / 2.0f + x);
                                rect.top = Math.round(y - warningHeight - 4 * SMALL_GAP);
                                break;
                            case DisplayBelowWheel:
                                rect.left = Math.round((tireWidth - warningWidth) / 2.0f + x);
                                rect.top = Math.round(tireHeight + y + 4 * SMALL_GAP);
                                break;
                        }
                        rect.right = rect.left + warningWidth;
                        rect.bottom = rect.top + warningHeight;
                        warningDrawable.setBounds(rect);
                        warningDrawable.draw(canvas);
                    }
                }

                // Draw the legend, if present
                if (legend != null) {
                    // A legend can have several lines, since describeTire joins its parts with
                    // newlines; the whole block is positioned as one unit.
                    String[] lines = legend.split("\n");
                    float blockHeight = fontHeight * lines.length;
                    int align;
                    float px;
                    float py;
                    if (editing) {
                        labelPaint.setColor(getContext().getResources().getColor(R.color.ColorTint));
                    }
                    switch (legendPosition) {
                        case DisplayRightOfWheel:
                            px = x + tireWidth + 2 * SMALL_GAP;
                            // Left and right legends centre the text block vertically on the tire;
                            // an above legend ends two gap units over the tire, and a below legend
                            // starts two gap units under it.
                            py = (tireHeight - blockHeight) / 2 + y;
                            align = Gravity.LEFT;
                            break;
                        case DisplayLeftOfWheel:
                            px = x - 2 * SMALL_GAP;
                            py = (tireHeight - blockHeight) / 2 + y;
                            align = Gravity.RIGHT;
                            break;
                        case DisplayAboveWheel:
                            px = x + tireWidth / 2;
                            py = -blockHeight + y - 2 * SMALL_GAP;
                            align = Gravity.CENTER;
                            break;
                        case DisplayBelowWheel:
                            px = x + tireWidth / 2;
                            py = tireHeight + y + 2 * SMALL_GAP;
                            align = Gravity.CENTER;
                            break;
                        default:
                            px = py = 0;
                            align = Gravity.LEFT;
                            break;
                    }
                    float tx;
                    float ty;
                    switch (align) {
                        case Gravity.CENTER:
                            // The first baseline is the block top minus the font ascent, and each
                            // later line moves down by the full font height.
                            ty = py + (-labelPaint.ascent());
                            for (String line : lines) {
                                tx = px - StringUtils.measureTextWidth(line, labelPaint.getTypeface(), labelPaint.getTextSize()) / 2.0f;
                                canvas.drawText(line, tx, ty, labelPaint);
                                ty += fontHeight;
                            }
                            break;
                        case Gravity.LEFT:
                            ty = py + (-labelPaint.ascent());
                            for (String line : lines) {
                                tx = px;
                                canvas.drawText(line, tx, ty, labelPaint);
                                ty += fontHeight;
                            }
                            break;
                        case Gravity.RIGHT:
                            ty = py + (-labelPaint.ascent());
                            for (String line : lines) {
                                // Right-aligned lines are moved left by their own width so they
                                // end at the anchor point beside the tire.
                                tx = px - StringUtils.measureTextWidth(line, labelPaint.getTypeface(), labelPaint.getTextSize());
                                canvas.drawText(line, tx, ty, labelPaint);
                                ty += fontHeight;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        // The body fill comes from the theme color helper; axles and drawbar use a round-capped
        // grey stroke of 8 dp.
        bodyPaint.setColor(ThemeHelper.getThemeColor(1, getContext()));
        bodyPaint.setStyle(Paint.Style.FILL);

        linePaint.setColor(lineColor);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeWidth(strokeWidth);

        // Draw the vehicle graphics - the body and axles
        if (background) { // Background elements
            float tireCornerRadius = tireWidth * 0.125f;

            switch (layout) {
                case MotorbikeLayout:
                    // Main body of motorbike
                    int bodyRectHeight = Math.round(0.45f * bodyWidth);
                    int bodyRectWidth  = Math.round(bodyRectHeight * 1.0f);

                    outlineRect.set(Math.round(bodyLeft + bodyWidth / 2.0f - (float)bodyRectWidth / 2.0f), bodyTop + Math.round(0.8f * tireHeight),
                                    Math.round(bodyLeft + bodyWidth / 2.0f - (float) bodyRectWidth / 2.0f) + bodyRectWidth, bodyTop + Math.round(0.8f * tireHeight) + bodyRectHeight);
                    outlinePath.reset();
                    outlinePath.addRoundRect(outlineRect, tireCornerRadius, tireCornerRadius, Path.Direction.CW);
                    canvas.drawPath(outlinePath, bodyPaint);

                    // Rider's seat (color is same as body - no need to mess with color settings)
                    int handlebarY = Math.round(outlineRect.top + outlineRect.height() / 3.0f); // Height of the handlebars
                    int seatWidth = Math.round(bodyRectHeight * 0.5f);
                    int seatHeight = bodyRectHeight;
                    // The seat is half as wide as the square and as tall, and it starts one corner
                    // radius above the square's bottom so the two shapes join without a gap.
                    outlineRect.set(Math.round(bodyLeft + bodyWidth / 2.0f - (float)seatWidth / 2.0f), outlineRect.bottom - tireCornerRadius,
                                    Math.round(bodyLeft + bodyWidth / 2.0f - (float)seatWidth / 2.0f) + seatWidth, outlineRect.bottom - tireCornerRadius + seatHeight);
                    outlinePath.reset();
                    outlinePath.addRoundRect(outlineRect, tireCornerRadius, tireCornerRadius, Path.Direction.CW);
                    canvas.drawPath(outlinePath, bodyPaint);

                    // Handlebars: a straight middle part with bent ends
                    int archWidth = Math.round(tireWidth / 2.0f);
                    int archDrop = Math.round(tireWidth / 4.0f);
                    float leftX = Math.round(bodyLeft + tireWidth / 2.0f);
                    float rightX = Math.round(bodyLeft + bodyWidth - tireWidth / 2.0f);
                    float endY = handlebarY + archDrop;
                    canvas.drawLine(leftX, endY, leftX + archWidth, handlebarY, linePaint);
                    canvas.drawLine(leftX + archWidth, handlebarY, rightX - archWidth, handlebarY, linePaint);
                    canvas.drawLine(rightX - archWidth, handlebarY, rightX, endY, linePaint);
                    break;

                case CarLayout:

                    // Main body of car
                    outlineRect.set(bodyLeft, bodyTop, bodyLeft + bodyWidth, bodyTop + bodyHeight);
                    outlinePath.reset();
                    outlinePath.addRoundRect(outlineRect, cornerRadius, cornerRadius, Path.Direction.CW);
                    canvas.drawPath(outlinePath, bodyPaint);

                    // Line for front axle
                    canvas.drawLine(bodyLeft + tireWidth, frontAxleY, bodyLeft + bodyWidth - tireWidth, frontAxleY, linePaint);

                    // Line for rear axle
                    canvas.drawLine(bodyLeft + tireWidth, rearAxleY, bodyLeft + bodyWidth - tireWidth, rearAxleY, linePaint);

                    // Center drive shaft
                    canvas.drawLine(bodyLeft + bodyWidth / 2.0f, frontAxleY, bodyLeft + bodyWidth / 2.0f, rearAxleY, linePaint);

                    // Rear differential
                    int saveBodyColor = bodyPaint.getColor();
                    // The differential is a filled circle of radius one third of a tire width, one
                    // third of the way from the front axle to the rear. The body paint's color is
                    // saved and restored because the same paint fills the body.
                    int pieLevel = Math.round(tireWidth / 3.0f);
                    bodyPaint.setColor(color);
                    canvas.drawCircle(bodyLeft + bodyWidth / 2.0f, frontAxleY + (rearAxleY - frontAxleY) / 3.0f, pieLevel, bodyPaint);
                    bodyPaint.setColor(saveBodyColor);
                    break;

                case TrailerLayout:

                    // Main body of trailer
                    outlineRect.set(bodyLeft, Math.round(bodyTop + 0.25f * bodyHeight), bodyLeft + bodyWidth,
                                   Math.round(bodyTop + 0.25f * bodyHeight) + Math.round(0.75f * bodyHeight ));
                    outlinePath.reset();
                    outlinePath.addRoundRect(outlineRect, cornerRadius, cornerRadius, Path.Direction.CW);

                    canvas.drawPath(outlinePath, bodyPaint);

                    // Line for front axle
                    canvas.drawLine(bodyLeft + tireWidth, frontAxleY, bodyLeft + bodyWidth - tireWidth, frontAxleY, linePaint);

                    // Line for rear axle
                    if ( hasDualAxle ) {
                        canvas.drawLine(bodyLeft + tireWidth, rearAxleY, bodyLeft + bodyWidth - tireWidth, rearAxleY, linePaint);
                    }

                    // Drawbar from the front of the trailer to the axles
                    int midx = Math.round( (bodyWidth - 2.0f * tireWidth) / 2.0f * 0.8f);
                    canvas.drawLine(bodyLeft + bodyWidth / 2.0f, bodyTop, bodyLeft + bodyWidth / 2.0f - midx, frontAxleY, linePaint);

                    if ( hasDualAxle ) {
                        canvas.drawLine(bodyLeft + bodyWidth / 2.0f - midx, frontAxleY, bodyLeft + bodyWidth / 2.0f - midx, rearAxleY, linePaint);
                    }

                    canvas.drawLine(bodyLeft + bodyWidth / 2.0f, bodyTop, bodyLeft + bodyWidth / 2.0f + midx, frontAxleY, linePaint);

                    if ( hasDualAxle ) {
                        canvas.drawLine(bodyLeft + bodyWidth / 2.0f + midx, frontAxleY, bodyLeft + bodyWidth / 2.0f + midx, rearAxleY, linePaint);
                    }
                    break;
            }

        } else { // Elements to be drawn fresh, to show current tire information
            Map positions = computeTirePositions();
            // While dragging, the slot under the finger is found so its tire can be drawn in the
            // dragged tire's old place, showing the swap before the drop.
            int hoverTire = 1;
            if (selectedTire != 1) {
                hoverTire = tireIndexAt(dragPoint);
            }

            // Draw tires
            for(Object key : positions.keySet() ) {
                float x, y;
                Map positionInfo = (Map)positions.get(key);
                // The dragged tire is centred on the finger. This test comes first, so when the
                // finger is still over the starting slot, that tire follows the finger rather than
                // staying put.
                if ( key.equals((Integer)selectedTire) ) {  // The dragged tire follows the touch point
                    x = dragPoint[0] - tireWidth / 2.0f;
                    y = dragPoint[1] - tireHeight / 2.0f;
                } else if ( (Integer)key == hoverTire ) {  // The tire under the dragged one shows in its place
                    x = ((Float)((Map)positions.get((Integer)selectedTire)).get("x")).floatValue();
                    y = ((Float)((Map)positions.get((Integer)selectedTire)).get("y")).floatValue();
                } else {
                    x = ((Float)positionInfo.get("x")).floatValue();
                    y = ((Float)positionInfo.get("y")).floatValue();
                }
                tireDrawer.drawTire((Integer)key, x, y, (LegendPosition)positionInfo.get("legendPosition"), (LegendPosition)positionInfo.get("alertPosition"));
            }

        }
        // Done drawing the body elements

        if ( background ) {
            // Draw the temperature scale
            scalePaint.setStyle(Paint.Style.STROKE);
            scalePaint.setStrokeWidth(1.0f); // Draw scale with 1-pixel width
            int top = (int)bodyTop;
            int bottom = (int)(bodyTop + bodyHeight);

            // The scale bar is drawn one pixel row at a time from top to bottom. Each row gets the
            // color of the temperature at that height: the top row is maxTemp and the bottom row
            // is minTemp.
            float px = Math.round(getWidth() - SCALE_WIDTH - MARGIN);
            float sx = px + SCALE_WIDTH;
            for (int y = top; y <= bottom; y++) {
                short value = (short)(int)(maxTemp() - (float)(y - top) / bodyHeight * (maxTemp() - minTemp()));
                scalePaint.setColor(temperatureColor(value, minTemp(), maxTemp(), getContext()));
                canvas.drawLine(px, y, sx, y, scalePaint);
            }

            // Draw "tick marks" and labels to the left of the temperature scale
            scalePaint.setColor(getBackgroundColor());
            scalePaint.setStrokeWidth(DrawingUtils.dpToPx(1.0f)); // Tick marks only 1dp wide
            short labelTemperature = minTemp();
            while (labelTemperature <= maxTemp()) {
                // Ticks start at minTemp and step by a quarter of the range, each placed at the
                // matching height on the bar. For a range of 400 to 1200, the step is 200, giving
                // labels at 400, 600, 800, 1000 and 1200, with 1200 at the top.
                float markY = (float) top + (float) (maxTemp() - labelTemperature) / (maxTemp() - minTemp()) * bodyHeight;
                canvas.drawLine(px - SMALL_GAP, markY, sx + SMALL_GAP, markY, scalePaint);
                String label = formatTemperature(labelTemperature);
                float labelWidth = StringUtils.measureTextWidth(label, labelPaint.getTypeface(), labelPaint.getTextSize());
                // The label ends two gap units left of the bar. Its baseline is moved down by half
                // the ascent, less two pixels, to roughly centre it on the tick.
                canvas.drawText(label, px - labelWidth - 2 * SMALL_GAP, markY - labelPaint.ascent() / 2.0f - 2, labelPaint);
                labelTemperature += (short) ((maxTemp() - minTemp()) / 4);
            }
        }

        // Draw text message at bottom
        if ( !background && isDebugEnabled() ) {
            // In debug mode, a line at the bottom reports how many slots have data, followed by
            // how many of those were placed only because their position did not fit the layout.
            String message = "";
            switch (tireData.size()) {
                case 0:
                    message = StringUtils.LOCSTR(R.string.ls_No_tire_data);
                    break;
                case 1:
                    message = StringUtils.LOCSTR(R.string.ls_Data_for_1_tire);
                    break;
                default:
                    message = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Data_received_for__hu_tires), tireData.size());
                    break;
            }
            int unassignedCount = 0;
            Collection tires = tireData.values();
            for( Object obj : tires ) {
                Map tire = (Map)obj;
                // Every tireData entry has an unassigned flag set by fillTireMap, including tires
                // later moved into a free slot, so those are the ones counted here.
                if ( ((Boolean)tire.get("unassigned")).booleanValue() ) {
                    unassignedCount++;
                }
            }
            if ( unassignedCount > 0 ) {
                message = message + String.format(Locale.getDefault(),
                        StringUtils.getFormattedResource(R.string.ls____hu_without_position_), unassignedCount);
            } else {
                message = message + ".";
            }
            labelPaint.setColor(Color.GRAY);
            canvas.drawText(message, 2, getHeight() - MARGIN, labelPaint);
        }
	}

    // Mixes red, green and blue by the given weights
    static interface ColorMixer {
        /**
         * Returns an opaque color made from the red, green and blue components of Color.RED,
         * Color.GREEN and Color.BLUE weighted by p, q and r. Each channel is capped at 255.
         */
        int mix(float p, float q, float r);
    }

    // Convert a temperature to color. Color scheme goes from blue->cyan->green->yellow->red->white
    private static int temperatureColor(short temperature, short minTemp, short maxTemp, Context context) {
        // Convert temperature to interpolation position, based on range between minimum and maximum temperatures
        short range = (short)(maxTemp - minTemp);
        if (temperature < minTemp) {
            temperature = minTemp;
        }
        if (temperature > maxTemp) {
            temperature = maxTemp;
        }
        float position = 6.0f * ((float)(temperature - minTemp) / (float)range);

        ColorMixer colorMixer = new ColorMixer() {
            @Override
            public int mix(float p, float q, float r) {
                float red = Color.red(Color.RED) * p + Color.red(Color.GREEN) * q + Color.red(Color.BLUE) * r;
                float green = Color.green(Color.RED) * p + Color.green(Color.GREEN) * q + Color.green(Color.BLUE) * r;
                float blue = Color.blue(Color.RED) * p + Color.blue(Color.GREEN) * q + Color.blue(Color.BLUE) * r;
                return Color.argb(0xff, Math.min((int)red, 0xff), Math.min((int)green, 0xff), Math.min((int)blue, 0xff));
            }
        };

        if (position <= 1) {
            return colorMixer.mix(0.0f, 0.0f, position);
        } else if (position <= 2.0f) {
            return colorMixer.mix(0.0f, position - 1, 1);
        } else if (position <= 3.0f) {
            return colorMixer.mix(0.0f, 1, 3 - position);
        } else if (position <= 4.0f) {
            return colorMixer.mix(position - 3, 1, 0.0f);
        } else if (position <= 5.0f) {
            return colorMixer.mix(1, 5 - position, 0.0f);
        } else {
            float p = position - 5;
            return colorMixer.mix(1, p, p);
        }
    }

    /**
     * Converts each stored Short reading to a color in the same order, so the bands drawn left to
     * right match the reading order.
     */
    private static int[] temperatureColors(Vector temperatures, short minTemp, short maxTemp, Context context) {
        int[] colors = new int[temperatures.size()];
        for (int i = 0; i < temperatures.size(); i++) {
           colors[i] = temperatureColor(((Short)temperatures.elementAt(i)).shortValue(), minTemp, maxTemp, context);
        }
        return colors;
    }

    /**
     * Builds a legend of up to five lines, joined by newlines only between parts that are present.
     * Parts are the average temperature, with a leading symbol when there are several readings,
     * then pressure, distance, battery percentage and, in debug mode, transmit power. Zero values
     * are skipped; an average equal to Short.MAX_VALUE, and a battery level of exactly 100, are
     * also left out.
     */
    private static String describeTire(TPMSFixType.TPMSTireType tire) {
        StringBuilder sb = new StringBuilder();
        short averageTemperature = tire.averageTemperature10();

        // Start with average temperature, and, if number of points obtained > 1, indicate that.
        if (averageTemperature != 32767) {
            if (tire.numTemperatures > 1) {
                sb.append("\u2205" + formatTemperature(averageTemperature));
            } else {
                sb.append(formatTemperature(averageTemperature));
            }
        }

        // Pressure
        if (tire.pressure100 != 0) {
            if (sb.length() != 0) {
                sb.append('\n');
            }
            sb.append(Units.PressureToStr((short)tire.pressure100, (short)32767, true));
        }

        // Distance
        if (tire.distance1000 != 0) {
            if ( sb.length() != 0 ) {
                sb.append('\n');
            }
            sb.append(StringUtils.sizeString(tire.distance1000));
        }

        // Battery level. Exclude if 100%
        if (tire.battery100 != 0 && tire.battery100 != 100) {
            if (sb.length() != 0) {
                sb.append('\n');
            }
            sb.append(tire.battery100);
            sb.append('%');
        }

        // TX power level - debugging info only
        if (tire.txPowerLevel != 0 && isDebugEnabled()) {
            if (sb.length() != 0) {
                sb.append('\n');
            }
            sb.append(tire.txPowerLevel);
            sb.append(" dBm");
        }

        return sb.toString();
    }

	// Rebuild the tire data map from the given fix
	private void loadTires(TPMSFixType fix) {
        // needsRebuild is cleared before filling, so only a later source change or a differing fix
        // triggers another rebuild.
        needsRebuild = false;
        tireData.clear();
        // Uses the current range, which may be the test range, and the current layout and axle
        // setting, unlike populateTireMap.
        fillTireMap(tireData, minTemp(), maxTemp(), fix, layout, hasDualAxle, true, primary, getContext());
	}

    // Fills a tire data map for a car or motorbike layout, using the default temperature range.
    public static void populateTireMap(Map tireData, boolean isCar, TPMSFixType tires, Context context) {
        // Lets other code build the same per-position tire map for a car or motorbike without a
        // gadget. It always uses the normal default range and a single axle.
        fillTireMap(tireData, defaultMinTemp(), prefMaxTemp(), tires, isCar ? VehicleLayout.CarLayout : VehicleLayout.MotorbikeLayout, false, false, true, context);
    }
    
    /**
     * Reads the fix's four sensor slots and files each sensor under its wheel position, computing
     * colors and a legend for each. A position that does not fit the layout is changed to 1 and
     * its entry held back. After the loop, each held-back entry gets the first free slot of the
     * layout in a fixed order, or is dropped if none is free. A null fix leaves the map as it was.
     */
    private static void fillTireMap(Map tireData, short minTemp, short maxTemp, TPMSFixType fix, VehicleLayout layout, boolean hasDualAxle, boolean displayFullUI, boolean primary, Context context) {
        if (fix != null) {
            Vector unassignedTires = null;
            for (int tireIndex = 0; tireIndex < 4; tireIndex++) {
                TPMSFixType.TPMSTireType tire = fix.tires[tireIndex];
                short position = tire.position;
                // In the snapshot model a motorbike takes its sensors from the left-hand
                // positions: 2 becomes the front wheel 6, 4 becomes the rear wheel 7, and 3 and 5
                // are dropped by setting them to 0.
                if (Defines.cachedSnapshotModel() && layout == VehicleLayout.MotorbikeLayout) {
                    // Map the left-hand positions to the bike positions and drop the others
                    if (position == 2) {
                        position = 6;
                    } else if (position == 4) {
                        position = 7;
                    } else if (position == 3 || position == 5) {
                        position = 0;
                    }
                }
                if (position != 0) {
                    int numTemps = tire.numTemperatures;
                    Vector temps = new Vector(numTemps);
                    for (int i = 0; i < numTemps; i++) {
                        temps.add(Short.valueOf(tire.temperatures10[i]));
                    }
                    int[] colors = temperatureColors(temps, minTemp, maxTemp, context);
                    String legend = describeTire(tire);
                    boolean unassigned;
                    // Sends any position that has no slot in this layout to 1. A car has no slots
                    // 6 or 7; a trailer has no 6 or 7, and no 4 or 5 without a dual axle. A
                    // motorbike keeps only 6 and 7.
                    switch (layout) {
                        case CarLayout:
                            if (position == 6 || position == 7) {
                                position = 1; // Will put it in last available position
                            }
                            break;
                        case TrailerLayout:
                            if (position == 6 || position == 7) {
                                position = 1; // Will put it in last available position
                            } else if (position == 4 || position == 5) {
                                if (!hasDualAxle) {
                                    position = 1;
                                }
                            }
                            break;
                        case MotorbikeLayout:
                            if (position != 6 && position != 7) {
                                position = 1; // Will put it in last available position
                            }
                            break;
                    }
                    Map tireDataEntry;
                    if (position == 1) {
                        if (unassignedTires == null) {
                            unassignedTires = new Vector(4);
                        }
                        tireDataEntry = new HashMap(4);
                        unassignedTires.add(tireDataEntry);
                        unassigned = true;
                    } else {
                        // An existing entry for the position is reused, so when two sensors report
                        // the same position, the later one's values overwrite the earlier one's in
                        // that entry.
                        tireDataEntry = (Map)tireData.get((int)position);
                        if (tireDataEntry == null) {
                            tireDataEntry = new HashMap(4);
                            tireData.put((int)position, tireDataEntry);
                        }
                        unassigned = false;
                    }
                    tireDataEntry.put("unassigned", unassigned);
                    tireDataEntry.put("colors", colors);
                    tireDataEntry.put("temperatures", temps);
                    if (legend != null && legend.length() > 0) {
                        tireDataEntry.put("legend", legend);
                    } else {
                        tireDataEntry.remove("legend");
                    }
                    // Stores the sensor slot index so onTouchEvent and setWarning can reach the
                    // sensor from the wheel slot.
                    tireDataEntry.put("tireIndex", tireIndex);
                }
            }

            // Give the unassigned tires a position, if any are unassigned
            if (unassignedTires != null) {
                Iterator iterator = unassignedTires.iterator();
                while (iterator.hasNext()) {
                    Map tireDataEntry = (Map)iterator.next();
                    int position = 0;
                    switch (layout) {
                        case CarLayout:
                            if (!tireData.containsKey(2)) {
                                position = 2;
                            } else if (!tireData.containsKey(3)) {
                                position = 3;
                            } else if (!tireData.containsKey(4)) {
                                position = 4;
                            } else if (!tireData.containsKey(5)) {
                                position = 5;
                            }
                            break;
                        case TrailerLayout:
                            if (!tireData.containsKey(2)) {
                                position = 2;
                            } else if (!tireData.containsKey(3)) {
                                position = 3;
                            }
                            if (position == 0 && hasDualAxle) {
                                if (!tireData.containsKey(4)) {
                                    position = 4;
                                } else if (!tireData.containsKey(5)) {
                                    position = 5;
                                }
                            }
                            break;
                        case MotorbikeLayout:
                            if (!tireData.containsKey(6)) {
                                position = 6;
                            } else if (!tireData.containsKey(7)) {
                                position = 7;
                            }
                            break;
                    }
                    if (position != 0) {
                        tireData.put(position, tireDataEntry);
                    }
                }
            }
        }
    }
	
	// Takes the fixes of both vehicles and shows the one of the vehicle currently selected.
	public void setPrimaryAndSecondaryTPMSFix(TPMSFixType primaryFix, TPMSFixType secondaryFix) {
		// Only display the information for the primary or secondary vehicle, based on the current selection
		if (primary) {
			if (!tires.matchesTires(primaryFix)) { // Whenever the tires change
				if (Tracing.isClassEnabled(41)) {
					Tracing.TRACE(41, 4, "updating TiresGadget to primary...");
				}
				if (primaryFix != null) {
					tires.copyTiresFrom(primaryFix);
				} else {
                    tires.clearTires();
                }
                needsRebuild = true;
			}
		} else {
			if (!tires.matchesTires(secondaryFix)) {
				if (Tracing.isClassEnabled(41)) {
					Tracing.TRACE(41, 4, "updating TiresGadget to secondary...");
				}
				if (secondaryFix != null) {
					tires.copyTiresFrom(secondaryFix);
				} else {
                    tires.clearTires();
                }
                needsRebuild = true;
			}
		}
		if (needsRebuild) {
			loadTires(tires);
            invalidate();
        }
	}

    // Removes the warnings from all tires.
    public void clearWarnings() {
        if (tireData != null) {
            Collection tires = tireData.values();
            for (Object obj : tires) {
                Map tire = (Map)obj;
                tire.remove("warning");
            }
        }
    }

    // Raises the warning level of the tire with the given sensor index; lower levels are ignored.
    public void setWarning(int warningLevel, int tireIndex) {
        if (tireData != null) {
            Collection tires = tireData.values();
            for (Object obj : tires) {
                Map tire = (Map)obj;
                if ( ((Integer)tire.get("tireIndex")).intValue() == tireIndex) {
                    int currentWarningLevel = 0;
                    if (tire.containsKey("warning")) {
                        currentWarningLevel = ((Integer)tire.get("warning")).intValue();
                    }
                    if (warningLevel > currentWarningLevel) {
                        tire.put("warning", Integer.valueOf(warningLevel));
                        invalidate();
                    }
                    return;
                }
            }
        }
    }

	/**
	 * Chooses the layout from the shown vehicle's type. Type class 8 gives the trailer, with dual
	 * axles when the vehicle has more than one axle, class 512 gives the motorbike, and anything
	 * else gives the car. The secondary vehicle in the snapshot model is treated as type 2.
	 * Geometry and the cache are rebuilt only when the layout or axle setting actually changes.
	 */
	private void refreshLayout() {
        VehicleLayout oldLayout = layout;
		int vehicleID;

		if ( primary ) {
			vehicleID = Globals.getVehicles().getCurrentVehicle();
		} else {
			vehicleID = Globals.getVehicles().getCurrentSecondaryVehicle();
		}
        int vehicleType = Globals.getVehicles().getVehiclesType(vehicleID);
        if (Defines.cachedSnapshotModel() && !primary) {
            vehicleType = 2;
        }
        boolean hasDualAxle = false;
		if (Vehicles.vehicleTypeInClasses(vehicleType, 8)) {
			layout = VehicleLayout.TrailerLayout;
			hasDualAxle = Globals.getVehicles().getVehicle(vehicleID).axles > 1;
		} else if (Vehicles.vehicleTypeInClasses(vehicleType, 512)) {
			layout = VehicleLayout.MotorbikeLayout;
		} else {
			layout = VehicleLayout.CarLayout;
		}

        if (layout != oldLayout || hasDualAxle != this.hasDualAxle) {
            this.hasDualAxle = hasDualAxle;
            computeLayout();
            needsRedraw = true;
            invalidate();
        }
	}

    private void refreshSpinner() {
        // Change view based on vehicle data, if available
        if (Globals.getVehicles().getCurrentSecondaryVehicle() == 0 && !Defines.cachedSnapshotModel()) {
            this.title = "Status";
            vehicleSpinner.setVisibility(GONE);
            primary = true; // Side effect
        } else {
            this.title = null;
            vehicleSpinner.setVisibility(VISIBLE);
            // The two spinner labels become the type names of the primary and secondary vehicles;
            // the adapter is notified because the list was changed in place.
            spinnerItems.set(0, StringUtils.LOCSTR(Vehicles.vehicleTypeName(Globals.getVehicles().getCurrentVehiclesType())));
            if (Defines.cachedSnapshotModel()) {
                spinnerItems.set(1, StringUtils.LOCSTR(Vehicles.vehicleTypeName(2)));
            } else {
                spinnerItems.set(1, StringUtils.LOCSTR(Vehicles.vehicleTypeName(Globals.getVehicles().getVehiclesType(Globals.getVehicles().getCurrentSecondaryVehicle()))));
            }
            ((ArrayAdapter)vehicleSpinner.getAdapter()).notifyDataSetChanged();
            // Keeps the spinner selection in step with primary after the labels change.
            vehicleSpinner.setSelection(primary ? 0 : 1);
        }
    }

    /**
     * Switching source changes the layout and discards the old vehicle's tire data. needsRebuild
     * makes the next setPrimaryAndSecondaryTPMSFix call reload the data even if the incoming fix
     * matches the stored one.
     */
    private void onSourceSelected(int selection) {
        primary = selection == 0;
        refreshLayout();
        tireData.clear();
        needsRedraw = true;
        invalidate();
        needsRebuild = true;
    }

    /**
     * Spinner first, because refreshSpinner may force primary back to true before refreshLayout
     * reads it.
     */
    private void refreshAll() {
        refreshSpinner();
        refreshLayout();
    }
}
