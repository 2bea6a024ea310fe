/*
 * Builds and fills one row of a vehicle history list. createOrReuse picks a layout from the
 * history item's type and, for event items, from the event's own type. It reuses the given view
 * only when it is this class and was inflated from that same layout; otherwise it inflates a new
 * one, and either way it then calls bindHistory. bindHistory reads the event or lap from the
 * global vehicle and lap models and builds the label text, odometer value, icon and a bit mask. It
 * also uses the neighbouring items' types to decide whether the time-axis segment joins the rows
 * above and below, then hands everything to bindRow or bindDottedRow, which draw through the
 * TripSegmentView helpers inherited from TripSegmentCell.
 */
package com.obrivik.laptimer.views.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.model.VehicleEvents;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.primitives.out_boolean;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.laptimer.activities.VehicleDetailsActivity;
import com.obrivik.tripmaster.R;

import java.util.Locale;

import unnamed.DrawingUtils;
import unnamed.ThemeHelper;

public class TripHistoryCell extends TripSegmentCell {

    // =========================================================================
    // TYPES
    // =========================================================================

    public enum CellType {
        TripHistoryCellUnknown,
        TripHistoryCellDefinition,
        TripHistoryCellEvent,
        TripHistoryCellTrip,
    }

    // =========================================================================
    // INSTANCE VARIABLES
    // =========================================================================

    private final long unsetValue = 0xFFFFFFFFL;

    /**
     * Bit flags combined into repeatMask: the two repeat bits choose which of the clock and
     * odometer icons bindRow shows, and the two highlight bits turn that icon and the segment
     * colour red. For example, a definition with both a distance and a months period plus an
     * odometer highlight gives 2 | 1 | 8 = 11.
     */
    private int repeatTimeMask = 1;
    private int repeatOdometerMask = 2;
    private int highlightTimeMask = 4;
    private int highlightOdometerMask = 8;

    /**
     * Records which layout this instance was inflated from, so createOrReuse never reuses a row of
     * this class that carries a different layout's child views.
     */
    protected int layoutResId = 0;

    public TripHistoryCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // =========================================================================
    // USER INTERFACE
    // =========================================================================

    public static TripHistoryCell createOrReuse(View view, Context context, Vehicles.VehicleHistoryType vehicleHistory, Vehicles.VehicleHistoryType previousHistory, Vehicles.VehicleHistoryType nextHistory) {

        // Defaults used when no case overrides them: the plain event layout serves event types 0,
        // 1, 3 and 4 and history type 4.
        Class<TripHistoryCell> cellClass = TripHistoryCell.class;
        CellType cellType = CellType.TripHistoryCellUnknown;
        int layoutResId = R.layout.cell_triphistoryevent;
        // The layout depends on the history type, and for type 1 also on the event fetched by
        // eventOrLapIndex, because definition rows and trip rows use their own layouts.
        switch (vehicleHistory.type) {

            case 1: {

                final VehicleEvents.VehicleEventType vehicleEvent = Globals.getVehicles().getEvents().getEvent(vehicleHistory.eventOrLapIndex);
                switch (vehicleEvent.type) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                        cellType = CellType.TripHistoryCellEvent;
                        break;

                    case 2: {

                        cellType = CellType.TripHistoryCellDefinition;
                        layoutResId = R.layout.cell_triphistorydefinition;

                    } break;

                    // An event type not listed here leaves layoutResId at 0.
                    default:
                        layoutResId = 0;
                        break;
                }

            } break;

            case 2: {

                layoutResId = R.layout.cell_triphistorytrip;
                cellType = CellType.TripHistoryCellTrip;

            } break;

            case 3: {

                final String msg = "unexpected history item type in TripHistoryCell::createOrReuse ()";
                Log.e("ERROR", msg);
                cellClass = null;
                layoutResId = 0;

            } break;

            case 4: {

                cellType = CellType.TripHistoryCellEvent;

            } break;

            default: {

                cellClass = null;
                layoutResId = 0;

            } break;
        }

        TripHistoryCell cell;
        // Reuse needs all three conditions; the cast in the last test runs only after isInstance
        // has passed, because || stops at the first true clause.
        if ((view == null) || !cellClass.isInstance(view) || layoutResId != ((TripHistoryCell) view).layoutResId) {

            final LayoutInflater layoutInflater = LayoutInflater.from(context);
            // With a null parent the inflater returns the layout's root view, so the root of every
            // layout chosen above must be a TripHistoryCell for this cast to hold.
            cell = (TripHistoryCell) layoutInflater.inflate(layoutResId, null);
            // Stored so the next createOrReuse call can match this view against the layout it
            // needs.
            cell.layoutResId = layoutResId;

        } else {

            cell = (TripHistoryCell) view;

        }

