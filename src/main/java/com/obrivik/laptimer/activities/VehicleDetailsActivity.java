/*
 * Shows one vehicle's record as a sectioned, collapsible list and lets the user edit it, with
 * every read and write going through Globals.getVehicles(). vehicleIndex comes from the launching
 * intent and selects the record. getSectionIds chooses which sections exist from build flags, the
 * type's classes and the OBD sensor. An anonymous TableView built in onCreate turns each visible
 * row into a logical row through the adjustRow helpers, then draws, selects or deletes it. Tapping
 * a row starts a picker under its own request code; onActivityResult converts the returned
 * local-unit value into stored units, writes it with changeVehicle, usually re-checks
 * certification and redraws the list.
 */
package com.obrivik.laptimer.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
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
import com.obrivik.gpslibrary.model.ClientServer;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.model.OBDFixType;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.gpslibrary.model.VehicleEvents;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.model.WheelType;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_boolean;
import com.obrivik.gpslibrary.utility.Set256Type;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.picker.BicycleWheelEditActivity;
import com.obrivik.laptimer.activities.picker.KartWheelEditActivity;
import com.obrivik.laptimer.activities.picker.LongValueEditActivity;
import com.obrivik.laptimer.activities.picker.WheelEditActivity;
import com.obrivik.laptimer.activities.selection.EngineTypeSelectionActivity;
import com.obrivik.laptimer.activities.selection.IntakeTypeSelectionActivity;
import com.obrivik.laptimer.activities.selection.VehicleTypeSelectionActivity;
import com.obrivik.laptimer.activities.selection.WheelDriveSelectionActivity;
import com.obrivik.laptimer.views.cells.LabeledCell;
import com.obrivik.laptimer.views.cells.LabeledImageCell;
import com.obrivik.laptimer.views.cells.LabeledValueCell;
import com.obrivik.laptimer.views.cells.TripHistoryCell;
import com.obrivik.tripmaster.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

import unnamed.ButtonLabel;
import unnamed.IndexPath;
import unnamed.InputDialogFragment;
import unnamed.LapTimerMediaManager;
import unnamed.TableView;
import unnamed.ThemeHelper;

/**
 * Listens for GPS notifications only between onResume and onPause, both using the mask
 * 68719476736L (2^36). That bit is also posted after a new vehicle image is saved, and onEvent
 * answers it by dropping the cached drawable. The static helpers near the end
 * (describeMaintenanceEvent, describeMaintenanceRepeat, getCategoryIcon, getCategoryName) need no
 * instance.
 */
public class VehicleDetailsActivity extends BackgroundLayerActivity implements GPSNotificationCenter.GPSNotificationListener {
    /**
     * Static, so it is shared by every instance in the process. Once updateCertificationPrompt has
     * shown the certification dialog, no later instance shows it again until the process restarts.
     * Only updateCertificationPrompt reads or sets it.
     */
    private static boolean certificationPrompted;

    /**
     * Index of the shown vehicle in Globals.getVehicles(). restoreState sets it from the intent
     * extra, duplicateVehicle replaces it with the copy's index, and deleteVehicle sets it to 0
     * before finishing. Every adapter callback reads it at call time, so after it changes a list
     * refresh is enough to show the other vehicle.
     */
    protected int vehicleIndex;
    /**
     * Class mask handed unchanged to the type-selection and description screens; it is 4 when the
     * launching intent carries no value.
     */
    protected int vehicleClasses;
    /**
     * Gear whose ratio is being edited. editGearRatio stores it before the picker starts, and
     * onActivityResult reads it when the picker returns. If it equals the current gear count, a
     * new gear is appended first.
     */
    public int gearIndex;

    /**
     * obdChecked and obdMatchesVehicle cache the result of isObdMatchingVehicle. Nothing in this
     * class resets the flag, so the first answer holds for the lifetime of this activity instance,
     * even if the sensor connects or disconnects later.
     */
    private boolean obdChecked = false;
    private boolean obdMatchesVehicle;
    /**
     * Drawable for the Image row, loaded on first draw. onEvent and the Image row delete set it
     * back to null so the next draw loads it again.
     */
    private Drawable vehicleImage;

    /**
     * Reused list of section IDs. Its order is the on-screen order, so table section position i
     * maps to the ID at index i.
     */
    private Vector sectionIds;

    /**
     * onPrepareOptionsMenu writes this value and updateCertificationPrompt compares its own fresh
     * result against it. A mismatch is what triggers a menu rebuild.
     */
    private boolean certifiable = false; // force options menu invalidation in prepare if it changes

    /**
     * Rebuilds the list on every call, so each adapter callback gets sections that match the
     * vehicle's current type and settings. The shared Vector is cleared on the next call, so
     * callers must not keep it across calls.
     */
    private Vector getSectionIds() {
        if ( sectionIds == null ) {
            sectionIds = new Vector<Integer>(10);
        }
        sectionIds.removeAllElements();
        int			vehicleType;
        boolean		showTrips;
        boolean		showPowertrain;
        boolean		showTransmission;
        boolean		showChassis;
        boolean		showTow;
        boolean		showOBD;

        // An index of 65535 gives an empty list, so the table shows no sections at all.
        if ( vehicleIndex == 65535 ) {
            return sectionIds;
        }

        // Without Defines.supportsAds only General is listed. With it, the order is General, the
        // two history sections, Powertrain, Chassis, Transmission, Body, Tow and OBD, and each
        // optional one is gated by a flag computed just below.
        if ( Defines.supportsAds ) {
            vehicleType = Globals.getVehicles().getVehiclesType((short)vehicleIndex);
            showTrips = Defines.supportsDeepLinks;
            // An engine enables Powertrain and a power transmission enables Transmission. Class 16
            // enables Chassis, and class 32 or class 8 makes the vehicle eligible for Tow.
            showPowertrain = Vehicles.hasEngine(vehicleType);
            showTransmission = Vehicles.hasPowerTransmission(vehicleType);
            showChassis = Vehicles.vehicleTypeInClasses(vehicleType, 16);
            showTow = Vehicles.vehicleTypeInClasses(vehicleType, 32) || Vehicles.vehicleTypeInClasses(vehicleType, 8);
            // The && skips the sensor check entirely for vehicles without an engine, so
            // isObdMatchingVehicle runs and caches only for vehicles that have one.
            showOBD = showPowertrain && isObdMatchingVehicle();

            sectionIds.add(Integer.valueOf(SectionGeneral));

            if ( showTrips ) {
                sectionIds.add(Integer.valueOf(SectionRegularServices));
                sectionIds.add(Integer.valueOf(SectionGarage));
            }
            if ( showPowertrain ) {
                sectionIds.add(Integer.valueOf(SectionPowertrain));
            }
            if ( showChassis ) {
                sectionIds.add(Integer.valueOf(SectionChassis));
            }
            if ( showTransmission ) {
                sectionIds.add(Integer.valueOf(SectionTransmission));
            }
            sectionIds.add(Integer.valueOf(SectionBody));

            // Tow also needs bit 8 of Defines.licenseTier. For example, a tier value of 12 (8 + 4)
            // passes and a value of 4 does not.
            if ( ( Defines.licenseTier & 8 ) != 0 && showTow ) {
                sectionIds.add(Integer.valueOf(SectionTow));
            }
            if ( showOBD ) {
                sectionIds.add(Integer.valueOf(SectionOBD));
            }
        }
        else {
            sectionIds.add(Integer.valueOf(SectionGeneral));
        }

        return sectionIds;
    }

    private int getSectionCount() {
        return getSectionIds().size();
    }

    /**
     * Turns a section position into its ID. A position past the end returns 0, which is
     * SectionGeneral's ID, so an out-of-range section is handled like General.
     */
    private int getSectionId(int index) {
        Vector sectionIds = getSectionIds();
        if ( index < sectionIds.size() ){
            return (Integer)sectionIds.get(index);
        }
        return 0;
    }

    // Adjust an index path based on a missing row.
    //
    private int adjustRowIndex(int row) {
        // General's logical rows are Type 0, Description 1, VIN 2, Image 3 and Note 4. When
        // isPredefinedVehicle is false the Image row is not counted, so visible row 3 and later
        // move up by one: visible 3 becomes Note (4). A missing Note needs no mapping because it
        // is last and getBaseRowCount simply drops it.
        if ( row >= 3 ) {
            if ( !isPredefinedVehicle() ) {
                return ( row + 1 );
            }
        }
        return ( row );
    }

    /**
     * Turns a visible Powertrain row into the logical numbering shared by getRowView,
     * onRowSelected, onRowDeleted and getRowActions (0 Type up to 10 Tank). For Vehicles.kindThree
     * getBaseRowCount gives 6 rows and every row from 1 on moves up one, so visible rows 0 to 5
     * become logical 0, 2, 3, 4, 5 and 6, and Intake is not shown. Other engine types keep the row
     * unchanged.
     */
    private int adjustRowForEngineType(int row, int engineType) {
        if ( engineType == Vehicles.kindThree ) {
            if ( row >= 1 ) {
                row++;
            }
            else if ( row >= 7 ) {
                row += 4;
            }
        }
        return ( row );
    }

    /**
     * Turns a visible Transmission row into its logical row: 0 to 3 are wheels and circumferences,
     * 4 Drive, 5 Powerloss, 6 Top Speed, 7 Chart, 8 Drive Ratio, 9 Num Gears, and 10 on are gear
     * ratios. For class 16 getBaseRowCount drops four rows, so visible 4 becomes 7, visible 5
     * becomes 9 (5 + 3 = 8, then one more) and visible 6 becomes 10, the first gear. The two
     * checks must run in this order so a value shifted to 8 moves again.
     */
    private int adjustRowForVehicleClass(int row, int vehicleType) {
        if ( Vehicles.vehicleTypeInClasses(vehicleType, 16) ) {
            if ( row >= 4 ) {
                row += 3;
            }
            if ( row >= 8 ) {
                row++;
            }
        }
        return ( row );
    }

    // ---------------------------------------------------------------------------------------------------------
    //
    // Actions
    //
    // ---------------------------------------------------------------------------------------------------------

    // Shows the vehicle export screen.
    //
    public void exportVehicle( final View view ) {
        // The export screen learns which vehicle to export only through the vehicleIndex extra.
        Intent exportVehicleIntent = new Intent(this, ExportVehicleActivity.class);
        exportVehicleIntent.putExtra("vehicleIndex", vehicleIndex);
        startActivity(exportVehicleIntent);
    }

