/*
 * Edits a vehicle description, or searches the server's vehicle catalogue for a new one, as a list
 * of Type, Make, Model, Style, Year, Country and Name rows. Tapping a row opens either a text
 * dialog fed with server suggestions or a picker activity. Each result goes through a change
 * method; for a new vehicle these clear every field below the edited one, and for a stored vehicle
 * they write it back. For a new vehicle, tryFillNextField walks the fields from the top and fills
 * any field whose suggestion list has exactly one entry. The nested CompletionQueue runs one
 * suggestion request at a time, so later requests can use fields that earlier replies filled in.
 * saveVehicle then downloads the matched vehicle or appends the local one, and returns its index
 * to the caller.
 */
package com.obrivik.laptimer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.BackgroundLayerActivity;
import com.obrivik.gpslibrary.model.ClientServer;
import com.obrivik.gpslibrary.model.LapTimerXMLImporter;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.activities.picker.LongValueEditActivity;
import com.obrivik.laptimer.activities.selection.CountrySelectionActivity;
import com.obrivik.laptimer.activities.selection.VehicleTypeSelectionActivity;
import com.obrivik.laptimer.views.cells.LabeledCell;
import com.obrivik.laptimer.views.cells.LabeledValueCell;
import com.obrivik.tripmaster.R;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import unnamed.ActivityView;
import unnamed.IndexPath;
import unnamed.InputDialogFragment;
import unnamed.LapTimerMediaManager;
import unnamed.MainThreadUtils;
import unnamed.TableView;
import unnamed.ThemeHelper;

/**
 * The vehicleIndex field decides the mode: 65535 means a new vehicle is being found or created,
 * and any other value edits the stored vehicle at that index.
 */
public class VehicleDescriptionDetailsActivity extends BackgroundLayerActivity {
    /**
     * Renames the stored vehicle at vehicleIndex and moves its image file if the image path
     * changes with the name.
     */
    public static void renameVehicle(String name, int vehicleIndex) {
        if (vehicleIndex == 65535)
            Log.e("ERROR", "changeVehicleName called with INVALIDINDEX");

        // The image path is read before the rename because it may be different afterwards. A null
        // oldFilePath means there is no image to move.
        String oldFilePath = LapTimerMediaManager.getVehicleImagePath(vehicleIndex);
        if (!LapTimerMediaManager.hasVehicleImage(vehicleIndex))
            oldFilePath = null;

        // changeVehicleName takes a short, so the index is narrowed to 16 bits here.
        final Vehicles vehicles = Globals.getVehicles();
        vehicles.changeVehicleName((short) vehicleIndex, name);

        // Comparing the image path from before and after the rename decides whether the file must
        // move. If the paths match, the file stays where it is.
        if (oldFilePath != null) {
            final String newFilePath = LapTimerMediaManager.getVehicleImagePath(vehicleIndex);
            if (!oldFilePath.equals(newFilePath)) {
                final File oldFile = new File(oldFilePath);
                final File newFile = new File(newFilePath);
                oldFile.renameTo(newFile);
            }
        }
    }

    /**
     * Drops any individual name so the display name comes from the vehicle's fields again. For a
     * stored vehicle it then renames the entry and reloads it into the given object, and it
     * returns the resulting display name.
     */
    public static String saveAndGetName(Vehicles.VehicleType vehicle, int vehicleIndex) {
        vehicle.resetIndividualName();

        // A new vehicle (65535) is not stored yet, so only its in-memory name is reset.
        if (vehicleIndex != 65535) {
            VehicleDescriptionDetailsActivity.renameVehicle(vehicle.displayName(), vehicleIndex);
            // Reloading copies the stored record back into the caller's object, so the returned
            // name matches what was saved.
            Globals.getVehicles().getVehicleInPlace(vehicleIndex, vehicle);
        }

        return vehicle.displayName();
    }

    // Intent parameters
    private int vehicleIndex; // 65535 while finding a new vehicle
    /**
     * Passed to VehicleTypeSelectionActivity to limit which types can be chosen. It defaults to 4
     * when the intent does not supply it.
     */
    private int vehicleClasses;
    /**
     * The vehicle being edited. For a stored vehicle it comes from Globals; for a new vehicle it
     * is a fresh object, and the change methods and auto-fill handlers change it directly.
     */
    private Vehicles.VehicleType vehicle;
    /**
     * Created only in new-vehicle mode, so it is null when a stored vehicle is edited. Code that
     * may run in both modes checks for null first.
     */
    private CompletionQueue completions;

    // Header/Footer views
    private View footerView;

    // state variables
    private int failedField;

    /**
     * Maps an adapter row to a field row. Stored vehicles start at the Make row, so their six
     * adapter rows cover Make to Name. New vehicles use rows 0 to 5, Type to Country, and never
     * reach the Name row. For example, adapter row 0 is field 1 (Make) for a stored vehicle and
     * field 0 (Type) for a new one.
     */
    private int toRowIndex(int i) {
        if (vehicleIndex != 65535) {
            return i + 1;
        }
        return i;
    }

    /**
     * The list uses the standard android.R.id.list id from the content layout.
     */
    private ListView getListView() {
        return (ListView) findViewById(android.R.id.list);
    }

    /**
     * Returns the TableView set up in onCreate, or null if the list is missing or has no adapter
     * yet.
     */
    private TableView getListAdapter() {
        TableView a = null;
        ListView v = getListView();
        if (v != null)
            a = (TableView) v.getAdapter();

        return a;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding the options menu lets the Save or New button follow the latest search state.
        this.refreshMenuAndList();
        this.refreshAdapter();
        // Restarts automatic filling from the top on each resume, so fields cleared by a picker
        // result are looked up again.
        this.tryFillFromTop();
    }

    /**
     * Rows, header and footer are built on demand, so notifying the adapter is how any change to
     * the vehicle reaches the screen.
     */
    private void refreshAdapter() {
        TableView a = this.getListAdapter();
        if (a != null)
            a.notifyDataSetChanged();
    }

    /**
     * Text input dialog for one vehicle field. The changeType stored in its arguments tells
     * onInputConfirmed which change method to call on the current activity.
     */
    public static class TextFieldDialog extends InputDialogFragment {

        /**
         * The changeType is written into the fragment's argument bundle after super.configure, so
         * it is kept with the other arguments when the fragment is recreated.
         */
        public void configure(String title, String value, String hint, int changeType) {
            super.configure(title, value, hint);
            this.getArguments().putInt("changeType", changeType);
        }

