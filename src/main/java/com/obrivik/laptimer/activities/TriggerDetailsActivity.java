/*
 * Shows one point of interest from the global POI store as a sectioned list: a general section
 * (type, description, optional long description, set, latitude, longitude), a display section
 * (position, font size) and, for primary type 1 only, a trigger section. The intent supplies the
 * POI index and an editable flag. Row taps open picker activities whose results come back through
 * onActivityResult. Each change is then passed to a change method that asks TrackSetImporter for
 * confirmation against the POI's track. It writes to the global store only if the user confirms,
 * then refreshes the list and, where type or track changed, re-runs the track validation warnings.
 */
package com.obrivik.laptimer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.BackgroundLayerActivity;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.POIs;
import com.obrivik.gpslibrary.model.Preferences;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.picker.LatLonEditActivity;
import com.obrivik.laptimer.activities.picker.LongValueEditActivity;
import com.obrivik.laptimer.activities.selection.POIDetectionTypeSelectionActivity;
import com.obrivik.laptimer.activities.selection.POIPositionSelectionActivity;
import com.obrivik.laptimer.activities.selection.PrimaryTypeSelectionActivity;
import com.obrivik.laptimer.activities.selection.SizeSelectionActivity;
import com.obrivik.laptimer.activities.selection.TrackSelectionActivity;
import com.obrivik.laptimer.activities.selection.TriggerTypeSelectionActivity;
import com.obrivik.laptimer.views.cells.LabeledCell;
import com.obrivik.laptimer.views.cells.LabeledValueCell;
import com.obrivik.tripmaster.R;

import java.util.Locale;