    /**
     * Invalidating the menu makes Android call onPrepareOptionsMenu again, which recomputes the
     * visibility of every item from the current vehicle state.
     */
    private void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }

    // Resets the vehicle's details to the values of its vehicle type.
    //
    public void resetVehicle(View view) {
        // The vehicle's own type is passed back to changeVehiclesType; that call is what applies
        // the type's values again. Only the list is redrawn afterwards, not the menu.
        Vehicles.VehicleType vehicleData = Globals.getVehicles().getVehicle(vehicleIndex);
        Globals.getVehicles().changeVehiclesType((short)vehicleIndex, vehicleData.type );
        refreshAdapter();
    }

    // Asks for confirmation, then deletes the vehicle and closes the screen.
    //
    public void deleteVehicle( final View view ) {
        // Dialog 1100 names the vehicle, and only button 0 deletes it. vehicleIndex is set to 0
        // before finish(), so any callback that still runs reads vehicle 0 and not the deleted
        // index.
        Dialog.show(1100, Globals.getVehicles().getVehicleName((short)vehicleIndex),
                new Dialog.DialogResultListener(){
                    @Override
                    public void onSelection(int buttonIndex) {
                        if (buttonIndex == 0){
                            Globals.getVehicles().deleteVehicle((short) vehicleIndex);
                            vehicleIndex = 0;
                            finish();
                        }
                    }
                });
    }

    /**
     * Also reached from button 2 of the prompt in updateCertificationPrompt, where view is null.
     * The certification screen gets only the vehicle index.
     */
    public void certify( final View view ) {
        // Present Certification Controller
        Intent certifyVehicleIntent = new Intent(this, VehicleCertificationActivity.class);
        certifyVehicleIntent.putExtra("vehicleIndex", vehicleIndex);
        startActivity(certifyVehicleIntent);
    }

    // Duplicates the vehicle and continues with the copy.
    //
    public void duplicateVehicle( final View view ) {
        // The copy's index replaces vehicleIndex, so from here on the screen shows and edits the
        // copy. A return value of 65535 closes the screen instead. The menu is not refreshed on
        // this path, only the list.
        vehicleIndex = Globals.getVehicles().duplicateVehicle((short)vehicleIndex);
        if ( vehicleIndex == 65535 ) {
            finish();
        }
        else {
            refreshAdapter();
            Dialog.show(9250, Globals.getVehicles().getVehicleName((short)vehicleIndex));
        }
    }

    // Makes the shown vehicle the current vehicle.
    //
    public void setCurrentVehicle( final View view ) {
        // Refreshing the menu hides the Current item, which is visible only while this vehicle is
        // not the current one. Refreshing the adapter redraws the header, which can mention that
        // the vehicle is current.
        Globals.getVehicles().setCurrentVehicle(vehicleIndex);
        refreshOptionsMenu();
        refreshAdapter();
        Dialog.show(9130, Globals.getVehicles().getVehicleName((short)vehicleIndex));
    }

    /**
     * Reports whether LapTimerMediaManager has an image for this vehicle. The answer decides
     * whether General shows the Image row, both in adjustRowIndex and in getBaseRowCount, so the
     * two must keep using this same check.
     */
    public boolean isPredefinedVehicle() {
        return LapTimerMediaManager.hasVehicleImage(vehicleIndex);
    }

    /**
     * A null or zero-length note counts as no note. In that case the Note row is dropped from
     * General and the add-note menu item is shown.
     */
    private boolean hasNote() {
        String note = Globals.getVehicles().getVehicleNote(vehicleIndex);
        return ( note != null && note.length() > 0 );
    }

    /**
     * Appends a space and the make that Vehicles.vehicleMakeFromVIN derives, or gives the VIN
     * alone when no make is found. It returns null when there is no VIN, which is why getRowView
     * calls hasVin before using it.
     */
    private String getVinDisplay() {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        if ( vehicle.vin != null && vehicle.vin.length() > 0 ) {
            String vin = vehicle.vin;
            String make = Vehicles.vehicleMakeFromVIN(vehicle.vin);
            if ( make != null ) {
                vin = vin + " " + make;
            }
            return ( vin );
        }
        return ( null );
    }

    private boolean hasVin() {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        if ( vehicle.vin != null && vehicle.vin.length() > 0 ) {
            return ( true );
        }
        return ( false );
    }

    /**
     * Decides once, then caches. A sensor without OBD support gives false, and
     * Defines.cachedSnapshotModel() gives true. Otherwise the sensor's VIN must equal the stored
     * VIN exactly: a stored null VIN gives false, and a sensor that reports no VIN counts as a
     * match. The OBD section and the PIDs row depend on this answer.
     */
    private boolean isObdMatchingVehicle() {
        if ( !obdChecked ) {
            obdChecked = true;

            Sensors sensors = Globals.getFixes().getSensors();
            if ( sensors.sensorsSupportOBD() ) {
                if ( Defines.cachedSnapshotModel() ) {
                    obdMatchesVehicle = true;
                } else {
                    Vehicles.VehicleType vehicleData = Globals.getVehicles().getVehicle(vehicleIndex);
                    String vin = sensors.getVIN();
                    if (vin != null) {
                        if (vehicleData.vin != null) {
                            obdMatchesVehicle = vin.equals(vehicleData.vin);
                        } else {
                            obdMatchesVehicle = false;
                        }
                    } else {
                        // No VIN from the sensor to compare with, treat as match.
                        obdMatchesVehicle = true;
                    }
                }
            }
            else {
                obdMatchesVehicle = false;
            }
        }
        return ( obdMatchesVehicle );
    }

    /**
     * The PIDs list is shown only for a matching sensor. Both a non-matching sensor and a null
     * list from a matching sensor show "-".
     */
    private String getPidsDescription() {
        if ( isObdMatchingVehicle() ) {
            String pids = Globals.getFixes().getSensors().getPIDsAvailable();
            if ( pids == null ) {
                pids = "-";
            }
            return ( pids );
        }
        else {
            return ( "-" );
        }
    }

    /**
     * The standard and bus-type texts are read without the match check used for PIDs; a null
     * description falls back to "-".
     */
    private String getObdSupportedText() {
        String text = Globals.getFixes().getSensors().getOBDSupportedDescription();
        if ( text == null ) {
            text = "-";
        }
        return ( text );
    }

    /**
     * Same null-to-"-" fallback as the standard text, so the Bus Type row never receives a null
     * value.
     */
    private String getBusTypeText() {
        String bus = Globals.getFixes().getSensors().getBusTypeDescription();
        if ( bus == null ) {
            bus = "-";
        }
        return ( bus );
    }

    /**
     * Called after note, VIN and image changes. The redraw lets General pick up the changed Note
     * or Image row and the new VIN text.
     */
    private void refreshAfterNoteChange(boolean delayed) {
        refreshAdapter();
    }

    // ---------------------------------------------------------------------------------------------------------
    //
    //	Activity handling
    //
    // ---------------------------------------------------------------------------------------------------------

    @Override
    public int getBannerResId() {
        // Returns 0 as the banner resource when Defines.isProductTwentyTwo is set; other builds
        // keep the base class banner.
        if ( Defines.isProductTwentyTwo ) {
            return ( 0 );
        }
        else {
            return ( super.getBannerResId() );
        }
    }

    @Override
    public void onResume() {
        // Runs again after every picker or sub-screen returns. It redraws the list and sets the
        // title to the vehicle number, formatted with Locale.ENGLISH, then refreshes the menu. The
        // listener added here is removed in onPause with the same mask, so it is active only while
        // the screen is in front.
        super.onResume();
        refreshAdapter();
        ActionBar actionbar = getSupportActionBar();
        if ( actionbar != null ) {
            actionbar.setTitle(String.format( Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls_Vehicle___hu), vehicleIndex));
        }
        refreshOptionsMenu();
        GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(68719476736L, this);
    }

    @Override
    public void onEvent(long eventType, Object eventData) {
        // 0x1000000000L is the same single bit as the 68719476736L mask registered in onResume and
        // posted after a picked image is saved. Clearing the cached drawable makes the next
        // getRowView load the image again.
        if ( (eventType & 0x1000000000L) != 0L ) {
            vehicleImage = null;
            refreshAdapter();
        }
    }

    @Override
    public void onPause() {
        // Unregisters with exactly the mask used in onResume, so the registrations stay paired
        // across repeated pause/resume cycles.
        super.onPause();
        GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(68719476736L, this);
    }

    private ListView getListView() {
        // The layout's list uses Android's standard list ID; every table access goes through this
        // lookup.
        return ( (ListView)findViewById(android.R.id.list) );
    }

    private TableView getListAdapter() {
        // Returns the TableView attached in onCreate. If the list view is not found it returns
        // null, and refreshAdapter then does nothing.
        ListView listView = getListView();
        if ( listView != null ) {
            return ( (TableView) listView.getAdapter() );
        }
        else {
            return ( null );
        }
    }

    private void refreshAdapter() {
        // Every data change in this class ends here; notifyDataSetChanged makes the TableView ask
        // its callbacks again.
        TableView adapter = getListAdapter();
        if ( adapter != null ) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu item calls the public method a layout button could also call, passes the
        // item's action view (which may be null), and consumes the event.
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.addevent_button:
                addEvent( item.getActionView() );
                return true;

            case R.id.addmaintenance_button:
                addMaintenance( item.getActionView() );
                return true;

            case R.id.addgear_button:
                addGear( item.getActionView() );
                return true;
            case R.id.adddefaultgearset_button:
                addDefaultGearSet( item.getActionView() );
                return true;
            case R.id.addnote_button:
                // The add-note item is hidden once a note exists, and this check ignores it even
                // if it is tapped then. An existing note is edited only by tapping its row.
                if ( !hasNote() ) {
                    changeNote(item.getActionView());
                }
                return true;
            case R.id.addsnapshot_button:
                addSnapshot( item.getActionView() );
                return true;
            case R.id.certify_button:
                certify( item.getActionView() );
                return true;
            case R.id.current_button:
                setCurrentVehicle( item.getActionView() );
                return true;
            case R.id.duplicate_button:
                duplicateVehicle( item.getActionView() );
                return true;
            case R.id.export_button:
                exportVehicle( item.getActionView() );
                return true;
            case R.id.reset_button:
                resetVehicle(item.getActionView());
                return true;
            case R.id.delete_button:
                deleteVehicle( item.getActionView() );
                return true;

            // The Up button has no case of its own; it falls through to default and the base class
            // handles it.
            case android.R.id.home:

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after every invalidateOptionsMenu call, from refreshOptionsMenu or
        // updateCertificationPrompt, and recomputes visibility from the current data. findItem
        // results are used without null checks, so every ID below must exist in
        // R.menu.activity_vehicledetails.
        boolean returnCode = super.onPrepareOptionsMenu(menu);

        MenuItem actionItem;
        actionItem = menu.findItem(R.id.reset_button);
        actionItem.setVisible(Defines.supportsAds);

        actionItem = menu.findItem(R.id.duplicate_button);
        actionItem.setVisible(Defines.supportsAds);

        actionItem = menu.findItem(R.id.export_button);
        actionItem.setVisible(Defines.supportsAds);

        actionItem = menu.findItem(R.id.current_button);
        actionItem.setVisible(Globals.getVehicles().getCurrentVehicle() != vehicleIndex);

        actionItem = menu.findItem(R.id.addgear_button);
        int numGears = Globals.getVehicles().getVehicleNumGears(vehicleIndex);
        // Add Gear stays visible while 0 to 32 gears exist and is hidden at 33.
        if ( numGears < 33 ) {
            actionItem.setVisible(true);
        } else {
            actionItem.setVisible(false);
        }

        int vehicleType = Globals.getVehicles().getVehiclesType(vehicleIndex);
        actionItem = menu.findItem(R.id.adddefaultgearset_button);
        // The default gear set is offered only for a vehicle with no gears whose type is not in
        // class 16.
        if ( numGears == 0 && !Vehicles.vehicleTypeInClasses(vehicleType, 16) ) {
            actionItem.setVisible(true);
        }
        else {
            actionItem.setVisible(false);
        }

        actionItem = menu.findItem(R.id.addnote_button);
        actionItem.setVisible( !hasNote() );

        actionItem = menu.findItem(R.id.certify_button);
        // Writes the field that updateCertificationPrompt compares against, so the next comparison
        // starts from what the menu now shows.
        certifiable = Globals.getVehicles().verifyAttributesForVehicleCertification(vehicleIndex, null);
        actionItem.setVisible(certifiable);

        actionItem = menu.findItem(R.id.addmaintenance_button);
        MenuItem addEventItem = menu.findItem(R.id.addevent_button);

        // Maintenance and event items follow Defines.supportsDeepLinks, the same flag that adds
        // the two history sections in getSectionIds.
        if ( Defines.supportsDeepLinks) {
            actionItem.setVisible(true);
            addEventItem.setVisible(true);
        }
        else {
            actionItem.setVisible(false);
            addEventItem.setVisible(false);
        }

        return returnCode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All items start from the XML menu; onPrepareOptionsMenu then hides the ones that do not
        // apply.
        getMenuInflater().inflate(R.menu.activity_vehicledetails, menu);
        return true;
    }

    // Update the vehicle index.
    //
    private void setVehicleIndex( int value ) {
        vehicleIndex = value;
    }

    protected void restoreState(Bundle state) {
        // Defaults are vehicle 0 and class mask 4. A null bundle, as when the intent has no
        // extras, keeps them. onCreate passes the launching intent's extras here, not
        // savedInstanceState.
        vehicleIndex = 0;
        vehicleClasses = 4;
        if ( state != null ) {
            vehicleIndex = state.getInt("vehicleIndex", 0);
            vehicleClasses = state.getInt("vehicleClasses", 4);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The vehicle index must be known before the adapter exists, because every adapter
        // callback reads it.
        restoreState(getIntent().getExtras());

        setVehicleIndex(vehicleIndex);
        setContentView(R.layout.activity_vehicledetails);

        // Set up the ActionBar.
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only if the layout contains one; onResume later sets
        // the title through getSupportActionBar and checks for null.
        if ( mToolbar != null ) {
            setSupportActionBar(mToolbar);
        }
        getSupportActionBar();

        // Anonymous TableView whose callbacks belong to this activity. They read vehicleIndex and
        // getSectionIds() again on every call, so a notifyDataSetChanged picks up any change to
        // the vehicle.
        TableView listAdapter = new TableView(this, getListView()){

            // Builds the text above the table from three optional parts: the lap count, with the
            // current-vehicle text before it when this vehicle is current; an overdue-services
            // line; and a hint for class 256 types that fail the gear-calculation check. With
            // Defines.supportsWidgets off, only the hint can appear, and the result is otherwise
            // null.
            @Override
            public String getHeaderTitle() {
                String headerString;
                boolean vehicleIsCurrent;

                // Class 8 types are compared with the current secondary vehicle, and all other
                // types with the current vehicle.
                int vehicleType = Globals.getVehicles().getVehiclesType((short) vehicleIndex);
                if ( Vehicles.vehicleTypeInClasses(vehicleType, 8) ) {
                    vehicleIsCurrent = (Globals.getVehicles().getCurrentSecondaryVehicle() == vehicleIndex);
                }
                else {
                    vehicleIsCurrent = (Globals.getVehicles().getCurrentVehicle() == vehicleIndex);
                }

                if (Defines.supportsWidgets)
                {
                    int numberOfLaps = Globals.getLaps().getNumLapTimesForVehicle((short)vehicleIndex);
                    // Exactly one lap uses the singular resource; every other count, including 0,
                    // uses the plural.
                    if (numberOfLaps == 1 ) {
                        headerString = String.format(StringUtils.getFormattedResource(R.string.ls_Lap___hu), numberOfLaps);
                    } else {
                        headerString = String.format(StringUtils.getFormattedResource(R.string.ls_Laps___hu), numberOfLaps);
                    }

                    if (vehicleIsCurrent)
                    {
                        String headerStringAppendCurrent = StringUtils.LOCSTR(R.string.ls_kVehicleCurrent) + " " + StringUtils.LOCSTR(R.string.ls_Vehicle);
                        headerStringAppendCurrent = headerStringAppendCurrent + ", " + headerString ;
                        headerString = headerStringAppendCurrent ;
                    }
                    if ( Defines.supportsDeepLinks && Globals.getVehicles().hasMaintenanceOverdue(vehicleIndex) )
                    {
                        headerString = headerString + "\n" + StringUtils.LOCSTR(R.string.ls_This_vehicle_has_services_overdue_);
                    }
                }
                else {
                    headerString = null;
                }

                // The hint needs supportsAds, a class 256 type and a failing
                // verifyAttributesForGearCalculation. When a header already exists, it is placed
                // before the hint, followed by a period and a newline.
                if ( Defines.supportsAds && Vehicles.vehicleTypeInClasses(vehicleType, 256)
                        && !Globals.getVehicles().verifyAttributesForGearCalculation(vehicleIndex, null) ) {
                    String supplementaryString = StringUtils.LOCSTR(R.string.ls_For_OBD_functions__fill_in_the_Engine_and_Power_Transmission_sections_to_get_reasonable_gear__shift_flash_and_other_displays__In_case_no_OBD_sensor_is_used__please_complete_the_General_section_only_);
                    if ( headerString != null ) {
                        supplementaryString = headerString + ".\n" + supplementaryString;
                    }
                    headerString = supplementaryString;
                }

                return ( headerString );
            }

            @Override
            public int getSectionCount() {
                // Delegates to the activity, so the section count always equals the size of a
                // freshly built section list.
                return VehicleDetailsActivity.this.getSectionCount();
            }

            @Override
            public String getSectionTitle(int section) {
                // Titles are chosen by section ID, not by position. An ID without a case returns
                // null.
                int sectionId = VehicleDetailsActivity.this.getSectionId(section);
                switch (sectionId){
                    case SectionGeneral:
                        return StringUtils.LOCSTR(R.string.ls_General);
                    case SectionRegularServices:
                        return StringUtils.LOCSTR(R.string.ls_Regular_Services);
                    case SectionGarage:
                        return StringUtils.LOCSTR(R.string.ls_Timeline);
                    case SectionPowertrain:
                        return StringUtils.LOCSTR(R.string.ls_Engine);
                    case SectionChassis:
                        return StringUtils.LOCSTR(R.string.ls_Smart_Bike);
                    case SectionTransmission:
                        return StringUtils.LOCSTR(R.string.ls_Power_Transmission);
                    case SectionBody:
                        return StringUtils.LOCSTR(R.string.ls_Body);
                    case SectionDrivetrain:
                        return StringUtils.LOCSTR(R.string.ls_Drivetrain);
                    case SectionTow:
                        return StringUtils.LOCSTR(R.string.ls_Towing);
                    case SectionOBD:
                        return StringUtils.LOCSTR(R.string.ls_OBD);
                }
                return null;
            }

            // Builds each cell. The section position becomes an ID, and in General, Powertrain and
            // Transmission the row becomes a logical row through the matching adjust helper before
            // the switch. Missing values show LabeledValueCell.pleaseSetText or automaticText in
            // placeholder style. Row kinds that no case matches return null.
            @Override
            public View getRowView(IndexPath indexPath, View convertView) {
                View resultView = null;
                int rowActions = getRowActions(indexPath);
                // A row is highlighted when getRowActions sets bit 2, the action bit.
                boolean highlighted = ( (rowActions & 2) == 2 );

                String stringLabel = null;
                // "-" is the value when a case never assigns one, for example Full Weight with
                // only one of its two weights set.
                String stringProposedValue = "-";
                int resourceIcon = 0;
                boolean placeholderValue = false;

                // The record is fetched once per cell, and every case below reads from it.
                final Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
                int sectionId = VehicleDetailsActivity.this.getSectionId(indexPath.getSection());
                switch ( sectionId ) {
                    case SectionGeneral:
                    {
                        int rowIndex = adjustRowIndex( indexPath.getRow() );
                        switch ( rowIndex ) {
                            case 0:// Type
                                stringLabel = "Type";
                                stringProposedValue = StringUtils.LOCSTR(Vehicles.vehicleTypeName(vehicle.type));
                                // ThemeHelper.vehicleIcons is indexed by vehicle.type, so it needs
                                // an entry for every type value.
                                resourceIcon = ThemeHelper.vehicleIcons[vehicle.type];
                                resultView = LabeledCell.create(convertView, VehicleDetailsActivity.this, stringLabel, stringProposedValue, LabeledCell.CellKind.LabeledCellValue, highlighted, resourceIcon, true, 0);
                                ((LabeledValueCell)resultView).setValuePlaceholder(false);
                                break;

                            case 1: // Description
                                stringLabel = "Description";
                                stringProposedValue = vehicle.displayName();
                                // A name that is not individual is treated like a missing one and
                                // shows the please-set placeholder.
                                if ( stringProposedValue == null || !vehicle.hasIndividualName() ) {
                                    stringProposedValue = LabeledValueCell.pleaseSetText;
                                    placeholderValue = true;
                                }
                                resultView = LabeledCell.create(convertView, VehicleDetailsActivity.this, stringLabel, stringProposedValue, LabeledCell.CellKind.LabeledCellValue, highlighted);
                                ((LabeledValueCell)resultView).setValuePlaceholder(placeholderValue);
                                break;

                            case 2: // VIN
                                stringLabel = "VIN";
                                // Without a VIN the row shows automaticText in placeholder style;
                                // with one it shows the getVinDisplay text in normal style.
                                if (hasVin()){
                                    stringProposedValue = getVinDisplay();
                                    resultView = LabeledCell.create(convertView, VehicleDetailsActivity.this, stringLabel, stringProposedValue, LabeledCell.CellKind.LabeledCellValue, highlighted);
                                    ((LabeledValueCell)resultView).setValuePlaceholder(false);
                                }
                                else {
                                    stringProposedValue = LabeledValueCell.automaticText;
                                    resultView = LabeledCell.create(convertView, VehicleDetailsActivity.this, stringLabel, stringProposedValue, LabeledCell.CellKind.LabeledCellValue, highlighted);
                                    ((LabeledValueCell)resultView).setValuePlaceholder(true);
                                }
                                break;

                            case 3: // Image
                                stringLabel = "Image";
                                // The drawable is loaded at size 512 only when nothing is cached;
                                // onEvent and the Image row delete clear the cache.
                                if ( vehicleImage == null ) {
                                    vehicleImage = LapTimerMediaManager.loadVehicleDrawable(vehicleIndex, 512, VehicleDetailsActivity.this);
                                }
                                resultView = LabeledCell.create(convertView, VehicleDetailsActivity.this, stringLabel, vehicleImage, LabeledCell.CellKind.LabeledCellImage, highlighted);
                                ((LabeledImageCell)resultView).requiresBackground = false;
                                break;

                            case 4: // Note
                                stringLabel = "Note";
                                // This row exists only when hasNote is true (see getBaseRowCount),
                                // so the note read here is not empty.
                                stringProposedValue = Globals.getVehicles().getVehicleNote(vehicleIndex);
                                resultView = LabeledCell.create(convertView, VehicleDetailsActivity.this, stringLabel, stringProposedValue, LabeledCell.CellKind.LabeledCellValue, highlighted);
                                ((LabeledValueCell)resultView).setValuePlaceholder(false);
                                break;
                        }
                        break;
                    }

                    case SectionRegularServices:
                    case SectionGarage:
                        if ( Defines.supportsDeepLinks) {
                            // RegularServices reads history list 0 and Garage reads list 1. Both
                            // use getHistoryFilterFlags(), and the same flags are used when
                            // counting, selecting and deleting, so row numbers refer to the same
                            // items everywhere.
                            int historySection = (sectionId == SectionRegularServices) ? 0 : 1;
                            Vehicles.VehicleHistoryType vehicleHistoryItem;
                            Vehicles.VehicleHistoryType vehicleHistoryPreviousItem = null;
                            Vehicles.VehicleHistoryType vehicleHistoryNextItem = null;

                            vehicleHistoryItem = Globals.getVehicles().getVehicleHistoryElement(vehicleIndex, getHistoryFilterFlags(), historySection, indexPath.getRow());
                            int historyType = vehicleHistoryItem.type;
                            // Types 1 and 2 go straight to a TripHistoryCell. Type 3 is the filter
                            // toggle, whose button shows the kVehicleHistoryLapFilter preference.
                            // Type 4 is the odometer row in RegularServices, while in Garage it
                            // falls through to a TripHistoryCell. Any other type is logged and the
                            // cell is null.
                            if ( historyType != 1 && historyType != 2 ) {
                                if ( historyType == 3 ) {
                                    // Lap filter toggle
                                    ButtonLabel.SmallButtonKind smallKind = PoorMansPalmOS.PrefGetAppBooleanPreference("kVehicleHistoryLapFilter") ? ButtonLabel.SmallButtonKind.SmallButtonOn : ButtonLabel.SmallButtonKind.SmallButtonOff;
                                    ButtonLabel buttonLabel = new ButtonLabel(smallKind);
                                    resultView = LabeledCell.create(convertView, VehicleDetailsActivity.this, "Filter", "services only", LabeledCell.CellKind.LabeledCellValue, highlighted);
                                    ((LabeledValueCell)resultView).setValuePlaceholder(false);
                                    ((LabeledValueCell)resultView).setDetailsDisclosureVisible(true);
                                    ((LabeledValueCell)resultView).setDetailsDisclosure(buttonLabel);
                                    break;
                                }
                                if ( historyType != 4 ) {
                                    Log.e("ERROR", "unexpected history item type in switch statement");
                                    return resultView;
                                }
                                if ( sectionId == SectionRegularServices ) {
                                    stringLabel = "Odometer";
                                    stringProposedValue = StringUtils.distanceKmMiString(getOverallDistance(), false);
                                    resultView = LabeledCell.create(convertView, VehicleDetailsActivity.this, stringLabel, stringProposedValue, LabeledCell.CellKind.LabeledCellValue, highlighted);
                                    ((LabeledValueCell)resultView).setValuePlaceholder(true);
                                    break;
                                }
                            }
                            // Only timeline rows are drawn connected to their neighbours.
                            if ( sectionId == SectionGarage ) {
                                // A previous item exists from row 1 on, and a next item only while
                                // row + 1 is below getVehicleHistoryNum. So the first row has no
                                // previous neighbour and the last row has no next neighbour.
                                if (indexPath.getRow() >= 1) {
                                    vehicleHistoryPreviousItem = Globals.getVehicles().getVehicleHistoryElement(vehicleIndex, getHistoryFilterFlags(), historySection, indexPath.getRow() - 1);
                                }
                                if (indexPath.getRow() + 1 < Globals.getVehicles().getVehicleHistoryNum(vehicleIndex, getHistoryFilterFlags(), historySection)) {
                                    vehicleHistoryNextItem = Globals.getVehicles().getVehicleHistoryElement(vehicleIndex, getHistoryFilterFlags(), historySection, indexPath.getRow() + 1);
                                }
                            }
                            resultView = TripHistoryCell.createOrReuse(convertView, VehicleDetailsActivity.this, vehicleHistoryItem, vehicleHistoryPreviousItem, vehicleHistoryNextItem);
                            break;
                        }
                        // Without Defines.supportsDeepLinks both history sections give null cells.
                        return resultView;

                    case SectionPowertrain:
                    {
                        // A case that finds its field unset leaves powertrainValue null, and it
                        // becomes the please-set placeholder below. Shift Flash and Vol.
                        // Efficiency always produce a value.
                        Object powertrainValue = null;
                        int powertrainRowIndex = adjustRowForEngineType( indexPath.getRow(), vehicle.engineType );
                        switch ( powertrainRowIndex ) {
                            case 0: // Type
                                stringLabel = "Type";
                                if ( vehicle.engineType != Vehicles.kindUnset ) {
                                    powertrainValue = Vehicles.engineTypeName(vehicle.engineType);
                                }
                                break;

                            case 1: // Intake
                                stringLabel = "Intake";
                                if ( vehicle.intakeType != Vehicles.kindNone ) {
                                    powertrainValue = Vehicles.intakeTypeName(vehicle.intakeType);
                                }
                                break;

                            case 2: // Max torque
                                stringLabel = "Max Torque";
                                if ( vehicle.maxTorque10 != 0 ) {
                                    // maxTorque10 is in tenths. The converted value is divided by
                                    // 10 and rounded, so a local 3505 shows as 351 (350.5 rounds
                                    // up), followed by TorqueUnitStr().
                                    powertrainValue = String.format(Locale.ENGLISH, "%d %s", (int)Math.round((double) Units.localTorqueFromTorque(vehicle.maxTorque10) / 10.f), Units.TorqueUnitStr());
                                }
                                break;

                            case 3: // RPM @ Max torque
                                stringLabel = "@";
                                if (vehicle._maxTorqueRPM != 0) {
                                    powertrainValue = String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls__hu_rpm), vehicle._maxTorqueRPM);
                                }
                                break;

                            case 4: // Max power
                                stringLabel = "Max Power";
                                if (vehicle._maxPower10 != 0) {
                                    // Same tenths scaling as torque; _maxPower10 is narrowed to
                                    // short before localPowerFromPower.
                                    powertrainValue = String.format(Locale.ENGLISH, "%d %s", (int)Math.round((double) Units.localPowerFromPower((short)vehicle._maxPower10) / 10.f), Units.PowerUnitStr());
                                }
                                break;

                            case 5: // RPM @ Max power
                                stringLabel = "@";
                                if (vehicle._maxPowerRPM != 0) {
                                    powertrainValue = String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls__hu_rpm), vehicle._maxPowerRPM);
                                }
                                break;

                            case 6: // Max RPM
                                stringLabel = "Max RPM";
                                if ( vehicle._maxRPM != 0 ) {
                                    powertrainValue = String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls__hu_rpm), vehicle._maxRPM);
                                }
                                break;

                            case 7: // ShiftFlash
                                stringLabel = "Shift Flash";
                                // Always shown, as a whole percentage: 90 prints "90%".
                                powertrainValue = String.format(Locale.ENGLISH, "%d%%", vehicle.shiftGearThreshold100);
                                break;

                            case 8: // Displacement
                                stringLabel = "Displacement";
                                if ( vehicle.displacement1000 != 0 ) {
                                    powertrainValue = String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls__hu_cc), vehicle.displacement1000);
                                }
                                break;

                            case 9: // Volumetric Efficency
                                stringLabel = "Vol. Efficiency";
                                powertrainValue = String.format(Locale.ENGLISH, "%d%%", vehicle.volumetricEfficiency100());
                                break;

                            case 10: // Tanks
                                stringLabel = "Tank";
                                if ( vehicle.tankVolume10 != 0 ) {
                                    // tankVolume10 is in tenths. %.0f of the converted value
                                    // divided by 10 rounds to a whole number, so 555 gives 55.5
                                    // and prints "56".
                                    powertrainValue = String.format(Locale.ENGLISH, "%.0f %s", ((double)Units.localVolumeFromVolume(vehicle.tankVolume10) / 10.f), StringUtils.LOCSTR(Units.VolumeUnitStr()));
                                }
                                break;
                        }
                        if ( powertrainValue == null ) {
                            powertrainValue = LabeledValueCell.pleaseSetText;
                            placeholderValue = true;
                        }
                        resultView = LabeledCell.create(convertView, VehicleDetailsActivity.this, stringLabel, powertrainValue, LabeledCell.CellKind.LabeledCellValue, highlighted);
                        ((LabeledValueCell)resultView).setValuePlaceholder(placeholderValue);
                        break;
                    }

                    case SectionTransmission:
                    {
                        // The label defaults to "Powerloss" because the powerloss case sets no
                        // label of its own. The value defaults to the please-set text, so a case
                        // that finds nothing leaves a placeholder.
                        Object transmissionValue = LabeledValueCell.pleaseSetText;
                        LabeledCell.CellKind kind = LabeledCell.CellKind.LabeledCellValue;
                        stringLabel = "Powerloss";

                        int transmissionRowIndex = adjustRowForVehicleClass(indexPath.getRow(), Globals.getVehicles().getVehiclesType(vehicleIndex));
                        switch (transmissionRowIndex){
                            case 0: // front wheels
                                stringLabel = "Front Wheel";
                                // The vehicle type's tire designation is passed to wheelString and
                                // selects how the size is written.
                                if (vehicle._frontWheels.isValid()) {
                                    transmissionValue = vehicle._frontWheels.wheelString(Vehicles.vehicleTypeTireDesignation(vehicle.type));
                                }
                                break;

                            case 1: // front circumference
                                stringLabel = "C";
                                transmissionValue = LabeledValueCell.automaticText;
                                if (vehicle._frontWheels.isValid()){
                                    // approximated reports whether the circumference is an
                                    // estimate rather than a set value; an estimate is shown in
                                    // placeholder style.
                                    out_boolean approximated = new out_boolean(false);
                                    int valueInt = vehicle._frontWheels.tireCircumference1000( approximated );
                                    placeholderValue = ( approximated.value );
                                    transmissionValue = StringUtils.sizeString(valueInt);
                                }
                                break;

                            case 2: // rear wheels
                                stringLabel = "Rear Wheel";
                                if (vehicle._rearWheels.isValid()) {
                                    transmissionValue = vehicle._rearWheels.wheelString(Vehicles.vehicleTypeTireDesignation(vehicle.type));
                                }
                                break;

                            case 3: // rear circumference
                                stringLabel = "C";
                                transmissionValue = LabeledValueCell.automaticText;
                                if (vehicle._rearWheels.isValid()){
                                    out_boolean approximated = new out_boolean(false);
                                    int valueInt = vehicle._rearWheels.tireCircumference1000( approximated );
                                    placeholderValue = ( approximated.value );
                                    transmissionValue = StringUtils.sizeString(valueInt);
                                }
                                break;

                            case 4: // drive wheels
                                stringLabel = "Drive";
                                // 1 is rear, 2 front and 3 all-wheel drive. Any other value shows
                                // the please-set text, and the final step below then clears the
                                // unknown-drive icon as well.
                                switch (vehicle.driveWheels) {
                                    case 1:
                                        resourceIcon = R.drawable.listicondrivewheelrear;
                                        transmissionValue = "Rear-wheel";
                                        break;
                                    case 2:
                                        resourceIcon = R.drawable.listicondrivewheelfront;
                                        transmissionValue = "Front-wheel";
                                        break;
                                    case 3:
                                        resourceIcon = R.drawable.listicondrivewheelall;
                                        transmissionValue = "All-wheel";
                                        break;
                                    default:
                                        resourceIcon = R.drawable.listicondrivewheelunknown;
                                        transmissionValue = LabeledValueCell.pleaseSetText;
                                        break;
                                }
                                break;

                            case 5: // powerloss
                                // Only a positive powerloss is shown. When max power is set, the
                                // text also gives power after the loss: a converted power of 1000
                                // (100.0) with 15% gives "15% (100 ‣ 85 …)", because 100 × (1 −
                                // 0.15) = 85 after rounding.
                                if (vehicle._powerloss100 > 0) {
                                    if (vehicle._maxPower10 > 0){
                                        transmissionValue = String.format(Locale.ENGLISH, "%d%% (%d \u2023 %d %s)", vehicle._powerloss100, (int)Math.round((double) Units.localPowerFromPower((short)vehicle._maxPower10) / 10.f), (int)Math.round((((double) Units.localPowerFromPower((short)vehicle._maxPower10) / 10.f) * (1.0 - ((double)(vehicle._powerloss100) / 100.f))) ), Units.PowerUnitStr());
                                    }
                                    else{
                                        transmissionValue = String.format(Locale.ENGLISH, "%d%%", vehicle._powerloss100);
                                    }
                                }
                                break;

                            case 6: // top speed
                            {
                                Vehicles vehicles = Globals.getVehicles();
                                // The secondary vehicle's wheels are used only when this vehicle
                                // is the current one; otherwise index 0 is passed.
                                int secondaryWheelsVehicleIndex = vehicleIndex == vehicles.getCurrentVehicle() ? vehicles.getCurrentSecondaryVehicle() : 0;
                                int speedKmMi = vehicles.getVehiclesMaxSpeed10(vehicleIndex, secondaryWheelsVehicleIndex, vehicles.getHillclimbTurbulanceFactor100(), 0, null, null, null, null);
                                // A speed of 0 means no estimate is available and shows
                                // automaticText. A real result gets a "~" prefix and, when a
                                // secondary vehicle is used, that vehicle type's icon. This row's
                                // highlight follows Defines.supportsTrips instead of
                                // getRowActions.
                                if (speedKmMi != 0) {
                                    transmissionValue = "~" + StringUtils.speedString(speedKmMi, true, true);
                                    if (secondaryWheelsVehicleIndex != 0) {
                                        resourceIcon = ThemeHelper.vehicleIcons[vehicles.getVehiclesType((short) secondaryWheelsVehicleIndex)];
                                    }
                                } else {
                                    transmissionValue = LabeledValueCell.automaticText;
                                }
                                highlighted = Defines.supportsTrips;
                                stringLabel = "Top Speed";
                            }
                            break;

                            case 7: // chart
                                // The RPM diagram cell gets the vehicle index as its value. An
                                // Integer never equals the placeholder strings, so the final step
                                // leaves this cell alone.
                                transmissionValue = vehicleIndex;
                                kind = LabeledCell.CellKind.LabeledCellRPMDiagram;
                                stringLabel = "Chart";
                                break;

                            case 8: // drive ratio
                                stringLabel = "Drive Ratio";
                                if ( vehicle._driveRatio100 > 0 ) {
                                    // _driveRatio100 is in hundredths, so 410 shows "4.10"; zero
                                    // or negative keeps the placeholder.
                                    transmissionValue = String.format(Locale.ENGLISH, "%.2f", (double)vehicle._driveRatio100 / 100.f);
                                }
                                break;

                            case 9: // number of gears
                                stringLabel = "Num Gears";
                                transmissionValue = String.valueOf( Globals.getVehicles().getVehicleNumGears(vehicleIndex) );
                                break;

                            default: // gear ratios
                            {
                                // Logical rows from 10 on are gears, and gearRow 0 is labelled
                                // Gear 1. The row count keeps gearRow below the gear count. The
                                // second value is the speed at max RPM in this gear: adding 5
                                // before the integer division by 10 rounds the tenths, so 1234
                                // gives 123 and 1235 gives 124.
                                int gearRow = transmissionRowIndex - 10;
                                stringLabel = String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls_Gear__hu_Ratio), gearRow+1);
                                transmissionValue = String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls___2f__limit__hu__s_),
                                        (double) vehicle.gearRatios100[gearRow] / 100.f,
                                        (Units.localSpeedFromSpeed((short) ( Globals.getVehicles().getSpeed10FromGearAndRPM(vehicleIndex, gearRow, vehicle.maxRPM())) ) + 5 ) / 10, Units.SpeedUnitStr());
                            }
                            break;
                        }
                        // Placeholder texts get placeholder style and lose any icon. Only
                        // LabeledValueCell accepts that flag, so cells of other kinds, such as the
                        // chart, are skipped.
                        if ( stringLabel != null ) {
                            // Finalize the combination.
                            if ( transmissionValue.equals(LabeledValueCell.pleaseSetText) || transmissionValue.equals(LabeledValueCell.automaticText) ) {
                                placeholderValue = true;
                                resourceIcon = 0;
                            }
                            resultView = LabeledCell.create(convertView, VehicleDetailsActivity.this, stringLabel, transmissionValue, kind, highlighted, resourceIcon, false, 0);
                            if ( resultView instanceof LabeledValueCell ) {
                                ((LabeledValueCell)resultView).setValuePlaceholder(placeholderValue);
                            }
                        }
                        break;
                    }

                    // Three fixed rows shown for class 16 types. Capacity and power show eBikeText
                    // in placeholder style when unset. The CSC row always uses placeholder style
                    // and shows the sensor UUID, or automaticText when none is stored. These rows
                    // format with Locale.getDefault().
                    case SectionChassis:
                        switch ( indexPath.getRow() ) {
                            case 0: // Battery Capacity
                                stringLabel = "Capacity";
                                if ( vehicle.batteryCapacity > 0 ) {
                                    stringProposedValue = String.format(Locale.getDefault(), "%d Wh", vehicle.batteryCapacity);
                                } else {
                                    stringProposedValue = LabeledValueCell.eBikeText;
                                    placeholderValue = true;
                                }
                                break;

                            case 1: // Max Power
                                stringLabel = "Max Power";
                                if ( vehicle._maxPower10 > 0 ) {
                                    // _maxPower10 is shown here in watts as value × 100, so 8
                                    // gives "800 W"; setMaxPower divides by 100 again.
                                    stringProposedValue = String.format(Locale.getDefault(), "%d W", vehicle._maxPower10 * 100);
                                } else {
                                    stringProposedValue = LabeledValueCell.eBikeText;
                                    placeholderValue = true;
                                }
                                break;

                            case 2: // Speed&Cadence
                                stringLabel = "CSC Sensor";
                                if (vehicle.speedAndCadenceSensorUUID.isNull()){
                                    stringProposedValue = LabeledValueCell.automaticText;
                                }
                                else{
                                    stringProposedValue = vehicle.speedAndCadenceSensorUUID.toString();
                                }
                                placeholderValue = true;
                                break;
                        }

                        if ( stringLabel != null ) {
                            resultView = LabeledCell.create(convertView, VehicleDetailsActivity.this, stringLabel, stringProposedValue, LabeledCell.CellKind.LabeledCellValue, highlighted);
                            ((LabeledValueCell)resultView).setValuePlaceholder(placeholderValue);
                        }
                        break;

                    case SectionBody:
                    {
                        // needsAssignment marks a zero field, which is drawn as the please-set
                        // placeholder. A row that keeps "-" without needsAssignment is drawn as a
                        // plain "-": Full Weight with a weight missing, and Wheelbase for other
                        // vehicles.
                        boolean needsAssignment = false;
                        switch ( indexPath.getRow() ) {
                            case 0: // Curb Weight
                                stringLabel = "Unladen";
                                if ( vehicle.unladenWeight4 != 0 ) {
                                    // Weights are stored in quarter units, so the converted value
                                    // is divided by 4: 6000 shows "1500" followed by
                                    // WeightUnitStr().
                                    stringProposedValue = String.format(Locale.ENGLISH, "%.0f %s", (double) Units.localWeightFromWeight(vehicle.unladenWeight4) / 4.f, Units.WeightUnitStr());
                                } else {
                                     needsAssignment = true;
                                }
                                break;
                            case 1: // Payload
                                stringLabel = "Payload";
                                if ( vehicle.payload4 != 0 ) {
                                    stringProposedValue = String.format(Locale.ENGLISH, "%.0f %s", (double) Units.localWeightFromWeight(vehicle.payload4) / 4.f, Units.WeightUnitStr());
                                } else {
                                     needsAssignment = true;
                                }
                                break;

                            case 2: // Full Weight
                                stringLabel = "Full Weight";
                                // Only available if both settings are not zero
                                if (    vehicle.unladenWeight4 != 0 &&
                                        vehicle.payload4 != 0  ) {
                                    // For example, unladen 6000 plus payload 2400 makes 8400,
                                    // shown as 2100. With a gross mass of 8000 the total is over
                                    // the limit, so the exclamation icon is set.
                                    int fullWeight = vehicle.unladenWeight4 + vehicle.payload4;
                                    stringProposedValue = String.format(Locale.ENGLISH, "%.0f %s", (double) Units.localWeightFromWeight(fullWeight) / 4.f, Units.WeightUnitStr());
                                    if (    vehicle.grossVehicleMass4 != 0 &&
                                            fullWeight > vehicle.grossVehicleMass4) {
                                        resourceIcon = R.drawable.listiconexclamation;
                                    }
                                }
                                break;

                            case 3: // Gross Vehicle Mass
                                stringLabel = "Gross Mass";
                                if ( vehicle.grossVehicleMass4 != 0 ) {
                                    stringProposedValue = String.format(Locale.ENGLISH, "%.0f %s", (double) Units.localWeightFromWeight(vehicle.grossVehicleMass4) / 4.f, Units.WeightUnitStr());
                                } else {
                                    needsAssignment = true;
                                }
                                break;

                            case 4: // Width
                                stringLabel = "Width";
                                if ( vehicle.bodyWidth1000 != 0 ) {
                                    stringProposedValue = StringUtils.sizeString(vehicle.bodyWidth1000);
                                } else {
                                    needsAssignment = true;
                                }
                                break;

                            case 5: // Length
                                stringLabel = "Length";
                                if ( vehicle.bodyLength1000 != 0 ) {
                                    stringProposedValue = StringUtils.sizeString(vehicle.bodyLength1000);
                                } else {
                                    needsAssignment = true;
                                }
                                break;

                            case 6: // Height
                                stringLabel = "Height";
                                if ( vehicle.bodyHeight1000 != 0 ) {
                                    stringProposedValue = StringUtils.sizeString(vehicle.bodyHeight1000);
                                } else {
                                    needsAssignment = true;
                                }
                                break;

                            case 7: // Wheelbase
                                stringLabel = "Wheelbase";
                                // Only cars or trailers supply a wheelbase setting.
                                if (    Vehicles.vehicleTypeInClasses(vehicle.type, 4) ||
                                        vehicle.axles > 1) {
                                    // Reached only for class 4 types or vehicles with more than
                                    // one axle. Otherwise the row shows "-", and onRowSelected
                                    // checks the same condition and opens no editor.
                                    if ( vehicle.wheelbase1000 != 0 ) {
                                        stringProposedValue = StringUtils.sizeString(vehicle.wheelbase1000);
                                    } else {
                                        needsAssignment = true;
                                    }
                                }
                                break;

                            case 8: // Drag Coefficient
                                stringLabel = "Cd";
                                if ( vehicle._cW100 != 0 ) {
                                    stringProposedValue = String.format(Locale.ENGLISH, "%.2f", (double) vehicle._cW100 / 100.f);
                                } else {
                                    needsAssignment = true;
                                }
                                break;

                            case 9: // Frontal Area
                                stringLabel = "Frontal Area";
                                if ( vehicle._frontSurface1000 > 0 ) {
                                    // Units.SmallAreaToSqMFtStr formats the stored thousandths;
                                    // zero or negative means unset.
                                    stringProposedValue = Units.SmallAreaToSqMFtStr(vehicle._frontSurface1000);
                                } else {
                                    needsAssignment = true;
                                }
                                break;
                        }

                        if ( stringLabel != null ) {
                            if ( !needsAssignment ) {
                                resultView = LabeledCell.create(convertView, VehicleDetailsActivity.this, stringLabel, stringProposedValue, LabeledCell.CellKind.LabeledCellValue, highlighted, resourceIcon, false, 0);
                                ((LabeledValueCell)resultView).setValuePlaceholder(false);
                            } else {
                                // Format display for non available value.
                                resultView = LabeledCell.create(convertView, VehicleDetailsActivity.this, stringLabel, LabeledValueCell.pleaseSetText, LabeledCell.CellKind.LabeledCellValue, highlighted, resourceIcon, false, 0);
                                ((LabeledValueCell)resultView).setValuePlaceholder(true);
                            }
                        }
                        else{
                            // A row number outside 0 to 9 produces no cell.
                            resultView = null;
                        }
                    }
                    break;

                    case SectionDrivetrain:
                        if ( indexPath.getRow() == 0 ) {
                            // massfactor100 is in hundredths, so 105 shows "1.05"; it is never
                            // shown as a placeholder.
                            resultView = LabeledCell.create(convertView, VehicleDetailsActivity.this, "Massfactor", String.format(Locale.ENGLISH, "%.2f", vehicle.massfactor100 / 100.0), LabeledCell.CellKind.LabeledCellValue, highlighted);
                            ((LabeledValueCell)resultView).setValuePlaceholder(false);
                        }
                        break;

                    case SectionTow:
                    {
                        // Class 8 types get three rows (Tongue Weight, Axles, Hitch 2 Axle); all
                        // other types get one Capacity row, matching getBaseRowCount. These rows
                        // are drawn without icons.
                        boolean needsAssignment = false;
                        switch (indexPath.getRow()) {
                            case 0:
                                if (Vehicles.vehicleTypeInClasses(vehicle.type, 8)) {
                                    stringLabel = "Tongue Weight";
                                    if (vehicle.tongueWeight4 != 0) {
                                        stringProposedValue = String.format(Locale.ENGLISH, "%.0f %s", (double) Units.localWeightFromWeight(vehicle.tongueWeight4) / 4.f, Units.WeightUnitStr());
                                    } else {
                                        needsAssignment = true;
                                    }
                                } else {
                                    stringLabel = "Capacity";
                                    if (vehicle.towingCapacity4 != 0) {
                                        stringProposedValue = String.format(Locale.ENGLISH, "%.0f %s", (double) Units.localWeightFromWeight(vehicle.towingCapacity4) / 4.f, Units.WeightUnitStr());
                                    } else {
                                        needsAssignment = true;
                                    }
                                }
                                break;

                            case 1:
                                stringLabel = "Axles";
                                if (vehicle.axles > 0) {
                                    stringProposedValue = Integer.valueOf(vehicle.axles).toString();
                                } else {
                                    needsAssignment = true;
                                }
                                break;

                            case 2:
                                stringLabel = "Hitch 2 Axle";
                                if (vehicle.distanceHitchToAxles1000 != 0) {
                                    stringProposedValue = StringUtils.sizeString(vehicle.distanceHitchToAxles1000);
                                } else {
                                    needsAssignment = true;
                                }
                                break;
                        }

                        if ( stringLabel != null ) {
                            if ( !needsAssignment ) {
                                resultView = LabeledCell.create(convertView, VehicleDetailsActivity.this, stringLabel, stringProposedValue, LabeledCell.CellKind.LabeledCellValue, highlighted, 0, false, 0);
                                ((LabeledValueCell)resultView).setValuePlaceholder(false);
                            } else {
                                // Format display for non available value.
                                resultView = LabeledCell.create(convertView, VehicleDetailsActivity.this, stringLabel, LabeledValueCell.pleaseSetText, LabeledCell.CellKind.LabeledCellValue, highlighted, 0, false, 0);
                                ((LabeledValueCell)resultView).setValuePlaceholder(true);
                            }
                        }
                        break;
                    }

                    case SectionOBD:
                    {
                        // All five rows read live sensor data through
                        // Globals.getFixes().getSensors(), are never shown as placeholders, and
                        // change on screen only when the list is refreshed.
                        final LabeledCell.CellKind kind = LabeledCell.CellKind.LabeledCellValue;
                        int obdRow = indexPath.getRow();
                        switch (obdRow) {
                            case 0: // protocol
                                stringLabel = "Standard";
                                stringProposedValue = getObdSupportedText();
                                resultView = LabeledCell.create(convertView, VehicleDetailsActivity.this, stringLabel, stringProposedValue, kind, highlighted);
                                break;
                            case 1: // bus type
                                stringLabel = "Bus Type";
                                stringProposedValue = getBusTypeText();
                                resultView = LabeledCell.create(convertView, VehicleDetailsActivity.this, stringLabel, stringProposedValue, kind, highlighted);
                                break;
                            case 2: // voltage
                                stringLabel = "Voltage";
                                int voltage100 = Globals.getFixes().getSensors().getVoltage100();
                                String voltageString;
                                if (voltage100 != 0) {
                                    // voltage100 is in hundredths, so 1380 shows "13.8 V"; 0 shows
                                    // "-".
                                    voltageString = String.format(Locale.ENGLISH, "%.1f V", voltage100 / 100.0);
                                } else {
                                    voltageString = "-";
                                }
                                resultView = LabeledCell.create(convertView, VehicleDetailsActivity.this, stringLabel, voltageString, kind, highlighted);
                                break;
                            case 3: // fuel level
                                stringLabel = "Fuel";
                                OBDFixType currentFix = Globals.getFixes().getSensors().getCurrentOBDFix();
                                // Both a missing OBD fix and a zero fuel level show "-".
                                short fuel100 = currentFix != null ? currentFix.fuelLevel100 : 0;
                                String fuelString = fuel100 != 0 ? String.format(Locale.ENGLISH, "%d%%", fuel100) : "-";
                                resultView = LabeledCell.create(convertView, VehicleDetailsActivity.this, stringLabel, fuelString, kind, highlighted);
                                break;
                            case 4: // supported PIDs
                                stringLabel = "PIDs";
                                stringProposedValue = getPidsDescription();
                                resultView = LabeledCell.create(convertView, VehicleDetailsActivity.this, stringLabel, stringProposedValue, kind, highlighted);
                                break;
                        }
                        if ( resultView != null ) {
                            ((LabeledValueCell) resultView).setValuePlaceholder(false);
                        }
                        break;
                    }

                }
                return resultView;
            }

            // Handles a delete on a row that getRowActions marked with bit 1. In General, the VIN
            // is set to null, the image file is deleted and the cache cleared, or the note is
            // emptied. History rows go through deleteHistoryItem. Powertrain rows 7 and 9 are
            // reset to defaults. Transmission rows remove the gear ratio at logical row − 10.
            @Override
            public void onRowDeleted(IndexPath indexPath) {
                int sectionId = VehicleDetailsActivity.this.getSectionId(indexPath.getSection());

                switch ( sectionId ) {
                    case SectionGeneral:
                    {
                        int rowIndex = adjustRowIndex( indexPath.getRow() );
                        switch ( rowIndex ) {
                            case 3:
                                // Removing the image also removes the Image row, which shifts
                                // adjustRowIndex. The list and the menu are both refreshed.
                                LapTimerMediaManager.deleteVehicleImage(vehicleIndex);
                                vehicleImage = null;
                                refreshAfterNoteChange(false);
                                refreshOptionsMenu();
                                break;

                            case 2:
                                Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
                                // The VIN is nulled on the record and written back with
                                // changeVehicle; the row then shows automaticText.
                                vehicle.vin = null;
                                Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
                                refreshAfterNoteChange(false);
                                break;

                            case 4: // Note
                                Globals.getVehicles().changeVehicleNoteFromStr(vehicleIndex, "");
                                refreshAfterNoteChange(false);
                                break;
                        }
                        break;
                    }

                    case SectionRegularServices:
                    case SectionGarage:
                        if ( Defines.supportsDeepLinks) {
                            // The listener refreshes whether or not the event was actually
                            // deleted, for example when deletion is cancelled.
                            deleteHistoryItem(Globals.getVehicles().getVehicleHistoryElement(vehicleIndex, getHistoryFilterFlags(), (sectionId == SectionRegularServices) ? 0 : 1, indexPath.getRow()), new VehicleEvents.DeleteEventListener() {
                                @Override
                                public void onResult(boolean deleted) {
                                    refresh();
                                }
                            });
                        }
                        break;

                    case SectionPowertrain:
                    {
                        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
                        int powertrainRowIndex = adjustRowForEngineType( indexPath.getRow(), vehicle.engineType );
                        switch (powertrainRowIndex){
                            // Reset values are 90 % for shift flash and 75 % for volumetric
                            // efficiency. Any other row writes the record back unchanged before
                            // the refresh.
                            case 7:
                                vehicle.shiftGearThreshold100 = 90;
                                break;

                            case 9:
                                vehicle._volumetricEfficiency100 = 75;
                                break;
                        }
                        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
                        refresh();
                        break;
                    }

                    case SectionTransmission:
                    {
                        int transmissionRowIndex = adjustRowForVehicleClass( indexPath.getRow(), Globals.getVehicles().getVehiclesType(vehicleIndex) );
                        // Only logical rows 10 and up carry the delete flag, so the gear index is
                        // row − 10: logical row 12 deletes index 2, shown as Gear 3.
                        Globals.getVehicles().deleteGearRatio(vehicleIndex, transmissionRowIndex - 10);
                        refresh();
                        break;
                    }
                }
            }

            // Row flags: 1 = can delete, 2 = can action.
            @Override
            public int getRowActions(IndexPath indexPath) {
                // General: VIN and Note can be actioned and deleted, Image only deleted, Type and
                // Description only actioned. History rows take their flags from
                // getHistoryTypeCode. In Powertrain, rows 7 and 9 add delete, used as a reset. In
                // Chassis, rows 0 and 1 return 3 and the CSC row returns 1. In Transmission, every
                // row except Chart (7) and Num Gears (9) is actionable, and gears are also
                // deletable. Body Full Weight returns 0, and sections without a case also return
                // 0.
                int flags = 0;
                int sectionId = VehicleDetailsActivity.this.getSectionId( indexPath.getSection() );
                switch (sectionId){
                    case SectionGeneral:
                    {
                        int rowIndex = adjustRowIndex( indexPath.getRow() );
                        switch ( rowIndex ) {
                            case 2: // VIN
                                return 3;
                            case 3: // Image
                                return 1;
                            case 4: // Note
                                return 3;
                        }
                        return 2;
                    }

                    case SectionRegularServices:
                    case SectionGarage:
                        if ( Defines.supportsDeepLinks) {
                            flags = getHistoryTypeCode(Globals.getVehicles().getVehicleHistoryElement(vehicleIndex, getHistoryFilterFlags(), (sectionId == SectionRegularServices) ? 0 : 1, indexPath.getRow()));
                        }
                        return flags;

                    case SectionPowertrain:
                    {
                        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
                        int powertrainRowIndex = adjustRowForEngineType( indexPath.getRow(), vehicle.engineType );
                        if ( powertrainRowIndex == 7 || powertrainRowIndex == 9 ) {
                            return 3;
                        }
                        return 2;
                    }

                    case SectionChassis:
                        if ( indexPath.getRow() != 2 ) {
                            return 3;
                        }
                        return 1;

                    case SectionTransmission:
                    {
                        int transmissionRow = adjustRowForVehicleClass( indexPath.getRow(), Globals.getVehicles().getVehiclesType(vehicleIndex) );
                        if ( transmissionRow != 7 && transmissionRow != 9 ) {
                            flags = 2;
                        }
                        if ( transmissionRow >= 10 ) {
                            flags |= 1;
                        }
                        return flags;
                    }

                    case SectionBody:
                        if ( indexPath.getRow() == 2 ) {
                            return flags;
                        }
                        return 2;

                    case SectionDrivetrain:
                        return 2;
                }
                return flags;
            }

            // Opens the editor for a tapped row. Value rows start LongValueEditActivity with
            // value, fraction, unit, titles, minValue, maxValue and help, each under its own
            // request code, so onActivityResult knows which setter receives the result. Values are
            // converted to local units before sending and converted back in the setters.
            @Override
            public void onRowSelected(IndexPath indexPath) {
                final Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
                int sectionId = VehicleDetailsActivity.this.getSectionId(indexPath.getSection());
                Intent intent;
                switch ( sectionId ) {
                    case SectionGeneral:
                    {
                        int rowIndex = adjustRowIndex( indexPath.getRow() );

                        switch ( rowIndex ) {
                            case 0: // change type
                                intent = new Intent(VehicleDetailsActivity.this, VehicleTypeSelectionActivity.class);
                                // The current type is sent as selectedIndex together with
                                // vehicleClasses; the result comes back under
                                // REQUEST_SELECT_VEHICLE_TYPE.
                                intent.putExtra("selectedIndex", vehicle.type);
                                intent.putExtra("vehicleClasses", vehicleClasses);
                                startActivityForResult( intent, REQUEST_SELECT_VEHICLE_TYPE );
                                break;

                            case 1: // Description
                                Intent vehicleDetailsIntent = new Intent(VehicleDetailsActivity.this, VehicleDescriptionDetailsActivity.class);
                                vehicleDetailsIntent.putExtra("vehicleIndex", vehicleIndex);
                                vehicleDetailsIntent.putExtra("vehicleClasses", vehicleClasses);
                                startActivity(vehicleDetailsIntent);
                                break;

                            case 2: // VIN
                                editVin(null);
                                break;

                            case 3: // Image
                                // The Image row opens nothing. An image is added from the menu
                                // (addSnapshot) and removed by deleting the row.
                                break;

                            case 4: // Note
                                changeNote(null);
                                break;
                        }
                        break;
                    }

                    case SectionGarage:
                    case SectionRegularServices:
                        if ( Defines.supportsDeepLinks ) {
                            // The overall distance goes along so that event details and the
                            // odometer editor start from the current total.
                            long totalDistance10 = getOverallDistance();
                            openHistoryItem(Globals.getVehicles().getVehicleHistoryElement(vehicleIndex, getHistoryFilterFlags(), (sectionId == SectionRegularServices) ? 0 : 1, indexPath.getRow()), indexPath, totalDistance10);
                        }
                        break;

                    case SectionPowertrain:
                    {
                        int powertrainRowIndex = adjustRowForEngineType( indexPath.getRow(), vehicle.engineType );
                        switch ( powertrainRowIndex ) {
                            case 0: // Type
                                intent = new Intent(VehicleDetailsActivity.this, EngineTypeSelectionActivity.class);
                                intent.putExtra("selectedIndex", vehicle.engineType );
                                startActivityForResult( intent, REQUEST_SELECT_ENGINE );
                                break;

                            case 1: // Intake
                                intent = new Intent(VehicleDetailsActivity.this, IntakeTypeSelectionActivity.class);
                                intent.putExtra("selectedIndex", vehicle.intakeType);
                                startActivityForResult( intent, REQUEST_SELECT_INTAKE );
                                break;

                            case 2: // Max torque
                                intent = new Intent(VehicleDetailsActivity.this, LongValueEditActivity.class);
                                // The stored tenths are converted and rounded to whole local
                                // units. The bounds come from converting 10 and 2000 with the same
                                // function.
                                intent.putExtra("value", Math.round((double) Units.localTorqueFromTorque(vehicle.maxTorque10) / 10.f) );
                                intent.putExtra("fraction", 1);
                                intent.putExtra("unit", Units.TorqueUnitStr());
                                intent.putExtra("title", "Max Torque");
                                intent.putExtra("valueTitle", "Torque");
                                intent.putExtra("minValue", (long)Units.localTorqueFromTorque(10));
                                intent.putExtra("maxValue", (long)Units.localTorqueFromTorque(2000));
                                intent.putExtra("help", "Maximum torque developed by vehicle's engine.");
                                startActivityForResult( intent, REQUEST_SELECT_MAXTORQUE );
                                break;

                            case 3: // RPM @ Max torque
                                intent = new Intent( VehicleDetailsActivity.this, LongValueEditActivity.class );
                                intent.putExtra("value", (long) vehicle._maxTorqueRPM);
                                intent.putExtra("fraction", 1);
                                intent.putExtra("unit", "rpm");
                                intent.putExtra("title", "Max Torque");
                                intent.putExtra("valueTitle", "@");
                                intent.putExtra("minValue", 1L );
                                intent.putExtra("maxValue", 20000L );
                                intent.putExtra("help", "Engine rounds per minute at which maximum torque is developed.");
                                startActivityForResult( intent, REQUEST_SELECT_MAXTORQUE_RPM );
                                break;

                            case 4: // Max power
                                intent = new Intent(VehicleDetailsActivity.this, LongValueEditActivity.class);
                                intent.putExtra("value", Math.round((double) Units.localPowerFromPower((short)vehicle._maxPower10) / 10.f) );
                                intent.putExtra("fraction", 1);
                                intent.putExtra("unit", Units.PowerUnitStr());
                                intent.putExtra("title", "Max Power");
                                intent.putExtra("valueTitle", "Power");
                                intent.putExtra("minValue", (long)Units.localPowerFromPower(5));
                                intent.putExtra("maxValue", (long)Units.localPowerFromPower(1500));
                                intent.putExtra("help", "Maximum power developed by vehicle's engine.");
                                startActivityForResult( intent, REQUEST_SELECT_MAXPOWER );
                                break;

                            case 5: // RPM @ Max power
                                intent = new Intent( VehicleDetailsActivity.this, LongValueEditActivity.class );
                                intent.putExtra("value", (long) vehicle._maxPowerRPM);
                                intent.putExtra("fraction", 1);
                                intent.putExtra("unit", "rpm");
                                intent.putExtra("title", "Max Power");
                                intent.putExtra("valueTitle", "@");
                                intent.putExtra("minValue", 1000L );
                                intent.putExtra("maxValue", 20000L );
                                intent.putExtra("help", "Engine rounds per minute at which maximum power is developed.");
                                startActivityForResult( intent, REQUEST_SELECT_MAXPOWER_RPM );
                                break;

                            case 6: // max RPM
                                intent = new Intent( VehicleDetailsActivity.this, LongValueEditActivity.class );
                                intent.putExtra("value", (long) vehicle._maxRPM);
                                intent.putExtra("fraction", 1);
                                intent.putExtra("unit", "rpm");
                                intent.putExtra("title", "Max RPM");
                                intent.putExtra("valueTitle", "@");
                                intent.putExtra("minValue", 1000L );
                                intent.putExtra("maxValue", 20000L );
                                intent.putExtra("help", "Engine rounds per minute at which the rev limiter is activated.");
                                startActivityForResult( intent, REQUEST_SELECT_MAXRPM );
                                break;

                            case 7: // Shiftline threshold
                                intent = new Intent( VehicleDetailsActivity.this, LongValueEditActivity.class );
                                // The threshold can be set from 70 to 100 %; an unchanged value is
                                // still written back on OK.
                                intent.putExtra("value", (long) vehicle.shiftGearThreshold100);
                                intent.putExtra("fraction", 1);
                                intent.putExtra("unit", "%");
                                intent.putExtra("title", "Shift Flash");
                                intent.putExtra("valueTitle", "Threshold");
                                intent.putExtra("minValue", 70L);
                                intent.putExtra("maxValue", 100L);
                                intent.putExtra("help", "Percentage of max engine rounds per minute at which the Shift Gear Flash gets active.");
                                startActivityForResult( intent, REQUEST_SELECT_SHIFTFLASH );
                                break;

                            case 8: // Displacement
                                intent = new Intent( VehicleDetailsActivity.this, LongValueEditActivity.class );
                                intent.putExtra("value", (long) vehicle.displacement1000);
                                intent.putExtra("fraction", 1);
                                intent.putExtra("unit", "cc");
                                intent.putExtra("title", "Engine Displacement");
                                intent.putExtra("valueTitle", "Volume");
                                intent.putExtra("minValue", 125L);
                                intent.putExtra("maxValue", 10000L);
                                intent.putExtra("help", "Engine displacement in cubic centimeters (1000 cc = 1 litre).");
                                startActivityForResult( intent, REQUEST_SELECT_DISPLACEMENT );
                                break;

                            case 9: // volumetric efficiency
                                intent = new Intent( VehicleDetailsActivity.this, LongValueEditActivity.class );
                                // The editor starts from volumetricEfficiency100(), while
                                // setVolumetricEfficiency stores the result in
                                // _volumetricEfficiency100.
                                intent.putExtra("value", (long) vehicle.volumetricEfficiency100());
                                intent.putExtra("fraction", 1);
                                intent.putExtra("unit", "%");
                                intent.putExtra("title", "Volumetric Efficiency");
                                intent.putExtra("valueTitle", "Efficiency");
                                intent.putExtra("minValue", 55L);
                                intent.putExtra("maxValue", 200L);
                                intent.putExtra("help", "Measure for efficiency with which the engine can move charge into and out of cylinders.");
                                startActivityForResult( intent, REQUEST_SELECT_EFFICIENCY );
                                break;

                            case 10: // tank volume
                                intent = new Intent( VehicleDetailsActivity.this, LongValueEditActivity.class );
                                // The tank volume stays in tenths: the converted value is sent
                                // without dividing and fraction is 10, and setTankVolume stores
                                // the result without multiplying.
                                intent.putExtra("value", (long) Units.localVolumeFromVolume(vehicle.tankVolume10));
                                intent.putExtra("fraction", 10);
                                intent.putExtra("unit", Units.VolumeUnitStr());
                                intent.putExtra("title", "Fuel Tank");
                                intent.putExtra("valueTitle", "Volume");
                                intent.putExtra("minValue", (long)Units.localVolumeFromVolume(50));
                                intent.putExtra("maxValue", (long)Units.localVolumeFromVolume(4000));
                                intent.putExtra("help", "Volume of fuel tank. Full capacity including reserve.");
                                startActivityForResult( intent, REQUEST_SELECT_TANKVOLUME );
                                break;
                        }
                        break;
                    }

                    case SectionChassis:
                    {
                        int chassisRowIndex = indexPath.getRow();

                        switch (chassisRowIndex) {
                            case 0: // Battery Capacity (Bike)
                                intent = new Intent( VehicleDetailsActivity.this, LongValueEditActivity.class );
                                intent.putExtra( "value", ((long) vehicle.batteryCapacity) );
                                intent.putExtra( "fraction", 1 );
                                intent.putExtra( "unit", "Wh" );
                                intent.putExtra( "title", "Battery Capacity" );
                                intent.putExtra( "valueTitle", "Capacity" );
                                intent.putExtra( "minValue", 0L );
                                intent.putExtra( "maxValue", 999L);
                                intent.putExtra( "help", "The e-bike's battery capacity. Capacity is given in Watt hours (Wh)." );
                                startActivityForResult( intent, REQUEST_SELECT_BATTERY_CAPACITY );
                                break;
                            case 1: // Max Power (Bike)
                                intent = new Intent( VehicleDetailsActivity.this, LongValueEditActivity.class );
                                // The stored hundreds of watts are multiplied by 100, so the
                                // editor works in watts from 0 to 2000.
                                intent.putExtra( "value", vehicle._maxPower10 * 100L );
                                intent.putExtra( "fraction", 1 );
                                intent.putExtra( "unit", "W" );
                                intent.putExtra( "title", "Max Power" );
                                intent.putExtra( "valueTitle", "Power" );
                                intent.putExtra( "minValue", 0L );
                                intent.putExtra( "maxValue", 2000L);
                                intent.putExtra( "help", "The e-bike's max motor power (peak). Power is given in Watt (W)." );
                                startActivityForResult( intent, REQUEST_SELECT_MAX_POWER );
                                break;
                        }

                        break;
                    }

                    case SectionBody:
                    {
                        switch ( indexPath.getRow() ) {
                            case 0: // Curb Weight
                                intent = new Intent(VehicleDetailsActivity.this, LongValueEditActivity.class);
                                // Weights are edited in whole local units. Dividing the quarter
                                // units by 4 drops any remainder, so 6003 becomes 1500, and
                                // setUnladenWeight multiplies by 4 again. Bounds are 2 to 9000 for
                                // metric units and 4 to 20000 otherwise.
                                intent.putExtra("value", Units.localWeightFromWeight(vehicle.unladenWeight4) / 4L);
                                intent.putExtra("fraction", 1);
                                intent.putExtra("unit", Units.WeightUnitStr());
                                intent.putExtra("title", "Curb Weight");
                                intent.putExtra("valueTitle", "Weight");
                                intent.putExtra("minValue", Units.UseMetricUnits() ? 2L : 4L);
                                intent.putExtra("maxValue", Units.UseMetricUnits() ? 9000L : 20000L);
                                intent.putExtra("help", "Curb weight is the vehicle's total weight including fluids / fuel, but not loaded with passengers / cargo.");
                                startActivityForResult(intent, REQUEST_SELECT_CURBWEIGHT);
                                break;

                            case 1: // Payload
                                intent = new Intent(VehicleDetailsActivity.this, LongValueEditActivity.class);
                                intent.putExtra("value", Units.localWeightFromWeight(vehicle.payload4) / 4L);
                                intent.putExtra("fraction", 1);
                                intent.putExtra("unit", Units.WeightUnitStr());
                                intent.putExtra("title", "Payload");
                                intent.putExtra("valueTitle", "Weight");
                                intent.putExtra("minValue", Units.UseMetricUnits() ? 50L : 100L);
                                intent.putExtra("maxValue", Units.UseMetricUnits() ? 5000L : 12000L);
                                intent.putExtra("help", "Carrying weight on top of curb weight. Made up from passengers and cargo.");
                                startActivityForResult(intent, REQUEST_SELECT_PAYLOAD);
                                break;

                            case 2: // Full Weight
                                // Full Weight has no editor. When it exceeds a non-zero gross
                                // mass, dialog 9900 shows the excess: with 6000 + 2400 against
                                // 8000, the 400 quarter units are converted and divided by 4,
                                // giving 100.
                                if (    vehicle.grossVehicleMass4 != 0 &&
                                        vehicle.unladenWeight4 + vehicle.payload4 > vehicle.grossVehicleMass4) {
                                    Dialog.show(9900,
                                            String.format(Locale.ENGLISH, "%.0f %s", (double) Units.localWeightFromWeight(vehicle.unladenWeight4 + vehicle.payload4 - vehicle.grossVehicleMass4) / 4.f, Units.WeightUnitStr()));
                                }
                                break;

                            case 3: // Gross Vehicle Mass
                                intent = new Intent(VehicleDetailsActivity.this, LongValueEditActivity.class);
                                intent.putExtra("value", Units.localWeightFromWeight(vehicle.grossVehicleMass4) / 4L);
                                intent.putExtra("fraction", 1);
                                intent.putExtra("unit", Units.WeightUnitStr());
                                intent.putExtra("title", "Gross Mass");
                                intent.putExtra("valueTitle", "Weight");
                                intent.putExtra("minValue", Units.UseMetricUnits() ? 2L : 4L);
                                intent.putExtra("maxValue", Units.UseMetricUnits() ? 9000L : 20000L);
                                intent.putExtra("help", "Gross vehicle mass (GVM) is the maximum operating weight as specified by the manufacturer.");
                                startActivityForResult(intent, REQUEST_SELECT_GROSSMASS);
                                break;

                            case 4: // Width
                                intent = new Intent(VehicleDetailsActivity.this, LongValueEditActivity.class);
                                // Sizes use the small-size conversions together with that unit's
                                // own fraction and UnitSpecialitySmallSize. Bounds depend on
                                // UseMetricUnits.
                                intent.putExtra( "value", (long)Units.localSmallSizeFromSmallSize(vehicle.bodyWidth1000) );
                                intent.putExtra( "fraction", Units.localSmallSizeFraction() );
                                intent.putExtra( "unit", Units.SmallSizeUnitStr() );
                                intent.putExtra( "title", "Body Width" );
                                intent.putExtra( "valueTitle", "Width" );
                                intent.putExtra( "minValue", Units.UseMetricUnits() ? 500L : 150L );
                                intent.putExtra( "maxValue", Units.UseMetricUnits() ? 3000L : 990L );
                                intent.putExtra( "help", "Vehicle's body width. Does not include mirrors.");
                                intent.putExtra( "unitSpeciality", LongValueEditActivity.UnitSpeciality.UnitSpecialitySmallSize);
                                startActivityForResult( intent, REQUEST_SELECT_BODYWIDTH );
                                break;

                            case 5: // Length
                                intent = new Intent(VehicleDetailsActivity.this, LongValueEditActivity.class);
                                intent.putExtra( "value", (long)Units.localSmallSizeFromSmallSize(vehicle.bodyLength1000) );
                                intent.putExtra( "fraction", Units.localSmallSizeFraction() );
                                intent.putExtra( "unit", Units.SmallSizeUnitStr() );
                                intent.putExtra( "title", "Body Length" );
                                intent.putExtra( "valueTitle", "Length" );
                                intent.putExtra( "minValue", Units.UseMetricUnits() ? 1500L : 500L );
                                intent.putExtra( "maxValue", Units.UseMetricUnits() ? 20000L : 6500L );
                                intent.putExtra( "help", "Vehicle's full body length.");
                                intent.putExtra( "unitSpeciality", LongValueEditActivity.UnitSpeciality.UnitSpecialitySmallSize);
                                startActivityForResult( intent, REQUEST_SELECT_BODYLENGTH );
                                break;

                            case 6: // Height
                                intent = new Intent(VehicleDetailsActivity.this, LongValueEditActivity.class);
                                intent.putExtra( "value", (long)Units.localSmallSizeFromSmallSize(vehicle.bodyHeight1000) );
                                intent.putExtra( "fraction", Units.localSmallSizeFraction() );
                                intent.putExtra( "unit", Units.SmallSizeUnitStr() );
                                intent.putExtra( "title", "Body Height" );
                                intent.putExtra( "valueTitle", "Height" );
                                intent.putExtra( "minValue", Units.UseMetricUnits() ? 800L : 300L );
                                intent.putExtra( "maxValue", Units.UseMetricUnits() ? 5000L : 1600L );
                                intent.putExtra( "help", "Vehicle's body height.");
                                intent.putExtra( "unitSpeciality", LongValueEditActivity.UnitSpeciality.UnitSpecialitySmallSize);
                                startActivityForResult( intent, REQUEST_SELECT_BODYHEIGHT );
                                break;

                            case 7: // Wheelbase
                                if (Vehicles.vehicleTypeInClasses(vehicle.type, 4) || vehicle.axles > 1) {
                                    intent = new Intent(VehicleDetailsActivity.this, LongValueEditActivity.class);
                                    intent.putExtra( "value", (long)Units.localSmallSizeFromSmallSize(vehicle.wheelbase1000) );
                                    intent.putExtra( "fraction", Units.localSmallSizeFraction() );
                                    intent.putExtra( "unit", Units.SmallSizeUnitStr() );
                                    intent.putExtra( "title", "Wheelbase" );
                                    intent.putExtra( "valueTitle", "Distance" );
                                    intent.putExtra( "minValue", Units.UseMetricUnits() ? 500L : 150L );
                                    intent.putExtra( "maxValue", Units.UseMetricUnits() ? 9000L : 3000L );
                                    intent.putExtra( "help", "Wheelbase is the distance between the centers of the front and rear wheels.");
                                    intent.putExtra( "unitSpeciality", LongValueEditActivity.UnitSpeciality.UnitSpecialitySmallSize);
                                    startActivityForResult(intent, REQUEST_SELECT_WHEELBASE);
                                }
                                break;

                            case 8: // Drag Coefficient
                                intent = new Intent( VehicleDetailsActivity.this, LongValueEditActivity.class );
                                // The editor starts from Vehicles.cW100ForVehicle rather than the
                                // raw field. In hundredths, the 3 to 133 range covers 0.03 to
                                // 1.33.
                                intent.putExtra( "value", (long) Vehicles.cW100ForVehicle(vehicle));
                                intent.putExtra( "fraction", 100 );
                                intent.putExtra( "title", "Drag Coefficient" );
                                intent.putExtra( "valueTitle", "Coefficient" );
                                intent.putExtra( "minValue", 3L);
                                intent.putExtra( "maxValue", 133L);
                                intent.putExtra( "help", "Drag coefficient (abbreviated as cd, cx, or cW) quantifying the vehicle's aerodynamic resistance.");
                                startActivityForResult( intent, REQUEST_SELECT_DRAGCOEFFICIENT );
                                break;

                            case 9: // Frontal Area
                                intent = new Intent( VehicleDetailsActivity.this, LongValueEditActivity.class );
                                intent.putExtra( "value", (long) Units.localSmallAreaFromSmallArea(Vehicles.frontSurface1000ForVehicle(vehicle)) );
                                intent.putExtra( "fraction", Units.localSmallAreaFraction() );
                                intent.putExtra( "unit", Units.SmallAreaUnitStr() );
                                intent.putExtra( "title", "Frontal Area");
                                intent.putExtra( "valueTitle", "Area");
                                intent.putExtra( "minValue", 500L);
                                intent.putExtra( "maxValue", 9000L );
                                intent.putExtra( "help", "Frontal area of vehicle. Multiplied with drag coefficent, this area gives the so called 'drag area' Cd A.");
                                startActivityForResult( intent, REQUEST_SELECT_FRONTAREA );
                                break;

                            default:
                                break;
                        }
                    }
                    break;

                    case SectionTransmission:
                    {
                        int transmissionRowIndex = adjustRowForVehicleClass( indexPath.getRow(), Globals.getVehicles().getVehiclesType(vehicleIndex) );
                        switch (transmissionRowIndex) {
                            case 0: // front wheels
                            {
                                // The tire designation chooses the editor: 1 is the kart editor, 2
                                // the bicycle editor, any other value the general wheel editor.
                                // The editor starts from the string built from
                                // Vehicles.wheelForVehicle, and nothing opens when that string is
                                // null.
                                int wheelKind = Vehicles.vehicleTypeTireDesignation(vehicle.type);
                                String wheelProposedValue = Vehicles.wheelForVehicle(vehicle, true).wheelString(wheelKind);
                                if ( wheelProposedValue != null ) {
                                    Class<?> wheelPicker;
                                    switch ( wheelKind ) {
                                        case 1:
                                            wheelPicker = KartWheelEditActivity.class;
                                            break;

                                        case 2:
                                            wheelPicker = BicycleWheelEditActivity.class;
                                            break;

                                        default:
                                            wheelPicker = WheelEditActivity.class;
                                            break;
                                    }
                                    Intent wheelIntent = new Intent(VehicleDetailsActivity.this, wheelPicker);
                                    wheelIntent.putExtra("wheel", wheelProposedValue);
                                    wheelIntent.putExtra("title", "Front Wheels");
                                    wheelIntent.putExtra("valueTitle", "Type");

                                    startActivityForResult(wheelIntent, REQUEST_SELECT_WHEELS_FRONT);
                                }
                                break;
                            }
                            case 1: // front circumference
                            {
                                Intent circumferenceIntent = new Intent(VehicleDetailsActivity.this, LongValueEditActivity.class);
                                // The current circumference, estimated or not, is converted to
                                // local small-size units and rounded. The bounds are
                                // BicycleWheelEditActivity's min and max diameters × 25.4 × π,
                                // widened by 10 % downward and upward, then converted.
                                circumferenceIntent.putExtra("value", (long)Math.round(Units.localSmallSizeFromSmallSize(Vehicles.wheelForVehicle(vehicle, true).tireCircumference1000(null))));
                                circumferenceIntent.putExtra("fraction", Units.localSmallSizeFraction());
                                circumferenceIntent.putExtra("unit", Units.SmallSizeUnitStr());
                                circumferenceIntent.putExtra("title", "Front Wheel");
                                circumferenceIntent.putExtra("valueTitle", "Circumference");
                                circumferenceIntent.putExtra("minValue", (long)Units.localSmallSizeFromSmallSize((int)Math.floor(BicycleWheelEditActivity.minDiameter * 25.4 * Math.PI * 0.9)));
                                circumferenceIntent.putExtra("maxValue", (long)Units.localSmallSizeFromSmallSize((int)Math.ceil(BicycleWheelEditActivity.maxDiameter * 25.4 * Math.PI * 1.1)));
                                circumferenceIntent.putExtra("help", "Circumference is derived from tire size usually. Set a specific value here to fine tune this parameter. Circumference is used for gear calculation and Cycle Speed (CSC) sensors.");

                                startActivityForResult(circumferenceIntent, REQUEST_SELECT_CIRCUM_FRONT);
                                break;
                            }
                            case 2: // rear wheels
                            {
                                int wheelKind = Vehicles.vehicleTypeTireDesignation(vehicle.type);
                                String wheelProposedValue = Vehicles.wheelForVehicle(vehicle, false).wheelString(wheelKind);
                                if ( wheelProposedValue != null ) {
                                    Class<?> wheelPicker;
                                    switch ( wheelKind ) {
                                        case 1:
                                            wheelPicker = KartWheelEditActivity.class;
                                            break;

                                        case 2:
                                            wheelPicker = BicycleWheelEditActivity.class;
                                            break;

                                        default:
                                            wheelPicker = WheelEditActivity.class;
                                            break;
                                    }
                                    Intent wheelIntent = new Intent(VehicleDetailsActivity.this, wheelPicker);
                                    wheelIntent.putExtra("wheel", wheelProposedValue);
                                    wheelIntent.putExtra("title", "Rear Wheels");
                                    wheelIntent.putExtra("valueTitle", "Type");

                                    startActivityForResult(wheelIntent, REQUEST_SELECT_WHEELS_REAR);
                                }
                                break;
                            }
                            case 3: // rear circumference
                            {
                                Intent circumferenceIntent = new Intent(VehicleDetailsActivity.this, LongValueEditActivity.class);
                                circumferenceIntent.putExtra("value", (long)Math.round(Units.localSmallSizeFromSmallSize(Vehicles.wheelForVehicle(vehicle, false).tireCircumference1000(null))));
                                circumferenceIntent.putExtra("fraction", Units.localSmallSizeFraction());
                                circumferenceIntent.putExtra("unit", Units.SmallSizeUnitStr());
                                circumferenceIntent.putExtra("title", "Rear Wheel");
                                circumferenceIntent.putExtra("valueTitle", "Circumference");
                                circumferenceIntent.putExtra("minValue", (long)Units.localSmallSizeFromSmallSize((int)Math.floor(BicycleWheelEditActivity.minDiameter * 25.4 * Math.PI * 0.9)));
                                circumferenceIntent.putExtra("maxValue", (long)Units.localSmallSizeFromSmallSize((int)Math.ceil(BicycleWheelEditActivity.maxDiameter * 25.4 * Math.PI * 1.1)));
                                circumferenceIntent.putExtra("help", "Circumference is derived from tire size usually. Set a specific value here to fine tune this parameter. Circumference is used for gear calculation and Cycle Speed (CSC) sensors.");

                                startActivityForResult(circumferenceIntent, REQUEST_SELECT_CIRCUM_REAR);
                                break;
                            }
                            case 4: // drivewheels
                            {
                                Intent wheelDrivesIntent = new Intent(VehicleDetailsActivity.this, WheelDriveSelectionActivity.class);
                                wheelDrivesIntent.putExtra("selectedIndex", vehicle.driveWheels );
                                startActivityForResult( wheelDrivesIntent, REQUEST_SELECT_DRIVEWHEELS );
                                break;
                            }
                            case 5: // powerloss
                            {
                                Intent lossIntent = new Intent( VehicleDetailsActivity.this, LongValueEditActivity.class );
                                lossIntent.putExtra("value", (long) Vehicles.powerloss100ForVehicle(vehicle));
                                lossIntent.putExtra("fraction", 1);
                                lossIntent.putExtra("unit", "%");
                                lossIntent.putExtra("title", "Powerloss");
                                lossIntent.putExtra("valueTitle", "Percent");
                                lossIntent.putExtra("minValue", 5L);
                                lossIntent.putExtra("maxValue", 25L);
                                String helpString = "Percentage of power loss from engine to wheels. Low for motorbikes, highest for all wheel drive cars.";
                                lossIntent.putExtra("help", helpString);
                                startActivityForResult( lossIntent, REQUEST_SELECT_POWERLOSS);
                                break;
                            }

                            case 6: // Topspeed
                            {
                                // Show why, when not available
                                Set256Type allowedMask = new Set256Type();
                                // Top Speed has no editor. When verifyAttributesForHillclimbOrDrag
                                // fails, dialog 9902 lists the channel names it collected in
                                // allowedMask.
                                if (!Globals.getVehicles().verifyAttributesForHillclimbOrDrag(vehicleIndex, allowedMask)) {
                                    String allowedString = StringUtils.channelNames(allowedMask);
                                    Dialog.show(9902, allowedString);
                                }
                            }
                            break;

                            case 8: // Drive ratio
                            {
                                Intent driveRatioIntent = new Intent( VehicleDetailsActivity.this, LongValueEditActivity.class );
                                driveRatioIntent.putExtra("value", (long) vehicle._driveRatio100);
                                driveRatioIntent.putExtra("fraction", 100);
                                driveRatioIntent.putExtra("title", "Drive Ratio");
                                driveRatioIntent.putExtra("valueTitle", "Ratio");
                                driveRatioIntent.putExtra("minValue", 10L);
                                driveRatioIntent.putExtra("maxValue", 900L);
                                driveRatioIntent.putExtra("help", "The drive ratio is the relationship between the gear box's and the axle's rounds per minute.");
                                startActivityForResult( driveRatioIntent, REQUEST_SELECT_DRIVERATIO );
                            }
                            break;

                            case 9: // gear set
                                // Num Gears shows dialog 9231 instead of an editor.
                                Dialog.show(9231);
                                break;

                            default: // gear ratios
                                int numberOfGears = Globals.getVehicles().getVehicleNumGears(vehicleIndex);
                                // Only logical rows 10 to 9 + gear count are gears: with 5 gears,
                                // rows 10 to 14 open the ratios for indexes 0 to 4.
                                if ( transmissionRowIndex >= 10 && transmissionRowIndex <= numberOfGears + 10 - 1 ) { // first row plus number of gears
                                    editGearRatio( transmissionRowIndex - 10 );
                                }
                                break;
                        }
                        break;
                    }

                    case SectionDrivetrain:
                        if ( indexPath.getRow() == 0 ) {
                            intent = new Intent(VehicleDetailsActivity.this, LongValueEditActivity.class);
                            // In hundredths, the 100 to 120 range covers 1.00 to 1.20.
                            intent.putExtra("value", (long) vehicle.massfactor100);
                            intent.putExtra("fraction", 100);
                            intent.putExtra("title", "Massfactor");
                            intent.putExtra("valueTitle", "Coefficient");
                            intent.putExtra("minValue", 100L);
                            intent.putExtra("maxValue", 120L);
                            intent.putExtra("help", "Mass factor (>1) defines increased inertia of acceleration - depending on gear ratio.");
                            startActivityForResult(intent, REQUEST_SELECT_MASSFACTOR);
                        }
                        break;

                    case SectionTow:
                    {
                        int towRowIndex = indexPath.getRow();

                        switch (towRowIndex) {
                            case 0:
                                // Class 8 types edit tongue weight here, other types edit towing
                                // capacity; both use the quarter-unit conversion of the Body
                                // weights.
                                if (Vehicles.vehicleTypeInClasses(vehicle.type, 8)) {
                                    intent = new Intent(VehicleDetailsActivity.this, LongValueEditActivity.class);
                                    intent.putExtra("value", Units.localWeightFromWeight(vehicle.tongueWeight4) / 4L);
                                    intent.putExtra("fraction", 1);
                                    intent.putExtra("unit", Units.WeightUnitStr());
                                    intent.putExtra("title", "Tongue Weight");
                                    intent.putExtra("valueTitle", "Weight");
                                    intent.putExtra("minValue", Units.UseMetricUnits() ? 2L : 4L);
                                    intent.putExtra("maxValue", Units.UseMetricUnits() ? 600L : 1500L);
                                    intent.putExtra("help", "Tongue weight of the trailer is the force applied to the trailer hitch when pulling.");
                                    startActivityForResult(intent, REQUEST_SELECT_TONGUEWEIGHT);
                                } else {
                                    intent = new Intent(VehicleDetailsActivity.this, LongValueEditActivity.class);
                                    intent.putExtra("value", Units.localWeightFromWeight(vehicle.towingCapacity4) / 4L);
                                    intent.putExtra("fraction", 1);
                                    intent.putExtra("unit", Units.WeightUnitStr());
                                    intent.putExtra("title", "Towing Capacity");
                                    intent.putExtra("valueTitle", "Weight");
                                    intent.putExtra("minValue", 0L);
                                    intent.putExtra("maxValue", Units.UseMetricUnits() ? 9900L : 20000L);
                                    intent.putExtra("help", "Maximum towing capacity of a vehicle. Needs to be bigger than the trailer's weight.");
                                    startActivityForResult(intent, REQUEST_SELECT_TOWINGCAPACITY);
                                }
                                break;
                            case 1:
                                intent = new Intent(VehicleDetailsActivity.this, LongValueEditActivity.class);
                                intent.putExtra("value", (long) vehicle.axles);
                                intent.putExtra("fraction", 1);
                                intent.putExtra("title", "Number Axles");
                                intent.putExtra("valueTitle", "Number");
                                intent.putExtra("minValue", 1L);
                                // Allows 1 to 3 axles. setAxles clears the wheelbase when the
                                // result is 1 or less.
                                intent.putExtra("maxValue", 3L);
                                intent.putExtra("help", "Number of trailer axles.");
                                startActivityForResult(intent, REQUEST_SELECT_AXLES);
                                break;
                            case 2:
                                intent = new Intent(VehicleDetailsActivity.this, LongValueEditActivity.class);
                                intent.putExtra( "value", (long)Units.localSmallSizeFromSmallSize(vehicle.distanceHitchToAxles1000) );
                                intent.putExtra( "fraction", Units.localSmallSizeFraction() );
                                intent.putExtra( "unit", Units.SmallSizeUnitStr() );
                                intent.putExtra( "title", "Hitch 2 Axle" );
                                intent.putExtra( "valueTitle", "Distance" );
                                intent.putExtra( "minValue", Units.UseMetricUnits() ? 500L : 150L );
                                intent.putExtra( "maxValue", Units.UseMetricUnits() ? 9000L : 3000L );
                                intent.putExtra( "help", "Distance between the tow hitch's end (hook) and trailer's axle. For trailers with 2 axles, the distance to the center between axles is used. Used to simulate towing geometry.");
                                intent.putExtra( "unitSpeciality", LongValueEditActivity.UnitSpeciality.UnitSpecialitySmallSize);
                                startActivityForResult( intent, REQUEST_SELECT_HITCHDISTANCE );
                                break;
                        }

                        break;
                    }

                }
            }

            @Override
            public boolean isSectionDefaultCollapsed(int section) {
                // Every section except General starts collapsed.
                return (VehicleDetailsActivity.this.getSectionId(section) != SectionGeneral);
            }

            @Override
            public boolean isSectionCollapsible(int i) {
                // Every section except General can be collapsed, so General stays open at all
                // times.
                return (VehicleDetailsActivity.this.getSectionId(i) != SectionGeneral);
            }

            // Counts must agree with the adjust helpers. General is 5 minus one each for a missing
            // image and a missing note; history sections use the filtered item count; Powertrain
            // is 11, or 6 for kindThree. Chassis is 3, Transmission 6 + 4 (unless class 16) + gear
            // count, Body 10, Tow 3 for class 8 and 1 otherwise, OBD 5.
            @Override
            public int getBaseRowCount(int section) {
                int sectionId = VehicleDetailsActivity.this.getSectionId(section);
                switch (sectionId) {
                    case SectionGeneral: // Type, Desc, VIN, Image?, Note?
                    {
                        boolean showImage = isPredefinedVehicle();
                        boolean showNote = hasNote();
                        // For example, no image and a note give 5 − (1 + 0) = 4 rows, and visible
                        // row 3 becomes Note through adjustRowIndex.
                        return (5 - ((showImage ? 0 : 1) + (showNote ? 0 : 1)));
                    }
                    case SectionRegularServices:
                    case SectionGarage:
                        if ( Defines.supportsDeepLinks) {
                            return ( Globals.getVehicles().getVehicleHistoryNum(vehicleIndex, getHistoryFilterFlags(), (sectionId == SectionRegularServices) ? 0 : 1) );
                        } else {
                            return 0;
                        }
                    case SectionPowertrain:
                    {
                        boolean showTorqueAndPower = true;
                        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
                        if (vehicle.engineType == Vehicles.kindThree) {
                            showTorqueAndPower = false;
                        }
                        // For kindThree, 11 − 5 = 6 rows, mapped by adjustRowForEngineType.
                        return (11 - (showTorqueAndPower ? 0 : 5));
                    }
                    case SectionChassis:
                        return 3;
                    case SectionTransmission:
                    {
                        int numberOfGears = Globals.getVehicles().getVehicleNumGears(vehicleIndex);
                        int vehicleType = Globals.getVehicles().getVehiclesType(vehicleIndex);
                        boolean ebike = Vehicles.vehicleTypeInClasses(vehicleType, 16);
                        // With 5 gears this gives 15 rows normally and 11 for class 16, matching
                        // adjustRowForVehicleClass.
                        return (6 + (ebike ? 0 : 4) + numberOfGears);
                    }
                    case SectionBody:
                        return (10);
                    case SectionDrivetrain:
                        return 1;
                    case SectionTow:
                    {
                        int vehicleType = Globals.getVehicles().getVehiclesType((short) vehicleIndex);
                        if (Vehicles.vehicleTypeInClasses(vehicleType, 8)) {
                            return 3;
                        }
                        return 1;
                    }
                    case SectionOBD:
                        return 5;
                }
                return 0;
            }

            @Override
            public int getRowCount(int section) {
                // Delegates to the base class's visible count instead of returning getBaseRowCount
                // directly.
                return getVisibleRowCount(section);
            }

            @Override
            public String getRowSubtitle(IndexPath indexPath) {
                return null;
            }

            @Override
            public String getPrefKeyUniqueIdentifier() {
                return "VD";
            }
        };
        // Attached after setContentView; refreshAdapter later finds the adapter again through this
        // list view.
        getListView().setAdapter(listAdapter);
    }

    /**
     * Request codes for the pickers this screen starts. The values 1 to 38 are each used exactly
     * once, so onActivityResult can tell every result apart; a new code needs a value not already
     * taken.
     */
    private static final int REQUEST_SELECT_WHEELS_FRONT		= 19;
    private static final int REQUEST_SELECT_WHEELS_REAR			= 20;
    private static final int REQUEST_SELECT_VEHICLE_TYPE		=  1;
    private static final int REQUEST_SELECT_DRIVEWHEELS			=  4;
    private static final int REQUEST_SELECT_DRIVERATIO			= 11;
    private static final int REQUEST_SELECT_GEARRATIO			= 12;
    private static final int REQUEST_SELECT_CURBWEIGHT			= 15;
    private static final int REQUEST_SELECT_PAYLOAD 			= 16;
    private static final int REQUEST_SELECT_TOWINGCAPACITY	 	= 31;
    private static final int REQUEST_SELECT_TONGUEWEIGHT		= 30;
    private static final int REQUEST_SELECT_HITCHDISTANCE		= 32;
    private static final int REQUEST_SELECT_POWERLOSS			= 17;
    private static final int REQUEST_SELECT_GROSSMASS			= 25;
    private static final int REQUEST_SELECT_BATTERY_CAPACITY	= 35;
    private static final int REQUEST_SELECT_MAX_POWER			= 36;
    private static final int REQUEST_SELECT_CIRCUM_FRONT        = 37;
    private static final int REQUEST_SELECT_CIRCUM_REAR         = 38;
    private static final int REQUEST_SELECT_FRONTAREA			= 14;
    private static final int REQUEST_SELECT_DRAGCOEFFICIENT		= 13;
    private static final int REQUEST_SELECT_BODYWIDTH			= 26;
    private static final int REQUEST_SELECT_BODYLENGTH			= 27;
    private static final int REQUEST_SELECT_BODYHEIGHT			= 28;
    private static final int REQUEST_SELECT_WHEELBASE			= 29;
    private static final int REQUEST_SELECT_AXLES				= 33;
    /**
     * Used for the image picked from the gallery in addSnapshot; the result is saved as the
     * vehicle image.
     */
    private static final int REQUEST_SELECT_SNAPSHOT			= 21;

    private static final int REQUEST_SELECT_ENGINE				=  2;
    private static final int REQUEST_SELECT_INTAKE				=  3;
    private static final int REQUEST_SELECT_MAXTORQUE			=  5;
    private static final int REQUEST_SELECT_MAXTORQUE_RPM		=  6;
    private static final int REQUEST_SELECT_MAXPOWER			=  7;
    private static final int REQUEST_SELECT_MAXPOWER_RPM		=  8;
    private static final int REQUEST_SELECT_MAXRPM				=  9;
    private static final int REQUEST_SELECT_SHIFTFLASH			= 10;
    private static final int REQUEST_SELECT_DISPLACEMENT		= 23;
    private static final int REQUEST_SELECT_EFFICIENCY			= 22;
    private static final int REQUEST_SELECT_TANKVOLUME			= 24;
    private static final int REQUEST_SELECT_MASSFACTOR          = 18;
    /**
     * Used for the odometer editor opened from a history row of type 4; the result becomes a
     * start-offset event.
     */
    private static final int REQUEST_SELECT_ODOMETER    		= 34;

    /**
     * Sends each result, by request code, to its setter. A result other than RESULT_OK changes
     * nothing. The long value extra is narrowed to int or short before use. The list is refreshed
     * after the switch for every request code, cancelled ones included.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_SELECT_VEHICLE_TYPE:
                if ( resultCode == RESULT_OK ) {
                    changeVehicleType(intent.getIntExtra("selectedIndex", 0));
                }
                break;
            case REQUEST_SELECT_ENGINE:
                if ( resultCode == RESULT_OK ) {
                    setEngineType(intent.getIntExtra("selectedIndex", 0));
                }
                break;
            case REQUEST_SELECT_INTAKE:
                if ( resultCode == RESULT_OK ) {
                    setIntakeType(intent.getIntExtra("selectedIndex", 0));
                }
                break;
            case REQUEST_SELECT_DRIVEWHEELS:
                if ( resultCode == RESULT_OK ) {
                    setDriveWheels(intent.getIntExtra("selectedIndex", 0));
                }
                break;
            case REQUEST_SELECT_MAXTORQUE:
                if ( resultCode == RESULT_OK ) {
                    setMaxTorque((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_MAXTORQUE_RPM:
                if ( resultCode == RESULT_OK ) {
                    setMaxTorqueRpm((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_MAXPOWER:
                if ( resultCode == RESULT_OK ) {
                    setMaxPowerLocal((short) (int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_MAXPOWER_RPM:
                if ( resultCode == RESULT_OK ) {
                    setMaxPowerRpm((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_MAXRPM:
                if ( resultCode == RESULT_OK ) {
                    setMaxRpm((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_SHIFTFLASH:
                if ( resultCode == RESULT_OK ) {
                    setShiftFlashThreshold((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_DRIVERATIO:
                if ( resultCode == RESULT_OK ) {
                    setDriveRatio((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_GEARRATIO:
                if ( resultCode == RESULT_OK ) {
                    // Editing one past the last gear adds a new gear.
                    if ( gearIndex == Globals.getVehicles().getVehicleNumGears(vehicleIndex) ) {
                        // addGearRatio returns the new gear's index, which becomes gearIndex
                        // before the ratio is written.
                        gearIndex = Globals.getVehicles().addGearRatio(vehicleIndex);
                    }
                    // For example, with 5 gears an edit of gearIndex 5 first appends index 5, then
                    // stores the picked ratio in it.
                    Globals.getVehicles().changeGearRatio(vehicleIndex, gearIndex, (int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_DRAGCOEFFICIENT:
                if ( resultCode == RESULT_OK ) {
                    setDragCoefficient((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_FRONTAREA:
                if ( resultCode == RESULT_OK ) {
                    setFrontalArea((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_CURBWEIGHT:
                if ( resultCode == RESULT_OK ) {
                    setUnladenWeight((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_PAYLOAD:
                if ( resultCode == RESULT_OK ) {
                    setPayload((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_POWERLOSS:
                if ( resultCode == RESULT_OK ) {
                    setPowerloss((short) (int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_MASSFACTOR:
                if ( resultCode == RESULT_OK ) {
                    setMassfactor((short) (int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_WHEELS_FRONT:
                if ( resultCode == RESULT_OK ) {
                    setFrontWheels(intent.getStringExtra("wheel"));
                }
                break;
            case REQUEST_SELECT_WHEELS_REAR:
                if ( resultCode == RESULT_OK ) {
                    setRearWheels(intent.getStringExtra("wheel"));
                }
                break;
            case REQUEST_SELECT_SNAPSHOT:
                if ( resultCode == RESULT_OK ) {
                    // Store the picked image as the vehicle's image.
                    Uri imageUri = intent.getData();
                    FileOutputStream stream = null;
                    try {
                        // The bitmap is read from the picked content URI and written as a PNG at
                        // quality 100 to the vehicle's image path. The notification is posted only
                        // after compress returns. An IOException is printed and no notification is
                        // sent. The stream is closed in finally whether or not writing worked.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                        String imagePath = LapTimerMediaManager.getVehicleImagePath(vehicleIndex);
                        stream = new FileOutputStream(imagePath);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        GPSNotificationCenter.sharedNotificationCenter().postNotifications(68719476736L);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if ( stream != null ) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
            case REQUEST_SELECT_EFFICIENCY:
                if ( resultCode == RESULT_OK ) {
                    setVolumetricEfficiency((short) (int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_DISPLACEMENT:
                if ( resultCode == RESULT_OK ) {
                    setDisplacement((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_TANKVOLUME:
                if ( resultCode == RESULT_OK ) {
                    setTankVolume((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_GROSSMASS:
                if ( resultCode == RESULT_OK ) {
                    setGrossMass((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_BODYWIDTH:
                if ( resultCode == RESULT_OK ) {
                    setBodyWidth((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_BODYLENGTH:
                if ( resultCode == RESULT_OK ) {
                    setBodyLength((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_BODYHEIGHT:
                if ( resultCode == RESULT_OK ) {
                    setBodyHeight((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_WHEELBASE:
                if ( resultCode == RESULT_OK ) {
                    setWheelbase((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_TONGUEWEIGHT:
                if ( resultCode == RESULT_OK ) {
                    setTongueWeight((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_TOWINGCAPACITY:
                if ( resultCode == RESULT_OK ) {
                    setTowingCapacity((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_HITCHDISTANCE:
                if ( resultCode == RESULT_OK ) {
                    setHitchDistance((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_AXLES:
                if ( resultCode == RESULT_OK ) {
                    setAxles((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_ODOMETER:
                if ( resultCode == RESULT_OK ) {
                    addOdometerEvent(intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_BATTERY_CAPACITY:
                if ( resultCode == RESULT_OK ) {
                    setBatteryCapacity((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_MAX_POWER:
                if ( resultCode == RESULT_OK ) {
                    setMaxPower((short) (int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_CIRCUM_FRONT:
                if ( resultCode == RESULT_OK ) {
                    setFrontCircumference((int) intent.getLongExtra("value", 0L));
                }
                break;
            case REQUEST_SELECT_CIRCUM_REAR:
                if ( resultCode == RESULT_OK ) {
                    setRearCircumference((int) intent.getLongExtra("value", 0L));
                }
                break;
            default:
                break;
        }
        refreshAdapter();
    }

    // ---------------------------------------------------------------------------------------------------------
    //
    //	Actions to edit
    //
    // ---------------------------------------------------------------------------------------------------------

    private void editVin(View view) {
        // The dialog starts from the stored VIN, which may be null, and limits input to 17
        // characters. ChangeVINTextFieldDialog stores the confirmed text.
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        ChangeVINTextFieldDialog vinDialog = new ChangeVINTextFieldDialog();
        vinDialog.configure("Edit VIN", vehicle.vin, "A Vehicle Identification Number (VIN), is a unique 17 digit number used to identify motor vehicles.");
        vinDialog.setMaxTextLength(17);
        vinDialog.show(getFragmentManager(), "TextEditVIN");
    }

    /**
     * Called after most field setters. It re-checks whether the vehicle can be certified, with the
     * result forced to false while ClientServer.isOffline(). It rebuilds the menu only when the
     * result differs from the menu's last state, and may schedule the certification prompt.
     */
    private void updateCertificationPrompt() {
        if ( Defines.supportsAds ) {
            boolean certifiable = Globals.getVehicles().verifyAttributesForVehicleCertification(vehicleIndex, null);

            if ( ClientServer.isOffline() ) {
                certifiable = false;
            }

            // True exactly when the two states differ. The rebuild runs onPrepareOptionsMenu,
            // which then updates this.certifiable.
            if ((this.certifiable && !certifiable) || (!this.certifiable && certifiable)) {
                invalidateOptionsMenu();
            }

            String prefs = "kAskForVehicleCertification";
            // The prompt needs a certifiable vehicle, no earlier prompt in this process, and the
            // kAskForVehicleCertification preference set. It runs 500 ms later on a Handler,
            // re-reads the record then, and appears only if vehicleID is still 0.
            if ( certifiable && !certificationPrompted && PoorMansPalmOS.PrefGetAppBooleanPreference(prefs) ) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
                        if ( vehicle.vehicleID == 0 ) {
                            certificationPrompted = true;
                            Dialog.show(9973, vehicle.canonicName(),
                                    Defines.displayName,
                                    new Dialog.DialogResultListener(){
                                        @Override
                                        public void onSelection(int buttonIndex) {
                                            // Button 0 only closes the dialog. Button 1 turns the
                                            // preference off, so the prompt does not return.
                                            // Button 2 opens the certification screen.
                                            switch ( buttonIndex ) {
                                                case 0:
                                                    break;

                                                case 1:
                                                    String prefs = "kAskForVehicleCertification";
                                                    PoorMansPalmOS.PrefSetAppBooleanPreference(prefs, false);
                                                    break;

                                                case 2:
                                                    certify(null);
                                                    break;
                                            }
                                        }
                                    });
                        }
                    }
                }, 500L);
            }
        }
    }

    //---------------------------------------------------------------------
    // changeVehicleType: Set the value for the current vehicle.
    //---------------------------------------------------------------------
    //
    private void changeVehicleType( int value ) {
        // Applies the new type and rebuilds the menu, since default-gear-set visibility depends on
        // the type's classes.
        Globals.getVehicles().changeVehiclesType((short) vehicleIndex, value);
        refreshOptionsMenu();

        // Warn once when a motorbike type is selected.
        if ( Defines.lapMode == 0 && Vehicles.vehicleTypeInClasses(value, 1024) ) {
            String prefs = "kWarningMotorbikeUse";
            // In lap mode 0, for class 1024 types, dialog 9252 appears on every such change while
            // kWarningMotorbikeUse is set; button 1 clears the preference and stops it.
            if ( PoorMansPalmOS.PrefGetAppBooleanPreference(prefs) ) {
                Dialog.show(9252,
                        StringUtils.LOCSTR( Vehicles.vehicleTypeName(value) ),
                        Defines.appName,
                        new Dialog.DialogResultListener(){
                            @Override
                            public void onSelection(int buttonIndex) {
                                if (buttonIndex == 1){
                                    String prefs = "kWarningMotorbikeUse";
                                    PoorMansPalmOS.PrefSetAppBooleanPreference(prefs, false);
                                }
                            }
                        });
            }
        }
    }

    public void changeNote( final View view ) {
        // Opens a five-line text dialog prefilled with the current note; ChangeNoteTextFieldDialog
        // stores the confirmed text.
        ChangeNoteTextFieldDialog myDialog = new ChangeNoteTextFieldDialog();
        myDialog.configure("Edit Note", Globals.getVehicles().getVehicleNote(vehicleIndex), null);
        myDialog.setNumTextLines(5);
        myDialog.show(getFragmentManager(), "TextEditNote");
    }

    //---------------------------------------------------------------------
    // editGearRatio
    //---------------------------------------------------------------------
    //
    public void editGearRatio( int gearIndex ) {

        // An index of 65535 returns without opening an editor.
        if ( gearIndex == 65535 ) {
            return;
        }

        final int minValue = 40;
        final int maxValue = 999;

        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        Intent intent = new Intent( VehicleDetailsActivity.this, LongValueEditActivity.class );

        // An existing gear starts from its own ratio, and a new gear (index equal to the count)
        // starts from the previous gear's ratio. The first gear of an empty set starts at 0.
        // Ratios are in hundredths, so the 40 to 999 range covers 0.40 to 9.99.
        int suggestion = 0;
        if ( gearIndex < Globals.getVehicles().getVehicleNumGears(vehicleIndex) ) {
            suggestion = vehicle.gearRatios100[gearIndex];
        } else if ( gearIndex > 0 ) {
            suggestion = vehicle.gearRatios100[gearIndex-1];
        }

        intent.putExtra("value", (long)suggestion);
        intent.putExtra("fraction", 100);
        intent.putExtra("title", String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls_Gear__hu_Ratio), gearIndex+1) );
        intent.putExtra("valueTitle", "Ratio");
        intent.putExtra("minValue", (long)minValue);
        intent.putExtra("maxValue", (long)maxValue);
        intent.putExtra("help", "The gear ratio is the relationship between the engine's and the gear box's rounds per minute.");

        // Must be stored before the editor starts, because onActivityResult reads this.gearIndex
        // to decide which gear to write and whether to append one.
        this.gearIndex = gearIndex;
        startActivityForResult( intent, REQUEST_SELECT_GEARRATIO );
    }

    public void addGear( final View view ) {
        // Passing the current gear count makes editGearRatio treat the edit as a new gear: with 5
        // gears the editor opens for Gear 6.
        int suggestion = Globals.getVehicles().getVehicleNumGears(vehicleIndex);
        editGearRatio( suggestion );
    }

    public void addDefaultGearSet(final View view) {
        // Dialog 9232 asks first, and only button 0 applies setDefaultGearSet before redrawing.
        Dialog.show(9232, Defines.appName,
                new Dialog.DialogResultListener(){
                    @Override
                    public void onSelection(int buttonIndex) {
                        if (buttonIndex == 0){
                            Globals.getVehicles().setDefaultGearSet(vehicleIndex);
                            refreshAdapter();
                        }
                    }
                });
    }

    //---------------------------------------------------------------------
    // setPowerloss
    //---------------------------------------------------------------------
    //
    private void setPowerloss( short value ) {
        // Every setter below fetches the record, changes one field and writes it back with
        // changeVehicle. This one stores a whole percentage and does not call
        // updateCertificationPrompt.
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        vehicle._powerloss100 = value;
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
    }

    /**
     * massfactor100 is stored in hundredths exactly as edited; certification is not re-checked.
     */
    public void setMassfactor( short value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        vehicle.massfactor100 = value;
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
    }

    //---------------------------------------------------------------------
    // Vehicle Body geometry and factors
    //---------------------------------------------------------------------
    //
    private void setDragCoefficient( int value ) {
        // _cW100 is stored exactly as edited, in hundredths, and certification is re-checked
        // because the value can change the result.
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        vehicle._cW100 = value;
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    public void setFrontalArea( int value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // The local area is converted back to stored thousandths before saving.
        vehicle._frontSurface1000 = Units.smallAreaFromLocalSmallArea(value);
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void setUnladenWeight( int value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // The whole local value is multiplied by 4 into quarter units before conversion, so a
        // local 1500 becomes 6000.
        vehicle.unladenWeight4 = Units.weightFromLocalWeight(value * 4);
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void setPayload( int value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Same quarter-unit conversion as the unladen weight; the Full Weight row uses both.
        vehicle.payload4 = Units.weightFromLocalWeight(value * 4);
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void setGrossMass( int value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Same quarter-unit conversion. A non-zero gross mass enables the over-limit icon on Full
        // Weight.
        vehicle.grossVehicleMass4 = Units.weightFromLocalWeight(value * 4);
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void setBodyWidth( int value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Local small-size units are converted to stored thousandths.
        vehicle.bodyWidth1000 = Units.smallSizeFromLocalSmallSize(value);
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void setBodyHeight( int value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Same small-size conversion as width and length.
        vehicle.bodyHeight1000 = Units.smallSizeFromLocalSmallSize(value);
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void setAxles(int value){
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        vehicle.axles = value;
        // One axle or none clears the wheelbase. This matches the Wheelbase row, which needs more
        // than one axle unless the type is in class 4.
        if ( vehicle.axles <= 1 ) {
            vehicle.wheelbase1000 = 0;
        }
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void addOdometerEvent( long value ) {
        // The reading arrives in whole km or mi and is converted to internal tenths. It becomes a
        // start-offset event of class 1, dated now in UTC, that does not reset maintenance.
        long distance10 = Units.KmMiToDistance(value);
        VehicleEvents.VehicleEventStartOffsetType event = new VehicleEvents.VehicleEventStartOffsetType();
        event.vehicleIndex = (short) vehicleIndex;
        event.distance10 = distance10;
        event.distanceAtStart10 = distance10;
        event.resetMaintenance = false;
        event.secondsAtStart = PoorMansPalmOS.TimDesktopLocalTimeToUTC(PoorMansPalmOS.TimGetSeconds());
        event.eventClass = 1;
        // The overall distance is read before the event is added. A reading at or below it opens
        // the event details screen, while a higher reading is only added.
        boolean beyondOverall = (distance10 > Globals.getVehicles().getVehicleHistoryOverallDistance10(vehicleIndex));

        int eventIndex = Globals.getVehicles().getEvents().addEvent(event);
        if ( !beyondOverall ) {
            Intent intent = new Intent(VehicleDetailsActivity.this, VehicleEventDetailsActivity.class);
            intent.putExtra("eventIndex", eventIndex);
            intent.putExtra("overallDistance10", distance10);
            startActivity(intent);
        }
    }

    //---------------------------------------------------------------------
    // Vehicle Chassis and Body properties:
    //---------------------------------------------------------------------
    //
    private void setBodyLength( int value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Same small-size conversion as the other body dimensions.
        vehicle.bodyLength1000 = Units.smallSizeFromLocalSmallSize(value);
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void setWheelbase( int value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Stored even when the Wheelbase row would not be shown; setAxles is the only code here
        // that clears it.
        vehicle.wheelbase1000 = Units.smallSizeFromLocalSmallSize(value);
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void setHitchDistance( int value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Same small-size conversion; used only for Tow rows of class 8 types.
        vehicle.distanceHitchToAxles1000 = Units.smallSizeFromLocalSmallSize(value);
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    //---------------------------------------------------------------------
    // Vehicle Towing
    //---------------------------------------------------------------------
    //
    private void setTongueWeight( int value ) {
        // Quarter-unit conversion as for the Body weights; certification is not re-checked.
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        vehicle.tongueWeight4 = Units.weightFromLocalWeight(value * 4);
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
    }

    private void setTowingCapacity( int value ) {
        // Quarter-unit conversion; certification is not re-checked.
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        vehicle.towingCapacity4 = Units.weightFromLocalWeight(value * 4);
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
    }

    //---------------------------------------------------------------------
    // Vehicle Powertrain
    //---------------------------------------------------------------------
    //
    private void setEngineType( int value ) {
        // Changing the engine type can change how many Powertrain rows exist and how
        // adjustRowForEngineType maps them; the next refresh picks that up.
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        vehicle.engineType = value;
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void setIntakeType( int value ) {
        // The selected intake index is stored as returned by the selection screen.
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        vehicle.intakeType = value;
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void setMaxTorque( int value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Whole local units × 10 gives local tenths before conversion, so 350 becomes 3500.
        vehicle.maxTorque10 = Units.torqueFromLocalTorque(value * 10);
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void setMaxTorqueRpm( int value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Revolutions per minute are stored unchanged; no unit conversion applies.
        vehicle._maxTorqueRPM = value;
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void setMaxPowerLocal( short value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Whole local units × 10 are narrowed to short and converted back to stored tenths.
        vehicle._maxPower10 = Units.powerFromLocalPower((short)(value * 10));
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void setMaxPower( short value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Chassis power arrives in watts and is stored in hundreds of watts, rounded: 750 gives
        // 7.5, which rounds to 8 and later shows as 800 W.
        vehicle._maxPower10 = (int)Math.round(value / 100.0 );
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void setMaxPowerRpm( int value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Stored unchanged, like the other RPM values.
        vehicle._maxPowerRPM = value;
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void setMaxRpm( int value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Stored unchanged. The gear rows compute their speed limits from maxRPM(), so they change
        // with it.
        vehicle._maxRPM = value;
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void setShiftFlashThreshold( int value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Stored as a whole percentage without certification re-check; deleting the row resets it
        // to 90.
        vehicle.shiftGearThreshold100 = value;
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
    }

    private void setVolumetricEfficiency( short value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Stored without certification re-check; deleting the row resets it to 75.
        vehicle._volumetricEfficiency100 = value;
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
    }

    private void setDisplacement( int value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Cubic centimetres are stored unchanged.
        vehicle.displacement1000 = value;
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void setTankVolume( int value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // The editor already returns tenths (fraction 10), so the value is converted without
        // scaling.
        vehicle.tankVolume10 = Units.volumeFromLocalVolume(value);
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void setBatteryCapacity( int value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Watt hours are stored unchanged, and certification is not re-checked.
        vehicle.batteryCapacity = value;
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
    }

    public void addSnapshot(final View view) {
        // Picks any image type. The result returns under REQUEST_SELECT_SNAPSHOT and is saved as
        // this vehicle's image.
        Intent myIntent = new Intent(android.content.Intent.ACTION_PICK);
        myIntent.setType("image/*");
        startActivityForResult(myIntent, REQUEST_SELECT_SNAPSHOT);
    }

    public void addMaintenance(final View view) {
        // Creates an empty repeating maintenance definition of class 3, with no name, no periods
        // and no distance, and opens it for editing.
        VehicleEvents.VehicleEventMaintenanceDefinitionType repeatingEvent = new VehicleEvents.VehicleEventMaintenanceDefinitionType();
        long overallDistance = getOverallDistance();

        repeatingEvent.vehicleIndex = (short) vehicleIndex;
        repeatingEvent.distance10 = (long)0;
        repeatingEvent.name = null;
        repeatingEvent.monthsPeriod = 0;
        repeatingEvent.firstMonthsPeriod = 0;
        repeatingEvent.distancePeriod10 = (long)0;
        repeatingEvent.firstDistancePeriod10 = (long)0;
        repeatingEvent.resettingMaintenanceID = 0;
        repeatingEvent.closed = false;
        repeatingEvent.eventClass = 3;
        int repeatEventIndex = Globals.getVehicles().getEvents().addEvent(repeatingEvent);
        // resettingMaintenanceID is set to the definition's own maintenanceID, read after
        // addEvent, and the event is saved again. The index returned by changeEvent is the one
        // passed to the detail screen.
        repeatingEvent.resettingMaintenanceID = repeatingEvent.maintenanceID;
        int newRepeatEventIndex = Globals.getVehicles().getEvents().changeEvent(repeatEventIndex, repeatingEvent);

        Intent intent = new Intent(VehicleDetailsActivity.this, VehicleEventDetailsActivity.class);
        intent.putExtra("eventIndex", newRepeatEventIndex);
        intent.putExtra("overallDistance10", overallDistance);
        startActivity(intent);
    }

    public void addEvent(final View view) {
        // Creates an ad-hoc event of class 3 at the current overall distance and the current time
        // in UTC, then opens it for editing.
        VehicleEvents.VehicleEventAdHocEventType adhocEvent = new VehicleEvents.VehicleEventAdHocEventType();
        long overallDistance = getOverallDistance();

        adhocEvent.vehicleIndex = (short) vehicleIndex;
        adhocEvent.distance10 = overallDistance;
        adhocEvent.secondsEvent = PoorMansPalmOS.TimDesktopLocalTimeToUTC(PoorMansPalmOS.TimGetSeconds());
        adhocEvent.eventClass = 3;
        int eventIndex = Globals.getVehicles().getEvents().addEvent(adhocEvent);

        Intent intent = new Intent(VehicleDetailsActivity.this, VehicleEventDetailsActivity.class);
        intent.putExtra("eventIndex", eventIndex);
        intent.putExtra("overallDistance10", overallDistance);
        startActivity(intent);
    }

    //---------------------------------------------------------------------
    // Power Transmission
    //---------------------------------------------------------------------
    //
    private void setFrontWheels( String value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // For class 4 types, a rear wheel that is not yet valid gets the same size, parsed again
        // from the string. A valid rear wheel is kept.
        vehicle._frontWheels = WheelType.wheelFromWheelString( value );
        if (    Vehicles.vehicleTypeInClasses(vehicle.type, 4) &&
                !vehicle._rearWheels.isValid() ) {
            vehicle._rearWheels = WheelType.wheelFromWheelString(value);
        }
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void setFrontCircumference(int value) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Changes only the circumference of the existing front wheel, leaving its size string as
        // it was.
        vehicle._frontWheels._circumference1000 = Units.smallSizeFromLocalSmallSize(value);
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
    }

    private void setRearWheels( String value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Mirror of setFrontWheels: for class 4 types an invalid front wheel takes the rear size.
        vehicle._rearWheels = WheelType.wheelFromWheelString( value );
        if (    Vehicles.vehicleTypeInClasses(vehicle.type, 4) &&
                !vehicle._frontWheels.isValid() ) {
            vehicle._frontWheels = WheelType.wheelFromWheelString(value);
        }
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void setRearCircumference(int value) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Changes only the rear wheel's circumference; certification is not re-checked.
        vehicle._rearWheels._circumference1000 = Units.smallSizeFromLocalSmallSize(value);
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
    }

    private void setDriveRatio( int value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Stored in hundredths exactly as edited (10 to 900, i.e. 0.10 to 9.00).
        vehicle._driveRatio100 = value;
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    private void setDriveWheels( int value ) {
        Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        // Stores the index returned by the selection screen; the Drive row maps 1, 2 and 3 to
        // rear, front and all-wheel.
        vehicle.driveWheels = value;
        Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
        updateCertificationPrompt();
    }

    //---------------------------------------------------------------------
    // Vehicle History handling
    //---------------------------------------------------------------------
    // Builds the history filter flags; the lap filter preference applies in lap mode 0 only.
    //
    protected int getHistoryFlags(boolean showCertifications) {
        // Bit 8 shows certifications, and bit 2 is always set. In lap mode 0 bit 4 is set, and bit
        // 1 is added when kVehicleHistoryLapFilter is off. For example, lap mode 0 with the filter
        // off gives 4|1|2 = 7, with it on gives 6, and other lap modes give 2.
        int flags = showCertifications ? 8 : 0;
        if ( Defines.lapMode == 0 ) {
            flags |= 4;
            if ( !PoorMansPalmOS.PrefGetAppBooleanPreference("kVehicleHistoryLapFilter") ) {
                flags |= 1;
            }
        }
        return ( flags | 2 );
    }

    protected int getHistoryFilterFlags() {
        // The history sections always use the flags without certifications, so counting, drawing,
        // selecting and deleting all address the same list.
        return ( getHistoryFlags(false) );
    }

    protected long getOverallDistance() {
        // Used as the current odometer for new events, the odometer editor and the maintenance due
        // texts.
        long totalDistance10 = Globals.getVehicles().getVehicleHistoryOverallDistance10(vehicleIndex);
        return ( totalDistance10 );
    }

    private static final String formatMonthsOrDays(int days) {
        // Up to 60 days prints days. Above that, days divided by 30.43 and rounded gives months:
        // 90 gives 2.96, shown as 3 months, and 61 gives 2 months.
        if ( days > 60 ) {
            int months = (int)Math.round((double)days / 30.43);
            return ( String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls__hu_months), months) );
        }
        else {
            return ( String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls__hu_days), days) );
        }
    }

    private static final String formatDistanceStatus(long serviceMileage, long currentMileage) {
        // The absolute difference is converted to km or mi. Equal mileages count as not overdue
        // and read as due in 0.
        boolean distanceOverdue = currentMileage > serviceMileage;
        if ( distanceOverdue ) {
            return ( String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls_Overdue_for___0f__s), Units.DistanceToKmMi(currentMileage - serviceMileage), Units.DistanceUnitStr()));
        }
        else {
            return ( String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls_Due_in___0f__s), Units.DistanceToKmMi(serviceMileage - currentMileage), Units.DistanceUnitStr()));
        }
    }

    private static final String formatTimeStatus(long serviceTime) {
        long current = PoorMansPalmOS.TimDesktopLocalTimeToUTC(PoorMansPalmOS.TimGetSeconds());
        boolean timeOverdue = current > serviceTime;
        if ( timeOverdue ) {
            // Seconds become hours, and adding 12 before dividing by 24 rounds to the nearest day:
            // 35 hours give 1 day and 36 hours give 2.
            int days = (int)( (((current - serviceTime ) / 60L) / 60L + 12L) / 24L);
            return ( String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Overdue_since___), formatMonthsOrDays(days) ));
        }
        else {
            int days = (int)( (((serviceTime - current ) / 60L) / 60L + 12L) / 24L);
            return ( String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Due_in___), formatMonthsOrDays(days) ));
        }
    }

    public static String describeMaintenanceEvent(VehicleEvents.VehicleEventMaintenanceEventType vehicleMaintenanceItem, long totalDistance10, out_boolean out_overdueDistance, out_boolean out_overdueTime) {
        // Returns a maintenance item's subtitle and reports, through the out parameters, whether
        // it is overdue by distance and by time. Null out parameters are skipped. A done item
        // shows its date. An open item combines due distance and due time when both exist, uses
        // formatDistanceStatus or formatTimeStatus when one exists, and otherwise keeps the
        // Unknown text.
        String subTitle = null;
        boolean overdueDistance = false;
        boolean overdueTime = false;
        // Both flags start false, so they are defined even when the item is done or has no due
        // data.
        if ( out_overdueDistance != null ) {
            out_overdueDistance.value = false;
        }
        if ( out_overdueTime != null ) {
            out_overdueTime.value = false;
        }

        if ( vehicleMaintenanceItem.done ) {
            subTitle = StringUtils.dateStringLocalized(vehicleMaintenanceItem.secondsEvent, true, false);
        }
        else {
            // Fill placeholder first, then try to set real due date.
            subTitle = StringUtils.LOCSTR(R.string.ls_Unknown);

            // A due distance exists when distance10 is not VehicleEvents.invalidIndex; a due time
            // exists when secondsEvent is positive.
            boolean hasDueMileage = (vehicleMaintenanceItem.distance10 != VehicleEvents.invalidIndex);
            boolean hasDueTime = (vehicleMaintenanceItem.secondsEvent > 0);

            if ( hasDueMileage && hasDueTime ) {
                // Overdue is if now is bigger than service milestone.
                overdueDistance = totalDistance10 > vehicleMaintenanceItem.distance10;
                long currentSeconds = PoorMansPalmOS.TimDesktopLocalTimeToUTC(PoorMansPalmOS.TimGetSeconds());
                overdueTime = currentSeconds > vehicleMaintenanceItem.secondsEvent;
                // When both are overdue, the text gives the distance over and the time since; when
                // one is overdue, only that one. When neither is overdue, it gives the distance
                // left and the time left, with days rounded as in formatTimeStatus.
                if ( overdueDistance && overdueTime ) {
                    int days = (int) ((((currentSeconds - vehicleMaintenanceItem.secondsEvent) / 60L) / 60L + 12L) / 24L);
                    subTitle = String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls_Overdue_for___0f__s_and_since___), Units.DistanceToKmMi(totalDistance10 - vehicleMaintenanceItem.distance10), Units.DistanceUnitStr(), formatMonthsOrDays(days));
                }
                else if ( overdueDistance ) {
                    subTitle = String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls_Overdue_for___0f__s), Units.DistanceToKmMi(totalDistance10 - vehicleMaintenanceItem.distance10), Units.DistanceUnitStr());
                }
                else if ( overdueTime ) {
                    int days = (int) ((((currentSeconds - vehicleMaintenanceItem.secondsEvent) / 60L) / 60L + 12L) / 24L);
                    subTitle = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Overdue_since___), formatMonthsOrDays(days));
                }
                else {
                    int days = (int) ((((vehicleMaintenanceItem.secondsEvent - currentSeconds) / 60L) / 60L + 12L) / 24L);
                    subTitle = String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls_Due_in___0f__s_or___), Units.DistanceToKmMi(vehicleMaintenanceItem.distance10 - totalDistance10), Units.DistanceUnitStr(), formatMonthsOrDays(days));
                }
            }
            else if ( hasDueMileage ) {
                overdueDistance = totalDistance10 > vehicleMaintenanceItem.distance10;
                subTitle = formatDistanceStatus( vehicleMaintenanceItem.distance10, totalDistance10 );
            }
            else if ( hasDueTime ) {
                long currentSeconds = PoorMansPalmOS.TimDesktopLocalTimeToUTC(PoorMansPalmOS.TimGetSeconds());
                overdueTime = currentSeconds > vehicleMaintenanceItem.secondsEvent;
                subTitle = formatTimeStatus( vehicleMaintenanceItem.secondsEvent );
            }
        }

        if ( out_overdueDistance != null ) {
            out_overdueDistance.value = overdueDistance;
        }
        if ( out_overdueTime != null ) {
            out_overdueTime.value = overdueTime;
        }

        return subTitle;
    }

    public static String describeMaintenanceRepeat(VehicleEvents.VehicleEventMaintenanceDefinitionType vehicleMaintenanceItem, boolean onDetailsPage) {

        String message = null;
        // A closed repeat reads as finished, and a month period takes precedence over a distance
        // period. Years are used when both the first and the repeat periods divide by 12: first 12
        // and repeat 24 read due after 1, repeats every 2 years. A first period that is 0 or equal
        // to the repeat period is not mentioned.
        if ( vehicleMaintenanceItem.closed ) {
            message = StringUtils.LOCSTR(R.string.ls_Repeat_finished);
        } else {
            boolean hasTimePeriod = vehicleMaintenanceItem.monthsPeriod > 0;

            if (hasTimePeriod) {
                boolean firstIsDifferentFromRepeats = (vehicleMaintenanceItem.firstMonthsPeriod != vehicleMaintenanceItem.monthsPeriod && vehicleMaintenanceItem.firstMonthsPeriod != 0);
                boolean timePeriodIsYears = ((vehicleMaintenanceItem.firstMonthsPeriod % 12 == 0) && (vehicleMaintenanceItem.monthsPeriod % 12 == 0));

                if (timePeriodIsYears) {
                    if (firstIsDifferentFromRepeats) {
                        message = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Due_after__hu_years__repeats_every__hu_years), vehicleMaintenanceItem.firstMonthsPeriod / 12, vehicleMaintenanceItem.monthsPeriod / 12);
                    } else {
                        message = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Repeats_every__hu_years), vehicleMaintenanceItem.monthsPeriod / 12);
                    }
                } else {
                    if (firstIsDifferentFromRepeats) {
                        message = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Due_after__hu_months_and_repeats_every__hu_months), vehicleMaintenanceItem.firstMonthsPeriod, vehicleMaintenanceItem.monthsPeriod);
                    } else {
                        message = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Repeats_every__hu_months), vehicleMaintenanceItem.monthsPeriod);
                    }
                }
                // Off the details page, a distance period is appended to the time text as an
                // alternative.
                if ( !onDetailsPage && vehicleMaintenanceItem.distancePeriod10 > 0 ) {
                    message = message + String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls__or___0f__s), Units.DistanceToKmMi(vehicleMaintenanceItem.distancePeriod10), Units.DistanceUnitStr());
                }
            } else {
                boolean hasMileagePeriod = vehicleMaintenanceItem.distancePeriod10 > 0;
                // With no month period, a positive distance period is described the same way.
                // Without any period the text is undefined.
                boolean firstIsDifferentFromRepeats = (vehicleMaintenanceItem.firstDistancePeriod10 != vehicleMaintenanceItem.distancePeriod10 && vehicleMaintenanceItem.firstDistancePeriod10 != 0);

                if (hasMileagePeriod) {
                    if (firstIsDifferentFromRepeats) {
                        message = String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls_Due_after___0f__s_and_repeats_every___0f__s), Units.DistanceToKmMi(vehicleMaintenanceItem.firstDistancePeriod10), Units.DistanceUnitStr(), Units.DistanceToKmMi(vehicleMaintenanceItem.distancePeriod10), Units.DistanceUnitStr());
                    } else {
                        message = String.format(Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls_Repeats_every___0f__s), Units.DistanceToKmMi(vehicleMaintenanceItem.distancePeriod10), Units.DistanceUnitStr());
                    }
                } else {
                    message = StringUtils.LOCSTR(R.string.ls_Repeat_undefined);
                }
            }
        }
        return ( message );
    }

    // Row action flags for a history item (1 = can delete, 2 = can action).
    //
    private int getHistoryTypeCode(Vehicles.VehicleHistoryType vehicleHistoryItem) {
        // Events (type 1) can be actioned and deleted, and laps (type 2) only actioned. Filter and
        // odometer rows, other types and null items get 0, so they are not highlighted and cannot
        // be deleted.
        if ( vehicleHistoryItem != null ) {
            switch ( vehicleHistoryItem.type ) {
                case 1: // event
                    return ( 3 );

                case 2: // lap
                    return ( 2 );
            }
        }
        return 0;
    }

    private boolean openHistoryItem(Vehicles.VehicleHistoryType vehicleHistoryItem, IndexPath indexPath, long totalDistance10) {
        // Events open their details with the current overall distance, and laps open
        // LapDetailsActivity. Type 3 flips the lap-filter preference and redraws, which changes
        // getHistoryFlags and therefore the list itself. Type 4 opens the odometer editor. Returns
        // false only for other types; a null item returns true without doing anything.
        boolean processed = true;
        Intent intent;

        if ( vehicleHistoryItem != null ) {
            switch (vehicleHistoryItem.type) {
                case 1: // event
                    int eventIndex = vehicleHistoryItem.eventOrLapIndex;
                    intent = new Intent(this, VehicleEventDetailsActivity.class);
                    intent.putExtra("eventIndex", eventIndex);
                    intent.putExtra("overallDistance10", totalDistance10);
                    startActivity(intent);
                    break;

                case 2: // lap
                    int lapIndex = vehicleHistoryItem.eventOrLapIndex;
                    intent = new Intent(this, LapDetailsActivity.class);
                    intent.putExtra("lapIndex", lapIndex);
                    startActivity(intent);
                    break;

                case 3: // lap filter toggle
                    PoorMansPalmOS.PrefSetAppBooleanPreference("kVehicleHistoryLapFilter", !PoorMansPalmOS.PrefGetAppBooleanPreference("kVehicleHistoryLapFilter"));
                    refreshAdapter();
                    break;

                case 4: // odometer
                    intent = new Intent(VehicleDetailsActivity.this, LongValueEditActivity.class);
                    // Starts at the overall distance rounded to whole km or mi, with an upper
                    // bound of 400000 for metric units and 250000 otherwise.
                    intent.putExtra("value", Math.round(Units.DistanceToKmMi(totalDistance10)));
                    intent.putExtra("fraction", 1);
                    intent.putExtra("title", "Odometer");
                    intent.putExtra("valueTitle", "Value");
                    intent.putExtra("minValue", (long)0);
                    intent.putExtra("maxValue", Units.UseMetricUnits() ?  400000L : 250000L);
                    intent.putExtra("help", "Odometer value you want to add to vehicle's timeline.");
                    startActivityForResult(intent, REQUEST_SELECT_ODOMETER);
                    break;

                default:
                    processed = false;
                    break;
            }
        }
        return ( processed );
    }

    // Execute deletion of a row in the trip history.
    //
    private void deleteHistoryItem(Vehicles.VehicleHistoryType vehicleHistoryItem, VehicleEvents.DeleteEventListener deleteEventListener) {
        // Only events (type 1) are deleted, interactively through deleteEventInteractive, which
        // reports to the listener. Any other item reports false at once, so the caller still
        // refreshes.
        if ( vehicleHistoryItem != null && vehicleHistoryItem.type == 1 ) {
            int eventIndex = vehicleHistoryItem.eventOrLapIndex;

            Globals.getVehicles().getEvents().deleteEventInteractive(eventIndex, false, deleteEventListener);
        }
        else if ( deleteEventListener != null ) {
            deleteEventListener.onResult(false);
        }
    }

    /**
     * Section IDs are fixed values independent of position; getSectionIds decides which ones
     * appear and in what order.
     */
    private static final int SectionGeneral				= 0;
    private static final int SectionRegularServices		= 1;
    private static final int SectionGarage				= 2;
    private static final int SectionPowertrain			= 3;
    private static final int SectionChassis				= 4;
    private static final int SectionTransmission		= 5;
    private static final int SectionBody				= 6;
    private static final int SectionDrivetrain			= 7;
    private static final int SectionTow					= 8;
    private static final int SectionOBD					= 9;

    /**
     * Categories 1 to 6 map to list icons, and any other value gives 0, the value used elsewhere
     * here for a cell without an icon.
     */
    public static int getCategoryIcon(int category) {
        int categoryIcon = 0;
        switch (category) {
            case 1:
                categoryIcon = R.drawable.listiconcontract;
                break;
            case 2:
                categoryIcon = R.drawable.listiconlegal;
                break;
            case 3:
                categoryIcon = R.drawable.listiconworkshop;
                break;
            case 4:
                categoryIcon = R.drawable.listicontires;
                break;
            case 5:
                categoryIcon = R.drawable.listiconfluid;
                break;
            case 6:
                categoryIcon = R.drawable.listiconfuel;
                break;
        }
        return categoryIcon;
    }

    public static String getCategoryName(int category) {
        // Same six categories as getCategoryIcon; any other value reads Undefined.
        String categoryName = "Undefined";
        switch (category) {
            case 1:
                categoryName = "Documentation";
                break;
            case 2:
                categoryName = "Legal";
                break;
            case 3:
                categoryName = "Workshop";
                break;
            case 4:
                categoryName = "Tires";
                break;
            case 5:
                categoryName = "Fluids";
                break;
            case 6:
                categoryName = "Fuel";
                break;
        }
        return categoryName;
    }

    // ---------------------------------------------------------------------------------------------------------
    //
    //	Input Dialogs for text
    //
    // ---------------------------------------------------------------------------------------------------------

    public static class ChangeVINTextFieldDialog extends InputDialogFragment {
        /**
         * Static nested dialog that finds its screen through LapTimerApplication.currentActivity()
         * rather than keeping a reference. When that is not a VehicleDetailsActivity it only logs
         * and stores nothing.
         */
        @Override
        public void onInputConfirmed(CharSequence value) {
            VehicleDetailsActivity vehicleActivity = null;
            Activity activity = LapTimerApplication.currentActivity();
            if (activity != null && activity instanceof VehicleDetailsActivity) {
                vehicleActivity = (VehicleDetailsActivity)activity;
            }
            if ( vehicleActivity != null ) {
                String vin = null;
                // Input is padded and then cut to its first 17 characters: "ABC" becomes "ABC"
                // followed by 14 zeros. A null value leaves the VIN untouched.
                if ( value != null ) {
                    vin = value + "00000000000000000"; // pad short VINs with zeros, then cut to 17 characters
                    vin = vin.substring(0, 17);
                }
                if ( vin != null ) {
                    Vehicles.VehicleType vehicle = Globals.getVehicles().getVehicle(vehicleActivity.vehicleIndex);
                    vehicle.vin = vin;
                    Globals.getVehicles().changeVehicle(vehicleActivity.vehicleIndex, vehicle);
                    vehicleActivity.refreshAdapter();
                }
            } else {
                Log.e("ERROR", "ChangeVINTextFieldDialog created without activity set!");
            }
        }
    }

    /**
     * Works like the VIN dialog, except that it calls LapTimerApplication.updateCurrentActivity()
     * before the lookup. The confirmed text replaces the note as given, and the list is redrawn.
     */
    public static class ChangeNoteTextFieldDialog extends InputDialogFragment {

        @Override
        public void onInputConfirmed(CharSequence string) {
            LapTimerApplication.updateCurrentActivity();
            VehicleDetailsActivity vehicleDetailsActivity = null;
            Activity activity = LapTimerApplication.currentActivity();
            if (activity != null && activity instanceof VehicleDetailsActivity) {
                vehicleDetailsActivity = (VehicleDetailsActivity)activity;
            }
            if ( vehicleDetailsActivity != null ) {
                Globals.getVehicles().changeVehicleNoteFromStr((short) vehicleDetailsActivity.vehicleIndex, string.toString());
                vehicleDetailsActivity.refreshAfterNoteChange(true);
            } else {
                Log.e("ERROR", "ChangeNoteTextFieldDialog created without activity set!");
            }
        }
    }

}
