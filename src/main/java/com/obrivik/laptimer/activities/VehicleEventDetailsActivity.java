/*
 * Shows and edits one vehicle history event from the VehicleEvents store, chosen by the eventIndex
 * extra. The event's type selects the rows: 1 a start offset, 2 a maintenance definition, 3 a
 * maintenance event, 4 an ad hoc event, and 0 shows no rows. An anonymous TableView builds the
 * rows from the held event. Selecting a row opens a text dialog or starts a picker activity, and
 * picker results return through onActivityResult by request code. Each setter writes the event and
 * calls changeEvent, keeping the returned index in eventIndex. updateHeader derives the title and
 * help text and invalidates the menu so the delete item follows the event's state.
 */
package com.obrivik.laptimer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.BackgroundLayerActivity;
import com.obrivik.gpslibrary.model.VehicleEvents;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_boolean;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.picker.DateEditActivity;
import com.obrivik.laptimer.activities.picker.LongValueEditActivity;
import com.obrivik.laptimer.activities.selection.VehicleEventClassSelectionActivity;
import com.obrivik.laptimer.activities.selection.VehicleEventDefinitionSelectionActivity;
import com.obrivik.laptimer.views.cells.LabeledCell;
import com.obrivik.laptimer.views.cells.LabeledValueCell;
import com.obrivik.laptimer.views.cells.TableHeaderCell;
import com.obrivik.tripmaster.R;

import java.util.Locale;

import unnamed.IndexPath;
import unnamed.TableView;
import unnamed.InputDialogFragment;

/**
 * Keeps the edited event and its index between lifecycle calls, builds the row adapter in onCreate
 * and routes every edit through private setters that hand the event to VehicleEvents.changeEvent.
 * Edits come back in two ways: the static dialog classes, which find this activity and write
 * through it, and picker results under request codes 1 to 7.
 */
public class VehicleEventDetailsActivity extends BackgroundLayerActivity {

    /**
     * Position of the shown event in vehicleEvents. It starts at 65535 when no index is passed,
     * and deleteEvent sets it to 65535 before finishing; the store lookups in this class are
     * compared against 65535 before their result is used. Setters replace it with the index
     * changeEvent returns, and getNote and getEvent read with it.
     */
    private int                     eventIndex;
    /**
     * Distance passed in by the caller. buildServiceStatusCell hands it to
     * describeMaintenanceEvent, and completedEvent writes it as the distance of the service it
     * marks done; it stays 0 when the intent has no extras.
     */
    private long                    overallDistance10;
    private VehicleEvents           vehicleEvents;
    /**
     * The event being shown. Its type field selects the rows, menu state, header text and which
     * setters apply. It is re-read from vehicleEvents in onResume and after several changeEvent
     * calls.
     */
    private VehicleEvents.VehicleEventType     event;
    /**
     * Returned by the adapter's getHeaderTitle. It stays null until updateHeader sets it for type
     * 1, 2 and 4 events and for a type 3 event that is done.
     */
    private String                  helpText = null;
    /**
     * Footer of the next-service section of a type 2 event. updateFooter builds it lazily on the
     * first request, toggleClosed rebuilds it, and it is null whenever no footer applies.
     */
    private View                    footerView;
    /**
     * Pending action for the distance picker, request code 6. promptDistance stores it because the
     * picked value only arrives later in onActivityResult, which runs it once and then clears it.
     */
    private DistanceCallback        distanceCallback = null;

    /**
     * Finds the list by android.R.id.list in the layout set in onCreate; before setContentView it
     * returns null.
     */
    private ListView findListView(){
        return (ListView)this.findViewById(android.R.id.list);
    }

    /**
     * The list's adapter is the anonymous TableView set in onCreate, so the cast holds once
     * onCreate has finished.
     */
    private TableView currentAdapter(){
        final ListView view = this.findListView();
        if(view != null){
            return (TableView) view.getAdapter();
        } else {
            return null;
        }
    }