        // Binding runs for both new and reused rows, so every bind path must overwrite or clear
        // each field a previous item may have set.
        cell.bindHistory(vehicleHistory, previousHistory, nextHistory);
        return cell;
    }

    /**
     * Fills the row from one history item. The previous and next items only steer how the
     * time-axis segment joins its neighbours. A null item returns at once and leaves the row as it
     * was.
     */
    private void bindHistory(Vehicles.VehicleHistoryType vehicleHistory, Vehicles.VehicleHistoryType previousHistory, Vehicles.VehicleHistoryType nextHistory) {

        if (vehicleHistory == null) {
            return;
        }

        final boolean isPortrait = DrawingUtils.isPortrait();
        // Holds the previous item's type, or 0 when there is none; bindRow treats 1 or 2 as
        // "joined above" and bindDottedRow treats only 1 that way.
        int showUpperRounded = 0;
        if (previousHistory != null) {
            showUpperRounded = previousHistory.type;
        }

        int dummyLowerRounded = 0;
        if (nextHistory != null) {
            dummyLowerRounded = nextHistory.type;
        }

        // a following current odometer entry is treated like an event
        if (dummyLowerRounded == 4) {
            dummyLowerRounded = 1;
        }

        switch (vehicleHistory.type) {

            case 1: {

                final int eventIndex = vehicleHistory.eventOrLapIndex;
                final VehicleEvents vehicleEvents = Globals.getVehicles().getEvents();
                final VehicleEvents.VehicleEventType event = vehicleEvents.getEvent(eventIndex);
                // Starts as the event's own distance; case 1 replaces it with the start distance,
                // and case 2 sets unsetValue so that no odometer is shown and no neighbour
                // comparison happens.
                long event10 = event.distance10;
                final out_boolean highlightOdometer = new out_boolean(false);
                final out_boolean highlightTime = new out_boolean(false);
                String eventClassName = null;
                String statText = null;
                long secondsEvent = 0L;
                int imageResId = 0;
                int repeatMask = 0;
                boolean showRegistration = false;
                switch (event.type) {

                    case 1: {

                        final VehicleEvents.VehicleEventStartOffsetType startEvent = (VehicleEvents.VehicleEventStartOffsetType) event;
                        // A zero start distance gives the registration label. Only in portrait is
                        // showRegistration set, which later appends a short year instead of a full
                        // date.
                        if (event10 == 0L) {

                            if (isPortrait) {

                                eventClassName = StringUtils.LOCSTR(R.string.ls_Registration);
                                showRegistration = true;

                            } else {

                                eventClassName = StringUtils.LOCSTR(R.string.ls_Initial_Registration);
                                showRegistration = false;

                            }

                        } else {

                            if (isPortrait) {

                                eventClassName = StringUtils.LOCSTR(R.string.ls_Odometer);

                            } else {

                                eventClassName = StringUtils.LOCSTR(R.string.ls_Odometer_Update);

                            }

                            showRegistration = false;

                        }

                        secondsEvent = startEvent.secondsAtStart;
                        event10 = startEvent.distanceAtStart10;
                    } break;

                    case 2: {

                        final VehicleEvents.VehicleEventMaintenanceDefinitionType definitionEvent = (VehicleEvents.VehicleEventMaintenanceDefinitionType) event;
                        String eventName = definitionEvent.name;
                        if (eventName != null && (eventName.length() > 0)) {

                            eventClassName = eventName;

                        } else {

                            eventClassName = StringUtils.LOCSTR(R.string.ls_Unspecified);

                        }

                        // The result is compared with 0xFFFF to tell whether an open maintenance
                        // event exists. If one exists, its description also fills the two
                        // out_boolean highlight flags; otherwise the text describes the repeat
                        // period.
                        int openMaintenanceEvent = vehicleEvents.getOpenMaintenanceEventForID(definitionEvent.maintenanceID);
                        if (openMaintenanceEvent != 0xFFFF) {

                            final VehicleEvents.VehicleEventMaintenanceEventType maintenanceEvent = (VehicleEvents.VehicleEventMaintenanceEventType) vehicleEvents.getEvent(openMaintenanceEvent);
                            statText = VehicleDetailsActivity.describeMaintenanceEvent(maintenanceEvent,
                                    Globals.getVehicles().getVehicleHistoryOverallDistance10(maintenanceEvent.vehicleIndex),
                                    highlightOdometer, highlightTime);

                        } else {

                            statText = VehicleDetailsActivity.describeMaintenanceRepeat(definitionEvent, isPortrait);

                        }

                        // Each non-zero period sets its repeat bit. For example, distancePeriod10
                        // of 5000 with monthsPeriod 0 gives repeatMask 2, so only the odometer
                        // icon appears.
                        repeatMask = 0;
                        if (definitionEvent.distancePeriod10 > 0L) {

                            repeatMask |= repeatOdometerMask;

                        }

                        if (definitionEvent.monthsPeriod > 0) {

                            repeatMask |= repeatTimeMask;

                        }

                        event10 = unsetValue;

                    } break;

                    case 3: {

                        final VehicleEvents.VehicleEventMaintenanceEventType maintenanceEvent = (VehicleEvents.VehicleEventMaintenanceEventType) event;
                        // If no definition is found (0xFFFF), the label stays the generic Event
                        // string and the icon falls back to event.eventClass further down.
                        int maintenanceDefinition = vehicleEvents.getMaintenanceDefinitionForID(maintenanceEvent.maintenanceID);
                        eventClassName = StringUtils.LOCSTR(R.string.ls_Event);
                        if (maintenanceDefinition != 0xFFFF) {

                            final VehicleEvents.VehicleEventMaintenanceDefinitionType definitionEvent = (VehicleEvents.VehicleEventMaintenanceDefinitionType) vehicleEvents.getEvent(maintenanceDefinition);
                            String eventName = definitionEvent.name;
                            if (eventName != null && (eventName.length() > 0)) {

                                eventClassName = eventName;

                            } else {

                                eventClassName = StringUtils.LOCSTR(R.string.ls_Unspecified);

                            }
                            imageResId = VehicleDetailsActivity.getCategoryIcon(definitionEvent.eventClass);

                        }

                        final boolean done = maintenanceEvent.done;
                        // In portrait secondsEvent stays 0, so no date is appended below.
                        if (!isPortrait) {

                            secondsEvent = maintenanceEvent.secondsEvent;

                        }

                    } break;

                    case 4: {

                        final VehicleEvents.VehicleEventAdHocEventType adHocEvent = (VehicleEvents.VehicleEventAdHocEventType) event;
                        String eventName = adHocEvent.name;
                        if (eventName != null && (eventName.length() > 0)) {

                            eventClassName = eventName;

                        } else {

                            eventClassName = StringUtils.LOCSTR(R.string.ls_Unspecified);

                        }

                        if (!isPortrait) {

                            secondsEvent = adHocEvent.secondsEvent;

                        }

                    } break;

                    default:
                        break;
                }

                // Working copies, because the odometer checks below may clear the joins for this
                // event alone.
                int upperLeftRounded = showUpperRounded;
                int lowerRightRounded = dummyLowerRounded;
                //
                // a neighbouring event at a different odometer reading
                // does not join this segment
                //
                if (upperLeftRounded == 1 && (event10 != unsetValue)
                        && previousHistory.type == 1 && event10 != vehicleEvents.getEventOdometer10(previousHistory.eventOrLapIndex)) {

                    upperLeftRounded = 0;

                }

                // Since a following type 4 entry was already mapped to 1, the nextHistory.type
                // test keeps it out of the odometer comparison and it stays joined. Example: this
                // event at 12000 and the next event at 11500 clears the lower join.
                if (lowerRightRounded == 1 && (event10 != unsetValue)
                        && nextHistory.type == 1 && event10 != vehicleEvents.getEventOdometer10(nextHistory.eventOrLapIndex)) {

                    lowerRightRounded = 0;

                }

                // Zero means no date. Otherwise portrait appends " " plus a short year
                // (registration) or short date, and landscape appends ", " plus the longer date
                // form.
                if (secondsEvent != 0L) {

                    if (showRegistration) {

                        eventClassName = eventClassName + " " + StringUtils.shortYearString(secondsEvent, true);

                    } else {

                        if (isPortrait) {

                            eventClassName = eventClassName + " " + StringUtils.shortDateString(secondsEvent, true, false);

                        } else {

                            eventClassName = eventClassName + ", " + StringUtils.shortDateString(secondsEvent, true, true);

                        }

                    }

                }

                // Any row still without an icon takes the one for the event's own class.
                if (imageResId == 0) {

                    imageResId = VehicleDetailsActivity.getCategoryIcon(event.eventClass);

                }

                // The highlight flags can only have become true in the maintenance-definition
                // case, through describeMaintenanceEvent.
                if (highlightOdometer.value) {

                    repeatMask |= highlightOdometerMask;

                }

                if (highlightTime.value) {

                    repeatMask |= highlightTimeMask;

                }

                bindRow(eventClassName, statText, event10, imageResId, repeatMask, isPortrait, upperLeftRounded, lowerRightRounded);

            } break;

            case 2: {

                final int lapIndex = vehicleHistory.eventOrLapIndex;
                final Laps laps = Globals.getLaps();
                Laps.LapTimeType lapTime = laps.getLapTime(lapIndex);
                String dateString = null;
                // When Defines.lapMode is 2, the label is the Unknown string, and landscape adds
                // the lap duration and overall distance.
                if (Defines.lapMode == 2) {

                    dateString = StringUtils.LOCSTR(R.string.ls_Unknown);
                    if (!isPortrait) {

                        dateString = dateString + " " + StringUtils.durationString(lapTime.lapTime100);
                        dateString = dateString + " " + StringUtils.distanceKmMiString(lapTime.overallDistance10, false);

                    }

                } else {

                    // Otherwise the label is the track's name, and landscape adds the lap count
                    // from tripNumber, using the singular resource when it is exactly 1.
                    int trackLapTimeType;
                    trackLapTimeType = laps.getTrackLapTime(lapIndex);
                    dateString = StringUtils.LOCSTR(laps.getTracknameFromTrack(trackLapTimeType));

                    if (!isPortrait) {

                        final Locale currentLocal = Locale.getDefault();
                        if (vehicleHistory.tripNumber == 1) {

                            dateString = dateString + ", " + String.format(currentLocal, StringUtils.getFormattedResource(R.string.ls__hu_lap), vehicleHistory.tripNumber);

                        } else {

                            dateString = dateString + ", " + String.format(currentLocal, StringUtils.getFormattedResource(R.string.ls__hu_laps), vehicleHistory.tripNumber);

                        }

                    }

                }

                // Trip rows draw a dotted segment using the raw neighbour types, after the next
                // type has been mapped from 4 to 1.
                bindDottedRow(dateString, lapTime.dateAndTimeInSeconds, isPortrait, showUpperRounded, dummyLowerRounded);

            } break;

            case 4: {

                // The latest-odometer row has no details text, no icon and no repeat bits, so both
                // repeat icons are hidden and the segment uses the theme tint.
                bindRow(StringUtils.LOCSTR(R.string.ls_Latest_Odometer), null, vehicleHistory.distance10, 0, 0, isPortrait, showUpperRounded, dummyLowerRounded);

            } break;

            default: {

                Log.e("ERROR", "unexpected VehicleHistory type");

            } break;

        }

    }

    /**
     * Chooses the segment shape from the neighbours. A value of 1 or 2 means joined. Both joined
     * gives solid, only the upper gives a rounded bottom, only the lower gives a rounded top, and
     * neither gives both ends rounded; for example, upper 1 and lower 0 yield
     * TimeAxisSolidRoundedBottom.
     */
    private void bindRow(String descriptionString, String locationString, long distance10, int imageResId, int repeatMask, boolean isPortrait, int upperLeftRounding, int lowerRightRounding) {

        SegmentType segmentType = SegmentType.TimeAxisSolid;
        if (upperLeftRounding == 1 || upperLeftRounding == 2) {

            if (lowerRightRounding == 1 || lowerRightRounding == 2) {

                segmentType = SegmentType.TimeAxisSolid;

            } else {

                segmentType = SegmentType.TimeAxisSolidRoundedBottom;

            }

        } else if (lowerRightRounding == 1 || lowerRightRounding == 2) {

            segmentType = SegmentType.TimeAxisSolidRoundedTop;

        } else {

            segmentType = SegmentType.TimeAxisSolidRoundedTopBottom;

        }

        //
        // bind UI elements to data from model
        //
        setSegmentType(segmentType);

        TextView locationLabel = (TextView) findViewById(R.id.locationLabel);
        // unsetValue means no distance: the column width is measured from an empty string and the
        // label is cleared, so a reused row drops its old value.
        if (distance10 != unsetValue) {

            if (isPortrait) {

                // Sizing the column from a fixed six-digit sample, plus the unit in landscape,
                // keeps the location column the same width on every row whatever the real value
                // is.
                setLeftSampleText("100000");

            } else {

                setLeftSampleText("100000 " + Units.DistanceUnitStr());

            }

            if (locationLabel != null) {

                locationLabel.setText(StringUtils.distanceString(distance10, !isPortrait, false));

            }

        } else {

            setLeftSampleText("");
            if (locationLabel != null) {

                locationLabel.setText(null);

            }

        }

        TextView descriptionLabel = (TextView) findViewById(R.id.descriptionLabel);
        if (descriptionLabel != null) {

            descriptionLabel.setText(descriptionString);

        }

        TextView detailslabel = (TextView) findViewById(R.id.detailsLabel);
        if (detailslabel != null) {

            detailslabel.setText(locationString);

        }

        // The icon view is used without a lookup check, so every layout bound here must contain
        // it.
        final ImageView iconImageView = (ImageView) findViewById(R.id.iconImageView);
        if (imageResId != 0) {

            iconImageView.setVisibility(View.VISIBLE);
            iconImageView.setImageResource(imageResId);

        } else {

            iconImageView.setVisibility(View.GONE);

        }

        // Each icon shows only when its repeat bit is set, and its highlight bit picks red over
        // the theme tint; layouts without the view skip this.
        ImageView repeatMaskTimeImageView = (ImageView) findViewById(R.id.repeatMaskTimeImageView);
        if (repeatMaskTimeImageView != null) {

            if ((repeatTimeMask & repeatMask) != 0) {

                repeatMaskTimeImageView.setVisibility(View.VISIBLE);
                repeatMaskTimeImageView.setImageResource(R.drawable.listiconclock);
                if ((highlightTimeMask & repeatMask) != 0) {

                    repeatMaskTimeImageView.setColorFilter(getResources().getColor(R.color.ColorRed));

                } else {

                    repeatMaskTimeImageView.setColorFilter(ThemeHelper.getTintColor(getContext()));

                }

            } else {

                repeatMaskTimeImageView.setVisibility(View.GONE);

            }
        }

        final ImageView repeatMaskOdometerImageView = (ImageView) findViewById(R.id.repeatMaskOdometerImageView);
        if (repeatMaskOdometerImageView != null) {

            if ((repeatOdometerMask & repeatMask) != 0) {

                repeatMaskOdometerImageView.setVisibility(View.VISIBLE);
                repeatMaskOdometerImageView.setImageResource(R.drawable.listiconodometer);
                if ((highlightOdometerMask & repeatMask) != 0) {

                    repeatMaskOdometerImageView.setColorFilter(getResources().getColor(R.color.ColorRed));

                } else {

                    repeatMaskOdometerImageView.setColorFilter(ThemeHelper.getTintColor(getContext()));

                }

            } else {

                repeatMaskOdometerImageView.setVisibility(View.GONE);

            }
        }

        // Either highlight bit colours the whole segment red.
        if (((highlightTimeMask | highlightOdometerMask) & repeatMask) != 0) {

            setSolidColor(getContext().getResources().getColor(R.color.ColorRed));

        } else {

            setSolidColor(ThemeHelper.getTintColor(getContext()));

        }

    }

    /**
     * Unlike bindRow, only a neighbour value of 1 counts as joined here. For example, upper 1 and
     * lower 2 give TimeAxisDottedRoundedFromTop.
     */
    private void bindDottedRow(String descriptionString, long dateInSeconds, boolean isPortrait, int upperLeftRounded, int lowerRightRounded) {

        SegmentType segmentType = SegmentType.TimeAxisDotted;
        if (upperLeftRounded == 1) {

            if (lowerRightRounded == 1) {

                segmentType = SegmentType.TimeAxisDottedRoundedFromTopBottom;

            } else {

                segmentType = SegmentType.TimeAxisDottedRoundedFromTop;

            }

        } else if (lowerRightRounded == 1) {

            segmentType = SegmentType.TimeAxisDottedRoundedFromBottom;

        } else {

            segmentType = SegmentType.TimeAxisDotted;

        }

        //
        // bind UI elements to data from model
        //
        setSegmentType(segmentType);
        // Trip rows never take the red highlight colour.
        setSolidColor(ThemeHelper.getTintColor(getContext()));

        if (isPortrait) {

            setLeftSampleText("100000");

        } else {

            setLeftSampleText("100000 " + Units.DistanceUnitStr());

        }

        TextView descriptionLabel = (TextView) findViewById(R.id.descriptionLabel);
        if (descriptionLabel != null) {

            descriptionLabel.setText(descriptionString);

        }

        TextView locationLabel = (TextView) findViewById(R.id.locationLabel);
        if (locationLabel != null) {

            // The location column shows the lap's date rather than a distance, yet it keeps the
            // distance-sized width so it lines up with the solid rows.
            locationLabel.setText(StringUtils.shortDateString(dateInSeconds, false, !isPortrait));

        }

    }

}