import unnamed.DrawingUtils;
import unnamed.IndexPath;
import unnamed.TableView;
import unnamed.TrackConfirmation.ConfirmationCallback;
import unnamed.GoogleEarthHelpers;
import unnamed.TrackSetImporter;
import unnamed.InputDialogFragment;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class TriggerDetailsActivity extends BackgroundLayerActivity {
    /**
     * Text-input dialog for the short description. It is a static nested class, as Android
     * requires for fragments it re-creates, so it keeps no reference to the activity and instead
     * looks up the current activity when the input is confirmed.
     */
    public static class DescriptionEditDialog extends InputDialogFragment {
        @Override
        public void onInputConfirmed (CharSequence input)
        {
            TriggerDetailsActivity  actv;
            
            actv = null;
            
            // The activity is looked up only at confirm time. If the current activity is some
            // other screen, the input is dropped and an error is logged.
            LapTimerApplication.getInstance ();
            Activity a = LapTimerApplication.currentActivity ();
            
            if (a != null && a instanceof TriggerDetailsActivity) 
            {
                actv = (TriggerDetailsActivity) a;
            }
            
            if (actv != null)
            {
                // use activity as owner
                actv.changeDescription (input.toString ());
                actv.refreshAdapter ();
            }
            else
            {
                // indicate internal error to developer
                Log.e ("ERROR", "DescriptionTextFieldDialog created without activity set!");
            }
        }
    }
    
    
    // number of rows in the trigger section
    private static final int defaultRowType =    (Defines.allowsLapRecording) ? 1 : 3;
    
    /**
     * Index of the shown POI in the global POI store. 65535 (0xffff) means no POI: onCreate uses
     * it as the default, deletion sets it, and getSectionCount then returns 0. changePosition may
     * replace it with the index returned by the store.
     */
    private int     poiIndex;
    
    /**
     * Read once in onCreate, with an empty string turned into null. Null hides row 2 of the
     * general section, and mapRowIndex relies on that null check.
     */
    private String  longDescription;
    
    /**
     * Set from the intent extra. When false, every menu action is hidden and getRowActions returns
     * 0 for all rows.
     */
    private boolean editable;
    /**
     * The four flags stop updateWarnings from showing the same dialog each time onStart runs. A
     * flag is reset once its condition no longer holds, so the dialog can appear again if the
     * problem comes back.
     */
    private boolean validationErrorShown        = false;
    private boolean validationWarningShown      = false;
    private boolean validationNoticeShown       = false;
    private boolean intermediateWarningShown    = false;
   
    
    /**
     * Turns a visible row of section 0 into a fixed row number, so rows 3 to 5 always mean set,
     * latitude and longitude. Without a long description, visible rows 2, 3 and 4 become 3, 4 and
     * 5; for example, row 2 maps to 3 (the set row). Rows 0 and 1 are never shifted.
     */
    private int                 mapRowIndex (int originalRow)
    {
        return (originalRow > 1 && longDescription == null)
                                    ? originalRow + 1
                                    : originalRow;
    }
    
    /**
     * Deleting goes through the same track confirmation as the edits, using the POI's current
     * track. The sender argument is ignored.
     */
    private void                onDeleteClicked (View sender)
    {
        TrackSetImporter.confirmTrackAction (false, Globals.getPOIs ().getTrack (poiIndex), new ConfirmationCallback ()
        {
            @Override
            public void onConfirmed (boolean confirmed)
            {
                // did user confirm message?
                if (confirmed == true) 
                {
                    // If the deleted POI is the navigation target, the target is cleared to 65535
                    // first, so navigation does not point at a deleted or reused index.
                    if (poiIndex == Globals.getFixes ().getNavigationPOI ()) Globals.getFixes ().setNavigationPOI (65535L);
                    
                    Globals.getPOIs ().deletePOI (poiIndex);
                    
                    // After deletion the index is set to the no-POI value before finish(), so
                    // nothing later in this activity reads the removed entry.
                    poiIndex = 0xffff;
                    
                    // leave activity because there is no POI to show
                    finish ();
                }
                // if not, nothing necessary
            }
        });
    }
    
    /**
     * Opens the POI on the tiled map activity only if an instance of it exists; otherwise the tap
     * has no effect.
     */
    private void                onMapClicked (View sender)
    {
        if (LapTimerTiledActivity.getInstance () != null) LapTimerTiledActivity.getInstance ().openPoi (poiIndex);
    }
    
    private void                onDirectionsClicked (View sender)
    {
        GoogleEarthHelpers.openMapsDirections (Globals.getPOIs().getPOIPosition (poiIndex), this);
    }
    
    /**
     * The formatted resource takes the POI index as its argument. Which string is used depends
     * only on whether lap recording is allowed.
     */
    private void updateTitle ()
    {   
        String          s;

        
        s = (Defines.allowsLapRecording) 
                ? String.format (StringUtils.getFormattedResource(R.string.ls_Waypoint___hu), poiIndex)
                : String.format (StringUtils.getFormattedResource(R.string.ls_POI_Details___hu), poiIndex);
        
        setTitle (s);
    }
    
    
    private ListView    getListView ()
    {
        return (ListView)findViewById (android.R.id.list);
    }
    
    /**
     * Returns the list's adapter cast to TableView, or null when the list view is not in the
     * layout. refreshAdapter then does nothing.
     */
    private TableView   getSettingsAdapter ()
    {
        ListView    v;
        
        
        v = getListView ();
        
        if (v != null)
        {
            return (TableView) v.getAdapter ();
        }
        else
        {
            return null;
        }
    }
    
    private void    refreshAdapter ()
    {
        TableView        a;
        
        
        a = getSettingsAdapter ();
        
        if (a != null)
        {
            a.notifyDataSetChanged ();
        }
    }
    
    
    
    /**
     * Looks up the description of the POI's primary type. Returns null when no POI is set (index
     * 65535).
     */
    private String  getPrimaryTypeName ()
    {
        String  s;
        
        
        s = null;
        
        if (poiIndex != 65535)
        {
            int type = Globals.getPOIs().getPrimaryType (poiIndex);
            
            s = Globals.getPOIs().getPrimaryDescription (type);
        }
        
        return s;
    }
    
    /* ********************************************************************************************************** */
    
    @Override
    public int  getBannerResId ()
    {
        // Returns 0 in place of the superclass's banner resource when the product flag is set.
        return (Defines.isProductTwentyTwo)
                ? 0
                : super.getBannerResId ();
    }
    
    /**
     * onStart runs each time the screen becomes visible again, so the list, the title and the
     * validation dialogs are re-read from the global store at that point.
     */
    @Override
    public void onStart ()
    {
        super.onStart ();
        
        refreshAdapter ();
        
        updateTitle ();
        
        updateWarnings ();
    }
    
    
    /* ********************************************************************************************************** */
    /* Action Bar Menu */
    
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // Each handler ignores its sender, so it does not matter that getActionView may return
        // null. Home and unknown items both go to the superclass.
        int itemId = item.getItemId ();
        switch (itemId)
        {
        case R.id.directions_button:
            {
                onDirectionsClicked (item.getActionView ());
                return true;
            }
        case R.id.map_button:
            {
                onMapClicked (item.getActionView ());
                return true;
            }
        case R.id.navigate_button:
            {
                Dialog.showDebugAlert ("TriggerDetailsActivity::navigate () missing");
                return true;
            }
        case R.id.delete_button:
            {
                onDeleteClicked (item.getActionView ());
                return true;
            }
        default:
            {
                return super.onOptionsItemSelected (item);
            }
        case android.R.id.home:
            return super.onOptionsItemSelected (item);
        }
    }
    
    
    /**
     * Item visibility is recomputed each time the menu is prepared. changePosition calls
     * invalidateOptionsMenu, so the map and directions items follow the coordinate after an edit.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu (menu);
        
        if (editable)
        {
            MenuItem item;
            
            item = menu.findItem (R.id.navigate_button);
            item.setVisible (Defines.allowsLapRecording);
            
            GPSCoordinateType coord = Globals.getPOIs ().getPOIPosition (poiIndex);
            
            item = menu.findItem (R.id.map_button);
            // The map item needs a coordinate that is set and a Play services check that returns
            // 0, the library's success code. The directions item needs only the coordinate.
            if (coord.isSet () && GooglePlayServicesUtil.isGooglePlayServicesAvailable (this) == 0)
            {
                item.setVisible (true);
            }
            else
            {
                item.setVisible (false);
            }
            
            item = menu.findItem (R.id.directions_button);
            item.setVisible (coord.isSet ());
            
            item = menu.findItem (R.id.delete_button);
            item.setVisible (true);
        }
        else
        {
            // hide all editing related menu items
            MenuItem item;
            
            // In read-only mode all four action items are hidden, whatever the coordinate or Play
            // services state.
            item = menu.findItem (R.id.navigate_button);
            item.setVisible (false);
            
            item = menu.findItem (R.id.directions_button);
            item.setVisible (false);
            
            item = menu.findItem (R.id.map_button);
            item.setVisible (false);
            
            item = menu.findItem (R.id.delete_button);
            item.setVisible (false);
        }
        
        return result;
    }
    
    
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        getMenuInflater ().inflate (R.menu.activity_triggerdetails, menu);
        
        // this sets <menu> as the menu to display in the action bar
        return true;
    }
    
    
    /* ********************************************************************************************************** */
    
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // Without extras, poiIndex keeps its field default of 0 (not 65535) and editable stays
        // false.
        super.onCreate (savedInstanceState);
        
        Intent          intent;
        Bundle          bundle;
        
        
        intent = getIntent ();
        
        bundle = intent.getExtras ();
        if (bundle != null)
        {
            poiIndex = bundle.getInt ("poiIndex", 65535);
            editable = bundle.getBoolean ("editable", false);
        }
        
        // The long description must be normalised before the adapter is built, because getRowCount
        // and mapRowIndex both treat only null as absent.
        longDescription = Globals.getPOIs ().getLongDescription (poiIndex);
        if (longDescription != null && longDescription.length() == 0)
        {
            longDescription = null;
        }
        
        setContentView (R.layout.activity_triggerdetails);
        
        Toolbar toolbar = findViewById (R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        
        // The adapter below answers every row question from the global POI store at call time, so
        // notifyDataSetChanged alone is enough to show changes.
        setupActionBar ();
        
        // __ list view setup

        TableView   adapter = new TableView (this, getListView ())
        {
            /* ********************************************************************************************************** */
            /* interface implementation */
            
            @Override
            public int getSectionCount()
            {
                // The trigger section (index 2) exists only for primary type 1. Otherwise only
                // general and display are shown. A missing POI gives an empty list.
                if (poiIndex == 65535)
                {
                    return 0;
                }
                else
                {
                    int primaryType = Globals.getPOIs().getPrimaryType (poiIndex);
                    
                    if (primaryType == 1)
                    {
                        return 3;
                    }
                    else
                    {
                        return 2;
                    }
                }
            }
            
            // Section 2's title depends on the lap-recording flag, like the title and row count of
            // that section.
            @Override
            public String getSectionTitle (int sectionIndex)
            {
                String s;
                
                switch (sectionIndex)
                {
                case 0:
                    s = StringUtils.LOCSTR (R.string.ls_General);
                    break;
                case 1:
                    s = StringUtils.LOCSTR (R.string.ls_Display);
                    break;
                case 2:
                    if (Defines.allowsLapRecording)
                    {
                        s = StringUtils.LOCSTR (R.string.ls_Waypoint);
                    }
                    else
                    {
                        s = StringUtils.LOCSTR (R.string.ls_Trigger);
                    }
                    break;
                default:
                    s = null;
                }
                
                return s;
            }
            
            // Section 0 has 6 rows with a long description and 5 without; mapRowIndex hides the
            // difference from the row handlers. Section 2 uses defaultRowType, so with lap
            // recording only the trigger type row shows.
            @Override
            public int getRowCount (int sectionIndex)
            {
                switch (sectionIndex)
                {
                case 0:
                    return (longDescription != null) ? 6 : 5;
                case 1:
                    return 2;
                case 2:
                    return defaultRowType;
                }
                
                return 0;
            }
            
            // Builds every cell through the same path. The switch sets title, value, icon resource
            // and a prompt flag, and one LabeledCell.create call at the end builds the view.
            // Position and trigger data are fetched once per call, before the switch, whichever
            // row is asked for.
            @Override
            public View getRowView (IndexPath indexPath, View reuseView)
            {
                String      cellTitle       = null;
                String      cellValue       = null;
                int         cellImage       = 0;
                boolean     valueAsPrompt   = false;

                
                GPSCoordinateType   coord = Globals.getPOIs().getPOIPosition (poiIndex);
                
                out_int     triggerType = new out_int ();
                out_int     track       = new out_int ();

                
                Globals.getPOIs().getTriggerType (poiIndex, triggerType, track);
                
                switch (indexPath.getSection())
                {
                case 0:
                    {
                        // Uses the mapped row, so case 2 (long description) is reached only when
                        // one exists.
                        switch (mapRowIndex(indexPath.getRow()))
                        {
                        case 0:
                            {
                                String      primaryType;
                                String      imageName;
                                
                                
                                primaryType = POIs.getPOIPrimaryTypeListImageName (Globals.getPOIs().getPrimaryType (poiIndex));
                                
                                imageName = primaryType;
                                
                                cellTitle   = "Type";
                                cellValue   = StringUtils.LOCSTR (getPrimaryTypeName ());
                                
                                cellImage = DrawingUtils.getResourceIdByName (imageName, TriggerDetailsActivity.this);
                            }
                            break;
                        case 1:
                            {
                                cellTitle   = "Description";
                                cellValue   = (Globals.getPOIs ().hasDescription (poiIndex)) ? Globals.getPOIs ().getDescription (poiIndex) : "Undefined";
                            }
                            break;
                        case 2:
                            {
                                // The long description row has no title, so the text fills the
                                // cell.
                                cellTitle   = null;
                                cellValue   = longDescription;
                                
                                valueAsPrompt = false;
                            }
                            break;
                        case 3:
                            {
                                cellTitle   = "POI Set";
                                cellValue   = Globals.getLaps ().getTracknameFromTrack (track.value);
                            }
                            break;
                        case 4:
                            {
                                cellTitle   = "Latitude";
                                cellValue   = coord.convGPSCoordLatitudeToStr (true);
                                
                                // The coordinate text is passed through splitLeadingLetter, with
                                // both output arguments null, before display.
                                cellValue = StringUtils.splitLeadingLetter (cellValue, null, null);
                            }
                            break;
                        case 5:
                            {
                                cellTitle   = "Longitude";
                                cellValue   = coord.convGPSCoordLongitudeToStr (true);
                                
                                cellValue = StringUtils.splitLeadingLetter (cellValue, null, null);
                            }
                            break;
                        default:
                            cellTitle   = null;
                            cellValue   = null;
                        }
                    }
                    break;
                case 1:
                    {
                        switch (indexPath.getRow())
                        {
                        case 0:
                            {
                                String  positionType;
                                String  positionImage;
                                
                                
                                positionType =  POIs.getPositionTypeDescription (Globals.getPOIs ().getDisplayPosition (poiIndex));

                                // The icon name is built from the position description with spaces
                                // removed. A description "A B" gives "PositionAB.png", which is
                                // then resolved to a drawable resource id by name.
                                positionImage = String.format ("Position%s.png", positionType).replaceAll(" ", "");
                                
                                cellTitle = "Position";
                                cellValue = StringUtils.LOCSTR (positionType);
                                
                                cellImage = DrawingUtils.getResourceIdByName (positionImage, TriggerDetailsActivity.this);
                            }
                            break;
                        case 1:
                            {
                                cellTitle   = "Font Size";
                                cellValue   = POIs.getDisplayLevelDescription (Globals.getPOIs ().getDisplayLevel (poiIndex));
                            }
                            break;
                        }
                    }
                    break;
                case 2:
                    {
                        switch (indexPath.getRow())
                        {
                        case 0: // trigger type
                            {
                                String triggerFileName;
                                String triggerLabel;
                                
                                // The list image name is used as a format pattern with one
                                // empty-string argument, so any %s placeholder in it is filled
                                // with nothing.
                                triggerFileName = String.format(Locale.getDefault(), POIs.getTriggerTypeListImageName (triggerType.value), "");
                                
                                triggerLabel = POIs.getTriggerTypeDescription (triggerType.value, true);
                                
                                cellTitle = "Type";
                                cellValue = StringUtils.LOCSTR (triggerLabel);
                                
                                cellImage = DrawingUtils.getResourceIdByName (triggerFileName, TriggerDetailsActivity.this);                                
                            }
                            break;
                        case 1:
                            {
                                // The direction is stored in tenths of a degree. -32768 is shown
                                // as "-", and 0 as the please-set prompt in placeholder style.
                                int flags = Globals.getPOIs ().getDisplayDirection10 (poiIndex);
                                
                                cellTitle = "Direction";
                                
                                if (flags == -32768)
                                {
                                    cellValue = "-";
                                }
                                else if (flags == 0)
                                {
                                    cellValue = LabeledValueCell.pleaseSetText;
                                    valueAsPrompt = true;
                                }
                                else
                                {
                                    // Worked example: a stored 1234 stays 1234 after the modulo,
                                    // becomes 1239, then 123 after integer division, shown as
                                    // 123°. A stored 3605 becomes 5, then 10, then 1°.
                                    flags %= 3600;  // get rid of rotations ...
                                    
                                    flags += 5; // round to nearest degree
                                    
                                    flags /= 10;
                                    
                                    cellValue = String.valueOf (flags) + "°";
                                }
                            }
                            break;
                        case 2:
                            {
                                cellTitle = "Corridor";
                                cellValue = Preferences.POIDetectionToString (Globals.getPOIs ().getPOIDetection (poiIndex));
                            }
                            break;
                        }
                        
                        
                        
                    }
                    break;
                default:
                    cellTitle   = null;
                    cellValue   = null;
                }
                
                // bit 2 of the row actions marks an editable row
                boolean editable = (getRowActions (indexPath) & 2) == 2;
                
                // The cell is created or reused from reuseView. Its editable state comes from the
                // row actions, so it matches what getRowActions allows for the same row.
                LabeledValueCell result = (LabeledValueCell)LabeledCell.create (reuseView, TriggerDetailsActivity.this, cellTitle, cellValue, LabeledCell.CellKind.LabeledCellValue, editable, cellImage, false, 0);
                
                result.setValuePlaceholder (valueAsPrompt);
                
                return result;
            }
            
            // Returns 3 (details and edit) or 2 (edit only) in editable mode, otherwise 0. Display
            // rows keep 3 through the outer default branch.
            @Override
            public int getRowActions (IndexPath indexPath)
            {
                int result;
                
                if (editable)
                {
                    // details and edit
                    result = 3;
                    
                    // In section 2, rows 0 to 2 keep both actions; any other row index falls back
                    // to edit only.
                    switch (indexPath.getSection())
                    {
                    case 2:
                        switch (indexPath.getRow())
                        {
                        case 0:  // trigger type
                        case 1:  // direction
                        case 2:  // corridor
                            break;
                        default:
                            result = 2;
                        }
                        break;
                    case 0:
                        // In section 0 the type row (0) and the long description row (2) are edit
                        // only. Description, set, latitude and longitude keep both actions.
                        switch (mapRowIndex (indexPath.getRow()))
                        {
                        case 1:  // description
                        case 3:  // POI set
                        case 4:  // latitude
                        case 5:  // longitude
                            break;
                        default:
                            // edit only
                            result = 2;
                            break;
                        }
                        break;
                    default:
                        break;
                    }
                }
                else
                {
                    // neither details, nor edit action allowed
                    result = 0;
                }
                
                return result;
            }
            
            // Each picker is started with its own request code: 1 set, 2 primary type, 3 trigger
            // type, 4 position, 5 size, 6 direction, 7 latitude or longitude, 8 detection.
            // onActivityResult switches on the same numbers, so the two must change together. The
            // description opens an in-place dialog instead. The long description row (mapped row
            // 2) has no handler.
            @Override
            public void onRowSelected (IndexPath indexPath)
            {
                Intent  intent;
                
                
                switch (indexPath.getSection())
                {
                case 0:
                    switch (mapRowIndex (indexPath.getRow()))
                    {
                    case 0: // Primary type
                        intent = new Intent (TriggerDetailsActivity.this, PrimaryTypeSelectionActivity.class);
                        // The picker is zero-based while stored primary types start at 1. Type 3
                        // is sent as index 2, and onActivityResult adds the 1 back.
                        intent.putExtra ("selectedIndex", Globals.getPOIs ().getPrimaryType (poiIndex) - 1);
                        startActivityForResult (intent, 2);
                        break;
                    case 1: // Description
                        {
                            DescriptionEditDialog dialog = new DescriptionEditDialog ();
                            
                            dialog.configure ("Description", Globals.getPOIs ().getDescription (poiIndex), null);
                            dialog.show (getFragmentManager (), "TextEditTriggerName");
                        }
                        break;
                    case 3: // POI set
                        {
                            out_int track = new out_int ();
                            
                            Globals.getPOIs ().getTriggerType (poiIndex, null, track);
                            
                            // A stored track value of 255 is sent to the picker as index 0.
                            if (track.value == 255)
                            {
                                track.value = 0;
                            }
                            
                            intent = new Intent (TriggerDetailsActivity.this, TrackSelectionActivity.class);
                            intent.putExtra ("selectedIndex", track.value);
                            startActivityForResult (intent, 1);
                        }
                        break;
                    case 4: // Latitude
                        {
                            GPSCoordinateType coord = Globals.getPOIs ().getPOIPosition (poiIndex);
                            
                            // Latitude and longitude share request code 7. The isLatitude extra
                            // comes back in the result and tells onActivityResult which component
                            // to replace.
                            intent = new Intent (TriggerDetailsActivity.this, LatLonEditActivity.class);
                            intent.putExtra ("latLon", coord.latitude);
                            intent.putExtra ("isLatitude", true);
                            intent.putExtra ("title", "Position");
                            intent.putExtra ("valueTitle", "Latitude");
                            startActivityForResult (intent, 7);
                        }
                        break;
                    case 5: // Longitude
                        {
                            GPSCoordinateType coord = Globals.getPOIs ().getPOIPosition (poiIndex);
                            
                            intent = new Intent (TriggerDetailsActivity.this, LatLonEditActivity.class);
                            intent.putExtra ("latLon", coord.longitude);
                            intent.putExtra ("isLatitude", false);
                            intent.putExtra ("title", "Position");
                            intent.putExtra ("valueTitle", "Longitude");
                            startActivityForResult (intent, 7);
                        }
                        break;
                    }
                    break;
                case 1:
                    switch (indexPath.getRow())
                    {
                    case 0: // Display position
                        intent = new Intent (TriggerDetailsActivity.this, POIPositionSelectionActivity.class);
                        intent.putExtra ("selectedIndex", Globals.getPOIs ().getDisplayPosition (poiIndex));
                        startActivityForResult (intent, 4);
                        break;
                    case 1: // Display level
                        intent = new Intent (TriggerDetailsActivity.this, SizeSelectionActivity.class);
                        intent.putExtra ("selectedIndex", Globals.getPOIs ().getDisplayLevel (poiIndex));
                        startActivityForResult (intent, 5);
                        break;
                    }
                    break;
                case 2:
                    switch (indexPath.getRow())
                    {
                    case 0: // Trigger type
                        {
                            out_int triggerType = new out_int ();
                            
                            Globals.getPOIs ().getTriggerType (poiIndex, triggerType, null);
                            
                            intent = new Intent (TriggerDetailsActivity.this, TriggerTypeSelectionActivity.class);
                            intent.putExtra ("selectedIndex", triggerType.value);
                            startActivityForResult (intent, 3);
                        }
                        break;
                    case 1: // Direction
                        // The editor works on the stored tenths value with fraction 10 and a range
                        // of 0 to 3599, which is 0.0° to 359.9°.
                        intent = new Intent (TriggerDetailsActivity.this, LongValueEditActivity.class);
                        intent.putExtra ("value", (long) Globals.getPOIs ().getDisplayDirection10 (poiIndex));
                        intent.putExtra ("fraction", 10);
                        intent.putExtra ("unit", "°");
                        intent.putExtra ("title", "Direction");
                        intent.putExtra ("valueTitle", "Degree");
                        intent.putExtra ("minValue", 0L);
                        intent.putExtra ("maxValue", 3599L);
                        intent.putExtra ("help", "Standard direction the trigger will be passed. Trigger will not fire in case heading deviates more than 90°.");
                        startActivityForResult (intent, 6);
                        break;
                    case 2: // corridor width type
                        intent = new Intent (TriggerDetailsActivity.this, POIDetectionTypeSelectionActivity.class);
                        intent.putExtra ("selectedIndex", Globals.getPOIs ().getPOIDetection (poiIndex));
                        startActivityForResult (intent, 8);
                        break;
                    }
                    break;
                }
            }
            
            // Resets a row to a fixed value through the same confirmed change methods. Which value
            // is used depends on the mapped row in section 0.
            @Override
            public void onRowDeleted (IndexPath indexPath)
            {
                switch (indexPath.getSection())
                {
                case 0:
                    switch (mapRowIndex (indexPath.getRow()))
                    {
                    case 1: // Description
                        // reset description
                        changeDescription (null);
                        refresh ();
                        break;
                    case 3: // POI set
                        // reset to the default track
                        changeTrack (0);
                        refresh ();
                        break;
                    case 4: // Latitude
                    case 5: // Longitude
                        // reset by setting latlon == (0,0)
                        changePosition (new GPSCoordinateType());
                        // Latitude and longitude both reset the whole position, so deleting either
                        // row clears both components.
                        break;
                    }
                    break;
                case 1:
                    {
                        switch (indexPath.getRow())
                        {
                        case 0:
                            // reset display position
                            changeDisplayPosition (5);
                            refresh ();
                            break;
                        case 1:
                            // reset display level
                            changeDisplayLevel (1);
                            refresh ();
                            break;
                            
                        }
                        break;
                    }
                case 2:
                    switch (indexPath.getRow())
                    {
                    case 0: // Trigger type
                        {
                            // reset to default trigger type
                            changeTriggerType (1);
                            refresh ();
                            break;
                        }
                    case 1: // Direction
                        {
                            // set direction to "unused"
                            changeDisplayDirection (0);
                            
                            refresh ();
                            break;
                        }
                    case 2: // corridor width type
                        {
                            changePoiDetection (0);
                            refresh ();
                            break;
                        }
                    }
                }
            }
        };
        
        // The adapter must be attached here, because getSettingsAdapter and refreshAdapter find it
        // only through the list view.
        getListView().setAdapter (adapter);
    }
    
    
    /**
     * Reads the POI's trigger type and track, asks the store to validate that track, and shows at
     * most one dialog per kind until the condition clears. Trigger types 1, 2, 3 and 5 use the low
     * validation bits; type 4 uses bit 0x1000.
     */
    private void        updateWarnings ()
    {
        out_int triggerType = new out_int();
        out_int track       = new out_int();
        
        // update warning messages
            
        Globals.getPOIs().getTriggerType(poiIndex, triggerType, track);
            
        String trackName = Globals.getLaps().getTracknameFromTrack(track.value);
            
        if (triggerType.value == 2 || triggerType.value == 1 || triggerType.value == 3 || triggerType.value == 5)
        {
            int validation = Globals.getPOIs().validationForTrack(track.value);
                    
            // Error needs both low bits. Validation 3 shows the error, 2 shows the warning, and 1
            // shows the notice, as the branches below are tested in that order.
            if ((validation & 3) == 3)
            {
                if (validationErrorShown == false)
                {
                    Dialog.show (8140, trackName);
                    
                    validationErrorShown = true;
                }
            }
            else
            {
                // Each level resets its own flag before testing the next, weaker bit, so a problem
                // that drops from error to warning shows the warning dialog.
                validationErrorShown = false;
                
                if ((validation & 2) != 0)
                {
                    if (validationWarningShown == false)
                    {
                        Dialog.show (8130, trackName);
                        
                        validationWarningShown = true;
                    }
                }
                else
                {
                    validationWarningShown = false;
                    
                    if ((validation & 1) != 0)
                    {
                        if (validationNoticeShown == false)
                        {
                            Dialog.show (8120, trackName);
                            
                            validationNoticeShown = true;
                        }
                    }
                    else
                    {
                        validationNoticeShown = false;
                    }
                }
            }
        }
        else if (triggerType.value == 4)
        {
            // Trigger type 4 is checked only against bit 0x1000. The error, warning and notice
            // flags stay as they are on this path.
            int validation = Globals.getPOIs().validationForTrack(track.value);
            
            if ((validation & 0x1000) != 0)
            {
                if (intermediateWarningShown == false)
                {
                    // The excess over 8 is formatted for the dialog, together with the 8 itself.
                    // For example, 11 intermediates give "3" and "8".
                    String max = String.valueOf(Globals.getPOIs().getNumIntermediatesForTrack(track.value) - 8);
                    
                    Dialog.show (8150, trackName, max, String.valueOf(8));
                    
                    intermediateWarningShown = true;
                }
            }
            else
            {
                intermediateWarningShown = false;
            }
        }
    }
    
    
    /**
     * Changes only the track part of the trigger setting. Type and track are written together by
     * setTriggerType, so the current type is read first and written back unchanged.
     */
    private void        changeTrack (int newTrack)
    {
        final out_int   track       = new out_int ();
        final out_int   triggerType = new out_int ();
        
        Globals.getPOIs ().getTriggerType (poiIndex, triggerType, track);
        
        // An unchanged track asks for no confirmation and writes nothing.
        if (track.value != newTrack)
        {
            // Confirmation is asked against the new track rather than the POI's current one.
            TrackSetImporter.confirmTrackAction (false, newTrack, new ConfirmationCallback ()
            {
                @Override
                public void onConfirmed(boolean userConfirmed)
                {
                    if (userConfirmed == true)
                    {
                        Globals.getPOIs ().setTriggerType (poiIndex, triggerType.value, newTrack);
                        refreshAdapter ();
                        updateWarnings ();
                    }
                }
            });
        }
    }
    
    
    /**
     * Changes only the type part. The current track is kept and is also the track the confirmation
     * is checked against. Nothing happens if the type is unchanged.
     */
    private void        changeTriggerType (int newType)
    {
        final out_int   track       = new out_int ();
        final out_int   triggerType = new out_int ();
        
        
        Globals.getPOIs ().getTriggerType (poiIndex, triggerType, track);
        
        if (newType != triggerType.value)
        {
            TrackSetImporter.confirmTrackAction (false, track.value, new ConfirmationCallback ()
            {
                @Override
                public void onConfirmed(boolean userConfirmed)
                {
                    if (userConfirmed == true)
                    {
                        Globals.getPOIs ().setTriggerType (poiIndex, newType, track.value);
                        refreshAdapter ();
                        updateWarnings ();
                    }
                }
            });
        }
    }
    
    
    /**
     * The store returns the POI's index after the position is set, and that index replaces
     * poiIndex. The title shows the index, so it is redrawn, and the menu is invalidated because
     * map and directions depend on whether the coordinate is set.
     */
    private void        changePosition (final GPSCoordinateType newPosition)
    {
        TrackSetImporter.confirmTrackAction (false, Globals.getPOIs ().getTrack (poiIndex), new ConfirmationCallback ()
        {
            @Override
            public void onConfirmed(boolean userConfirmed)
            {
                if (userConfirmed == true)
                {
                    poiIndex = Globals.getPOIs ().setPOIPosition (poiIndex, newPosition);
                    
                    refreshAdapter ();
                    invalidateOptionsMenu ();
                    updateTitle ();
                }
            }
        });
    }
    
    
    /**
     * Passing null, as onRowDeleted does, resets the description. The row then shows "Undefined"
     * whenever hasDescription reports false.
     */
    private void        changeDescription (final String newDesc)
    {
        TrackSetImporter.confirmTrackAction (false, Globals.getPOIs ().getTrack (poiIndex), new ConfirmationCallback ()
        {
            @Override
            public void onConfirmed(boolean userConfirmed)
            {
                if (userConfirmed == true)
                {
                    // set description field to selected name
                    Globals.getPOIs ().setDescription (poiIndex, newDesc);
                    
                    refreshAdapter ();
                }
            }
        });
    }
    
    
    /**
     * Warnings are re-run after the primary type changes, because validation runs on the POI's
     * trigger data.
     */
    private void        changePrimaryType (final int newType)
    {
        TrackSetImporter.confirmTrackAction (false, Globals.getPOIs ().getTrack (poiIndex), new ConfirmationCallback ()
        {
            @Override
            public void onConfirmed (boolean userConfirmed)
            {
                if (userConfirmed == true)
                {
                    Globals.getPOIs ().setPrimaryType (poiIndex, newType);

                    refreshAdapter ();
                    
                    updateWarnings ();
                }
            }
        });
    }
    
    
    /**
     * The remaining change methods share one pattern: confirm against the POI's current track,
     * write one field only if confirmed, then refresh the list.
     */
    private void        changeDisplayLevel (final int level)
    {
        TrackSetImporter.confirmTrackAction (false, Globals.getPOIs ().getTrack (poiIndex), new ConfirmationCallback ()
        {
            @Override
            public void onConfirmed(boolean userConfirmed)
            {
                if (userConfirmed == true)
                {
                    Globals.getPOIs ().setDisplayLevel (poiIndex, level);
                    
                    refreshAdapter ();
                }
            }
        });
    }
    
    
    /**
     * Takes tenths of a degree. 0 puts the row back into its please-set state.
     */
    private void        changeDisplayDirection (final int direction10)
    {
        TrackSetImporter.confirmTrackAction (false, Globals.getPOIs ().getTrack (poiIndex), new ConfirmationCallback ()
        {
            @Override
            public void onConfirmed (boolean userConfirmed)
            {
                if (userConfirmed == true)
                {
                    Globals.getPOIs ().setDisplayDirection10 (poiIndex, direction10);
                    refreshAdapter ();
                }
            }
        });
    }
    
    private void        changeDisplayPosition (final int position)
    {
        TrackSetImporter.confirmTrackAction (false, Globals.getPOIs ().getTrack (poiIndex), new ConfirmationCallback ()
        {
            @Override
            public void onConfirmed(boolean userConfirmed)
            {
                if (userConfirmed == true)
                {
                    Globals.getPOIs ().setDisplayPosition (poiIndex, position);
                    refreshAdapter ();
                }
            }
        });
    }
    
    
    private void        changePoiDetection (final int detectionFlag)
    {
        TrackSetImporter.confirmTrackAction (false, Globals.getPOIs ().getTrack (poiIndex), new ConfirmationCallback ()
        {
            @Override
            public void onConfirmed(boolean userConfirmed)
            {
                if (userConfirmed == true)
                {
                    Globals.getPOIs ().setPOIDetection (poiIndex, detectionFlag);
                    refreshAdapter ();
                }
            }
        });
    }
    
    /**
     * Cancelled or failed pickers change nothing, because each case acts only on RESULT_OK.
     * Missing extras fall back to 0.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent result)
    {
        super.onActivityResult (requestCode, resultCode, result);
        
        switch (requestCode)
        {
        case 1: // Select Track
            if (resultCode == Activity.RESULT_OK)
            {
                int selectedIndex = result.getIntExtra ("selectedIndex", 0);
                
                changeTrack (selectedIndex);
            }
            break;
        case 2: // Select Primary Type
            if (resultCode == Activity.RESULT_OK)
            {
                final int       type;
                
                
                // Converts the zero-based picker index back to the stored primary type by adding
                // 1.
                type = result.getIntExtra("selectedIndex", 0) + 1;
                
                changePrimaryType (type);
            }
            break;
        case 3: // Select Trigger Type
            if (resultCode == Activity.RESULT_OK)
            {
                int selectedIndex = result.getIntExtra ("selectedIndex", 0);
                
                changeTriggerType (selectedIndex);
            }
            break;
        case 4: // Select POI Position
            if (resultCode == Activity.RESULT_OK)
            {
                int selectedIndex = result.getIntExtra ("selectedIndex", 0);
                
                changeDisplayPosition (selectedIndex);
            }
            break;
        case 5: // Select Size
            if (resultCode == Activity.RESULT_OK)
            {
                int selectedIndex = result.getIntExtra ("selectedIndex", 0);
                
                changeDisplayLevel (selectedIndex);
            }
            break;
        case 6: // select direction
            if (resultCode == Activity.RESULT_OK)
            {
                int         v;
                
                
                // The editor returns a long and it is narrowed to int. Values within the requested
                // 0 to 3599 range fit without loss.
                v = (int)result.getLongExtra ("value", 0L);
                
                changeDisplayDirection (v);
            }
            break;
        case 7: // select latitude/longitude ...
            if (resultCode == Activity.RESULT_OK)
            {
                // Starts from the stored position and replaces only the edited component, so the
                // other coordinate keeps its stored value.
                GPSCoordinateType   xPos = Globals.getPOIs ().getPOIPosition (poiIndex);
                
                
                if (result.getBooleanExtra ("isLatitude", false) == true)
                {
                    xPos.latitude = result.getDoubleExtra ("latLon", 0.0);
                }
                else
                {
                    xPos.longitude = result.getDoubleExtra ("latLon", 0.0);
                }
                
                changePosition (xPos);
            }
            break;
        case 8: // select POI detection
            if (resultCode == Activity.RESULT_OK)
            {
                int         v;
                
                
                v = result.getIntExtra("selectedIndex", 0);
                
                changePoiDetection (v);
            }
            break;
        }
    }
}