        /**
         * Fills the input field's drop-down with server suggestions, or clears the drop-down when
         * there are none. A null inputField means the dialog view does not exist yet, and the call
         * does nothing.
         */
        public void setSuggestions(final Vector completions) {
            if (Tracing.isClassEnabled(41))
                Tracing.TRACE(41, 4, "TextFieldDialog::setSuggestions (" + completions + ") called");
            if (inputField != null) {
                // Both a null vector and an empty vector fall through to the else branch, which
                // removes any earlier adapter and listener.
                if (completions != null && completions.size() > 0) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(inputField.getContext(), android.R.layout.simple_dropdown_item_1line, completions);
                    inputField.setAdapter(adapter);
                    // A threshold of 0 lets the list appear before the user types anything.
                    inputField.setThreshold(0);
                    // Picking a suggestion confirms it at once, as if it had been typed and
                    // submitted.
                    inputField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView parent, View view,
                                                int position, long id) {
                            if (Tracing.isClassEnabled(41))
                                Tracing.TRACE(41, 4, "TextFieldDialog::onItemClick (.) called");

                            submitInput();
                            dismiss();
                        }
                    });
                    // The drop-down is opened 100 ms later on the main thread, not right away.
                    MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
                        @Override
                        public void execute() {
                            TextFieldDialog.this.inputField.showDropDown();
                        }
                    }, 100L);
                } else {
                    // The listener is removed together with the adapter, so an old suggestion list
                    // cannot submit a value.
                    inputField.setAdapter(null);
                    inputField.dismissDropDown();
                    inputField.setOnItemClickListener(null);
                }
            }
        }

        /**
         * Looks up the current activity through LapTimerApplication, not a stored reference. Input
         * that arrives while another activity is in front is logged and dropped.
         */
        @Override
        public void onInputConfirmed(CharSequence value) {
            Activity a = LapTimerApplication.currentActivity();
            VehicleDescriptionDetailsActivity activity = (a != null && a instanceof VehicleDescriptionDetailsActivity) ? (VehicleDescriptionDetailsActivity) a : null;
            if (activity != null) {
                try {
                    // The numbers match the changeType values set in onRowSelected: 1 make, 2
                    // model, 3 style, 4 year, 5 country name, 6 individual name.
                    switch (getArguments().getInt("changeType")) {
                        case 1:
                            activity.changeVehicleMake(value.toString());
                            break;
                        case 2:
                            activity.changeVehicleModel(value.toString());
                            break;
                        case 3:
                            activity.changeVehicleStyle(value.toString());
                            break;
                        case 4:
                            // Non-numeric year text such as "20x" throws NumberFormatException.
                            // The catch then skips both the refresh and the auto-fill restart, so
                            // the old year stays.
                            activity.changeVehicleYear(Integer.valueOf(value.toString()));
                            break;
                        case 5:
                            activity.changeCountryByName(value.toString());
                            break;
                        case 6:
                            activity.changeVehicleName(value.toString());
                            break;
                    }
                    // After a manual edit, auto-fill restarts from the top, so fields below the
                    // edited one can be filled from the new filter.
                    activity.refreshAdapter();
                    activity.tryFillFromTop();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ERROR", "VehicleDescriptionTextFieldDialog created without activity set!");
            }
        }

    }

    /**
     * Two paths. If the search matched a server vehicle (vehicleID set and vehicleCount > 0), it
     * downloads and imports that vehicle before finishing. Otherwise it appends the local
     * description. Both paths return the new index as the "vehicleIndex" result extra.
     */
    public void saveVehicle(View v) {

        // completions is null for stored vehicles, so they always take the append path.
        if (vehicle.vehicleID != 0 && completions != null && completions.vehicleCount > 0) {
            // A progress view is shown until the server reports stage 2 or 3, and both of those
            // stages hide it.
            ActivityView.showDeferred("Loading Vehicle...", true);
            Globals.getClientServer().requestVehicle(vehicle.vehicleID, new ClientServer.VehicleReceivedListener() {
                @Override
                public void onReceive(int stage, String data) {
                    switch (stage) {
                        case 1:
                            // Stage 1 delivers the vehicle data, which is imported as a file with
                            // the given flags.
                            final LapTimerXMLImporter importer = new LapTimerXMLImporter();
                            // The count is taken before the import. If exactly one vehicle is
                            // added it goes at the end, so its index equals the old count. For
                            // example, 4 vehicles before and 5 after gives vehicleIndex 4.
                            final int numVehicle = Globals.getVehicles().getNumVehicles();
                            importer.importFile(data, false, true, new LapTimerXMLImporter.ImportFileListener() {
                                @Override
                                public void onCompletion(boolean completed, int numSessions) {
                                    // If the import adds no vehicle or more than one, vehicleIndex
                                    // is left unchanged, so stage 2 does not finish the activity
                                    // while it is still 65535.
                                    if (completed && (numVehicle + 1) == Globals.getVehicles().getNumVehicles()) {
                                        vehicleIndex = numVehicle;
                                    }

                                    // The importer's peer is released once the import reports
                                    // completion, whether or not it succeeded.
                                    importer.releasePeer();
                                }
                            });
                            break;
                        // Stage 3 only hides the progress view. The activity stays open so the
                        // user can try again.
                        case 3:
                            ActivityView.hide();
                            break;
                        case 2:
                            ActivityView.hide();

                            // Finishing needs the import to have set vehicleIndex. The vehicle
                            // also becomes the current one before the index is returned.
                            if (vehicleIndex != 65535) {
                                Globals.getVehicles().setCurrentVehicle(vehicleIndex);
                                Intent intent = new Intent();
                                intent.putExtra("vehicleIndex", vehicleIndex);
                                VehicleDescriptionDetailsActivity.this.setResult(RESULT_OK, intent);
                                VehicleDescriptionDetailsActivity.this.finish();
                            }
                            break;
                    }
                }
            });
        } else {

            // appendVehicleInPlace returns the index of the stored copy, which becomes the
            // activity's result.
            vehicleIndex = Globals.getVehicles().appendVehicleInPlace(vehicle, true);

            Intent intent = new Intent();
            intent.putExtra("vehicleIndex", vehicleIndex);
            VehicleDescriptionDetailsActivity.this.setResult(RESULT_OK, intent);
            VehicleDescriptionDetailsActivity.this.finish();

        }
    }

    /**
     * Rebuilding the menu and refreshing the list together keep Save/New and the footer text in
     * step with vehicleID and vehicleCount.
     */
    private void refreshMenuAndList() {
        this.invalidateOptionsMenu();
        this.refreshAdapter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_vehicledescriptiondetails, menu);
        return true;
    }

    /**
     * Only new-vehicle mode changes visibility; for a stored vehicle the items stay as the menu
     * resource declares them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isSuccess = super.onPrepareOptionsMenu(menu);

        if (vehicleIndex == 65535) {
            // Uses the same test as saveVehicle: Save appears once the search matches a server
            // vehicle, and New otherwise.
            if (vehicle.vehicleID != 0 && completions.vehicleCount > 0) {
                menu.findItem(R.id.save_button).setVisible(true);
                menu.findItem(R.id.new_button).setVisible(false);
            } else {
                menu.findItem(R.id.save_button).setVisible(false);
                menu.findItem(R.id.new_button).setVisible(true);
            }
        }

        return isSuccess;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                return super.onOptionsItemSelected(item);
            // New and Save both call saveVehicle, which chooses its path from the vehicle state,
            // not from the button pressed.
            case R.id.new_button:
                saveVehicle(null);
                return true;
            case R.id.save_button:
                saveVehicle(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = this.getIntent().getExtras();
        // Defaults apply when the intent has no extras: new-vehicle mode and vehicle classes 4.
        this.vehicleIndex = 65535;
        this.vehicleClasses = 4;
        if (extras != null) {
            this.vehicleIndex = extras.getInt("vehicleIndex", 65535);
            this.vehicleClasses = extras.getInt("vehicleClasses", 4);
        }

        // A stored vehicle is read from Globals. A new one is set up by initializeVehicle with the
        // license tier and given a CompletionQueue that shares the same VehicleType object.
        if (vehicleIndex != 65535) {
            this.vehicle = Globals.getVehicles().getVehicle(vehicleIndex);
        } else {
            this.vehicle = new Vehicles.VehicleType();
            Globals.getVehicles().initializeVehicle(null, Defines.licenseTier, this.vehicle);

            // The queue keeps a reference to this vehicle and reads its current fields each time
            // it builds a request, so edits are picked up without notifying it.
            CompletionQueue completion = new CompletionQueue(vehicle);
            this.completions = completion;
        }

        // The content view must be set before the toolbar and list lookups below, or findViewById
        // returns null.
        this.setContentView(R.layout.activity_vehicledescriptiondetails);

        // Use the android support library toolbar in place of the default Android action bar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
        }
        this.setupActionBar();

        // Set the title of the activity according to whether we want to select an existing vehicle or create a new one
        if (vehicleIndex == 65535) {
            setTitle(StringUtils.LOCSTR(R.string.ls_Find_Vehicle));
        } else {
            setTitle(StringUtils.LOCSTR(R.string.ls_Vehicle_Description));
        }

        // The adapter builds one section whose header, footer and rows are computed from the
        // vehicle and the search state on each refresh.
        TableView adapter = new TableView(this, this.getListView()) {

            @Override
            public int getSectionCount() {
                return 1;
            }

            @Override
            public String getSectionTitle(int section) {
                return null;
            }

            @Override
            public String getHeaderTitle() {
                String h;

                // Three header texts: editing help for a stored vehicle, a save hint once a server
                // vehicle is matched, and entry instructions while searching.
                if (vehicleIndex != 65535) {
                    h = StringUtils.LOCSTR(R.string.ls_Either_set_make_model_year_or_enter_an_individual_vehicle_name_displayed_throughout_the_app_);
                } else {
                    if (vehicle.vehicleID != 0 && completions.vehicleCount > 0) {
                        h = StringUtils.LOCSTR(R.string.ls_Press__ui_Save__ui__to_store_it_as_your_vehicle__In_case_you_refine_the_definition__please_don_t_forget_to__ui_Certify__ui__it_so_others_can_benefit_from_this_service_too_);
                    } else {
                        h = StringUtils.LOCSTR(R.string.ls_Enter_vehicle_fields_from_top_to_bottom__In_case_your_vehicle_is_not_yet_available__please_choose_a_similar_model_for_a_good_starting_point_);
                    }
                }

                return h;
            }

            // The footer appears only in new-vehicle mode and reports the search result: the
            // contributor of a matched vehicle, the number of matches, or that nothing matches.
            @Override
            public View getSectionFooterView(int section) {
                if (vehicleIndex == 65535) {
                    // The footer view is inflated once and reused, so later calls only update its
                    // text.
                    if (footerView == null) {
                        LayoutInflater inflater = LayoutInflater.from(VehicleDescriptionDetailsActivity.this);
                        footerView = inflater.inflate(R.layout.sectionfooter_vehicledescriptiondetails, null);
                    }

                    TextView footerText = (TextView) footerView.findViewById(R.id.footerText);

                    String str = null;

                    if (vehicle.vehicleID != 0 && completions.vehicleCount > 0) {
                        String contributor = completions.contributor;

                        // With no contributor from the server, the text credits a generic user of
                        // Defines.appName. Either way the contributor is wrapped in hl tags for
                        // the styled string.
                        if (contributor == null) {
                            String fmt = StringUtils.localizeAndFormat("a <hl>%s</hl> user");
                            contributor = String.format(Locale.getDefault(), fmt, Defines.appName);
                        } else {
                            contributor = String.format(Locale.getDefault(), "<hl>%s</hl>", contributor);
                        }

                        String fmt = StringUtils.getFormattedResource(R.string.ls_Found_vehicle_contributed_by____);

                        str = String.format(Locale.getDefault(), fmt, contributor);
                    } else {
                        // vehicleCount comes from the last completion reply; for example, 12 fills
                        // the matching-vehicles message with 12.
                        if (completions.vehicleCount > 0) {
                            String fmt = StringUtils.getFormattedResource(R.string.ls_Found__hl__hu_vehicles__hl__matching_filter_criteria_);

                            str = String.format(Locale.getDefault(), fmt, completions.vehicleCount);
                        } else {
                            str = StringUtils.LOCSTR(R.string.ls_No_vehicles_available_matching_your_filter_criteria__Press__ui_New__ui__to_create_a_vehicle_definition_from_scratch_);
                        }
                    }

                    // The styled span is what gets displayed, while its plain text is used below
                    // to compare with the current footer text.
                    SpannableString styledString = StringUtils.styledString(str, StringUtils.TextMetaStyle.TileHelpTextMetaStyle);

                    str = styledString.toString();

                    // Empty strings are treated as null on both sides, so an empty footer and an
                    // empty new text count as equal.
                    String footerTextChars = footerText.getText().toString();
                    if (str != null && str.length() == 0)
                        str = null;
                    if (footerTextChars != null && footerTextChars.length() == 0)
                        footerTextChars = null;
                    // The text is set only when it differs from what is shown. Setting it on every
                    // adapter call is what the trace message calls the stack overflow workaround.
                    if ((str != null && footerTextChars == null)
                            || (str == null && footerTextChars != null)
                            || (str != null && footerTextChars != null && !str.equals(footerTextChars))) {
                        Tracing.TRACE(41, 4, "changing footer to " + str);
                        footerText.setText(styledString);
                    } else {
                        Tracing.TRACE(41, 4, "skipped setting footer to " + str + " (stack overflow workaround)");
                    }

                    return footerView;
                }

                // Returning null gives stored vehicles no footer.
                return null;
            }

            @Override
            public int getRowCount(int section) {
                // existing vehicles skip the type row, new ones the name row
                return 6;
            }

            @Override
            public int getRowActions(IndexPath indexPath) {
                return 2;
            }

            // Builds one labeled cell per field. While searching, a row is enabled only once the
            // field above it is set, which keeps entry top to bottom; in edit mode every row is
            // enabled.
            @Override
            public View getRowView(IndexPath indexPath, View reusableView) {
                String name = null;
                String value = null;
                boolean isEnabled = false;
                boolean valueIsPlaceholder = false;
                int icon = 0;

                // The field row comes from toRowIndex, so the case numbers below are fields, not
                // list positions.
                int row = toRowIndex(indexPath.getRow());

                switch (row) {
                    case 0:
                        name = "Type";
                        value = Vehicles.vehicleTypeName(vehicle.type);
                        icon = ThemeHelper.vehicleIcons[vehicle.type];
                        isEnabled = true;
                        break;
                    case 1:
                        name = "Make";
                        if (vehicle.make != null && vehicle.make.length() > 0)
                            value = vehicle.make;
                        isEnabled = true;
                        break;
                    case 2:
                        name = "Model";
                        if (vehicle.model != null && vehicle.model.length() > 0)
                            value = vehicle.model;
                        // For example, with make "Ford" and an empty model, Model is enabled but
                        // Style and Year stay disabled.
                        isEnabled = vehicle.make != null && vehicle.make.length() > 0;
                        break;
                    case 3:
                        name = "Style";
                        if (vehicle.style != null && vehicle.style.length() > 0)
                            value = vehicle.style;
                        isEnabled = vehicle.model != null && vehicle.model.length() > 0;
                        break;
                    case 4:
                        name = "Year";
                        if (vehicle.year != 0)
                            value = String.valueOf(vehicle.year);
                        isEnabled = vehicle.style != null && vehicle.style.length() > 0;
                        break;
                    case 5:
                        name = "Country";
                        if (vehicle.countryCode != null && vehicle.countryCode.length() > 0) {
                            // The two-letter code becomes a country name in the device language,
                            // and a flag icon is chosen for it.
                            value = new Locale("", vehicle.countryCode).getDisplayCountry(Locale.getDefault());
                            icon = ThemeHelper.getFlagResource(vehicle.countryCode, VehicleDescriptionDetailsActivity.this);
                        }
                        isEnabled = vehicle.year != 0;
                        break;
                    case 6:
                        name = "Name";
                        value = vehicle.displayName();
                        isEnabled = vehicle.countryCode != null && vehicle.countryCode.length() > 0;

                        break;
                }

                // Unset fields show the shared placeholder text and are marked as placeholders so
                // the cell can style them.
                if (value == null) {
                    valueIsPlaceholder = true;
                    value = LabeledValueCell.pleaseSetText;
                }

                isEnabled = vehicleIndex != 65535 ? true : isEnabled;
                // The cast assumes that the LabeledCellValue kind yields a LabeledValueCell.
                LabeledCell v = LabeledCell.create(reusableView, VehicleDescriptionDetailsActivity.this, name, value, LabeledCell.CellKind.LabeledCellValue, isEnabled, icon, false, 0);
                ((LabeledValueCell) v).setValuePlaceholder(valueIsPlaceholder);
                return v;
            }

            // Opens an editor for the tapped field. Type uses a selection activity. Make, Model
            // and Style use the suggestion dialog. Year and Country use either the dialog or a
            // picker activity. Name uses a plain dialog.
            @Override
            public void onRowSelected(IndexPath indexPath) {
                String title = null;
                String text = null;
                String hint = null;

                int row = toRowIndex(indexPath.getRow());

                // completionField selects the server field queried for suggestions, with 0 meaning
                // none. changeType is -1 when an activity was started and no dialog is needed.
                int completionField = 0;
                int changeType = -1;
                int maxLen = 0;

                switch (row) {
                    case 0:
                        Intent intent = new Intent(VehicleDescriptionDetailsActivity.this, VehicleTypeSelectionActivity.class);
                        intent.putExtra("selectedIndex", vehicle.type);
                        intent.putExtra("vehicleClasses", vehicleClasses);
                        startActivityForResult(intent, 3);
                        break;
                    // Make, model and style are limited to 47 characters and use suggestion fields
                    // 1 to 3.
                    case 1:
                        title = "Vehicle Make";
                        text = vehicle.make;
                        hint = "Make of vehicle, e.g. 'Porsche' or 'Ford'.";
                        completionField = 1;
                        changeType = 1;
                        maxLen = 47;
                        break;
                    case 2:
                        title = "Vehicle Model";
                        text = vehicle.model;
                        hint = "Model of vehicle, e.g. '911' for a Porsche 911 or 'Mustang' for a Ford Mustang.";
                        completionField = 2;
                        changeType = 2;
                        maxLen = 47;
                        break;
                    case 3:
                        title = "Vehicle Style";
                        text = vehicle.style;
                        hint = "The specific model style of the vehicle, e.g. 'GT3 RS' for a Porsche 911 GT3 RS or 'V6 Coupe' for Ford Mustang V6 Coupe.";
                        completionField = 3;
                        changeType = 3;
                        maxLen = 47;
                        break;
                    case 4:
                        if (Tracing.isClassEnabled(41))
                            Tracing.TRACE(41, 4, "deciding on year input method with fillFailedWithNoOptions: " + ClientServer.VehicleCompletionFieldName(failedField));
                        // The year uses the suggestion dialog only while searching, and only if
                        // auto-fill did not run out of options at or above the year. For example,
                        // failedField 3 (no style found) means the server has no years to offer,
                        // so the numeric picker is used.
                        if (vehicleIndex == 65535 && (failedField == 0 || failedField > 4)) {
                            title = "Model Year";
                            text = String.valueOf(vehicle.year);
                            if (text.equals("0")) text = "";
                            hint = "The model year the vehicle has been built for.";
                            completionField = 4;
                            changeType = 4;
                            maxLen = 4;
                        } else {
                            Intent longIntent = new Intent(VehicleDescriptionDetailsActivity.this, LongValueEditActivity.class);
                            longIntent.putExtra("value", (long) vehicle.year);
                            longIntent.putExtra("fraction", 1);
                            longIntent.putExtra("title", "Model Year");
                            longIntent.putExtra("valueTitle", "Year");
                            // The picker limits the year to 1900–2100. The result comes back
                            // through onActivityResult with request code 1.
                            longIntent.putExtra("minValue", 1900L);
                            longIntent.putExtra("maxValue", 2100L);
                            longIntent.putExtra("help", "The model year the vehicle has been built for.");
                            startActivityForResult(longIntent, 1);
                        }
                        break;
                    case 5:
                        if (Tracing.isClassEnabled(41))
                            Tracing.TRACE(41, 4, "deciding on country input method with fillFailedWithNoOptions: " + ClientServer.VehicleCompletionFieldName(failedField));
                        // Same rule as the year, one field lower: suggestions are used unless
                        // auto-fill failed at field 5 or above. Otherwise CountrySelectionActivity
                        // is opened with request code 2.
                        if (vehicleIndex == 65535 && (failedField == 0 || failedField > 5)) {
                            title = "Country";
                            text = CountrySelectionActivity.getCountryName(vehicle.countryCode);
                            if (text == null) {
                                text = "";
                            }
                            hint = "Select the country the vehicle has been manufactured for. Vehicles typically differ by country to match local legislation and preferences.";
                            completionField = 5;
                            changeType = 5;
                        } else {
                            Intent countryIntent = new Intent(VehicleDescriptionDetailsActivity.this, CountrySelectionActivity.class);
                            countryIntent.putExtra("countryCode", vehicle.countryCode);
                            startActivityForResult(countryIntent, 2);
                        }
                        break;
                    // Only stored vehicles reach this row, through the shift in toRowIndex. Names
                    // are limited to 31 characters, and the row has no suggestion field.
                    case 6:
                        title = "Vehicle Name";
                        text = vehicle.displayName();
                        hint = "Any individual name you want to give to this vehicle. NB: this value is overriden when specifying make/model/year.";
                        maxLen = 31;
                        changeType = 6;
                        break;
                }
                if (changeType >= 0) {

                    // The field is set before addHandler, because addHandler records the queue's
                    // current completionField together with the handler.
                    if (completions != null && completionField != 0)
                        completions.setCompletionField(completionField);
                    // The dialog is shown first. The queued handler fills its suggestions later,
                    // when the server reply arrives.
                    final TextFieldDialog dlg = new TextFieldDialog();
                    dlg.configure(title, text, hint, changeType);
                    dlg.setMaxTextLength(maxLen);
                    dlg.show(VehicleDescriptionDetailsActivity.this.getFragmentManager(), "TextEditVehicle" + changeType);
                    if (completions != null) {
                        completions.addHandler(new CompletionQueue.CompletionHandler() {
                            @Override
                            public void onCompletions(Vector completions) {
                                dlg.setSuggestions(completions);
                            }
                        });
                    }
                }
            }

            @Override
            public String getRowSubtitle(IndexPath indexPath) {
                return null;
            }
        };

        this.getListView().setAdapter(adapter);
    }

    /**
     * Request codes match onRowSelected: 3 vehicle type, 2 country, 1 year. Cancelled results are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3:
                if (resultCode == RESULT_OK) {
                    final int vehicleIndex = data.getIntExtra("selectedIndex", 0);
                    this.changeVehicleType(vehicleIndex);
                    this.refreshAdapter();
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    // The picker returns a list position, which is converted to a country code
                    // before it is stored.
                    final int countryIndex = data.getIntExtra("selectedIndex", 0);
                    final String countryCode = CountrySelectionActivity.getCountryCodeAt(countryIndex);
                    this.changeVehicleCountry(countryCode);
                    this.refreshAdapter();
                }
                break;
            case 1:
                if (resultCode == RESULT_OK) {
                    // The picker returns a long, which is narrowed to int; its range of 1900–2100
                    // fits.
                    long vehicleYear = data.getLongExtra("value", 0);
                    this.changeVehicleYear((int) vehicleYear);
                    this.refreshAdapter();
                }
                break;
        }
    }

    private void tryFillFromTop() {
        if (Tracing.isClassEnabled(41))
            Tracing.TRACE(41, 4, "VehiclesDescriptionDetails::tryFillFromTop () starts retrieving...");
        // Clearing failedField lets Year and Country offer suggestions again until a new lookup
        // fails.
        this.failedField = 0;

        this.tryFillNextField();
    }

    /**
     * Finds the first empty field in the order make, model, style, year, country, vehicle ID, and
     * queues a server lookup for it. Exactly one suggestion fills the field and calls this method
     * again for the next field. Several suggestions stop the walk so the user can choose. None
     * records the field number in failedField. Nothing is done for stored vehicles.
     */
    private void tryFillNextField() {
        if (vehicleIndex == 65535) {
            if (vehicle.make == null || !(vehicle.make.length() != 0))

            {
                if (Tracing.isClassEnabled(41))
                    Tracing.TRACE(41, 4, "VehiclesDescriptionDetails::tryFillNextFromTop () retrieving vehicle make");
                this.completions.setCompletionField(1);
                completions.addHandler(new CompletionQueue.CompletionHandler() {
                    @Override
                    public void onCompletions(Vector completions) {
                        // A failed request hands the handler null, which is counted as zero
                        // suggestions and so sets failedField.
                        int numCompletions = (completions != null) ? completions.size() : 0;
                        if (numCompletions != 0) {
                            // A single suggestion is taken as the answer. Calling again from
                            // inside this handler queues the next lookup while the current queue
                            // entry is still being completed.
                            if (numCompletions == 1) {
                                vehicle.make = (String) completions.firstElement();
                                VehicleDescriptionDetailsActivity.this.refreshAdapter();
                                VehicleDescriptionDetailsActivity.this.tryFillNextField();
                            } else {
                                if (Tracing.isClassEnabled(41))
                                    Tracing.TRACE(41, 4, "automatic fill failed at make with many options");
                            }
                        } else {
                            if (Tracing.isClassEnabled(41))
                                Tracing.TRACE(41, 4, "automatic fill failed at make with no options");
                            // failedField = 1 makes later Year and Country taps use the picker
                            // activities instead of suggestion dialogs.
                            VehicleDescriptionDetailsActivity.this.failedField = 1;
                        }
                        // Each reply updates the menu and list, because vehicleCount and the
                        // filled field may both have changed.
                        refreshMenuAndList();
                    }
                });
            }

            else if (vehicle.model == null || !(vehicle.model.length() != 0))

            {
                if (Tracing.isClassEnabled(41))
                    Tracing.TRACE(41, 4, "VehiclesDescriptionDetails::tryFillNextFromTop () retrieving vehicle model");
                this.completions.setCompletionField(2);
                completions.addHandler(new CompletionQueue.CompletionHandler() {
                    @Override
                    public void onCompletions(Vector completions) {
                        int numCompletions = (completions != null) ? completions.size() : 0;
                        if (numCompletions != 0) {
                            if (numCompletions == 1) {
                                vehicle.model = (String) completions.firstElement();
                                VehicleDescriptionDetailsActivity.this.refreshAdapter();
                                VehicleDescriptionDetailsActivity.this.tryFillNextField();
                            } else {
                                if (Tracing.isClassEnabled(41))
                                    Tracing.TRACE(41, 4, "automatic fill failed at model with many options");
                            }
                        } else {
                            if (Tracing.isClassEnabled(41))
                                Tracing.TRACE(41, 4, "automatic fill failed at model with no options");
                            VehicleDescriptionDetailsActivity.this.failedField = 2;
                        }
                        refreshMenuAndList();
                    }
                });
            }

            else if (vehicle.style == null || !(vehicle.style.length() != 0))

            {
                if (Tracing.isClassEnabled(41))
                    Tracing.TRACE(41, 4, "VehiclesDescriptionDetails::tryFillNextFromTop () retrieving vehicle style");
                this.completions.setCompletionField(3);
                completions.addHandler(new CompletionQueue.CompletionHandler() {
                    @Override
                    public void onCompletions(Vector completions) {
                        int numCompletions = (completions != null) ? completions.size() : 0;
                        if (numCompletions != 0) {
                            if (numCompletions == 1) {
                                vehicle.style = (String) completions.firstElement();
                                VehicleDescriptionDetailsActivity.this.refreshAdapter();
                                VehicleDescriptionDetailsActivity.this.tryFillNextField();
                            } else {
                                if (Tracing.isClassEnabled(41))
                                    Tracing.TRACE(41, 4, "automatic fill failed at style with many options");
                            }
                        } else {
                            if (Tracing.isClassEnabled(41))
                                Tracing.TRACE(41, 4, "automatic fill failed at style with no options");
                            VehicleDescriptionDetailsActivity.this.failedField = 3;
                        }
                        refreshMenuAndList();
                    }
                });
            }

            else if (vehicle.year == 0)

            {
                if (Tracing.isClassEnabled(41))
                    Tracing.TRACE(41, 4, "VehiclesDescriptionDetails::tryFillNextFromTop () retrieving vehicle year");
                this.completions.setCompletionField(4);
                completions.addHandler(new CompletionQueue.CompletionHandler() {
                    @Override
                    public void onCompletions(Vector completions) {
                        int numCompletions = (completions != null) ? completions.size() : 0;
                        if (numCompletions != 0) {
                            if (numCompletions == 1) {
                                try {
                                    // Year suggestions arrive as text. A non-numeric one is
                                    // caught, which leaves the year at 0 and stops the walk.
                                    vehicle.year = Integer.valueOf((String) completions.firstElement());
                                    VehicleDescriptionDetailsActivity.this.refreshAdapter();
                                    VehicleDescriptionDetailsActivity.this.tryFillNextField();
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (Tracing.isClassEnabled(41))
                                    Tracing.TRACE(41, 4, "automatic fill failed at year with many options");
                            }
                        } else {
                            if (Tracing.isClassEnabled(41))
                                Tracing.TRACE(41, 4, "automatic fill failed at year with no options");
                            VehicleDescriptionDetailsActivity.this.failedField = 4;
                        }
                        refreshMenuAndList();
                    }
                });
            }

            else if (vehicle.countryCode == null || !(vehicle.countryCode.length() != 0))

            {
                if (Tracing.isClassEnabled(41))
                    Tracing.TRACE(41, 4, "VehiclesDescriptionDetails::tryFillNextFromTop () retrieving vehicle country");
                this.completions.setCompletionField(5);
                completions.addHandler(new CompletionQueue.CompletionHandler() {
                    @Override
                    public void onCompletions(Vector completions) {
                        // The queue turns country suggestions into names, so the name is mapped
                        // back to an ISO code by scanning all codes.
                        int numCompletions = (completions != null) ? completions.size() : 0;
                        if (numCompletions != 0) {
                            if (numCompletions == 1) {
                                String countryName = (String) completions.firstElement();
                                // If no ISO code has a matching name, the country stays empty and
                                // the walk stops without setting failedField.
                                for (String country : Locale.getISOCountries()) {
                                    if (countryName.equals(CountrySelectionActivity.getCountryName(country))) {
                                        vehicle.countryCode = country;

                                        VehicleDescriptionDetailsActivity.this.refreshAdapter();
                                        VehicleDescriptionDetailsActivity.this.tryFillNextField();
                                        break;
                                    }
                                }
                            } else {
                                if (Tracing.isClassEnabled(41))
                                    Tracing.TRACE(41, 4, "automatic fill failed at countryCode with many options");
                            }
                        } else {
                            if (Tracing.isClassEnabled(41))
                                Tracing.TRACE(41, 4, "automatic fill failed at countryCode with no options");
                            VehicleDescriptionDetailsActivity.this.failedField = 5;
                        }
                        refreshMenuAndList();
                    }
                });
            }

            else if (vehicle.vehicleID == 0)

            {
                // The last step asks the server for a vehicle ID matching all the fields above. A
                // nonzero ID is what turns New into Save.
                if (Tracing.isClassEnabled(41))
                    Tracing.TRACE(41, 4, "VehiclesDescriptionDetails::tryFillNextFromTop () retrieving vehicle ID");
                this.completions.setCompletionField(6);
                completions.addHandler(new CompletionQueue.CompletionHandler() {
                    @Override
                    public void onCompletions(Vector completions) {
                        int numCompletions = (completions != null) ? completions.size() : 0;
                        // Unlike the other fields, any non-empty reply is accepted here, and only
                        // its first entry is used.
                        if (numCompletions != 0) {
                            try {
                                vehicle.vehicleID = Integer.valueOf((String) completions.firstElement());
                                VehicleDescriptionDetailsActivity.this.refreshAdapter();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (Tracing.isClassEnabled(41))
                                Tracing.TRACE(41, 4, "automatic fill failed at vehicle ID with no options");
                            // No match leaves vehicleID at 0, so the menu offers New and the
                            // footer reports that nothing matches.
                            VehicleDescriptionDetailsActivity.this.failedField = 6;
                        }
                        refreshMenuAndList();
                    }
                });
            }

            else

            {
                // Every field is already set, so no lookup is queued.
                if (Tracing.isClassEnabled(41))
                    Tracing.TRACE(41, 4, "VehiclesDescriptionDetails::tryFillNextFromTop () terminating");
            }
        }
    }

    /**
     * Resets any individual name. For a stored vehicle it also renames the saved entry to the new
     * display name.
     */
    private void applyVehicleEdits() {
        saveAndGetName(vehicle, vehicleIndex);
    }

    /**
     * Type can only change while searching. A new type clears every other search field, because
     * suggestions are filtered by type.
     */
    private void changeVehicleType(int value) {
        if (vehicleIndex != 65535)

        {
            Log.e("ERROR", "VehicleDescriptionDetailsController::changeVehicleType () not supported for existing vehicles");
        } else

        {
            // Values outside 0 to 19 fall back to 0; for example, 25 becomes 0.
            if (value < 0 || value >= 20) value = 0;
            vehicle.type = value;
            vehicle.make = null;
            vehicle.model = null;
            vehicle.style = null;
            vehicle.year = 0;
            vehicle.countryCode = null;
            vehicle.vehicleID = 0;
        }
    }

    /**
     * Unchanged input does nothing. value must not be null, since equals is called on it.
     */
    private void changeVehicleMake(String value) {
        if (!value.equals(vehicle.make)) {
            vehicle.make = value;
            // Any field edit resets edmundsStyleID to 0.
            vehicle.edmundsStyleID = 0;
            // While searching, the fields below make are cleared, because their suggestions depend
            // on it. A stored vehicle keeps its other fields and is written back at once.
            if (vehicleIndex == 65535) {
                vehicle.model = null;
                vehicle.style = null;
                vehicle.year = 0;
                vehicle.countryCode = null;
                vehicle.vehicleID = 0;
            } else {
                Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
            }
            // Runs after the write-back, so the rename in saveAndGetName works on the updated
            // record.
            applyVehicleEdits();
        }
    }

    /**
     * Same pattern as make, one level down: the model change clears style, year, country and ID
     * while searching.
     */
    private void changeVehicleModel(String value) {
        if (!value.equals(vehicle.model)) {
            vehicle.model = value;
            vehicle.edmundsStyleID = 0;
            if (vehicleIndex == 65535) {
                vehicle.style = null;
                vehicle.year = 0;
                vehicle.countryCode = null;
                vehicle.vehicleID = 0;
            } else {
                Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
            }
            applyVehicleEdits();
        }
    }

    /**
     * For a new vehicle, year, country and ID are cleared.
     */
    private void changeVehicleStyle(String value) {
        // Equal input, and a style change on a stored vehicle, leave year and country as they are.
        if (!value.equals(vehicle.style)) {
            vehicle.style = value;
            vehicle.edmundsStyleID = 0;
            if (vehicleIndex == 65535) {
                vehicle.year = 0;
                vehicle.countryCode = null;
                vehicle.vehicleID = 0;
            } else {
                Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
            }
            applyVehicleEdits();
        }
    }

    /**
     * Integers are compared directly. While searching, a new year clears country and vehicle ID,
     * which depend on it.
     */
    private void changeVehicleYear(int value) {
        if (vehicle.year != value) {
            vehicle.year = value;
            vehicle.edmundsStyleID = 0;
            if (vehicleIndex == 65535) {
                vehicle.countryCode = null;
                vehicle.vehicleID = 0;
            } else {
                Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
            }
            applyVehicleEdits();
        }
    }

    /**
     * Only two-character codes are accepted; null or other lengths leave the vehicle unchanged.
     * Unlike the other change methods, this one does not call applyVehicleEdits.
     */
    private void changeVehicleCountry(String value) {
        if (value != null && value.length() == 2) {
            vehicle.countryCode = value;
            if (vehicleIndex != 65535) {
                Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
            } else {
                // Only the ID depends on the country, so while searching nothing else is cleared.
                vehicle.vehicleID = 0;
            }

        }
    }

    /**
     * Turns a typed or suggested country name into its ISO code. A name that matches no code
     * changes nothing.
     */
    private void changeCountryByName(String value) {
        for (String countryCode : Locale.getISOCountries()) {
            if (value.equals(CountrySelectionActivity.getCountryName(countryCode))) {
                changeVehicleCountry(countryCode);
                break;
            }
        }
    }

    /**
     * Only the Name row calls this, and only stored vehicles show that row. The stored entry is
     * renamed and then reloaded so the local copy shows the new name.
     */
    private void changeVehicleName(String value) {
        VehicleDescriptionDetailsActivity.renameVehicle(value, vehicleIndex);
        Globals.getVehicles().getVehicleInPlace(vehicleIndex, vehicle);
    }

    /**
     * Runs server lookups for field suggestions one at a time. Each handler is queued with the
     * field it wants, and the next request starts only after the current one completes, so it is
     * built from the vehicle fields as they are then.
     */
    static class CompletionQueue {
        /**
         * Shared with the activity; requests read its fields when they are built, not when the
         * handler is queued.
         */
        Vehicles.VehicleType vehicle;
        /**
         * Suggestions gathered for the request in progress. Non-null means a request is in
         * progress, which blocks new ones from starting.
         */
        Vector completionValues;
        /**
         * FIFO of maps holding "completionField" and "handler". The first entry is the one being
         * served, and the vector is set to null when it empties.
         */
        Vector pendingHandlers;
        /**
         * The field that the next addHandler will record; it is set by setCompletionField.
         */
        int completionField;
        /**
         * Number of matching vehicles from the last reply, or 0 after a failure. The activity
         * reads it for the Save/New choice, the header and the footer.
         */
        int vehicleCount;

        /**
         * Set from the part after ':' in a vehicle ID reply, or null when that part is absent.
         */
        String contributor;

        /**
         * Passes the results to the first queued handler, or null on failure, then removes that
         * entry and starts the next one. The handler runs before its entry is removed, so a
         * handler that queues another request does not start a second request while this one is
         * still active.
         */
        private void completeCurrent(boolean success) {
            // pass the received completions to the handler, or none on failure
            CompletionHandler h = (CompletionHandler) ((Map) pendingHandlers.firstElement()).get("handler");
            if (h != null) {
                if (success)
                    h.onCompletions(completionValues);
                else
                    h.onCompletions(null);
            }
            // The entry is removed only after the handler returns, so queue entries added by the
            // handler stay behind it.
            pendingHandlers.remove(0);
            if (pendingHandlers.size() == 0)
                pendingHandlers = null;
            // Clearing completionValues marks the queue as idle, which lets requestNextCompletions
            // send the next request.
            completionValues = null;
            // continue with the next pending handler, if any
            requestNextCompletions();
        }

        /**
         * Posts a main-thread task that starts the first queued request if none is active. Extra
         * calls while a request is active do nothing, because completionValues is still set.
         */
        private void requestNextCompletions() {
            MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {

                @Override
                public void execute() {
                    // If the posted task runs while a handler is still active, completionValues is
                    // still set and the task does nothing. The call at the end of completeCurrent
                    // then starts the queued request.
                    if (completionValues == null && pendingHandlers != null && pendingHandlers.size() > 0) {
                        completionValues = new Vector(100);
                        // The field comes from the queue entry, not the queue's current
                        // completionField, which may have changed since the entry was added.
                        final int completionField = (Integer) ((Map) pendingHandlers.firstElement()).get("completionField");
                        String completionMake = null;
                        String completionModel = null;
                        String completionStyle = null;
                        String completionYear = null;
                        String completionCountryCode = null;
                        boolean makeRequest = true;
                        // each field is filtered by the values of all fields above it
                        switch (completionField) {
                            // The cases fall through, so each field is filtered by all fields
                            // above it. For example, field 3 (style) sends make and model. Field 1
                            // sends only the vehicle type.
                            case 6:
                                completionCountryCode = vehicle.countryCode;
                            case 5:
                                // The year is sent as text, so an unset year is sent as "0".
                                completionYear = String.valueOf(vehicle.year);
                            case 4:
                                completionStyle = vehicle.style;
                            case 3:
                                completionModel = vehicle.model;
                            case 2:
                                completionMake = vehicle.make;
                            case 1:
                                break;
                            // An unknown field sends no request and fails the entry at once, so
                            // the queue moves on.
                            default:
                                makeRequest = false;
                                break;
                        }

                        if (makeRequest) {
                            Globals.getClientServer().requestVehicleFields(completionField, vehicle.type, completionMake, completionModel, completionStyle, completionYear, completionCountryCode, new ClientServer.VehicleFieldCompletionsReceivedListener() {
                                @Override
                                public void onReceive(int stage, int field, String value, int count) {
                                    // sanity check that the reply belongs to the pending request
                                    final int targetField = (Integer) ((Map) pendingHandlers.firstElement()).get("completionField");
                                    // Stage 3 (failure) may report a different field, so the check
                                    // is skipped for it. A mismatch is only logged and the reply
                                    // is still used.
                                    if (stage != 3 && targetField != field)
                                        Log.w("WARNING", "received unexpected completionsField!");
                                    switch (stage) {
                                        // Stage 1 brings one suggestion value with the running
                                        // match count.
                                        case 1:

                                            if (value != null) {
                                                switch (field) {
                                                    // Vehicle ID replies have the form "id:contributor";
                                                    // only the ID becomes a suggestion.
                                                    case 6:
                                                        String[] parts = value.split(":");
                                                        completionValues.add(parts[0]);
                                                        if (parts.length > 1) {
                                                            contributor = parts[1];
                                                        } else {
                                                            contributor = null;
                                                        }
                                                        break;
                                                    // Country replies are codes, turned into names for
                                                    // display. tryFillNextField and changeCountryByName
                                                    // turn them back into codes.
                                                    case 5:
                                                        String countryName = CountrySelectionActivity.getCountryNameOrUnknown(value);
                                                        completionValues.add(countryName);
                                                        break;
                                                    default:
                                                        completionValues.add(value);
                                                        break;
                                                }
                                                vehicleCount = count;
                                            }
                                            break;
                                        // Stage 2 marks the end of the reply and passes the
                                        // gathered suggestions to the waiting handler.
                                        case 2:
                                            if (Tracing.isClassEnabled(27))
                                                Tracing.TRACE(27, 4, "vehicleFieldCompletionsReceivedCallback (ClientServerCallbackTagFinished): completions.count = " + completionValues.size() + ", numVehicles = " + count);
                                            vehicleCount = count;
                                            completeCurrent(true);
                                            break;
                                        // Failure resets the match count and gives the handler
                                        // null.
                                        case 3:
                                            vehicleCount = 0;
                                            completeCurrent(false);
                                            break;
                                    }
                                }
                            });
                        } else {
                            // complete current with false
                            completeCurrent(false);
                        }
                    }
                }
            });
        }

        /**
         * Queues a handler for the field chosen by the last setCompletionField and tries to start
         * it. The field is copied into the entry, so later setCompletionField calls do not affect
         * queued entries.
         */
        void addHandler(CompletionHandler handler) {
            if (pendingHandlers == null) pendingHandlers = new Vector(10);
            HashMap<String, Object> dict = new HashMap<String, Object>(2);
            dict.put("completionField", Integer.valueOf(this.completionField));
            dict.put("handler", handler);
            pendingHandlers.add(dict);
            requestNextCompletions();
        }

        /**
         * completionField starts at 0, which requestNextCompletions treats as no field and fails
         * without a request. Callers set a field before adding a handler.
         */
        CompletionQueue(Vehicles.VehicleType vehicle) {
            this.vehicle = vehicle;
            this.completionField = 0;
            this.vehicleCount = 0;
        }

        void setCompletionField(int completionField) {
            this.completionField = completionField;
        }

        /**
         * Receives the suggestion list for one queued request, or null if the request failed or
         * had no valid field.
         */
        interface CompletionHandler {
            void onCompletions(Vector completions);
        }
    }

}