    /**
     * Rows are rebuilt from the current event on the next layout pass, so callers change the event
     * and its index first and refresh afterwards.
     */
    private void refreshAdapter(){
        final TableView adapter = this.currentAdapter();
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getBannerResId() {
        // With this product flag set the banner resource is 0 instead of the base class value.
        if(Defines.isProductTwentyTwo){
            return 0;
        } else {
            return super.getBannerResId();
        }
    }

    @Override
    public void onResume() {
        // The header is rebuilt from the event as currently held, then the event is fetched again
        // at eventIndex and the rows are refreshed from that copy. This also runs on return from
        // each picker started here, after onActivityResult has applied the result.
        super.onResume();
        this.updateHeader();
        this.event = this.vehicleEvents.getEvent(this.eventIndex);
        this.refreshAdapter();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The delete item calls deleteEvent with no view; onPrepareOptionsMenu decides whether
            // the item is shown.
            case R.id.delete_button: {
                this.deleteEvent(null);
                return true;
            }
            case android.R.id.home: {
                return super.onOptionsItemSelected(item);
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Delete visibility per type: type 1 only when distance10 is non-zero, so an odometer
        // update can be deleted but the initial registration, whose distance10 is 0, cannot; types
        // 2 and 4 always; type 3 only when done; type 0 and any other value never. updateHeader
        // invalidates the menu, so this runs again after each header update.
        boolean result = super.onPrepareOptionsMenu(menu);
        final MenuItem item = menu.findItem(R.id.delete_button);
        boolean visible = false;
        switch (this.event.type) {
            case 1: {
                visible = (this.event.distance10 != 0);
                break;
            }
            case 2: {
                visible = true;
                break;
            }
            case 3: {
                // A type 3 event that is not done stays hidden and is only logged.
                VehicleEvents.VehicleEventMaintenanceEventType maintenanceEventType = (VehicleEvents.VehicleEventMaintenanceEventType) this.event;
                visible = maintenanceEventType.done;
                if (!visible) {
                    Log.e("ERROR", "open event displayed - not supported");
                }
                break;
            }
            case 4: {
                visible = true;
                break;
            }
            default: {
                break;
            }
        }
        // The item is used without a null check, so the inflated menu must contain delete_button.
        item.setVisible(visible);
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that provides the delete_button item used by onPrepareOptionsMenu and
        // onOptionsItemSelected.
        this.getMenuInflater().inflate(R.menu.activity_vehicleeventdetails, menu);
        return true;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras are optional: without them eventIndex keeps 65535 and overallDistance10 stays 0,
		// and a missing key falls back to the same defaults.
		final Bundle  extras = this.getIntent().getExtras();
        this.eventIndex =  65535;
        this.overallDistance10 = 0;
        if(extras != null) {
            this.eventIndex =  extras.getInt("eventIndex", (65535));
            this.overallDistance10 = extras.getLong("overallDistance10", 0);
        }

		// The store comes from the global vehicles object. The event is looked up before the
		// layout is set, because the adapter and updateHeader both read it.
		this.vehicleEvents = Globals.getVehicles().getEvents();
		this.event = this.vehicleEvents.getEvent(this.eventIndex);

		// The layout must provide android.R.id.list and may provide R.id.toolbar.
		this.setContentView(R.layout.activity_vehicleeventdetails);

        final Toolbar toolbar = this.findViewById(R.id.toolbar);
        // The toolbar becomes the support action bar only when the layout has one; updateHeader
        // null-checks the action bar before setting a title.
        if(toolbar != null){
            this.setSupportActionBar(toolbar);
        }

        this.getSupportActionBar();

        // The anonymous adapter reads the outer event, eventIndex and vehicleEvents on every call,
        // so after a setter replaces these fields only refreshAdapter is needed. Rows by type: 1
        // odometer, date and note; 2 three sections; 3 odometer, date and note; 4 name, icon,
        // odometer, date and note; 0 none.
        final TableView adapter = new TableView(this, this.findListView()) {

            @Override
            public String getHeaderTitle() {
                // helpText is read when the list asks for the header, so updateHeader has to set
                // it before the next refresh.
                return helpText;
            }

            @Override
            public int getSectionCount() {
                // Only a type 2 event splits into sections: 0 service data, 1 next-service status,
                // 2 periods.
                if(event.type == 2){
                    return 3;
                } else {
                    return 1;
                }
            }

            @Override
            public String getSectionTitle(int section) {
                // Section titles exist only for the three type 2 sections; every other type has
                // one untitled section.
                if(event.type == 2){
                    switch (section){
                        case 0: return StringUtils.LOCSTR(R.string.ls_Service);
                        case 1: return StringUtils.LOCSTR(R.string.ls_Next_Service);
                        case 2: return StringUtils.LOCSTR(R.string.ls_Periods);
                        default: return null;
                    }
                } else {
                    return null;
                }
            }

            @Override
            public int getRowCount(final int section) {
                // These counts must match the row switches in getRowView and onRowSelected; for
                // example type 2 section 2 returns 5: four period rows plus Resets At.
                switch (VehicleEventDetailsActivity.this.event.type) {
                    case 0: return 0;
                    case 1: return 3;
                    case 2: {
                        switch (section){
                            case 0: return 3;
                            case 1: return 1;
                            case 2: return 5;
                            default: break;
                        }
                        return 0;
                    }
                    case 3: return 3;
                    case 4: return 5;
                    default: break;
                }
                return 0;
            }

            // Builds the single status row of section 1 for a type 2 event. A closed definition
            // gets a fixed text. Otherwise the open maintenance event for its maintenanceID is
            // described, and when none is found a text asks for name and periods.
            private View buildServiceStatusCell(final View view){
                String status;
                final VehicleEvents.VehicleEventMaintenanceDefinitionType definition = (VehicleEvents.VehicleEventMaintenanceDefinitionType) VehicleEventDetailsActivity.this.event;
                // closed is flipped by toggleClosed; while it is set no open service is looked up.
                if(definition.closed) {
                    status = "This regular service has been finished using <ui>End of Services</ui>, there is no next service planned. In case you want to continue the service with periods defined, select <ui>Start Services</ui>.";
                } else {
                    final int maintenanceIndex = VehicleEventDetailsActivity.this.vehicleEvents.getOpenMaintenanceEventForID(definition.maintenanceID);
                    // 65535 back from the lookup means no open service for this definition, which
                    // selects the fallback text below.
                    if(maintenanceIndex != 65535){
                        final VehicleEvents.VehicleEventMaintenanceEventType event = (VehicleEvents.VehicleEventMaintenanceEventType) VehicleEventDetailsActivity.this.vehicleEvents.getEvent(maintenanceIndex);
                        // describeMaintenanceEvent sets these out parameters, and either one being
                        // true switches the markup around the description.
                        final out_boolean overDistance = new out_boolean(false);
                        final out_boolean overTime = new out_boolean(false);
                        // The description is computed against overallDistance10, the distance
                        // passed in with the intent.
                        final String text = VehicleDetailsActivity.describeMaintenanceEvent(event, VehicleEventDetailsActivity.this.overallDistance10, overDistance, overTime);
                        String template = "%s: <hl>%s</hl>. %s";
                        if(overDistance.value || overTime.value){
                            template = "%s: <er>%s</er>. %s";
                        }
                        // With no overrun the result reads: the status label, the description
                        // inside <hl>, then the localized hint. An overrun in distance or time
                        // puts the description inside <er> instead.
                        status = String.format(Locale.getDefault(), template, StringUtils.LOCSTR(R.string.ls_Status_of_next_service), text, StringUtils.LOCSTR(R.string.ls_In_case_no_further_service_will_be_performed__select__ui_End_of_Services__ui___In_case_the_next_service_has_been_completed__press__ui_Completed__ui__and_enter_the_details_));
                    } else {
                        status = "No <ui>Regular Service</ui> due currently. In case <ui>Name</ui> and <ui>Time</ui> or <ui>Distance</ui> periods are not yet specified, please add them now.";
                    }
                }

                final TableHeaderCell cell;
                // A recycled view is reused only when it already is a TableHeaderCell, and it is
                // then set up again with the adapter's header style; any other convertView is
                // ignored and a new cell is created.
                if(view instanceof TableHeaderCell) {
                    cell = (TableHeaderCell) view;
                    cell.setup(status, this.getHeaderStyle());
                } else {
                    cell = TableHeaderCell.create(VehicleEventDetailsActivity.this, status);
                }

                return cell;
            }

            @Override
            public View getRowView(IndexPath indexPath, View convertView) {
                // getRowActions always returns 2, and 2 & 2 == 2, so every row is built as
                // editable.
                boolean editable = ((this.getRowActions(indexPath) & 2) == 2);
                // label and icon stay 0 when no case sets them; result stays null unless a row
                // builds its own view.
                int     label = 0;
                int     icon = 0;
                String  value = null;
                View    result = null;

                switch(VehicleEventDetailsActivity.this.event.type){

                    case 1: {
                        switch(indexPath.getRow()){
                            case 0: {
                                label = R.string.ls_Odometer;
                                // For type 1 the odometer row shows distanceAtStart10;
                                // setEventDistance writes that field on every edit and also
                                // distance10 for an odometer update.
                                value = StringUtils.distanceKmMiString(((VehicleEvents.VehicleEventStartOffsetType) VehicleEventDetailsActivity.this.event).distanceAtStart10, false);
                                break;
                            }
                            case 1: {
                                label = R.string.ls_Date;
                                value = StringUtils.dateStringLocalized(((VehicleEvents.VehicleEventStartOffsetType) VehicleEventDetailsActivity.this.event).secondsAtStart, true, true);
                                break;
                            }
                            case 2: {
                                // Notes are read from the store with eventIndex rather than from
                                // event.note, and a null note shows notSetText.
                                value = VehicleEventDetailsActivity.this.vehicleEvents.getNote(VehicleEventDetailsActivity.this.eventIndex);
                                label = R.string.ls_Note;
                                if(value == null){
                                    value = LabeledValueCell.notSetText;
                                }
                                break;
                            }
                            default: break;
                        }
                        break;
                    }

                    case 2: {
                        final VehicleEvents.VehicleEventMaintenanceDefinitionType definition = (VehicleEvents.VehicleEventMaintenanceDefinitionType)VehicleEventDetailsActivity.this.event;
                        switch (indexPath.getSection()){
                            case 0:{
                                switch(indexPath.getRow()){
                                    case 0: {
                                        label = R.string.ls_Name;
                                        value = definition.name;
                                        // A null or empty name shows pleaseSetText, which the code
                                        // below marks as a placeholder.
                                        if(value == null || value.length() == 0){
                                            value = LabeledValueCell.pleaseSetText;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        label = R.string.ls_Icon;
                                        // Icon and category name both derive from eventClass,
                                        // which the class picker under request code 3 changes.
                                        icon = VehicleDetailsActivity.getCategoryIcon(VehicleEventDetailsActivity.this.event.eventClass);
                                        value = VehicleDetailsActivity.getCategoryName(VehicleEventDetailsActivity.this.event.eventClass);
                                        break;
                                    }
                                    case 2: {
                                        label = R.string.ls_Note;
                                        value = VehicleEventDetailsActivity.this.vehicleEvents.getNote(VehicleEventDetailsActivity.this.eventIndex);
                                        if(value == null) {
                                            value = LabeledValueCell.notSetText;
                                        }
                                        break;
                                    }
                                    default: break;
                                }
                                break;
                            }
                            case 1: {
                                // Section 1 has only this status row; a non-null result skips the
                                // labeled cell built below.
                                result = this.buildServiceStatusCell(convertView);
                                break;
                            }
                            case 2: {
                                // True when either following period, distance or months, is above
                                // 0. Through the setters below a first period is 0 whenever its
                                // following period is 0, so when this is false every period row
                                // shows pleaseSetText. Example: months 12 and 12, distances 0 show
                                // 12 months on both month rows and notSetText on both distance
                                // rows.
                                final boolean activeDistance = (definition.distancePeriod10 > 0 || definition.monthsPeriod > 0);
                                switch(indexPath.getRow()){
                                    case 0: {
                                        label = R.string.ls_1st_Time;
                                        if(!activeDistance){
                                            value = LabeledValueCell.pleaseSetText;
                                        } else if(definition.firstMonthsPeriod > 0){
                                            icon = R.drawable.listiconclock;
                                            // Months are shown as the bare count followed by the
                                            // localized unit, for example 12 and the months
                                            // string.
                                            value = String.valueOf(definition.firstMonthsPeriod) + " " + StringUtils.LOCSTR(R.string.ls_months);
                                        } else {
                                            value = LabeledValueCell.notSetText;
                                            icon = 0;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        label = R.string.ls_Following;
                                        if(!activeDistance){
                                            value = LabeledValueCell.pleaseSetText;
                                        } else if(definition.monthsPeriod > 0){
                                            icon = R.drawable.listiconclock;
                                            value = String.valueOf(definition.monthsPeriod) + " " + StringUtils.LOCSTR(R.string.ls_months);
                                        } else {
                                            value = LabeledValueCell.notSetText;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        label = R.string.ls_1st_Distance;
                                        if(!activeDistance){
                                            value = LabeledValueCell.pleaseSetText;
                                        } else if(definition.firstDistancePeriod10 > 0){
                                            icon = R.drawable.listiconodometer;
                                            value = StringUtils.distanceKmMiString(definition.firstDistancePeriod10, false);
                                        } else {
                                            value = LabeledValueCell.notSetText;
                                        }
                                        break;
                                    }
                                    case 3: {
                                        label = R.string.ls_Following;
                                        if(!activeDistance){
                                            value = LabeledValueCell.pleaseSetText;
                                        } else if(definition.distancePeriod10 > 0){
                                            icon = R.drawable.listiconodometer;
                                            value = StringUtils.distanceKmMiString(definition.distancePeriod10, false);
                                        } else {
                                            value = LabeledValueCell.notSetText;
                                        }
                                        break;
                                    }
                                    case 4: {
                                        label = R.string.ls_Resets_At;
                                        // A resettingMaintenanceID of 0 or below shows Initial
                                        // Registration. A positive ID is looked up as a definition
                                        // and shows its name, or undefined when no definition has
                                        // that ID.
                                        if(definition.resettingMaintenanceID > 0){
                                            final int eventIndex = VehicleEventDetailsActivity.this.vehicleEvents.getMaintenanceDefinitionForID(definition.resettingMaintenanceID);
                                            if(eventIndex != 65535){
                                                value = ((VehicleEvents.VehicleEventMaintenanceDefinitionType) VehicleEventDetailsActivity.this.vehicleEvents.getEvent(eventIndex)).name;
                                            } else {
                                                value = "undefined";
                                            }
                                        } else {
                                            value = "Initial Registration";
                                        }
                                        break;
                                    }
                                    default: break;
                                }
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        final VehicleEvents.VehicleEventMaintenanceEventType event = (VehicleEvents.VehicleEventMaintenanceEventType)VehicleEventDetailsActivity.this.event;
                        switch(indexPath.getRow()){
                            case 0: {
                                label = R.string.ls_Odometer;
                                value = StringUtils.distanceKmMiString(VehicleEventDetailsActivity.this.event.distance10, false);
                                break;
                            }
                            case 1: {
                                label = R.string.ls_Date;
                                value = StringUtils.dateStringLocalized(event.secondsEvent, true, true);
                                break;
                            }
                            case 2: {
                                label = R.string.ls_Note;
                                value = VehicleEventDetailsActivity.this.vehicleEvents.getNote(VehicleEventDetailsActivity.this.eventIndex);
                                if(value == null){
                                    value = LabeledValueCell.notSetText;
                                }
                                break;
                            }
                            default: break;
                        }
                        break;
                    }
                    case 4: {
                        final VehicleEvents.VehicleEventAdHocEventType event = (VehicleEvents.VehicleEventAdHocEventType)VehicleEventDetailsActivity.this.event;
                        switch(indexPath.getRow()){
                            case 0: {
                                label = R.string.ls_Name;
                                // The ad hoc name follows the same rule as the service name: null
                                // or empty shows pleaseSetText.
                                value = event.name;
                                if(value == null || value.length() == 0){
                                    value = LabeledValueCell.pleaseSetText;
                                }
                                break;
                            }
                            case 1: {
                                label = R.string.ls_Icon;
                                icon = VehicleDetailsActivity.getCategoryIcon(VehicleEventDetailsActivity.this.event.eventClass);
                                value = VehicleDetailsActivity.getCategoryName(VehicleEventDetailsActivity.this.event.eventClass);
                                break;
                            }
                            case 2: {
                                label = R.string.ls_Odometer;
                                // An odometer of 0 is treated as unset and shows pleaseSetText, so
                                // the placeholder flag below is set.
                                if(VehicleEventDetailsActivity.this.event.distance10 > 0){
                                    value = StringUtils.distanceKmMiString(VehicleEventDetailsActivity.this.event.distance10, false);
                                } else {
                                    value = LabeledValueCell.pleaseSetText;
                                }
                                break;
                            }
                            case 3: {
                                label = R.string.ls_Date;
                                // A date of 0 seconds is treated as unset; promptDate opens such a
                                // date at the current time.
                                if(event.secondsEvent > 0){
                                    value = StringUtils.dateStringLocalized(event.secondsEvent, true, true);
                                } else {
                                    value = LabeledValueCell.pleaseSetText;
                                }
                                break;
                            }
                            case 4: {
                                label = R.string.ls_Note;
                                value = VehicleEventDetailsActivity.this.vehicleEvents.getNote(VehicleEventDetailsActivity.this.eventIndex);
                                if(value == null){
                                    value = LabeledValueCell.notSetText;
                                }
                                break;
                            }
                            default: break;
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Rows that built their own view, like the status row, skip the labeled cell. A
                // missing value shows as pleaseSetText, and both the not-set and please-set texts are
                // flagged as placeholders.
                if(result == null) {
                    if (value == null) {
                        value = LabeledValueCell.pleaseSetText;
                    }
                    final boolean isPlaceholder = value.equals(LabeledValueCell.pleaseSetText) || value.equals(LabeledValueCell.notSetText);
                    final String labelValue = VehicleEventDetailsActivity.this.getResources().getString(label);
                    // The cast below requires create to return a LabeledValueCell for the
                    // LabeledCellValue kind; convertView is passed so create can reuse it.
                    result = LabeledCell.create(convertView, VehicleEventDetailsActivity.this, labelValue, value, LabeledCell.CellKind.LabeledCellValue, editable, icon, true, 0);
                    ((LabeledValueCell) result).setValuePlaceholder(isPlaceholder);
                }
                return result;
            }

            @Override
            public View getSectionFooterView(int section) {
                // Only the next-service section of a type 2 event has a footer. It is built on the
                // first request and then reused until toggleClosed rebuilds it.
                if(VehicleEventDetailsActivity.this.event.type == 2 && section == 1){
                    if(VehicleEventDetailsActivity.this.footerView == null){
                        VehicleEventDetailsActivity.this.updateFooter();
                    }
                    return VehicleEventDetailsActivity.this.footerView;
                } else {
                    return null;
                }
            }

            @Override
            public String getRowSubtitle(IndexPath indexPath) { return null; }

            @Override
            public int getRowActions(IndexPath indexPath) {
                // Every row reports action 2, which getRowView reads as editable.
                return 2;
            }

            @Override
            public void onRowSelected(IndexPath indexPath) {
                // Selection mirrors the rows built in getRowView: text dialogs for names and
                // notes, promptDistance under request code 6, promptDate under code 5, and direct
                // picker intents with codes 1 to 4 for the month periods, event class and
                // resetting definition.
                switch(VehicleEventDetailsActivity.this.event.type) {

                    case 1: {
                        switch(indexPath.getRow()){
                            case 0: {
                                final VehicleEvents.VehicleEventStartOffsetType offsetType = (VehicleEvents.VehicleEventStartOffsetType)VehicleEventDetailsActivity.this.event;
                                // The callback goes to setEventDistance, which for type 1 writes
                                // distanceAtStart10 and, when distance10 is non-zero, distance10
                                // too.
                                VehicleEventDetailsActivity.this.promptDistance(offsetType.distanceAtStart10, indexPath, "Odometer", "The odometer value history should be updated with.", new DistanceCallback() {
                                    @Override
                                    public void onDistance(long distance10) {
                                        VehicleEventDetailsActivity.this.setEventDistance(distance10);
                                    }
                                });
                                break;
                            }
                            case 1: {
                                final VehicleEvents.VehicleEventStartOffsetType offsetType = (VehicleEvents.VehicleEventStartOffsetType)VehicleEventDetailsActivity.this.event;
                                // Title and help depend on distance10, the same test updateHeader
                                // uses: 0 means the initial registration, non-zero an odometer
                                // update.
                                String title = "Initial Registration";
                                String help = "Build year or date the vehicle became available from the factory.";
                                if(offsetType.distance10 != 0){
                                    title = "Odometer Update";
                                    help = "Date the odometer value has been read and updated.";
                                }
                                VehicleEventDetailsActivity.this.promptDate(offsetType.secondsAtStart, indexPath, title, help);
                                break;
                            }
                            case 2: {
                                VehicleEventDetailsActivity.this.promptNote(indexPath);
                                break;
                            }
                            default: break;
                        }
                        break;
                    }
                    case 2: {
                        switch (indexPath.getSection()){
                            case 0: {
                                switch(indexPath.getRow()){
                                    case 0: {
                                        final VehicleEvents.VehicleEventMaintenanceDefinitionType definition = (VehicleEvents.VehicleEventMaintenanceDefinitionType)VehicleEventDetailsActivity.this.event;
                                        // The dialog gets only the current name; on confirm
                                        // MaintenanceNameDialog finds this activity again and
                                        // calls setMaintenanceName. Input is one line of at most
                                        // 31 characters.
                                        final MaintenanceNameDialog dialog = new MaintenanceNameDialog();
                                        dialog.configure("Service Name", definition.name, null);
                                        dialog.setNumTextLines(1);
                                        dialog.setMaxTextLength(31);
                                        dialog.show(VehicleEventDetailsActivity.this.getFragmentManager(), "TextEditName");
                                        break;
                                    }

                                    case 1: {
                                        // The class picker starts on the current eventClass and
                                        // returns its choice as selectedIndex under request code
                                        // 3, which setEventClass stores.
                                        final Intent intent = new Intent(VehicleEventDetailsActivity.this, VehicleEventClassSelectionActivity.class);
                                        intent.putExtra("selectedIndex", VehicleEventDetailsActivity.this.event.eventClass);
                                        VehicleEventDetailsActivity.this.startActivityForResult(intent, 3);
                                        break;
                                    }

                                    case 2: {
                                        VehicleEventDetailsActivity.this.promptNote(indexPath);
                                        break;
                                    }
                                    default: break;
                                }
                                break;
                            }
                            // The status row has no action of its own.
                            case 1: {
                                break;
                            }
                            case 2: {
                                switch(indexPath.getRow()){
                                    case 0: {
                                        final VehicleEvents.VehicleEventMaintenanceDefinitionType definition = (VehicleEvents.VehicleEventMaintenanceDefinitionType)VehicleEventDetailsActivity.this.event;
                                        // An unset first period opens the picker at the following
                                        // period, for example first 0 and following 12 opens at
                                        // 12. The result comes back as request code 1.
                                        short period = definition.firstMonthsPeriod;
                                        if(period == 0){
                                            period = definition.monthsPeriod;
                                        }
                                        final Intent intent = new Intent(VehicleEventDetailsActivity.this, LongValueEditActivity.class);
                                        // The months picker allows 0 to 200 whole months with
                                        // fraction 1; onActivityResult casts the long result to
                                        // short, and 200 fits.
                                        intent.putExtra("value", (long) period);
                                        intent.putExtra("fraction", 1);
                                        intent.putExtra("title", "First Period");
                                        intent.putExtra("valueTitle", "Months");
                                        intent.putExtra("minValue", 0L);
                                        intent.putExtra("maxValue", 200L);
                                        intent.putExtra("help", "First period's length in month. If period is set to 12 months, a regular service will be due one year after <ui>Initial Registration</ui>.");
                                        VehicleEventDetailsActivity.this.startActivityForResult(intent, 1);
                                        break;
                                    }

                                    case 1: {
                                        final VehicleEvents.VehicleEventMaintenanceDefinitionType definition = (VehicleEvents.VehicleEventMaintenanceDefinitionType)VehicleEventDetailsActivity.this.event;
                                        // Mirror of the first-period row: an unset following
                                        // period opens at the first period, and the result returns
                                        // as request code 2.
                                        short period = definition.monthsPeriod;
                                        if(period == 0){
                                            period = definition.firstMonthsPeriod;
                                        }
                                        final Intent intent = new Intent(VehicleEventDetailsActivity.this, LongValueEditActivity.class);
                                        intent.putExtra("value", (long) period);
                                        intent.putExtra("fraction", 1);
                                        intent.putExtra("title", "Following Periods");
                                        intent.putExtra("valueTitle", "Months");
                                        intent.putExtra("minValue", 0L);
                                        intent.putExtra("maxValue", 200L);
                                        intent.putExtra("help", "This period length is used for second and further service dates. Set to 12 month to define a yearly service.");
                                        VehicleEventDetailsActivity.this.startActivityForResult(intent, 2);
                                        break;
                                    }

                                    case 2: {
                                        final VehicleEvents.VehicleEventMaintenanceDefinitionType definition = (VehicleEvents.VehicleEventMaintenanceDefinitionType)VehicleEventDetailsActivity.this.event;
                                        // promptDistance converts the stored value with
                                        // Units.DistanceToKmMi for the picker; onActivityResult
                                        // converts it back before setFirstDistancePeriod receives
                                        // it.
                                        VehicleEventDetailsActivity.this.promptDistance(definition.firstDistancePeriod10, indexPath, "First Period", "Driving distance for first period. If period is set to 10000, a regular service will be due after 10 thousand miles.", new DistanceCallback() {
                                            @Override
                                            public void onDistance(long distance10) {
                                                VehicleEventDetailsActivity.this.setFirstDistancePeriod(distance10);
                                            }
                                        });
                                        break;
                                    }

                                    case 3: {
                                        final VehicleEvents.VehicleEventMaintenanceDefinitionType definition = (VehicleEvents.VehicleEventMaintenanceDefinitionType)VehicleEventDetailsActivity.this.event;
                                        VehicleEventDetailsActivity.this.promptDistance(definition.distancePeriod10, indexPath, "Following Periods", "Period length used for second and further service distances. Set to 10000 to define services for 10, 20, etc. thousand miles.", new DistanceCallback() {
                                            @Override
                                            public void onDistance(long distance10) {
                                                VehicleEventDetailsActivity.this.setDistancePeriod(distance10);
                                            }
                                        });
                                        break;
                                    }

                                    case 4: {
                                        final VehicleEvents.VehicleEventMaintenanceDefinitionType definition = (VehicleEvents.VehicleEventMaintenanceDefinitionType)VehicleEventDetailsActivity.this.event;
                                        final Intent   intent = new Intent(VehicleEventDetailsActivity.this, VehicleEventDefinitionSelectionActivity.class);
                                        // The help text is localized first and then formatted, so
                                        // the definition's own name fills %s.
                                        final String   help = String.format(Locale.getDefault(), StringUtils.localizeAndFormat("<ui>Next Service</ui> is due once the period (time or distance) has passed after an actual service is the default. Example: "
                                                +"period = 10000 mi and one service has been completed at 11000 mi; the next service will be due at 21000 mi. For this case, select <ui>%s</ui> itself. <ui>Initial Registration</ui>"
                                                +" means services are due at 10000 mi, 20000 mi, etc."), definition.name);
                                        // The selection picker is given the vehicle and the
                                        // current resetting ID; its answer returns under request
                                        // code 4 and passes through confirmResettingMaintenance.
                                        intent.putExtra("vehicleIndex", definition.vehicleIndex);
                                        intent.putExtra("maintenanceID", (int) definition.resettingMaintenanceID);
                                        intent.putExtra("title", "Resets At");
                                        intent.putExtra("help", help);
                                        VehicleEventDetailsActivity.this.startActivityForResult(intent, 4);
                                        break;
                                    }
                                    default: break;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }

                    case 3: {
                        switch(indexPath.getRow()){
                            case 0: {
                                final VehicleEvents.VehicleEventType event = VehicleEventDetailsActivity.this.event;
                                // Type 3 edits distance10 directly; setEventDistance writes it and
                                // re-reads the event.
                                VehicleEventDetailsActivity.this.promptDistance(event.distance10, indexPath, "Odometer", "The odometer value shown when the regular service has been performed.", new DistanceCallback() {
                                    @Override
                                    public void onDistance(long distance10) {
                                        VehicleEventDetailsActivity.this.setEventDistance(distance10);
                                    }
                                });
                                break;
                            }
                            case 1: {
                                final VehicleEvents.VehicleEventMaintenanceEventType event = (VehicleEvents.VehicleEventMaintenanceEventType)VehicleEventDetailsActivity.this.event;
                                // The picked date returns as request code 5 to setEventDate, which
                                // writes secondsEvent for types 3 and 4.
                                VehicleEventDetailsActivity.this.promptDate(event.secondsEvent, indexPath, "Service", "Date the regular service has been performed.");
                                break;
                            }
                            case 2: {
                                VehicleEventDetailsActivity.this.promptNote(indexPath);
                                break;
                            }
                            default: break;
                        }
                        break;
                    }
                    case 4: {
                        switch(indexPath.getRow()) {

                            case 0: {
                                final VehicleEvents.VehicleEventAdHocEventType  event = (VehicleEvents.VehicleEventAdHocEventType) VehicleEventDetailsActivity.this.event;
                                // Same setup as the service name dialog, but confirmed input goes
                                // through AdHocNameDialog to setAdHocEventName.
                                final AdHocNameDialog dialog = new AdHocNameDialog();
                                dialog.configure("Event Name", event.name, null);
                                dialog.setNumTextLines(1);
                                dialog.setMaxTextLength(31);
                                dialog.show(VehicleEventDetailsActivity.this.getFragmentManager(), "TextEditName");
                                break;
                            }

                            case 1: {
                                final Intent intent = new Intent(VehicleEventDetailsActivity.this, VehicleEventClassSelectionActivity.class);
                                intent.putExtra("selectedIndex", VehicleEventDetailsActivity.this.event.eventClass);
                                VehicleEventDetailsActivity.this.startActivityForResult(intent, 3);
                                break;
                            }

                            case 2: {
                                final VehicleEvents.VehicleEventType event = VehicleEventDetailsActivity.this.event;
                                // Type 4 uses the same distance10 path as type 3.
                                VehicleEventDetailsActivity.this.promptDistance(event.distance10, indexPath, "Odometer", "The odometer value shown when the event occured.", new DistanceCallback() {
                                    @Override
                                    public void onDistance(long distance10) {
                                        VehicleEventDetailsActivity.this.setEventDistance(distance10);
                                    }
                                });

                                break;
                            }

                            case 3: {
                                final VehicleEvents.VehicleEventAdHocEventType  event = (VehicleEvents.VehicleEventAdHocEventType)VehicleEventDetailsActivity.this.event;
                                VehicleEventDetailsActivity.this.promptDate(event.secondsEvent, indexPath, "Event", "Date the event occured.");
                                break;
                            }

                            case 4: {
                                VehicleEventDetailsActivity.this.promptNote(indexPath);
                                break;
                            }
                            default: break;
                        }
                        break;
                    }
                    default: break;
                }
            }
        };

        final ListView listView = this.findListView();
        // The list view is used without a null check, so the layout has to provide
        // android.R.id.list.
        listView.setAdapter(adapter);

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Each request code maps to one setter: 1 first months, 2 following months, 3 event class,
        // 4 resetting definition, 5 event date, 6 pending distance callback, 7 initial
        // registration date. Only RESULT_OK applies a value; any other result leaves the event
        // unchanged.
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode){
            case 1: {
                if(resultCode == Activity.RESULT_OK) {
                    // The months picker returns a long between 0 and 200, so the short cast keeps
                    // its value.
                    this.setFirstMonthsPeriod((short) data.getLongExtra("value", 0));
                }
                break;
            }

            case 2: {
                if(resultCode == Activity.RESULT_OK) {
                    this.setMonthsPeriod((short) data.getLongExtra("value", 0));
                }
                break;
            }

            case 3: {
                if(resultCode == Activity.RESULT_OK) {
                    this.setEventClass(data.getIntExtra("selectedIndex", 0));
                }
                break;
            }

            case 4: {
                if(resultCode == Activity.RESULT_OK) {
                    // The picker's selectedIndex is cast to short and used as a maintenance ID;
                    // confirmResettingMaintenance decides whether to ask first.
                    this.confirmResettingMaintenance((short) data.getIntExtra("selectedIndex", 0));
                }
                break;
            }

            case 5: {
                if(resultCode == Activity.RESULT_OK) {
                    this.setEventDate(data.getLongExtra("seconds", 0));
                }
                break;
            }

            case 6: {
                if(resultCode == Activity.RESULT_OK) {
                    if(this.distanceCallback != null){
                        // The picked value is converted back with Units.KmMiToDistance before the
                        // callback runs, so setters always receive distance10 values.
                        long distance10 = Units.KmMiToDistance(data.getLongExtra("value", 0));
                        this.distanceCallback.onDistance(distance10);
                    }
                }
                // Cleared for every outcome, a cancel included, so a later code 6 result cannot
                // reach an old callback.
                this.distanceCallback = null;
                break;
            }

            case 7: {
                if(resultCode == Activity.RESULT_OK) {
                    // Request code 7 comes only from promptInitialRegistration and updates the
                    // vehicle's start event rather than the shown event.
                    this.setStartDate(data.getLongExtra("seconds", 0));
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * The view argument is not read, and the menu passes null. deleteEventInteractive runs with
     * the listener; when it reports back, the index is set to 65535 and the activity finishes
     * whether removed is true or false.
     */
    public void deleteEvent(View view){
        this.vehicleEvents.deleteEventInteractive(this.eventIndex, true, new VehicleEvents.DeleteEventListener() {
            @Override
            public void onResult(boolean removed) {
                VehicleEventDetailsActivity.this.eventIndex =  65535;
                VehicleEventDetailsActivity.this.finish();
            }
        });
    }

    /**
     * Acts only on a type 2 definition: its open maintenance event is marked done, with the
     * current time as secondsEvent and overallDistance10 as distance10. Afterwards eventIndex and
     * event switch to that completed event, so the screen then shows a type 3 record, and header
     * and rows are rebuilt for it.
     */
    public void completedEvent(View view){
        if(this.event.type == 2){

            final VehicleEvents.VehicleEventMaintenanceDefinitionType definition = (VehicleEvents.VehicleEventMaintenanceDefinitionType)this.event;

            final int eventIndex = this.vehicleEvents.getOpenMaintenanceEventForID(definition.maintenanceID);
            // 65535 means the definition has no open service, and nothing is changed beyond the
            // log entry.
            if(eventIndex != 65535){
                final VehicleEvents.VehicleEventMaintenanceEventType event = (VehicleEvents.VehicleEventMaintenanceEventType) this.vehicleEvents.getEvent(eventIndex);
                event.done = true;
                // The current seconds pass through TimDesktopLocalTimeToUTC, the same conversion
                // setEventDate applies to picker results.
                event.secondsEvent = PoorMansPalmOS.TimDesktopLocalTimeToUTC(PoorMansPalmOS.TimGetSeconds());
                event.distance10 = this.overallDistance10;
                this.eventIndex = this.vehicleEvents.changeEvent(eventIndex, event);
                this.event = this.vehicleEvents.getEvent(this.eventIndex);
                this.updateHeader();
                this.refreshAdapter();
            } else {
                Log.e("ERROR", "didn't find open event to complete...");
            }
        }
    }

    /**
     * Builds the title in one switch and applies it together with the help text in a second. For
     * type 1, distance10 of 0 selects the initial registration title, otherwise the odometer
     * update title. A done type 3 event takes its definition's name when
     * getMaintenanceDefinitionForID finds one, and otherwise the generic service title.
     */
    private void updateHeader(){

        String title = null;
        switch(this.event.type){

            case 0: {
                title = StringUtils.LOCSTR(R.string.ls_Event);
                break;
            }

            case 1: {
                title = StringUtils.LOCSTR(R.string.ls_Initial_Registration);
                if(this.event.distance10 != 0){
                    title = StringUtils.LOCSTR(R.string.ls_Odometer_Update);
                }
                break;
            }

            case 2: {
                title = StringUtils.LOCSTR(R.string.ls_Regular_Service);
                break;
            }

            case 3: {
                final VehicleEvents.VehicleEventMaintenanceEventType event = (VehicleEvents.VehicleEventMaintenanceEventType)this.event;
                if(event.done) {
                    title = StringUtils.LOCSTR(R.string.ls_Service);
                    final int definitionIndex = this.vehicleEvents.getMaintenanceDefinitionForID(event.maintenanceID);
                    if(definitionIndex != 65535){
                        final VehicleEvents.VehicleEventMaintenanceDefinitionType maintDefinition = (VehicleEvents.VehicleEventMaintenanceDefinitionType)this.vehicleEvents.getEvent(definitionIndex);
                        title = maintDefinition.name;
                    }
                } else {
                    // An open type 3 event gets neither a title nor a help text and is only
                    // logged.
                    Log.e("ERROR", "open event displayed - not supported");
                }
                break;
            }

            case 4: {
                title = StringUtils.LOCSTR(R.string.ls_Event);
                break;
            }
            default: break;
        }

        // The action bar is null when the layout has no toolbar; the title is then dropped, but
        // helpText is still set.
        final ActionBar actionBar = this.getSupportActionBar();
        switch(this.event.type){

            case 0: {
                if(actionBar != null) {
                    actionBar.setTitle(title);
                }
                break;
            }

            case 1: {
                if(actionBar != null) {
                    actionBar.setTitle( title);
                }
                // The help text switches on the same distance10 test as the title: 0 describes the
                // starting point, non-zero describes an odometer update.
                if(this.event.distance10 == 0){
                    this.helpText = StringUtils.LOCSTR(R.string.ls_Define_the_starting_point_of_the_vehicle_s_history___ui_Date__ui__should_be_set_to_the_build_year_or_date_the_vehicle_became_available_from_the_factory__It_is_used_to_calculate_regular_service_dates__Other_than__ui_Date__ui____ui_Odometer__ui__is_the_milage_the_vehicle_has_been_driven_when_you_received_it_and_started_documentation__So_for_used_cars__it_will_be_bigger_than_zero_);
                } else {
                    this.helpText = StringUtils.LOCSTR(R.string.ls_Odometer_updates_allow_progression_of_milage_without_recording_trips__Upcoming_services_for_regular_services_are_added_and_adjusted_accordingly_);
                }
                break;
            }

            case 2: {
                if(actionBar != null) {
                    actionBar.setTitle( title);
                }
                this.helpText = StringUtils.LOCSTR(R.string.ls_A_regular_service_defines_a_repeating_service_event_due_periodically__Periods_can_be_defined_both_using_time_intervals_or_by_distance_driven_);
                break;
            }

            case 3: {
                if(((VehicleEvents.VehicleEventMaintenanceEventType)this.event).done) {
                    if(actionBar != null) {
                        actionBar.setTitle( title);
                    }
                    this.helpText = StringUtils.LOCSTR(R.string.ls_Documentation_for_a_service_completed__Please_adjust__ui_Odometer__ui__and__ui_Date__ui__as_required_);
                }
                break;
            }

            case 4: {
                if(actionBar != null) {
                    actionBar.setTitle( title);
                }
                this.helpText = StringUtils.LOCSTR(R.string.ls_Arbitrary_event_to_complete_documentation_of_a_vehicle_s_history_);
                break;
            }

            default: break;
        }

        // Makes the framework call onPrepareOptionsMenu again, so the delete item follows any
        // change of type, distance10 or done.
        this.invalidateOptionsMenu();
    }

    /**
     * Picks a footer layout for a type 2 event: a closed definition gets the start-services
     * footer, a definition with an open maintenance event gets the end-of-services footer, and
     * other cases get none. Events of any other type leave footerView null.
     */
    private void updateFooter(){
        final int footerId;
        if(this.event.type == 2){
            final VehicleEvents.VehicleEventMaintenanceDefinitionType definition = (VehicleEvents.VehicleEventMaintenanceDefinitionType)this.event;
            if(definition.closed){
                footerId = R.layout.sectionfooter_vehicleeventstartservices;
            } else {
                final int eventIndex = this.vehicleEvents.getOpenMaintenanceEventForID(definition.maintenanceID);
                if(eventIndex != 65535){
                    footerId = R.layout.sectionfooter_vehicleeventendofservices;
                } else {
                    footerId = 0;
                }
            }
        } else {
            footerId = 0;
        }

        if(footerId == 0){
            this.footerView = null;
        } else {
            this.footerView = LayoutInflater.from(this).inflate(footerId, null);
        }
    }

    /**
     * Flips closed on the shown definition and stores it; the cast requires a type 2 event. The
     * footer is rebuilt before the refresh, so getSectionFooterView returns the layout for the new
     * state and the status row reads the new flag. The view argument is not read.
     */
    public void toggleClosed(final View view){
        final VehicleEvents.VehicleEventMaintenanceDefinitionType definition = (VehicleEvents.VehicleEventMaintenanceDefinitionType)this.event;
        definition.closed = ! definition.closed;
        this.eventIndex = this.vehicleEvents.changeEvent(this.eventIndex, this.event);
        this.updateFooter();
        this.refreshAdapter();
    }

    /**
     * Stores the class picker's choice; event is not re-read after changeEvent, so the held object
     * stays the one that was written.
     */
    private void setEventClass(final int eventClass){
        this.event.eventClass = eventClass;
        this.eventIndex = this.vehicleEvents.changeEvent(this.eventIndex, this.event);
    }


    /**
     * The cast requires a type 4 event; called only from AdHocNameDialog, which refreshes the rows
     * afterwards.
     */
    private void setAdHocEventName(final String name){
        final VehicleEvents.VehicleEventAdHocEventType  event = (VehicleEvents.VehicleEventAdHocEventType)this.event;
        event.name = name;
        this.eventIndex = this.vehicleEvents.changeEvent(this.eventIndex, event);
    }

    /**
     * As a static class it holds no reference to an outer activity. On confirm it looks up the
     * current activity and, only when that is a VehicleEventDetailsActivity, writes the name and
     * refreshes; otherwise the input is dropped and logged.
     */
    public static class AdHocNameDialog extends InputDialogFragment {
        @Override
        public void onInputConfirmed(final CharSequence value) {

            final Activity activity = LapTimerApplication.currentActivity();
            final VehicleEventDetailsActivity vehicleDetails;
            if((activity != null) && (activity instanceof VehicleEventDetailsActivity)) {
                vehicleDetails = (VehicleEventDetailsActivity)activity;
            } else{
                vehicleDetails = null;
            }

            if(vehicleDetails != null){
                vehicleDetails.setAdHocEventName(value.toString());
                vehicleDetails.refreshAdapter();
            } else {
                Log.e("ERROR", "ChangeAdHocEventNameTextFieldDialog created without activity set!");
            }
        }
    }

    /**
     * The cast requires a type 2 event; called only from MaintenanceNameDialog, which refreshes
     * the rows afterwards.
     */
    private void setMaintenanceName(final String name) {
        final VehicleEvents.VehicleEventMaintenanceDefinitionType definition = (VehicleEvents.VehicleEventMaintenanceDefinitionType)this.event;
        definition.name = name;
        this.eventIndex = this.vehicleEvents.changeEvent(this.eventIndex, this.event);
    }


    /**
     * Same lookup as AdHocNameDialog, but the confirmed text becomes the maintenance definition's
     * name.
     */
    public static class MaintenanceNameDialog extends InputDialogFragment {
        @Override
        public void onInputConfirmed(final CharSequence value) {

            final Activity activity = LapTimerApplication.currentActivity();
            final VehicleEventDetailsActivity vehicleDetails;
            if((activity != null) && (activity instanceof VehicleEventDetailsActivity)) {
                vehicleDetails = (VehicleEventDetailsActivity)activity;
            } else{
                vehicleDetails = null;
            }

            if(vehicleDetails != null){
                vehicleDetails.setMaintenanceName(value.toString());
                vehicleDetails.refreshAdapter();
            } else {
                Log.e("ERROR", "ChangeMaintenanceDefinitionTextFieldDialog created without activity set!");
            }
        }
    }

    /**
     * Writes the confirmed text into event.note and stores the event through changeEvent; the rows
     * then read the note back through getNote with the new eventIndex. Input is dropped and logged
     * when the current activity is not this class.
     */
    public static class NoteDialog extends InputDialogFragment {
        @Override
        public void onInputConfirmed(final CharSequence value) {

            final Activity activity = LapTimerApplication.currentActivity();
            final VehicleEventDetailsActivity vehicleDetails;
            if((activity != null) && (activity instanceof VehicleEventDetailsActivity)) {
                vehicleDetails = (VehicleEventDetailsActivity)activity;
            } else{
                vehicleDetails = null;
            }

            if(vehicleDetails != null){
                vehicleDetails.event.note = value.toString();
                vehicleDetails.eventIndex = vehicleDetails.vehicleEvents.changeEvent(vehicleDetails.eventIndex, vehicleDetails.event);
                vehicleDetails.refreshAdapter();
            } else {
                Log.e("ERROR", "ChangeNoteTextFieldDialog created without activity set!");
            }
        }
    }

    /**
     * Opens the note dialog prefilled with event.note and allowing five lines; no length limit is
     * set. The result is written by NoteDialog, not returned here.
     */
    private void promptNote(final IndexPath indexPath) {
        final NoteDialog dialog = new NoteDialog();
        dialog.configure("Event Note", this.event.note, null);
        dialog.setNumTextLines(5);
        dialog.show(this.getFragmentManager(), "TextEditNote");
    }

    /**
     * Receives a picked distance after onActivityResult has converted it back; each implementation
     * chooses which field it updates.
     */
    interface DistanceCallback {
        void onDistance(long distance10);
    }

    /**
     * Writes a picked distance to the field each type uses. Types 0 and 2 only log, and values
     * above 4 match no case and change nothing. Types 3 and 4 re-read the event after storing it.
     */
    private void setEventDistance(final long distance10){
        switch(this.event.type){
            case 0: { Log.e("ERROR", "UnknownEvent unexpected in changeDistance:");  break; }
            case 1: {
                // For an odometer update, both distance fields are set. A non-zero distance10
                // makes the header, the date row title and the delete option treat the event as an
                // odometer update rather than the initial registration, so the initial
                // registration keeps distance10 at 0 and only its start distance changes. Setting
                // an update back to 0 turns it into the initial registration.
                if(this.event.distance10 != 0){
                    this.event.distance10 = distance10;
                }
                ((VehicleEvents.VehicleEventStartOffsetType)this.event).distanceAtStart10 = distance10;
                // Type 1 stores the event but keeps the held object rather than re-reading it.
                this.eventIndex = this.vehicleEvents.changeEvent(this.eventIndex, this.event);
                break;
            }
            case 2: { Log.e("ERROR", "MaintenanceDefinition unexpected in changeDistance:"); break; }
            // Types 3 and 4 share the plain write to distance10.
            case 3:
            case 4: {
                this.event.distance10 = distance10;
                this.eventIndex = this.vehicleEvents.changeEvent(this.eventIndex, this.event);
                this.event = this.vehicleEvents.getEvent(this.eventIndex);
                break;
            }
        }
    }

    /**
     * Sets the first distance period and keeps the following one paired: the new value is copied
     * into it when the following period is 0 or the new value is 0. Example: following 0 and first
     * set to 10000 gives both 10000; following 8000 and first 5000 keeps 8000; first 0 clears
     * both. Only a type 2 event is changed.
     */
    private void setFirstDistancePeriod(final long firstDistancePeriod10){
        if(this.event.type == 2){
            final VehicleEvents.VehicleEventMaintenanceDefinitionType definition = (VehicleEvents.VehicleEventMaintenanceDefinitionType)this.event;
            definition.firstDistancePeriod10 = firstDistancePeriod10;
            if((definition.distancePeriod10 == 0) || (firstDistancePeriod10 == 0)){
                definition.distancePeriod10 = firstDistancePeriod10;
            }
            this.eventIndex = this.vehicleEvents.changeEvent(this.eventIndex, this.event);
            this.event = this.vehicleEvents.getEvent(this.eventIndex);
        }
    }


    /**
     * Mirror of setFirstDistancePeriod. Example: first 0 and following set to 10000 gives both
     * 10000; first 5000 and following 8000 keeps 5000; following 0 clears both.
     */
    private void setDistancePeriod(final long distancePeriod10){
        if(this.event.type == 2){
            final VehicleEvents.VehicleEventMaintenanceDefinitionType definition = (VehicleEvents.VehicleEventMaintenanceDefinitionType)this.event;
            definition.distancePeriod10 = distancePeriod10;
            if((definition.firstDistancePeriod10 == 0) || (distancePeriod10 == 0)){
                definition.firstDistancePeriod10 = distancePeriod10;
            }
            this.eventIndex = this.vehicleEvents.changeEvent(this.eventIndex, this.event);
            this.event = this.vehicleEvents.getEvent(this.eventIndex);
        }
    }

    /**
     * Shows the stored distance converted with Units.DistanceToKmMi and rounded to a whole number.
     * The bounds are 0 and the conversion of 0xFFFFFFFF, the largest value 32 unsigned bits hold.
     * The callback is stored before the picker starts so onActivityResult can run it; a second
     * prompt before the first returns replaces it. indexPath is not read.
     */
    private void promptDistance(final long distance10, final IndexPath indexPath, final String title, final String help, final DistanceCallback callback){
        final Intent intent = new Intent(this, LongValueEditActivity.class);
        intent.putExtra("value", Math.round(Units.DistanceToKmMi(distance10)));
        intent.putExtra("fraction",1);
        intent.putExtra("title", title);
        intent.putExtra("valueTitle", "Distance");
        intent.putExtra("minValue", 0L);
        intent.putExtra("maxValue", (long)Units.DistanceToKmMi(0xFFFFFFFFL));
        intent.putExtra("help", help);
        this.distanceCallback = callback;
        this.startActivityForResult(intent, 6);
    }

	/**
	 * Picker seconds are converted with TimDesktopLocalTimeToUTC before being stored. Type 1
	 * writes secondsAtStart, types 3 and 4 write secondsEvent, types 0 and 2 only log. The held
	 * event is not re-read after changeEvent.
	 */
	public void setEventDate(final long DateSeconds){
		long seconds = PoorMansPalmOS.TimDesktopLocalTimeToUTC(DateSeconds);
		switch(this.event.type){
			case 0: { Log.e("ERROR", "UnknownEvent unexpected in changedDate:");  break; }
			case 1: { 
				((VehicleEvents.VehicleEventStartOffsetType)this.event).secondsAtStart = seconds;
				this.eventIndex = this.vehicleEvents.changeEvent(this.eventIndex, this.event);
				break; 
			}
			case 2: { Log.e("ERROR", "MaintenanceDefinition unexpected in changedDate:"); break; }
			case 3: { 
				((VehicleEvents.VehicleEventMaintenanceEventType)this.event).secondsEvent = seconds;
				this.eventIndex = this.vehicleEvents.changeEvent(this.eventIndex, this.event);
				break; 
			}
			case 4: { 
				((VehicleEvents.VehicleEventAdHocEventType)this.event).secondsEvent = seconds; 
				this.eventIndex = this.vehicleEvents.changeEvent(this.eventIndex, this.event);
				break; 			
			}
		}
	}

    /**
     * A stored 0 is replaced by the current time, so an unset date opens at now. The value is
     * converted with TimDesktopUTCToLocalTime for the picker, converted back in setEventDate, and
     * returns under request code 5. indexPath is not read.
     */
    private void promptDate(final long DateSeconds, final IndexPath indexPath, String title, String text){
        final long seconds = DateSeconds == 0 ? PoorMansPalmOS.TimDesktopLocalTimeToUTC(PoorMansPalmOS.TimGetSeconds()) : DateSeconds;
        final Intent intent = new Intent(this, DateEditActivity.class);
        intent.putExtra("seconds", PoorMansPalmOS.TimDesktopUTCToLocalTime(seconds));
        intent.putExtra("title", title);
        intent.putExtra("help", text);
        this.startActivityForResult(intent, 5);
    }
	
	/**
	 * Writes the picked date to the vehicle's event that getEventForVehicle returns for
	 * vehicleIndex and 0, not to the shown event, and only when that event exists and has type 1.
	 * The seconds are converted with TimDesktopLocalTimeToUTC first.
	 */
	private void setStartDate(final long DateSeconds) {
		long seconds = PoorMansPalmOS.TimDesktopLocalTimeToUTC(DateSeconds);
		int startEventIndex = this.vehicleEvents.getEventForVehicle(this.event.vehicleIndex, 0);
		if (startEventIndex !=  (65535)) {
			final VehicleEvents.VehicleEventType    startEvent = this.vehicleEvents.getEvent(startEventIndex);
			if(startEvent.type == 1){
				((VehicleEvents.VehicleEventStartOffsetType)startEvent).secondsAtStart = seconds;
				startEventIndex = this.vehicleEvents.changeEvent(startEventIndex, startEvent);
			}
		}
	}
	
	/**
	 * Looks up the same event as setStartDate. Only when it exists and has type 1 does it show
	 * dialog 9954 and open the date picker on that event's secondsAtStart, under request code 7.
	 */
	private void promptInitialRegistration(){
        int startEventIndex = this.vehicleEvents.getEventForVehicle(this.event.vehicleIndex, 0);
        if (startEventIndex != 65535) {
            final VehicleEvents.VehicleEventType startEvent = this.vehicleEvents.getEvent(startEventIndex);
            if(startEvent.type == 1) {
                Dialog.show(9954);
                final Intent intent = new Intent(this, DateEditActivity.class);
                intent.putExtra("seconds", PoorMansPalmOS.TimDesktopUTCToLocalTime(((VehicleEvents.VehicleEventStartOffsetType) startEvent).secondsAtStart));
                intent.putExtra("title", "Initial Registration");
                intent.putExtra("help", "Build year or date the vehicle became available from the factory.");
                this.startActivityForResult(intent, 7);
            }
        }
    }

    /**
     * The months version of the distance pairing rule. Example: following 0 and first 12 gives
     * both 12; following 24 and first 12 keeps 24; first 0 clears both. hasStartOffsetEvent is
     * evaluated before changeEvent, and when it returns false, promptInitialRegistration is called
     * after the change is stored.
     */
    private void setFirstMonthsPeriod(final short firstMonthsPeriod){
        final VehicleEvents.VehicleEventMaintenanceDefinitionType definition = (VehicleEvents.VehicleEventMaintenanceDefinitionType)this.event;
        definition.firstMonthsPeriod = firstMonthsPeriod;
        if((definition.monthsPeriod == 0) || (firstMonthsPeriod == 0)){
            definition.monthsPeriod = firstMonthsPeriod;
        }
        boolean hadInitialRegistration = this.hasStartOffsetEvent();
        this.eventIndex = this.vehicleEvents.changeEvent(this.eventIndex, this.event);
        this.event = this.vehicleEvents.getEvent(this.eventIndex);
        if(!hadInitialRegistration){
            this.promptInitialRegistration();
        }
    }
	
	/**
	 * True only when the event that getEventForVehicle returns for this vehicle and 0 has type 1.
	 */
	private boolean hasStartOffsetEvent() {
		int startEventIndex = this.vehicleEvents.getEventForVehicle(this.event.vehicleIndex, 0);
		VehicleEvents.VehicleEventType    startEvent = this.vehicleEvents.getEvent(startEventIndex);
		return startEvent.type == 1;
	}
	
	/**
	 * Mirror of setFirstMonthsPeriod. Example: first 0 and following 12 gives both 12; following 0
	 * clears both. The same start-event check runs before changeEvent and, when it is false, leads
	 * to promptInitialRegistration.
	 */
	private void setMonthsPeriod(final short monthsPeriod) {
		final VehicleEvents.VehicleEventMaintenanceDefinitionType definition = (VehicleEvents.VehicleEventMaintenanceDefinitionType)this.event;
		definition.monthsPeriod = monthsPeriod;
		if ((definition.firstMonthsPeriod == 0) || (monthsPeriod == 0)) {
			definition.firstMonthsPeriod = monthsPeriod;
		}
		boolean hadInitialRegistration = this.hasStartOffsetEvent();
		this.eventIndex = this.vehicleEvents.changeEvent(this.eventIndex, this.event);
		this.event = this.vehicleEvents.getEvent(this.eventIndex);
		if(!hadInitialRegistration){
		    this.promptInitialRegistration();
        }
	}

    /**
     * Stores the resetting ID and refreshes the rows, so Resets At shows the new name. Called
     * either directly or after the confirmation dialog.
     */
    private void setResettingMaintenanceID(final short resettingMaintenanceID){
        final VehicleEvents.VehicleEventMaintenanceDefinitionType definition = (VehicleEvents.VehicleEventMaintenanceDefinitionType)this.event;
        definition.resettingMaintenanceID = resettingMaintenanceID;
        this.eventIndex = this.vehicleEvents.changeEvent(this.eventIndex, this.event);
        this.refreshAdapter();
    }

    /**
     * An ID of 0 or the definition's own maintenanceID is applied at once. Any other ID is applied
     * only when dialog 9953 answers 1, and other answers keep the old value. Example: own ID 5 and
     * pick 5 sets it directly; pick 7 asks first.
     */
    private void confirmResettingMaintenance(final short maintenanceId){
        if(maintenanceId == 0 || maintenanceId == ((VehicleEvents.VehicleEventMaintenanceDefinitionType)this.event).maintenanceID) {
            this.setResettingMaintenanceID(maintenanceId);
        } else {
            Dialog.show(9953, new Dialog.DialogResultListener() {
                @Override
                public void onSelection(int answer) {
                    if (answer == 1) {
                        VehicleEventDetailsActivity.this.setResettingMaintenanceID(maintenanceId);
                    }
                }
            });
        }
    }

}
